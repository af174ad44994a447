/*
 * Reads and writes per-entity import/export options kept as rows of bos_impexp_config, holding no
 * state in the class: every getter goes through load, which queries the rows of one cache key and
 * entity and maps field key to text value. Plain options come back as an Optional that is empty
 * when no row exists, and boolean ones parse with Boolean.valueOf, so any text but "true" in any
 * case reads as false. Compound options go through pairs into ordered maps. save writes only the
 * field keys it is given and leaves other rows of that cache key as they are.
 */
package kd.bos.form.plugin.parameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The per-entity import/export options. Each option is kept under a cache key, an entity and a field key, as one
 * row of bos_impexp_config; compound options are text such as "forcsvlist:true,forcsvexporttemplate:false".
 * A save merges into what the entity already has under that cache key.
 */
public class ImportAndExportConfigCache {

    private static final String ENTITY = "bos_impexp_config";

    /**
     * Cache key of the options read here by a literal field key (autoline, summaryline, csv,
     * multilang, autofillsuperinfo) and of save without a cache key.
     */
    private static final String DEFAULT_CACHE_KEY = "impexp_config";

    public Optional<Boolean> getMonitorEnable(String entityId) {
        return getConfigCache(entityId, IExportConfigKeyEnum.ConfigForMonitorEnableEnum).map(Boolean::valueOf);
    }

    /**
     * Both parts of the key select the row, so one field key under another cache key is a
     * different option.
     */
    public Optional<String> getConfigCache(String entityId, IExportConfigKeyEnum key) {
        return Optional.ofNullable(load(key.getCACHE_KEY(), entityId).get(key.getFIELD_KEY()));
    }

    public Map<String, Boolean> getAutoFillSuperInfoConfig(String entityId) {
        return pairs(DEFAULT_CACHE_KEY, entityId, "export_autofillsuperinfo", Boolean::valueOf);
    }

    public Optional<Boolean> getAutoLineConfig(String entityId) {
        return Optional.ofNullable(load(DEFAULT_CACHE_KEY, entityId).get("export_autoline")).map(Boolean::valueOf);
    }

    public Optional<Boolean> getExportSummaryLine(String entityId) {
        return Optional.ofNullable(load(DEFAULT_CACHE_KEY, entityId).get("export_summaryline")).map(Boolean::valueOf);
    }

    public Map<String, Boolean> getExportCsv(String entityId) {
        return pairs(DEFAULT_CACHE_KEY, entityId, "export_csv", Boolean::valueOf);
    }

    public Map<String, String> getExportImg(String entityId) {
        IExportConfigKeyEnum key = IExportConfigKeyEnum.ExportConfigForExportIMGEnum;
        return pairs(key.getCACHE_KEY(), entityId, key.getFIELD_KEY(), Function.identity());
    }

    public Map<String, String> getExportAtt(String entityId) {
        IExportConfigKeyEnum key = IExportConfigKeyEnum.ExportConfigForExportATTEnum;
        return pairs(key.getCACHE_KEY(), entityId, key.getFIELD_KEY(), Function.identity());
    }

    /** Keys as the dialog saved them: "lang_" + the language number in lower case. */
    public Map<String, Boolean> getMultilangConfig(String entityId) {
        return pairs(DEFAULT_CACHE_KEY, entityId, "export_multilang", Boolean::valueOf);
    }

    public void save(String entityId, Map<String, String> params) {
        save(DEFAULT_CACHE_KEY, entityId, params);
    }

    public void save(String cacheKey, String entityId, Map<String, String> params) {
        Map<String, DynamicObject> rows = new HashMap<>();
        // Indexes the stored rows by field key; if two rows share one, the later loaded wins and
        // only it is updated.
        for (DynamicObject row : rows(cacheKey, entityId)) {
            rows.put(row.getString("fieldkey"), row);
        }
        List<DynamicObject> changed = new ArrayList<>(params.size());
        // Each value replaces the whole stored text, so a compound option must be passed complete:
        // saving "forcsvlist:true" alone drops forcsvexporttemplate.
        params.forEach((fieldKey, value) -> {
            DynamicObject row = rows.get(fieldKey);
            if (row == null) {
                row = (DynamicObject) EntityMetadataCache.getDataEntityType(ENTITY).createInstance();
                // These three values are what rows() filters on and what the index above keys by,
                // so the next save updates this row instead of adding another.
                row.set("cachekey", cacheKey);
                row.set("entityid", entityId);
                row.set("fieldkey", fieldKey);
            }
            row.set("value", value);
            changed.add(row);
        });
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    private DynamicObject[] rows(String cacheKey, String entityId) {
        QFilter filter = new QFilter("cachekey", "=", cacheKey).and("entityid", "=", entityId);
        return BusinessDataServiceHelper.load(ENTITY, "fieldkey,value", new QFilter[] {filter});
    }

    private Map<String, String> load(String cacheKey, String entityId) {
        Map<String, String> values = new HashMap<>();
        for (DynamicObject row : rows(cacheKey, entityId)) {
            values.put(row.getString("fieldkey"), row.getString("value"));
        }
        return values;
    }

    /** "k1:v1,k2:v2" stored under the field key, as a map; nothing stored gives an empty map. */
    private <V> Map<String, V> pairs(String cacheKey, String entityId, String fieldKey, Function<String, V> parse) {
        // Keeps the pairs in their stored order.
        Map<String, V> map = new LinkedHashMap<>();
        String text = load(cacheKey, entityId).get(fieldKey);
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split(",")) {
            // The limit of 2 keeps later colons in the value: "a:b:c" gives a mapped to "b:c". A
            // pair with no colon, such as "a", is skipped, and a repeated key keeps its last
            // value.
            String[] keyValue = pair.split(":", 2);
            if (keyValue.length == 2) {
                map.put(keyValue[0], parse.apply(keyValue[1]));
            }
        }
        return map;
    }
}
