package kd.bos.mvc.export;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.list.BillList;
import kd.bos.permission.api.FieldControlRules;

/**
 * The state of one list export: the header tree, the selection, the rules and sensitive fields, and the ids of the
 * bills and entry rows already written (to blank repeated parent values when fill-parent is off).
 */
public class ExportListContext {

    private Object logId;
    private int billDataCount;
    private BillList billList;
    private Set<String> zeroShow;
    private List<KeyValue> fieldCaptions;
    private List<ListField> listFields;
    private ListSelectedRowCollection selectedRows;
    private SensitiveArgs sensitiveArgs;
    private boolean fillParent;
    private File saveDir;
    private FieldControlRules fieldControlRules;
    private boolean fileFirstRow = true;
    private final Map<String, Set<Object>> idSetMap = new HashMap<>();

    public Object getLogId() {
        return logId;
    }

    public ExportListContext setLogId(Object logId) {
        this.logId = logId;
        return this;
    }

    /** The file name, caption, entity type, export type and list page the task sets are not read again. */
    public ExportListContext setFileName(String fileName) {
        return this;
    }

    public int getBillDataCount() {
        return billDataCount;
    }

    public ExportListContext setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
        return this;
    }

    public ExportListContext setMainEntityDisplayName(String mainEntityDisplayName) {
        return this;
    }

    public BillList getBillList() {
        return billList;
    }

    public ExportListContext setBillList(BillList billList) {
        this.billList = billList;
        return this;
    }

    public ExportListContext setListEntityType(MainEntityType listEntityType) {
        return this;
    }

    public Set<String> getZeroShow() {
        return zeroShow;
    }

    public ExportListContext setZeroShow(Set<String> zeroShow) {
        this.zeroShow = zeroShow;
        return this;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }

    public ExportListContext setFieldCaptions(List<KeyValue> fieldCaptions) {
        this.fieldCaptions = fieldCaptions;
        return this;
    }

    /** Null when the whole list is exported page by page (nothing ticked, export all on). */
    public List<ListField> getListFields() {
        return listFields;
    }

    public ExportListContext setListFields(List<ListField> listFields) {
        this.listFields = listFields;
        return this;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ExportListContext setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
        return this;
    }

    public ExportListContext setExptType(String exptType) {
        return this;
    }

    public ExportListContext setListPageId(String listPageId) {
        return this;
    }

    public SensitiveArgs getSensitiveArgs() {
        return sensitiveArgs;
    }

    public ExportListContext setSensitiveArgs(SensitiveArgs sensitiveArgs) {
        this.sensitiveArgs = sensitiveArgs;
        return this;
    }

    public boolean isFillParent() {
        return fillParent;
    }

    public ExportListContext setFillParent(boolean fillParent) {
        this.fillParent = fillParent;
        return this;
    }

    public File getSaveDir() {
        return saveDir;
    }

    public void setSaveDir(File saveDir) {
        this.saveDir = saveDir;
    }

    public FieldControlRules getFieldControlRules() {
        return fieldControlRules;
    }

    public void setFieldControlRules(FieldControlRules fieldControlRules) {
        this.fieldControlRules = fieldControlRules;
    }

    /** True until the first row of the output is written (a file's first row never has its parent values blanked). */
    public boolean isFileFirstRow() {
        return fileFirstRow;
    }

    public void setFileFirstRow(boolean fileFirstRow) {
        this.fileFirstRow = fileFirstRow;
    }

    /** The ids written so far, by entity name (the main entity and each entry). */
    public Map<String, Set<Object>> getIdSetMap() {
        return idSetMap;
    }

    public void addIdSet(String entityName, Object id) {
        idSetMap.computeIfAbsent(entityName, k -> new HashSet<>()).add(id);
    }
}
