/*
 * Option dialog for CSV export of lists and export templates. Cached flags for the "entityId"
 * custom param are copied into the fields of the same names on open. On OK the two checkbox values
 * are joined into one string and saved under "export_csv".
 */
package kd.bos.form.plugin.parameter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * csv导出设置
 * forcsvlist:true,forcsvexporttemplate:false
 */
public class ExportConfigForExportCsvPlugin extends AbstractImptAndExptConfigPlugin {


    private ImportAndExportConfigCache importAndExportConfigCache = new ImportAndExportConfigCache();

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Boolean> exportCsvConfigCache = importAndExportConfigCache.getExportCsv((String)this.getView().getFormShowParameter().getCustomParam("entityId"));
        // Each map key is used directly as a model field name.
        for(Map.Entry<String, Boolean> entry:exportCsvConfigCache.entrySet()){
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
        // key为控件的key， value为该控件当前状态的值
        StringBuilder exportCsvStr = new StringBuilder();
        // Builds text such as "forcsvlist:true,forcsvexporttemplate:false," before the trim below.
        exportCsvStr.append("forcsvlist").append(":").append(this.getModel().getValue("forcsvlist")).append(",");
        exportCsvStr.append("forcsvexporttemplate").append(":").append(this.getModel().getValue("forcsvexporttemplate")).append(",");
        // Removes the trailing comma; two pairs are always present, so the builder is never empty.
        exportCsvStr.deleteCharAt(exportCsvStr.length() - ("," ).length());
        Map<String,String> params = new HashMap<>(1);
        params.put("export_csv",exportCsvStr.toString());
        importAndExportConfigCache.save((String)this.getView().getFormShowParameter().getCustomParam("entityId"), params);
    }
}
