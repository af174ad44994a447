/*
 * Option dialog for three auto-fill flags: import template, export template and list template. On
 * open, every cached flag is written into the model field of the same name. On OK, the three
 * checkbox values are joined into one "name:value" string and saved under
 * "export_autofillsuperinfo" for the "entityId" custom param.
 */
package kd.bos.form.plugin.parameter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * 自动填充信息配置
 * forimporttemplate:true,forexporttemplate:false,forlisttemplate:false
 */
public class ExportConfigForAutoFillSuperInfoPlugin extends AbstractImptAndExptConfigPlugin {

    private ImportAndExportConfigCache importAndExportConfigCache = new ImportAndExportConfigCache();

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Boolean> autoFillSuperInfoConfig = importAndExportConfigCache.getAutoFillSuperInfoConfig((String)this.getView().getFormShowParameter().getCustomParam("entityId"));
        // Each map key must match a model field name, since it is passed straight to setValue.
        for(Map.Entry<String, Boolean> entry:autoFillSuperInfoConfig.entrySet()){
            this.getModel().setValue(entry.getKey(),entry.getValue());
        }
    }

    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            save();
        }
    }

    private void save(){
        // Produces text such as
        // "forimporttemplate:true,forexporttemplate:false,forlisttemplate:false".
        StringBuilder autoFillSuperInfoStr = new StringBuilder();
        autoFillSuperInfoStr.append("forimporttemplate").append(":").append(this.getModel().getValue("forimporttemplate")).append(",");
        autoFillSuperInfoStr.append("forexporttemplate").append(":").append(this.getModel().getValue("forexporttemplate")).append(",");
        autoFillSuperInfoStr.append("forlisttemplate").append(":").append(this.getModel().getValue("forlisttemplate")).append(",");
        // Drops the trailing comma; the builder always holds three pairs, so it is never empty
        // here.
        autoFillSuperInfoStr.deleteCharAt(autoFillSuperInfoStr.length() - ("," ).length());
        Map<String,String> params = new HashMap<>(1);
        params.put("export_autofillsuperinfo", autoFillSuperInfoStr.toString());
        importAndExportConfigCache.save((String)this.getView().getFormShowParameter().getCustomParam("entityId"), params);
    }
}
