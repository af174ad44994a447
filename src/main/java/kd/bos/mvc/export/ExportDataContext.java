/*
 * Holds the mutable state of one export run: the entity types, primary keys, ordering, output
 * formats, writer, permission and sensitive-field rules, picture and attachment options, and the
 * current Excel row. Most core setters return this, so a context can be built in one chained
 * expression. The other setters are void and cannot be chained. Several collections are created
 * with the object and have only a getter, so every party holding the context fills and reads the
 * same instances.
 */
package kd.bos.mvc.export;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.list.BillList;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.service.metadata.export.ExportWriterFormat;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

public class ExportDataContext {

    private String mainEntityDisplayName;

    private Object logId;

    private BillList billList;

    private String fileName;

    private String exptType;

    private BillEntityType mainEntityType;

    private BillEntityType subMainType;

    /**
     * Stored and returned as the same list reference with no copy, so changes a caller makes after
     * setAllPkIds are visible to every reader of the context.
     */
    private List<Object> allPkIds;

    private String orderby;

    private List<ExportWriterFormat> formats;

    private boolean fillParent;

    /**
     * Primitive, so it reads 0 until setTemplateId is called.
     */
    private long templateId;

    private String listPageId;

    private ExcelWriter excelWriter;

    /**
     * Unlike sensitiveFields, this set is null until setSelectFields is called, so readers must
     * handle null.
     */
    private Set<String> selectFields;

    private FieldControlRules fieldControlRules;

    private SensitiveArgs sensitiveArgs;
    
    private FormatObject formatObject;
    
    /**
     * Defaults to TRUE. Nothing in this class reads it beyond its deprecated getter and setter.
     */
    @Deprecated
    private Boolean bigBillComplete = Boolean.TRUE;

    //是否进行库存精度转换
    private boolean applyMaterialPrecision;

    //是否是单据界面导出
    private boolean billViewExport;

    // 日期类型的字段格式，兼容单据中配置了特殊日期显示格式的情况。
    private Map<String, String> dateFieldFormatMapping;

    /**
     * Null unless setDateFieldFormatMapping was called. Keys and values are both plain strings.
     */
    public Map<String, String> getDateFieldFormatMapping() {
        return dateFieldFormatMapping;
    }

    public void setDateFieldFormatMapping(Map<String, String> dateFieldFormatMapping) {
        this.dateFieldFormatMapping = dateFieldFormatMapping;
    }

    //敏感字段集合
    private Set<String> sensitiveFields = new HashSet<>(16) ;
    
    //是否导出原值
    private Boolean readOriginalNum = Boolean.FALSE;
    //是否导出图片字段
    private Boolean exportPictureProp = Boolean.FALSE;
    //附件面板是否单独为一列
    private Boolean exportAttPropAndPanel = Boolean.FALSE;
    /**
     * LinkedHashSet keeps the order in which entries are added. There is no setter, so it is only
     * ever filled through getAttachmentPanelS.
     */
    private Set<String> attachmentPanelS = new LinkedHashSet<>();
    
    // 图片导出方式 0压缩后导出原图 1压缩后导出缩略图
    private int exportPictureType = 0;
    // 附件导出方式 0压缩后导出原附件 1压缩后导出缩略图
    private int exportAttType = 0;
    
    private String billNo;
    // 附件保存路径
    private File saveDir;
    // 附件下载后的通用url
    private List<String> fileUrlList = new ArrayList<>(1);

    /**
     * Two-level lookup: the object type, then the property within it, to its NumberFormatProvider.
     * Lookups rely on the equals and hashCode of those key types. Only a getter exists, so the map
     * is filled in place.
     */
    private Map<DynamicObjectType, Map<IDataEntityProperty, NumberFormatProvider>> dtNumberFormatProviderMap = new HashMap<>();

    /**提示信息**/
    private final BidiMap<String, String> exportPictureMessageMap = new DualHashBidiMap<>();
    
    private final BidiMap<String, String> exportAttMessageMap = new DualHashBidiMap<>();
    
    public Set<String> getSensitiveFields() {
        return sensitiveFields;
    }

    public void setSensitiveFields(Set<String> sensitiveFields) {
        this.sensitiveFields = sensitiveFields;
    }

    public void addSensitiveField(String field){this.sensitiveFields.add(field);}
    
    public Boolean getReadOriginalNum() {
        return readOriginalNum;
    }

    /**
     * Keys are any Object. Each maps to a list of string-keyed maps. There is no setter, so
     * entries are added through getAttachArr on this same instance.
     */
    private Map<Object, List<Map<String, Object>>> attachArr = new HashMap<>();
    private String attZipFileName;

    // Excel 当前写入行
    private int excelWriteRow;

    public FormatObject getFormatObject() {
    	return formatObject;
    }

    public void setFormatObject(FormatObject formatObject) {
        this.formatObject = formatObject;
    }
    
    public Set<String> getSelectFields() {
    	return selectFields;
    }
    
    public void setSelectFields(Set<String> selectFields) {
    	this.selectFields = selectFields;
    }

    public String getMainEntityDisplayName() {
        return mainEntityDisplayName;
    }

    /**
     * Returns this so that setters of this kind can be chained, for example new
     * ExportDataContext().setLogId(id).setFileName(name).
     */
    public ExportDataContext setMainEntityDisplayName(String mainEntityDisplayName) {
        this.mainEntityDisplayName = mainEntityDisplayName;
        return this;
    }

    public Object getLogId() {
        return logId;
    }

    public ExportDataContext setLogId(Object logId) {
        this.logId = logId;
        return this;
    }

