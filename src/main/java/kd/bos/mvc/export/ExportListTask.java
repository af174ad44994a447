/*
 * Exports a bill list's rows to Excel or CSV as a background task, inside an entity trace span.
 * export first builds an ExportListContext holding the column header tree, selected rows,
 * zero-show keys, field-control rules and sensitive-data args. It then pages rows, either through
 * the user's selection or through batched queries over the whole filtered list, and runs each page
 * through formatRows before handing the rows to a ListExporter or ExportCsvWriter. Excel output
 * splits into several files when a file's row budget runs out, CSV goes to one file, and summary
 * totals from every page can close the output. The context and exporter fields are shared state:
 * createFile replaces the exporter after each flush, and formatRows uses the context's id sets and
 * first-row flag to blank repeated parent values.
 */
package kd.bos.mvc.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ApproverListField;
import kd.bos.entity.datamodel.DynamicTextListField;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.datamodel.QueryType;
import kd.bos.entity.datamodel.VoucherNoListField;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.AmountColumnDesc;
import kd.bos.entity.list.column.ApproverColumnDesc;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.BigIntColumnDesc;
import kd.bos.entity.list.column.BooleanColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.list.column.DateTimeColumnDesc;
import kd.bos.entity.list.column.DecimalColumnDesc;
import kd.bos.entity.list.column.FlexColumnDesc;
import kd.bos.entity.list.column.IconColumnDesc;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.entity.list.column.MulBaseDataColumnDesc;
import kd.bos.entity.list.column.NumberColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.list.column.TimeColumnDesc;
import kd.bos.entity.list.column.VoucherNoColumnDesc;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.exception.KDBizException;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.export.po.ExportSplitFileContext;
import kd.bos.export.util.ConvertUtil;
import kd.bos.export.util.ExportListUtil;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.lang.Lang;
import kd.bos.list.AbstractListContainerColumn;
import kd.bos.list.ApproverListColumn;
import kd.bos.list.AvatarListColumn;
import kd.bos.list.BillList;
import kd.bos.list.ControlContext;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.FlexListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnContext;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListColumnType;
import kd.bos.list.ListFieldMeta;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MergeListColumn;
import kd.bos.list.SeqColumnType;
import kd.bos.list.TemplateTextListColumn;
import kd.bos.list.ViewCommonUtil;
import kd.bos.list.VoucherNoListColumn;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.FileHandlerUtil;
import kd.bos.svc.util.PermissionParam;
import kd.bos.url.UrlService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;

/**
 * <pre>
 *     用来执行列表导出操作
 * </pre>
 **/
public class ExportListTask extends ExportDataTask {

	/**
	 * Resource project name passed to every ResManager.loadKDString call in this class.
	 */
	private static final String BOS_EXPORT = "bos-export";
	/**
	 * Key in the map returned by FlexListColumn.createColumn whose list holds one map per flex
	 * dimension column.
	 */
	private static final String CHILDREN = "children";
    private static final String COMPLETE = "complete";
    private static final String SEPARATOR = "@#@";
	private static Log log = LogFactory.getLog(ExportListTask.class);
	/**
	 * Applied to every String cell in formatRows; each match is removed before the value is
	 * written.
	 */
	private static Pattern IgnoreStringPattern = Pattern.compile("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]");
	/**
	 * Turns dots in a list field key into underscores so the key matches the user's saved column
	 * widths, e.g. "entry.amount" becomes "entry_amount" when read from a "cw" object.
	 */
	private static Pattern DotPattern = Pattern.compile("\\.");
	/**
	 * Shared by all instances; supplies the per-form switches for the summary line and for
	 * auto-filling parent data.
	 */
	private final static IExportService exportService = ServiceFactory.getService(IExportService.class);
	/**
	 * Row properties renumbered by setRowSeq; canFillParent never blanks columns with these keys.
	 */
	private final String SEQ ="seq";
	private final String FSEQ ="fseq";
	/**
	 * When a numeric value or formatted value arrives as an Object[] with at least two entries,
	 * element 1 is exported.
	 */
	private static int DecimalValueIndex =1;
	/**
	 * When a date, time or date-time value arrives as an Object[] with at least two entries,
	 * element 0 is exported.
	 */
	private static int DateTimeValueIndex = 0;
	/**
	 * Position of the column type code in a caption KeyValue's extend array, as laid out by
	 * prepareListHeader and buildFieldCaption.
	 */
	private static int ExtendColTypeIndex =0;
	/**
	 * Set once at the start of export by createContext; every later step reads the header,
	 * selection, rules and id sets from it.
	 */
	private ExportListContext context;
	/**
	 * Excel writer for the file being filled; createFile flushes and replaces it, and export's
	 * finally block disposes its workbook.
	 */
	private ListExporter exporter;
	/**
	 * Cached answer of isFillParentFromDB; null until isFillParentData first asks.
	 */
	private Boolean isFillParent;
	/**
	 * Page size for CSV paging and selected-row windows, replaced in export by the per-form value;
	 * toExcelWithoutSelect pages with its own size instead.
	 */
	private int batchSize = 10000;
	/**
	 * Cache for checkHasEntryField; null means it has not been computed yet.
	 */
	private Boolean hasEntryField;

	/**
	 * Type code "1" marks a list export; createContext copies it into the context.
	 */
	@Override
	public String getExptType(){
		return "1";
	}
	@Override
	public void export() {
		// The trace span and the finally block wrap the whole export, so the workbook is disposed
		// and the concurrency slot is released even when a step throws.
		try (EntityTraceSpan entityTraceSpan = EntityTracer.create(this.getClass().getSimpleName(), "ExportByList")) {
			// Must run first: it fires the plugin's before-export and desensitize events, sets
			// exportEventArgs and the file name, and builds the header tree every later step
			// reads.
			context = createContext();
			String formId = context.getBillList().getEntityType().getName();
			batchSize = ExportListUtil.getParmaBatchSize(formId);

			String appId = ShowFormHelper.getBizAppId(getParentView().getFormShowParameter());
			// A null result (blank app id or no rules) makes getFieldControlRule return null, and
			// isCanExport then lets every field through.
			FieldControlRules fieldControlRules = getFieldControlRulesByAppIdAndFormId(appId, formId);
			context.setFieldControlRules(fieldControlRules);
			// Reports the expected bill count with zero done, and records the same total in the
			// export log.
			getExportProgress().feedbackProgress(context.getBillDataCount(), 0);
			getExportLogObj().set("total",context.getBillDataCount());
			// Created before the format branch so both paths share the same finally cleanup; only
			// the Excel path writes rows into it.
			exporter = new ListExporter(ResManager.loadKDString("列表数据","ExportListTask_0", BOS_EXPORT,new Object[]{}), context.getFieldCaptions(), true, getMainType().getName());
			String url;
			// Excel output may be several files, while CSV always yields one path; both are passed
			// to the parent's getFinalUrl under the event's file name.
			if(!isExportCsv()){
				List<String> fileList = exportExcelRows();
				// An empty list ends the export here without reporting a download URL or marking
				// the log complete; the local folder is removed.
				if (CollectionUtils.isEmpty(fileList)) {
					FileUtils.deleteQuietly(getSaveDir());
					return;
				}
				url = super.getFinalUrl(exporter, getMainType(),fileList, exportEventArgs.getFileName());
			}else{
				String fileUrl = exportCsvRows();
				// A stopped export gives no file; the local folder is removed.
				if (fileUrl == null) {
					FileUtils.deleteQuietly(getSaveDir());
					return;
				}
				url = super.getFinalUrl(exporter, getMainType(), Collections.singletonList(fileUrl),exportEventArgs.getFileName());
			}
			url = UrlService.getAttachmentFullUrl(url);
			String attachId;
			// The attachment service decides between two forms of attachment id.
			boolean checkFilePermission = ServiceFactory.getService(IAttachmentService.class).checkFilePermission();
			if (checkFilePermission) {
				String entityNum = context.getBillList().getEntityType().getName();
				String entityAppId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
				String logEntityNum = "bos_exportlog";
				Object logPkId = context.getLogId();
				String fileType = "";
				String permissionItemId = getParams().get("PermissionItemId") == null ? null : getParams().get("PermissionItemId").toString();
				// With permission checks on, the id ties the file to the list entity's app, the
				// entity, the export log entity, this log's primary key and the optional
				// PermissionItemId parameter.
				attachId = PermissionParam.genAttacId(entityAppId, entityNum, logEntityNum, logPkId, fileType, permissionItemId);
			} else {
				// Otherwise the id is the log primary key joined to "@bos_exportlog" and
				// Base64-encoded from UTF-8 bytes, e.g. key 123 encodes the text
				// "123@bos_exportlog".
				attachId = context.getLogId() + "@bos_exportlog";
				attachId = Base64.getEncoder().encodeToString(attachId.getBytes(StandardCharsets.UTF_8));
			}
			// The form number and the caller's app id travel in the query string; the export
			// password parameter, when present, is appended URL-encoded.
			String downloadUrl = UrlService.getDomainContextUrl() + "/attachment/download.do?attachId=" + attachId + "&fId=" + getEntityNumber() + "&appId=";
			downloadUrl = downloadUrl + appId;
			Object encryptPassword = getParams().get("password");
			if (StringUtils.isNotBlank(encryptPassword)) {
				downloadUrl = downloadUrl + "&password=" + URLEncoder.encode(encryptPassword.toString(), StandardCharsets.UTF_8);
			}
			// The progress object receives the download URL, while the export log stores the
			// attachment URL and its complete count is set to the total.
			getExportProgress().feedbackFileUrl(downloadUrl);
			getExportProgress().feedbackFileName(exportEventArgs.getFileName());
			getExportLogObj().set("downloadurl", url);
			getExportLogObj().set(COMPLETE, getExportLogObj().get("total"));
		} finally {
			// exporter may be null if createContext threw, hence the check before disposing.
			if (null != exporter && null != exporter.wb) {
				exporter.wb.dispose();
			}
			// 释放并发
			releaseConcurrencySlot();
		}
	}

	/**
	 * Flattens the header tree into one CSV header row, depth first in caption order, through
	 * setHeadName.
	 */
	private String[] parseToCsvHeader(List<KeyValue> fieldCaptions) {
		List<String> headNamesList = new ArrayList<>();
		for (KeyValue fieldCaption : fieldCaptions) {
			setHeadName(fieldCaption, headNamesList);
		}
		return headNamesList.toArray(new String[0]);
	}

	/**
	 * 多表头情况的表头处理
	 * @param fieldCaption
	 * @param headNamesList
	 */
	private void setHeadName(KeyValue fieldCaption, List<String> headNamesList) {
		// A String value is a leaf caption, a KeyValue value wraps the real caption of a group or
		// composite column, and a List holds child captions.
		if(fieldCaption.value instanceof String){
			headNamesList.add(fieldCaption.value.toString());
		}
		if(fieldCaption.value instanceof KeyValue){
			setHeadName((KeyValue)fieldCaption.value,headNamesList);
		}
		if(fieldCaption.value instanceof List){
			// Merge and dynamic-text columns write one cell per row, so they add one header entry;
			// here the key is the inner KeyValue's key, which holds the column caption.
			if(isMergeColumnOrDynamicListText(fieldCaption)){
				headNamesList.add(fieldCaption.key);
			}else{
				List values = (List) fieldCaption.value;
				for (Object value : values) {
					if(value instanceof KeyValue){
						setHeadName((KeyValue)value,headNamesList);
					}
				}
			}
		}
	}

	/**
	 * Reads the type code at extend[0]; captions without an extend array never count as merge or
	 * dynamic-text columns.
	 */
	private static boolean isMergeColumnOrDynamicListText(KeyValue fieldCaption) {
		return fieldCaption.extend != null
				&& fieldCaption.extend.length > 0
				&& (ListColumnType.DynamicTextList.getValue() == (int)fieldCaption.extend[ExtendColTypeIndex]
				|| ListColumnType.MergeColumn.getValue() == (int)fieldCaption.extend[ExtendColTypeIndex]
		);
	}

