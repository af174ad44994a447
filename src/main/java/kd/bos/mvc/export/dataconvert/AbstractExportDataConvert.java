/*
 * Base for file-format export converters: it keeps the export context set once by initialize,
 * accepts every batch, bill and entry row by default, and leaves value conversion, row ends and
 * the batch row count (zero here) to subclasses. Property converters are created lazily through
 * getPropConvert and cached per parent-and-property name. beginBill walks that cache to refresh
 * each desensitizable field's per-bill flag before the bill's values are converted.
 */
package kd.bos.mvc.export.dataconvert;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportDataContext;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

abstract class AbstractExportDataConvert implements IExportDataConvert {
	private ExportDataContext context;
	/**
	 * 属性转换器
	 */
	private Map<String, IExportPropConvert> propConverts = new HashMap<>();
	/**
	 * LOG
	 */
	private static Log log = LogFactory.getLog(AbstractExportDataConvert.class);
	
	public ExportDataContext getContext() {
		return this.context;
	}
	
	public IExportPropConvert getPropConvert(IDataEntityProperty prop) {
		// The key joins the parent entity name and the property name. For example, parent
		// 'entryentity' and prop 'qty' give 'entryentity.qty', so same-named fields of the header
		// and of an entry get separate converters.
		String fullPropName = prop.getParent().getName() + "." + prop.getName();
		IExportPropConvert propConvert = propConverts.get(fullPropName);
		if (propConvert == null) {
			propConvert = IExportPropConvert.get(prop);
			// When no converter exists for the property, null is returned and nothing is cached,
			// so the lookup is repeated on every call.
			if (propConvert!=null) {
				propConvert.initialize(this.getContext(), this);
				// 存储
				propConverts.put(fullPropName, propConvert);
			}
		}
		return propConvert;
	}

	@Override
	public void initialize(ExportDataContext context) {
		this.context = context;
	}

	@Override
	public boolean beginBatch(DynamicObject[] billObjs, int rowIndex) {
		return true;
	}

	@Override
	public boolean beginBill(DynamicObject billObj) {
		// 对每个动态对象的脱敏字段进行判断，判断是否需要脱敏
		this.judgeDesensitivityForBill(billObj);
		return true;
	}

	@Override
	public boolean beginEntryRow(IDataEntityType entryType, DynamicObject entryRow) {
		return true;
	}

	@Override
	public void convertValue(IDataEntityProperty prop, Object propValue) {
	}

	@Override
	public void endEntryRow(IDataEntityType entryType, DynamicObject entryRow) {
	}

	@Override
	public void endBill(DynamicObject billObj) {
	}

	@Override
	public int endBatch(DynamicObject[] billObjs) {
		return 0;
	}

	@Override
	public void finished() {
	}
	
	/**
	 * @description 对每个动态对象的脱敏字段进行判断，判断是否需要脱敏
	 * @param billObj 业务对象
	 */
	protected void judgeDesensitivityForBill(DynamicObject billObj) {
		try {
			// 遍历所有导出字段属性转换器
			Iterator<IExportPropConvert> iterator = propConverts.values().iterator();
			while (iterator.hasNext()) {
				IExportPropConvert convert = iterator.next();
				if (!(convert instanceof ExportPropConvert)) {
					continue;
				}
				ExportPropConvert propConvert = (ExportPropConvert)convert;
				if (!propConvert.isDesensitizeField()) {
					continue;
				}
				// 判断当前动态对象的属性是否需要脱敏：
				boolean isDesensitizeRow = PrivacyCenterServiceHelper.isDesensitizeField(propConvert.getProp(), Lang.get().toString(), "EXPORT", billObj);
				propConvert.setBillDesensitizeField(isDesensitizeRow);
			}
		} catch(Exception e) {
			// A failure is logged and the export goes on with every masked field masked for this
			// bill, as a failed field check counts as masked (ConvertUtil.isDesensitizeField).
			log.error(e);
			for (IExportPropConvert convert : propConverts.values()) {
				if (convert instanceof ExportPropConvert && ((ExportPropConvert) convert).isDesensitizeField()) {
					((ExportPropConvert) convert).setBillDesensitizeField(true);
				}
			}
		}
	}
}
