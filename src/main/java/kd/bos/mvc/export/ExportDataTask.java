/*
 * Runs a background export of bill data from an open list or bill view into Excel or CSV files,
 * optionally with zipped pictures and attachments, and publishes a download link for the result.
 * execute restores the request context and finds the parent view in the session. It then creates
 * an export log record and calls export. export loads the writer format, builds an
 * ExportDataContext that every later step reads and writes, collects the primary keys, and writes
 * the bills in batches of 1000 through ExportDataConvert. Instance fields such as the context, the
 * key list, the trimmed sub type and the exporter are set in that order and read by later steps,
 * so the steps cannot be reordered freely. Progress, suspension checks through the app cache, the
 * final upload and the log save all report back through ExportProgress.
 */
package kd.bos.mvc.export;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.acl.ImpExpAclUtil;
import kd.bos.attachment.FileTypeEnum;
import kd.bos.attachment.util.FileSecurityUtil;
import kd.bos.bill.IBillView;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.FmtInfoUtils;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ExchangeRateProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.export.util.ExportZipMaker;
import kd.bos.filter.FilterContainer;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.field.ExRateConfigUtil;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.util.ExportLogUtil;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.lang.Lang;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListViewPluginProxy;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mservice.svc.attach.IAttachmentModelProxy;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.export.dataconvert.ExportDataConvert;
import kd.bos.mvc.export.dataconvert.ExportFileType;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.util.FileHandlerUtil;
import kd.bos.svc.util.PermissionParam;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.util.ReflectUtil;

/**
 * Holds per-run state: fields such as allPkIds, context, subMainType and the cached flags are
 * filled during one execute call and are not cleared afterwards.
 */
