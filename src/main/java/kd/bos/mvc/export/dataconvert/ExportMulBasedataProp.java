/*
 * Exports a multi-select basedata field by collecting the referenced basedata objects from the
 * rows of the collection value. For each export column it writes a comma-joined list of one
 * sub-property of those objects, and the column's DataKey picks that sub-property, falling back to
 * name. Every collected value first goes through deSensitive, and then through getSensitiveValue
 * on the sub-property when neither plugin nor control masking applied. When no referenced object
 * is found, the null-value path writes a masked result only where a masking step reports success.
 */
package kd.bos.mvc.export.dataconvert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.MulBasedataProp;

/**
 * 多选基础资料导出,自定义单元格
 * 默认为 name 
 */
class ExportMulBasedataProp extends ExportPropConvert {

	
	public MulBasedataProp getMulBasedataProp() {
		return (MulBasedataProp)getProp(); 
	}
	
	public BasedataProp getBasedataProp() {
		return (BasedataProp)getMulBasedataProp().getRefBaseProp(); 
	}
	
	public ExportMulBasedataProp(IDataEntityProperty prop) {
		super(prop);
	}
	
	@Override
	protected void exportSubPropValue(DynamicObject activeRow, Object value) {
		// Values that are not a collection export nothing at all, not even through the null-value
		// masking path.
		if(!(value instanceof DynamicObjectCollection)) {
			return;
		}
		DynamicObjectCollection rows = (DynamicObjectCollection)value;
		List<DynamicObject> bdObjs = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			// Each collection row holds its reference under the basedata property, and rows whose
			// reference is null are dropped so they add no empty entries.
			DynamicObject bdObj =  (DynamicObject)getBasedataProp().getValueFast(row);
			if(bdObj != null) {
				bdObjs.add(bdObj);
			}
		}
		// An empty collection, or one holding only null references, is handled like a null value
		// so that masked placeholders can still be written.
		if(bdObjs.isEmpty()) {
			deSensitiveNullValue(activeRow, value);
			return;
		}
		
		for (Entry<Integer, Map<String, Object>> exportCol : getExportCols().entrySet()) {
			exportSubPropValue(activeRow, bdObjs, exportCol.getKey(), exportCol.getValue());
		}
	}
	
	/**
	 * For example, a DataKey of number with two objects whose numbers are A1 and B2 writes A1,B2
	 * to the column; an object whose value is null is skipped, so no empty slot appears between
	 * commas.
	 */
	private void exportSubPropValue(DynamicObject activeRow, List<DynamicObject> bdObjs, int col, Map<String, Object> colPropertys) {
		
		Object dataKeyObj = colPropertys.get("DataKey");
		String dataKey = "";
		if(dataKeyObj instanceof String) {
			dataKey = (String)dataKeyObj;
		}else {
			dataKey = "name";
		}
		List<String> propValues = new ArrayList<>(bdObjs.size());
		BasedataEntityType baseType = (BasedataEntityType)getMulBasedataProp().getComplexType();
		for (DynamicObject bdObj : bdObjs) {
			DynamicProperty subprop = baseType.getProperty(dataKey); 
			// Properties that implement IFieldHandle supply their display value instead of the raw
			// stored object; other properties are read directly by key.
			Object subValue = subprop instanceof IFieldHandle ? ((IFieldHandle)subprop).getBasePropDisplayValue(bdObj) : bdObj.get(dataKey);
			if(subValue == null) {
				continue;
			}
			String fieldName = getProp().getName() + "." + dataKey;
			DesensitiveResult result = deSensitive(fieldName, subValue, bdObj);
			// Masking on the sub-property runs only when the plugin step and the main-property
			// step both left the value unmasked.
			if(!result.isPluginSensitive() && !result.isSensitive()) {
				result = getSensitiveValue(subprop, subValue, bdObj ,null, fieldName);
			}
			propValues.add(result.getValue().toString());
		}
		writeValue(col, String.join(",", propValues), colPropertys);
	}

	@Override
	protected void deSensitiveNullValue(DynamicObject activeRow, Object value) {
		for (Entry<Integer, Map<String, Object>> colItem : getExportCols().entrySet()) {
			int col = colItem.getKey();
			Map<String, Object> cellPropertys = colItem.getValue();
			String field = "name";
			Object dataKey = cellPropertys.get("DataKey");
			if (dataKey instanceof String) {
				field = (String)dataKey;
			}
			String fieldName = getProp().getName() + "." + field;
			// Masking is tried first on the multi-select property with an empty value, then on the
			// sub-property named by the column; a column stays unwritten when neither step reports
			// a masked result.
			DesensitiveResult result = getSensitiveValue(getMulBasedataProp(),"",activeRow,null,fieldName);
			//控件脱敏失败
			if(!result.isSensitive()) { 
				IDataEntityProperty subProp = getMulBasedataProp().getComplexType().getProperties().get(field);
				//字段属性脱敏
				result = getSensitiveValue(subProp,"",activeRow,null,fieldName);
				if(!result.isSensitive()) {
					continue;
				}
			}
			writeValue(col, result.getValue(), cellPropertys);
		}
	}
}
