/*
 * Carries two maps to listeners before an import template is downloaded: drop-down option values
 * and an import type per base data field. The drop-down map can be replaced through its setter,
 * while the import type map has only a getter. Both maps are stored as passed in, without copying,
 * so edits through the getters reach the caller's maps.
 */
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPlugin;

/**
 * 后台获取导入模板前事件
 */
@SdkPlugin(name = "导入模板下载前事件")
public class BeforeDownloadImportTemplateEvent extends EventObject{

	private Map<String, List<String>> baseDataDropDownValues;
    private Map<String, String> baseDataImportType;
	
    @ScriptDeprecated
	public BeforeDownloadImportTemplateEvent(Object source, Map<String, List<String>> baseDataDropDownValues, Map<String, String> baseDataImportType) {
		super(source);
		this.baseDataDropDownValues = baseDataDropDownValues;
        this.baseDataImportType = baseDataImportType;
	}
	
	/**
	 * 基础资料下拉选项赋值
	 */
	public Map<String, List<String>> getBaseDataDropDownValues() {
		return baseDataDropDownValues;
	}
	

	@ScriptDeprecated
	public void setBaseDataDropDownValues(Map<String, List<String>> baseDataDropDownValues) {
		this.baseDataDropDownValues = baseDataDropDownValues;
	}

	/**
	 * 基础资料导入方式
	 */
    public Map<String, String> getBaseDataImportType() {
        return baseDataImportType;
    }
    
}