	/**
	 * 表格导出，达到单文件最大行数时自动分割多个文件
	 *
	 * @return 文件Url集合
	 */
	private List<String> exportExcelRows() {
		BillList billList = getBillList();
		MainEntityType listEntityType = getMainType();
		List<ListField> listFields = context.getListFields();
		List<KeyValue> fieldCaptions = context.getFieldCaptions();

		int complete=0;
		List<List<SummaryResult>> summaryResultsList = new ArrayList<>(10);
		// Carries the count of distinct exported ids and every page's summary results across all
		// split files.
		ExportSplitFileContext splitFileContext = new ExportSplitFileContext(complete,summaryResultsList);
		// createContext leaves listFields null only when nothing is selected and export-all is on;
		// any other case exports through the selection, which may be empty.
		if (listFields != null) {
			// select export
			String url = toExcel4Selected(splitFileContext, billList, listEntityType, listFields);
            getExportLogObj().set(COMPLETE, splitFileContext.getComplete());
			// A stopped export gives no file.
			return url == null ? Collections.emptyList() : Collections.singletonList(url);
		}else {
            // A page-cache flag that forces file splitting even with a custom data provider.
            String isForceSplitFileStr = getParentView().getPageCache().get("isForceSplitFile");
			boolean isForceSplitFile = Boolean.parseBoolean(isForceSplitFileStr);
			IListDataProvider provider = billList.getListModel().getProvider();
			// A provider of any class other than ListDataProvider, without forced splitting, must
			// fit one sheet, so its real count is checked against 1048576 rows before paging; both
			// branches then page the same way.
			if(provider != null && !provider.getClass().toString().equals(ListDataProvider.class.toString()) && !isForceSplitFile){
				int maxRowSize = ExcelWriter.MAX_ROW_SIZE;
				int realCount = billList.getListModel().getRealCount();
				if(realCount > maxRowSize){
					throw new KDBizException(ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数1048576行，请合理设置过滤条件，分批导出；或移除列表插件beforeCreateListDataProvider方法。","ListDataExporter_0", BOS_EXPORT,new Object[]{}));
				}
				// custom sql query
				List<String> fileUrlList = toExcelWithoutSelect(splitFileContext, billList, listEntityType, context.getZeroShow(), fieldCaptions);
                getExportLogObj().set(COMPLETE, splitFileContext.getComplete());
				return fileUrlList;
			}else{
				List<String> fileUrlList = toExcelWithoutSelect(splitFileContext, billList, listEntityType, context.getZeroShow(), fieldCaptions);
                getExportLogObj().set(COMPLETE, splitFileContext.getComplete());
				return fileUrlList;
			}
		}
	}

	/**
	 * 表格导出保存Csv文件
	 */
	private String exportCsvRows(){
		List<KeyValue> fieldCaptions = context.getFieldCaptions();
		// The header is built once from the captions; the CSV writer is then created with it and
		// the task's save directory.
		String[] headerNames = parseToCsvHeader(fieldCaptions);
		// The 10000000-row CSV cap is checked here against the selection size; the unselected path
		// checks it again page by page.
		int totalRowCount = context.getSelectedRows().size();
		String urlStr;
		List<ListField> listFields = context.getListFields();
		if(totalRowCount >= ExportCsvWriter.MAX_ROW_SIZE){
			throw new KDBizException(String.format(ResManager.loadKDString("本次需要导出的总数据行数超出CSV文件最大行数限制10000000行，请合理设置过滤条件，分批导出。", "ListDataExporter_10", BOS_EXPORT,new Object[]{}), 1048576));
		}
		ExportCsvWriter csvWriter = new ExportCsvWriter(headerNames,null, getMainType(), exportEventArgs.getFileName(),context.getSaveDir());
		try {
			if(listFields != null){
				urlStr = exportCsvForHasSelected(csvWriter);
			}else{
				urlStr = exportCsvForNotSelected(csvWriter);
			}
		} finally {
			// A stopped or failed export closes the file too; a second close does nothing.
			FileSecurityUtil.safeClose(csvWriter::close);
		}
		return urlStr;
	}

	/**
	 * 无选中条目的情况下，csv文件导出
	 */
	private String exportCsvForNotSelected(ExportCsvWriter csvWriter){
		List<KeyValue> fieldCaptions = context.getFieldCaptions();
		BillList billList = getBillList();
		MainEntityType listEntityType = getMainType();
		Set<String> zeroShow = context.getZeroShow();
		// Receives each row's "id" in formatRows, so the progress count is distinct bills, not
		// lines, e.g. three entry rows of one bill count once.
		Set<Object> idSet = new HashSet<>(16);
		int start = 0;
		int rowCount;
		int complete = 0;
		int startSeq=0;
		List<List<SummaryResult>> summaryResultsList = new ArrayList<>(10);
		// Pages with batchSize until a page comes back empty; a null result counts as empty and
		// also ends the loop.
		do{
			QueryResult rows;
			// open db route for archiving database
			try (ArchiveRoute mr = ArchiveRoute.mapRoute(billList.getContext().getRouteKey(), billList.getContext().getArchiveKey())) {
				// The archive route is open only for the query, via try-with-resources, so
				// formatting runs outside it.
				rows = billList.queryBatchData(start, batchSize);
			}
			rowCount = rows==null ? 0 : rows.getCollection().size();
			start+=rowCount;
			// start counts all rows read so far; with batchSize 10000 the cap is hit after the
			// 1000th full page.
			if (start >= ExportCsvWriter.MAX_ROW_SIZE) {
				throw new KDBizException(String.format(ResManager.loadKDString("本次需要导出的总数据行数超出CSV文件最大行数限制10000000行，请合理设置过滤条件，分批导出。", "ListDataExporter_10", BOS_EXPORT,new Object[]{}), 1048576));
			}
			if (rows != null && rows.getCollection().size() != 0) {
				try {
					csvWriter.lists2csv(formatRows(listEntityType, billList, zeroShow, rows, fieldCaptions, idSet, startSeq));
				} catch (IOException e) {
					log.error(e);
					throw new KDBizException(ResManager.loadKDString("导出失败，请查看日志分析。","ExportDataProgressFormPlugin_4", BOS_EXPORT,new Object[]{}));
				}
				// Each page's summaries are kept so getSummaryMap can add them into one total line
				// at the end.
				summaryResultsList.add(rows.getSummaryResults());
			}
			complete = idSet.size();
			// Row numbering continues across pages, e.g. after a 10000-row page the next page's
			// first row gets 10001.
			startSeq+=rowCount;
			getExportProgress().feedbackProgress(context.getBillDataCount(),complete);
		}while (rowCount!=0);
		return getExportCsvResult(billList, fieldCaptions, complete, csvWriter, summaryResultsList);
	}

	/**
	 * 有选中条目的情况下，csv文件导出
	 */
	private String exportCsvForHasSelected(ExportCsvWriter csvWriter){
		List<KeyValue> fieldCaptions = context.getFieldCaptions();
		BillList billList = getBillList();
		MainEntityType listEntityType = getMainType();
		Set<String> zeroShow = context.getZeroShow();
		Set<Object> idSet = new HashSet<>(16);
		int complete = 0;
		int start = 0;
		int startSeq=0;
		List<List<SummaryResult>> summaryResultsList = new ArrayList<>(10);
		List<ListField> listFields = context.getListFields();
		int totalRowCount = context.getSelectedRows().size();
		// One selection collection is reused for every window and cleared at the end of each pass.
		ListSelectedRowCollection subRowSelection = new ListSelectedRowCollection();
		while (start<context.getSelectedRows().size()) {
			// A value under the suspend cache key means the user stopped the export; the key is
			// removed and null is returned, and the writer is not closed.
			if(getExportSuspendAppCache().get(getExportSuspendCacheKey(), String.class)!=null) {
				getExportSuspendAppCache().remove(getExportSuspendCacheKey());
				return null;
			}
			// Windows over the selection, e.g. 25000 selected rows with batchSize 10000 give
			// [0,10000), [10000,20000) and [20000,25000).
			List<ListSelectedRow> subList = context.getSelectedRows().subList(start, Math.min(start+batchSize, totalRowCount));
			subRowSelection.addAll(subList);
			QueryResult rows;
			// open db route for archiving database
			try (ArchiveRoute mr = ArchiveRoute.mapRoute(billList.getContext().getRouteKey(),
					billList.getContext().getArchiveKey())) {
				rows = billList.getSelectedRowDatas(listFields, subRowSelection);
			}
			int rowCount = rows==null ? 0 : rows.getCollection().size();
			// Query results are reordered by sortRows to follow the selection order before they
			// are formatted.
			if (rows != null) {
				// 排序
				sortRows(rows, subRowSelection);
				try {
					csvWriter.lists2csv(formatRows(listEntityType, billList, zeroShow, rows, fieldCaptions, idSet, startSeq));
				} catch (IOException e) {
					log.error(e);
					throw new KDBizException(ResManager.loadKDString("导出失败，请查看日志分析。","ExportDataProgressFormPlugin_4", BOS_EXPORT,new Object[]{}));
				}
				summaryResultsList.add(rows.getSummaryResults());
			}
			complete = idSet.size();
			startSeq+=rowCount;
			getExportProgress().feedbackProgress(context.getBillDataCount(),complete);
			// Advances by the full batch even after a short last window; the loop ends because
			// start then reaches or passes the selection size.
			start += batchSize;
			subRowSelection.clear();
		}
		return getExportCsvResult(billList, fieldCaptions, complete, csvWriter, summaryResultsList);
	}

	/**
	 * Records the complete count, appends the optional summary line, then flushes and closes the
	 * writer; the returned "URL" is the local absolute path of the CSV file.
	 */
	private String getExportCsvResult(BillList billList, List<KeyValue> fieldCaptions, int complete, ExportCsvWriter csvWriter, List<List<SummaryResult>> summaryResultsList) {
		getExportLogObj().set(COMPLETE, complete);
		try {
			// Null when the form's summary setting is off or no page produced summaries; it is
			// passed on to lists2csv as is.
			List<List<Object>> summaryLineForCsv = exportSummaryLineForCsv(billList, fieldCaptions, summaryResultsList,csvWriter);
			csvWriter.lists2csv(summaryLineForCsv);
			csvWriter.flush();
			csvWriter.close();
		} catch (IOException e) {
			log.error(e);
			throw new KDBizException(ResManager.loadKDString("导出失败，请查看日志分析。","ExportDataProgressFormPlugin_4", BOS_EXPORT,new Object[]{}));
		}
		return csvWriter.getCsvFile().getAbsolutePath();
	}

	/**
	 * Writes the total line into the current exporter, so callers must call it before the last
	 * createFile for the totals to land in the final file.
	 */
	private void exportSummaryLine(BillList billList, List<KeyValue> fieldCaptions, ExportSplitFileContext splitFileContext) {
		if(exportService.getSettingOfExportSummaryLine(billList.getBillFormId())){
			exportSummaryResult(fieldCaptions,splitFileContext.getSummaryResultsList());
		}
	}
	/**
	 * CSV variant: returns the total line as rows instead of writing it.
	 */
	private List<List<Object>> exportSummaryLineForCsv(BillList billList, List<KeyValue> fieldCaptions,List<List<SummaryResult>> summaryResultsList,ExportCsvWriter csvWriter) {
		if(exportService.getSettingOfExportSummaryLine(billList.getBillFormId())){
			if(summaryResultsList.isEmpty()){
				return null;
			}
			Map<String,NumberPrecision> summaryMap = getSummaryMap(summaryResultsList);
			return getExportSummaryData(fieldCaptions,summaryMap);
		}
		return null;
	}

	/**
	 * Pages the whole filtered list into Excel, splitting into a new file whenever the per-file
	 * row budget ExportFileInfo.maxFileRowSize is used up; returns the URLs of all files in order.
	 */
	private List<String> toExcelWithoutSelect(ExportSplitFileContext splitFileContext,BillList billList, MainEntityType listEntityType, Set<String> zeroShow, List<KeyValue> fieldCaptions) {
		int startIndex=0;
		int startSeq=0;
		Set<Object> idSet = new HashSet<>(16);
		List<String> fileUrlList = new ArrayList<>(1);
		// The provider's order-by expression decides whether batch paging can keep entry rows in a
		// stable order.
		String orderByExpr = billList.getListModel().getProvider().getOrderByExpr();
		// 无选中导出，如果是sql传id和seq与明细排序冲突，无法保证数据准确性，解决方法：调默认
		boolean useDefaultOrder = false;
		// Falls back to the default-order query when entry columns are shown, the order expression
		// does not name both an id and a seq, and the duplication parameter is off.
		if(checkHasEntryField()&&sqlWithOutOrderByEntryField(orderByExpr)&&!isDuplicationExportByList()){
				useDefaultOrder = true;
		}
		// Remaining row budget of the current file; reset to the full budget after each split.
		int maxFileRowSize = ExportFileInfo.maxFileRowSize;
		// Marks the first row of the output so existParentRow never blanks values on it.
		context.setFileFirstRow(true);
		// A page is 10000 rows at most and never more than the current file's budget left.
		int curBatchSize = Math.min(10000, maxFileRowSize);
		boolean hasFinished = false;

		do {
			QueryResult rows;
			// open db route for archiving database
			try (ArchiveRoute mr = ArchiveRoute.mapRoute(billList.getContext().getRouteKey(),
					billList.getContext().getArchiveKey())) {
				// Both queries start at startIndex and take curBatchSize rows; only the ordering
				// differs.
				if(useDefaultOrder){
                    rows = billList.queryBatchDataForExportByDefaultOrder(startIndex, curBatchSize, QueryType.SqlQuery);
                }else{
                    rows = billList.queryBatchData(true, startIndex, curBatchSize);
                }
				// A page shorter than the rows asked for is taken as the last page.
				if(rows.getCollection().size()<curBatchSize){
					hasFinished = true;
				}
			}
			// An empty page writes nothing and leaves the counters unchanged.
			if (rows.getCollection().size() != 0) {
				exporter.write(formatRows(listEntityType, billList, zeroShow, rows, fieldCaptions,idSet,startSeq));
				List<List<SummaryResult>> summaryResultsList = splitFileContext.getSummaryResultsList();
				summaryResultsList.add(rows.getSummaryResults());
				splitFileContext.setSummaryResultsList(summaryResultsList);
				splitFileContext.setComplete(idSet.size());
				getExportProgress().feedbackProgress(context.getBillDataCount(),splitFileContext.getComplete());
				// Sequence and start index advance by the requested page size, not by the rows
				// returned.
				startSeq+=curBatchSize;
				startIndex += curBatchSize;
				maxFileRowSize -= curBatchSize;
				// 创建一个excel
				if(maxFileRowSize == 0 && !hasFinished){
					// A file whose budget is used up is flushed here, after its last page's rows
					// were written, and the budget starts again, e.g. a 25000-row budget takes
					// pages of 10000, 10000 and 5000 rows and then the file is flushed; the last
					// file is flushed after the loop.
					fileUrlList.add(createFile());
					maxFileRowSize = ExportFileInfo.maxFileRowSize;
				}
				curBatchSize = Math.min(10000, maxFileRowSize);
			}
		}while (!hasFinished);
		// The summary line goes into the last file only, and that last file is always flushed and
		// listed.
		exportSummaryLine(billList, fieldCaptions, splitFileContext);
		fileUrlList.add(createFile());
        return fileUrlList;
	}

	/**
	 * 导出的sql排序是否与ID和SEQ无关
	 */
	private boolean sqlWithOutOrderByEntryField(String orderByExpr){
		return StringUtils.isNotEmpty(orderByExpr)&&(!orderByExpr.contains(".id")||!orderByExpr.contains(".seq"));
	}

	private boolean isDuplicationExportByList(){
		// A missing or non-Boolean public parameter counts as true, which keeps the regular batch
		// query.
		Object isDuplicationExportByList = SystemParamServiceHelper.loadPublicParameterFromCache("isduplicationexportbylist");
		if(isDuplicationExportByList instanceof Boolean){
			return (boolean) isDuplicationExportByList;
		}
		return true;
	}

	/**
	 * Exports the user's selection in windows of batchSize into a single Excel file, without
	 * splitting; returns its URL, or null if the user suspends the export.
	 */
	private String toExcel4Selected(ExportSplitFileContext splitFileContext, BillList billList, MainEntityType listEntityType, List<ListField> listFields) {
		int startSeq = 0;
		QueryResult rows = null;
		Set<Object> idSet = new HashSet<>(16);
		context.setFileFirstRow(true);
		ListSelectedRowCollection subRowSelection;
		int start=0;
		// Read from the bill list itself; createContext stored the same selection in the context.
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		while (start < selectedRows.size()) {
			subRowSelection = new ListSelectedRowCollection();
			// A suspend request is consumed and ends the export with no file.
			if (getExportSuspendAppCache().get(getExportSuspendCacheKey(), String.class) != null) {
				getExportSuspendAppCache().remove(getExportSuspendCacheKey());
				return null;
			}
			List<ListSelectedRow> subList = selectedRows.subList(start, Math.min(start + batchSize, selectedRows.size()));
			subRowSelection.addAll(subList);
			// open db route for archiving database
			try (ArchiveRoute mr = ArchiveRoute.mapRoute(billList.getContext().getRouteKey(),
					billList.getContext().getArchiveKey())) {
				// Each window registers a listener that switches the export query type to SqlQuery
				// whenever the bill list creates its data provider for the fetch below.
				billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
					@Override
					public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
						billList.getListModel().getListModelContext().setExportQueryType(QueryType.SqlQuery);
					}
				});
				rows = billList.getSelectedRowDatas(listFields,subRowSelection);
			}
			if (rows != null) {
				// 排序
				sortRows(rows, subRowSelection);
				// Formatting shares idSet and the running sequence across windows, so numbering
				// and the distinct-bill count continue from window to window.
				exporter.write(formatRows(listEntityType, billList, context.getZeroShow(), rows, context.getFieldCaptions(),idSet,startSeq));
				List<List<SummaryResult>> summaryResultsList = splitFileContext.getSummaryResultsList();
				summaryResultsList.add(rows.getSummaryResults());
				splitFileContext.setSummaryResultsList(summaryResultsList);
			}
			start+=batchSize;
			// Numbering advances by the window size, the number of selected rows asked for, even
			// when the query returned a different count.
			startSeq+=subList.size();
			subRowSelection.clear();
			splitFileContext.setComplete(idSet.size());
			getExportProgress().feedbackProgress(context.getBillDataCount(),splitFileContext.getComplete());
		}
		// Summary totals are written into the same file just before it is flushed.
		exportSummaryLine(billList, context.getFieldCaptions(), splitFileContext);
		return createFile();
	}

	/**
	 * 是否存在分录字段
	 *
	 * @return 是否存在
	 */
	private boolean checkHasEntryField() {
		// Cached after the first call because toExcelWithoutSelect may ask again.
		if (hasEntryField != null) {
			return hasEntryField;
		}
		List<KeyValue> visibleCol = context.getFieldCaptions();
		Set<String> allEntryFieldSet = new HashSet<>();
		// Gathers every entry entity's name and all its field keys; entries of any depth in
		// getAllEntities are included.
		Map<String, EntityType> allEntities = getMainType().getAllEntities();
		Set<Map.Entry<String, EntityType>> entries = allEntities.entrySet();
		for (Map.Entry<String, EntityType> entry : entries) {
			if (entry.getValue() instanceof EntryType) {
				allEntryFieldSet.add(entry.getValue().getName());
				allEntryFieldSet.addAll(entry.getValue().getFields().keySet());
			}
		}
		log.info("checkHasEntryField result start , visibleCol is " + SerializationUtils.toJsonString(visibleCol));
		log.info("checkHasEntryField result start , allEntryFieldSet is " + SerializationUtils.toJsonString(allEntryFieldSet));

		// Stops at the first top-level caption that touches an entry field.
		for (KeyValue keyValue : visibleCol) {
			hasEntryField = isHasEntryField(allEntryFieldSet, keyValue);
			if (hasEntryField) {
				break;
			}
		}
		log.info("checkHasEntryField result is " + hasEntryField);
		return hasEntryField;
	}

	private static boolean isHasEntryField(Set<String> allEntryFieldSet, KeyValue keyValue) {
		// Only the first path segment is matched, e.g. "entryentity.material.name" is checked as
		// "entryentity".
		String fieldKey = keyValue.key;
		//即使是明细字段也不一定是直接取的明细id，可能取的是明细的上级字段
		if(fieldKey.contains(".")){
			fieldKey = fieldKey.split("\\.")[0];
		}
		if (allEntryFieldSet.contains(fieldKey)) {
			log.info("checkHasEntryField result is true , fieldKey is " + fieldKey);
			return true;
		} else if (keyValue.value instanceof List) {
			// Only the first KeyValue child of a list decides the result; later children are not
			// examined.
			for (Object tmpListValue : (List) keyValue.value) {
				if (tmpListValue instanceof KeyValue) {
					return isHasEntryField(allEntryFieldSet, (KeyValue) tmpListValue);
				}
			}
		} else if (keyValue.value instanceof KeyValue) {
			return isHasEntryField(allEntryFieldSet, (KeyValue) keyValue.value);
		}
		return false;
	}
	/**
	 * 将当前导出内容写入本地文件，并重建导出器
	 *
	 * @return 文件Url
	 */
	private String createFile() {
		// Flushes the current workbook to the save directory through the list plugin proxy, then
		// starts a fresh exporter with the same header so the next file repeats it.
		String url = exporter.flushToLocal(getListPluginProxy(), exportEventArgs,context.getSaveDir());
		log.info("kd.bos.mvc.export.ExportListTask exporter.flush end url --------- " + url);
		exporter = new ListExporter(ResManager.loadKDString("列表数据","ExportListTask_0", BOS_EXPORT,new Object[]{}), context.getFieldCaptions(), true, getMainType().getName());
		return url;
	}

	/**
	 * Keys come from the bill list's cached list fields, not from the export context.
	 */
	@Override
	protected List<String> getListFields() {
		return getBillList().getCachedListFields();
	}

	private void exportSummaryResult(List<KeyValue> fieldCaptions, List<List<SummaryResult>> summaryResultsList) {

		if(summaryResultsList.isEmpty()){
			return;
		}
		// Page summaries are merged per field before one total row is built against the header.
		Map<String,NumberPrecision> summaryMap = getSummaryMap(summaryResultsList);
		List<List<Object>> exportSummaryData = getExportSummaryData(fieldCaptions, summaryMap);
		exporter.write(exportSummaryData);
	}

	private List<List<Object>> getExportSummaryData(List<KeyValue> fieldCaptions, Map<String, NumberPrecision> summaryMap) {
		List<Object> sumRes = new ArrayList<>(10);
		for (int i = 0; i < fieldCaptions.size(); i++) {
			// Cell 0 always carries the localized total label in place of the first column's
			// value; the other captions are filled by fillExportData, e.g. captions [billno,
			// amount, qty] with an amount total of 100 give [label, "100", null].
			if(i==0){
				sumRes.add(ResManager.loadKDString("合计","ExportListTask_3",BOS_EXPORT, new Object[0]));
			}else{
				KeyValue keyValue = fieldCaptions.get(i);
				fillExportData(summaryMap,sumRes,keyValue);
			}
		}
		List<List<Object>> exportSummaryData = new ArrayList<>(1);
		exportSummaryData.add(sumRes);
		return exportSummaryData;
	}

	private void fillExportData(Map<String, NumberPrecision> summaryMap, List<Object> sumRes, KeyValue keyValue) {
		String fieldName = keyValue.key;
		// A field without a total yields a blank cell, except a column group, whose children are
		// expanded so the total line has as many cells as the flattened header.
		if(!summaryMap.containsKey(fieldName)){
			if(!checkKeyValueType(keyValue, ListColumnType.ListColumnGroup)){
				sumRes.add(null);
				return;
			}
			if(!(keyValue.value instanceof KeyValue)){
				sumRes.add(null);
				return;
			}
			// The group's children sit in the inner KeyValue's list; anything else yields a single
			// blank cell.
			Object listGroupValue = ((KeyValue) keyValue.value).value;
			if(!(listGroupValue instanceof List)){
				sumRes.add(null);
				return;
			}
			List<Object> listGroup = (List<Object>) listGroupValue;
			for (Object obj : listGroup) {
				if(!(obj instanceof KeyValue)){
					continue;
				}
				KeyValue item = (KeyValue) obj;
				fillExportData(summaryMap,sumRes,item);
			}
			return;
		}else{
			// Totals of fields the plugin marked sensitive are masked as "******"; others use
			// NumberPrecision's text.
			if(isSensitive(fieldName)){
				sumRes.add("******");
				return;
			}
			sumRes.add(summaryMap.get(fieldName).toString());
		}
	}

	/**
	 * Reads only extend[0]; a null or empty extend array never matches.
	 */
	private boolean checkKeyValueType(KeyValue keyValue, ListColumnType listColumnType) {
		return keyValue.extend != null && keyValue.extend.length >= 1 && listColumnType.getValue() == (int)keyValue.extend[ExtendColTypeIndex];
	}

	private Map<String, NumberPrecision> getSummaryMap(List<List<SummaryResult>> summaryResultsList) {
		Map<String,NumberPrecision> summaryMap = new HashMap<>(16);
		for (List<SummaryResult> summaryResults : summaryResultsList) {
			summaryResults.forEach(summaryResult -> {
				if(summaryResult==null||summaryResult.getNumberPrecision()==null){
					return;
				}
				// Quantity fields get trailing zeros stripped in their totals, e.g. 12.500 prints
				// as 12.5.
				FilterField field = FilterField.create(getBillList().getEntityType(),summaryResult.getFieldName());
				if (field.getFieldProp() instanceof QtyProp){
					summaryResult.getNumberPrecision().setStripTrailingZeros(true);
				}
				fillSummaryMap(summaryMap, summaryResult);

			});
		}
		return summaryMap;
	}

	private void fillSummaryMap(Map<String, NumberPrecision> summaryMap, SummaryResult summaryResult) {
		String fieldName = summaryResult.getFieldName();
		NumberPrecision summaryResultNumberPrecision = summaryResult.getNumberPrecision();
		if(summaryResultNumberPrecision==null){
			return;
		}
		if(!summaryMap.containsKey(fieldName)){
			summaryMap.put(fieldName, summaryResultNumberPrecision);
		}else{
			NumberPrecision numberPrecision = summaryMap.get(fieldName);
			// The first page's NumberPrecision object is kept and others are added into it, e.g.
			// page totals 100 and 250 for amount leave one entry of 350.
			numberPrecision.addResult(summaryResultNumberPrecision.getResult());
		}
	}

	private void sortRows(QueryResult rows, ListSelectedRowCollection subRowSelection) {
		List<FormatRowData> formatRowDatas = rows.getFormatRowDatas();
		DynamicObjectCollection collection = rows.getCollection();
		Map<FormatRowData,Object> sortFormatRowDataMap = new HashMap<>(16);
		Map<Object, Integer> sortRowMap = new HashMap<>(16);
		// A size mismatch means some selected keys came back missing or duplicated; it is only
		// logged and export continues.
		if(collection.size()!=subRowSelection.size()){
			List<Object> pkIds = collection.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
			log.warn("列表查询出来的数据有误");
			log.warn("原pkIds:"+Arrays.toString(subRowSelection.getPrimaryKeyValues())+"-----查询出来的pkIds:"+ Arrays.toString(pkIds.toArray()));
		}
		// Maps each selected primary key to its position in the selection.
		int i = 0;
		for (; i < subRowSelection.size(); i++) {
			ListSelectedRow selectedRow = subRowSelection.get(i);
			sortRowMap.put(selectedRow.getPrimaryKeyValue(), i);
		}
		i = 0;
		// Records which primary key each format row belongs to, pairing the two lists by index
		// before either is sorted.
		for (; i < collection.size(); i++) {
			sortFormatRowDataMap.put(formatRowDatas.get(i),collection.get(i).getPkValue());
		}

		// Rows whose key is absent from the selection compare equal to everything, so they keep
		// their relative order.
		collection.sort((row1, row2) -> {
			Integer seq1 = sortRowMap.get(row1.getPkValue());
			Integer seq2 = sortRowMap.get(row2.getPkValue());
			if(checkNull(seq1,seq2)){
				log.warn(row1.getPkValue()+":"+seq1+ "-------" +row2.getPkValue()+":"+seq2);
				return 0;
			}
			return seq1-seq2;
		});
		// Format rows are sorted through their recorded key, so index i still pairs with
		// collection row i, which formatRows depends on; e.g. selection [B, A] and results [A, B]
		// both become [B, A].
		formatRowDatas.sort((formatRowData1, formatRowData2) -> {
			Object pkId1 = sortFormatRowDataMap.get(formatRowData1);
			Object pkId2 = sortFormatRowDataMap.get(formatRowData2);
			if(checkNull(pkId1, pkId2)){
				return 0;
			}
			Integer seq1 = sortRowMap.get(pkId1);
			Integer seq2 = sortRowMap.get(pkId2);
			if(checkNull(seq1, seq2)){
				return 0;
			}
			return seq1-seq2;
		});
	}

	private boolean checkNull(Object o1, Object o2) {
		return  o1 == null || o2 == null;
	}

	private ExportListContext createContext() {
		BillList billList = getBillList();
		Set<String> zeroShow = new HashSet<>();
		FilterContainer filterContainer = getFilterContainer();
		// The filter container's data is bound with null before the filter parameters are read
		// below.
		if (filterContainer != null) {
			filterContainer.bindData(null);
		}
		EntityType dataEntityType = ((IListView)getParentView()).getListModel().getDataEntityType();
		// Keys of the columns currently shown; prepareListHeader keeps only columns whose key is
		// in this set.
		Set<String> columns = prepareListColumns(billList);
		// Also fills zeroShow with the keys of decimal columns set to show zero.
		List<KeyValue> fieldCaptions = prepareListHeader(billList,dataEntityType,columns, zeroShow);
		List<ListField> listFields = billList.getListFields();
		MainEntityType listEntityType = getMainType();
		String fileName = getExportFileName();
		// Must exist before the plugin events below; export later reads the file name from it,
		// which a plugin may change.
		exportEventArgs = new ExportFileEvent(getParentView(), getMainType(), fileName);
		// 脱敏参数
		SensitiveArgs sensitiveArgs = new SensitiveArgs(this);
		// The list plugin may change the file name and add desensitize rules here; with no proxy
		// both keep their defaults.
		AbstractListViewPluginProxy proxy = getListPluginProxy();
		if (proxy != null) {
			proxy.fireBeforeExportFile(exportEventArgs);
			proxy.fireBeforeDesensitive(sensitiveArgs);
		}
		int billDataCount = 0;

		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		Object[] selectIds = selectedRows.getPrimaryKeyValues();
		// A null or empty key array means no selection.
		boolean isNoSelect = selectIds == null || selectIds.length == 0;

		boolean defaultExportAll = isDefaultExportListAll();
		// Counts distinct selected bills, e.g. keys [1, 1, 2] from entry rows of the same bill
		// give 2.
		if (!isNoSelect) {
			billDataCount = new HashSet(Arrays.asList(selectIds)).size();
		} else if (defaultExportAll) {
			// For an export of the whole list, the list model is given the current filters, key
			// fields and list fields before counting.
			IListModel listModel = ((IListView)getParentView()).getListModel();
			listModel.setFilterParameter(billList.generalFilterParameter());
			listModel.setNeedKeyFields(true);
			listModel.setListFields(listFields);
			IListDataProvider provider =  listModel.getProvider();
			boolean isRegisterProperty = isRegisterProperty(provider);
			// This one-row builder serves only to log the filters; the count itself comes from
			// ExportListUtil.getBillDataCount.
			QueryBuilder qb = QueryBuilderFactory.createQueryBuilder(provider, 0, 1, provider.isCustomListDataProvider() && !isRegisterProperty);
			qb.setFilters(billList.generalFilterParameter().getQFilters().toArray(new QFilter[0]));
			try {
				log.info("----开始执行列表导出----准备条件----" + JSON.toJSONString(qb.getFilters()));
			} catch (Exception e) {
				log.warn(e);
			}
			billDataCount = ExportListUtil.getBillDataCount(billList, getParentView().getPageCache(), getEntityNumber());
		}
		String mainEntityDisplayName = getParentView().getFormShowParameter().getCaption();
		// Local directory for the written files; getSaveDir returns it for the rest of the task.
		File saveDir = FileHandlerUtil.createSaveDir("data_excel_writer");
		// listFields is stored as null only for an unselected export-all run, which routes the
		// Excel and CSV paths to whole-list paging.
		ExportListContext expCtx = new ExportListContext().setLogId(getExportLogObj().getPkValue()).setFileName(fileName).setBillDataCount(billDataCount)
				.setMainEntityDisplayName(mainEntityDisplayName).setBillList(billList).setListEntityType(listEntityType).setZeroShow(zeroShow)
				.setFieldCaptions(fieldCaptions)
				.setListFields(isNoSelect && defaultExportAll ? null : listFields)
				.setSelectedRows(selectedRows).setExptType(getExptType())
				.setListPageId(getParentView().getPageId()).setSensitiveArgs(sensitiveArgs)
                .setFillParent(isFillParentData())
                .setSensitiveArgs(sensitiveArgs);
		expCtx.setSaveDir(saveDir);
		return expCtx;
	}

	private String getExportFileName() {
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		String nowDateFormat = format.format(now);
		String entityName = "";
		// Uses the form's configured caption, falling back to the entityname parameter, or an
		// empty name when both are missing.
		LocaleString localeString = getParentView().getFormShowParameter().getFormConfig().getCaption();
		if(localeString != null){
			entityName = localeString.getLocaleValue();
		}else{
			if(getParams().get("entityname") != null){
				entityName = getParams().get("entityname")+"";
			}
		}
		// Fills the localized pattern with the name and a MMddHHmmss time stamp.
		String fileName = String.format(ResManager.loadKDString("导出列表_%1$s_%2$s", "ExportListTask_1", BOS_EXPORT,new Object[]{}), entityName, nowDateFormat);
		// Chinese UI languages also lose blanks; other languages only lose characters matched by
		// FileNamePattern.
		if (RequestContext.get().getLang() == Lang.zh_CN || RequestContext.get().getLang() == Lang.zh_TW) {
			fileName = BlankPattern.matcher(FileNamePattern.matcher(fileName).replaceAll("")).replaceAll("");
		} else {
			fileName = FileNamePattern.matcher(fileName).replaceAll("");
		}
		// Byte length uses the platform default charset.
		int fileNameLength = fileName.getBytes().length;
		int urlLength = super.calculateExportFileUrlLength(fileName);
		// A name of 250 bytes or more, or a download URL over 255 characters, is rebuilt from the
		// entitynumber parameter with blanks turned into underscores.
		if (fileNameLength >= 250 || urlLength > 255) {
			Object entityNumber = getParams().get("entitynumber");
			if (entityNumber == null) {
				entityNumber = "";
			}
			fileName = String.format(ResManager.loadKDString("导出列表_%1$s_%2$s", "ExportListTask_1", BOS_EXPORT, new Object[]{}), entityNumber, nowDateFormat);
			fileName = BlankPattern.matcher(FileNamePattern.matcher(fileName).replaceAll("")).replaceAll("_");
		}
		return fileName;
	}

	private Set<String> prepareListColumns(BillList billList) {
		Set<String> listColumns = new HashSet<>();
		for (IListColumn col : billList.getShowListColumns()) {
			if (col instanceof ListOperationColumn) {
				continue;
			}
			// Dynamic-text columns are keyed by their control key, matching how prepareListHeader
			// looks them up.
			if (col instanceof DynamicTextListColumn) {
				listColumns.add(((DynamicTextListColumn)col).getKey());
				continue;
			}
			listColumns.add(col.getListFieldKey());
		}
		return listColumns;
	}

	/**
	 * <pre>
	 * 构造表头信息
	 * new KeyValue(固定数据唯一标识(字段名),
	 * new KeyValue("字段标题",
	 * 		new KeyValue(动态文本的唯一标识,动态文本的字段标题 ...),
	 * 		new KeyValue(分组的唯一标识,分组标题,分组子项 ...),
	 * 		new Object[]{动态文本类型(DynamicTextList)},
	 * 		new Object[]{分组类型(ListColumnGroup)}
	 * )
	 * </pre>
	 */
	private List<KeyValue> prepareListHeader(BillList billList, EntityType entityType, Set<String> columns, Set<String> zeroShow) {
		// Saved user settings for this list; each container key maps to an object whose "cw" entry
		// holds column widths.
		String json = UserConfigServiceHelper.getSetting(Long.parseLong(RequestContext.get().getUserId()), getParentView().getFormShowParameter().getSettingKey());
		JSONObject settings = JSON.parseObject(json);
		// Per-user visibility by list field key; it overrides column metadata in
		// isListColumnVisible.
		Map<String, Boolean> userConfigColumnSettings = parseUserConfigColumnSettings(billList);

		try {
			// Calls BillList's private rearrangeAndExetendFlex through reflection; a failure is
			// only logged and the header is built from the items as they stand.
			Method method = BillList.class.getDeclaredMethod("rearrangeAndExetendFlex");
			method.setAccessible(true);
			method.invoke(billList);
		}catch (Exception e){
			log.error("ExportListTask reflect BillList error:"+e);
		}

		Container gridView = null;
		boolean hideSeq = billList.getListUserOption().isHideSeq();
		List<Control> containers = billList.getItems();
		String listGridViewKey = billList.getListGridViewKey();
		// Locates the grid container by its key; with several matches the last one wins.
		for (Control c : containers) {
			if(c.getKey().equals(listGridViewKey)){
				gridView = (Container) c;
			}
		}
		List<KeyValue> fieldCaptions = new ArrayList<>();
		// Without a grid container the export has no columns.
		if(null == gridView){
			return fieldCaptions;
		}
        // 为所有列设置父级与上下文
		getListColumn(billList, new ArrayList<>(), billList.getContext());
		impExpAcl.setColumns(billList,gridView, listGridViewKey);
		// Operation columns are skipped, and in detail-entry mode so are ListColumns that are not
		// header fields.
		for (Control col : gridView.getItems()) {
			// 操作列及明细模式下的非表头列不导出
			if(col instanceof ListOperationColumn || (col instanceof ListColumn && billList.isDetailEntry() && !((ListColumn)col).isHeaderField())){
				continue;
			}
			if(col instanceof ListColumnGroup){
				ListColumnGroup groupColumn = (ListColumnGroup)col;
				if (!isListColumnVisible(entityType,userConfigColumnSettings,groupColumn)) {
					continue;
				}
				List<KeyValue> captions = getContainerCaption(entityType, settings, userConfigColumnSettings, groupColumn.getItems(), columns, zeroShow, hideSeq);
				if(!captions.isEmpty()) {
					// A group's seq is taken from its first leaf column so it sorts where that
					// column would.
					int seq = getListColumnGroupSeq(groupColumn);
					fieldCaptions.add(new KeyValue(groupColumn.getKey(), new KeyValue(groupColumn.getName()+"", captions,new Object[]{ListColumnType.ListColumnGroup.getValue()},seq),new Object[]{ListColumnType.ListColumnGroup.getValue()},seq));
				}
				continue;
			}
			// An expanded flex column becomes one header cell per dimension; when none qualify it
			// falls through to the plain column handling below.
			if(col instanceof FlexListColumn && ((FlexListColumn) col).isExpand() && isListColumnVisible(entityType,userConfigColumnSettings,col)){
				//因为拿不到维度信息，所以需要根据任务上下文（即表格列表），构造维度列信息
				FlexListColumn flexListColumn = (FlexListColumn)col;
				List<IListColumn> showListColumns = billList.getShowListColumns();
				Optional<IListColumn> any = showListColumns.stream().filter(showColumn -> StringUtils.equals(showColumn.getFieldName(),((FlexListColumn)col).getFieldName())).findAny();
				if(!any.isPresent()||!isListColumnVisible(entityType,userConfigColumnSettings,col)){
					continue;
				}
				// Dimension columns are built against the main entity type because the list itself
				// does not carry dimension details.
				Map<String, Object> column = flexListColumn.createColumn(getMainType());
				List<KeyValue> captions = getFlexColumnCaptions(column,flexListColumn);
				if(captions.size()>0) {
                    // Type code 105 in the extend arrays is what formatRows and canFillParent use
                    // to recognise these dimension groups.
                    fieldCaptions.add(new KeyValue(flexListColumn.getListFieldKey(),
                            new KeyValue(flexListColumn.getCaption()+"",
                                    captions,
                                    new Object[]{105,flexListColumn.getSeq()}
                            ),
                            new Object[]{105,"default"},flexListColumn.getSeq()
                    ));
                    continue;
                }
			}
			if(col instanceof MergeListColumn){
				MergeListColumn mergeColumn = (MergeListColumn)col;
				if (!isListColumnVisible(entityType,userConfigColumnSettings,mergeColumn)){
					continue;
				}
				// Merge children are passed a null column set, so they are not checked against the
				// shown-column keys.
				List<KeyValue> captions = getContainerCaption(entityType, settings, userConfigColumnSettings, mergeColumn.getItems(), null, zeroShow, hideSeq);
				if (captions.isEmpty()) {
					continue;
				}
				// The width lookup goes through the merge column's parent container key, then its
				// "cw" object.
				JSONObject widthObj = (settings == null || mergeColumn.getParent()==null) ? null : settings.getJSONObject(mergeColumn.getParent().getKey());
				if(widthObj!=null){
					widthObj = widthObj.getJSONObject("cw");
				}
				// With no saved width, 16 units per caption character are summed over the
				// children, e.g. children "Name" and "Code" give 128.
				int mLen = widthObj == null ? 0 : widthObj.getIntValue(DotPattern.matcher((mergeColumn).getListFieldKey()).replaceAll("_"));
				if(mLen == 0){
					for(KeyValue m:captions){
						if(m.value instanceof String){
							mLen += ((String)m.value).length()*16;
						}
					}
				}
				fieldCaptions.add(new KeyValue(mergeColumn.getListFieldKey(),
						new KeyValue(mergeColumn.getCaption() + "",
								captions,
								new Object[]{ListColumnType.MergeColumn.getValue(), mLen, "default"}
								,mergeColumn.getSeq()),
						new Object[]{ListColumnType.MergeColumn.getValue(), mLen, "default"},mergeColumn.getSeq())
				);
			}else if(col instanceof IListColumn){
				String fieldKey = ((IListColumn)col).getListFieldKey();
				if(col instanceof DynamicTextListColumn){
					fieldKey = col.getKey();
				}
				// Columns not currently shown are left out of the export.
				if (columns != null && !columns.contains(fieldKey)) {
					continue;
				}
				KeyValue caption = buildFieldCaption(entityType,(IListColumn)col, settings, userConfigColumnSettings, zeroShow, hideSeq);
				if(caption != null){
					fieldCaptions.add(caption);
				}
			}
		}
		// Orders columns by seq, recursing into groups and composite columns.
		sort(fieldCaptions);
		return fieldCaptions;
	}

	/**
	 * Walks the container tree recursively, giving every list column its parent key, parent and a
	 * context; children inside container columns get only the context.
	 */
	private void getListColumn(Container parentControl, List<IListColumn> listColumns, ControlContext context) {
		Iterator<Control> iterator = parentControl.getItems().iterator();
		while (iterator.hasNext()) {
			Control control = iterator.next();
			// 收集列，并设置父级和上下文
			if (control instanceof IListColumn) {
				IListColumn listColumn = (IListColumn) control;
				listColumns.add(listColumn);
				listColumn.setParentViewKey(parentControl.getKey());
				listColumn.setParent(parentControl);
				setListColumnContext(context, listColumn);
				// Child columns inside a container column do not get a parent, so width lookups
				// for them find no saved width.
				if(listColumn instanceof AbstractListContainerColumn){
					// 容器列内的子列同样设置上下文
					for (Control item : ((AbstractListContainerColumn) listColumn).getItems()) {
						if (item instanceof IListColumn){
							setListColumnContext(context,(ListColumn)item);
						}
					}
				}
			} else if (control instanceof Container) {
				getListColumn((Container)control, listColumns, context);
			}
		}
	}

	/**
	 * A null control context yields empty unreadable and blacklisted field lists and no single-org
	 * mode.
	 */
	private void setListColumnContext(ControlContext context, IListColumn listColumn) {
		if(context == null){
			listColumn.setContext(new ListColumnContext(new HashSet<>(0), new ArrayList<>(0),false));
		}else{
			listColumn.setContext(new ListColumnContext(context.getCanNotReadFields(), context.getBlackFields(),context.isSingleOrgMode()));
		}
	}

	private Map<String, Boolean> parseUserConfigColumnSettings(BillList billList) {
		Map<String, Boolean> userConfigColumnSettings = new LinkedHashMap<>();
		for (Map<String, Object> listFieldsControlColumn : billList.getListFieldsControlColumns()) {
			parseUserConfigColumnSetting(userConfigColumnSettings, listFieldsControlColumn);
		}

		return userConfigColumnSettings;
	}


	/**
	 * visible must parse as an int; a key already seen is skipped together with its children, so
	 * the first occurrence wins.
	 */
	private void parseUserConfigColumnSetting(Map<String, Boolean> userConfigColumnSettings, Map<String, Object> listFieldsControlColumn) {
		int visibleValue = Integer.parseInt(listFieldsControlColumn.get("visible").toString());
		String listFieldKey = listFieldsControlColumn.get("listFieldKey").toString();

		if (null != userConfigColumnSettings.get(listFieldKey)) {
			return;
		}

		// Visibility here also depends on whether the list was opened as a lookup.
		userConfigColumnSettings.put(listFieldKey, ViewCommonUtil.getListColumnVisible(true, isLookup(), visibleValue));

		if (listFieldsControlColumn.containsKey("items") && listFieldsControlColumn.get("items") instanceof List) {
			List<Map> items = (List<Map>)listFieldsControlColumn.get("items");
            for (Map item : items) {
                parseUserConfigColumnSetting(userConfigColumnSettings, item);
            }
        }
	}

	/**
	 * Returns the first child's seq, descending into nested groups; an empty group or a non-column
	 * first child gives Integer.MAX_VALUE, which sorts it last.
	 */
	private int getListColumnGroupSeq(ListColumnGroup groupColumn) {
		List<Control> groupColumnItems = groupColumn.getItems();
		if(CollectionUtils.isEmpty(groupColumnItems)){
			return Integer.MAX_VALUE;
		}
        Control control = groupColumnItems.get(0);
		if(control instanceof IListColumn){
			return ((IListColumn)control).getSeq();
		} else if(control instanceof ListColumnGroup){
			return getListColumnGroupSeq((ListColumnGroup) control);
		}
		return Integer.MAX_VALUE;
	}

	/**
	 * Captions with a null seq go last, e.g. seqs [3, null, 1] sort to [1, 3, null]; nested lists
	 * are then sorted the same way, except dynamic-text children.
	 */
	private void sort(List<KeyValue> fieldCaptions) {
		fieldCaptions.sort((c1, c2) -> {
			if (c1.seq == null && c2.seq == null) {
				return 0;
			}
			if (c1.seq == null) {
				return 1;
			}
			if (c2.seq == null) {
				return -1;
			}
			return c1.seq.compareTo(c2.seq);
		});
		for (KeyValue sub : fieldCaptions) {
			Object subValue = sub.value;
			if(!(subValue instanceof KeyValue)){
				continue;
			}
			KeyValue innerCaption = (KeyValue) subValue;
			if(!(innerCaption.value instanceof List)){
				continue;
			}
			// Dynamic-text children keep their declared order because it matches the placeholders
			// of the format expression.
			if(sub.extend != null && ListColumnType.DynamicTextList.getValue() == (int)sub.extend[ExtendColTypeIndex]){
				continue;
			}
			sort((List<KeyValue>) innerCaption.value);
		}
	}

	/**
	 * Builds one caption KeyValue as (field key, caption, extend, seq), where extend holds the
	 * type code, saved width and alignment; dynamic-text columns instead wrap their parts. Returns
	 * null for the entity seq column when sequence is hidden, for avatar columns and for invisible
	 * columns.
	 */
	private KeyValue buildFieldCaption(EntityType entityType,IListColumn listColumn, JSONObject settings, Map<String, Boolean> userConfigColumnSettings, Set<String> zeroShow, boolean hideSeq) {
		if ((listColumn.getSeqColType() == SeqColumnType.EntitySeq && hideSeq) || (listColumn instanceof AvatarListColumn)
				|| !isListColumnVisible(entityType, userConfigColumnSettings, (Control) listColumn)) {
			return null;
		}

		// Widths are read from the settings object of the column's parent container; without a
		// parent or saved settings the width is 0.
		JSONObject widthObj = (settings == null || listColumn.getParent() == null) ? null : settings.getJSONObject(listColumn.getParent().getKey());
		if(widthObj!=null){
			widthObj = widthObj.getJSONObject("cw");
		}

		if (listColumn instanceof DynamicTextListColumn) {
			DynamicTextListColumn txtListColumn = (DynamicTextListColumn) listColumn;
			List<KeyValue> items = new ArrayList<>(10);
			for (ListFieldMeta listFld : txtListColumn.getListFieldMetas()) {
				// Each dynamic-text part keeps only its key; the CSV header shows the column
				// caption alone, and the value is built from the format expression.
				items.add(new KeyValue(listFld.getKey(), ""));
			}
			return new KeyValue(txtListColumn.getKey(), new KeyValue(txtListColumn.getCaption() + "", items, new Object[]{ListColumnType.DynamicTextList.getValue()},txtListColumn.getSeq()),new Object[]{ListColumnType.DynamicTextList.getValue()},txtListColumn.getSeq());
		} else if (listColumn instanceof TemplateTextListColumn) {
			TemplateTextListColumn templateTextColumn = (TemplateTextListColumn) listColumn;
			// A template-text column without a key or caption gets the fixed key "templatetext"
			// and a localized default caption.
			if (templateTextColumn.getListFieldKey() == null)
				templateTextColumn.setListFieldKey("templatetext");
			if (templateTextColumn.getCaption() == null)
				templateTextColumn.setCaption(new LocaleString(ResManager.loadKDString("模式文本列", "ExportListTask_2", BOS_EXPORT,new Object[]{})));
			Object[] extend = new Object[]{ templateTextColumn.getColType(),
					widthObj == null ? 0
							: widthObj.getIntValue(DotPattern.matcher(templateTextColumn.getListFieldKey()).replaceAll("_")), templateTextColumn.getTextAlign()
			};
			return new KeyValue(templateTextColumn.getListFieldKey(), templateTextColumn.getCaption() + "", extend,templateTextColumn.getSeq());
		} else if (listColumn instanceof VoucherNoListColumn) {
			VoucherNoListColumn voucherNo = (VoucherNoListColumn) listColumn;
			return new KeyValue(voucherNo.getKey(), voucherNo.getCaption() + "", new Object[]{
					ListColumnType.VoucherNo.getValue(), widthObj == null ? 0
					: widthObj.getIntValue(DotPattern.matcher(voucherNo.getKey()).replaceAll("_")), voucherNo.getTextAlign()
			},voucherNo.getSeq());
		} else if (listColumn instanceof ApproverListColumn) {
			ApproverListColumn approverListColumn = (ApproverListColumn) listColumn;
			// Approver columns use type code 104, which formatRows maps to the
			// "$approverlistcolumn$" field.
			return new KeyValue(approverListColumn.getKey(), approverListColumn.getCaption() + "", new Object[]{
					104, widthObj == null ? 0
					: widthObj.getIntValue(DotPattern.matcher(approverListColumn.getKey()).replaceAll("_")), approverListColumn.getTextAlign()
			},approverListColumn.getSeq());
		} else {
			// Decimal columns set to show zero are recorded so formatting keeps their zeros.
			if (listColumn instanceof DecimalListColumn && ((DecimalListColumn) listColumn).isZeroShow()) {
				zeroShow.add(listColumn.getListFieldKey());
			}
			int colType = listColumn.getColType();
			if (listColumn instanceof ListColumn) {
				IDataEntityProperty prop = ((ListColumn) listColumn).getSrcFieldProp();
				// A source property whose client type is "number" forces type code 2, and a
				// date-time property with region type 2 forces type code 4, whatever the column's
				// own type.
				if(prop !=null && ((prop instanceof FieldProp && "number".equals(((FieldProp) prop).getClientType())) || (prop instanceof BasedataProp) && "number".equals(((BasedataProp) prop).getClientType(listColumn.getListFieldKey())))) {
					colType = Integer.valueOf(2);
				}
				if (prop instanceof DateTimeProp && ((DateTimeProp) prop).getRegionType() == 2){
					colType = Integer.valueOf(4);
				}
			}
			return new KeyValue(listColumn.getListFieldKey(), listColumn.getCaption() + "", new Object[]{
					colType, widthObj == null ? 0
					: widthObj.getIntValue(DotPattern.matcher(listColumn.getListFieldKey()).replaceAll("_")), getAlign(listColumn)
			},listColumn.getSeq());
		}
	}

	private List<KeyValue> getFlexColumnCaptions(Map<String, Object> column,FlexListColumn flexListColumn) {
	    if(column!=null&&column.containsKey(CHILDREN)){
            List<Map> children = (List<Map> )column.get(CHILDREN);
            List<KeyValue> captions = new ArrayList<>(children.size());
            for (Map child:children) {
                Object vi = child.get("vi");
                if(vi instanceof Integer && (((Integer) vi).intValue() == 11 ||((Integer) vi).intValue() == 9 )){
                    String dataIndex = (String)child.get("dataIndex");
                    LocaleString header = (LocaleString)child.get("header");
                    Object editor = child.get("editor");
                    if(editor instanceof Map){
                        Object dsp = ((Map) editor).get("dsp");
                        if(dsp!=null) {
							dataIndex = dataIndex + SEPARATOR + dsp;
						}
                    }
                    captions.add(new KeyValue(dataIndex,header.getLocaleValue()));
                }
            }
            return captions;
        }
        return new ArrayList<>(1);
    }

	/**
	 * A blank or "default" alignment is replaced by property type: combo center, date-time left,
	 * decimal right; other types keep the value as read.
	 */
	private String getAlign(IListColumn listColumn) {
		String align = listColumn.getTextAlign();
		if ((StringUtils.isBlank(align) || "default".equalsIgnoreCase(align))&&listColumn instanceof ListColumn) {
			if (((ListColumn) listColumn).getSrcFieldProp() instanceof ComboProp) {
				align = "center";
			} else if (((ListColumn) listColumn).getSrcFieldProp() instanceof DateTimeProp) {
				align = "left";
			} else if (((ListColumn) listColumn).getSrcFieldProp() instanceof DecimalProp) {
				align = "right";
			}
		}
		return align;
	}

	/**
	 * Nested counterpart of prepareListHeader's loop, used for groups and merge columns; it
	 * applies the same visibility rules to each child.
	 */
	private List<KeyValue> getContainerCaption(EntityType entityType,JSONObject settings, Map<String, Boolean> userConfigColumnSettings, List<Control> items, Set<String> columns,
			Set<String> zeroShow, boolean hideSeq) {
		List<KeyValue> itemCaptions = new ArrayList<>();
		for (Control c : items) {
			if(c instanceof ListOperationColumn){
				continue;
			}
			if(c instanceof ListColumnGroup){
				ListColumnGroup groupColumn = (ListColumnGroup)c;
				if (!isListColumnVisible(entityType,userConfigColumnSettings, groupColumn)) {
					continue;
				}
				List<KeyValue> captions = getContainerCaption(entityType, settings, userConfigColumnSettings, groupColumn.getItems(), columns, zeroShow, hideSeq);
				if(!captions.isEmpty()) {
					int seq= getListColumnGroupSeq(groupColumn);
					// Unlike the top-level group caption, the inner KeyValue here carries no
					// extend array.
					KeyValue groupCaption = new KeyValue(groupColumn.getKey(), new KeyValue(groupColumn.getName()+"", captions,seq),new Object[]{ListColumnType.ListColumnGroup.getValue()},seq);
					itemCaptions.add(groupCaption);
				}
				continue;
			}
			if (c instanceof MergeListColumn) {
				MergeListColumn mergeColumn = (MergeListColumn)c;
				if (!isListColumnVisible(entityType, userConfigColumnSettings,mergeColumn)){
					continue;
				}
				// The column set must be non-null here; a merge column only qualifies when its key
				// is among the shown columns.
				if(!columns.contains(((IListColumn)c).getListFieldKey())){
					continue;
				}
				List<KeyValue> captions = getContainerCaption(entityType, settings, userConfigColumnSettings, mergeColumn.getItems(), null, zeroShow, hideSeq);
				if (captions.isEmpty()) {
					continue;
				}
				JSONObject widthObj = (settings == null || mergeColumn.getParent()==null) ? null : settings.getJSONObject(mergeColumn.getParent().getKey());
				if(widthObj!=null){
					widthObj = widthObj.getJSONObject("cw");
				}
				int mLen = widthObj == null ? 0 : widthObj.getIntValue(DotPattern.matcher(mergeColumn.getListFieldKey()).replaceAll("_"));
				if(mLen == 0){
					for(KeyValue m:captions){
						if(m.value instanceof String){
							mLen += ((String)m.value).length()*16;
						}
					}
				}
				KeyValue mergeCaption = new KeyValue(mergeColumn.getListFieldKey(),
						new KeyValue(mergeColumn.getCaption()+"",
								captions,
								new Object[]{ListColumnType.MergeColumn.getValue(), mLen, "default"}
								,mergeColumn.getSeq()),
						new Object[]{ListColumnType.MergeColumn.getValue(), mLen, "default"},mergeColumn.getSeq());
				itemCaptions.add(mergeCaption);
				continue;
			}
			if(c instanceof FlexListColumn && ((FlexListColumn) c).isExpand() && isListColumnVisible(entityType,userConfigColumnSettings,c)){
				//因为拿不到维度信息，所以需要根据任务上下文（即表格列表），构造维度列信息
				FlexListColumn flexListColumn = (FlexListColumn)c;
				List<IListColumn> showListColumns = getBillList().getShowListColumns();
				Optional<IListColumn> any = showListColumns.stream().filter(showColumn -> StringUtils.equals(showColumn.getFieldName(),((FlexListColumn)c).getFieldName())).findAny();
				if(!any.isPresent()||!isListColumnVisible(entityType,userConfigColumnSettings,c)){
					continue;
				}
				Map<String, Object> column = flexListColumn.createColumn(getMainType());
				List<KeyValue> captions = getFlexColumnCaptions(column,flexListColumn);
				if(captions.size()>0) {
                    itemCaptions.add(new KeyValue(flexListColumn.getListFieldKey(),
                            new KeyValue(flexListColumn.getCaption()+"",
                                    captions,
                                    new Object[]{105,flexListColumn.getSeq()}
								)
								,new Object[]{105,"default"},flexListColumn.getSeq()));
                    continue;
				}
			}
			if(c instanceof IListColumn){
				IListColumn listColumn = (IListColumn)c;
				String fieldKey = listColumn.getListFieldKey();
				if(c instanceof DynamicTextListColumn){
					fieldKey = c.getKey();
				}
				if (columns != null && !columns.contains(fieldKey)) {
					continue;
				}
				KeyValue caption = buildFieldCaption(entityType, (IListColumn)c, settings, userConfigColumnSettings, zeroShow, hideSeq);
				if(caption!=null){
					itemCaptions.add(caption);
				}
			}
		}
		return itemCaptions;
	}

	private boolean isListColumnVisible(EntityType entityType, Map<String, Boolean> userConfigColumnSettings, Control listColumn) {
		String listFieldKey = null;
		int visibleValue = 0;
		if (listColumn instanceof IListColumn) {
			listFieldKey = ((IListColumn) listColumn).getListFieldKey();
			if (listFieldKey == null)
				listFieldKey = listColumn.getKey();
			visibleValue = (((IListColumn) listColumn)).getVisible();
		} else if (listColumn instanceof MergeListColumn){
			listFieldKey = ((MergeListColumn) listColumn).getListFieldKey();
			visibleValue = ((MergeListColumn) listColumn).getVisible();
		} else if (listColumn instanceof ListColumnGroup){
			listFieldKey = ((ListColumnGroup) listColumn).getKey();
			visibleValue = ((ListColumnGroup) listColumn).getVisible();
		}

		// An explicit user setting decides first; only without one do the column's own visible
		// value and hidden check apply.
		final Boolean configColumnVisible = (userConfigColumnSettings == null) ? null : userConfigColumnSettings.get(listFieldKey);
		if (configColumnVisible != null) {
			return configColumnVisible;
		}
		// Column metadata is judged as not a lookup here, while parseUserConfigColumnSetting uses
		// the real lookup flag.
		boolean listColumnVisible = ViewCommonUtil.getListColumnVisible(true, false, visibleValue);
		if (!listColumnVisible) {
			return false;
		}
		boolean lisColumnHidden = false;
		// Column groups have no hidden check, so their visible value alone decides.
		if(listColumn instanceof IListColumn){
			lisColumnHidden = ((IListColumn)listColumn).isListColumnHidden(entityType, true, false);
		}else if(listColumn instanceof MergeListColumn){
			lisColumnHidden = ((MergeListColumn)listColumn).isListColumnHidden(entityType, true, false);
		}else if(listColumn instanceof ListColumnGroup){
		    //ignore
        }

		return listColumnVisible && !lisColumnHidden;
	}

	private boolean isLookup(){
		IListView listView = (IListView)getParentView();
		ListShowParameter listShowParameter = (ListShowParameter) listView.getFormShowParameter();
		return listShowParameter.isLookUp();
	}


	/**
	 * Turns one page of query results into export rows, one cell list per row in header order.
	 * Each caption is resolved to a ListField, formatted by its column kind, stripped of matched
	 * characters, masked by field rules or sensitivity, and blanked if its parent row was already
	 * exported. It also renumbers rows from startSeq and records ids in idSet and in the context's
	 * id sets.
	 */
	private List<List<Object>> formatRows(MainEntityType listEntityType, BillList billList, Set<String> zeroShow, QueryResult rows, List<KeyValue> fieldCaptions, Set<Object> idSet,int startSeq) {
		List<List<Object>> dataRows = new ArrayList<>();
		List<FormatRowData> formatRowDatas = rows.getFormatRowDatas();
		// Caption keys are looked up in this map, built from the provider's visible select fields
		// keyed by ListField key.
		Map<String, ListField> fieldMapping = buildFieldMapping(billList.getListModel().getProvider().getVisibleSelectFieldList());
		Set<String> desensitizeFieldSet = new HashSet<>();
		// Fields the privacy center marks for desensitizing are found once per page.
		for (Map.Entry<String, ListField> fieldMappingEntry : fieldMapping.entrySet()) {
			ListField listField = fieldMappingEntry.getValue();
			IDataEntityProperty srcFieldProp = listField.getSrcFieldProp();
			if(ConvertUtil.isDesensitizeField(srcFieldProp)){
				desensitizeFieldSet.add(listField.getKey());
			}
		}
		// Sequence visibility comes from the provider's option, while zero stripping comes from
		// the bill list's own option; a missing option counts as defaults.
		ListUserOption providerListUserOption = billList.getListModel().getProvider().getListUserOption();
		if(providerListUserOption == null){
			providerListUserOption = new ListUserOption();
		}
		//是否显示序号列
		boolean showSeq = !providerListUserOption.isHideSeq();
		boolean existSeq = rows.getCollection().getDynamicObjectType().getProperty(SEQ)!=null;
		boolean existFSeq = rows.getCollection().getDynamicObjectType().getProperty(FSEQ)!=null;
		// 获取该列表对象的用户配置参数类信息
		ListUserOption listUserOption = billList.getListUserOption();
		if (listUserOption == null) {
			listUserOption = new ListUserOption();
		}
		boolean stripTrailingZeros = !listUserOption.isShowZero();
		int rowIndex = 0;
		// The user's number and date format is applied to every column description below.
		FormatObject format = InteServiceHelper.getUserFormat(Long.parseLong(RequestContext.get().getUserId()));
		// 主组织id
		String mainOrg = listEntityType.getMainOrg();
		// Declared outside the loop, so a row without a main organization reuses the last
		// organization seen, or 0 before any.
		long mainOrgId = 0;
		for (DynamicObject row : rows.getCollection()) {
			// Overwrites seq or fseq with a running number so sequences stay continuous across
			// pages and files.
			startSeq = setRowSeq(listEntityType,startSeq, showSeq, existSeq, existFSeq, row);
			idSet.add(row.get("id"));
			NumberFormatProvider numFormat = rows.getNumberFormatProvider();
			// The organization id is read as a Long primary key of the main-org object.
			if (StringUtils.isNotBlank(mainOrg) && containsMainOrg(mainOrg, row)){
				mainOrgId = (Long) row.getDynamicObject(mainOrg).getPkValue();
			}
			List<Object> rowData = new ArrayList<>(10);
			// Rebuilt per row because the applicable rules depend on the row's organization.
			FieldControlRule fieldControlRule = getFieldControlRule(mainOrgId);
			for (KeyValue fieldCaption : fieldCaptions) {
				ListField listField = fieldMapping.get(fieldCaption.key);
				// Voucher and approver captions fall back to the fixed field keys
				// "$vouchernolistcolumn$" and "$approverlistcolumn$".
				if(listField == null && fieldCaption.extend != null
						&& fieldCaption.extend.length > 0
						&& (int)fieldCaption.extend[ExtendColTypeIndex] == ListColumnType.VoucherNo.getValue()
				){
					listField =  fieldMapping.get("$vouchernolistcolumn$");
				}
				if(listField == null && fieldCaption.extend != null
						&& fieldCaption.extend.length > 0
						&& (int)fieldCaption.extend[ExtendColTypeIndex] == 104
				){
					listField =  fieldMapping.get("$approverlistcolumn$");
				}
				Object value = null;
				// The first matching case wins: dynamic text without a field gives an empty cell,
				// a dynamic-text field gives its filled expression, type 105 gives dimension
				// values, any other field gives a normal value, and composite captions are
				// expanded; a caption matching none of these adds no cell.
				if(listField == null && fieldCaption.extend != null
						&& fieldCaption.extend.length > 0
						&& (int)fieldCaption.extend[ExtendColTypeIndex] == ListColumnType.DynamicTextList.getValue()){
					value = "";
				}else if(listField instanceof DynamicTextListField){
					String formatExp = ((DynamicTextListField) listField).getFormatExpression();
					value = formatDynamicTextListColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, fieldCaption, fieldMapping, row, rowIndex, formatExp,stripTrailingZeros, desensitizeFieldSet);
				} else if (listField != null && fieldCaption.extend != null
						&& fieldCaption.extend.length > 0 && (int)fieldCaption.extend[ExtendColTypeIndex] == 105){
					value = formatFlexExpandColumn(rowIndex,fieldCaption,formatRowDatas);
				} else if (listField != null) {
					value = formatNormalColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, fieldCaption, listField, row,rowIndex, stripTrailingZeros, desensitizeFieldSet);
				} else if (fieldCaption.value instanceof KeyValue) {
					value = formatComplexColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, fieldCaption, fieldMapping, row,rowIndex, stripTrailingZeros, desensitizeFieldSet);
				} else {
					continue;
				}
				if(value instanceof String){
					value = IgnoreStringPattern.matcher((String)value).replaceAll("");
				}

				// A field the user cannot read is masked before desensitizing; the rule check uses
				// the key trimmed by getFieldNumber, e.g. "material.name" is checked as
				// "material".
				boolean canExport = isCanExport(fieldControlRule,getFieldNumber(fieldCaption.key, listField,billList));

				// 二次包装导出值，增加字段控制和脱敏赋值
				value = tryDeSensitiveValue(row, fieldCaption, listField, value,canExport, desensitizeFieldSet);

				// 二次包装导出值，处理父级数据的填充
				value = canFillParent(listEntityType,fieldCaption, listField, row, value,fieldMapping);

				// A list value spreads over several cells, as for groups and flex dimensions.
				fillRowData(rowData, value);
			}
			// Drops this row's format data from the list once it is used.
			formatRowDatas.set(rowIndex, null);
			dataRows.add(rowData);
			rowIndex++;
			// Ids are recorded only after the row is written, so a bill's first row is never
			// blanked and its later rows are.
			addIdSets(listEntityType, row);
			// The flag is cleared after the first row of each file, letting parent blanking start
			// from the second row.
			if(context.isFileFirstRow()){
				context.setFileFirstRow(false);
			}
		}
		return dataRows;
	}

	private String getFieldNumber(String key, ListField listField, BillList billList) {
		//过滤多余的字段，如明细直接取ID的情况
		EntityType entityType = billList.getEntityType();
		// For query entities, extra path segments are kept: one when the key is among a join
		// entity's included fields and one when the source field belongs to an entry.
		if(entityType instanceof QueryEntityType && listField != null){
			int fieldIndex = 0;
			QueryEntityType queryEntity = (QueryEntityType)entityType;
			List<JoinEntity> joinEntity = queryEntity.getJoinEntitys();
			List<String> joinFields = new ArrayList<>();
			if(CollectionUtils.isNotEmpty(joinEntity)){
				joinEntity.forEach(entity -> {
					String fields = entity.getIncludeFieldNames();
					joinFields.addAll(Arrays.asList(StringUtils.split(fields, ",")));
				});
			}
			//联合查询主表多取了字段的情况
			if(joinFields.contains(key)){
				fieldIndex ++;
			}
			// e.g. an entry field "entry.material.name" that is not a join field keeps one extra
			// segment and is checked as "entry.material".
			IDataEntityProperty srcFieldProp = listField.getSrcFieldProp();
			//明细字段的情况
			if(srcFieldProp!=null&&srcFieldProp.getParent() instanceof EntryType){
				fieldIndex ++;
			}
			String[] splitField = key.split("\\.");
			if(splitField.length>fieldIndex){
				StringBuilder field = new StringBuilder(splitField[0]);
				for (int i =1;i<=fieldIndex;i++) {
					field.append(".").append(splitField[i]);
				}
				return field.toString();
			}
		}
		// A key with fewer segments than required also ends here, returning only the first
		// segment.
		return key.split("\\.")[0];
	}

	private List<String> formatFlexExpandColumn(int rowIndex, KeyValue fieldCaption, List<FormatRowData> formatRowDatas) {
		KeyValue value = (KeyValue) fieldCaption.value;
		List<KeyValue> dimensionCols = (List<KeyValue>) value.value;
		List<String> flexValues = new ArrayList<>(dimensionCols.size());
		// Reads the format data at rowIndex, so it must run before formatRows drops that row's
		// entry.
		FormatFieldData formatFieldData = formatRowDatas.get(rowIndex).get(fieldCaption.key);
		Object fieldValue = formatFieldData.getFieldValue();
		Map<String, String> fieldValueFormatMap = null;
		if(fieldValue instanceof List){
			List dimensionValues = (List) fieldValue;
			fieldValueFormatMap = formatFieldValueMapFormat(fieldCaption.key,dimensionValues,dimensionCols);
		}
		// One value per dimension column in header order; a dimension without a value gives an
		// empty string so the cell count stays fixed.
		boolean hasFlexValue = MapUtils.isNotEmpty(fieldValueFormatMap);
		for (KeyValue child:dimensionCols) {
			String fieldValueFormat = null;
			if(hasFlexValue){
				fieldValueFormat = fieldValueFormatMap.get(child.key);
			}
			flexValues.add(null!=fieldValueFormat?fieldValueFormat:"");
		}
		return flexValues;
	}

	private Map<String, String> formatFieldValueMapFormat(String fieldName, List dimensionValues, List<KeyValue> dimensionCols){
		// 参数校验
		if (dimensionValues == null || dimensionValues.isEmpty()) {
			return new HashMap<>();
		}
		Map<String, String> flexValueMapFormat = new HashMap<>(dimensionValues.size());
		// Each item must be a Map with a String "k"; "v" holds the value and "alias" is read but
		// not passed on to the formatted result.
		for (Object item : dimensionValues) {
			if (!(item instanceof Map)) {
				continue;
			}
			Map<?, ?> dimensionItem = (Map<?, ?>) item;
			String dimensionKey = getStringFromMap(dimensionItem, "k");
			if (dimensionKey == null) {
				continue;
			}
			String alias = getStringFromMap(dimensionItem, "alias");
			Object valueObj = dimensionItem.get("v");
			processDimensionValue(dimensionKey, valueObj, alias, dimensionCols, flexValueMapFormat);
		}

		return flexValueMapFormat;
	}

	private String getStringFromMap(Map<?, ?> map, String key) {
		Object val = map.get(key);
		return (val instanceof String) ? (String) val : null;
	}

	private void processDimensionValue(String dimensionKey, Object valueObj, String alias,
									   List<KeyValue> dimensionCols, Map<String, String> flexValueMapFormat) {
		String displayName = "";
		// The first dimension column whose key contains the dimension key receives the value.
		Optional<KeyValue> any = dimensionCols.stream().filter(dimensionCol -> StringUtils.contains(dimensionCol.key, dimensionKey)).findAny();

		if (any.isPresent()){
			// An array value is formatted by the display suffix in the column key, a String is
			// used as is, and anything else leaves an empty string.
			if (valueObj instanceof Object[] && ((Object[]) valueObj).length > 1) {
				Object[] array = (Object[]) valueObj;
				KeyValue keyValue = any.get();
				String dsp = getDisplayName(keyValue.key);
				displayName = getDisplayNameFromArray(array, dsp);
			} else if (valueObj instanceof String) {
				displayName = (String) valueObj;
			}
			flexValueMapFormat.put(any.get().key, displayName);
		}
	}

	private String getDisplayNameFromArray(Object[] array, String suffix) {
		final int IDX_NUMBER = 0;
		final int IDX_NAME = 1;
		final int IDX_LONGNUMBER = 3;
		final int IDX_FULLNAME = 4;

		// Missing indexes and non-String entries give "", so short arrays never throw, e.g. suffix
		// "number,name" on ["A01", "Steel"] gives "A01,Steel".
		IntFunction<String> safeGet = idx ->
				(idx >= 0 && idx < array.length && array[idx] instanceof String) ? (String) array[idx] : "";

		switch (suffix) {
			case "number":        return safeGet.apply(IDX_NUMBER);
			case "name":          return safeGet.apply(IDX_NAME);
			case "longnumber":    return safeGet.apply(IDX_LONGNUMBER);
			case "fullname":      return safeGet.apply(IDX_FULLNAME);
			case "number,name":   return safeGet.apply(IDX_NUMBER) + "," + safeGet.apply(IDX_NAME);
			case "name,number":   return safeGet.apply(IDX_NAME) + "," + safeGet.apply(IDX_NUMBER);
			case "number,fullname":return safeGet.apply(IDX_NUMBER) + "," + safeGet.apply(IDX_FULLNAME);
			// Unknown suffixes, including the empty suffix from a key without SEPARATOR, fall back
			// to the name.
			default: return safeGet.apply(IDX_NAME);
		}
	}

	private String getDisplayName(String dimensionKey) {
		if(dimensionKey==null||dimensionKey.isEmpty()){
			return "";
		}
		// Takes the text after the last SEPARATOR, e.g. "dim@#@number" gives "number".
		int lastIdx = dimensionKey.lastIndexOf(SEPARATOR);
		if(lastIdx<0){
			return "";
		}
		return dimensionKey.substring(lastIdx + SEPARATOR.length());
	}

	private Object tryDeSensitiveValue(DynamicObject row, KeyValue kv, ListField listField, Object value,boolean canExport, Set<String> desensitizeFieldSet) {
		if(!canExport){
			// Unreadable fields are fully masked; readable ones go through plugin and platform
			// desensitizing.
			return setDefalutDeSensitiveValue(value);
		}
		return tryDeSensitive(row, kv, listField, value, desensitizeFieldSet);
	}

	private void fillRowData(List<Object> rowData, Object value) {
		if(isInstanceofList(value)){
			rowData.addAll((List<Object>) value);
			return;
		}
		rowData.add(value);
	}

	private Object tryDeSensitive(DynamicObject row, KeyValue kv,
								  ListField listField, Object value, Set<String> desensitizeFieldSet) {
		// List values are desensitized element by element so every cell is handled on its own.
		if(!isInstanceofList(value)){
			return deSensitive(kv.key, listField, row, value, desensitizeFieldSet);
		}
		List<Object> listValue = (List<Object>) value;
		List<Object> res = new ArrayList<>(10);
		for (Object obj : listValue) {
			res.add(deSensitive(kv.key, listField, row, obj, desensitizeFieldSet));
		}
		return res;
	}

	private boolean isInstanceofList(Object value) {
		return value instanceof List;
	}

	/**
	 * A list keeps its size, so masking never changes the number of cells.
	 */
	private Object setDefalutDeSensitiveValue(Object value) {
		if(!isInstanceofList(value)){
			return "******";
		}
		List<Object> listValue = (List<Object>) value;
		List<Object> res = new ArrayList<>(10);
		for (Object ignored : listValue) {
			res.add("******");
		}
		return res;
	}

	private int setRowSeq(MainEntityType listEntityType, int startSeq, boolean showSeq, boolean existSeq, boolean existFSeq, DynamicObject row) {
		if(showSeq){
			if(existSeq){
				// seq is preferred over fseq; e.g. startSeq 20000 gives the next row 20001 and
				// returns 20001.
				row.set(SEQ,++startSeq);
			}else if(existFSeq){
				row.set(FSEQ,++startSeq);
			}
		}
		return startSeq;
	}

	private Object canFillParent(MainEntityType mainEntityType, KeyValue kv, ListField listField, DynamicObject row, Object value,Map<String, ListField> fieldMapping) {
		// Blanks cells whose parent row was already exported; with fill-parent on, and for
		// sequence, voucher and approver columns, the value is returned untouched.
		try {
			if (context.isFillParent()
					|| SEQ.equals(kv.key)
					|| FSEQ.equals(kv.key)
					|| listField instanceof VoucherNoListField
					|| listField instanceof ApproverListField) {
				return value;
			}
			//组合字段，递归处理
			if (kv.value instanceof KeyValue) {
				// Composite captions recurse into each child with its own share of the value; any
				// failure is logged and rethrown as a generic export error.
				for (int i = 0; i < ((List) ((KeyValue) kv.value).value).size(); i++) {
					Object tmpVal = "";
					boolean isList = value instanceof List;
					if (isList) {
						// A merge column holds one joined cell, so each child is passed element 0
						// and the result is wrapped back into a one-element list.
						if (kv.extend != null && ListColumnType.MergeColumn.getValue() == (int) kv.extend[ExtendColTypeIndex]) {
							tmpVal = ((List) value).get(0);
						} else if (((List) value).size() > i) {
							tmpVal = ((List) value).get(i);
						}
					} else {
						tmpVal = value;
					}
					Object obj = canFillParent(mainEntityType, (KeyValue) ((List) ((KeyValue) kv.value).value).get(i),
							fieldMapping.get(((KeyValue)((List) ((KeyValue) kv.value).value).get(i)).key), row, tmpVal, fieldMapping);
					if (isList) {
						if (kv.extend != null && ListColumnType.MergeColumn.getValue() == (int) kv.extend[ExtendColTypeIndex]) {
							value = Collections.singletonList(obj);
						} else if (((List) value).size() > i) {
							((List) value).set(i, obj);
						}
					} else {
						value = obj;
					}
				}
			}
			// Dynamic-text fields are never blanked here; other fields with an exported parent
			// become "".
			if (null != listField && !(listField instanceof DynamicTextListField)) {
				boolean existParentRow = existParentRow(mainEntityType,listField, row);
				if (existParentRow) {
					// Flex dimension groups are blanked as a list of the same size, keeping the
					// cell count.
					if (value instanceof List && 105 == (int) kv.extend[ExtendColTypeIndex]) {
						int size = ((List) value).size();
						List tmpList = new ArrayList<>(size);
						for (int i = 0; i < size; i++) {
							tmpList.add("");
						}
						value = tmpList;
					} else {
						value = "";
					}
				}
			}
			return value;
		}catch (Exception e){
			log.error(e);
			throw new KDBizException(String.format(ResManager.loadKDString("导出失败，请查看日志分析。","ExportDataProgressFormPlugin_4", BOS_EXPORT,new Object[]{})));
		}
	}

	private boolean existParentRow(MainEntityType mainEntityType,ListField listField, DynamicObject row) {
		//如果是第一次进入说明一定不存在父级数据。
		if(context.isFileFirstRow()){
			return false;
		}
		// Head fields and sequence columns count as repeated only if the row's primary key is
		// already in the main entity's id set.
		if (listField.isSeq() || listField.getSrcFieldProp().getParent() instanceof BillEntityType) {
			if(context.getIdSetMap().get(mainEntityType.getName()) == null || !context.getIdSetMap().get(mainEntityType.getName()).contains(row.getPkValue())){
				return false;
			}
		}
		// Sub-entry fields are always exported in full.
		if (listField.getSrcFieldProp().getParent() instanceof SubEntryType) {
			return false;
		} else if (listField.getSrcFieldProp().getParent() instanceof EntryType) {
			String name = listField.getSrcFieldProp().getParent().getName();
			// 行数据中不含该分录
			if (row.getDataEntityType().getProperties().get(name) == null) {
				return false;
			}
			// Entry fields count as repeated only if the row's entry id, read as "entry.pk", was
			// already recorded, e.g. bill 1 with entries 11 and 12 keeps entry values on both rows
			// but blanks head values on the second.
			Object id = row.get(name + "." + listField.getSrcFieldProp().getParent().getPrimaryKey().getName());
			if(context.getIdSetMap().get(name) == null || !context.getIdSetMap().get(name).contains(id)){
				return false;
			}
		}
		return true;
	}

	private void addIdSets(MainEntityType listEntityType, DynamicObject row) {
		if (context.isFillParent()){
			return;
		}
		// Skipped entirely with fill-parent on, so the id sets stay empty and nothing is blanked.
		Map<String, EntityType> allEntities = listEntityType.getAllEntities();
		for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
			if(entityTypeEntry.getValue() instanceof SubEntryType){
				continue;
			}else if (entityTypeEntry.getValue() instanceof EntryType) {
				// Entries are recorded by their id under the entry name, but only when the row
				// carries that id property; sub-entries are not recorded.
				String pkName = entityTypeEntry.getValue().getName() + "." + entityTypeEntry.getValue().getPrimaryKey().getName();
				if (null != row.getDataEntityType().getProperties().get(pkName)){
					context.addIdSet(entityTypeEntry.getValue().getName(),row.get(pkName));
				}
			}else{
				if(row.getPkValue()!=null){
					context.addIdSet(entityTypeEntry.getValue().getName(),row.getPkValue());
				}
			}
		}
	}

	private boolean containsMainOrg(String mainOrg, DynamicObject row) {
		IDataEntityType dataEntityType = row.getDataEntityType();
		return dataEntityType.getProperties().containsKey(mainOrg)&&row.getDynamicObject(mainOrg)!=null;
	}

	private static Object formatNormalColumn(MainEntityType listEntityType, List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat, Set<String> zeroShow,
			KeyValue fieldCaption, ListField listField, DynamicObject row, int rowIndex, boolean stripTrailingZeros, Set<String> desensitizeFieldSet) {
		// Value comes first from the column description applied to the row; the list's formatted
		// data then refines it by column kind.
		AbstractColumnDesc columnDesc = listField.getColumnDesc(row.getDynamicObjectType(), listEntityType.getMainOrg(), isSpecialFormat(listField));
		columnDesc.setUserFormat(format);
		FormatRowData formatRow = formatRowDatas.get(rowIndex);
		Object value = formatExportValue(row, formatRow, fieldCaption.key, columnDesc, numFormat, zeroShow.contains(fieldCaption.key), stripTrailingZeros);
		if(formatRow != null){
			if(columnDesc instanceof BaseDataColumnDesc){
				columnDesc = ((BaseDataColumnDesc)columnDesc).getColumnDesc();
			}
			FormatFieldData formatData = formatRow.get(fieldCaption.key);
			// Voucher captions fall back to the "$vouchernolistcolumn$" entry of the formatted
			// row.
			if(formatData == null && fieldCaption.extend != null
					&& fieldCaption.extend.length > 0
					&& (int)fieldCaption.extend[ExtendColTypeIndex] == ListColumnType.VoucherNo.getValue()
			){
				formatData =  formatRow.get("$vouchernolistcolumn$");
			}
			Object fmtval = formatData != null ? formatData.getFieldValue() : null;
			if (!StringUtils.isBlank(fmtval)) {
				// A non-empty first element is used directly; otherwise the second element is read
				// as seconds and formatted by formatTimeStr.
				if (columnDesc instanceof TimeColumnDesc) {
					if(fmtval instanceof Object[] && ((Object[]) fmtval).length >= 2){
						Object valTmp = ((Object[])fmtval)[DateTimeValueIndex];
						//第一个值为非空字符串时直接导出，否则按第二个值的秒数格式化时间
						if(valTmp instanceof String && StringUtils.isNotEmpty(valTmp.toString())){
							value = valTmp.toString();
						}else{
							value = formatTimeStr((int) ((Object[])fmtval)[1]);
						}
					}
				} else if (columnDesc instanceof DecimalColumnDesc || columnDesc instanceof AmountColumnDesc ||
						columnDesc instanceof BigIntColumnDesc || columnDesc instanceof IntegerColumnDesc) {
					// 有value值，优先使用value值
					if(value == null && fmtval instanceof Object[] && ((Object[]) fmtval).length >= 2){
						value = ((Object[])fmtval)[DecimalValueIndex];
					}
				} else if (columnDesc instanceof DateTimeColumnDesc && fmtval != null && fmtval.getClass().isArray()) {
					if(fmtval instanceof Object[] && ((Object[]) fmtval).length >= 2){
						fmtval = ((Object[])fmtval)[DateTimeValueIndex];
					}
					value = fmtval;
				} else if (columnDesc instanceof VoucherNoColumnDesc||columnDesc instanceof TextColumnDesc||columnDesc instanceof ApproverColumnDesc || value == null) {
					// Text, voucher and approver columns always take the formatted value, and any
					// other column does too when the raw value was null.
					value = fmtval;
				}
			}
		}
		// Every normal value passes through base-data or privacy-center desensitizing before it
		// leaves.
		return checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg(), desensitizeFieldSet);
	}

	private static Object checkAndToGetDesensitizeValue(ListField listField, Object value, DynamicObject row, String mainOrg, Set<String> desensitizeFieldSet) {
		if(listField == null){
			return value;
		}
		IDataEntityProperty fieldProp = listField.getSrcFieldProp();
		// Map values with a "result" key are unwrapped to their number first.
		value = getRealValue(value);
		// Base-data fields are desensitized by their column description, with format type 2 set
		// first.
		if(fieldProp instanceof BasedataProp){
			AbstractColumnDesc columnDesc = listField.getColumnDesc(row.getDynamicObjectType(), mainOrg, isSpecialFormat(listField));
			columnDesc.setFormaType(2);
			return columnDesc.getDesensitizeValue(ResManager.getLanguage(),row,value);
		}
		// Privacy-center desensitizing runs with the "EXPORT" scene and the current language.
		if(desensitizeFieldSet.contains(listField.getKey())){
			return PrivacyCenterServiceHelper.getDesensitizeValue(fieldProp, ResManager.getLanguage(),"EXPORT",row,value);
		}
		return value;
	}

	/**
	 * A map with a BigDecimal result and Integer precision is rounded half up, e.g. {result 2.345,
	 * precision 2} gives 2.35; other maps with "result" give the raw result.
	 */
	private static Object getRealValue(Object value) {
		if(!(value instanceof Map)){
			return value;
		}
		Map<String, Object> valueMap = (Map<String, Object>) value;
		if(valueMap.containsKey("result")){
			Object result = valueMap.get("result");
			Object precision = valueMap.get("precision");
			if(result instanceof BigDecimal && precision instanceof Integer){
				return ((BigDecimal) result).setScale((Integer) precision, RoundingMode.HALF_UP);
			}
			return result;
		}
		return value;
	}

	/**
	 * Splits seconds into hours, minutes and seconds with hours taken modulo 24, e.g. 3725 gives
	 * "01:02:05" and 90000 gives "01:00:00"; negative input gives "".
	 */
	private static String formatTimeStr(int time) {
		if (time < 0) {
			return "";
		}
		int second = time % 60;
		int minute = (time /= 60) % 60;
		int hour = (time /= 60) % 24;
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}

	private List<Object> formatComplexColumn(MainEntityType listEntityType, List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat, Set<String> zeroShow,
			KeyValue fieldCaption, Map<String, ListField> fieldMapping, DynamicObject row, int rowIndex, boolean stripTrailingZeros, Set<String> desensitizeFieldSet) {
		List<Object> values = new ArrayList<>();
		for (KeyValue fieldCaptionSub : (List<KeyValue>) ((KeyValue) fieldCaption.value).value) {
			Object dynamicText = getDynamicText(listEntityType, formatRowDatas, format, numFormat, zeroShow, fieldCaptionSub, fieldMapping, row, rowIndex, stripTrailingZeros, desensitizeFieldSet);
			if ( dynamicText != null) {
				values.add(dynamicText);
			}else if(fieldCaptionSub.extend != null && (int)fieldCaptionSub.extend[ExtendColTypeIndex] == 105){
			    values.addAll(formatFlexExpandColumn(rowIndex,fieldCaptionSub,formatRowDatas));
			} else if (fieldCaptionSub.value instanceof KeyValue) {
				List<Object> subValues = formatComplexColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, fieldCaptionSub, fieldMapping, row, rowIndex, stripTrailingZeros, desensitizeFieldSet);
				values.addAll(subValues);
			} else {
				convertValue(listEntityType, formatRowDatas, format, numFormat, fieldCaptionSub, row, fieldMapping, values, zeroShow, rowIndex, stripTrailingZeros, desensitizeFieldSet);
			}
		}
		// A merge column joins its non-blank child values with single spaces into one cell, e.g.
		// ["A01", "", "Steel"] becomes "A01 Steel".
		if(fieldCaption.extend != null && ListColumnType.MergeColumn.getValue() == (int)fieldCaption.extend[ExtendColTypeIndex]){
			final StringBuilder sb = new StringBuilder();
			for (Object v : values) {
				if (StringUtils.isNotBlank(v)) {
					if (sb.length() != 0){
						sb.append(' ');
					}
					sb.append(v);
				}
			}
			return Collections.singletonList(sb.toString());
		}
		return values;
	}

	/**
	 * Returns null when the key is not a dynamic-text field, which tells formatComplexColumn to
	 * try the other cases.
	 */
	private static Object getDynamicText(MainEntityType listEntityType, List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat, Set<String> zeroShow,
			KeyValue keyValue, Map<String, ListField> fieldMapping, DynamicObject row, int rowIndex, boolean stripTrailingZeros, Set<String> desensitizeFieldSet) {
		if (fieldMapping.containsKey(keyValue.key) && fieldMapping.get(keyValue.key) instanceof DynamicTextListField) {
			String formatExp = ((DynamicTextListField) fieldMapping.get(keyValue.key)).getFormatExpression();
			return formatDynamicTextListColumn(listEntityType, formatRowDatas, format, numFormat, zeroShow, keyValue, fieldMapping, row, rowIndex, formatExp,stripTrailingZeros, desensitizeFieldSet);
		}
		return null;
	}

	private static void convertValue(MainEntityType listEntityType, List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat, KeyValue fieldCaption,
			DynamicObject row, Map<String, ListField> fieldMapping, List<Object> values, Set<String> zeroShow, int rowIndex, boolean stripTrailingZeros, Set<String> desensitizeFieldSet) {
		ListField listField = fieldMapping.get(fieldCaption.key);
		// A child without a matching field adds no value, so the composite cell list gets shorter.
		if(listField==null){
			return;
		}
		AbstractColumnDesc columnDesc = listField.getColumnDesc(row.getDynamicObjectType(),listEntityType.getMainOrg(), isSpecialFormat(listField));
		columnDesc.setUserFormat(format);
		FormatRowData formatRow = formatRowDatas.get(rowIndex);
		Object value = formatExportValue(row, formatRow, fieldCaption.key, columnDesc, numFormat, zeroShow.contains(fieldCaption.key), stripTrailingZeros);
		if (value != null) {
			value = checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg(), desensitizeFieldSet);
			values.add(value);
		} else {
			// The formatted row must exist at rowIndex and have an entry for the key, otherwise
			// this read fails.
			value = formatRowDatas.get(rowIndex).get(fieldCaption.key).getFieldValue();
			if(StringUtils.isBlank(value)){
				value = checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg(), desensitizeFieldSet);
				values.add(value);
			} else {
				if(columnDesc instanceof BaseDataColumnDesc) {
					columnDesc = ((BaseDataColumnDesc) columnDesc).getColumnDesc();
				}
				if (columnDesc instanceof DecimalColumnDesc || columnDesc instanceof AmountColumnDesc ||
						columnDesc instanceof BigIntColumnDesc || columnDesc instanceof IntegerColumnDesc) {
					//如果value是数组则取展示值的部分
					if (value.getClass().isArray() && ((Object[]) value).length >= 2) {
						value = ((Object[])value)[DecimalValueIndex];
					}
					// A numeric zero becomes null unless the caption's key shows zeros.
					if(StringUtils.isNotBlank(value)){
						BigDecimal parsedBigDecimal = new BigDecimal(value.toString());
						if ((!zeroShow.contains(fieldCaption.key) && BigDecimal.ZERO.compareTo(parsedBigDecimal) == 0)) {
							value = null;
						}
					}
				} else if(columnDesc instanceof DateTimeColumnDesc && value.getClass().isArray()&&((Object[])value).length >= 2){
					value = ((Object[])value)[DateTimeValueIndex];
				}
				value = checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg(), desensitizeFieldSet);
				values.add(value);
			}
		}
	}

	private static Object formatDynamicTextListColumn(MainEntityType listEntityType, List<FormatRowData> formatRowDatas, FormatObject format, NumberFormatProvider numFormat, Set<String> zeroShow,
			KeyValue fieldCaption, Map<String, ListField> fieldMapping, DynamicObject row, int rowIndex, String formatExp, boolean stripTrailingZeros, Set<String> desensitizeFieldSet) {
		Object value = null;
		// Placeholders of the form "{key}" are replaced by each part's value, e.g.
		// "{billno}-{amount}" with "B1" and 5 gives "B1-5"; a null expression gives "".
		String text = formatExp == null ? "" : formatExp;
		for (KeyValue kValue : (List<KeyValue>) ((KeyValue) fieldCaption.value).value) {
			String key = kValue.key;
			ListField listField = fieldMapping.get(key);
			AbstractColumnDesc columnDesc = listField.getColumnDesc(row.getDynamicObjectType(),listEntityType.getMainOrg(), isSpecialFormat(listField));
			columnDesc.setUserFormat(format);
			FormatRowData formatRow = formatRowDatas.get(rowIndex);
			value = formatExportValue(row, formatRow, fieldCaption.key, columnDesc, numFormat, zeroShow.contains(key), stripTrailingZeros);
			if(value != null) {
				value = checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg(), desensitizeFieldSet);
				// When the raw value is null, the formatted value is used instead, and a
				// still-null value removes the placeholder.
				text = text.replace(String.format("{%s}", key), value.toString());
			} else {
				value = formatRowDatas.get(rowIndex).get(key).getFieldValue();
				if(StringUtils.isNotBlank(value)){
					if(columnDesc instanceof BaseDataColumnDesc) {
						columnDesc = ((BaseDataColumnDesc) columnDesc).getColumnDesc();
					}
					if(columnDesc instanceof DecimalColumnDesc || columnDesc instanceof AmountColumnDesc ||
							columnDesc instanceof BigIntColumnDesc || columnDesc instanceof IntegerColumnDesc) {
						//如果value是数组则取展示值的部分
						if (value.getClass().isArray() && ((Object[]) value).length >= 2) {
							value = ((Object[])value)[DecimalValueIndex];
						}
						if (value != null) {
							BigDecimal parsedBigDecimal = new BigDecimal(value.toString());
							if ((!zeroShow.contains(key) && BigDecimal.ZERO.compareTo(parsedBigDecimal) == 0)) {
								value = null;
							}
						}
					}else if(columnDesc instanceof DateTimeColumnDesc && value.getClass().isArray()&&((Object[])value).length >= 2){
						value = ((Object[])value)[DateTimeValueIndex];
					}
				}
				value = checkAndToGetDesensitizeValue(listField, value, row, listEntityType.getMainOrg(), desensitizeFieldSet);
				text = text.replace(String.format("{%s}", key), value!=null ? value.toString() : "");
			}
		}
		return text;
	}

	/**
	 * Turns a raw cell into its export form by column kind: flex aliases joined by "; ", combo
	 * items by name, time and date-time arrays by element 0, numbers trimmed by precision rules,
	 * icons and pictures blanked, booleans labelled and nested base-data columns resolved. Blank
	 * raw values are returned as read.
	 */
	public static Object formatExportValue(DynamicObject dr, FormatRowData formatRow, String fieldCaptionKey, AbstractColumnDesc col, NumberFormatProvider numberFormatProvider, boolean zeroShow, boolean stripTrailingZeros) {
		Object value = col.getValue(dr);
		if(!StringUtils.isBlank(value)){
			if (col instanceof FlexColumnDesc) {
				List<Map<String, Object>> flexValues = getFlexValues(dr, formatRow, fieldCaptionKey, (FlexColumnDesc)col);
				List<String> displayValues = new ArrayList<>();
				for (Map<String, Object> item : flexValues) {
					String alias = (String) item.get("alias");
					if (StringUtils.isNotBlank(alias)) {
						displayValues.add(alias);
					}
				}
				value = String.join("; ", displayValues);
			}else if (col instanceof ComboColumnDesc) {
				// Combo values are translated to item names; the column is passed as both inner
				// and outer description.
				value = formatComboItems((ComboColumnDesc) col, value, col);
			} else if (col instanceof TimeColumnDesc) {
				if(((Object[]) value).length >= 2){
					value = ((Object[])value)[DateTimeValueIndex];
				}
			} else if (col instanceof DecimalColumnDesc || col instanceof AmountColumnDesc ||
					col instanceof BigIntColumnDesc || col instanceof IntegerColumnDesc) {
				if(value instanceof Object[] && ((Object[]) value).length >= 2){
					value = ((Object[])value)[DecimalValueIndex];
				}
				if(StringUtils.isNotBlank(value)){
					BigDecimal bigDecimal = new BigDecimal(value.toString());
					// A numeric zero exports as "" unless zero-show is set for the column.
					if (!zeroShow && BigDecimal.ZERO.compareTo(bigDecimal) == 0){
						value = "";
					}else if(numberFormatProvider!=null){
						NumberPrecision numberPrecision = numberFormatProvider.getFormatPrecision(((ColumnDesc<?>)col).getFieldProp().getName(), dr);
						if(numberPrecision!=null){
							// Grouping is turned off only to measure the plain number string, and
							// restored before the value is used.
							boolean groupingUsed = numberPrecision.isGroupingUsed();
							numberPrecision.setGroupingUsed(false);
							String numberString = numberPrecision.toString();
							BigDecimal sourceNumber = numberPrecision.getResult();
							int precision = numberPrecision.getPrecision();
							// The source rounded half up to the field's precision decides whether
							// the number fits 15 significant digits.
							String sourceNumberString = String.valueOf(sourceNumber.setScale(precision, RoundingMode.HALF_UP));
							if(!isDecimalTooBig(sourceNumberString)){
								int currLen = numberString.length();
								// Stripping zeros lowers the precision by the lost characters,
								// e.g. "12.5000" at precision 4 becomes "12.5": 3 characters
								// fewer, precision 1.
								if(stripTrailingZeros){
									if(ExportListUtil.isValidBigDecimal(numberString)){
										numberPrecision.setResult(new BigDecimal(numberString));
									}
									numberPrecision.setStripTrailingZeros(stripTrailingZeros);
									int diffPrecision = currLen - numberPrecision.toString().length();
									numberPrecision.setPrecision(numberPrecision.getPrecision() - diffPrecision);
								}
								numberPrecision.setGroupingUsed(groupingUsed);
								// At precision 23 the raw value is kept rather than the
								// NumberPrecision.
								if(numberPrecision.getPrecision() != 23){
									value = numberPrecision;
								}
							}else if(numberPrecision.getResult().compareTo(new BigDecimal(value.toString())) == 0){
								// For more than 15 digits, a total equal to the raw value exports
								// as the rounded source string; otherwise a raw value that is
								// itself too long exports as its string.
								numberPrecision.setStripTrailingZeros(stripTrailingZeros);
								value = sourceNumberString;
							}else if(isDecimalTooBig(value.toString())){
								value = value.toString();
							}
						}
					}else{
						// With no format provider, zeros are stripped straight from the raw
						// number, e.g. 1.500 becomes 1.5.
						if(stripTrailingZeros){
							value = new BigDecimal(bigDecimal.stripTrailingZeros().toPlainString());
						}
					}
				}
			} else if (col instanceof DateTimeColumnDesc && value.getClass().isArray()) {
				if(((Object[]) value).length >= 2){
					value = ((Object[])value)[DateTimeValueIndex];
				}
			} else if (col instanceof IconColumnDesc || (col instanceof ColumnDesc && ((ColumnDesc<?>)col).getSrcFieldProp() instanceof PictureProp)) {
				// Icon and picture columns never export their content.
				value = "";
			} else if (col instanceof BooleanColumnDesc) {
				value = formatBooleanColumn((BooleanColumnDesc) col, value);
			} else if (col instanceof BaseDataColumnDesc) {
				// Descends through nested base data to the innermost column description and
				// object; only the inner kinds listed below are re-formatted.
				Map<String, Object> mapTemp = new HashMap<>();
                mapTemp =  getLastDynamicObject(col, dr, mapTemp);
				AbstractColumnDesc columnDesc = (AbstractColumnDesc) mapTemp.get("columnDesc");
				if (columnDesc instanceof ComboColumnDesc || columnDesc instanceof BooleanColumnDesc
						|| columnDesc instanceof NumberColumnDesc || columnDesc instanceof ColumnDesc && ((ColumnDesc<?>)columnDesc).getSrcFieldProp() instanceof PictureProp
						|| columnDesc instanceof DateTimeColumnDesc && value.getClass().isArray() || columnDesc instanceof TimeColumnDesc) {
					Object lastDyn = mapTemp.get("dr");
					columnDesc.setListUserOption(new ListUserOption());
					// A multi-select collection formats each entry's "fbasedataid" object and
					// joins the results with ";"; number columns take the last entry's value
					// instead.
					if (lastDyn instanceof DynamicObjectCollection) {
						DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) lastDyn;
						StringBuilder valueBuilder = new StringBuilder();
						for (DynamicObject drTmp : dynamicObjects) {
							dr = drTmp.getDynamicObject("fbasedataid");
							if (columnDesc instanceof NumberColumnDesc) {
								value  = formatBasedataNumberColumn((NumberColumnDesc) columnDesc, dr, zeroShow);
							} else {
								value = formatExportValue(dr, formatRow, fieldCaptionKey, columnDesc, numberFormatProvider, zeroShow, stripTrailingZeros);
								valueBuilder.append(value).append(";");
								if(valueBuilder.length() > 0){
									value = valueBuilder.substring(0, valueBuilder.lastIndexOf(";"));
								}
							}

						}
					} else if (lastDyn instanceof DynamicObject) {
						dr = (DynamicObject) lastDyn;
						if (columnDesc instanceof NumberColumnDesc) {
							value  = formatBasedataNumberColumn((NumberColumnDesc) columnDesc, dr, zeroShow);
						} else {
							value = formatExportValue(dr, formatRow, fieldCaptionKey, columnDesc, numberFormatProvider, zeroShow, stripTrailingZeros);
						}
					}
				}
			}
		}
		return value;
	}

	private static Object formatBasedataNumberColumn (NumberColumnDesc numberCol, DynamicObject dr, boolean zeroShow) {
		final IDataEntityProperty prop = numberCol.getFieldProp();
		Object value = null;
		if (prop != null && dr != null) {
			value = prop.getValueFast(dr);
		}
		// Zero exports as "" unless zero-show is set; a non-zero value is formatted by the column
		// and its display element is taken from an array.
		if(!StringUtils.isBlank(value) && (zeroShow || BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) != 0)) {
			value = numberCol.formatCell(dr, value, true);
			if(value instanceof Object[] && ((Object[]) value).length >= 2){
				value = ((Object[])value)[DecimalValueIndex];
			}
		} else {
			value = "";
		}
		return value;
	}

	/**
	 * Prefers format data that is already a list of string-keyed maps; otherwise dimension values
	 * are computed from the row through FlexValueFormatUtils.
	 */
	private static List<Map<String, Object>> getFlexValues(DynamicObject dr,FormatRowData formatRow, String fieldCaptionKey,FlexColumnDesc flexColumnDesc) {
		if (formatRow != null) {
			FormatFieldData formatFieldData = formatRow.get(fieldCaptionKey);
			if (formatFieldData != null) {
				Object fieldValue = formatFieldData.getFieldValue();
				if (fieldValue instanceof List) {
					List<?> fieldValueList = (List<?>) fieldValue;
					if (!fieldValueList.isEmpty() && fieldValueList.get(0) instanceof Map) {
						Map<?, ?> map = (Map<?, ?>) fieldValueList.get(0);
						if (!map.isEmpty() && map.keySet().stream().allMatch(key -> key instanceof String)) {
							return (List<Map<String, Object>>) fieldValue;
						}
					}
				}
			}
		}
		return FlexValueFormatUtils.getListDisplayValue(dr, (FlexProp) flexColumnDesc.getFieldProp(), flexColumnDesc.getBasePropKey());
	}

	/**
	 * Fills the map with "dr", "col" and "columnDesc" for the deepest level reachable through
	 * nested base-data descriptions; each level overwrites the one above.
	 */
	private static Map<String, Object> getLastDynamicObject(AbstractColumnDesc col, DynamicObject dr, Map<String, Object> map) {
		IDataEntityProperty srcFieldProp = ((BaseDataColumnDesc)col).getFieldProp();
		String name = srcFieldProp.getName();
		// 二维码基础资料转义，取到孙级
		AbstractColumnDesc columnDesc = ((BaseDataColumnDesc) col).getColumnDesc();
		map.put("dr", dr.get(name));
		map.put("col",col);
		map.put("columnDesc",columnDesc);
		Object drTmp = dr.get(((BaseDataColumnDesc) col).getFieldProp());
		if (columnDesc instanceof BaseDataColumnDesc && drTmp instanceof DynamicObject) {
            dr = (DynamicObject) dr.get(((BaseDataColumnDesc) col).getFieldProp());
            col = columnDesc;
            columnDesc = ((BaseDataColumnDesc)columnDesc).getColumnDesc();
			map.put("dr", dr);
			map.put("col",col);
			map.put("columnDesc",columnDesc);
            getLastDynamicObject(col, dr, map);
        }
		return map;
	}

	private static Object formatBooleanColumn(BooleanColumnDesc columnDesc, Object value) {
		if(value instanceof Boolean) {
			// Show style 0 exports a check mark for true and "" for false; other styles use the
			// column's titles, defaulting to localized yes and no.
			if (columnDesc.getCheckBoxItemShowStyle() == 0) {
				value = Boolean.TRUE.equals(value) ? "√" : "";
			}else{
				Object otitle = columnDesc.getOTitle();
				if (otitle == null) {
					otitle = ResManager.loadKDString("是", "ExportBooleanProp_0", BOS_EXPORT,new Object[]{});
				}
				Object xtitle = columnDesc.getXTitle();
				if (xtitle == null) {
					xtitle = ResManager.loadKDString("否", "ExportBooleanProp_1", BOS_EXPORT,new Object[]{});
				}
				value = (Boolean.TRUE.equals(value)) ? otitle : xtitle;
			}
		}
		return value;
	}

	/**
	 * 获取下拉框转义后的值
	 *
	 * @param innerCol 内层
	 * @param value 值
	 * @param outerCol 外层
	 * @return 值
	 */
	private static Object formatComboItems(ComboColumnDesc innerCol, Object value, AbstractColumnDesc outerCol) {
		// Translates stored combo values into item names joined by spaces; unmatched values are
		// returned through formatDefaultValue.
		List<String> desc = new ArrayList<>();
		boolean isMulCombo = (innerCol.getComboProp()) instanceof MulComboProp;
		boolean isMulBaseDataCol = outerCol instanceof MulBaseDataColumnDesc;
		List<ValueMapItem> comboItems = innerCol.getComboProp().getComboItems();
		// 多选基础资料中的下拉控件，值为`value1;value2;value3`的形式
		if(isMulBaseDataCol){
			// Combos inside a multi-select base-data column are handled per ";"-separated part by
			// the overload below.
			return formatComboItems(value, comboItems);
		}
		String comboValue = (String) value;
		for (ValueMapItem item : comboItems) {
			String itemValue = item.getValue();
			// A multi-select value with commas matches whole items; without commas it matches any
			// item whose value appears inside the string; single selects must match exactly.
			if (isMulCombo && comboValue.contains(",")) {
				String[] split = comboValue.split(",");
				List<String> comboValues = Arrays.asList(split);
				if (comboValues.contains(itemValue)) {
					desc.add(item.getName().toString());
				}
			} else if (isMulCombo && !comboValue.contains(",")) {
				if (comboValue.contains(itemValue)) {
					desc.add(item.getName().toString());
				}
			} else {
				if (itemValue.equals(value)) {
					desc.add(item.getName().toString());
				}
			}
		}
		return !desc.isEmpty() ? String.join(" ", desc) : formatDefaultValue(value);
	}

	/**
	 * 获取未匹配到下拉项时的默认值
	 *
	 * @param value 值
	 * @return 原值，按逗号分割后为空时返回空串
	 */
	private static String formatDefaultValue(Object value) {
		// Split returns no parts only when the value is all commas, e.g. "," gives ""; otherwise
		// the original string is returned.
		String[] split = ((String) value).split(",");
		if (split.length == 0) {
			return "";
		}
		return (String) value;
	}

	/**
	 * 多选的基础资料与下拉同时转义
	 *
	 * @param value 值
	 * @param comboItems 下拉项
	 * @return 结果
	 */
	private static Object formatComboItems(Object value, List<ValueMapItem> comboItems) {
		StringBuilder sb = new StringBuilder();
		String cellStr = String.valueOf(value);
		// Each ";" part is replaced by the names of items whose value it contains, e.g. "A;B" with
		// items A Red and B Blue gives "Red ; Blue".
		String[] split = cellStr.split(";");
		List<String> baseDataValueList = Arrays.asList(split);
		for (String baseDataValue : baseDataValueList) {
			List<String> desc = new ArrayList<>();
			for (ValueMapItem item : comboItems) {
				if (baseDataValue.contains(item.getValue())) {
					desc.add(item.getName().toString());
				}
			}
			sb.append(CollectionUtils.isNotEmpty(desc) ? String.join(" ", desc) : baseDataValue)
					.append(" ; ");
		}
		// Removes the trailing " ; " separator added after the last part.
		if (sb.length() != 0) {
			sb.delete(sb.length() - 3, sb.length());
		}
		return sb.toString();
	}

	private static Map<String, ListField> buildFieldMapping(List<ListField> listFields) {
		Map<String, ListField> mapping = new HashMap<>(16);
		// A duplicate key keeps the last field.
		for (ListField f : listFields) {
			mapping.put(f.getKey(), f);
		}
		return mapping;
	}

	private static boolean isSpecialFormat(ListField listField) {
		IDataEntityProperty srcProp = listField.getSrcFieldProp();
		// These property kinds get special formatting from getColumnDesc.
		return srcProp instanceof DecimalProp || srcProp instanceof  IconProp || srcProp instanceof PictureProp || srcProp instanceof FlexProp;
	}

	/**
	 * Counts digits after dropping trailing fraction zeros, the dot and a leading minus; more than
	 * 15 counts as too big, e.g. "-12.50" counts 3 and "1234567890123456" counts 16.
	 */
	public static boolean isDecimalTooBig(String decimalStr){
		int i = decimalStr.lastIndexOf('.');
		int j = decimalStr.length();
		if (i >= 0) {
			j = j - 1;
			while(j > i && decimalStr.charAt(j) == '0'){
				j--;
			}
		}
		if(decimalStr.startsWith("-")){
			j = j-1;
		}
		return j > 15;
	}

	private FieldControlRules getFieldControlRulesByAppIdAndFormId(String appId, String formId) {
		long userId =  Long.parseLong(RequestContext.get().getUserId());
		// No app id means no field rules, and an empty rule list is also reported as null.
		if (StringUtils.isBlank(appId)) {
			return null;
		}
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		FieldControlRules fieldControlRules = permissionService.getFieldControlRules(userId, appId, formId);
		if (fieldControlRules == null || fieldControlRules.getFieldControlRuleDtos() == null || fieldControlRules.getFieldControlRuleDtos().isEmpty()) {
			return null;
		}
		return fieldControlRules;
	}
	/**
	 * 根据组织汇总字段控制规则
	 * @return {@link FieldControlRule}
	 */
	private FieldControlRule getFieldControlRule(long orgId) {
		FieldControlRules fieldControlRules = context.getFieldControlRules();
		if (fieldControlRules == null) {
			return null;
		}
		// Builds a fresh merged rule on every call, so each row gets its own sets.
		FieldControlRule fieldControlRule = new FieldControlRule();
		fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
		fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
		fieldControlRule.setCanNotReadFields(new HashSet<>());
		fieldControlRule.setCanNotWriteFields(new HashSet<>());
		// 如果主组织不为空，则取当前组织和子组织的规则，如果为空，则取全部规则的并集
		if (orgId != 0) {
			// A non-zero organization takes rules for that organization and for parents that
			// include it as a sub-organization; zero merges every rule.
			for (FieldControlRuleDto fieldControlRuleDto : fieldControlRules.getFieldControlRuleDtos()) {
				if (Objects.equals(fieldControlRuleDto.getMainOrgId(), orgId) || (fieldControlRuleDto.getIncludeSubOrg() && fieldControlRuleDto.getSubOrgId().contains(orgId))) {
					FieldControlRule dtoRule = fieldControlRuleDto.getFieldControlRule();
					if (dtoRule != null) {
						fieldControlRule.getCanNotReadRuleFields().addAll(dtoRule.getCanNotReadRuleFields());
						fieldControlRule.getCanNotWriteRuleFields().addAll(dtoRule.getCanNotWriteRuleFields());
						fieldControlRule.getCanNotReadFields().addAll(dtoRule.getCanNotReadFields());
						fieldControlRule.getCanNotWriteFields().addAll(dtoRule.getCanNotWriteFields());
					}
				}
			}
		} else {
			for (FieldControlRuleDto fieldControlRuleDto : fieldControlRules.getFieldControlRuleDtos()) {
				FieldControlRule dtoRule = fieldControlRuleDto.getFieldControlRule();
				if (dtoRule != null) {
					fieldControlRule.getCanNotReadRuleFields().addAll(dtoRule.getCanNotReadRuleFields());
					fieldControlRule.getCanNotWriteRuleFields().addAll(dtoRule.getCanNotWriteRuleFields());
					fieldControlRule.getCanNotReadFields().addAll(dtoRule.getCanNotReadFields());
					fieldControlRule.getCanNotWriteFields().addAll(dtoRule.getCanNotWriteFields());
				}
			}
		}

		return fieldControlRule;
	}


	private boolean isCanExport(FieldControlRule fieldControlRule,String fieldKey) {
		if(fieldControlRule == null){
			return true;
		}
		// Without rules every field is exportable; otherwise a field in the merged cannot-read set
		// is blocked.
		return !fieldControlRule.getCanNotReadFields().contains(fieldKey);
	}

	private boolean isSensitive(String field) {
		SensitiveArgs sensitiveArgs = context.getSensitiveArgs();
		if (sensitiveArgs == null) {
			return false;
		}
		// Sensitive fields are those a plugin registered in the sensitive args during
		// createContext.
		return sensitiveArgs.contain(field);
	}

	private Object deSensitive(String field, ListField listField, DynamicObject row, Object value, Set<String> desensitizeFieldSet) {
		if (value == null) {
			return value;
		}
		// Non-sensitive values still pass through platform desensitizing; null values are returned
		// untouched.
		if (!isSensitive(field)) {
			return checkAndToGetDesensitizeValue(listField, value, row, getMainType().getMainOrg(), desensitizeFieldSet);
		}
		SensitiveArgs sensitiveArgs = context.getSensitiveArgs();
		SensitiveArgs.SensitiveRule rule = sensitiveArgs.getRule(field);
		String exportVal = value.toString();
		// A rule is used only when its regex matches the whole value, otherwise the plugin's
		// desensitize function handles it, e.g. regex "(\d{3})\d{4}(\d{4})" with replacement
		// "$1****$2" turns 13812345678 into 138****5678.
		if (rule != null && Pattern.matches(rule.regex, exportVal)) {
			exportVal = exportVal.replaceAll(rule.regex, rule.replacement);
		} else {
			exportVal = sensitiveArgs.getDesensitiveFun().handle(field, exportVal);
		}
		return exportVal;
	}

	private boolean isFillParentData(){
		if(isFillParent == null){
			// Read once per task; the export context keeps the answer for canFillParent and
			// addIdSets.
			isFillParent = isFillParentFromDB();
		}
		return isFillParent;
	}

	private boolean isFillParentFromDB() {
		// Without an entitynumber parameter fill-parent is on; otherwise the form's setting
		// applies, defaulting to on when unset.
		Object entityNumber = getParams().get("entitynumber");
		if(entityNumber == null){
			isFillParent = true;
			return true;
		}
		return exportService.getSettingOfAutoFullSuperInfoAtList(entityNumber.toString()).orElse(true);
	}

    /**
     * Valid only after createContext has run, since the directory lives in the context.
     */
    @Override
    protected File getSaveDir() {
        return context.getSaveDir();
    }
}
