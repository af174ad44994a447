/*
 * Drives the export of loaded bills. For each bill it feeds property values and entry rows,
 * recursively, to a lazily created format-specific IExportDataConvert, then collects
 * attachment-panel files and reports progress. The context carries state shared across these
 * steps: the current bill number (set before and cleared after each bill), the attachment
 * url-to-name map and the Excel writer. When the converter refuses an entry row, the rest of the
 * bill goes into a fresh file made by startNewFile. getExportResult finishes the converter and
 * returns its result.
 */
package kd.bos.mvc.export.dataconvert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GeoPointProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.export.util.ConvertUtil;
import kd.bos.mvc.export.ExportDataContext;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.export.ListDataExporter;

import org.apache.commons.collections4.CollectionUtils;

public class ExportDataConvert {

	private static final String BILLNO = "billno";

	/**
	 * 导出数据上下文
	 */
	private ExportDataContext context;

	/**
	 * 导出类型
	 */
	private ExportFileType exportFileType;

	/**
	 * 导出数据转换器
	 */
	private IExportDataConvert exporter;
	
	/**
	 * 导出进度
	 */
	private ExportProgress exportProgress;
	
	/**
	 * 附件
	 */
	private Map<Object, List<Map<String, Object>>> attachArr;
	
	private Set<Object> existAttachBillIds = new HashSet<>();

	/**
	 * Counts bills processed so far, whether or not beginBill accepted them; with total it feeds
	 * progress reports.
	 */
	private int complete = 0;
	
	private int total = 0;
	
	private Date lastfeedbackProgress = new Date();
	
	private static final int FEED_BACK_PROGRESS_TIME_INTERVAL = 2000;
	
	public ExportDataConvert(ExportDataContext context, ExportFileType exportFileType) {
		this.context = context;
		this.exportFileType = exportFileType;
		// total defaults to the number of primary keys selected for export.
		total = this.context.getAllPkIds().size();
	}
	
	public ExportProgress getExportProgress() {
        return exportProgress;
    }

	public void setExportProgress(ExportProgress exportProgress) {
		this.exportProgress = exportProgress;
	}
	
	
	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public Map<Object, List<Map<String, Object>>> getAttachArr() {
		return attachArr;
	}

	public void setAttachArr(Map<Object, List<Map<String, Object>>> attachArr) {
		this.attachArr = attachArr;
		// Null keys are dropped, so existAttachBillIds holds only non-null bill ids.
		if(attachArr != null) {
			for(Object pkId :  attachArr.keySet()) {
				if(pkId != null) {
					existAttachBillIds.add(pkId);
				}
			}
		}
	}

	public IExportDataConvert getExportDataConvert() {
		if (exporter == null) {
			// Created on first use and initialized once with the context. startNewFile reads the
			// field directly, so this must have run first, as export ensures.
			exporter = IExportDataConvert.get(exportFileType);
			exporter.initialize(context);
		}
		return exporter;
	}
	
	public void startNewFile() {
		ListDataExporter excelWriter = (ListDataExporter) context.getExcelWriter();
		// The new writer reuses the old one's formats, header map, export type and entity id, so
		// the new file keeps the same columns.
		context.setExcelWriter(new ListDataExporter("sheet1", excelWriter.getFormats(), excelWriter.getHeaderMap(),excelWriter.isExptType(), excelWriter.getEntityId()));
		// Export type "3" starts writing at row 1; any other type starts at row 4.
		context.setExcelWriteRow(context.getExptType().equals("3") ? 1 : 4);
		exporter.startNewFile();
	}

