/*
 * Exports a multilingual text field with one column per configured language, where each column's
 * DataKey is a locale ID, or the current language when DataKey is absent. Each locale value
 * reaches its cell through getSensitiveValue with that locale. The field name reported for masking
 * is the property name plus the locale, which matches getCurrentFieldName as used by the inherited
 * null-value path. For the JSArray file type, formatValue turns the value into a JSON object
 * holding all locale entries.
 */
package kd.bos.mvc.export.dataconvert;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.lang.Lang;

/**
 * 多语言字段格式化 
 * 1.默认导出当前语言环境的值 
 * 2.FlexColumn 可配置其他语言ID
 * 格式如下.  
 * "FlexColumn":{
			  	"fEntity_1_u500":["当前语言","2052"]
			  }   
 */ 
class ExportMuliLangTextProp extends ExportPropConvert {

	public ExportMuliLangTextProp(IDataEntityProperty prop) {
		super(prop);
	}
	
	@Override
	public Object formatValue(DynamicObject activeRow, Object value, ExportFileType exportFileType) {
		if(value instanceof ILocaleString) {
			if(exportFileType == ExportFileType.JSArray) {
				return toJSONObject((ILocaleString)value);
			}
			return value;
		}
		return value;
	}
	
	private Object toJSONObject(ILocaleString value) {
		// An empty locale string yields null instead of an empty JSON object.
		if(value.isEmpty()) {
			return null;
		}
		JSONObject jsonObj  = new JSONObject();
		for (Entry<String, String> item : value.entrySet()) {
			jsonObj.put(item.getKey(), item.getValue());
		}
		return jsonObj;
	}

	@Override
	protected void exportSubPropValue(DynamicObject activeRow, Object value) {
		// Non-locale values fall back to the base single-value export.
		if(!(value instanceof ILocaleString)) {
			super.exportSubPropValue(activeRow, value);
			return;
		}
		for (Entry<Integer, Map<String, Object>> exportCol : getExportCols().entrySet()) {
			exportSubPropValue(activeRow, (ILocaleString)value, exportCol.getKey(), exportCol.getValue());
		}
	}
	
	private void exportSubPropValue(DynamicObject activeRow, ILocaleString localeString, int col, Map<String, Object> colPropertys) {
		Object dataKey = colPropertys.get("DataKey");
		String localeId = "";
		if(dataKey instanceof String) {
			localeId = (String)dataKey;
		}else {
			localeId = Lang.get().toString();
		}
		// Example: a DataKey of 2052 reads the 2052 entry and reports the field as the property
		// name followed by .2052; the value is null when that locale has no entry.
		Object value = localeString.get(localeId);
		String fieldName = getProp().getName() + "." + localeId;
		// When the field is not masked, getSensitiveValue returns the raw value unchanged, so the
		// cell receives the original text.
		DesensitiveResult result = getSensitiveValue(getProp(), value, activeRow ,localeId, fieldName);
		writeValue(col, result.getValue(), colPropertys);
	}

	@Override
	protected String getCurrentFieldName(Map<String, Object> cellProperties) {
		// This must derive the same locale as the export path so that null-value masking reports
		// matching field names.
		Object dataKey = cellProperties.get("DataKey");
		String localeId = "";
		if(dataKey instanceof String) {
			localeId = (String)dataKey;
		}else {
			localeId = Lang.get().toString();
		}
		return getProp().getName() + "." + localeId;
	}
}
