/*
 * Builds the JSON column layout that the front end uses to parse or render an import or export
 * spreadsheet template for one form. The public build call first resolves the entity type, either
 * from an import plugin or from the metadata cache. It then loads the optional template record
 * into per-entity field sets and sequence numbers, and runs parse recursively over each main
 * entity and its entries to fill a tree of ExportWriterFormat objects with fields, property maps
 * and expanded sub-columns. Attachment panels, template switches and entry ordering are applied
 * after that. Enabled template listener plugins may then inject base-data dropdown values and A2
 * tips before the list is serialized.
 */
package kd.bos.service.metadata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.IImportServicePlugin;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GeoPointProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.NameVersionEntryProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.RichTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;
import kd.bos.form.plugin.ImportTemplateListener;
import kd.bos.form.util.TemplateUtil;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.param.ParameterReader;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.kingscript.host.ScriptProxyFactory;

/* 导出(导入)模版构建器*/
public class ExportWriterBuilder {
	/**
	 * Resource project key passed to every ResManager.loadKDString call, so all localized labels
	 * and messages are read from the same bundle.
	 */
	private static final String BOS_EXPORT = "bos-export";
	/**
	 * Key of the base-data code property and of the ".number" column suffix; it is also a case
	 * label in prepareBasedataProps, so it must stay a compile-time constant.
	 */
	private static final String NUMBER = "number";
	/**
	 * Template field that points to the business object; build reads its number only to name the
	 * form in a plugin-load failure message.
	 */
	public static final String BIZOBJECT = "bizobject";
	/**
	 * When this is the first base-data property chosen for a flex field, parse adds a fourth
	 * custom-property column to every flex group.
	 */
	private static final String CUSDISPLAYPROPERTY = "cusdisplayproperty";
	// log对象
	private static Log log = LogFactory.getLog(ExportWriterBuilder.class);
	// InputType 输入类型
	private static final String INPUT_TYPE_KEY = "InputType";
	// 格式
	private static final String INPUT_FORMAT = "InputFormat";
	// 导入属性
	private static final String INPUT_PROPKEY = "ImportProp";
	//导入属性名称
	private static final String INPUT_PROPNAME = "ImportPropName";
	// 可输入值
	private static final String INPUT_VALUES = "InputValues";
	// 字段描述
	private static final String INPUT_DESC_KEY = "InputDesc";
	// 输入数据键
	private static final String INPUT_DATA_KEY = "DataKey";
	// 弹性字段是否有自定义属性列
	private static final String INPUT_FLEX_HASCUS = "HasCusProp";
	// 数值字段小数位
	private static final String INPUT_DECIMAL_FORMAT = "DecimalFormat";
	// 列宽
	private static final String COLWIDTH_KEY = "ColWidth";
	// 字段相对实体对象的属性名
	private static final String PROP_NAME = "propName";
	// 弹性字段组个数，通过单据参数可控制
	private static final String FLEX_PROP_GROUPS = "flexpropgroups";
	// 导入模版实体描述
	private static final String ENTITY_TEMP_LATEDESCKEY = "EntityDescription";
	/**
	 * Localized header labels are loaded once per builder instance; they feed codeToName,
	 * prepareItemClassProps and the default field-name map.
	 */
	private String kdName = ResManager.loadKDString("名称", "ExportWriterBuilder_2", BOS_EXPORT, new Object[0]);
	private String kdCode = ResManager.loadKDString("编码", "ExportWriterBuilder_1", BOS_EXPORT, new Object[0]);
	private String kdId = ResManager.loadKDString("内码", "ExportWriterBuilder_0", BOS_EXPORT, new Object[0]);
	private String kdCusProperty = ResManager.loadKDString("自定义属性", "ExportWriterBuilder_32", BOS_EXPORT, new Object[0]);

	/**
	 * Instance initializers run in textual order, so this must stay below the label fields above;
	 * placed earlier, the map would hold null labels.
	 */
	private Map<String, String> defaultFieldNameMap = getDefaultFieldNameMap();

	/**
	 * 构建实体元数据(兼容以前元数据格式)，用于前台判断文件解析格式，属性填充
	 *
	 * @param formId 单据id
	 * @param templateId 导入模板id
	 * @param pluginClassName 导入插件类
	 * @param extenddata 扩展数据 json
	 * @return
	 */
	public String build(String formId, long templateId, String pluginClassName, String extenddata) {
		// Passes an empty plugin type, so the comparison with "4" in the full overload fails and
		// the plugin class is created through TypesContainer.
		return build(formId, templateId, pluginClassName, "", extenddata);
	}

