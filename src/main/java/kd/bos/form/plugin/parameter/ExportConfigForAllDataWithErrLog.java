/*
 * Option dialog that decides whether exporting the error log also exports all data. On open, the
 * cached string for the "entityId" custom param is parsed to a Boolean and put into the
 * "export_alllogdata" checkbox. On OK, the checkbox value is written back under the config's field
 * key.
 */
package kd.bos.form.plugin.parameter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.form.control.Control;

/**
 * 导出错误日志时导出全量数据
 *
 */
public class ExportConfigForAllDataWithErrLog extends AbstractImptAndExptConfigPlugin {

    /**
     * Storage key read from the config enum; the checkbox key below is a separate name.
     */
    private static final String FIELD_KEY = IExportConfigKeyEnum.ExportConfigForAllLogData.getFIELD_KEY();

    private static final String CONTROL_KEY= "export_alllogdata";

    private ImportAndExportConfigCache importAndExportConfigCache = new ImportAndExportConfigCache();

    @Override
    public void afterCreateNewData(EventObject e) {

        Optional<Boolean> allLogDataConfig = getConfigCache();

        // An empty Optional leaves the checkbox at its form default.
        setValue(allLogDataConfig);
    }

    private void setValue(Optional<Boolean> allLogDataConfig) {
        allLogDataConfig.ifPresent(v -> this.getModel().setValue(CONTROL_KEY, v));
    }

    /**
     * 从缓存中读取配置
     */
    private Optional<Boolean> getConfigCache() {
        String entityId = (String)this.getView().getFormShowParameter().getCustomParam("entityId");
        Optional<String> allLogDataConfig = importAndExportConfigCache.getConfigCache(entityId,
                IExportConfigKeyEnum.ExportConfigForAllLogData);
        // Boolean.valueOf yields true only for "true" in any case; any other text yields false.
        return allLogDataConfig.map(Boolean::valueOf);
    }

    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            save();
        }
    }

    private void save(){
        Map<String,String> params = new HashMap<>(1);
        // Saves the checkbox as text; the field must hold a non-null value.
        params.put(FIELD_KEY,this.getModel().getValue(CONTROL_KEY).toString());
        importAndExportConfigCache.save(IExportConfigKeyEnum.ExportConfigForAllLogData.getCACHE_KEY(), (String)this.getView().getFormShowParameter().getCustomParam("entityId"), params);
    }


}
