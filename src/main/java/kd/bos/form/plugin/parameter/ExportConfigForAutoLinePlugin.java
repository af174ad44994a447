/*
 * Option dialog for the auto line-wrap export setting. It copies the cached Boolean for the
 * "entityId" custom param into checkbox "checkboxfield1" on open. On OK it saves that checkbox's
 * text value under "export_autoline".
 */
package kd.bos.form.plugin.parameter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.form.control.Control;

/**
 * 自动换行配置
 */
public class ExportConfigForAutoLinePlugin extends AbstractImptAndExptConfigPlugin {

    /**
     * Model field key of the single checkbox, used for both load and save.
     */
    private static final String CHECKBOX_KEY = "checkboxfield1";

    private ImportAndExportConfigCache importAndExportConfigCache = new ImportAndExportConfigCache();

    @Override
    public void afterCreateNewData(EventObject e) {
        Optional<Boolean> autoLineConfig = importAndExportConfigCache.getAutoLineConfig((String)this.getView().getFormShowParameter().getCustomParam("entityId"));
        // Without a cached value, the checkbox keeps its form default.
        autoLineConfig.ifPresent(aBoolean -> this.getModel().setValue(CHECKBOX_KEY, aBoolean));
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
        // The checkbox value must be non-null before toString.
        params.put("export_autoline",this.getModel().getValue(CHECKBOX_KEY).toString());
        importAndExportConfigCache.save((String)this.getView().getFormShowParameter().getCustomParam("entityId"), params);
    }
}