	/**
	 * 构建实体元数据(兼容以前元数据格式)，用于前台判断文件解析格式，属性填充
	 *
	 * @param formId 单据id
	 * @param templateId 导入模板id
	 * @param pluginClassName 导入插件类
	 * @param importPluginType 标识导入插件为哪一种实现方式
	 * @param extenddata 扩展数据 json
	 * @return
	 */
	public String build(String formId, long templateId, String pluginClassName, String importPluginType, String extenddata) {
		// Entity number mapped to an insertion-ordered map of field key to template row; only rows
		// flagged isimport are kept, and parse uses it both as a filter and for per-field
		// settings.
		Map<String, Map<String, DynamicObject>> fieldSetMapping = new HashMap<>();
		// Holds the seq of every template row keyed by its entitynumber, roots included;
		// sortEntryFormat later orders entry formats by these values.
		Map<String, Integer> fieldSeqMap = new HashMap<>();
		// With no template, an id of 0 means import mode; a loaded template later overrides this
		// from its template type, and a negative id loads nothing and leaves export mode.
		boolean isForImport = templateId == 0;
		DynamicObject templateData = null;
		if (templateId > 0) {
			templateData = BusinessDataServiceHelper.loadSingle(Long.valueOf(templateId), "bos_importtemplate");
		}
		MainEntityType billEntity = null;
		if (StringUtils.isNotBlank(pluginClassName)) {
			try {
				IImportDataPlugin p = null;
				// Plugin type "4" is created through the script proxy factory; every other value,
				// including the empty string from the short overload, instantiates a Java class by
				// name.
				if(StringUtils.equals(importPluginType, String.valueOf(4))){
					// 脚本插件
					p = (IImportDataPlugin) ScriptProxyFactory.createPluginProxy(pluginClassName, ProjectInitializerManager::getEngineAutoDebug);
				}else{
					p = (IImportDataPlugin) TypesContainer.createInstance(pluginClassName);
				}
				// init runs before the entity type is requested, so anything the plugin reads from
				// ExtendData is already set when getImportMainEntityType or
				// getExportMainEntityType is called.
				if (p instanceof IImportPlugin) {
					Map<String, Object> params = new HashMap<>();
					params.put("ExtendData", extenddata);
					((IImportPlugin) p).init(params);
				}

				// Service plugins are asked for the import entity type of the form alone; other
				// plugins receive the template data as well, which is null when no template id was
				// given.
				if (p instanceof IImportServicePlugin) {
					billEntity = ((IImportPlugin) p).getImportMainEntityType(formId);
				} else {
					billEntity = p.getExportMainEntityType(formId, templateData);
				}

			} catch (KDBizException e) {
				log.error(e);
				throw new KDBizException(e, new ErrorCode("",
						String.format(ResManager.loadKDString("导入插件%1$s无法实例化：%2$s", "MetadataServiceImpl_5", BOS_EXPORT,
								new Object[0]), pluginClassName, e.getMessage())));
			} catch (Exception e) {
				log.error(e);
				throw new KDBizException(e, new ErrorCode("",
						String.format(ResManager.loadKDString("导入插件%1$s无法实例化：%2$s", "MetadataServiceImpl_5", BOS_EXPORT,
								new Object[0]), pluginClassName, ResManager
								.loadKDString("插件处理异常，请查看日志分析。", "ExportWriterBuilder_7", BOS_EXPORT, new Object[0]))));
			}
		}
		DynamicObjectCollection templateEntry = null;
		List<Plugin> plugins = new ArrayList<>();
		if (templateData != null) {
			// Any template type other than EXPT, compared without case and including null, is
			// treated as an import template.
			isForImport = !"EXPT".equalsIgnoreCase(templateData.getString("templatetype"));
			templateEntry = templateData.getDynamicObjectCollection("treeentryentity");
			String importTemplatePlugins = templateData.getString("plugin");
			// The template stores its listener plugins as a JSON array; a null parse result keeps
			// the empty list, so the plugin loop at the end does nothing.
			List<Plugin> pluginsTmp = JSONObject.parseArray(importTemplatePlugins, Plugin.class);
			if(pluginsTmp != null){
				plugins = pluginsTmp;
			}
			Map<String, DynamicObject> fieldSet = null;
			// Rows come in tree order: a root row (pid null or 0) opens a new field set, and each
			// following child row flagged isimport goes into the most recent set. For rows [bill
			// root, billno, entry root, qty], the result is {bill: {billno}, entry: {qty}}; child
			// rows seen before any root are dropped.
			for (DynamicObject row : templateEntry) {
				String entityNumber;
				if (StringUtils.isNotBlank((entityNumber = row.getString("entitynumber")))) {
					if (row.get("pid") == null || row.getLong("pid") == 0L) {
						fieldSetMapping.put(entityNumber, fieldSet = new LinkedHashMap<>());
					} else if ((fieldSet != null) && (Boolean.TRUE.compareTo(row.getBoolean("isimport")) == 0)) {
						fieldSet.put(entityNumber, row);
					}
				}
				// The seq is recorded for every row, importable or not, so entry formats named
				// after root rows can be found when sorting.
				fieldSeqMap.put(entityNumber, (Integer)row.get("seq"));
			}
		}

		// Falls back to cached metadata when no plugin was given or it returned null; the cast
		// throws a ClassCastException if the form's type is not a BillEntityType.
		if (billEntity == null) {
			billEntity = (BillEntityType)EntityMetadataCache.getDataEntityType(formId);
		}
		List<MainEntityType> entityTypes = new ArrayList<>();
		Map<String, Map<String, IDataEntityProperty>> acrossProps = null;
		boolean isQueryEntity = false;
		// A query entity yields one top-level format for its main entity plus one per joined
		// entity, and its cross-table fields are mapped from the template first.
		if (billEntity instanceof QueryEntityType) {
			QueryEntityType queryType = (QueryEntityType)billEntity;
			entityTypes.add(queryType.getMainEntityType());
			entityTypes.addAll(queryType.getAllJoinEntityType());
			// 各自表对应的mainEntityType
			Map<String, MainEntityType> mainEntityMap = entityTypes.stream()
					.collect(Collectors.toMap(DynamicObjectType::getName, entityType -> entityType));
			// 记录各自数据风格分录对应的跨表字段
			acrossProps = getAcrossPropMapping(templateEntry, mainEntityMap);
			// Forces the query-entity path in parse, which may then add or remove cross-table
			// properties on a copied property collection.
			isQueryEntity = true;
			// With a template, a joined entity is kept only if at least one of its fields is
			// flagged for import; with no template every entity is kept.
			entityTypes = entityTypes.stream().filter((e) -> {
				return fieldSetMapping.isEmpty() || fieldSetMapping.getOrDefault(e.getName(), new HashMap<>()).size() > 0;
			}).collect(Collectors.toList());
		} else {
			entityTypes.add(billEntity);
		}
		// 多语言支持
		List<EnabledLang> enableLangs = getEnabledLangs(formId);
		// Read once and passed down to every parse call, nested entries included, so all flex
		// fields in the form share the same group count.
		int flexGroups = getFlexPropGroups(formId);
		List<ExportWriterFormat> formatlist = new ArrayList<>(10);
		// Each main entity gets its own top-level format starting at column 0; parse returns the
		// next free column, which the attachment panel formats then use.
		for (MainEntityType mainEntityType : entityTypes) {
			ExportWriterFormat writer = new ExportWriterFormat(mainEntityType.getName(),
					mainEntityType.getDisplayName().toString(), 0);
			int col = parse(mainEntityType, fieldSetMapping.getOrDefault(mainEntityType.getName(), new HashMap<>()), writer, enableLangs, isForImport, flexGroups, acrossProps, isQueryEntity, templateData);
			// Template switches are copied onto the format and its entries before sorting, and
			// copied again after attachment panels are appended so that those panel formats
			// receive them too.
			setImportTemplateProp(writer, templateData);
			List<ExportWriterFormat> entryFormatList = writer.next;
			// Sorting runs only when a template supplied sequence numbers, and it needs every
			// entry name present in fieldSeqMap.
			if (entryFormatList.size() > 0 && fieldSeqMap.size() > 0) {
				sortEntryFormat(entryFormatList, fieldSeqMap);
			}
			//附件面板
			parseAttachmentPanel(templateId, templateData, AttachmentKit.getAttachmentPanelAps(mainEntityType.getName(), true), writer, mainEntityType.getName(), col);
			//添加导入模板属性
			setImportTemplateProp(writer, templateData);
			// ready receives the template's field keys for this entity, an empty set when no
			// template applies.
			formatlist.add(writer.ready(fieldSetMapping.getOrDefault(mainEntityType.getName(), new HashMap<>()).keySet()));
		}
		Map<String, List<String>> baseDataDropDownValues = new HashMap<>();
		Map<String, String> baseDataImportType = new HashMap<>();
		// The two maps are shared by all plugins, so a later plugin sees the import types and
		// dropdown values left by earlier ones.
		for(Plugin plugin : plugins){
			if(!plugin.isEnabled()){
				continue;
			}
			ImportTemplateListener importTemplatePlugin = null;
			try {
				if(plugin.getType() == 4) {
					importTemplatePlugin = (ImportTemplateListener) ScriptProxyFactory.createPluginProxy(plugin.getClassName(), ProjectInitializerManager::getEngineAutoDebug);
				} else {
					importTemplatePlugin = (ImportTemplateListener) TypesContainer.createInstance(plugin.getClassName());
				}
			} catch (Exception e) {
				log.error(e);
				// The plugin list is only filled when a template was loaded, so templateData is
				// non-null on this path.
				String billNumber = ((DynamicObject) templateData.get(BIZOBJECT)).getString(NUMBER);
				String templateNumber = templateData.getString(NUMBER);
				throw new KDBizException(e, new ErrorCode("", String.format(
						ResManager.loadKDString("%1$s的导入模板：%2$s，绑定的插件%3$s无法解析，操作失败。", "ExportWriterBuilder_3",BOS_EXPORT, new Object[0]),
						billNumber, templateNumber, plugin.getClassName(), ResManager.loadKDString("插件处理异常，请查看日志分析。", "ExportWriterBuilder_7", BOS_EXPORT, new Object[0]))));
			}
			// Import types are gathered from all formats before each plugin event, so the plugin
			// sees the first import property of every base-data column.
			for(ExportWriterFormat format : formatlist) {
				setBaseDataImportType(format, baseDataImportType);
			}
			importTemplatePlugin.beforeSetBaseData(new BeforeDownloadImportTemplateEvent(entityTypes, baseDataDropDownValues, baseDataImportType));
			for(ExportWriterFormat format : formatlist) {
				setBaseDataImportValues(format, baseDataDropDownValues);
				// Tips replace the previous list on each top-level format, so the tips of the last
				// enabled plugin win; nested entry formats are not updated.
				setCustomTemplateA2Tips(format, importTemplatePlugin.customTemplateA2Tips());
			}
		}
		// The list of top-level formats, each carrying its nested entries, is serialized as the
		// result.
		return JSON.toJSONString(formatlist);
	}

	/**
	 * Appends one sub-format per attachment panel that the template flags for import, all placed
	 * at column col; without a template, attPanelData stays empty and no panel is added.
	 */
	private void parseAttachmentPanel(long templateId, DynamicObject templateData, List<AttachmentPanelAp> attachmentPanelAps,
									  ExportWriterFormat writer, String entityNumber, int col) {
		if (CollectionUtils.isEmpty(attachmentPanelAps)) {
			return;
		}
		Map<String, DynamicObject> attPanelData = new HashMap<>();
		if (templateData != null) {
			DynamicObjectCollection attPanelTreeEntry = templateData.getDynamicObjectCollection("attpanel_treeentry");
			// The attachment tree is read in order: the root row whose att_number equals the
			// entity sets pkId, and the following rows whose pid equals it and that are flagged
			// att_isimport are collected by panel key.
			long pkId = 0;
			for (DynamicObject dynamicObject : attPanelTreeEntry) {
				long pid = dynamicObject.getLong("pid");
				String attNumber = dynamicObject.getString("att_number");
				if (pid == 0L && StringUtils.equals(attNumber, entityNumber)) {
					// The primary key of the root row is cast straight to Long before it is
					// compared with child pids.
					pkId = (Long)dynamicObject.getPkValue();
					continue;
				}
				if (pkId == pid && dynamicObject.getBoolean("att_isimport")) {
					attPanelData.put(attNumber, dynamicObject);
				}
			}
		}

		for (AttachmentPanelAp attachmentPanelAp : attachmentPanelAps) {
			String key = attachmentPanelAp.getKey();
			// Panels the template did not collect are skipped, so only selected panels become
			// columns.
			DynamicObject dynamicObject = attPanelData.get(key);
			if (dynamicObject == null) {
				continue;
			}
			LocaleString displayName = attachmentPanelAp.getName();
			// Each panel becomes its own sub-format flagged as an attachment panel, with a single
			// varchar column named after the panel key.
			ExportWriterFormat attPanelFormat = new ExportWriterFormat(key, displayName.getLocaleValue(), col);
			attPanelFormat.setAttachPanel(true);
			Map<String, Object> property = new HashMap<>(16);
			property.put(PROP_NAME, key);
			property.put("DisplayName", displayName.getLocaleValue());

			property.put(INPUT_TYPE_KEY, "varchar");
			if (dynamicObject != null) {
				// Must-input flag, description and column width come from the attachment tree row
				// rather than from the panel definition.
				property.put("MustInput", dynamicObject.getBoolean("att_isinput"));
				property.put(ENTITY_TEMP_LATEDESCKEY, dynamicObject.getString("att_description"));
				property.put(COLWIDTH_KEY, dynamicObject.getInt("att_colwidth"));
				property.put(INPUT_DESC_KEY, ResManager.loadKDString("同一单据的多文件，在同一个单元格内以换行进行分隔。", "ExportWriterBuilder_9", BOS_EXPORT, new Object[0]));
			}
			attPanelFormat.fields.add(key);
			attPanelFormat.properties.put(key, property);
			writer.next.add(attPanelFormat);
		}
	}