	public int export(DynamicObject[] billObjs, int rowIndex) {

		IExportDataConvert exporter = this.getExportDataConvert();
		int rowCount = 0;
		// If beginBatch returns false, no bill is written and 0 is returned.
		if (exporter.beginBatch(billObjs, rowIndex)) {
			for (DynamicObject billObj : billObjs) {
				if (exporter.beginBill(billObj)) {
					// billno处理，每次都要设置当前单据的billno，防止附件面板获取billno值取错问题
					setBillNo(billObj);
					// false here means the bill starts in the current file with all its selected
					// header fields.
					exportDataEntity(exporter, billObj, false);
					// 收集当前单据附件面板的附件信息
					this.collectCurrentBillAttachmentPanelAtt(billObj);
					// 写入附件面板中的内容
					exporter.writeAttachPanelMessage(billObj.getPkValue());
					
					exporter.endBill(billObj);
					// 重置billno变量，防止下一张单据无billno时沿用旧值
					resetBillNo();
				}
				billObj = null;
				complete++;
				Date currTime = new Date();
				// Progress is sent at most once per span longer than 2000 ms. For example, bills
				// finishing 500, 1800 and 2600 ms after the last report send one report, at 2600.
				// This needs setExportProgress to have been called.
				if ((currTime.getTime() - lastfeedbackProgress.getTime()) > FEED_BACK_PROGRESS_TIME_INTERVAL) {
				    this.getExportProgress().feedbackProgress(total, complete);
				    lastfeedbackProgress = currTime;
				}
			}
			// The returned row count comes only from the converter's endBatch.
			rowCount = exporter.endBatch(billObjs);
		}
		return rowCount;
	}

	/**
	 * 收集当前单据附件面板中的附件信息，写入导出附件信息映射（url -> 文件名）
	 */
	private void collectCurrentBillAttachmentPanelAtt(DynamicObject billObj) {

		// Reads the context's attachment map, not this class's attachArr field, and looks the bill
		// up by the string form of its primary key.
		Map<Object, List<Map<String, Object>>> attachArr = this.context.getAttachArr();
		Object pkValue =  billObj.getPkValue();

		if(attachArr !=null && pkValue != null && attachArr.get(pkValue.toString()) != null) {

			List<Map<String, Object>> currentBillAttList =    attachArr.get(pkValue.toString());
			for(Map<String, Object> attMessageMap : currentBillAttList) {
				
				Object url = attMessageMap.get("url");
				Object name = attMessageMap.get("name");

				String prefix = "";
				// With attachment export type 1 the bill number from setBillNo becomes a prefix.
				// That is why the bill number is set before and cleared after each bill.
				if (context.getExportAttType() == 1) {
					// 如果按照单据合并 需要加上单据编号防止同名情况
					if (StringUtils.isNotEmpty(this.context.getBillNo())) {
						prefix = this.context.getBillNo();
					}
				}

				// Entries whose url or name is not a String are skipped.
				if(url instanceof String && name instanceof  String) {
					// collectSingleUrl gets the map collected so far, the url and the prefix. A
					// non-empty result replaces the file name; otherwise the original name is
					// stored.
					String finalName = ConvertUtil.collectSingleUrl(this.context.getExportAttMessageMap(), url.toString(),prefix);
					if(StringUtils.isNotEmpty(finalName)) {
						name = finalName;
					}
					this.context.getExportAttMessageMap().put(url.toString(), name.toString());
				}

			}
		}

	}
	
	private void resetBillNo() {
		this.context.setBillNo(null);
	}

	private void setBillNo(DynamicObject billObj) {
		BillEntityType mainEntityType = (BillEntityType) billObj. getDataEntityType();
		String billNo = mainEntityType.getBillNo();
		// If the entity lacks the bill number property, the context keeps the null left by
		// resetBillNo.
		if (billObj.containsProperty(billNo)) {
			this.context.setBillNo(billObj.getString(billNo));
		}
	}