    public BillList getBillList() {
        return billList;
    }

    public ExportDataContext setBillList(BillList billList) {
        this.billList = billList;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public ExportDataContext setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getExptType() {
        return exptType;
    }

    public ExportDataContext setExptType(String exptType) {
        this.exptType = exptType;
        return this;
    }

    public List<Object> getAllPkIds() {
        return allPkIds;
    }

    public ExportDataContext setAllPkIds(List<Object> allPkIds) {
        this.allPkIds = allPkIds;
        return this;
    }

    public String getOrderby() {
        return orderby;
    }

    public ExportDataContext setOrderby(String orderby) {
        this.orderby = orderby;
        return this;
    }

    public List<ExportWriterFormat> getFormats() {
        return formats;
    }

    public ExportDataContext setFormats(List<ExportWriterFormat> formats) {
        this.formats = formats;
        return this;
    }

    public boolean isFillParent() {
        return fillParent;
    }

    public ExportDataContext setFillParent(boolean fillParent) {
        this.fillParent = fillParent;
        return this;
    }

    public long getTemplateId() {
        return templateId;
    }

    public ExportDataContext setTemplateId(long templateId) {
        this.templateId = templateId;
        return this;
    }

    public BillEntityType getMainEntityType() {
        return mainEntityType;
    }

    public ExportDataContext setMainEntityType(BillEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
        return this;
    }

    public BillEntityType getSubMainType() {
        return subMainType;
    }

    /**
     * Void, unlike setMainEntityType, so it cannot sit inside a setter chain.
     */
    public void setSubMainType(BillEntityType subMainType) {
        this.subMainType = subMainType;
    }

    public String getListPageId() {
        return listPageId;
    }

    public ExportDataContext setListPageId(String listPageId) {
        this.listPageId = listPageId;
        return this;
    }

    /**
     * Fluent like the other core setters, while the picture and attachment flag setters below are
     * void.
     */
    public ExportDataContext setReadOriginalNum(Boolean readOriginalNum) {
        this.readOriginalNum = readOriginalNum;
        return this;
    }

    public ExcelWriter getExcelWriter() {
        return excelWriter;
    }

    public void setExcelWriter(ExcelWriter excelWriter) {
        this.excelWriter = excelWriter;
    }

    public FieldControlRules getFieldControlRules() {
        return fieldControlRules;
    }

    public void setFieldControlRules(FieldControlRules fieldControlRules) {
        this.fieldControlRules = fieldControlRules;
    }

    public SensitiveArgs getSensitiveArgs() {
        return sensitiveArgs;
    }

    public ExportDataContext setSensitiveArgs(SensitiveArgs sensitiveArgs) {
        this.sensitiveArgs = sensitiveArgs;
        return this;
    }

    @Deprecated
    public Boolean getBigBillComplete() {
        return bigBillComplete;
    }

    @Deprecated()
    public void setBigBillComplete(Boolean bigBillComplete) {
        this.bigBillComplete = bigBillComplete;
    }

    public boolean isApplyMaterialPrecision() {
        return applyMaterialPrecision;
    }

    public void setApplyMaterialPrecision(boolean applyMaterialPrecision) {
        this.applyMaterialPrecision = applyMaterialPrecision;
    }

    public boolean isBillViewExport() {
        return billViewExport;
    }

    public void setBillViewExport(boolean billViewExport) {
        this.billViewExport = billViewExport;
    }

    /**
     * Returns the live map, so providers put into it are cached for every later reader of this
     * context.
     */
    public Map<DynamicObjectType, Map<IDataEntityProperty, NumberFormatProvider>> getDtNumberFormatProviderMap() {
        return dtNumberFormatProviderMap;
    }

    public BidiMap<String, String> getExportPictureMessageMap() {
        return exportPictureMessageMap;
    }

    public BidiMap<String, String> getExportAttMessageMap() {
        return exportAttMessageMap;
    }

	public Boolean getExportPictureProp() {
		return exportPictureProp;
	}

	public void setExportPictureProp(Boolean exportPictureProp) {
		this.exportPictureProp = exportPictureProp;
	}

	public Boolean getExportAttPropAndPanel() {
		return exportAttPropAndPanel;
	}

	public void setExportAttPropAndPanel(Boolean exportAttPropAndPanel) {
		this.exportAttPropAndPanel = exportAttPropAndPanel;
	}

	public int getExportPictureType() {
		return exportPictureType;
	}

	public void setExportPictureType(int exportPictureType) {
		this.exportPictureType = exportPictureType;
	}

	public int getExportAttType() {
		return exportAttType;
	}

	public void setExportAttType(int exportAttType) {
		this.exportAttType = exportAttType;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public File getSaveDir() {
		return saveDir;
	}

	public void setSaveDir(File saveDir) {
		this.saveDir = saveDir;
	}

	/**
	 * Returns the live map. Callers add attachment entries to it directly.
	 */
	public Map<Object, List<Map<String, Object>>> getAttachArr() {
		return attachArr;
	}

    public String getAttZipFileName() {
        return attZipFileName;
    }

    public void setAttZipFileName(String attZipFileName) {
        this.attZipFileName = attZipFileName;
    }
	public Set<String> getAttachmentPanelS() {
		return attachmentPanelS;
	}

    public List<String> getFileUrlList() {
        return fileUrlList;
    }

    public int getExcelWriteRow() {
        return excelWriteRow;
    }

    public void setExcelWriteRow(int excelWriteRow) {
        this.excelWriteRow = excelWriteRow;
    }
}