	/**
	 * 根据设置的seq,对模版分录列进行排序
	 *
	 * @param entryFormatList
	 * @param fieldSeqMap
	 */
	private void sortEntryFormat(List<ExportWriterFormat> entryFormatList, Map<String, Integer> fieldSeqMap) {
		// comparingInt unboxes the looked-up seq, so an entry name missing from fieldSeqMap throws
		// a NullPointerException; nested entries are sorted the same way, level by level.
		entryFormatList.sort(Comparator.comparingInt(format -> fieldSeqMap.get(format.name)));
		for (ExportWriterFormat curEntryFormat : entryFormatList) {
			if(curEntryFormat.next.size() > 0 ) {
				sortEntryFormat(curEntryFormat.next, fieldSeqMap);
			}
		}
	}

	/**
	 * Records, for every basedata column in this format and in all nested formats, the first of
	 * its ImportProp values; a key that appears in several formats keeps the value seen last.
	 */
	private void setBaseDataImportType(ExportWriterFormat format, Map<String, String> baseDataImportType) {
		if (format == null) {
			return;
		}
		for (Map.Entry<String, Map<String, Object>> property : format.properties.entrySet()) {
			Object inputType = property.getValue().get(INPUT_TYPE_KEY);
			if (inputType != null && inputType.toString().equals("basedata")) {
				Object importProp = property.getValue().get(INPUT_PROPKEY);
				// ImportProp is a non-empty list only when the template row chose base-data
				// properties, so base-data fields using default columns are not reported.
				if (importProp instanceof List && !((List<Object>)importProp).isEmpty()) {
					baseDataImportType.put(property.getKey(), ((List<Object>) importProp).get(0).toString());
				}
			}
		}
		for (ExportWriterFormat exportWriterFormat : format.next) {
			setBaseDataImportType(exportWriterFormat, baseDataImportType);
		}
	}

	/**
	 * Writes InputValues onto the same base-data columns that setBaseDataImportType reported; a
	 * key the plugin did not fill receives an empty list.
	 */
	private void setBaseDataImportValues(ExportWriterFormat format, Map<String, List<String>> baseDataDropDownValues) {
		if (format == null) {
			return;
		}
		for (Map.Entry<String, Map<String, Object>> property : format.properties.entrySet()) {
			Object inputType = property.getValue().get(INPUT_TYPE_KEY);
			if (inputType != null && inputType.toString().equals("basedata")) {
				Object importProp = property.getValue().get(INPUT_PROPKEY);
				if (importProp instanceof List && !((List<Object>)importProp).isEmpty()) {
					property.getValue().put(INPUT_VALUES, baseDataDropDownValues.getOrDefault(property.getKey(), new ArrayList<>()));
				}
			}
		}
		for (ExportWriterFormat exportWriterFormat : format.next) {
			setBaseDataImportValues(exportWriterFormat, baseDataDropDownValues);
		}
	}

	/**
	 * Replaces the format's A2 tips with the plugin's list, on this format only and not on its
	 * entries.
	 */
	private void setCustomTemplateA2Tips(ExportWriterFormat format, List<String> tips) {
		if (format == null) {
			return;
		}
		List<String> customTemplateA2Tips = format.getCustomTemplateA2Tips();
		customTemplateA2Tips.clear();
		customTemplateA2Tips.addAll(tips);
	}

	/**
	 * 获取跨表字段mapping
	 * @param templateEntry
	 * @return
	 */
	private Map<String, Map<String, IDataEntityProperty>> getAcrossPropMapping(DynamicObjectCollection templateEntry,
																			   Map<String, MainEntityType> mainEntityMap) {
		// Walks the template tree the same way as build, but collects properties instead of rows.
		// For an importable child row whose sourceentity is "bd_x.name", the part before the first
		// dot picks the joined entity, and the field key maps to the property found there. Returns
		// null when there is no template or no mapping.
		Map<String, Map<String, IDataEntityProperty>> acrossProps = new HashMap<>();
		if (templateEntry == null) {
			return null;
		}
		Map<String, IDataEntityProperty> fieldSource = null;
		for (DynamicObject row : templateEntry) {
			String entityNumber = row.getString("entitynumber");
			if (StringUtils.isNotBlank(entityNumber)) {
				if (row.get("pid") == null || row.getLong("pid") == 0L) {
					fieldSource = new LinkedHashMap<>();
					acrossProps.put(entityNumber, fieldSource);
				} else if ((fieldSource != null) && (Boolean.TRUE.compareTo(row.getBoolean("isimport")) == 0)) {
					String sourceEntity = row.getString("sourceentity");
					if (StringUtils.isBlank(sourceEntity)) {
						continue;
					}
					// Only the segment before the first dot is used; a source entity that is not
					// among the query's entities adds nothing.
					String curMainEntity = StringUtils.split(sourceEntity, ".")[0];
					if (mainEntityMap.containsKey(curMainEntity)) {
						fieldSource.put(entityNumber,
								mainEntityMap.get(curMainEntity).findProperty(entityNumber));
					}
				}
			}
		}
		return acrossProps.isEmpty() ? null : acrossProps;
	}

	/**
	 * 根据导入模板属性，设置模板格式属性
	 *
	 * @param writerFormat
	 * @param templateData
	 */
	private void setImportTemplateProp(ExportWriterFormat writerFormat, DynamicObject templateData) {
		// Copies the template switches onto the format and recursively onto all nested formats; a
		// null template leaves every format with its own defaults.
		if (templateData != null) {
			writerFormat.setDescription(templateData.getString("comment"));
			writerFormat.setEnableSetNull(templateData.getBoolean("enablesetnull"));
			writerFormat.setHideFieldRow(templateData.getBoolean("hidefieldrow"));
			writerFormat.setExchangeNameAndMark(templateData.getBoolean("exchangenameandmark"));
			writerFormat.setSplitSubEntries(templateData.getBoolean("splitsubentries"));
			writerFormat.setForUpdateMultiLangFields(templateData.getBoolean("forupdatemultilangfields"));
			writerFormat.setExportEntrySeq(templateData.getBoolean("exportentryseq"));
			// The export flag uses the same EXPT test that build applies when choosing import
			// mode.
			writerFormat.setForExport("EXPT".equalsIgnoreCase(templateData.getString("templatetype")));
			// 递归处理
			for (ExportWriterFormat nextWriterFormat : writerFormat.next) {
				setImportTemplateProp(nextWriterFormat, templateData);
			}
		}

	}

	/**
	 * 获取单据弹性域扩展个数
	 *
	 * @param formId 单据id
	 * @return
	 */
	private int getFlexPropGroups(String formId) {
		// Defaults to 16 groups; a bill parameter value outside 1 to 50 falls back to 16, so 0
		// gives 16, 20 gives 20 and 60 gives 16.
		int groups = 16;
		DynamicObject billParameter;
		if (null != (billParameter = ParameterReader.getBillParameter(formId))) {
			groups = billParameter.getInt(FLEX_PROP_GROUPS);
			if (groups < 1 || groups > 50) {
				return 16;
			}
		}
		return groups;
	}

	/**
	 * 获取可以支持的多语言
	 * @return
	 */
	private List<EnabledLang> getEnabledLangs(String formId) {
		// The default language is always kept; every other enabled language is kept unless the
		// form's export setting maps its lower-case number to false. With zh_CN as default, en_US
		// enabled and setting {en_us: false}, only zh_CN is returned.
		IInteService service = ServiceFactory.getService(IInteService.class);
		List<EnabledLang> multiLangEnabledLang = service.getMultiLangEnabledLang();
		IExportService exportService = ServiceFactory.getService(IExportService.class);
		Map<String, Boolean> settingOfMultilang = exportService.getSettingOfMultilang(formId);
		// With no per-form setting, every language enabled for multilingual data is used.
		if (CollectionUtils.isEmpty(settingOfMultilang)) {
			return multiLangEnabledLang;
		}
		List<EnabledLang> result = new ArrayList<>(multiLangEnabledLang.size());
		for (EnabledLang enabledLang : multiLangEnabledLang) {
			if (enabledLang.getIsDefault()) {
				// 默认语言必须支持
				result.add(enabledLang);
				continue;
			}
			String key = enabledLang.getNumber().toLowerCase();
			// true为单据未做配置过，默认都支持
			if (settingOfMultilang.getOrDefault(key, true)) {
				result.add(enabledLang);
			}
		}
		return result;
	}