	private void exportDataEntity(IExportDataConvert exporter, DynamicObject dataEntity, boolean billInNewFile) {

		IDataEntityType dt = dataEntity.getDataEntityType();
		// Selected fields come from the first writer format only, and the set is rebuilt on every
		// call, including each entry row.
		List<String> selectFieldsList = context.getFormats().get(0).listFields(new ArrayList<>());
		Set selectFields = new HashSet<>(selectFieldsList);
		boolean fillParent = context.isFillParent();
		boolean needNewFile = false;

		for (IDataEntityProperty prop : dt.getProperties()) {

			// 如果属性不属于设置的导出字段，则跳过转换。
			if (!(prop instanceof EntryProp) && !selectFields.contains(this.buildPropName(dt, prop))) {

				// Unselected non-entry properties are skipped, except seq, whose value is still
				// passed to the converter.
				if (StringUtils.equals(prop.getName(), "seq")) {
					exporter.convertValue(prop, prop.getValueFast(dataEntity));
				}
				continue;
			}

			// Precedence groups the first three tests. In a continuation file, parent fields are
			// skipped unless fillParent is set, while entry collections still resume. PK
			// properties that are reference ids are always skipped.
			if (billInNewFile && !fillParent && !(prop instanceof ICollectionProperty)
					|| (prop instanceof PKFieldProp && ((PKFieldProp) prop).isRefId())) {
				continue;
			}

			// Large text is passed as a map of the value and its sibling _tag property from the
			// same parent; the sibling is assumed to exist.
			if (prop instanceof LargeTextProp) {
				Map<String, Object> values = new HashMap<>();
				values.put(prop.getName(), prop.getValueFast(dataEntity));
				values.put(prop.getName() + "_tag",
						prop.getParent().getProperties().get(prop.getName() + "_tag")
								.getValueFast(dataEntity));
				exporter.convertValue(prop, values);
			} else if (prop instanceof GeoPointProp) {
				Map<String, Object> values = new HashMap<>();
				values.put(prop.getName(), prop.getValueFast(dataEntity));
				values.put(prop.getName() + "_lo",
						prop.getParent().getProperties().get(prop.getName() + "_lo")
								.getValueFast(dataEntity));
				values.put(prop.getName() + "_la",
						prop.getParent().getProperties().get(prop.getName() + "_la")
								.getValueFast(dataEntity));
				values.put(prop.getName() + "_ad",
						prop.getParent().getProperties().get(prop.getName() + "_ad")
								.getValueFast(dataEntity));
				exporter.convertValue(prop, values);
			} else if (prop instanceof ISimpleProperty) {
				exporter.convertValue(prop, prop.getValueFast(dataEntity));
			} else if (prop instanceof IComplexProperty) {
				exporter.convertValue(prop, prop.getValueFast(dataEntity));
			} else if (prop instanceof DynamicLocaleProperty) {
				// 多语言属性跳过
			} else if (prop instanceof MulBasedataProp) {
				exporter.convertValue(prop, prop.getValueFast(dataEntity));
			} else if (prop instanceof ICollectionProperty) {
				DynamicObjectCollection entryRows = (DynamicObjectCollection) prop.getValueFast(dataEntity);
				if (CollectionUtils.isEmpty(entryRows)) {
					continue;
				}

				IDataEntityType entryType = ((ICollectionProperty) prop).getItemType();
				int endEntryRowIndex = entryRows.size();
				if (exportFileType == ExportFileType.Excel) {
				}
				// 计算导出偏移
				int startEntryRowIndex = 0;
				// The converter may report where a previously split entry stopped. For example, a
				// stored index of 120 on a 300-row entry makes this pass write rows 120 to 299.
				if (exporter.getStartEntryRowIndex(prop.getName()) != null) {
					startEntryRowIndex = exporter.getStartEntryRowIndex(prop.getName());
				}

				for (int i = startEntryRowIndex; i < endEntryRowIndex; i++) {
					DynamicObject entryRow = entryRows.get(i);
					if (exporter.beginEntryRow(entryType, entryRow)) {
						exportDataEntity(exporter, entryRow, false);
						exporter.endEntryRow(entryType, entryRow);
					} else if (exporter.getStartEntryRowIndex(entryType.getName()) != null) {
						// 当前文件无法继续写入分录行，需要另起一个文件
						needNewFile = true;
						// A refused row starts a new file only when the converter holds a start
						// index under the entry type name; otherwise that row is skipped and the
						// loop continues.
						break;
					}
				}
			}
		}
		// The remaining properties of this entity are still processed first. Then the same entity
		// is exported again into the new file with billInNewFile true, resuming entries from the
		// stored indices.
		if (needNewFile) {
			startNewFile();
			exportDataEntity(exporter, dataEntity, true);
		}
	}

	private Object buildPropName(IDataEntityType dt, IDataEntityProperty prop) {
		String propName = prop.getName();
		// Entry id and pid are qualified by the entry name, e.g. 'entryentity.id', so they are
		// matched apart from the header's id.
		if (("id".equals(propName) || "pid".equals(propName)) && dt instanceof EntryType) {
			return dt.getName() + "." + prop.getName();
		} else {
			return prop.getName();
		}
	}

	public Object getExportResult() {
		IExportDataConvert exporter = this.getExportDataConvert();
		// finished is always called before the result is read.
		exporter.finished();
		return exporter.getExportResult();
	}

	@Deprecated
	public String flushAndUpload(String fileName) throws IOException {
		return this.getExportDataConvert().flushAndUpload(fileName);
	}

	public String flushToLocal() throws IOException {
		return this.getExportDataConvert().flushToLocal();
	}
}
