package kd.bos.form.plugin.parameter;

/**
 * Where an export option is kept: the cache key it is stored under and its field key there.
 */
public enum IExportConfigKeyEnum {

    ConfigForMonitorEnableEnum("import_monitor", "monitorenable"),
    ExportConfigForAllLogData("export_alllogdata", "export_alllogdata"),
    ExportConfigForExportIMGEnum("export_img", "export_img"),
    ExportConfigForExportATTEnum("export_att", "export_att");

    private final String cacheKey;
    private final String fieldKey;

    IExportConfigKeyEnum(String cacheKey, String fieldKey) {
        this.cacheKey = cacheKey;
        this.fieldKey = fieldKey;
    }

    public String getCACHE_KEY() {
        return cacheKey;
    }

    public String getFIELD_KEY() {
        return fieldKey;
    }
}
