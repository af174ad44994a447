/*
 * Base converter that maps one entity property onto one or more export columns and writes its
 * values through an IExportDataConvert. The expected call order is initialize to attach the
 * context and writer, then initColHeader to record the columns in exportCols, then exportValue for
 * each row. exportValue routes to a blocked-field mask, to the null-value masking path or to
 * exportSubPropValue. Masking runs in layers: plugin rules from the context's SensitiveArgs come
 * first, then privacy-center control masking, which applies only when both the field flag and the
 * bill flag are set. Subclasses override the sub-value export, header creation and field-name
 * hooks while reusing these helpers.
 */
package kd.bos.mvc.export.dataconvert;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.export.util.ConvertUtil;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportDataContext;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

/**
 * 属性导出转换器
 * 所有导出字段的父类，默认导出 prop.toString 
 */
 class ExportPropConvert implements IExportPropConvert {
	 
	 private static Log log = LogFactory.getLog(ExportPropConvert.class);
	 
	 private ExportDataContext context; 
	 private IExportDataConvert exportDataConvert;
	 private IDataEntityProperty prop;
	 /**
	  * Keyed by absolute column index, with the cell properties for that column as the value;
	  * insertion order writes the columns left to right, and the map stays empty until
	  * createColHeader runs.
	  */
	 private Map<Integer, Map<String, Object>> exportCols = new LinkedHashMap<>(1);
	 /**
	  * The first column given to initColHeader, used only by the single-argument writeValue.
	  */
	 private int col; 
	 private boolean isDesensitizeField; // 是否脱敏字段：这个根据某个字段是否需要脱敏，有个脱敏接口实现才生效
	 private boolean isBillDesensitizeField; //判断是否脱敏字段：判断字段在元数据上是否开启脱敏
	 
	 
	 public ExportPropConvert(IDataEntityProperty prop) {
		this.prop = prop;
		// The field flag is fixed here, while the bill flag must be set later through
		// setBillDesensitizeField; control masking runs only when both are true.
		this.isDesensitizeField = ConvertUtil.isDesensitizeField(prop);
	 }
	 
	 public ExportDataContext getContext() {
		return context;
	 }
	 
	 public IExportDataConvert getExportDataConvert() {
		return exportDataConvert;
	 }

	 @Override
	 public IDataEntityProperty getProp() {
		return prop;
	 }
	 
	 public Map<Integer, Map<String, Object>> getExportCols() {
		return exportCols;
	 }
	 
	 protected boolean isDesensitizeField() {
		 return this.isDesensitizeField;
	 }
	 
	 protected boolean isBillDesensitizeField() {
		 return this.isBillDesensitizeField;
	 }
	 
	 /**
	  * 单据是否开启脱敏字段
	  * @param isDesensitized
	  */
	 protected void setBillDesensitizeField(boolean isDesensitized) {
		 this.isBillDesensitizeField = isDesensitized;
	 }
	 
	 @Override
	 public void initialize(ExportDataContext context,IExportDataConvert exportDataConvert) {
		// Must run before any header or value export, because those steps dereference the writer
		// and the context.
		this.context = context;
		this.exportDataConvert = exportDataConvert;
	 }
	
	 
	 /**
	  * 根据ColFormats生成列头
	  */
	 @Override
	 public int initColHeader(ExportWriterFormat colFormats, int col) {
		this.col = col;
		// Returning the same index means this property takes no columns, so the next converter
		// starts at this one's column.
		if(colFormats == null) {
			return col;
		}
		Map<String,Object> propertys = colFormats.properties.get(getProp().getName());
		// Falls back to the parent-qualified name, such as entry.qty, when the bare property name
		// has no format entry.
		if(propertys == null) {
			String fullPropName = getProp().getParent().getName() + "." + getProp().getName();
			propertys = colFormats.properties.get(fullPropName);
		}
		
		if(propertys == null) {
			return col;
		}
		
		return createColHeader(colFormats, propertys,col);
	}
	
	/**
	 * Flex sub-columns give one column each: three sub-columns starting at 5 fill 5, 6 and 7 and
	 * return 8. Without sub-columns, a single column with the caption DisplayName # propName is
	 * made and 1 is added. Only the first sub-column gets the * marker for required input. Each
	 * cell gets its own copy of the shared properties, so a per-column DataKey does not leak into
	 * other columns.
	 */
	protected int createColHeader(ExportWriterFormat colFormats, Map<String,Object> propertys, int col) {
		int offset = 0;
		List<String> subCols = colFormats.flexColumn.get(getProp().getName());
		List<String> subColsDisplay = colFormats.flexColumnDisplay.get(getProp().getName());
		
		List<String> subColDesc = colFormats.flexColumnDesc.get(getProp().getName());
		boolean mustInput = Boolean.TRUE.equals(propertys.get("MustInput")); 
		if(subCols != null && !subCols.isEmpty()) {
			for(int i = 0; i < subCols.size(); ++i) {
				int currCol = col + i;
				Map<String, Object> cellPropertys = new HashMap<String, Object>(propertys);
				String caption = (i == 0 && mustInput ? "*" : "") + subColsDisplay.get(i);
				cellPropertys.put("DataKey", getChildPropName(subCols.get(i))); 
				// Descriptions are matched by index, so a shorter description list leaves the
				// later columns without InputDesc.
				if(subColDesc.size() > i) {
					cellPropertys.put("InputDesc", subColDesc.get(i));
				}
				this.getExportDataConvert().writeColHeader(currCol, caption, cellPropertys);
				this.exportCols.put(currCol, cellPropertys);
			}
			offset = subCols.size();
		} else {
			Map<String,Object> colPropertys = new HashMap<String, Object>(propertys);
			String caption = (mustInput ? "*" : "") + colPropertys.get("DisplayName") + " # " + getProp().getName();
			this.getExportDataConvert().writeColHeader(col, caption, colPropertys);
			this.exportCols.put(col, colPropertys);
			offset = 1;
		}
		return col +offset;
	}
	
	
	/**
	 * Keeps the text after the first dot: entry.name becomes name and a.b.c becomes b.c, while
	 * text with no dot, or with a dot at index 0, is returned unchanged.
	 */
	protected String getChildPropName(String colCaption) {
		if(StringUtils.isNotBlank(colCaption) && colCaption.indexOf('.') > 0) {
			return colCaption.substring(colCaption.indexOf('.')  + 1);
		}
		return colCaption;
	}
	
	@Override
	public Object formatValue(DynamicObject activeRow, Object value, ExportFileType exportFileType) {
		return value; 
	}


	/**
	* 根据ColFormats 结构 导出值
	* @param activeRow
	* @param value
	*/
	@Override
	public void exportValue(DynamicObject activeRow, Object value) {
		// Fields the writer blocks are masked with a fixed string before any other check.
		if(!this.getExportDataConvert().isCanExport(getProp().getName())) {
			exportCanNotExportPropValue();
			return;
		}
	
		// No recorded columns means the property is not in the export format, so nothing is
		// written.
		if(exportCols.isEmpty()) {
			return;
		}
		if(value == null) {
			deSensitiveNullValue(activeRow, value);//空值也需要脱敏
			return;
		}
		this.exportSubPropValue(activeRow, value);
	}
	
	/**
	 * 空值脱敏
	 * @param activeRow
	 * @param value
	 */
	protected void deSensitiveNullValue(DynamicObject activeRow, Object value) {
		for (Entry<Integer, Map<String, Object>> colItem : getExportCols().entrySet()) {
			int col = colItem.getKey();
			Map<String, Object> cellPropertys = colItem.getValue();
			DesensitiveResult result = getSensitiveValue(getProp(),value,activeRow,null,getCurrentFieldName(cellPropertys));
			// Cells without a masked result are left unwritten rather than given an empty value.
			if(result.isSensitive()) {
				writeValue(col, result.getValue(), cellPropertys);
			}
		}
	}

	/**
	 * 当前字段名称，范围转出当前单元格的字段名
	 * @param cellPropertys
	 * @return
	 */
	protected String getCurrentFieldName(Map<String, Object> cellPropertys) {
		// Subclasses return a per-column name, so the context records each masked column
		// separately.
		return getProp().getName();
	}

	/**
	 * 导出多个值，默认一个即可
	 * @param activeRow
	 * @param value
	 */
	protected void exportSubPropValue(DynamicObject activeRow, Object value) {
		if(value == null) {
			return;
		}
		for (Entry<Integer, Map<String, Object>> colItem : getExportCols().entrySet()) {
			int col = colItem.getKey();
			Map<String, Object> cellPropertys = colItem.getValue();
			// Every column receives the toString of the same masked value, and the masking is
			// computed again for each column.
			DesensitiveResult result = deSensitive(getProp().getName(),value,activeRow);
			writeValue(col, result.getValue().toString(), cellPropertys);
		}
	}
	
	
	/**
	 * 不允许被导出的字段的默认实现
	 */
	protected void exportCanNotExportPropValue() {
		for (Entry<Integer, Map<String, Object>> colItem : getExportCols().entrySet()) {
			int col = colItem.getKey();
			Map<String, Object> cellPropertys = colItem.getValue();
			writeValue(col, "******",  cellPropertys);
		}
	}
	
	
	/**
	 * Writes to the first column recorded by initColHeader, using that column's properties.
	 */
	protected void writeValue(Object value) {
        exportDataConvert.writeValue(col, value, this.exportCols.get(col));
	}
	
	protected void writeValue(int col, Object value, Map<String, Object> cellPropertys) {
  		 exportDataConvert.writeValue(col, value, cellPropertys);
	}
	
	/**
	 * 实现已封装好的控件脱敏,优先级为插件脱敏->控件脱敏->字段属性脱敏
	 * @param field 字段名
	 * @param value 当前这条数据的值
	 * @param activeRow 数据集合体
	 * @return DesensitiveResult 脱敏后的值
	 */
	 protected DesensitiveResult deSensitive(String field,Object value, DynamicObject activeRow) {
		//优先执行插件脱敏
		SensitiveArgs sensitiveArgs  = this.getContext().getSensitiveArgs();
		// Starts as the unmasked value with no flags set, and is returned as it is for null.
		DesensitiveResult result = new DesensitiveResult(value,false);
		if(value == null) { //空值不需要脱敏
			return result;
		}
		if(sensitiveArgs != null && sensitiveArgs.contain(field)) {	
			SensitiveArgs.SensitiveRule rule = this.getContext().getSensitiveArgs().getRule(field);
			String exportVal = value.toString();
			// A rule applies only when its regex matches the whole text; otherwise the plugin's
			// handler decides the output. Example: the regex (\d{3})\d{4} with the replacement
			// $1**** turns 1234567 into 123****.
			if(rule != null && Pattern.matches(rule.regex, exportVal )) {
				exportVal = exportVal.replaceAll(rule.regex, rule.replacement);
			} else {
				exportVal = this.getContext().getSensitiveArgs().getDesensitiveFun().handle(field, exportVal);
			}
			result.setPluginSensitive(true);
			result.setValue(exportVal);
			return result;
			//若插件脱敏没有数据，则执行单据/字段的私有化脱敏
		}
		return getSensitiveValue(getProp(),value,activeRow,null,field);
	}
	
	 /**
	  * 实现已封装好的控件脱敏,优先级为插件脱敏->控件脱敏->字段属性脱敏
	  * @param prop 属性对象
	  * @param value 当前这条数据的值
	  * @param activeRow 数据集合体
	  * @param localId 语言ID，为空时取当前语言
	  * @param fieldName 字段名
	  * @return DesensitiveResult 脱敏后的值
	  */
	protected DesensitiveResult getSensitiveValue(IDataEntityProperty prop,Object value, DynamicObject activeRow, String localId,String fieldName) {
		// Both flags must be true; otherwise the value comes back unmasked and isSensitive is
		// false.
		DesensitiveResult result = new DesensitiveResult(value,false);
		if(!isDesensitizeField()) { //非脱敏字段不用处理脱敏
			return result;
		}
		if(!isBillDesensitizeField()) {//单据未开启脱敏字段，直接使用原值
			return result;
		}
		Object desensitizeValue = value;
		try {
			// A blank locale defaults to the current language.
			localId = StringUtils.isBlank(localId)?Lang.get().toString():localId;
			desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(prop, localId ,"EXPORT", activeRow, value); //控件私有化脱敏
		}catch(Exception e) {//脱敏失败以掩码输出
			// On failure the cell gets a fixed mask but isSensitive stays false, so callers that
			// check isSensitive move on to their next step or skip the cell.
			log.error(e);
			result.setValue("******");
			return result;
		}
		// Only successful masking records the field name in the context.
		this.context.addSensitiveField(fieldName);
		result.setSensitive(true);
		result.setValue(desensitizeValue);
		return result;
	}
		
	
	/**
	 * 格式化显示日期，需接受原结构
	 * @param activeRow
	 * @param dateProp
	 * @param value
	 */
	protected Object formatDateValue(DynamicObject activeRow, IDataEntityProperty dateProp, Object value) {
		// The default returns the value untouched, leaving date formatting to overriding
		// converters.
		return value;
	}
}
