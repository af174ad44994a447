/*
 * Carries the values of one entry row about to be exported; the list is stored and returned as
 * passed, without copying.
 */
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.List;

import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPlugin;

/**
 * 单据体导出前的事件
 */
@SdkPlugin(name = "导出前事件")
public class BeforeExportEntryEvent extends EventObject{

	private List<Object> rowData;

    @ScriptDeprecated
	public BeforeExportEntryEvent(Object source, List<Object> rowData) {
		super(source);
		this.rowData = rowData;
	}
	
	/**
	 * 获取需要导出的行
	 */
	public List<Object> getRowData() {
		return this.rowData;
	}
	
}
