package kd.bos.mservice.svc.expt;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.form.plugin.parameter.ImportAndExportConfigCache;

/**
 * Answers the export jobs from the options the per-entity dialogs saved (ImportAndExportConfigCache).
 */
public class ExportServiceImpl implements IExportService {

    private static final String LANG_PREFIX = "lang_";

    private final ImportAndExportConfigCache configCache = new ImportAndExportConfigCache();

    @Override
    public Optional<Map<String, String>> getSettingOfExportImg(String entityId) {
        return Optional.of(configCache.getExportImg(entityId)).filter(setting -> !setting.isEmpty());
    }

    @Override
    public Optional<Map<String, String>> getSettingOfExportAtt(String entityId) {
        return Optional.of(configCache.getExportAtt(entityId)).filter(setting -> !setting.isEmpty());
    }

    /** Wraps text unless the entity's option says otherwise, as the sheet style does without an entity. */
    @Override
    public boolean getSettingOfAutoLine(String entityId) {
        return configCache.getAutoLineConfig(entityId).orElse(Boolean.TRUE);
    }

    @Override
    public Optional<Boolean> getSettingOfAutoFullSuperInfoAtImportTemplate(String entityId) {
        return Optional.ofNullable(configCache.getAutoFillSuperInfoConfig(entityId).get("forimporttemplate"));
    }

    @Override
    public Optional<Boolean> getSettingOfAutoFullSuperInfoAtExportTemplate(String entityId) {
        return Optional.ofNullable(configCache.getAutoFillSuperInfoConfig(entityId).get("forexporttemplate"));
    }

    @Override
    public Optional<Boolean> getSettingOfAutoFullSuperInfoAtList(String entityId) {
        return Optional.ofNullable(configCache.getAutoFillSuperInfoConfig(entityId).get("forlisttemplate"));
    }

    @Override
    public Optional<Boolean> getSettingOfIsCsvFileAtList(String entityId) {
        return Optional.ofNullable(configCache.getExportCsv(entityId).get("forcsvlist"));
    }

    @Override
    public Optional<Boolean> getSettingOfIsCsvFileAtExportTemplate(String entityId) {
        return Optional.ofNullable(configCache.getExportCsv(entityId).get("forcsvexporttemplate"));
    }

    /** The dialog stores "lang_" + number; readers look a language up by its number alone. */
    @Override
    public Map<String, Boolean> getSettingOfMultilang(String entityId) {
        Map<String, Boolean> setting = new HashMap<>();
        configCache.getMultilangConfig(entityId).forEach((key, value) -> setting.put(
                key.startsWith(LANG_PREFIX) ? key.substring(LANG_PREFIX.length()) : key, value));
        return setting;
    }

    /** No dialog of this module saves the summary-line option ("export_summaryline"); without it there is no summary line. */
    @Override
    public boolean getSettingOfExportSummaryLine(String entityId) {
        return configCache.getExportSummaryLine(entityId).orElse(Boolean.FALSE);
    }
}