	/**
	 * 解析是否需要导出内码
	 *
	 * @return
	 */
	private boolean isSysParamExportId() {
		// Reads the public parameter importtrmplatehasid; the cast unboxes it, so a value that is
		// not a Boolean throws a ClassCastException.
		Map<String, Object> map = ParameterReader.loadPublicParameterFromCache();
		if (CollectionUtils.isEmpty(map)) {
			return false;
		}
		if (map.containsKey("importtrmplatehasid")) {
			return (boolean) map.get("importtrmplatehasid");
		}
		return false;
	}

	/**
	 * 解析实体字段
	 *
	 * @param entityType 实体元数据
	 * @param fieldSet 导入模板字段
	 * @param writer writer
	 * @param enableLangs 支持多语言
	 * @param isForImport 是否用于导入
	 * @param flexGroups 弹性域组数
	 * @param acrossProps 建模数据风格跨表字段
	 * @param isQueryEntity 是否表格视图
	 * @param templateData 导出模板信息
	 * @return
	 */
	private int parse(DynamicObjectType entityType, Map<String, DynamicObject> fieldSet, ExportWriterFormat writer,
					  List<EnabledLang> enableLangs, boolean isForImport, int flexGroups,
					  Map<String, Map<String, IDataEntityProperty>> acrossProps, boolean isQueryEntity,
					  DynamicObject templateData) {
		// Column bookkeeping: a single-column field adds 1, a multi-column field adds its number
		// of expanded columns, a dropped entry adds 2 and a kept entry continues from its own last
		// column; the value returned is the next free column.
		int col = writer.col;
		String ID = "id";
		String PID= "pid";
		// Both flags stay false without a template, so the entry sequence column is only produced
		// for export templates that enable it.
		boolean exportEntrySeq = false;
		boolean isExpTemplate = false;
		if (templateData != null) {
			exportEntrySeq = templateData.getBoolean("exportentryseq");
			isExpTemplate = "EXPT".equalsIgnoreCase(templateData.getString("templatetype"));
		}
		// True only when at least one template key is a direct property of this entity; it keeps
		// the sequence column off entries that have no selected fields.
		boolean canExport = canExportEntity(entityType, fieldSet);
		DataEntityPropertyCollection properties = entityType.getProperties();
		// 兼容数据风格下跨表字段导入处理
		String entityTypeName = entityType.getName();
		// Cross-table handling applies only at the top level of a query entity in import mode,
		// because nested entry calls pass null and false for these arguments.
		if (isQueryEntity && isForImport && acrossProps != null) {
			// properties可能为只读的DataEntityPropertyCollection，影响其他元数据使用，需要拷贝后更改
			properties = new DataEntityPropertyCollection(properties, entityType, false);
			handleAcrossProperties(properties, entityTypeName, acrossProps);
		}
		// Properties are visited in collection order, which fixes the order of columns and of the
		// fields list.
		for (IDataEntityProperty prop : properties){
			boolean isID = ID.equalsIgnoreCase(prop.getName());
			boolean isPID = PID.equalsIgnoreCase(prop.getName());
			// 数据风格跨表字段导入还需要加上数据风格下的该字段
			Set<String> acrossPropNames =
					acrossProps != null && acrossProps.containsKey(entityTypeName) ? acrossProps.get(entityType.getName()).keySet() : null;
			// With a template, id and pid pass none of the filters below; they are then kept only
			// if the template lists their possibly prefixed key.
			if ((!fieldSet.isEmpty()) && (isID || isPID));
			else if (prop instanceof FieldProp && ((FieldProp)prop).isSysField()) {
				if (canExport && isExpTemplate && exportEntrySeq && StringUtils.equals(prop.getName(), "seq")) {
					Map<String, Object> seqMap = new HashMap<>(16);
					seqMap.put("DisplayName", ResManager.loadKDString("分录行序号", "ExportWriterBuilder_34",
							BOS_EXPORT, new Object[0]));
					seqMap.put(ExportWriterBuilder.INPUT_DESC_KEY, ResManager.loadKDString(
							"单据体分录行序号，可通过导出模版中“导出分录行序号”参数控制是否导出。", "ExportWriterBuilder_33",
							BOS_EXPORT, new Object[0]));
					seqMap.put(ExportWriterBuilder.INPUT_TYPE_KEY, "varchar");
					seqMap.put(ExportWriterBuilder.ENTITY_TEMP_LATEDESCKEY, "");
					// The sequence column key is the entity name plus ".seq", so each entry level
					// gets its own sequence column.
					seqMap.put(ExportWriterBuilder.PROP_NAME, entityType.getName() + ".seq");
					writer.fields.add(entityType.getName() + ".seq");
					writer.properties.put(entityType.getName() + ".seq", seqMap);
				}
				// Only primary-key id or pid fields pass, and only when there is no template and
				// the public parameter asks for ids.
				if (!checkToExportId(fieldSet, prop, isID, isPID))
					continue;
			} else if ((prop instanceof LongProp) || (prop instanceof DynamicLocaleProperty)
					|| ((prop instanceof IFieldHandle)
							&& (!isFieldExportable(prop, isForImport)))
					|| ((prop instanceof FlexProp)
							&& (!isControlFieldExportable(entityType, ((FlexProp) prop).getBasePropertyKey(), isForImport)
									&& (!isQueryEntityAcrossField(acrossPropNames, isQueryEntity, isForImport, prop.getName()))))
					|| ((prop instanceof ItemClassProp)
							&& (!isControlFieldExportable(entityType, ((ItemClassProp) prop).getTypePropName(), isForImport))
							&& (!isQueryEntityAcrossField(acrossPropNames, isQueryEntity, isForImport, prop.getName())))) {
				continue;
			}

			// 子实体前面拼子实体名
			String propName = prop.getName();
			// The id or pid of an entry is prefixed with the entry's name, for example
			// "entryentity.id", which is also the key the template uses for it.
			if (((isID) || (isPID)) && (!(entityType instanceof MainEntityType))) {
				propName = prop.getParent().getName() + "." + propName;
			}

			// Link entries, name-version entries and rich text never produce columns.
			if ((prop instanceof LinkEntryProp) || (prop instanceof NameVersionEntryProp)
					|| (prop instanceof RichTextProp)) {
				// 不处理
			} else if ((prop instanceof EntryProp)) {
				// An entry becomes a nested format one column to the right, and its title gets a
				// "*" prefix when the entry must be filled in.
				ExportWriterFormat subWriter = new ExportWriterFormat(propName, 
						(((EntryProp)prop).isEntryMustInput() ? "*" : "") + ((EntryProp)prop).getDisplayName().toString(), col + 1);
				
				// Nested entries reuse the same field set and languages but never the cross-table
				// mapping, because that only applies to the query's main entities.
				int subCol = parse(((EntryProp)prop).getDynamicCollectionItemPropertyType(), fieldSet, subWriter, enableLangs, isForImport, flexGroups, null, false, templateData);
				// An entry that used no column or yielded no fields is dropped while col still
				// advances by 2; otherwise it is attached and col continues from it. From col 3,
				// subCol 3 drops the entry and gives 5, while subCol 7 keeps it and gives 7.
				if ((subCol - col < 1) || (subWriter.fields.size() <= 0)) {
					col += 2;
				} else {
					writer.next.add(subWriter);
					col = subCol;
				}
			} else if (((prop instanceof IFieldHandle)) && (((((isID) || (isPID)) && (isForImport)) || (((IFieldHandle)prop).isImportable()) || (((IFieldHandle)prop).isExportable())) && ((fieldSet.isEmpty()) || (fieldSet.containsKey(propName))))) {
				// The request language drives the DataKey of multilingual fields and which
				// language column comes first.
				String currLang = RequestContext.getOrCreate().getLang().name();
				// Null when no template lists this field; the base-data and date branches then
				// fall back to defaults.
				DynamicObject templateRow = fieldSet.get(propName); // 模板过滤的props
				List<String> props = new ArrayList<>();
				Map<String, String> dateFieldFormatMapping = new HashMap<>(); // 期望的日期格式
				// 多语言，基础资料，大文本字段
				List<String> dataKeyProps = new ArrayList<>();
				List<String> propDisplayNames = new ArrayList<>();
				boolean isBasedata = ((prop instanceof IBasedataField)) && (!(prop instanceof AttachmentProp));
				boolean isRefbilldate = prop instanceof RefBillProp;
				boolean isMultiLang = prop instanceof MuliLangTextProp;
				boolean isLargeText = prop instanceof LargeTextProp;
				boolean isGeoPointField = prop instanceof GeoPointProp;
				boolean isdate = ((prop instanceof DateTimeProp)) || ((prop instanceof TimeProp));
				// 基础资料、大文本类型，需要获取导出属性
				if ((isBasedata) && (templateRow != null)) {
					prepareBasedataProps(props, dataKeyProps, propDisplayNames, templateRow, prop, currLang);
				} else if (isLargeText) {
					prepareLargeTextProps(props, propDisplayNames, prop, propName);
				} else if (isGeoPointField) {
					prepareGeoPointField(props, propDisplayNames, prop, propName);
				} else if ((isdate) && (templateRow != null)) {
					// Date and time formats are only taken for export, because prepareDateFormat
					// ignores import templates.
					prepareDateFormat(dateFieldFormatMapping, templateRow, isForImport);
				}
				
				Map<String, Object> property = new HashMap<>(16);
				property.put(PROP_NAME, propName);
				LocaleString displayName = null;
				// The header text is chosen in this order: the fixed id and pid labels, then the
				// display name of whichever field type matches first; any other type gets an empty
				// string.
				if (isID) {
					displayName = new LocaleString(ResManager.loadKDString("内码", "ExportWriterBuilder_0", BOS_EXPORT, new Object[0]));
				} else if (isPID) {
					displayName = new LocaleString(ResManager.loadKDString("上级内码", "ExportWriterBuilder_4", BOS_EXPORT, new Object[0]));
				} else if ((prop instanceof FieldProp)) {
					displayName = ((FieldProp)prop).getDisplayName();
				} else if ((prop instanceof BasedataProp)) {
					displayName = ((BasedataProp)prop).getDisplayName();
				} else if ((prop instanceof RefBillProp)) {
					displayName = ((RefBillProp)prop).getDisplayName();
				} else if ((prop instanceof MulBasedataProp)) {
					displayName = ((MulBasedataProp)prop).getDisplayName();
				}

				property.put("DisplayName", displayName == null ? "" : displayName.toString());
				
				// The input type is chosen by the first matching branch, so the order of the
				// checks matters; base data is tested after attachments and pictures, and time
				// before date and date-time.
				if (isID) {
					property.put(INPUT_TYPE_KEY, ID);
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("内码是匹配实体的唯一标识，如需更新单据体或子单据体，请在导入模板开启对应内码的“是否导入”属性。","ExportWriterBuilder_11", BOS_EXPORT, new Object[0]
										   ));
				} else if (isPID) { 
					property.put(INPUT_TYPE_KEY, PID);
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("上级内码是树形单据体上级行的唯一标识，用于确定数据的上下级关系。","ExportWriterBuilder_5", BOS_EXPORT, new Object[0]));
				} else if (isLargeText) {
					property.put(INPUT_TYPE_KEY, "largetext"); //大文本
				} else if (isGeoPointField) {
					property.put(INPUT_TYPE_KEY, "geoPointField");
				} else if (isMultiLang) {
					property.put(INPUT_TYPE_KEY, "multilang");
				} else if (((prop instanceof TextProp)) || ((prop instanceof VarcharProp))) {
					property.put(INPUT_TYPE_KEY, "varchar"); //文本
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("文本", "ExportWriterBuilder_12", BOS_EXPORT, new Object[0]));
				} else if ((prop instanceof AdminDivisionProp)) {
					property.put(INPUT_TYPE_KEY, "varchar"); //行政区域
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("文本，按系统中行政区划实际的名称填写，示例：中国/广东省/深圳市/南山区", "MetadataServiceImpl_7", BOS_EXPORT, new Object[0]));
				} else if ((prop instanceof DecimalProp)) {
					property.put(INPUT_TYPE_KEY, "decimal"); //decimal 数字类型
					Map<String, Object> decimalformat = new HashMap<>();
					// The decimal precision sent to the client is the property's scale.
					decimalformat.put("precision", ((DecimalProp)prop).getScale());
					property.put(INPUT_DECIMAL_FORMAT, decimalformat);
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("数字", "ExportWriterBuilder_13", BOS_EXPORT, new Object[0]));
				} else if ((prop instanceof AttachmentProp)) {
					// 附件字段与附件面板处理一致，导入导出需要保持统一
					property.put(INPUT_TYPE_KEY, "varchar");
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("同一单据的多文件，在同一个单元格内以换行进行分隔。", "ExportWriterBuilder_9", BOS_EXPORT, new Object[0]));
				} else if ((prop instanceof PictureProp)) {
					property.put(INPUT_TYPE_KEY, "varchar");
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("若需导入图片，请在单元格录入“图片名称+后缀”或“图片服务器路径”。", "ExportWriterBuilder_10", BOS_EXPORT, new Object[0])
							);
				} else if (isBasedata) {
					// Flex fields are base-data fields too and get the "flex" type, which the
					// client expands into per-group columns.
					property.put(INPUT_TYPE_KEY, (prop instanceof FlexProp) ? "flex" : "basedata");
					property.put(INPUT_PROPKEY, props);
					property.put(INPUT_PROPNAME, propDisplayNames);
				} else if (isRefbilldate) {
					property.put(INPUT_TYPE_KEY, "refbilldata"); // 引用表单
					property.put(INPUT_PROPKEY, props);
					property.put(INPUT_PROPNAME, propDisplayNames);

				} else if ((prop instanceof TimeProp)) {
					property.put(INPUT_TYPE_KEY, "time");
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("时间，示例：12:00:00", "ExportWriterBuilder_14",
							BOS_EXPORT, new Object[0]));
					property.put(INPUT_FORMAT, dateFieldFormatMapping.get(propName));
				} else if ((prop instanceof DateProp)) {
					property.put(INPUT_TYPE_KEY, "date");
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("日期，示例：2018-05-01","ExportWriterBuilder_15", BOS_EXPORT, new Object[0]));
					property.put(INPUT_FORMAT, dateFieldFormatMapping.get(propName));
				} else if ((prop instanceof DateTimeProp)) {
					property.put(INPUT_TYPE_KEY, "datetime");
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("日期时间，示例：2018-05-01 12:00:00","ExportWriterBuilder_16", BOS_EXPORT, new Object[0]
								));
					property.put(INPUT_FORMAT, dateFieldFormatMapping.get(propName));
				} else if ((prop instanceof BooleanProp)) {
					// For booleans the input type is the pair of localized yes/no labels rather
					// than a type name.
					property.put(INPUT_TYPE_KEY,
								new String[] { ResManager.loadKDString("是", "ExportWriterBuilder_17", BOS_EXPORT, new Object[0]),
										ResManager.loadKDString("否", "ExportWriterBuilder_18", BOS_EXPORT, new Object[0]) });
					property.put(INPUT_DESC_KEY, ResManager.loadKDString("选项，是/否", "ExportWriterBuilder_19", BOS_EXPORT, new Object[0]));
				} else if ((prop instanceof ComboProp)) {
					try {
						// Hidden combo items are removed from a copy, so the property's own item
						// list is not changed.
						List<ValueMapItem> itemList = new ArrayList<>(((ComboProp)prop).getComboItems());
						Iterator<ValueMapItem> iterator = itemList.iterator();
						while (iterator.hasNext()) {
							ValueMapItem next = iterator.next();
							if (!next.isItemVisible()) {
								iterator.remove();
							}
						}
						String[] items = new String[itemList.size()];
						String[] itemDesc = new String[itemList.size()];
						for (int index = 0; index < itemList.size(); index++) {
							// Each visible option is encoded as name, " # ", value; an item named
							// Open with value A becomes "Open # A".
							items[index] = itemList.get(index).getName() + " # " + itemList.get(index).getValue();
							itemDesc[index] = itemList.get(index).getName().toString();
						}
						property.put(INPUT_TYPE_KEY, items);
						// Multi-select combos are also marked by PropType, and when options exist
						// the description lists them joined with "、".
						if (prop instanceof MulComboProp) {
							property.put("PropType", "MulComboProp");
							if(itemDesc.length == 0) {
								property.put(INPUT_DESC_KEY, String.format(ResManager
										.loadKDString("多个选项以‘,’分隔", "MetadataServiceImpl_15", BOS_EXPORT, new Object[0]), new Object[0]));
							}else {
								property.put(INPUT_DESC_KEY, String.format(ResManager.loadKDString(
										"可选项：%s，多个选项以“,”分隔。", "MetadataServiceImpl_14", BOS_EXPORT, new Object[0]), String.join("、", itemDesc)));
							}
						}
					} catch (Exception e) {
						// Any failure while reading items becomes a business exception that names
						// the field and its key.
						log.error(e);
						throw new KDBizException(String.format(ResManager.loadKDString(
								"获取下拉列表%1$s的选项失败：key=%2$s", "ExportWriterBuilder_6", BOS_EXPORT, new Object[0]),
								// 从prop上取
								prop.getDisplayName(), prop.getName()));
					}
				}

				// DataKey tells the client where the value sits in the data: the current language
				// for multilingual text, fixed markers for large text and geo points, "value" for
				// flex fields, and property keys for base data.
				if (isMultiLang)
					property.put(INPUT_DATA_KEY, currLang);
				else if (isLargeText)
					property.put(INPUT_DATA_KEY, "largetext");
				else if (isGeoPointField)
					property.put(INPUT_DATA_KEY, "geoPointField");
				else if ((prop instanceof FlexProp))
					property.put(INPUT_DATA_KEY, "value");
				else if (((prop instanceof IBasedataField)) && (!(prop instanceof AttachmentProp))) {
					List<String> mulDataKey = null;
					if ((prop instanceof MulBasedataProp)) {
						// Multi base-data values sit on a nested base-data object, so every key is
						// prefixed: props [number, name] give ["fbasedataid.number",
						// "fbasedataid.name"].
						mulDataKey = new ArrayList<>(props.size());
						for (String p : props)
							mulDataKey.add("fbasedataid." + p);
					}
					property.put(INPUT_DATA_KEY, mulDataKey == null ? dataKeyProps : mulDataKey);
				}

				// Must-input, entity description and column width come from the template row when
				// the template lists the field, otherwise must-input comes from the field
				// metadata.
				if (fieldSet.containsKey(propName)) {
					DynamicObject tprop = fieldSet.get(propName);
					property.put("MustInput", tprop.getBoolean("ismustinput"));
					property.put(ENTITY_TEMP_LATEDESCKEY, tprop.getString("entitydescription"));
					// 取得列宽
					property.put(COLWIDTH_KEY, tprop.getInt("colwidth"));
				} else {
					if ((prop instanceof FieldProp))
						property.put("MustInput", ((FieldProp)prop).isMustInput());
					else if ((prop instanceof BasedataProp))
						property.put("MustInput", ((BasedataProp)prop).isMustInput());
					else if ((prop instanceof RefBillProp))
						property.put("MustInput", ((RefBillProp)prop).isMustInput());
					else if ((prop instanceof AttachmentProp))
						property.put("MustInput", ((AttachmentProp)prop).isMustInput());
					else if ((prop instanceof MulBasedataProp))
						property.put("MustInput", ((MulBasedataProp)prop).isMustInput());
				}
				
				// Single-column types advance col by one; multi-column types register their
				// expanded column keys, labels and descriptions under the field key and advance
				// col by their count.
				if ((!isBasedata) && (!isMultiLang) && (!isLargeText) && (!isRefbilldate) && (!isGeoPointField)) {
					col++;
				} else {
					List<String> items = new ArrayList<>();
					List<String> display = new ArrayList<>();
					List<String> desc = new ArrayList<>();
					if ((prop instanceof FlexProp)) {
						// 解析弹性字段
						boolean hasCusProperty = false;
						// The custom-property column is enabled only when the template's first
						// base-data property is cusdisplayproperty.
						if (!CollectionUtils.isEmpty(props) && StringUtils.equals(CUSDISPLAYPROPERTY, props.get(0))) {
							hasCusProperty = true;
							property.put(INPUT_FLEX_HASCUS, true);
						}
						// Each group adds value, number and name columns, plus custom property
						// when enabled; 16 groups therefore give 48 or 64 columns.
						for (int i = 0; i < flexGroups; i++) {
							items.add(propName);
							display.add(prop.getDisplayName().getLocaleValue());
							desc.add("");
							items.add(propName + "." + NUMBER);
							display.add(codeToName(NUMBER));
							desc.add(ResManager.loadKDString("如果弹性域类型为文本或数值类型，不需要维护该列数据", "ExportWriterBuilder_20",BOS_EXPORT, new Object[0]
									));
							items.add(propName + ".name");
							display.add(codeToName("name"));
							desc.add("");
							if (hasCusProperty) {
								items.add(propName + "." + CUSDISPLAYPROPERTY);
								display.add(codeToName(CUSDISPLAYPROPERTY));
								desc.add("");
							}
						}
					} else {
						if (((prop instanceof BasedataProp))
								|| (((prop instanceof MulBasedataProp)) && (!(prop instanceof AttachmentProp)))
								|| ((prop instanceof RefBillProp))) {
							boolean isMulBasedata = prop instanceof MulBasedataProp;
							String basedataColumnKey = propName ;
							String basedataColumnName = prop.getDisplayName().getLocaleValue();
							// With no template properties, item-class, referenced-bill and
							// ordinary base-data fields each fall back to their own default code
							// and name columns.
							if (props.isEmpty()) { // 默认引用需支持名称，编码列
								if ((prop instanceof ItemClassProp)) {
									setItemClassProps(propName, basedataColumnName, items, display, desc);
								} else if ((prop instanceof RefBillProp)) {
									TemplateUtil.setDefaultRefBilldataProps(propName, prop, items, display, desc);
								}else {
									setDefaultBasedataProps(propName, prop, items, display, desc);
								}
							} else {
								// One column per template property; only the first gets a
								// description, which names either the name label or the code
								// label, so desc can be shorter than items.
								for (String p : props) {
									items.add(basedataColumnKey + "." + p);
								
									if(desc.isEmpty()) {
										desc.add(String.format(ResManager.loadKDString("%1$s，支持录入%2$s", "MetadataServiceImpl_25", BOS_EXPORT, new Object[0]),
												isMulBasedata ? ResManager.loadKDString("多个基础资料用逗号分隔", "ExportWriterBuilder_21",BOS_EXPORT, new Object[0])
													: ResManager.loadKDString("基础资料", "ExportWriterBuilder_22", BOS_EXPORT, new Object[0]), 
								                   "name".equals(p) ? kdName : kdCode));
									}
								}
								// Headers are the field label plus each property label, so
								// "Customer" and "Code" give "Customer.Code".
								for (int i = 0; i < propDisplayNames.size(); i++) {
									display.add(basedataColumnName + "." + propDisplayNames.get(i));
								}
							}
						} else {
							//多语言或者大文本、地理定位字段
							if(isMultiLang) {
								// 把多语言分拆成一列一列处理
								String comment = ResManager.loadKDString("文本", "ExportWriterBuilder_12", BOS_EXPORT, new Object[0]);
								// One column per enabled language, with the current language moved
								// to the front: languages [zh_CN, en_US] with en_US current give
								// [f.en_US, f.zh_CN].
								for (EnabledLang lang : enableLangs) {
									if (lang.number.equals(currLang)) {
										// 当前语言提前
										items.add(0, propName + "." + lang.number);
										display.add(0, getDisplayName(prop) + "." + lang.name);
										desc.add(0, comment);
									} else {
										items.add(propName +  "." + lang.number);
										display.add(getDisplayName(prop) + "." + lang.name);
										desc.add(comment);
									}
								}
							}else if(isLargeText){
								// Large text and geo point columns use the raw keys from the
								// prepare helpers, such as "desc" and "desc_tag", not the field
								// key plus a dot.
								for (String p : props) {
									items.add(p);
								}
								for (int i = 0; i < propDisplayNames.size(); i++) {
									display.add(propDisplayNames.get(i));
								}
							}else if(isGeoPointField) {
								for (String p : props) {
									items.add(p);
								}
								for (int i = 0; i < propDisplayNames.size(); i++) {
									display.add(propDisplayNames.get(i));
								}
							}
						}
					}
					// These maps describe the extra columns of the field, so the client expands it
					// from the same key recorded in fields.
					writer.flexColumn.put(propName, items);
					writer.flexColumnDisplay.put(propName, display);
					writer.flexColumnDesc.put(propName, desc);
					col += items.size();
				}
				// Every emitted field is recorded in order together with its property map, under
				// the possibly prefixed key.
				writer.fields.add(propName);
				writer.properties.put(propName, property);
			}
		}
		return col;
	}

	/**
	 * 根据模板实体解析是否在实体中，解析是否可以导出
	 * @param entityType
	 * @param fieldSet
	 * @return
	 */
	private boolean canExportEntity(DynamicObjectType entityType, Map<String, DynamicObject> fieldSet) {
		// An empty field set gives false, so without a template no entry sequence column is
		// produced.
		boolean canExport = false;
		for (String propName : fieldSet.keySet()) {
			if( entityType.getProperties().get(propName) != null ) {
				canExport = true;
				break;
			}
		}
		return canExport;
	}

	/**
	 * 解析是否需要导出内码
	 * @param fieldSet
	 * @param prop 字段
	 * @param isID 是否内码
	 * @param isPID 是否上级内码
	 * @return
	 */
	private boolean checkToExportId(Map<String, DynamicObject> fieldSet, IDataEntityProperty prop, boolean isID, boolean isPID) {
		// An id or pid column is added only without a template, only for primary-key fields and
		// only when the public parameter enables ids.
		return fieldSet.isEmpty() && (prop instanceof PKFieldProp) && (isID || isPID) && isSysParamExportId();
	}

	/**
	 * 数据风格下解析跨表字段
	 * @param properties
	 * @param acrossProps
	 * @param entityTypeNum
	 */
	private void handleAcrossProperties(DataEntityPropertyCollection properties, String entityTypeNum,
			Map<String, Map<String, IDataEntityProperty>> acrossProps) {
		// Works on the copied collection from parse: cross-table fields that belong to other
		// entities are removed, and this entity's are appended. With {A: {f1}, B: {f2}} while
		// parsing A, f2 is removed and f1 added.
		if (acrossProps == null) {
			return;
		}
		for (Map.Entry<String, Map<String, IDataEntityProperty>> entry : acrossProps.entrySet()) {
			String mainEntityNum = entry.getKey();
			Map<String, IDataEntityProperty> iDataEntityPropertyMap = entry.getValue();
			if (!StringUtils.equals(mainEntityNum, entityTypeNum)) {
				// 其他实体的跨表字段，需要剔除
				for (IDataEntityProperty property : iDataEntityPropertyMap.values()) {
					properties.remove(property);
				}
			} else {
				// 当前实体的跨表字段，需要返回
				properties.addAll(iDataEntityPropertyMap.values());
			}
		}
	}

	/**
	 * 数据风格跨表字段参与导入
	 * @param acrossPropNames
	 * @param isQueryEntity
	 * @param isForImport
	 * @param propName
	 * @return
	 */
	private boolean isQueryEntityAcrossField(Set<String> acrossPropNames, boolean isQueryEntity, boolean isForImport, String propName) {
		// True only while importing a query entity and when the field is one of this entity's
		// cross-table fields, which exempts it from the controlling-field filter in parse.
		return acrossPropNames != null && isQueryEntity && isForImport && acrossPropNames.contains(propName);
	}

	/**
	 * 添加基础资料默认字段
	 * @param propName
	 * @param prop
	 * @param items
	 * @param display
	 * @param desc
	 */
	private void setDefaultBasedataProps(String propName, IDataEntityProperty prop, List<String> items, List<String> display,
			List<String> desc) {
		// Adds two columns in fixed order, code then name, using the referenced type's real number
		// and name properties. A field shown as "Customer" whose number property is labelled
		// "Code" gets the header "Customer.Code".
		boolean isMulBasedata = prop instanceof MulBasedataProp;
		String basedataColumnName = prop.getDisplayName().getLocaleValue();
		String bdNumProp = getBasedataNumberProp((IBasedataField) prop);
		String bdNameProp = getBasedataNameProp((IBasedataField) prop);
		String disPlayNumber = basedataColumnName + appendName((IBasedataField) prop, bdNumProp);
		String disPlayName = basedataColumnName + appendName((IBasedataField) prop, bdNameProp);
		items.add(propName + "." + bdNumProp);
		display.add(disPlayNumber);
		desc.add(String.format(ResManager.loadKDString("%s，支持录入编码", "ExportWriterBuilder_23",BOS_EXPORT, new Object[0]),
				isMulBasedata ? ResManager.loadKDString("多个基础资料用逗号分隔", "ExportWriterBuilder_21",BOS_EXPORT, new Object[0])
								: ResManager.loadKDString("基础资料", "ExportWriterBuilder_22", BOS_EXPORT, new Object[0])
				));
		items.add(propName + "." + bdNameProp);
		display.add(disPlayName);
		desc.add(String.format(ResManager.loadKDString("%s，支持录入名称", "ExportWriterBuilder_24", BOS_EXPORT, new Object[0]),
				isMulBasedata ? ResManager.loadKDString("多个基础资料用逗号分隔", "ExportWriterBuilder_21",BOS_EXPORT, new Object[0])
								: ResManager.loadKDString("基础资料","ExportWriterBuilder_22", BOS_EXPORT, new Object[0])
				));
	}

	/**
	 * 添加多类别基础资料
	 * @param propName
	 * @param basedataColumnName
	 * @param items
	 * @param display
	 * @param desc
	 */
	private void setItemClassProps(String propName, String basedataColumnName, List<String> items, List<String> display,
			List<String> desc) {
		// 多类别基础资料默认有编码和名称字段
		String bdNumProp = NUMBER;
		// Item-class fields always use the literal keys number and name, because their target type
		// varies.
		String bdNameProp = "name";
		String disPlayNumber = String.format(
				ResManager.loadKDString("%s.编码", "MetadataServiceImpl_20", BOS_EXPORT, new Object[0]),
				basedataColumnName);
		String disPlayName = String.format(
				ResManager.loadKDString("%s.名称", "MetadataServiceImpl_19", BOS_EXPORT, new Object[0]),
				basedataColumnName);
		items.add(propName + "." + bdNumProp);
		display.add(disPlayNumber);
		desc.add(ResManager.loadKDString("多类别基础资料，支持录入编码","ExportWriterBuilder_26", BOS_EXPORT, new Object[0]));
		items.add(propName + "." + bdNameProp);
		display.add(disPlayName);
		desc.add(ResManager.loadKDString("多类别基础资料，支持录入名称","ExportWriterBuilder_27", BOS_EXPORT, new Object[0]));
	}

	/**
	 * 添加大文本、超文本字段
	 * @param props
	 * @param propDisplayNames
	 * @param prop
	 * @param propName
	 */
	private void prepareLargeTextProps(List<String> props, List<String> propDisplayNames, IDataEntityProperty prop,
			String propName) {
		// 大文本、超文本，直接取其_tag字段
		props.add(propName);
		// Large text fields have a sibling "_tag" property on the same parent; a missing sibling
		// still gets a column, with an empty header from getDisplayName.
		propDisplayNames.add(getDisplayName(prop));
		props.add(propName + "_tag");
		// 取父实体上的字段属性
		propDisplayNames.add(getDisplayName(prop.getParent().getProperties().get(propName + "_tag")));
	}
	/**
	 * 添加地理定位字段
	 * @param props
	 * @param propDisplayNames
	 * @param prop
	 * @param propName
	 */
	private void prepareGeoPointField(List<String> props, List<String> propDisplayNames, IDataEntityProperty prop,
			String propName) {
		// 地理定位字段：本身、经度(_lo)、纬度(_la)、详细地址(_ad)
		props.add(propName);
		// Geo point fields expand into the field itself plus its _lo, _la and _ad siblings;
		// headers come from the parent's properties, and a missing sibling gives an empty header.
		propDisplayNames.add(getDisplayName(prop));
		if (prop == null){
			return;
		}
		props.add(propName + "_lo");
		propDisplayNames.add(getDisplayName(prop.getParent().getProperties().get(propName + "_lo")));
		props.add(propName + "_la");
		propDisplayNames.add(getDisplayName(prop.getParent().getProperties().get(propName + "_la")));
		props.add(propName + "_ad");
		propDisplayNames.add(getDisplayName(prop.getParent().getProperties().get(propName + "_ad")));
	}

	/**
	 * 添加基础资料相关字段
	 * @param props
	 * @param dataKeyProps
	 * @param propDisplayNames
	 * @param templateRow
	 * @param prop
	 * @param currLang
	 */
	private void prepareBasedataProps(List<String> props, List<String> dataKeyProps, List<String> propDisplayNames,
			DynamicObject templateRow, IDataEntityProperty prop, String currLang) {
		// importprop and exportprop come from the template row; item-class fields are handed to
		// their own helper because their target type varies.
		String imptPropName = templateRow.getString("importprop");
		String exptProp = templateRow.getString("exportprop");
		if ((prop instanceof ItemClassProp)) {
			prepareItemClassProps(props, dataKeyProps, propDisplayNames, imptPropName, exptProp, currLang);
			return;
		}
		// The switch below needs a non-null importprop, since switching on a null String throws a
		// NullPointerException.
		BasedataEntityType refPropType = (BasedataEntityType) ((IBasedataField) prop).getComplexType();
		// 基础资料默认编码和名称
		switch (imptPropName) {
			// A template value of number or name is replaced by the referenced type's configured
			// number or name property, so a type whose code property has another key still maps
			// correctly.
			case NUMBER:
				if (!imptPropName.equals(refPropType.getNumberProperty())) {
					// 基础资料配置c、n不一致，使用基础资料的
					imptPropName = refPropType.getNumberProperty();
				}
				break;
			case "name":
				if (!imptPropName.equals(refPropType.getNameProperty())) {
					imptPropName = refPropType.getNameProperty();
				}
				break;
			default:
				break;
		}
		DataEntityPropertyCollection properties = refPropType.getProperties();
		// 首先解析基础资料导入的属性名称
		IDataEntityProperty refprop = properties.get(imptPropName);
		// The import property comes first, then the export properties with duplicates skipped; a
		// multilingual property gets the current language appended in DataKey, so "name" becomes
		// "name.zh_CN".
		if (StringUtils.isNotBlank(imptPropName)) {
			props.add(imptPropName);
			dataKeyProps.add(refprop instanceof MuliLangTextProp ?imptPropName + "." + currLang : imptPropName);
			propDisplayNames.add(refprop != null ? getDisplayName(refprop) : imptPropName);
		}
		// 然后解析基础资料导出的属性字段
		String[] expotProps = exptProp != null ? exptProp.split(",") : new String[0];
		for (String p : expotProps) {
			if (!StringUtils.isBlank(p)) { // 系统稳定性，防止导出属性出错
				refprop = properties.get(p);
				// Unknown name or number entries are mapped to the type's real name or number
				// property before the lookup is retried.
				if (refprop == null) {
					// 内置的属性，防止基础资料切换了编码和名称，导致导出属性无法获取目标的问题
					if ("name".equals(p) && refPropType.getNameProperty() != null) {
						p = refPropType.getNameProperty();
					} else if(NUMBER.equals(p) && refPropType.getNumberProperty() != null ) {
						p = refPropType.getNumberProperty();
					}
					refprop = properties.get(p);
				}
				if (!props.contains(p)) {
					props.add(p);
					dataKeyProps.add(refprop instanceof MuliLangTextProp ?p + "." + currLang : p);
					// Properties still not found take their header from getRefDisplayName, which
					// handles dotted material master keys.
					propDisplayNames.add(refprop != null ? getDisplayName(refprop) : getRefDisplayName(prop, p));
				}
			}
		}
	}

	/**
	 * 添加日期字段格式化
	 * @param dateFieldFormatMapping
	 * @param templateRow
	 * @param isForImport
	 */
	private void prepareDateFormat(Map<String, String> dateFieldFormatMapping, DynamicObject templateRow, boolean isForImport) {
		// Import templates keep no date formats; the key is the template row's entitynumber, which
		// parse looks up under the field key.
		if (isForImport) {
			return;
		}
		String exportformatname = templateRow.getString("exportformatname");
		if (StringUtils.isNotBlank(exportformatname)) {
			dateFieldFormatMapping.put(templateRow.getString("entitynumber"), exportformatname);
		}
	}

	/**
	 * 添加多类别基础资料
	 * @param props
	 * @param dataKeyProps
	 * @param propDisplayNames
	 * @param imptPropName
	 * @param exptProp
	 * @param currLang
	 */
	private void prepareItemClassProps(List<String> props, List<String> dataKeyProps, List<String> propDisplayNames,
			String imptPropName, String exptProp, String currLang) {
		// 此处多类别基础资料只需要解析编码和名称
		if (StringUtils.isNotEmpty(imptPropName)) {
			// Only the name key gets the language suffix in DataKey, and headers come from the
			// default map, falling back to the raw key.
			props.add(imptPropName);
			dataKeyProps.add("name".equals(imptPropName) ? imptPropName + "." + currLang : imptPropName);
			propDisplayNames.add(defaultFieldNameMap.getOrDefault(imptPropName, imptPropName));
		}
		String[] expotProps = exptProp != null ? exptProp.split(",") : new String[0];
		for (String p : expotProps) {
			if (StringUtils.isNotBlank(p) && !props.contains(p)) {
				props.add(p);
				dataKeyProps.add("name".equals(p) ? p + "." + currLang : p);
				// Any export key other than name is labelled with the code header.
				propDisplayNames.add("name".equals(p) ? kdName : kdCode);
			}
		}
	}

	/**
	 * 获取基础资料编码属性名称
	 *
	 * @param prop
	 * @return
	 */
	private String getBasedataNumberProp(IBasedataField prop) {
		// Casts the field's complex type to BasedataEntityType, so a field whose type is not base
		// data throws a ClassCastException.
		BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
		return entityType.getNumberProperty();
	}

	/**
	 * 获取基础资料名称属性名称
	 *
	 * @param prop
	 * @return
	 */
	private String getBasedataNameProp(IBasedataField prop) {
		BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
		return entityType.getNameProperty();
	}

	/**
	 * 判断字段是否可导入(导出)
	 *
	 * @param prop
	 * @param isForImport
	 * @return
	 */
	private boolean isFieldExportable(IDataEntityProperty prop, boolean isForImport) {
		// Import mode checks the importable flag and export mode checks the exportable flag.
		return isForImport ? ((IFieldHandle) prop).isImportable() : ((IFieldHandle) prop).isExportable();
	}

	/**
	 * 从单据控制属性中判断字段是否参与导出导入
	 *
	 * @param entityType
	 * @param isForImport
	 * @param propName
	 * @return
	 */
	private boolean isControlFieldExportable(IDataEntityType entityType, String propName, boolean isForImport) {
		// A blank controlling key counts as exportable; otherwise the key is looked up on this
		// type and then on each parent type, and reaching a null type gives false.
		if (StringUtils.isNotBlank(propName)) {
			if (entityType == null) {
				return false;
			}
			IFieldHandle prop = (IFieldHandle) entityType.getProperties().get(propName);
			if (prop == null) {
				return isControlFieldExportable(entityType.getParent(), propName, isForImport);
			}
			return isForImport ? prop.isImportable() : prop.isExportable();
		}

		return true;
	}

	/**
	 * 基础资料名称后缀
	 *
	 * @param prop
	 * @param propName
	 * @return
	 */
	private String appendName(IBasedataField prop, String propName) {
		// Returns ".label" of the referenced property when the type has it, and ".key" otherwise.
		BasedataEntityType entityType = (BasedataEntityType) prop.getComplexType();
		IDataEntityProperty bdProp = entityType.getProperty(propName);
		if (entityType.getProperty(propName) != null) {
			return "." + bdProp.getDisplayName();
		} else {
			return "." + propName;
		}
	}

	/**
	 * 英文编码到名称的映射
	 *
	 * @param code
	 * @return
	 */
	private String codeToName(String code) {
		// Maps number, name and cusdisplayproperty to their localized labels; any other code is
		// returned unchanged.
		String columnName = code;
		if (NUMBER.equals(code)) {
			columnName = kdCode;
		} else if ("name".equals(code)) {
			columnName = kdName;
		} else if (CUSDISPLAYPROPERTY.equals(code)) {
			columnName = kdCusProperty;
		}
		return columnName;
	}

	/**
	 * 获取字段显示名称，主要用于多语言字段
	 *
	 * @param prop 数据实体属性
	 * @return 字段显示名称
	 */
	private String getDisplayName(IDataEntityProperty prop) {
		// Null gives an empty string, the id property gives the localized id label, and a blank
		// display name gives the raw property name.
		if (prop == null) {
			return "";
		}
		if ("id".equals(prop.getName())) {
			return kdId;
		}
		LocaleString displayName = prop.getDisplayName();
		if (StringUtils.isBlank(displayName)) {
			return prop.getName();
		}

		return displayName.toString();
	}

	/**
	 * 获取引用类型数据的在模板上展示的标题头
	 *
	 * @param parProp 引用字段属性
	 * @param propName 属性名
	 * @return 字段显示名称
	 */
	private String getRefDisplayName(IDataEntityProperty parProp, String propName) {
		// Only material fields whose referenced type has master-id type 2 use dotted names:
		// "masterid.name" becomes the master field's label, a dot and the label of name in the
		// master type. Everything else returns the key unchanged.
		BasedataEntityType refPropType = (BasedataEntityType) ((IBasedataField) parProp).getComplexType();
		boolean isMaterielRef = parProp instanceof MaterielProp;
		// 物料类型，masterId，导出字段-》"以物料附表中带出的编码_主数据列.物料-物料主数据.编码"
		isMaterielRef = isMaterielRef && (2 == refPropType.getMasteridType());
		if (isMaterielRef && propName.contains(".")) {
			String[] splitName = StringUtils.split(propName, ".");
			// 名称要修改为：物料-物料主数据.名称
			IDataEntityProperty masterProp = refPropType.findProperty(splitName[0]);
			if (masterProp instanceof MasterBasedataProp) {
				IDataEntityProperty prop =
						((MasterBasedataProp) masterProp).getComplexType().getProperties().get(splitName[1]);
				return getDisplayName(masterProp) + "." + getDisplayName(prop);
			}
		}
		return propName;
	}

	/**
	 * 获取默认字段键值对
	 * @return
	 */
	private Map<String, String> getDefaultFieldNameMap() {
		// Default labels for id, name and number, used by prepareItemClassProps when no property
		// metadata is available.
		Map<String, String> map = new HashMap<>(10);
		map.put("id", kdId);
		map.put("name", kdName);
		map.put(NUMBER, kdCode);
		return map;
	}

}
