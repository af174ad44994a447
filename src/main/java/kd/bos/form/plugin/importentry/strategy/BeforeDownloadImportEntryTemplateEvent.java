/*
 * Event passed to handlers before an entry import template is downloaded. It carries two
 * string-keyed maps: lists of drop-down values for base data fields, and import types for those
 * fields. The drop-down map can be swapped with the setter. The import-type reference is fixed,
 * though the getter returns that same map object.
 */
package kd.bos.form.plugin.importentry.strategy;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPlugin;

/**
 * 单据体导入模板下载前事件
 * 
 */
@SdkPlugin(name = "单据体导入模板下载前事件")
public class BeforeDownloadImportEntryTemplateEvent extends EventObject {

    /**
     * Drop-down values per base data key; only this map can be replaced after construction.
     */
    private Map<String, List<String>> baseDataDropDownValues;

    /**
     * Import type per base data key; it is assigned once in the constructor.
     */
    private final Map<String, String> baseDataImportType;

    @ScriptDeprecated
    public BeforeDownloadImportEntryTemplateEvent(Object source,
        Map<String, List<String>> baseDataDropDownValues, Map<String, String> baseDataImportType) {
        super(source);
        this.baseDataDropDownValues = baseDataDropDownValues;
        this.baseDataImportType = baseDataImportType;
    }

    public Map<String, List<String>> getBaseDataDropDownValues() {
        return baseDataDropDownValues;
    }

    @ScriptDeprecated
    public void setBaseDataDropDownValues(Map<String, List<String>> baseDataDropDownValues) {
        this.baseDataDropDownValues = baseDataDropDownValues;
    }

    public Map<String, String> getBaseDataImportType() {
        return baseDataImportType;
    }
}
