/*
 * Option dialog that switches import monitoring on or off for one entity. It loads the stored flag
 * into "monitorenable" when the form opens. It rejects switching the flag on while the registry
 * row for the import module is disabled. It writes the flag back when OK is clicked. The cache
 * object serves both the read and the write, keyed by the "entityId" custom param.
 */
package kd.bos.form.plugin.parameter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 导入监控启用配置
 */
public class ConfigForMonitorEnablePlugin extends AbstractImptAndExptConfigPlugin {

    private ImportAndExportConfigCache importAndExportConfigCache = new ImportAndExportConfigCache();

    @Override
    public void afterCreateNewData(EventObject e) {
        // When the cache holds no value, the checkbox keeps its form default.
        Optional<Boolean> monitorEnableConfig = importAndExportConfigCache.getMonitorEnable((String)this.getView().getFormShowParameter().getCustomParam("entityId"));
        monitorEnableConfig.ifPresent(aBoolean -> this.getModel().setValue("monitorenable", aBoolean));
    }

    /**
     * Only the "btnok" control saves; every other click is ignored.
     */
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            save();
        }
    }


    public void propertyChanged(PropertyChangedArgs e) {
        // 如果监控模块没有开启，则不能开启监控选项
        if("monitorenable".equals(e.getProperty().getName())){
            // Only the first entry of the change set is examined.
            Object value = e.getChangeSet()[0].getNewValue();
            // Only a change to true is checked; unticking is never blocked.
            if(value instanceof Boolean && ((Boolean)value)){
                QFilter qFilter = new QFilter("moudlekey", "=", "import");
                QFilter[] qFilters = new QFilter[]{qFilter};
                String selectFields = "moudlestatus";
                // Loads the registry row whose moudlekey is "import", reading only moudlestatus.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_report_regist",   selectFields,
                        qFilters);
                // When no registry row exists, the tick is left on.
                if (null != dynamicObject) {
                    boolean open = dynamicObject.getBoolean("moudlestatus");
                    if (!open) {
                        this.getView().showTipNotification(ResManager.loadKDString("导入监控功能被禁用，请前往监控注册中心开启。",
                                "ImportAndExportConfigCommonPlugin_9", "bos-export"));
                        // The tick is reset after the tip is shown, so a disabled module cannot
                        // end up with monitoring on.
                        this.getModel().setValue("monitorenable",false);
                    }
                }
            }
        }
    }

    private void save(){
        Map<String,String> params = new HashMap<>(1);
        // The field value must be non-null; a Boolean is stored as the text "true" or "false".
        params.put("monitorenable",this.getModel().getValue("monitorenable").toString());
        importAndExportConfigCache.save(IExportConfigKeyEnum.ConfigForMonitorEnableEnum.getCACHE_KEY(), (String)this.getView().getFormShowParameter().getCustomParam("entityId"),params);
    }
}