public class ExportDataTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(ExportDataTask.class);
	public static final String CUSTPARAM_CONTEXT = "requestcontext";
	public static final String CUSTPARAM_PARENTPAGEID = "parentpageid";
	public static final String CUSTPARAM_BYLIST = "byList";
	public static final String CUSTPARAM_EXPTTYPE = "expttype";

	// 实体名称
	public static final String CUSTPARAM_ENTITYNAME = "entityname";
	// 实体标识
	public static final String CUSTPARAM_ENTITYNUMBER = "entitynumber";
	public static final String CUSTPARAM_TEMPLATEID = "templateId";
	public static final String CUSTPARAM_FILLPARENT = "fillparent";
	private static final String SYS_PARAM_EXPORT_MOTHED = "exportdatatask.exportmothed";

	private static final String EXPORT_MOTHED_TO_JSONARRAY = "tojson";
	private static final String EXPORT_MOTHED_TO_EXCEL = "toexcel";
	private static final String EXPORT_MOTHED_BOTH = "both";
	private static final String BOS_EXPORT = "bos-export";
	private static final String ACHIEVE_KEY = "achieveKey";
	private static final String ROUTE_KEY = "routeKey";
	private static final String TWO_PLACEHOLDER = "%s_%s";
	/**
	 * Parameter key under which the caller stores the form id; buildExportLogObj writes it to the
	 * log's formid field and load uses it as the observation form id.
	 */
	private static final String CACHE_KEY_CUR_BILL_FORM_ID = "CurFormIdImport";

	/**
	 * Copy of the task parameters. execute merges the caller's map into it before anything else,
	 * and every getter reads from here.
	 */
	private Map<String, Object> params = new HashMap<>();
	private ExportProgress exportProgress;
	private IFormView parentView;// 列表视图，单据视图
	private BillEntityType mainType;// 单据主实体类型
	private BillEntityType subMainType;// 按导出字段裁剪后的单据子实体类型
	/**
	 * Shared state for the run, built by buildContext after the format is loaded. The converters,
	 * the writer and the attachment collectors all go through it.
	 */
	private ExportDataContext context;
	/**
	 * Primary keys still to be exported. Each batch is a subList view taken from the front and
	 * cleared after writing, which removes those keys from this list, so the list shrinks to empty
	 * as the export proceeds.
	 */
	private List<Object> allPkIds;
	/**
	 * Key count taken before batching starts. Progress and the log's total field are measured
	 * against it while allPkIds shrinks.
	 */
	private int total;
	private ExportWriterFormat formator;
	private ListDataExporter exporter;
	/**
	 * Converter that turns loaded bills into rows. The Excel path creates it once in
	 * initExportDataConvert; the CSV path creates it lazily in toCsvFile.
	 */
	private ExportDataConvert exportDataConvert;
	private ExportTimer exportTimer = new ExportTimer();
	private DynamicObject exportLogObj;// 导出日志
	private BeforeQueryOfExportEvent beforeQueryEventArgs;// 导出前筛选事件参数，如：查询条件、查询字段、排序字段等
	protected ExportFileEvent exportEventArgs;
	/**
	 * Lazily resolved flags: null means not yet computed, after which the getter caches the result
	 * for the rest of the run.
	 */
	private Boolean isFillParent;
	private Boolean isExptType;
	private Boolean isExportCsv;
	/**
	 * One export service shared by all instances; it supplies the per-entity CSV, picture,
	 * attachment and parent-fill settings.
	 */
	private static final IExportService exportService = ServiceFactory.getService(IExportService.class);
	private Boolean isExportPictureProp;
	private Integer exportPicturePropNameType;
	private Boolean isExportAttAndPanelProp;
	private Integer exportAttNameType;
	/**
	 * Characters stripped from generated file names, covering both ASCII and full-width
	 * punctuation; spaces are handled separately through BlankPattern.
	 */
	protected static Pattern FileNamePattern = Pattern.compile("[\n" + "`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");
	protected static Pattern BlankPattern = Pattern.compile(" ");
	protected ImpExpAclUtil impExpAcl = new ImpExpAclUtil();// 权限

	/**
	 * Archive and route keys from the task parameters. getBillList pushes them into the list model
	 * and the list context on every call, so the key query runs on the same data route.
	 */
	protected String archiveKey;
	protected String routeKey;

	/**
	 * Resolves the view lazily from the current session using the parent page id. It returns null
	 * when the id is blank or the page is no longer in the session. The controller listener is
	 * registered only on the first successful lookup, because the view is then cached.
	 */
	public IFormView getParentView() {
		if (parentView == null) {
			String parentPageId = (String) params.get(ExportDataTask.CUSTPARAM_PARENTPAGEID);
			if (StringUtils.isBlank(parentPageId)) {
				return null;
			}
			SessionManager sm = SessionManager.getCurrent();
			parentView = sm.getView(parentPageId);
			if (parentView == null) {
				return null;
			}
			// 注册视图监听
			IFormController srv = parentView.getService(IFormController.class);
			srv.registerListener();
		}

		return parentView;
	}

	/**
	 * 是否是以列表(|)全部导出
	 * 
	 * @return
	 */
	public boolean isDefaultExportListAll() {
		// Assumes the parent is a list view. A missing user option falls back to a new
		// ListUserOption, so the flag then takes that object's default value.
		ListShowParameter showParameter = (ListShowParameter) getParentView().getFormShowParameter();
		if (showParameter == null) {
			return false;
		}
		ListUserOption listOption = showParameter.getListUserOption();
		if (listOption == null) {
			listOption = new ListUserOption();
		}
		return listOption.isDefaultExportListAll();
	}

	/**
	 * Fetches the list control billlistap from the parent view and re-applies the archive and
	 * route keys to both its model and its context, so queries made through it use this task's
	 * route.
	 */
	public BillList getBillList() {
		BillList billList = (BillList) getParentView().getControl("billlistap");

		if (StringUtils.isNotEmpty(archiveKey)) {
			billList.getListModel().setAchiveKey(archiveKey);
			billList.getContext().setArchiveKey(archiveKey);
		}
		if (StringUtils.isNotEmpty(routeKey)) {
			billList.getListModel().setRouteKey(routeKey);
			billList.getContext().setRouteKey(routeKey);
		}

		return billList;
	}

	public FilterContainer getFilterContainer() {
		return (FilterContainer) getParentView().getControl("filtercontainerap");
	}

	public String getEntityNumber() {
		return (String) getParams().get(ExportDataTask.CUSTPARAM_ENTITYNUMBER);
	}

	/**
	 * Builds the suspension flag key. For example, entity number xyz and task id 42 give
	 * EXPT_SUSPEND_xyz_42; without a task id the suffix is dropped. Both batch loops poll this
	 * key.
	 */
	public String getExportSuspendCacheKey() {
		return getExportSuspendCacheKey(getEntityNumber(), this.taskId);
	}

	/** The suspension flag key of the export of the entity by the task; the progress form sets it to stop the task. */
	public static String getExportSuspendCacheKey(String entityNumber, String taskId) {
		return "EXPT_SUSPEND_" + entityNumber + (StringUtils.isNotBlank(taskId) ? "_" + taskId : "");
	}

	/**
	 * Suspension flags live in the app cache of the entity's application, so whoever sets a flag
	 * must use that same app's cache.
	 */
	public IAppCache getExportSuspendAppCache() {
		return getExportSuspendAppCache(getEntityNumber());
	}

	/** The app cache the suspension flags of the entity's exports live in; the progress form sets them there. */
	public static IAppCache getExportSuspendAppCache(String entityNumber) {
		return AppCache.get(EntityMetadataCache.getDataEntityType(entityNumber).getAppId());
	}

	public String getListCaption() {
		return (String) getParams().get(ExportDataTask.CUSTPARAM_ENTITYNAME);
	}

	public String getFormId() {
		return (String) getParams().get(CACHE_KEY_CUR_BILL_FORM_ID);
	}

	/**
	 * Resolved once from metadata. A query entity is replaced by its main entity, so later code
	 * always works with a bill entity type.
	 */
	public BillEntityType getMainType() {
		if (mainType == null) {
			String entityNumber = getEntityNumber();
			mainType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
			if (mainType instanceof QueryEntityType) {
				mainType = (BillEntityType) ((QueryEntityType) mainType).getMainEntityType();
			}
		}
		return mainType;
	}

	public ExportProgress getExportProgress() {
		if (exportProgress == null) {
			// Created on first use with the scheduler's task id, so progress reports reach that
			// task.
			exportProgress = new ExportProgressImpl(taskId);
		}
		return exportProgress;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	/**
	 * A missing template id means 0. A value that is not a Long is parsed from its string form:
	 * "12" becomes 12, while a non-numeric string throws NumberFormatException.
	 */
	private long getTemplateId() {
		Object templateId = getParams().getOrDefault(ExportDataTask.CUSTPARAM_TEMPLATEID, 0L);
		return (templateId instanceof Long) ? (Long) templateId : Long.valueOf(String.valueOf(templateId));
	}

	/**
	 * True only when EXPORT_LIST_TYPE is EXPT; the answer is cached after the first call.
	 */
	private boolean isExptType() {
		if (isExptType != null) {
			return isExptType;
		}
		Optional<ExportModelTypeEnum> exportModelType = getExportModelType();
		if (exportModelType.isPresent() && exportModelType.get() == ExportModelTypeEnum.MODEL_FOR_EXPT) {
			isExptType = true;
			return true;
		}
		isExptType = false;
		return false;
	}

	/**
	 * Decides whether parent information is filled in. For IMPT the import-template setting is
	 * used, defaulting to false. For EXPT the export-template setting is used, defaulting to true.
	 * Any other or missing list type gives false, and so does a missing entity number. Every
	 * branch caches its answer.
	 */
	private boolean isFillParent() {
		if (isFillParent != null) {
			return isFillParent;
		}
		Object entityNumber = getParams().get(ExportDataTask.CUSTPARAM_ENTITYNUMBER);
		if (entityNumber == null) {
			isFillParent = false;
			return false;
		}
		IExportService exportService = ServiceFactory.getService(IExportService.class);
		Optional<ExportModelTypeEnum> exportModelType = getExportModelType();
		if (exportModelType.isPresent() && exportModelType.get() == ExportModelTypeEnum.MODEL_FOR_IMPT) {
			Optional<Boolean> autoFullSuperInfoAtImportTemplate = exportService
					.getSettingOfAutoFullSuperInfoAtImportTemplate(entityNumber.toString());
			if (autoFullSuperInfoAtImportTemplate.isPresent()) {
				isFillParent = autoFullSuperInfoAtImportTemplate.get();
				return isFillParent;
			}
			isFillParent = false;
			return false;
		} else if (exportModelType.isPresent() && exportModelType.get() == ExportModelTypeEnum.MODEL_FOR_EXPT) {
			Optional<Boolean> autoFullSuperInfoAtExportTemplate = exportService
					.getSettingOfAutoFullSuperInfoAtExportTemplate(entityNumber.toString());
			if (autoFullSuperInfoAtExportTemplate.isPresent()) {
				isFillParent = autoFullSuperInfoAtExportTemplate.get();
				return isFillParent;
			}
			isFillParent = true;
			return true;
		}
		isFillParent = false;
		return false;
	}

	/**
	 * Maps the EXPORT_LIST_TYPE text IMPT or EXPT to the enum. Any other value, or none, gives an
	 * empty Optional, which the callers treat as neither type.
	 */
	private Optional<ExportModelTypeEnum> getExportModelType() {
		Object exportListType = getParams().get("EXPORT_LIST_TYPE");
		if (exportListType == null) {
			return Optional.empty();
		}
		if ("IMPT".equals(exportListType.toString())) {
			return Optional.of(ExportModelTypeEnum.MODEL_FOR_IMPT);
		}
		if ("EXPT".equals(exportListType.toString())) {
			return Optional.of(ExportModelTypeEnum.MODEL_FOR_EXPT);
		}
		return Optional.empty();

	}

	/**
	 * Reads the byList parameter as text. Blank means false; otherwise Boolean.parseBoolean
	 * applies, so anything other than a case-insensitive "true" is false.
	 */
	private boolean getByList() {
		String byList = String.valueOf(getParams().get(ExportDataTask.CUSTPARAM_BYLIST));
		if (StringUtils.isBlank(byList)) {
			return false;
		}
		return Boolean.parseBoolean(byList);
	}

	/**
	 * An explicit expttype parameter wins. Otherwise EXPT maps to "3" and any other list type to
	 * "2". The result is stored on the export log and in the context.
	 */
	public String getExptType() {
		if (getParams().containsKey(CUSTPARAM_EXPTTYPE)) {
			return (String) getParams().get(CUSTPARAM_EXPTTYPE);
		} else {
			return getParams().get("EXPORT_LIST_TYPE").equals("EXPT") ? "3" : "2";
		}
	}

	/**
	 * Cached result of isExportCsvFromCache; together with isExptType it decides between the CSV
	 * and Excel paths and the uploaded file's suffix.
	 */
	protected Boolean isExportCsv() {
		if (isExportCsv == null) {
			isExportCsv = isExportCsvFromCache();
		}
		return isExportCsv;
	}

	/**
	 * Export-template exports read the template CSV setting and list exports read the list CSV
	 * setting. A missing setting or entity number means false.
	 */
	protected Boolean isExportCsvFromCache() {
		Object entityNumber = getParams().get(ExportDataTask.CUSTPARAM_ENTITYNUMBER);
		if (StringUtils.isBlank(entityNumber)) {
			return Boolean.FALSE;
		}
		Optional<Boolean> exportCsvConfig;
		if (isExptType()) {
			exportCsvConfig = exportService.getSettingOfIsCsvFileAtExportTemplate(entityNumber.toString());
		} else {
			exportCsvConfig = exportService.getSettingOfIsCsvFileAtList(entityNumber.toString());
		}
		return exportCsvConfig.orElse(Boolean.FALSE);
	}

	public DynamicObject getExportLogObj() {
		return exportLogObj;
	}

	/**
	 * 导出方式，取系统属性，默认为 toexcel
	 * 
	 * @return
	 */
	private String getExportMothed() {
		return System.getProperty(SYS_PARAM_EXPORT_MOTHED, EXPORT_MOTHED_TO_EXCEL);

	}

	/*
	 * 进入入口
	 */
	@Override
	public void execute(RequestContext rc, Map<String, Object> params) throws KDBizException {
		// Parameters are merged first because every getter reads this.params. The request context
		// is restored either from a RequestContext object or by parsing its JSON form, so later
		// service calls run under the original user's context.
		if (params != null) {
			this.params.putAll(params);
			Object custCtx = params.get(ExportDataTask.CUSTPARAM_CONTEXT);
			if (custCtx instanceof RequestContext) {
				RequestContext.set((RequestContext) custCtx);
			} else if (custCtx != null) {
				RequestContext.set(JSONObject.parseObject(custCtx.toString(), RequestContext.class));
			}
		}
		if (params != null && params.get(ACHIEVE_KEY) != null) {
			this.archiveKey = params.get(ACHIEVE_KEY).toString();
		}
		if (params != null && params.get(ROUTE_KEY) != null) {
			this.routeKey = params.get(ROUTE_KEY).toString();
		}

		// Only list and bill views can supply keys. Anything else, including a closed page that
		// yields null, fails the progress, releases the concurrency slot and returns before the
		// log record is created.
		IFormView parentView = getParentView();
		if (!(parentView instanceof IListView) && !(parentView instanceof IBillView)) {
			this.getExportProgress().fail(ResManager.loadKDString("父列表已经关闭，无法获取需要导出的单据。", "ExportDataTask_0",
					BOS_EXPORT));
			releaseConcurrencySlot();
			return;
		}
		// The log is created before exporting so that a failure can still write its message into
		// the logs field and the finally block always has a record to save.
		this.exportLogObj = this.buildExportLogObj();
		try (EntityTraceSpan entityTraceSpan = EntityTracer.create(getClass().getSimpleName(), "exportByData")) {
			this.export();
		} catch (Throwable e) {
			log.error(e);
			// Business exceptions keep their own message. Other errors show a formatted stack
			// trace only when the system parameter allows it; otherwise the generic message is
			// used.
			String errMsg = null;
			if (e instanceof KDException) {
				errMsg = e.getMessage();
			} else if (SystemParamServiceHelper.isShowStackTrace()) {
				errMsg = ListExporter.formatException(e);
			}
			if (StringUtils.isBlank(errMsg)) {
				errMsg = ResManager.loadKDString("导出失败，请查看日志分析。", "ExportDataTask_1", BOS_EXPORT);
			}
			this.exportLogObj.set("logs", errMsg);
			throw new KDBizException(e, new ErrorCode("exportdataerror", ResManager.loadKDString("导出数据异常",
					"ExportDataTask_2", BOS_EXPORT)));
		} finally {
			// Runs on success, on failure and on suspension alike. It saves the log, hands the log
			// id to the progress, marks completion, and releases the concurrency slot named by
			// concurrentID so the limiter is freed.
			ExportLogUtil.saveExportLog(this.exportLogObj);
			this.getExportProgress().feedbackLogId(this.exportLogObj.getPkValue());
			this.getExportProgress().complete();

			releaseConcurrencySlot();
			log.debug(this.exportTimer.toString());
		}
	}

	/** Releases the concurrency slot of the export, when the task was given a non-empty concurrentID. */
	protected void releaseConcurrencySlot() {
		if (this.getParams().get("concurrentID") != null
				&& StringUtils.isNotEmpty(this.getParams().get("concurrentID").toString())) {
			ConcurrencyLimiter.release(this.getParams().get("concurrentID").toString());
		}
	}

	public void export() throws Exception {
		try {
			// Order matters here. The format must exist before buildContext, which reads its date
			// formats. The keys must be collected before the sub type is built, because
			// getAllPkIds fires the before-query event whose select fields buildExportSubType
			// reads in list export.
			formator = loadExportFormat();
			this.context = buildContext();

			allPkIds = getAllPkIds();
			total = allPkIds.size();
			exportLogObj.set("total", total);

			context.setAllPkIds(allPkIds);

			Set<String> selectFields = getListSelectColumns();

			context.setSelectFields(selectFields);
			subMainType = buildExportSubType();

			List<ExportWriterFormat> formats = new ArrayList<>();
			formats.add(this.formator);
			context.setSubMainType(subMainType);
			context.setFormats(formats);

			// When attachment export is on, the root format's direct children that are marked as
			// attachment panels supply the panel keys whose files loadAttachment later fetches.
			if (context.getExportAttPropAndPanel() && context.getFormats() != null && context.getFormats().size() > 0) {
				// 根节点的下一层格式
				List<ExportWriterFormat> exportWriterEntryFormats = context.getFormats().get(0).next;
				// 收集附件面板标识
				Set<String> attachmentPanelS = exportWriterEntryFormats.stream().filter(ExportWriterFormat::isAttachPanel).map(item -> item.name).collect(Collectors.toSet());
				context.getAttachmentPanelS().addAll(attachmentPanelS);
			}

			// Field permission rules are looked up for the bill's app and form. A blank app id or
			// an empty rule list leaves null in the context.
			String appId = ShowFormHelper.getBizAppId(this.getParentView().getFormShowParameter());
			FieldControlRules fieldControlRules = getFieldControlRules(appId, context.getMainEntityType().getName());
			context.setFieldControlRules(fieldControlRules);

			// Reports 0 of total immediately, so the client sees the size before the first batch
			// is written.
			getExportProgress().feedbackProgress(total, 0);

			String defaultFileName = genListDataExportFileName();
			exportEventArgs = new ExportFileEvent(getParentView(), getMainType(), defaultFileName);
			// List plugins may rename the file, add custom headers and set up desensitising. In a
			// bill view there is no list proxy, so neither event fires and no sensitive args reach
			// the context.
			SensitiveArgs sensitiveArgs = new SensitiveArgs(this);
			AbstractListViewPluginProxy proxy = getListPluginProxy();
			if (proxy != null) {
				proxy.fireBeforeExportFile(exportEventArgs);
				proxy.fireBeforeDesensitive(sensitiveArgs);
				context.setSensitiveArgs(sensitiveArgs);
			}

			// The writer is created after the plugin events so that it picks up their custom
			// header map.
			exporter = new ListDataExporter("sheet1", formats, exportEventArgs.getCustomHeaderMap(), this.isExptType(),
					mainType.getName());
			context.setExcelWriter(exporter);
			FormatObject format = FormatFactory.getFormat(Long.valueOf(RequestContext.get().getUserId()));
			context.setFormatObject(format);
			// 判断是否启用物料小数位
			context.setApplyMaterialPrecision(FmtInfoUtils.applyMaterialPrecision());
			// CSV is used only for export-template exports that have the CSV setting on; every
			// other case writes Excel.
			if (this.isExportCsv() && this.isExptType()) {
				exportCsv();
			} else {
				exportDatas();
			}
		} finally {
			// Disposing the streaming workbook releases its temporary files even when the export
			// fails.
			if (null != exporter && null != exporter.wb) {
				exporter.wb.dispose();
			}
		}
	}

	public void exportCsv() {
		int complete = 0, rowIndex = 1, csvRows = 0;
		// Works through allPkIds in batches of up to 1000; for example, 2500 keys give batches of
		// 1000, 1000 and 500. Clearing the subList view at the end of each pass removes those keys
		// from allPkIds, and that is what ends the loop.
		while (allPkIds.size() > 0) {

			List<Object> curBatchPks = allPkIds.subList(0, Math.min(allPkIds.size(), 1000));
			// A value under the suspension key stops the export with no file. The key is removed
			// so that a later run is not stopped by it, and the local folder is removed.
			if (getExportSuspendAppCache().get(getExportSuspendCacheKey(), String.class) != null) {
				getExportSuspendAppCache().remove(getExportSuspendCacheKey());
				FileUtils.deleteQuietly(getSaveDir());
				return;
			}
			List<DynamicObject> dynamicObjects = load(curBatchPks);
			// key: 单据主键  value: 附件信息列表
			Map<Object, List<Map<String,Object>>> attachArr = new HashMap<>();
			if (context.getExportAttPropAndPanel() && context.getAttachmentPanelS().size() > 0) {
				loadAttachment(dynamicObjects, attachArr, context.getAttachmentPanelS());
				context.getAttachArr().putAll(attachArr);
			}
			// toCsvFile returns the next free row index, so the difference is the number of rows
			// this batch wrote. For example, the index moving from 1 to 1501 adds 1500.
			int curRowIndex = toCsvFile(dynamicObjects, rowIndex);
			csvRows += curRowIndex - rowIndex;
			rowIndex = curRowIndex;
			// The limit is checked after the batch is written, so the count can pass 10000000 by
			// up to one batch before the export is stopped.
			if (csvRows >= ExportCsvWriter.MAX_ROW_SIZE) {
				throw new KDBizException(
						ResManager.loadKDString("本次需要导出的总数据行数超出CSV文件最大行数限制10000000行，请合理设置过滤条件，分批导出。",
								"ListDataExporter_10", BOS_EXPORT));
			}
			try {
				// A sleep of zero gives the thread a point where interruption is noticed. An
				// interruption is logged and keeps the thread's flag, and the export ends with no
				// file, as when the user stops it.
				Thread.sleep(0L);
			} catch (InterruptedException e) {
				log.error("ExportDataTask export csv error" + e);
				Thread.currentThread().interrupt();
				return;
			}
			complete += curBatchPks.size();
			exportLogObj.set("complete", complete);
			// While pictures or attachments still need zipping, full data completion is reported
			// as one less than total. The client therefore does not see 100% until the zips and
			// the upload finish and the final total is sent.
			boolean isDataCompletedButFileOrPicNot = (isExportAttAndPanelProp || isExportPictureProp) && (complete == total);
			getExportProgress().feedbackProgress(total, isDataCompletedButFileOrPicNot ? complete - 1: complete);
			curBatchPks.clear();
		}

		List<String> fileList = new ArrayList<>(1);
		String fileUrl;
		try {
			// The CSV is first flushed to the local save dir. Picture and attachment zips join it,
			// and more than one entry makes getFinalUrl zip everything together. With no bills the
			// converter is made here, so the file holds the header alone.
			if (exportDataConvert == null) {
				toCsvFile(new ArrayList<>(), rowIndex);
			}
			String csvFileUrl = exportDataConvert.flushToLocal();
			fileList.add(csvFileUrl);
			addPictureAndAttZip(fileList, context.getSaveDir());

			fileUrl = getFinalUrl(this.exporter, this.getMainType(), fileList, this.exportEventArgs.getFileName());
			getExportProgress().feedbackProgress(total, total);

		} catch (IOException e) {
			log.error(e);
			throw new KDBizException(
					ResManager.loadKDString("导出CSV文件数据异常。", "ExportDataTask_9", BOS_EXPORT));
		}
		this.parseDownloadUrl(fileUrl);

	}

	/**
	 * Turns a primary key into a Long unless its column is a character type, so keys from numeric
	 * columns share one form. For example, "1001" or 1001.0 become 1001L, a non-numeric string
	 * throws NumberFormatException, and null stays null.
	 */
	private Object safeConvert(int dbType, Object value) {
		if (null == value) {
			return null;
		}
		if (Types.VARCHAR != dbType && Types.NVARCHAR != dbType && Types.CHAR != dbType) {
			// 避免long转double导致精度缺失
			if (value instanceof String) {
				return Long.parseLong(((String) value));
			} else if (value instanceof Number) {
				return ((Number) value).longValue();
			} else {
				return Long.parseLong(value.toString());
			}
		} else {
			return value;
		}
	}

	/**
	 * An empty url list means the export was suspended, so no file is uploaded and no download
	 * link is given.
	 */
	private void exportDatas() throws Exception {
		Map<Object, List<Map<String,Object>>> attachArr = new HashMap<>();
		File saveDir = context.getSaveDir();

		List<String> urlList = this.splitBatchWriteToExcel(allPkIds, attachArr);

		if (CollectionUtils.isEmpty(urlList)) {
			return;
		}

		// Picture and attachment zips are appended to the list. When any are present, getFinalUrl
		// receives several files and zips the whole save dir.
		this.addPictureAndAttZip(urlList, saveDir);

		String url = getFinalUrl(this.exporter, this.getMainType(), urlList, this.exportEventArgs.getFileName());
		getExportProgress().feedbackProgress(total, total);

		this.parseDownloadUrl(url);
	}

	/**
	 * 本地工具导出依赖zip包含附件面板和图片文件，此处方法提供导出图片和附件文件时upload的zip文件
	 * 注意：批量下载接口会向 urlList 添加 图片zip、附件zip
	 * @param fileList  excel文件URL
	 * @param saveDir   excel导出目录
	 */
	private void addPictureAndAttZip(List<String> fileList, File saveDir) {

		// The picture zip is built only when picture export is on and the context's picture map is
		// non-empty. The bill's display name is passed for naming.
		if (isExportPictureProp() && MapUtils.isNotEmpty(context.getExportPictureMessageMap())) {
			String pictureZipUrl = ExportZipMaker.batchDownloadPictureOrAtt(FileTypeEnum.IMAGE,
					context.getExportPictureMessageMap(), getMainType().getDisplayName().getLocaleValue(), saveDir, null);
			fileList.add(pictureZipUrl);
		}

		if (isExportAttAndPanelProp() && MapUtils.isNotEmpty(context.getExportAttMessageMap())) {
			String attZipUrl = ExportZipMaker.batchDownloadPictureOrAtt(FileTypeEnum.ATTACHMENT,
					context.getExportAttMessageMap(), getMainType().getDisplayName().getLocaleValue(), saveDir,
					context.getAttZipFileName());
			fileList.add(attZipUrl);
		}
	}

	private List<String> splitBatchWriteToExcel(final List<Object> allPkIds, Map<Object, List<Map<String,Object>>> attachArr) throws Exception { // 记录写入文档
		int complete = 0;
		// 分录从第四行开始(前三行是表头、平台参数、序号)
		context.setExcelWriteRow(isExptType() ? 1 : 4);
		// The converter is created once per run and keeps attachArr, which loadAttachment fills
		// batch by batch, so each bill's rows can use its attachment list.
		this.initExportDataConvert(attachArr);
		// Same 1000-key batching as the CSV path: clearing the subList view drains allPkIds and
		// ends the loop.
		while (allPkIds.size() > 0) {

			List<Object> curBatchPks = allPkIds.subList(0, Math.min(allPkIds.size(), 1000));
			// On suspension an empty list is returned, so files already flushed by earlier splits
			// are not uploaded; they are deleted with the local folder.
			if (getExportSuspendAppCache().get(getExportSuspendCacheKey(), String.class) != null) {
				getExportSuspendAppCache().remove(getExportSuspendCacheKey());
				FileUtils.deleteQuietly(getSaveDir());
				return new ArrayList<>();
			}
			List<DynamicObject> objs = this.load(curBatchPks);
			if (context.getExportAttPropAndPanel() && context.getAttachmentPanelS().size() > 0) {
				this.loadAttachment(objs, attachArr, context.getAttachmentPanelS());
				context.getAttachArr().putAll(attachArr);
			}
			this.toExcelByLocalTool(objs);
			Thread.sleep(0L);
			complete += curBatchPks.size();
			exportLogObj.set("complete", complete);
			boolean isDataCompletedButFileOrPicNot = (isExportAttAndPanelProp || isExportPictureProp)
					&& complete == total;
			getExportProgress().feedbackProgress(total, isDataCompletedButFileOrPicNot ? complete - 1 : complete);
			curBatchPks.clear();
		}
		// After the last batch the hidden sensitive-field sheet is added and the current workbook
		// is written to the save dir. Its path then joins any files produced by earlier splits.
		this.creatSensitiveFieldsSheet();
		String fileUrl = exporter.flushToLocal(getListPluginProxy(), exportEventArgs, context.getSaveDir());
		context.getFileUrlList().add(fileUrl);
		exporter.clear();
		return context.getFileUrlList();
	}

	/**
	 * 计算单据导出到excel需要的行数（取各分录行数与子分录行数之和的最大值）
	 */
	private int computeNeedExcelRows(BillEntityType subMainType, DynamicObject dynamicObject) {
		// Sorts the trimmed type's entities. Sub-entries whose parent is an entry are grouped
		// under that entry. Every other non-main entity counts as a first-level entry with no
		// children.
		Map<String, EntityType> allEntities = subMainType.getAllEntities();
		Map<EntryType, List<SubEntryType>> entryTypeMap = new HashMap<>();
		for (EntityType entityType : allEntities.values()) {
			if (entityType instanceof SubEntryType && entityType.getParent() instanceof EntryType) {// 二级单据的分录类型
				entryTypeMap.computeIfAbsent((EntryType) entityType.getParent(), i -> new ArrayList<>())
						.add((SubEntryType) entityType);
			} else if (!(entityType instanceof SubEntryType) && !(entityType instanceof MainEntityType)) {// 一级单据的分录类型
				entryTypeMap.putIfAbsent((EntryType) entityType, new ArrayList<>());
			}
		}
		// Starts at 1, so a bill without entry rows still takes one line. Example: entry A has 3
		// rows whose largest sub-entry collections have 2, 0 and 1 rows; each counts as at least
		// 1, giving 2 + 1 + 1 = 4. Entry B has 5 rows and no sub-entries. The bill then needs
		// max(1, 3, 4, 5) = 5 rows.
		int entryRowCount = 1;
		for (Map.Entry<EntryType, List<SubEntryType>> entryType : entryTypeMap.entrySet()) {
			String entryName = entryType.getKey().getName();
			DynamicObjectCollection entryDynamicObjectCollection = dynamicObject
					.getDynamicObjectCollection(entryName);

			if (entryDynamicObjectCollection.size() > entryRowCount) {
				entryRowCount = entryDynamicObjectCollection.size();
			}
			if (entryType.getValue().size() == 0) {
				continue;
			}
			int maxSubEntrySumTmp = 0;
			for (DynamicObject entryDyn : entryDynamicObjectCollection) {
				int maxSubEntry = 1;// 子分录最大行数
				for (SubEntryType subEntryType : entryType.getValue()) {
					DynamicObjectCollection subEntryDyns = entryDyn
							.getDynamicObjectCollection(subEntryType.getName());
					if (subEntryDyns.size() > maxSubEntry) {
						maxSubEntry = subEntryDyns.size();
					}
				}
				maxSubEntrySumTmp += maxSubEntry;
			}
			if (maxSubEntrySumTmp > entryRowCount) {
				entryRowCount = maxSubEntrySumTmp;
			}

		}

		return entryRowCount;
	}

	/**
	 * Writes each sensitive field key into column 0 of a new sheet, one per row, then hides the
	 * sheet; export-template exports skip it. A window size of -1 keeps all rows of this sheet in
	 * memory instead of flushing them.
	 */
	private void creatSensitiveFieldsSheet() {
		if (this.isExptType()) {
			return;
		}
		SXSSFSheet sensitiveSheet = exporter.wb.createSheet("sensitive_fields_sheet");
		sensitiveSheet.setRandomAccessWindowSize(-1);
		Set<String> sensitiveFields = context.getSensitiveFields();
		int index = 0;
		for (String sensitiveField : sensitiveFields) {
			SXSSFRow row = sensitiveSheet.createRow(index);
			SXSSFCell cell = row.createCell(0);
			cell.setCellValue(sensitiveField);
			index++;
		}
		int sheetIndex = exporter.wb.getSheetIndex("sensitive_fields_sheet");
		if (sheetIndex >= 0) {
			exporter.wb.setSheetHidden(sheetIndex, true);
		}
	}

	/**
	 * Returns the user's field control rules for the form, or null when the app id is blank or the
	 * service returns no rules, so callers only need to test for null.
	 */
	private FieldControlRules getFieldControlRules(String appId, String formId) {
		long userId = Long.parseLong(RequestContext.get().getUserId());
        if (StringUtils.isBlank(appId)) {
            return null;
        }
		PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
		FieldControlRules fieldControlRules = permissionService.getFieldControlRules(userId, appId, formId);
        if (fieldControlRules != null && fieldControlRules.getFieldControlRuleDtos() != null && !fieldControlRules.getFieldControlRuleDtos().isEmpty()) {
            return fieldControlRules;
		}
		return null;
	}


	/**
	 * Sums the rows each bill needs and stops at the first bill where the running sum plus the
	 * current write row reaches ExportFileInfo.maxFileRowSize. Bills before it go to the current
	 * file; the rest go to a new file through a recursive call. Example: write row 4, bills of 3,
	 * 5 and 2 rows, and a limit of 14. After the third bill 10 + 4 >= 14, so two bills stay and
	 * one moves on. A bill needing more rows than the limit by itself is not added to the sum.
	 */
	private void toExcelByLocalTool(List<DynamicObject> objs) {
		int currentBatchRowCount = 0;
		boolean needNewFile = false;
		int splitIndex = 0;
		List<DynamicObject> nextBatch = new ArrayList<>(1);
		// 根据objs中的每个dynamicObject信息、subMainType等信息，计算出一共需要多少行数据
		Date beginTime = new Date();
		for (int i = 0; i < objs.size(); ++i) {
			DynamicObject dynamicObject = objs.get(i);
			int billRowCount = this.computeNeedExcelRows(subMainType, dynamicObject);
			if (billRowCount <= ExportFileInfo.maxFileRowSize) {
				currentBatchRowCount += billRowCount;
				// 本批次行数加上已写入行数达到单文件最大行数时，从当前单据切分到新文件
				// (not before the first bill of a file holding no bill yet: a new file would not fit it either)
				if (currentBatchRowCount + context.getExcelWriteRow() >= ExportFileInfo.maxFileRowSize
						&& (i > 0 || context.getExcelWriteRow() > (isExptType() ? 1 : 4))) {
					log.info("ExportDataTask : needSplitFile currentBatch row is " + currentBatchRowCount
							+ "current excel Row is" + context.getExcelWriteRow() + "current index is " + i
							+ " billRowCount is" + billRowCount);
					needNewFile = true;
					splitIndex = i;
					break;
				}
			}
		}

		// 先切分数据，再导出，保证在一个批次里
		if (needNewFile) {
			log.info("ExportDataTask splitFile index" + splitIndex + "objs size" + objs.size());
			nextBatch = new ArrayList<>(objs.subList(splitIndex, objs.size()));
			objs = new ArrayList<>(objs.subList(0, splitIndex));
		}
		// The converter writes from the current row and returns how many rows it used, which moves
		// the write row forward for the next batch.
		int rowCount = exportDataConvert.export(objs.toArray(new DynamicObject[0]), context.getExcelWriteRow());
		context.setExcelWriteRow(context.getExcelWriteRow() + rowCount);
		// A bill too long for the file went on in a new workbook (ExportDataConvert.startNewFile): the
		// full one is flushed and the new one written on.
		if (context.getExcelWriter() != exporter) {
			this.creatSensitiveFieldsSheet();
			context.getFileUrlList().add(exporter.flushToLocal(getListPluginProxy(), exportEventArgs, context.getSaveDir()));
			exporter = (ListDataExporter) context.getExcelWriter();
		}
		exportTimer.addTimeByLocalTool(beginTime);
		// 准备进入下一批次循环，清空本批次数据
		objs.clear();
		// Before switching files, the sensitive sheet is added and the finished workbook is
		// flushed to the save dir. A new file is then started, the write row is reset to 1 or 4,
		// and the remaining bills are written into it, possibly splitting again.
		if (needNewFile) {
			this.creatSensitiveFieldsSheet();
			exporter.clear();
			String fileUrl = exporter.flushToLocal(getListPluginProxy(), exportEventArgs, context.getSaveDir());

			context.getFileUrlList().add(fileUrl);
			// 在写入新的文件
			this.initListDataExporter();

			context.setExcelWriteRow(isExptType() ? 1 : 4);
			toExcelByLocalTool(nextBatch);
		}

	}


	/**
	 * Asks the converter to start a new file, then re-reads the writer from the context so that
	 * this.exporter refers to whichever writer the context now holds.
	 */
	private void initListDataExporter() {
		exportDataConvert.startNewFile();
        this.exporter = (ListDataExporter) context.getExcelWriter();

    }

	/**
	 * Binds the Excel converter to the shared context, the progress, the key total and the
	 * attachment map that loadAttachment fills.
	 */
	private void initExportDataConvert(Map<Object, List<Map<String,Object>>> attachArr) {
        this.exportDataConvert = new ExportDataConvert(context,ExportFileType.Excel);
		this.exportDataConvert.setExportProgress(exportProgress);
		this.exportDataConvert.setTotal(total);
		this.exportDataConvert.setAttachArr(attachArr);
	}

	/**
	 * 导出为csv
	 * 
	 * @param objs 单据数据
	 * @param rowIndex 当前行索引
	 * @return
	 */
	private int toCsvFile(List<DynamicObject> objs, int rowIndex) {

		// Creates the CSV converter only on the first call, so all batches append to one CSV,
		// while the event's file name is set on the context each time. Returns rowIndex plus the
		// rows written; for example, 1 plus 1500 gives 1501.
		Date beginTime = new Date();
		context.setFileName(exportEventArgs.getFileName());
		if (this.exportDataConvert == null) {
			this.exportDataConvert = new ExportDataConvert(this.context,ExportFileType.CsvFile);
		}
		this.exportDataConvert.setExportProgress(this.exportProgress);
		this.exportDataConvert.setTotal(total);

		int currRowIndex = rowIndex;
		int rowCount = this.exportDataConvert.export(objs.toArray(new DynamicObject[0]), currRowIndex);// csv
		exportTimer.addTimeByLocalTool(beginTime);
		// 准备进入下一批次循环，清空本批次数据
		objs.clear();

        return currRowIndex + rowCount;
	}

	private void parseDownloadUrl(String fileUrl) {
		boolean checkFilePermission = ServiceFactory.getService(IAttachmentService.class).checkFilePermission();
		String attachId;
		String entityNum = this.context.getMainEntityType().getName();
		String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
		if (checkFilePermission) {
			String logEntityNum = "bos_exportlog";
			Object logPkId = this.context.getLogId();

			String fileType ="";
			String permissionItemId = this.getParams().get("PermissionItemId") == null ? null : this.getParams().get("PermissionItemId").toString();
			attachId = PermissionParam.genAttacId(appId, entityNum,
					logEntityNum, logPkId,
					fileType, permissionItemId);

		} else {
			attachId = context.getLogId() + "@bos_exportlog";
			attachId = Base64.getEncoder().encodeToString(attachId.getBytes(StandardCharsets.UTF_8));
		}

		// 转换为附件完整路径
		fileUrl = UrlService.getAttachmentFullUrl(fileUrl);
		// 拼接下载地址
		String downloadUrl = UrlService.getDomainContextUrl() + "/attachment/download.do?attachId=";
		downloadUrl = downloadUrl + attachId + "&fId=" + getEntityNumber() + "&appId=" + appId;

		// For a bill view export, the bill number is added to the link when the bill's data has
		// that property.
		if (context.isBillViewExport()) {
			DynamicObject dataEntity = getParentView().getModel().getDataEntity();
			BillEntityType dataEntityType = this.getBillEntitytype(true);
			if (dataEntity.containsProperty(dataEntityType.getBillNo())) {
				downloadUrl = downloadUrl + "&billNo=" + getParentView().getModel().getValue(getMainType().getBillNo());
			}
		}

		Object encryptPassword = this.getParams().get("password");
		if (StringUtils.isNotBlank(encryptPassword)) {
			downloadUrl = downloadUrl + "&password=" + URLEncoder.encode(encryptPassword.toString(), StandardCharsets.UTF_8);
		}

		// The client receives the full download link and the file name, while the log stores the
		// attachment URL itself.
		this.getExportProgress().feedbackFileUrl(downloadUrl);
		getExportProgress().feedbackFileName(exportEventArgs.getFileName());
		exportLogObj.set("downloadurl", fileUrl);
	}

	/**
	 *
	 * @param objs  本地工具导出时，每一个单据会导出数据行和附件面板行，需要先知道全部的单据主键信息
	 * @param attachArr 数据传输对象
	 * @param attachmentPanelS 单据需要查询附件的面板标识
	 */
	private void loadAttachment(List<DynamicObject> objs, Map<Object, List<Map<String,Object>>> attachArr, Set<String> attachmentPanelS) {

		// Converts each bill key with safeConvert and asks the attachment service which of them
		// have attachments. Each panel is then queried only for the keys the service returned, so
		// bills without files cost no panel query.
		List<Object> pkIds = new ArrayList<>(10);

		for (DynamicObject obj : objs) {
			int dbType = obj.getDataEntityType().getPrimaryKey().getDbType();
			Object pkValue = safeConvert(dbType, obj.getPkValue());
			pkIds.add(pkValue);
		}
		IAttachmentModelProxy attachmentModel = ServiceFactory.getService(IAttachmentModelProxy.class);
		Set<Object> attachPkIds = attachmentModel.filterExistAttachmentByExport(
				this.subMainType.getName(), new HashSet<>(pkIds));
		// 仅保留存在附件的单据主键
		pkIds.removeIf(pk -> !attachPkIds.contains(pk.toString()));
		Object[] attachPkIdsArr = attachPkIds.toArray(new Object[0]);
		for (String attachmentPanel : attachmentPanelS) {
			Map<String, List<Map<String,Object>>> attachments = AttachmentServiceHelper.getAttachmentsByExport(
					this.subMainType.getName(), attachPkIdsArr, attachmentPanel);

			// 同一单据已有附件时追加，否则新建附件列表
			for (Map.Entry<String, List<Map<String,Object>>> attachInfo : attachments.entrySet()) {
				String pkId = attachInfo.getKey();
				List<Map<String,Object>>attach = attachInfo.getValue();
						// Results are merged per key, so a bill with files in two panels ends up
						// with one combined list. The keys are the strings returned by the
						// attachment helper.
						if (attachArr.containsKey(pkId)) {
					attachArr.get(pkId).addAll(attach);
						} else {
							attachArr.put(pkId, new ArrayList<>(attach));
						}
					}

		}
	}

	/**
	 * 导出数据
	 *
	 * @return 单据id
	 */
	protected List<Object> getAllPkIds() {
		Date beginTime = new Date();
		BillList billList = getBillList();
		// 【卡片导出】
		if (this.context != null && this.context.isBillViewExport()) {
			List<Object> pkIdList = new ArrayList<>();
			// 卡片下导出，不走查询接口，直接读取内存pk
			pkIdList.add(getParentView().getModel().getValue("id"));
			return pkIdList;
		}

		FilterContainer filterContainer = getFilterContainer();
		// 刷新过滤条件
		if (filterContainer != null) {
			filterContainer.refresh();
		}

		IListModel listModel = ((IListView) getParentView()).getListModel();
		// Key fields are forced on and the list's own columns are copied, so the builder reflects
		// what the list shows.
		listModel.setNeedKeyFields(true);
		listModel.setListFields(billList.getListFields());
		IListDataProvider provider = listModel.getProvider();
		FilterParameter filterParameter = billList.generalFilterParameter();
		// 列表provider是否注册了动态字段
		boolean isRegisterProperty = isRegisterProperty(provider);
		// The builder is created at row 0 with a size of 1; only its entity type, filters and
		// order are used here, since keys are fetched separately. The last argument is true only
		// for a custom ListDataProvider that has not registered dynamic fields.
		QueryBuilder qb = QueryBuilderFactory.createQueryBuilder(provider, 0, 1,
				provider.isCustomListDataProvider() && provider instanceof ListDataProvider && !isRegisterProperty);
		qb.setFilters(filterParameter.getQFilters().toArray(new QFilter[0]));
		if (StringUtils.isNotBlank(filterParameter.getOrderBy())) {
			qb.setOrderBys(filterParameter.getOrderBy());
		}
		Set<String> selectFields = this.getListSelectColumns();
		// Plugins may change the select fields, order and filters here. The returned event is kept
		// in beforeQueryEventArgs because buildExportSubType reads its select fields later.
		beforeQueryEventArgs = fireBeforeQueryEvent(selectFields, qb.getOrderBys(), qb.getFilters());
		// 需要进行orderby检测
		String orderBy = beforeQueryEventArgs.getOrderBys();
		if (orderBy != null && Objects.equals(orderBy.trim(), ",")) {
			orderBy = " ";
		}

		// 读取导出数据量上限
		Map<String, String> customParameterFromCache = SystemParamServiceHelper
				.loadCustomParameterFromCache(new CustomParam());
		// Upper bound on the number of keys returned; a missing or non-numeric parameter means
		// 10000000.
		String maxExportDataSize = customParameterFromCache.get("EXPORT_MAX_EXPORT_DATA_SIZE");
		if (!StringUtils.isNumeric(maxExportDataSize)) {
			maxExportDataSize = String.valueOf(10000000);
		}

		// 有勾选数据时，只查询勾选的数据
		Object[] selectIdsArr = billList.getSelectedRows().getPrimaryKeyValues();
		boolean hasSelected = selectIdsArr != null && selectIdsArr.length != 0;
		QFilter[] filters = beforeQueryEventArgs.getFilters();
		// With rows ticked, an "in" filter on the primary key is added to the plugin-adjusted
		// filters, so only ticked rows that still match are queried.
		if (hasSelected) {
			List<QFilter> qFilterList = Arrays.stream(filters).collect(Collectors.toList());
			String id = getMainType().getPrimaryKey().getName();
			qFilterList.add(new QFilter(id, "in", selectIdsArr));
			filters = qFilterList.toArray(new QFilter[0]);
		}

		List<Object> listPkIds;
		// The key query runs inside the list's archive and route mapping, which is closed as soon
		// as the query returns.
		try (ArchiveRoute mr = ArchiveRoute.mapRoute(billList.getContext().getRouteKey(),
				billList.getContext().getArchiveKey())) {
			listPkIds = QueryServiceHelper.queryPrimaryKeys("export", qb.getEntityType(), filters, orderBy,
					Integer.parseInt(maxExportDataSize));
		}
		// 不允许导出全部数据时
		if (!impExpAcl.checkIsExportAll(billList, getEntityNumber(), getParentView().getPageCache(), selectIdsArr,
				listPkIds)) {
			if (hasSelected) {
				// An entry-detail list ticks a bill once per entry row, so each bill is kept once.
				List<Object> selectedIds = new ArrayList<>(new LinkedHashSet<>(Arrays.asList(selectIdsArr)));
				// 将selectedIds按照listPkIds的顺序排序
				selectedIds.sort((o1, o2) -> {
					int io1 = listPkIds.indexOf(o1);
					int io2 = listPkIds.indexOf(o2);
					if (io1 != -1) {
						io1 = selectedIds.size() - io1;
					}
					if (io2 != -1) {
						io2 = selectedIds.size() - io2;
					}
					return io2 - io1;
				});
				return selectedIds;
			} else {
				// 未勾选数据且非默认全部导出时，导出为空
				if (!isDefaultExportListAll()) {
					return new ArrayList<>(0);
				}
			}
		}
		exportTimer.addTimeGetAllPKIds(beginTime);
		// Duplicates are removed keeping the first occurrence, so [5, 3, 5, 7] becomes [5, 3, 7].
		// The same list object is refilled and returned.
		Set<Object> set = new LinkedHashSet<>(listPkIds);
		listPkIds.clear();
		listPkIds.addAll(set);
		return listPkIds;
	}

	private <T> void reorderByReference(List<T> targetList, List<T> referenceList) {
		// 创建参考列表的索引映射
		Map<T, Integer> positionMap = new HashMap<>(referenceList.size());
		for (int i = 0; i < referenceList.size(); i++) {
			positionMap.put(referenceList.get(i), i);
		}
		// 使用自定义Comparator进行排序
		targetList.sort(Comparator.comparingInt(positionMap::get));
	}

	/**
	 * 通过反射获取provider的成员变量isRegisterProperty，表示是否注册动态字段
	 * @param provider 列表provider
	 * @return
	 */
	protected boolean isRegisterProperty(IListDataProvider provider) {
		// Reads the provider's isRegisterProperty field by reflection. If the field cannot be read
		// or is not a Boolean, the answer is false.
		Object isRegisterPropertyObj = null;
		try {
			isRegisterPropertyObj = ReflectUtil.getField(provider, "isRegisterProperty");
		} catch (BuildException e ) {
			log.info("[ExportDataTask：反射获取列标控件probider#isRegisterProperty属性失败]");
		}
		if(isRegisterPropertyObj instanceof Boolean) {
			return (boolean) isRegisterPropertyObj;
		}
		return false;
	}

	/**
	 * 数据层次有3层且分录层存在子分录时的计算分路行数
	 *
	 * @param subMainType     单据子类型
	 * @param subPkIds        当前批次的主键
	 * @param key             一级entryEntity(map的key)
	 * @param value           二级entryEntity(map的value)
	 * @param entryRowCount   存放返回结果(需要的行数)
	 * @param isLongPKType    是否是长整型，单据使用的数据库类型
	 * @param mainEntityPkAlias 主实体单据id的表列名
	 */
	private void countEntryRowWithMulSubEntry(BillEntityType subMainType, List<Object> subPkIds, EntryType key,
			List<SubEntryType> value, Map<Object, Integer> entryRowCount, boolean isLongPKType,
			String mainEntityPkAlias) {
		// 拿到sql中的分录表，子分录、主分录单据id、分录id过滤条件的别名
		StringBuilder sqlBuilder = new StringBuilder();
		String entryPkAlias = key.getPrimaryKey().getAlias();
		String entryAlias = key.getAlias();
		// SELECT mainEntityIdAlias
		sqlBuilder.append("SELECT ").append(mainEntityPkAlias).append(',');
		for (int i = 0; i < value.size(); ++i) {
			String subEntryAlias = value.get(i).getAlias();
			// SUM((CASE WHEN count1 = 0 THEN 1 ELSE count1 end))
			sqlBuilder.append(" SUM((CASE WHEN count").append(i).append(" = 0 THEN 1 ELSE count")
					.append(i).append(" end)) as ").append(subEntryAlias).append("_sum,");
		}
		sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
		sqlBuilder.append(" FROM (SELECT a.").append(mainEntityPkAlias).append(',');
		for (int i = 0; i < value.size(); ++i) {
			// , (SELECT COUNT(b.fentryid) FROM t_pur_order_entry_s b where
			// b.fentryid = a.fentryid) as count0
			String subEntryAlias = value.get(i).getAlias();
			sqlBuilder.append("(SELECT COUNT(b.").append(entryPkAlias).append(") FROM ").append(subEntryAlias)
					.append(" b where b.").append(entryPkAlias).append(" = a.").append(entryPkAlias)
					.append(") as count").append(i).append(',');
		}
		sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
		sqlBuilder.append(" FROM ").append(entryAlias).append(" a");
		// WHERE a.mainEntityIdAlias in ? GROUP BY mainEntityIdAlias)t GROUP BY
		// mainEntityIdAlias
		sqlBuilder.append(" WHERE a.").append(mainEntityPkAlias).append(" in(? ");

		List<SqlParameter> params = new ArrayList<>();
		// 主键以参数占位符传入
		params.add(new SqlParameter(":FID0", isLongPKType ? Types.BIGINT : Types.VARCHAR, subPkIds.get(0)));
		for (int i = 1; i < subPkIds.size(); ++i) {
			sqlBuilder.append(',').append("?");
			params.add(new SqlParameter(":FID0" + String.valueOf(i), isLongPKType ? Types.BIGINT : Types.VARCHAR,
					subPkIds.get(i)));
		}
		sqlBuilder.append("))t");
		sqlBuilder.append(" GROUP BY ").append(mainEntityPkAlias);
		// 结果列数为子分录数量加主键列
		Map<Object, Integer> rowCounts = this.execSqlForCountRow(subPkIds, subMainType.getDBRouteKey(), params,
				isLongPKType, sqlBuilder, value.size() + 1);
		// 更新批次entryRowCount这一分录的最大值
		this.reBuildMapValue(entryRowCount, rowCounts);

	}

	private void countRowCountWithOneSubEntry(BillEntityType subMainType, List<Object> subPkIds, EntryType key,
			List<SubEntryType> value, Map<Object, Integer> entryRowCount, boolean isLongPKType,
			String mainEntityPkAlias) {
		// 拿到sql中的分录表，子分录、主分录单据id、分录id过滤条件的别名
		StringBuilder sqlBuilder = new StringBuilder();
		String entryPkAlias = key.getPrimaryKey().getAlias();
		String subEntryAlias = value.get(0).getAlias();
		value.get(0).getPrimaryKey().getAlias();
		String entryAlias = key.getAlias();

		// SELECT a.mainEntityIdAlias, count(1) FROM t_pur_order_entry a LEFT JOIN t_pur_order_entry_s b ON a.fentryid =
		// b.fentryid WHERE a.mainEntityIdAlias in () GROUP BY fid
		sqlBuilder.append("SELECT a.").append(mainEntityPkAlias).append(',');

		sqlBuilder.append("count(1)").append(' ');
		sqlBuilder.append("FROM  ").append(entryAlias).append(" a LEFT JOIN ");

		sqlBuilder.append(subEntryAlias).append(" b ON a.").append(entryPkAlias).append(" = b.").append(entryPkAlias)
				.append(' ');
		sqlBuilder.append("WHERE a.");
		sqlBuilder.append(mainEntityPkAlias).append(" in (?");

		List<SqlParameter> params = new ArrayList<>();
		// 主键以参数占位符传入
		params.add(new SqlParameter(":FID0", isLongPKType ? Types.BIGINT : Types.VARCHAR, subPkIds.get(0)));
		for (int i = 1; i < subPkIds.size(); ++i) {
			sqlBuilder.append(',').append("?");
			params.add(new SqlParameter(":FID0" + String.valueOf(i), isLongPKType ? Types.BIGINT : Types.VARCHAR,
					subPkIds.get(i)));
		}
		sqlBuilder.append(')');
		sqlBuilder.append(" GROUP BY a.").append(mainEntityPkAlias);
		Map<Object, Integer> rowCounts = this.execSqlForCountRow(subPkIds, subMainType.getDBRouteKey(), params,
				isLongPKType, sqlBuilder, 2);
		// 更新批次entryRowCount这一分录的最大值
		this.reBuildMapValue(entryRowCount, rowCounts);

	}

	private void reBuildMapValue(Map<Object, Integer> entryRowCount, Map<Object, Integer> rowCounts) {

		rowCounts.forEach((k, v) -> {
			Integer oldCount = entryRowCount.get(k);
			if (oldCount == null || v > oldCount) {
				entryRowCount.put(k, v);
			}
		});
	}

	private int getCurrentBatchTotalRow(List<Object> subPkIds, Map<Object, Integer> billRowCounts) {
		int currentBatchTotalRow = 0;
		for (Object subPkId : subPkIds) {
			int billRowCount = billRowCounts.getOrDefault(subPkId, 1);
			if (billRowCount == 0) {
				billRowCount = 1;
			}
			currentBatchTotalRow += billRowCount;
		}
		return currentBatchTotalRow;
	}

	private ExportFileInfo createExportFileInfo(List<List<Object>> pkIdGroups, boolean bigBillComplete) {
		ExportFileInfo fileInfo = new ExportFileInfo();
		fileInfo.setPkIdGroups(pkIdGroups);
		fileInfo.setBigBillComplete(bigBillComplete);
		return fileInfo;
	}

	@Deprecated
	protected Map<Object, Integer> getEntryRowCount(List<Object> subPKIds, BillEntityType billEntityType,
			EntityType entryType, EntityType subEntityType) {
		Map<Object, Integer> rowCounts = new HashMap<>();
		return rowCounts;
	}


	private Map<Object, Integer> execSqlForCountRow(List<Object> subPKIds, String dbRouteKey,
			List<SqlParameter> params, boolean isLongPKType, StringBuilder sql, int reslutCount) {
		ResultSetHandler<Map<Object, Integer>> action = rs -> {
			Map<Object, Integer> rowCounts = new HashMap<>(subPKIds.size());
			while (rs.next()) {
				Integer subEntryRowCount = 0;
				Object id = null;
				for (int i = 1; i <= reslutCount; i++) {
					// 第一列的顺序为主键id
					if (i == 1) {
						id = isLongPKType ? rs.getLong(1) : rs.getString(1);
					} else {
						Integer rowCount = rs.getInt(i);
						if (rowCount > subEntryRowCount) {
							subEntryRowCount = rowCount;
						}
					}
				}
				rowCounts.put(id, subEntryRowCount);
			}
			return rowCounts;
		};
		String tableName = this.getMainType().getAlias();
		// 取单据主实体id的数据库列名
		String pkFieldName = this.getMainType().getPrimaryKey().getAlias();
		HintCondition condition = new HintCondition(pkFieldName, FilterType.in_range, subPKIds);
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet(tableName, condition)) {
			return DB.query(new DBRoute(dbRouteKey), sql.toString(), params.toArray(new SqlParameter[params.size()]),
					action);
		}
	}

	/**
	 * Needs exportLogObj and formator already set: the log pk becomes the context's log id, and
	 * the format supplies the date input formats. The entity type comes from the bill view model
	 * in card export and from the list otherwise. The billViewExport parameter must be present
	 * because it is unboxed directly.
	 */
	private ExportDataContext buildContext() {
		long templateId = this.getTemplateId();
		boolean fillParent = isFillParent();

		BillList billList = getBillList();
		boolean billViewExport = (boolean) getParams().get("billViewExport");
		BillEntityType mainEntityType = getBillEntitytype(billViewExport);

		String mainEntityDisplayName = mainEntityType.getDisplayName().toString();
		String readOriginalNumString = System
				.getProperty("import.readOriginalNum", Boolean.toString(false));
		Boolean readOriginalNum = Boolean.parseBoolean(readOriginalNumString);
		ExportDataContext expCtx = new ExportDataContext().setLogId(exportLogObj.getPkValue())
				.setMainEntityDisplayName(mainEntityDisplayName).setExptType(getExptType()).setBillList(billList)
				.setMainEntityType(mainEntityType).setOrderby("").setFillParent(fillParent).setTemplateId(templateId)
				.setListPageId(getParentView().getPageId()).setReadOriginalNum(readOriginalNum);

		// A local directory for data_excel_writer is created; getFinalUrl deletes its files and
		// the directory itself after the upload.
		File saveDir = FileHandlerUtil.createSaveDir("data_excel_writer");
		// 设置文件保存路径
		expCtx.setSaveDir(saveDir);

		expCtx.setBillViewExport(billViewExport);
		//设置是否导出图片标签、图片上传形式
		expCtx.setExportPictureProp(isExportPictureProp());
		expCtx.setExportPictureType(exportPictureNameType());
		//设置是否导出附件面板、附件上传形式
		this.isExportAttAndPanelProp();
		expCtx.setExportAttPropAndPanel(isExportAttAndPanelProp());
		expCtx.setExportAttType(exportAttNameType());
		// The attachment zip name is fixed here from the display name, and addPictureAndAttZip
		// passes it when building the attachment zip.
		expCtx.setAttZipFileName(ExportZipMaker.genAttZipFileName(getMainType().getDisplayName().getLocaleValue()));
		// 取出日期类型字段的输入格式
		Map<String, String> dateFieldFormatMapping = getExportFormat(formator);
		expCtx.setDateFieldFormatMapping(dateFieldFormatMapping);
		return expCtx;
	}

	/**
	 * 日期字段输入格式获取
	 * 
	 * @param formator
	 * @return
	 */
	private Map<String, String> getExportFormat(ExportWriterFormat formator) {
		// Walks the format tree depth first, mapping propName to InputFormat for every property
		// that has one. A child's entry overwrites a parent's for the same propName: root {date:
		// yyyy-MM-dd} with child {date: yyyyMMdd} gives {date: yyyyMMdd}.
		Map<String, String> dateFieldFormatMapping = new HashMap<>();
		for (Map<String, Object> prop : formator.properties.values()) {
			if (prop.containsKey("InputFormat")) {
				dateFieldFormatMapping.put((String) prop.get("propName"), prop.get("InputFormat").toString());
			}
		}
		if (formator.next != null) {
			for (int i = 0; i < formator.next.size(); ++i) {
				ExportWriterFormat nextformator = formator.next.get(i);
				dateFieldFormatMapping.putAll(getExportFormat(nextformator));
			}
		}
		return dateFieldFormatMapping;
	}

	private BillEntityType getBillEntitytype(boolean billViewExport) {
		BillEntityType billEntityType;
		if (billViewExport) {
			// 获取卡片下的相关数据(包括模板)
			billEntityType = (BillEntityType) getParentView().getModel().getDataEntityType();
		} else {
			// 获取列表下实体类型
			billEntityType = (BillEntityType) getBillList().getEntityType();
		}
		return billEntityType;
	}

	/**
	 * 生成导出日志对象
	 * 
	 * @return
	 */
	private DynamicObject buildExportLogObj() {
		// Creates an unsaved bos_exportlog record with billstatus C, exportstatus 0 and the
		// current user as creator. The bill number comes from the code rule service, and a new
		// global long id is assigned; execute saves the record in its finally block. The source
		// object link is set only when an entity number is known.
		DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
		DynamicObject obj = (DynamicObject) objType.createInstance();
		obj.set("bizobject", getListCaption());
		obj.set("billstatus", "C");
		obj.set("exportstatus", "0");
		obj.set("createtime", TimeServiceHelper.now());
		obj.set("creator", RequestContext.get().getUserId()); // 设置创建人
		obj.set("expttype", this.getExptType());
		obj.set("formid", this.getFormId());
		ICodeRuleService coderule = ServiceFactory.getService(ICodeRuleService.class);
		String billno = coderule.getNumber("bos_exportlog", obj, null);
		obj.set("billno", billno);
		obj.set("id", DBServiceHelper.genGlobalLongId());
		String entityNumber = this.getEntityNumber();
		if (StringUtils.isNotBlank(entityNumber)) {
			obj.set("sourceObj_id", entityNumber);
		}
		return obj;
	}

	/**
	 * Fetches the writer format JSON for the entity and template and keeps only the first element
	 * as the root; its next list holds the entry formats.
	 */
	private ExportWriterFormat loadExportFormat() {

		MetadataService metaService = ServiceFactory.getService(MetadataService.class);
		String formatJson = metaService.getExportWriter(getEntityNumber(), getTemplateId(), null, null);
		List<ExportWriterFormat> formats = JSONObject.parseArray(formatJson, ExportWriterFormat.class);
		return formats.get(0);
	}

	/**
	 * Starts from the format's field keys and adds the extra fields needed to format them. These
	 * are both currency fields of an exchange rate when precision control is on, the controlling
	 * field of a decimal, the _tag companion of large text, and the main org field. A HashSet
	 * removes duplicates, so order is not kept.
	 */
	protected Set<String> getListSelectColumns() {

		BillEntityType mainType = this.getMainType();
		List<String> list = getListFields();

		Set<String> selectFields = new HashSet<>(list);
		// 汇率精度、数值精度、富文本标记
		for (String fieldKey : list) {
			IDataEntityProperty prop = mainType.getAllFields().get(fieldKey);
			if (prop instanceof ExchangeRateProp) {
				if (ExRateConfigUtil.isEnableExRatePrecisionControl()) {
					selectFields.add(((ExchangeRateProp) prop).getOriginalCurrencyFieldKey());
					selectFields.add(((ExchangeRateProp) prop).getTargetCurrencyFieldKey());
				}
			} else if (prop instanceof DecimalProp) {
				String controlPropName = ((DecimalProp) prop).getControlPropName();
				if (StringUtils.isNotBlank(controlPropName)) {
					selectFields.add(controlPropName);
				}
			} else if (prop instanceof LargeTextProp) {
				selectFields.add(fieldKey + "_tag");
			}
		}
		// 加入主组织字段
		String mainOrgKey = mainType.getMainOrg();
		if (StringUtils.isNotBlank(mainOrgKey)) {
			selectFields.add(mainOrgKey);
		}
		return selectFields;
	}

	/**
	 * Collects the field keys from the root format into a new list; formator must already be
	 * loaded.
	 */
	protected List<String> getListFields() {

		return this.formator.listFields(new ArrayList<>());
	}

	/**
	 * 根据导出字段构建单据子实体类型
	 * 
	 * @return
	 */
	private BillEntityType buildExportSubType() {
		// 去除重复字段，使用HashSet
		Set<String> selectFields = new HashSet<>(16);
		String[] fields;
		// List export takes the fields as possibly changed by the before-query plugins, while card
		// export recomputes them. Blank entries are dropped.
		if (context.isBillViewExport()) {
			// 卡片下导出
			fields = getListSelectColumns().toArray(new String[0]);
		} else {
			fields = StringUtils.split(beforeQueryEventArgs.getSelectFields(), ",");
		}

		for (String field : fields) {
			if (StringUtils.isNotBlank(field)) {
				selectFields.add(field);
			}
		}
		// When pictures or attachments are named by bill number (type 1), the bill number field is
		// added so it is loaded even if it is not exported.
		if ((isExportPictureProp() && exportPictureNameType() == 1) || (isExportAttAndPanelProp() && exportAttNameType() == 1)){
			selectFields.add(mainType.getBillNo());
		}

		// The sub type holds only these fields, so load reads just what the export needs.
		return (BillEntityType) this.mainType.getSubEntityType(selectFields);
	}

	/**
	 * Builds the localized export-data prefix plus the template name, or the entity name when
	 * there is no template, plus _MMddHHmmss. It then strips punctuation, and for Chinese locales
	 * spaces as well. If the name reaches 250 bytes or the resulting URL would exceed 255
	 * characters, the entity number replaces the name, and for Chinese locales spaces become
	 * underscores instead of being removed.
	 */
	private String genListDataExportFileName() {
		long templateId = getTemplateId();
		DynamicObject templateData = templateId > 0
				? BusinessDataServiceHelper.loadSingleFromCache(templateId, "bos_importtemplate") : null;
		String fileName = ResManager.loadKDString("导出数据_", "ExportDataTask_5", BOS_EXPORT);
		if (templateData != null) {
			fileName += templateData.getLocaleString("name");
		} else {
			Object entityName = this.getParams().get(ExportDataTask.CUSTPARAM_ENTITYNAME);
			if (entityName != null) {
				fileName += entityName;
			}
		}

		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		String nowDateFormat = format.format(now);

		fileName = fileName + String.format("_%s", nowDateFormat);
		if (RequestContext.get().getLang() == Lang.zh_CN
				|| RequestContext.get().getLang() == Lang.zh_TW) {
			fileName = BlankPattern.matcher(FileNamePattern.matcher(fileName).replaceAll("")).replaceAll("");
		} else {
			fileName = FileNamePattern.matcher(fileName).replaceAll("");
		}
		// getBytes uses the platform charset, so multi-byte characters count as several bytes
		// toward the 250 limit.
		int length = fileName.getBytes().length;
		int urlLength = calculateExportFileUrlLength(fileName);
        if (length >= 250 || urlLength > 255) {
            fileName = ResManager.loadKDString("导出数据_", "ExportDataTask_5", BOS_EXPORT);
            Object entityNumber = this.getParams().get(ExportDataTask.CUSTPARAM_ENTITYNUMBER);
            if (entityNumber != null) {
				fileName += entityNumber;
            }
			fileName = fileName + String.format("_%s", nowDateFormat);
            if (RequestContext.get().getLang() == Lang.zh_CN || RequestContext.get().getLang() == Lang.zh_TW) {
				fileName = BlankPattern.matcher(FileNamePattern.matcher(fileName).replaceAll("")).replaceAll("_");
            } else {
				fileName = FileNamePattern.matcher(fileName).replaceAll("");
			}
		}

		return fileName;
	}

	/**
	 * Estimates the stored file's URL by building an export file name from the tenant, account,
	 * app and entity plus a random short id, then adds 5 for the .xlsx extension.
	 */
	protected int calculateExportFileUrlLength(String fileName) {
		RequestContext ctx = RequestContext.getOrCreate();
		BillEntityType listEntityType = this.getMainType();
		String exportFileName = FileNameUtils.getExportFileName(ctx.getTenantId(), ctx.getAccountId(),
				listEntityType.getAppId(), listEntityType.getName()
						+ Uuid8.generateShortUuid(), fileName);
		// 附件完整地址长度（含扩展名）
		return UrlService.getAttachmentFullUrl(exportFileName).length() + ".xlsx".length();
	}

	/**
	 * Loads the bills through the trimmed sub type and returns them in the order of subPkIds,
	 * dropping keys that no longer load. A key that is not equal to the loaded pk value, for
	 * example of another type, is also dropped by the map lookup.
	 */
	private List<DynamicObject> load(List<Object> subPkIds) {
		DynamicObject[] arr = BusinessDataServiceHelper.load(subPkIds.toArray(), subMainType);
		List<DynamicObject> objs = new ArrayList<>(arr.length);
		Map<Object, DynamicObject> map = new HashMap<>(16);
		for (DynamicObject obj : arr) {
			map.put(obj.getPkValue(), obj);
		}
		for (Object id : subPkIds) {
			DynamicObject obj = map.get(id);
			if (obj == null) {
				continue;
			}
			objs.add(obj);
		}
		// 导出数据，加载数据后拦截器（有需求用拦截器重排序时可复写该事件方法）
		AbstractListViewPluginProxy proxy = getListPluginProxy();
		if (proxy != null) {
			// List plugins then see the batch and may replace it with their own order by setting
			// isCustomOrder. The call is recorded as an observation with a cost threshold of 5000
			// ms.
			AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(getParentView(), objs.toArray(new DynamicObject[0]));
			//业务观察点
			String formId = getFormId();
			Map<String, String> afterQueryLabels = new HashMap<>();
			afterQueryLabels.put("bizOpNumber", "bos_export_after_query");
			afterQueryLabels.put("formid", formId);

			try (ObserveRecord record = ObserveReporter.startRecord("bos", formId, "bos_export_after_query", new Date(), afterQueryLabels)) {
				proxy.fireAfterQueryOfExport(e);
				record.setDataCount(objs.size());
				record.setCostThreshold(5000L);  //业务触发监控大于5s的数据拉取操作
			}
			if (e.isCustomOrder()) {
				objs.clear();
				for (DynamicObject obj : e.getQueryValues()) {
					objs.add(obj);
				}
			}
		}
		return objs;
	}

	/**
	 * Passes the select fields as a comma-joined string. Without a list proxy, as in a bill view,
	 * the event is returned unchanged.
	 */
	private BeforeQueryOfExportEvent fireBeforeQueryEvent(Set<String> selectFields, String orderby, QFilter[] filters) {

		String selectfieldsStr = StringUtils.join(selectFields.toArray(), ",");
		BeforeQueryOfExportEvent e = new BeforeQueryOfExportEvent(getParentView(), selectfieldsStr, orderby, filters);
		AbstractListViewPluginProxy pluginProxy = this.getListPluginProxy();
		if (pluginProxy == null) {
			return e;
		}
		((ListViewPluginProxy) pluginProxy).fireBeforeQueryOfExport(e);
		return e;
	}

	/**
	 * Only a ListView has a list plugin proxy; for a bill view this returns null, and every plugin
	 * event is skipped.
	 */
	protected AbstractListViewPluginProxy getListPluginProxy() {
		IFormView view = this.getParentView();
		AbstractListViewPluginProxy pluginProxy = null;
		if (view instanceof ListView) {
			pluginProxy = (AbstractListViewPluginProxy) view.getService(FormViewPluginProxy.class);
		}

		return pluginProxy;
	}

	/**
	 * 上传最终文件（多个文件时先打成zip），并清理本地导出目录
	 */
	protected String getFinalUrl(ExcelWriter exporter, BillEntityType mainType, List<String> fileList, String fileName) {
		// With several files the whole save dir is zipped and the name gets .zip. With one file it
		// is uploaded directly with .xlsx, or with .csv when CSV is on and the export is by list
		// or of template type. The chosen name is written back to the export event, which
		// parseDownloadUrl reports to the client.
		FileInputStream fis = null;
		File file = null;
		File saveDir = getSaveDir();
		String url;
		if (fileList.size() > 1) {
			url = FileHandlerUtil.createZipForLocal(fileName, ".zip", saveDir, true);
			fileName = fileName + ".zip";
		} else {
			url = fileList.get(0);
			String suffix = ".xlsx";
			if (isExportCsv() && (getByList() || isExptType())) {
				suffix = ".csv";
			}
			fileName = fileName + suffix;
		}
		exportEventArgs.setFileName(fileName);
		String downloadUrl;
		try {
			file = new File(FilenameUtils.getFullPath(url), FilenameUtils.getName(url));
			fis = new FileInputStream(FilenameUtils.getFullPath(url).concat(FilenameUtils.getName(url)));
			downloadUrl = exporter.upload(mainType, fileName, fis);
		} catch (FileNotFoundException e) {
			log.error("[导出]上传最终压缩包异常 " + e);
			throw new KDException(e, new ErrorCode("", String.format(
					ResManager.loadKDString("上传导出文件异常", "ExportDataTask_10", BOS_EXPORT), e.getMessage())));
		} finally {
			// Cleanup always runs: the stream is closed, the uploaded file and every file in the
			// save dir are deleted, then the directory itself and, when there were several files,
			// the local zip.
			FileSecurityUtil.safeClose(fis);
			FileSecurityUtil.safeDeleteFileWithOutException(file);
			for (File dirFile : saveDir.listFiles()) {
				FileSecurityUtil.safeDeleteFile(dirFile);
			}
			FileSecurityUtil.safeDeleteFile(saveDir);
			if (fileList.size() > 1) {
				FileSecurityUtil.safeDeleteFile(new File(url));
			}
		}
		return downloadUrl;
	}

	/**
	 * 导出各阶段耗时统计
	 */
	class ExportTimer {
		/**
		 * Accumulates elapsed milliseconds per phase across batches; execute logs the totals at
		 * debug level when it finishes.
		 */
		private long timeByLocalTool;
		private long timeGetAllPKIds;
		private long timeSplitBatch;

		public ExportTimer() {
			this.timeByLocalTool = 0L;
			this.timeGetAllPKIds = 0L;
			this.timeSplitBatch = 0L;
		}

		public long getTimeByLocalTool() {
			return this.timeByLocalTool;
		}

		public long getTimeGetAllPKIds() {
			return this.timeGetAllPKIds;
		}

		public long getTimeSplitBatch() {
			return this.timeSplitBatch;
		}

		/**
		 * Adds the time from beginTime to now, so repeated calls sum the durations of all batches.
		 */
		public void addTimeByLocalTool(Date beginTime) {
			Date endTime = new Date();
			this.timeByLocalTool = endTime.getTime() - beginTime.getTime() + this.timeByLocalTool;
		}

		public void addTimeGetAllPKIds(Date beginTime) {
			Date endTime = new Date();
			this.timeGetAllPKIds = endTime.getTime() - beginTime.getTime() + this.timeGetAllPKIds;
		}

		public void addTimeSplitBatch(Date beginTime) {
			Date endTime = new Date();
			this.timeSplitBatch = endTime.getTime() - beginTime.getTime() + this.timeSplitBatch;
		}

		@Override
        public String toString() {
			return String.format("get all pkids: %s; split batch: %s; export by local tool: %s", timeGetAllPKIds,
					timeSplitBatch, timeByLocalTool);
		}
	}

	/**
	 * 是否下载图片，默认为false
	 * @return
	 */
	protected Boolean isExportPictureProp() {
		// Cached on first use; the answer controls picture zipping, the extra bill number field
		// and the progress holdback.
		if (isExportPictureProp == null) {
			isExportPictureProp = isExportPicturePropFromCache();
		}
		return isExportPictureProp;
	}

	/**
	 * Needs both the caller's hasDownloadPicturePerm parameter and the entity's forimgexport
	 * setting to be true. A blank entity number or a missing setting means false.
	 */
	protected Boolean isExportPicturePropFromCache() {
		String entityNumber = getEntityNumber();
		if (StringUtils.isBlank(entityNumber)) {
			return Boolean.FALSE;
		}
        Object hasDownloadPicturePerm = getParams().get("hasDownloadPicturePerm");
		boolean hasPerm = hasDownloadPicturePerm != null && Boolean.parseBoolean(hasDownloadPicturePerm.toString());
		Optional<Map<String, String>> settingOfExportImg = exportService.getSettingOfExportImg(entityNumber);
		Boolean isExportPicture = settingOfExportImg.map(item -> Boolean.valueOf(item.get("forimgexport"))).orElse(Boolean.FALSE);
        return hasPerm && isExportPicture;
	}

	/**
	 * 图片上传形式，下拉框选择值，默认0；1:使用单据编号，0:默认使用图片名称
	 * @return
	 */
	protected int exportPictureNameType() {
		if (exportPicturePropNameType == null) {
			exportPicturePropNameType = exportPictureNameTypeFromCache();
		}
		return exportPicturePropNameType;
	}

	/**
	 * Reads combofieldpicname from the picture setting. No setting or no entity number gives 0,
	 * and a non-numeric value throws NumberFormatException.
	 */
	protected int exportPictureNameTypeFromCache() {
		String entityNumber = getEntityNumber();
		if (StringUtils.isBlank(entityNumber)) {
			return 0;
		}
		Optional<Map<String, String>> settingOfExportImg = exportService.getSettingOfExportImg(entityNumber);
		return settingOfExportImg.map(item -> Integer.valueOf(item.get("combofieldpicname"))).orElse(0);
	}

	/**
	 * 是否下载附件和附件面板，默认为false
	 * @return
	 */
	protected Boolean isExportAttAndPanelProp() {
		if (isExportAttAndPanelProp == null) {
			isExportAttAndPanelProp = isExportAttAndPanelFromCache();
		}
		return isExportAttAndPanelProp;
	}

	/**
	 * Needs both the entity's forattexport setting and the hasDownloadAttachmentPerm parameter to
	 * be true; a missing value of either means false.
	 */
	protected Boolean isExportAttAndPanelFromCache() {
		String entityNumber = getEntityNumber();
		if (StringUtils.isBlank(entityNumber)) {
			return Boolean.FALSE;
		}
		Optional<Map<String, String>> settingOfExportAtt = exportService.getSettingOfExportAtt(entityNumber);
		Object hasDownloadAttachmentPermValue = getParams().get("hasDownloadAttachmentPerm");
		boolean hasDownloadAttachmentPerm =
				hasDownloadAttachmentPermValue != null && Boolean.parseBoolean(hasDownloadAttachmentPermValue.toString());
		boolean isExportAtt = settingOfExportAtt.map(item -> Boolean.valueOf(item.get("forattexport"))).orElse(Boolean.FALSE);
		return isExportAtt && hasDownloadAttachmentPerm;
	}

	/**
	 * 附件上传形式，下拉框选择值，默认0；1:使用单据编号，0:使用存储于字段中的文件名称
	 * @return
	 */
	protected int exportAttNameType() {
		if (exportAttNameType == null) {
			exportAttNameType = exportAttNameTypeFromCache();
		}
		return exportAttNameType;
	}

	/**
	 * Reads combofieldattname from the attachment setting. No setting or no entity number gives 0.
	 */
	protected int exportAttNameTypeFromCache() {
		String entityNumber = getEntityNumber();
		if (StringUtils.isBlank(entityNumber)) {
			return 0;
		}
		Optional<Map<String, String>> settingOfExportAtt = exportService.getSettingOfExportAtt(entityNumber);
		return settingOfExportAtt.map(item -> Integer.valueOf(item.get("combofieldattname"))).orElse(0);
	}

	/**
	 * Valid only after buildContext has set the context; getFinalUrl relies on it to find and
	 * delete the local files.
	 */
	protected File getSaveDir() {
		return context.getSaveDir();
	}


}
