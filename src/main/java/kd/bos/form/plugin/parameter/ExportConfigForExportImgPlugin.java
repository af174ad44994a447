/*
 * Option dialog for exporting images and attachments. On open, two cached maps for the "entityId"
 * custom param, one for images and one for attachments, are copied into the model fields of the
 * same names. On OK each group is joined into its own "name:value" string and saved under its own
 * cache key. This keeps image and attachment settings stored apart.
 */
package kd.bos.form.plugin.parameter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * 图片导出配置
 */
public class ExportConfigForExportImgPlugin extends AbstractImptAndExptConfigPlugin {


    private ImportAndExportConfigCache importAndExportConfigCache = new ImportAndExportConfigCache();

    @Override
    public void afterCreateNewData(EventObject e) {
        // forimgexport:true,combofieldpicname:0
        Map<String, String> exportConfigCacheExportImg = importAndExportConfigCache.getExportImg((String)this.getView().getFormShowParameter().getCustomParam("entityId"));
        // Keys such as forimgexport and combofieldpicname are set directly as field names, with
        // String values.
        for(Map.Entry<String, String> entry:exportConfigCacheExportImg.entrySet()){
            this.getModel().setValue(entry.getKey(),entry.getValue());
        }
        // forattexport:true, combofieldattname:0
        Map<String, String> exportConfigCacheExportAtt = importAndExportConfigCache.getExportAtt((String)this.getView().getFormShowParameter().getCustomParam("entityId"));
        // Attachment settings are applied after the image settings, using the same key-to-field
        // rule.
        for(Map.Entry<String, String> entry:exportConfigCacheExportAtt.entrySet()){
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

    private void save() {
        // save exportImg
        StringBuilder exportImgStr = new StringBuilder();
        exportImgStr.append("forimgexport").append(":").append(this.getModel().getValue("forimgexport")).append(",");
        exportImgStr.append("combofieldpicname").append(":").append(this.getModel().getValue("combofieldpicname")).append(",");
        // Trims the trailing comma, leaving for example "forimgexport:true,combofieldpicname:0".
        exportImgStr.deleteCharAt(exportImgStr.length() - ("," ).length());
        Map<String,String> paramsImg = new HashMap<>(1);
        paramsImg.put("export_img",exportImgStr.toString());
        // Image settings go to the image cache key; the three-argument save is given that key
        // explicitly.
        importAndExportConfigCache.save(IExportConfigKeyEnum.ExportConfigForExportIMGEnum.getCACHE_KEY(), (String)this.getView().getFormShowParameter().getCustomParam("entityId"), paramsImg);


        // save exportAtt
        StringBuilder exportAttStr = new StringBuilder();
        exportAttStr.append("forattexport").append(":").append(this.getModel().getValue("forattexport")).append(",");
        exportAttStr.append("combofieldattname").append(":").append(this.getModel().getValue("combofieldattname")).append(",");
        // Trims the trailing comma, leaving for example "forattexport:true,combofieldattname:0".
        exportAttStr.deleteCharAt(exportAttStr.length() - ("," ).length());
        Map<String,String> paramsAtt = new HashMap<>(1);
        paramsAtt.put("export_att",exportAttStr.toString());
        // Attachment settings are written separately under the attachment cache key.
        importAndExportConfigCache.save(IExportConfigKeyEnum.ExportConfigForExportATTEnum.getCACHE_KEY(), (String)this.getView().getFormShowParameter().getCustomParam("entityId"), paramsAtt);
    }
}
