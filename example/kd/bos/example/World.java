package kd.bos.example;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.coderule.api.CodeRuleServiceImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormMetadataCache;
import kd.bos.inte.api.InteServiceImpl;
import kd.bos.lang.Lang;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogRecorder;
import kd.bos.orm.ORM;
import kd.bos.param.ParameterReader;
import kd.bos.permission.api.PermissionServiceImpl;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.url.UrlService;

/**
 * Loads a world file into the platform stand-in: the request context, file store and base url, public parameters,
 * entity metadata, files and data rows (entry rows nested). Loading starts from an empty database.
 */
public class World {
    /**
     * The parsed world, kept unchanged; object and parameters read it on demand, so
     * setPublicParameter always starts from these values.
     */
    private final JSONObject json;

    private World(JSONObject json) {
        this.json = json;
    }

    public static World load(Path file) throws IOException {
        // OrderedField keeps keys in file order, which fixes the order in which files are
        // uploaded, rows saved and properties set.
        return load(JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8), Feature.OrderedField));
    }

    public static World load(JSONObject json) {
        World world = new World(json);
        world.apply();
        return world;
    }

    /**
     * A missing key reads as an empty object, so apply can iterate every section whether or not
     * the world file has it.
     */
    public JSONObject object(String key) {
        JSONObject o = json.getJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    private void apply() {
        JSONObject ctx = object("context");
        RequestContext rc = new RequestContext();
        // Without a context section the user is "1" and the language zh_CN; tenant, account and
        // user agent stay null.
        rc.setUserId(ctx.getString("user") == null ? "1" : ctx.getString("user"));
        rc.setLang(ctx.getString("lang") == null ? Lang.zh_CN : Lang.valueOf(ctx.getString("lang")));
        rc.setTenantId(ctx.getString("tenant"));
        rc.setAccountId(ctx.getString("account"));
        rc.setUserAgent(ctx.getString("userAgent"));
        RequestContext.set(rc);

        FileServiceFactory.setFileStore(Path.of(json.getString("fileStore") == null ? "target/filestore" : json.getString("fileStore")));
        UrlService.setBaseUrl(json.getString("baseUrl") == null ? "http://localhost/ierp" : json.getString("baseUrl"));
        ParameterReader.setPublicParameters(parameters("public"));
        Map<String, Map<String, Object>> billParameters = new HashMap<>();
        // Each form's value must be a JSON object, or the cast fails.
        parameters("bill").forEach((form, values) -> billParameters.put(form, (JSONObject) values));
        ParameterReader.setBillParameters(billParameters);
        EntityMetadataCache.setWorldEntities(object("entities"));
        FormMetadataCache.setWorldForms(object("forms"));
        InteServiceImpl.setLanguages(json.getJSONArray("languages"));
        Map<String, String> apps = new HashMap<>();
        // App ids are kept as text, whatever their JSON type.
        object("apps").forEach((number, id) -> apps.put(number, id.toString()));
        AppMetadataCache.setApps(apps);
        ParameterReader.setCustomParameters(parameters("custom"));
        PermissionServiceImpl.setRules(object("fieldRules"), object("dataRules"), json.getJSONArray("deniedPermItems"));
        PermissionServiceImpl.setUserApps(object("userApps"));
        PrivacyCenterServiceHelper.setPrivacy(object("privacy"));
        CodeRuleServiceImpl.setRules(object("codeRules"));
        UserConfigServiceHelper.setSettings(object("userSettings"));
        // The ORM is reset before tables are ensured and rows saved, so nothing from an earlier
        // load remains in it.
        ORM.reset();
        ((OpLogRecorder) ServiceFactory.getService(ILogService.class)).clear();

        // Each file is stored under its key as path, named by the path's last segment, with the
        // value's text as UTF-8 bytes.
        object("files").forEach((path, content) -> FileServiceFactory.getAttachmentFileService().upload(new FileItem(
                Path.of(path).getFileName().toString(), path, new ByteArrayInputStream(content.toString().getBytes(StandardCharsets.UTF_8)))));
        // Every declared entity gets its table before any row is saved, including entities that
        // have no data rows.
        object("entities").keySet().forEach(name -> ORM.ensureTable(EntityMetadataCache.getDataEntityType(name)));
        object("data").forEach((entity, rows) -> {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
            for (JSONObject row : expand((JSONArray) rows)) {
                // Rows are saved one at a time in written order, after $copies has been expanded.
                SaveServiceHelper.save(new DynamicObject[]{toObject(type, row)});
            }
        });
    }

    /** The rows as written; a row (or entry row) with "$copies": n stands for n rows, "{n}" in its text numbering them 1..n. */
    private static List<JSONObject> expand(JSONArray rows) {
        List<JSONObject> expanded = new ArrayList<>();
        for (Object row : rows) {
            JSONObject def = (JSONObject) row;
            // $copies must be a JSON integer; it is removed from the row so that toObject never
            // sees it as a property key.
            int copies = def.containsKey("$copies") ? (Integer) def.remove("$copies") : 0;
            for (int n = 1; n <= Math.max(copies, 1); n++) {
                // Example: $copies 3 on a row with code "A{n}" yields three parsed copies coded
                // A1, A2 and A3, and the replacement covers keys as well as values. Without
                // $copies the row itself is added once. A negative count still gives one copy,
                // with {n} replaced by 1.
                expanded.add(copies == 0 ? def : JSON.parseObject(def.toJSONString().replace("{n}", String.valueOf(n)), Feature.OrderedField));
            }
        }
        return expanded;
    }

    private JSONObject parameters(String kind) {
        // Parameters sit under the parameters section by kind (public, bill, custom); a missing
        // kind reads as empty.
        JSONObject parameters = object("parameters").getJSONObject(kind);
        return parameters == null ? new JSONObject() : parameters;
    }

    /** Sets one public parameter, as an administrator would before the job runs. */
    public void setPublicParameter(String key, Object value) {
        // Each call starts from the world's public parameters, not from what an earlier call set,
        // so only the key set by the latest call differs from the world's values.
        Map<String, Object> updated = new HashMap<>(parameters("public"));
        updated.put(key, value);
        ParameterReader.setPublicParameters(updated);
    }

    private static DynamicObject toObject(DynamicObjectType type, JSONObject row) {
        DynamicObject obj = new DynamicObject(type);
        // Each JSON key is looked up as a property of the type and handled according to its kind,
        // in the row's key order.
        row.forEach((key, value) -> {
            IDataEntityProperty p = type.getProperty(key);
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection items = (DynamicObjectCollection) obj.get(p);
                // The value is an array of referenced ids; each id becomes a new item holding it
                // in fbasedataid_id.
                for (Object id : (JSONArray) value) {
                    items.addNew().set("fbasedataid_id", id);
                }
            } else if (p instanceof EntryProp) {
                DynamicObjectCollection items = (DynamicObjectCollection) obj.get(p);
                // Entry rows go through expand too, so $copies works inside entries, and each is
                // built against the entry's item type, recursing into deeper entries.
                for (JSONObject item : expand((JSONArray) value)) {
                    items.add(toObject(((EntryProp) p).getItemType(), item));
                }
            } else if (p instanceof MuliLangTextProp) {
                OrmLocaleValue text = new OrmLocaleValue();
                // A JSON object maps language codes to texts; any other non-null value becomes the
                // locale value; null leaves the text empty.
                if (value instanceof JSONObject) {
                    ((JSONObject) value).forEach((lang, t) -> text.put(lang, t.toString()));
                } else if (value != null) {
                    text.setLocaleValue(value.toString());
                }
                obj.set(p, text);
            } else if (p instanceof DynamicSimpleProperty) {
                // Plain fields are converted to the property's Java type.
                obj.set(p, convert(((DynamicSimpleProperty) p).getPropertyType(), value));
            } else {
                // Any other property, or a key not matched by the kinds above, is set by name with
                // the raw JSON value.
                obj.set(key, value);
            }
        });
        return obj;
    }

    private static Object convert(Class<?> type, Object value) {
        // Null values, and properties without a type, pass through unchanged.
        if (value == null || type == null) {
            return value;
        } else if (type == java.util.Date.class) {
            String text = value.toString();
            try {
                // Text longer than ten characters is parsed with a time, shorter text as a date
                // only; a parse failure becomes an IllegalArgumentException naming the text.
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Not a date: " + text, e);
            }
        } else if (type == Long.class) {
            return Long.valueOf(value.toString());
        } else if (type == Integer.class) {
            return Integer.valueOf(value.toString());
        } else if (type == java.math.BigDecimal.class) {
            return new java.math.BigDecimal(value.toString());
        } else if (type == Boolean.class) {
            // A Boolean passes through as it is; otherwise "1" or "true" in any letter case gives
            // true, and everything else false.
            return value instanceof Boolean ? value : "1".equals(value.toString()) || Boolean.parseBoolean(value.toString());
        }
        // Any other type gets the value's text.
        return value.toString();
    }
}
