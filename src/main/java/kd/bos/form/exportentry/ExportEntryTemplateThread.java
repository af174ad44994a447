/*
 * Writes the rows of one entry grid, and of the sub-entry grids nested under each row, into an
 * already created streaming Excel sheet, following the column layout of an import template. It
 * runs as a Callable on a worker thread: call leads to doExport, which maps template fields to
 * grid column positions in reSortToTemplate, then writes rows through exportEntry2Excel, which
 * picks either the selected-rows path or the all-rows path. Each row goes through
 * formatAndWriteToCell, which sends every template column to a type-specific writer and, where the
 * privacy rules ask for it, masks the value. Progress is written to the shared page cache under a
 * per-entry key, and the shared latch is counted down when the export ends.
 */
package kd.bos.form.exportentry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.export.util.ConvertUtil;
import kd.bos.export.util.ExportToExcelUtil;
import kd.bos.form.BindingContext;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.dto.ExportEntryByTemplateForSort;
import kd.bos.form.dto.ExportEntryProcess;
import kd.bos.form.dto.ExportEntryTemplateResult;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.util.ExportEntryUtil;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.mvc.export.dataconvert.DesensitiveResult;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 多线程导出
 */
public class ExportEntryTemplateThread implements Callable<ExportEntryTemplateResult> {
    private static final Log log = LogFactory.getLog(ExportEntryTemplateThread.class);
    public static final String DATAINDEX = "dataindex";
    public static final String EXPORT_PROCESS = "export_process_";

    /**
     * Shared with the other export threads; doExport counts it down once in its finally block so
     * the caller waiting on it can see this entry is done.
     */
    private CountDownLatch countDownLatch;
    private SXSSFWorkbook workbook;
    private EntryGrid entryGrid;
    private IPageCache pageCache;
    private ExportWriterFormat writerFormat;
    private SXSSFSheet sheet;
    /**
     * When true, rows are fetched one entry page at a time from the model's collection instead of
     * in 50000-row batches through the grid.
     */
    private boolean isSplitEntry;
    /**
     * Number of parent rows to export; used for the Excel row-limit check, the batch count and the
     * progress figures.
     */
    private int total;
    /**
     * Cached provider, filled only when getNumberFormatProvider is called with reuse set to true.
     */
    private NumberFormatProvider numberFormatProvider = null;
    /**
     * Starts at 0, and no code here changes it, so the row-limit check in doExport is decided by
     * total alone.
     */
    private ReferenceInteger subEntryEntityRowCount = new ReferenceInteger(0);
    /**
     * Field layouts already built by reSortToTemplate, keyed by entry key, so each sub-entry is
     * laid out once even though it is exported again for every parent row.
     */
    private Map<String, List<ExportEntryByTemplateForSort>> templateFieldSortMap = new HashMap<>();
    /**
     * Position of this entry in the export; it becomes the suffix of the page cache progress key.
     */
    private int entryIndex;
    /**
     * Count of parent rows written so far by this thread; sub-entry rows are not counted.
     */
    private int process;
    private ExportSheetStyle styles;

    private static final String BOS_IMPORT = "bos-import";
    private static final String BOS_EXPORT = "bos-export";
    /**
     * Names of template fields that ConvertUtil marks for export masking; when a writer finds its
     * field in this set, it sends the value through writeDesensitizeData.
     */
    private Set desensitizeFieldSet = new HashSet<>();
    /**
     * Form-level masking settings keyed by field name; only the value "DESENSITIZE" makes
     * getExportDesensitizeValue write the grid value unchanged.
     */
    private Map<String,String> desensitizeFieldFormMap = new HashMap<>();
    /**
     * Whether each entry key is in filter-and-sort mode. exportEntry2Excel fills it before any
     * lookup, and the lookups unbox the result, so every entry must pass through there first.
     */
    private Map<String, Boolean> filterAndSortModelMap = new HashMap<>(2);
    // 字段是否需要脱敏
    private Map<String, Boolean> isDesensitizeFieldMap = new HashMap<>(16);

    /**
     * Stores the shared workbook objects and builds one ExportSheetStyle for this thread's
     * workbook. The given request context is applied when the object is constructed.
     */
    public ExportEntryTemplateThread(RequestContext requestContext, CountDownLatch countDownLatch, SXSSFWorkbook workbook,
        EntryGrid entryGrid, IPageCache pageCache, ExportWriterFormat writerFormat, SXSSFSheet sheet,
        boolean isSplitEntry, int total, int entryIndex) {
        //同步上下文
        RequestContext.copyAndSet(requestContext);
        this.countDownLatch = countDownLatch;
        this.workbook = workbook;
        this.entryGrid = entryGrid;
        this.pageCache = pageCache;
        this.writerFormat = writerFormat;
        this.sheet = sheet;
        this.isSplitEntry = isSplitEntry;
        this.total = total;
        this.styles = new ExportSheetStyle(workbook);
        this.entryIndex = entryIndex;
    }

    /**
     * Returns a failure result when the row count reaches 1048576, the row limit of an xlsx sheet,
     * or when the template cannot be mapped. Otherwise it writes all rows and returns a success
     * result that carries the entry key, total and split flag.
     */
    private ExportEntryTemplateResult doExport() {
        if (total >= 1048576 || subEntryEntityRowCount.getValue() >= 1048576) {
            String tooLargeErrMsg =
                String.format(ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数%s行，请合理设置过滤条件，分批导出。",
                    "ExportDataTask_3", BOS_EXPORT, new Object[0]),1048576);
            return new ExportEntryTemplateResult(entryGrid.getEntryKey(),tooLargeErrMsg);
        }
        try {
                // Builds, or takes from the cache, the ordered list of template columns with their
                // positions in the grid row data.
                List<ExportEntryByTemplateForSort> templateFieldSort = reSortToTemplate(entryGrid, writerFormat);
                // A null layout means the grid has no data index; an empty one means the template
                // gives no fields. Both become a failure result, and the finally block still
                // counts down the latch.
                ExportEntryTemplateResult templateFieldResult = isTemplateFieldInEntry(templateFieldSort);
                if (templateFieldResult != null) {
                    return templateFieldResult;
                }
                // Writing starts at sheet row index 4, so the first four rows of the sheet are not
                // written by this export.
                exportEntry2Excel(entryGrid, templateFieldSort, writerFormat, total, 4);
                // Sets progress to total/total so that readers of the cache see the entry as
                // finished, whatever the last step in updateProcess left there.
                pageCache.put(EXPORT_PROCESS + entryIndex,
                        SerializationUtils.toJsonString(new ExportEntryProcess(total, total)));
        } catch (Exception e) {
            // The stack trace is joined into a single string for the log; a failure while building
            // it is logged on its own and does not hide the first error.
            String detailMsg = "";
            try {
                detailMsg = Arrays.stream(e.getStackTrace()).map(item -> item.toString()).collect(Collectors.joining());
            } catch (Exception ex) {
                log.error(String.format(ResManager.loadKDString("[按单据体导入模板导出错误：报错堆栈无法转换]%s", "BOS_IMPORT_22", BOS_IMPORT, new Object[0]), ex));
            }
            log.error(String.format(ResManager.loadKDString("[按单据体导入模板导出错误：当前线程：]%1$s，错误堆栈：%2$s", "BOS_EXPORT_8", BOS_EXPORT,  new Object[0]), Thread.currentThread().getName(), detailMsg));
            // Any exception during writing becomes a failure result with the exception text rather
            // than being thrown to the executor.
            return new ExportEntryTemplateResult(entryGrid.getEntryKey(), e.toString());
        } finally {
            // Runs for a normal return, an early template-error return inside the try, and an
            // exception, so the waiting caller is always released from here.
            countDownLatch.countDown();
        }
        // Reached only when writing finished without an exception.
        return new ExportEntryTemplateResult(true, entryGrid.getEntryKey(), total, isSplitEntry);
    }

    /**
     * Returns the next free sheet row index after this grid's rows and all of their nested
     * sub-entry rows have been written, starting at currentRowIndex.
     */
    private int exportEntry2Excel(EntryGrid entryGrid, List<ExportEntryByTemplateForSort> templateFieldSort,
        ExportWriterFormat writerFormat, int total, int currentRowIndex) {
        // Row selection is read here from the grid; a sub-entry grid always takes the not-selected
        // path, so nested rows are exported in full for each parent.
        boolean hasSelectedRows = entryGrid.getSelectRows().length > 0;
        // 是否是过滤排序模式
        if (filterAndSortModelMap.get(entryGrid.getEntryKey()) == null) {
            // Cached once per entry key, because getDataEntityIndex and
            // createEntryWithEntityIndexMap read it for every row and unbox it, and a missing
            // entry would fail there.
            filterAndSortModelMap.put(entryGrid.getEntryKey(), entryGrid.getModel().isFilterAndSortModel(entryGrid.getEntryKey()));
        }
        if (hasSelectedRows && !(entryGrid instanceof SubEntryGrid)) {
            // 有选中行
            return exportEntryHasSelected(entryGrid, templateFieldSort, writerFormat, currentRowIndex);
        } else {
            //无选中行
            return exportEntryNotSelected(entryGrid, templateFieldSort, writerFormat, total, currentRowIndex);
        }
    }

    /**
     * Returns null when the layout can be used; otherwise it returns a failure result whose
     * message names the entry by writerFormat.displayName.
     */
    private ExportEntryTemplateResult isTemplateFieldInEntry(List<ExportEntryByTemplateForSort> templateFieldSort) {
        if (templateFieldSort == null) {
            String unKnownError = String.format(
                ResManager.loadKDString("导出单据体%1$s失败，请排查当前分录元数据是否正常", "ExportEntryTemplateThread_1", BOS_EXPORT, new Object[0]),
                writerFormat.displayName);
            return new ExportEntryTemplateResult(entryGrid.getEntryKey(), unKnownError);
        }
        if (templateFieldSort.isEmpty()) {
            String notHasTemplateFieldToExport = String.format(ResManager.loadKDString(
                "单据体%1$s不存在模板所需字段，请检查是否存在表单插件动态隐藏单据体列", "ExportEntryTemplateThread_2", BOS_EXPORT, new Object[0]),
                writerFormat.displayName);
            return new ExportEntryTemplateResult(entryGrid.getEntryKey(), notHasTemplateFieldToExport);
        }
        return null;
    }

    /**
     * Exports every (filtered) row of the grid in batches and returns the next free sheet row.
     * With a total of 0 the batch count is 0, so nothing is fetched and currentRowIndex is
     * returned unchanged.
     */
    private int exportEntryNotSelected(EntryGrid entryGrid, List<ExportEntryByTemplateForSort> templateFieldSort,
        ExportWriterFormat writerFormat, int total, int currentRowIndex) {
        // Paged entries use the model's entry page size so each batch matches one loaded page;
        // other entries use a fixed 50000-row batch.
        int pageRows = isSplitEntry ? entryGrid.getModel().getEntryPageSize() : 50000;
        int startIndex = 0;
        int endIndex = pageRows;
        // 按每批行数判断需要导出几批
        int batchCount = total / pageRows + ((total % pageRows) == 0 ? 0 : 1);
        // batchCount above is the total divided by the batch size, rounded up: for example 120001
        // rows with 50000 per batch gives 2 + 1 = 3 batches.
        String entryKey = entryGrid.getEntryKey();
        IFormView view = entryGrid.getView();
        // With one batch the end index is cut down to the real row count instead of a full batch
        // size.
        if (batchCount == 1) {
            endIndex = total;
        }
        for (int i = 0; i < batchCount; i++) {
            EntryData entryData = null;
            // The page-by-page fetch is used only for top-level paged entries; sub-entries always
            // go through grid.getEntryData.
            if (isSplitEntry && !(entryGrid instanceof SubEntryGrid)) {
                // fetchEntryRows loads the page that starts at startIndex into the collection, so
                // the loop below sees only this batch's entities.
                DynamicObjectCollection coll = entryGrid.getModel().getEntryEntity(entryGrid.getEntryKey());
                // 拉取当前批次的数据
                coll.fetchEntryRows(startIndex, entryGrid.getModel().getEntryPageSize());
                // The rows list, "pagerows", the data index map and the format info below are
                // assembled into the same shape getEntryData returns, so the writing code later
                // treats both paths alike.
                List<Object> rows = new ArrayList<>(10);
                for (int j = 0; j < coll.size(); j++) {
                    // The row index passed to BindingContext is startIndex + j, the absolute index
                    // of the row in the entry, so the bound values match the grid's full row
                    // numbering.
                    BindingContext bindCtx = new BindingContext(coll.getDynamicObjectType(),
                            coll.get(j), startIndex + j, null);
                    List<Object> rowBindValue = entryGrid.getRowBindValue(bindCtx);
                    rows.add(rowBindValue);
                }
                Map<String, Object> data = new HashMap<>();
                data.put("rows", rows);
                data.put("pagerows", pageRows);
                data.put(DATAINDEX, entryGrid.getDataIndex());
                // Number format info is rebuilt for this batch's entities (reuse is false),
                // because currency and unit formats depend on the rows being exported.
                Map<String, Object> fmtInfo =
                        getFmtInfo(coll.toArray(new DynamicObject[0]), startIndex, entryGrid.getView(), entryGrid,entryKey);
                entryData = new EntryData(entryKey, startIndex, endIndex, pageRows,
                        coll.toArray(new DynamicObject[0]), data, fmtInfo);
            } else {
                // Grid data is fetched by several export threads at once and the call may throw;
                // it is retried with a 4 ms pause, and after more than 20 failures the loop stops
                // with entryData still null, which the check below turns into a KDBizException.
                boolean retry = true;
                int retryCount = 0;
                while (retry){
                    try {
                        // The last argument asks the grid for the data of batch i, covering rows
                        // startIndex up to endIndex.
                        entryData = entryGrid.getEntryData(pageRows, startIndex, endIndex, batchCount, pageRows, i, true);
                        retry = false;
                    }catch (Exception e){
                        log.error("[按单据体导入模板导出,多线程并发获取分录数据异常]" + e);
                        try {
                            Thread.sleep(4);
                        } catch (InterruptedException ex) {
                            log.error("[按单据体导入模板导出,多线程并发获取分录数据，线程休眠异常]" + e);
                        }
                        retry = true;
                        retryCount++;
                    }finally{
                        if(retryCount > 20){
                            retry = false;
                        }
                    }
                }
            }
            // Moves endIndex on for the next batch; the last batch sets it to total.
            if (i == batchCount - 1) {
                endIndex = total;
            } else {
                endIndex += pageRows;
            }
            // A missing data map or a missing "rows" entry means the grid returned nothing usable,
            // which stops the whole export of this entry.
            if (entryData == null || MapUtils.isEmpty(entryData.getData()) || entryData.getData().get("rows") == null) {
                throw new KDBizException(ResManager.loadKDString("单据体导出异常，无法获取分录数据", "ExportEntryTemplateThread_0", BOS_EXPORT, new Object[0]));
            }
            List<Object> rows = (List<Object>) (entryData.getData().get("rows"));
            // An empty batch ends the export of this grid at once, even if later batches were
            // planned.
            if (rows.size() == 0) {
                return currentRowIndex;
            }
            // In filter-and-sort mode this appends each row's position in the batch to the end of
            // the row list; getDataEntityIndex on the next lines depends on that appended value.
            createEntryWithEntityIndexMap(entryGrid, rows);
            for (Object rowObjectList : rows) {
                // The index chooses which DynamicObject in the batch belongs to this grid row, so
                // pk, base data and masking all read the right entity.
                int dataEntityIndex = getDataEntityIndex((List) rowObjectList, entryData);
                DynamicObject dataEntity = entryData.getDataEntitys()[dataEntityIndex];
                Object pkValue = dataEntity.getPkValue();
                // Rows with no saved key ("0" or null) fall back to the entity's instance id,
                // which writePk then receives.
                if (pkValue == null || StringUtils.equals(pkValue.toString(), "0")) {
                    pkValue = dataEntity.getDataEntityState().getInstanceId();
                }
                // Each row is written at writerFormat.col, the template column where this entry's
                // block starts.
                writeRowDataNotSelected(currentRowIndex, writerFormat.col, (List) rowObjectList, templateFieldSort, pkValue, entryGrid, entryData, writerFormat,dataEntity);
                currentRowIndex++;
                // Progress counts top-level rows only; updateProcess ignores sub-entry grids.
                updateProcess(entryGrid);
                // Sub-entries are exported after their parent row, while the parent is focused, so
                // the sub grid shows that parent's children.
                if (!writerFormat.next.isEmpty() && !(entryGrid instanceof SubEntryGrid)) {
                    // 导出当前行的子单据体; the focus takes the row's index in the entry (its first
                    // element), as on the selected paths, not its position in this batch.
                    entryGrid.getEntryState().setFocusRow((int) ((List) rowObjectList).get(0));
                    // Sub-entry rows start on the parent's own sheet row, in their own column
                    // block, so the first child shares the parent's line.
                    int subEntryRowIndex = currentRowIndex - 1;
                    for (int t = 0; t < writerFormat.next.size(); t++) {
                        ExportWriterFormat exportWriterFormat = writerFormat.next.get(t);
                        EntryGrid subEntryGrid = (EntryGrid)view.getControl(exportWriterFormat.name);
                        int subEntryColIndex = writerFormat.col;
                        // Recursion: the sub grid takes the not-selected path and returns its next
                        // free row. For example, a parent at row 4 with three children fills rows
                        // 4, 5 and 6 and returns 7.
                        int nextRowIndex = exportEntry2Excel(subEntryGrid, reSortToTemplate(subEntryGrid, exportWriterFormat),exportWriterFormat,getTotal(view,subEntryGrid.getEntryKey()), subEntryRowIndex);
                        // Keeps the largest next row across all sub-entries, so the next parent
                        // row starts below the longest child block; with the example above
                        // currentRowIndex moves from 5 to 7.
                        if(nextRowIndex > currentRowIndex){
                            currentRowIndex = nextRowIndex;
                        }
                    }
                }
            }
            // startIndex moves on by one batch, and the page fetch and BindingContext indexes of
            // the next batch use it.
            startIndex += pageRows;
        }
        return currentRowIndex;
    }

    /**
     * Publishes progress to the page cache every 1000 parent rows, for example after rows 1000,
     * 2000 and so on; sub-entry rows never change the counter.
     */
    private void updateProcess(EntryGrid entryGrid) {
        if (!(entryGrid instanceof SubEntryGrid)) {
            process++;
            // 每导出1000行更新一次进度
            if (process % 1000 == 0) {
                // The key export_process_ followed by entryIndex keeps the progress of each entry
                // thread apart in the shared page cache, and saveChanges is called so readers of
                // the cache see the update.
                pageCache.put(EXPORT_PROCESS + entryIndex,
                        SerializationUtils.toJsonString(new ExportEntryProcess(process, total)));
                pageCache.saveChanges();
            }
        }
    }

    /**
     * Reuses a sheet row that already exists, because sub-entry rows can share a sheet row with
     * their parent or with an earlier sub-entry block.
     */
    private void writeRowDataNotSelected(int currentRowIndex, int currentColIndex, List<Object> rowObjectList,
        List<ExportEntryByTemplateForSort> templateFieldSort, Object pkValue, EntryGrid entryGrid, EntryData entryData,
        ExportWriterFormat exportWriterFormat,DynamicObject dataEntity) {
        //创建数据行
        SXSSFRow row;
        if (sheet.getRow(currentRowIndex) == null) {
            row = sheet.createRow(currentRowIndex);
        } else {
            row = sheet.getRow(currentRowIndex);
        }
        formatAndWriteToCell(currentColIndex, rowObjectList, templateFieldSort, pkValue, entryData, exportWriterFormat, row, entryGrid,dataEntity);
    }

    /**
     * Writes one grid row into the sheet row, one template field after another. excelColForEntry
     * is the offset from currentColIndex, and every writer returns the next offset, so a field
     * that fills several columns, or that is blank, still keeps later template columns aligned.
     */
    private void formatAndWriteToCell(int currentColIndex, List<Object> rowObjectList,
        List<ExportEntryByTemplateForSort> templateFieldSort, Object pkValue, EntryData entryData,
        ExportWriterFormat exportWriterFormat, SXSSFRow row, EntryGrid entryGrid,DynamicObject dataEntity) {
        // Offset starts at 0 for each row; currentColIndex is added when a cell is created.
        int excelColForEntry = 0;
        // Properties are looked up in the main grid's view model, which also covers the sub-entry
        // fields, since the same view holds all entries.
        IDataModel model = this.entryGrid.getView().getModel();
        for (ExportEntryByTemplateForSort exportEntryByTemplateForSort : templateFieldSort) {
            Integer indexInEntry = exportEntryByTemplateForSort.getIndexInEntry();
            List<String> flexColumns = exportEntryByTemplateForSort.getFlexColumns();
            // An index of -1 is the matchid pseudo-column made in reSortToTemplate, which holds
            // the row's key.
            if (indexInEntry != null && indexInEntry == -1) {
                excelColForEntry = writePk(currentColIndex, pkValue, row, excelColForEntry);
            } else if (indexInEntry == null || null == rowObjectList.get(indexInEntry)) {
                // A field that is not in the grid, or has no value in this row, leaves blank cells
                // across all of its columns.
                excelColForEntry = writeNotExist(excelColForEntry, flexColumns);
            } else {
                String fieldName = exportEntryByTemplateForSort.getFieldName();
                // Template metadata for the field: "PropType", "InputType", "isStart",
                // "ImportProp" and "ExportProp" are read from this map by the writers.
                Map<String, Object> propertyInputMessageMap = exportWriterFormat.properties.get(fieldName);
                Object propType = propertyInputMessageMap.get("PropType");
                Object valueInEntryData = rowObjectList.get(indexInEntry);
                Object inputType = propertyInputMessageMap.get("InputType");
                // Without an input type, the grid value is written as its string form.
                if (null == inputType) {
                    excelColForEntry =
                        writeNoType(formatNoTypeValue(valueInEntryData), row, excelColForEntry, currentColIndex);
                    continue;
                }
                IDataEntityProperty property = model.getProperty(exportEntryByTemplateForSort.getFieldName());
                // A String[] input type means the field is a choice list of "label # value" items,
                // handled by writeCombo.
                if (propType != null && inputType instanceof String[]) {
                    excelColForEntry = writeCombo(currentColIndex, row, excelColForEntry, propType, valueInEntryData,
                        (String[])inputType, exportEntryByTemplateForSort,property,dataEntity);
                    continue;
                }
                // The checks below run in order, so for example an AdminDivisionProp is caught
                // before the decimal, date and text checks and TextProp only after the time check.
                String inputTypeStr = inputType.toString();
                if (StringUtils.equals(inputTypeStr, "refbilldata")) {
                    excelColForEntry = writeNoType(formatRefBillDataValue(valueInEntryData), row, excelColForEntry,
                        currentColIndex);
                } else if (StringUtils.equals(inputTypeStr, "basedata")) {
                    // Base data is read again from the entity rather than from the grid value, so
                    // the template's import and export sub-properties can be written.
                    excelColForEntry =
                        formatBaseDataValue(currentColIndex, row, dataEntity, excelColForEntry, model, fieldName, propertyInputMessageMap);
                } else if (StringUtils.equals(inputType.toString(), "flex")) {
                    excelColForEntry =
                        writeFlex(currentColIndex, row, excelColForEntry, flexColumns, propertyInputMessageMap, valueInEntryData);
                } else if (StringUtils.equals(inputType.toString(), "largetext")) {
                    excelColForEntry = writeLargeText(currentColIndex, rowObjectList, entryData, row, excelColForEntry,
                        flexColumns, fieldName, valueInEntryData);
                } else if (StringUtils.equals(inputType.toString(), "multilang")) {
                    excelColForEntry =
                        writeMulLang(currentColIndex, row, excelColForEntry, exportEntryByTemplateForSort, flexColumns, propertyInputMessageMap,
                            valueInEntryData,property,dataEntity);
                } else if (property instanceof AdminDivisionProp) {
                    excelColForEntry = writeAdminDivision(currentColIndex, row, excelColForEntry, valueInEntryData);
                } else if (StringUtils.equals(inputType.toString(), "decimal")) {
                    excelColForEntry = writeDecimal(currentColIndex, rowObjectList, entryData, row, entryGrid,
                        excelColForEntry, exportEntryByTemplateForSort, valueInEntryData,property,dataEntity);
                } else if (StringUtils.equals(inputType.toString(), "date")) {
                    excelColForEntry =
                        writeDate(exportEntryByTemplateForSort, row, excelColForEntry, currentColIndex, valueInEntryData, propType,
                            propertyInputMessageMap, styles.getDateStyle(),property,dataEntity);
                } else if (StringUtils.equals(inputType.toString(), "datetime")) {
                    excelColForEntry =
                        writeDate(exportEntryByTemplateForSort, row, excelColForEntry, currentColIndex, valueInEntryData, propType,
                            propertyInputMessageMap, styles.getDatetimeStyle(),property,dataEntity);
                } else if (StringUtils.equals(inputType.toString(), "time")) {
                    // 时间字段差异化处理
                    excelColForEntry = writeTime(currentColIndex, row, excelColForEntry, exportEntryByTemplateForSort,
                        propertyInputMessageMap, propType, valueInEntryData,property, dataEntity);
                } else if (property instanceof TextProp) {
                    excelColForEntry = writeText(currentColIndex, row, excelColForEntry, exportEntryByTemplateForSort,
                        propertyInputMessageMap, propType, valueInEntryData,property, dataEntity);
                } else {
                    // Fallback: an array value writes its first element and any other value its
                    // string form; the column moves on by one even when the value is null.
                    if (valueInEntryData != null) {
                        if (valueInEntryData instanceof Object[]) {
                            CellUtil.createCell(row, excelColForEntry + currentColIndex,
                                ((Object[])valueInEntryData)[0].toString(), styles.getTextStyle());
                        } else {
                            CellUtil.createCell(row, excelColForEntry + currentColIndex, valueInEntryData.toString(),
                                styles.getTextStyle());
                        }
                    }
                    excelColForEntry++;
                }
            }
        }
    }

    /**
     * Writes one cell for the first "ImportProp" entry, if any, and then one for each "ExportProp"
     * entry. For example ImportProp ["number"] and ExportProp ["name"] give two cells: number,
     * then name.
     */
    private int formatBaseDataValue(int currentColIndex, SXSSFRow row, DynamicObject dataEntity, int excelColForEntry, IDataModel model, String fieldName, Map<String, Object> propertyInputMessageMap) {
        IDataEntityProperty prop = model.getProperty(fieldName);
        // The value comes from the row's own entity (a DynamicObject, or a collection for
        // multi-select base data).
        Object obj = prop.getValue(dataEntity);
        // The main data entity of the form is passed to the masking calls as the row context.
        DynamicObject activeRow = model.getDataEntity();
        List<String> allProps = new ArrayList<>(2);
        List<String> importProps = (List) propertyInputMessageMap.get("ImportProp");
        if (CollectionUtils.isNotEmpty(importProps)) {
            allProps.add(importProps.get(0));
        }
        List<String> exportProps = (List) propertyInputMessageMap.get("ExportProp");
        if (CollectionUtils.isNotEmpty(exportProps)) {
            allProps.addAll(exportProps);
        }
        // Filled by reSortToTemplate for every template field; unboxing here needs the field to
        // have gone through that method first.
        boolean isDesensitizeField = isDesensitizeFieldMap.get(prop.getName());
        for (String exportPropName : allProps) {
            String writeValue;
            if (prop instanceof MulBasedataProp) {
                writeValue = formatMulBaseDataWriteValueWithExProp(exportPropName, prop, activeRow, (MulBasedataDynamicObjectCollection)obj,isDesensitizeField);
            } else {
                writeValue = formatBaseDataWriteValueWithExProp((DynamicObject)obj, exportPropName, prop,activeRow,isDesensitizeField);
            }
            excelColForEntry = writeNoType(writeValue, row, excelColForEntry, currentColIndex);
        }
        return excelColForEntry;
    }

    /**
     * Chooses a material-, item-class- or plain-base-data reader for the sub-property, then masks
     * the result; a null masked value becomes an empty cell.
     */
    private String formatBaseDataWriteValueWithExProp(DynamicObject obj, String propName, IDataEntityProperty prop, DynamicObject activeRow,boolean isDesensitizeField) {
        Object res;
        if (prop instanceof MaterielProp) {
            res = formatMaterielBaseDataWriteValue(obj, propName, prop);
        } else if (prop instanceof ItemClassProp) {
            res = formatItemClassWriteValueWithExProp(obj, propName, prop);
        } else {
            res = formatBaseDataWriteValue(obj, propName, prop);
        }
        // Non-null values go through plugin rules and then field rules; null values use the null
        // path, which also tries the sub-property as the masking key.
        DesensitiveResult writeValue;
        if (res != null) {
            writeValue = deSensitiveProcess(prop, res, activeRow, propName, isDesensitizeField);
        } else {
            writeValue = deSensitiveNullValue(prop, res, activeRow, propName, isDesensitizeField);
        }
        return writeValue.getValue() == null ? "" : writeValue.getValue().toString();
    }

    /**
     * Template names "number" and "name" are changed into the base data type's real number and
     * name properties before the lookup; a sub-property the type lacks gives null, and an empty
     * cell.
     */
    private Object formatItemClassWriteValueWithExProp(DynamicObject obj, String propName, IDataEntityProperty prop) {
        if (obj == null) {
            return null;
        }
        BasedataEntityType dataEntityType = (BasedataEntityType)obj.getDataEntityType();
        if ("number".equals(propName)) {
            propName = dataEntityType.getNumberProperty();
        } else if ("name".equals(propName)) {
            propName = dataEntityType.getNameProperty();
        }
        if (!dataEntityType.getProperties().containsKey(propName)) {
            return null;
        }
        IDataEntityProperty subprop =
            ((BasedataProp)prop).getComplexType().getProperties().get(propName);
        // Fields that provide IFieldHandle give their display value instead of the raw stored
        // value.
        return subprop instanceof IFieldHandle
            ? ((IFieldHandle)subprop).getBasePropDisplayValue(obj)
            : obj.get(propName);
    }

    /**
     * Gathers the referenced base data from each row of the multi-select collection, reads the
     * chosen sub-property from each, masks it, and joins the values with commas. For example two
     * items named A and B give "A,B".
     */
    private String formatMulBaseDataWriteValueWithExProp(String propName, IDataEntityProperty prop, DynamicObject activeRow, MulBasedataDynamicObjectCollection value, boolean isDesensitizeField) {
        DynamicObjectCollection rows = value;
        List<DynamicObject> bdObjs = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Each collection row is a link row; the referenced base data object is read from it
            // through refBaseProp, and null references are skipped.
            DynamicObject bdObj = (DynamicObject)((MulBasedataProp)prop).getRefBaseProp().getValueFast(row);
            if (bdObj != null) {
                bdObjs.add(bdObj);
            }
        }
        // With no referenced items, a null value is sent through the null-value masking path, as
        // for single base data.
        if (bdObjs.isEmpty()) {
            DesensitiveResult res = deSensitiveNullValue(prop, null, activeRow, propName, isDesensitizeField);
            return res.getValue() == null ? "" : res.getValue().toString();
        }
        List<String> propValues = new ArrayList<>(bdObjs.size());
        BasedataEntityType baseType = (BasedataEntityType)((MulBasedataProp)prop).getComplexType();
        for (DynamicObject bdObj : bdObjs) {
            DynamicProperty subprop = baseType.getProperty(propName);
            Object subValue = subprop instanceof IFieldHandle
                ? ((IFieldHandle)subprop).getBasePropDisplayValue(bdObj)
                : bdObj.get(propName);
            if (subValue != null) {
                // The masking key is the field name and sub-property joined by a dot, the same
                // form deSensitiveProcess uses.
                String fieldName = prop.getName() + "." + propName;
                DesensitiveResult result = deSensitive(prop,fieldName,subValue,bdObj,isDesensitizeField);
                // Field-level rules are tried first; when neither a plugin rule nor a field rule
                // changed the value, the sub-property's own masking is tried.
                if (!result.isPluginSensitive() && !result.isSensitive()) {
                    result = getSensitiveValue(subprop, subValue, bdObj, null, fieldName,isDesensitizeField);
                }
                propValues.add(result.getValue().toString());
            }
        }
        // Null sub-property values were skipped above, so they leave no empty slot between the
        // commas.
        return String.join(",", propValues);
    }

    /**
     * Writes one text cell. Fields in desensitizeFieldSet are masked; fields with only a
     * form-level setting read the raw entity value first.
     */
    private int writeText(int currentColIndex, SXSSFRow row, int excelColForEntry, ExportEntryByTemplateForSort exportEntryByTemplateForSort, Map<String, Object> propertyInputMessageMap, Object propType, Object valueInEntryData, IDataEntityProperty property, DynamicObject dataEntity) {
        String fieldName = exportEntryByTemplateForSort.getFieldName();
        // 导出脱敏处理
        if (desensitizeFieldSet.contains(fieldName)) {
            return writeDesensitizeData(exportEntryByTemplateForSort, row, excelColForEntry, currentColIndex, valueInEntryData, property, dataEntity, fieldName);
        }
        // For form-level masked fields, the grid value may already be masked, so the value is
        // taken from the entity through getExportData.
        boolean isFormDesensitize = desensitizeFieldFormMap.containsKey(fieldName);
        // 表单字段的脱敏，在脱敏前取导出数据
        if (isFormDesensitize) {
            valueInEntryData = getExportData(valueInEntryData, property,dataEntity);
        }
        // The value is cast to String, so this branch expects the grid to give text for TextProp
        // fields.
        SXSSFCell cell = row.createCell(excelColForEntry + currentColIndex);
        cell.setCellValue((String)valueInEntryData);
        cell.setCellStyle(styles.getTextStyle());
        excelColForEntry++;
        return excelColForEntry;
    }

    /**
     * Prefers the value read from the row entity through the property and falls back to the grid
     * value when the property is null or the entity holds no value.
     */
    private Object getExportData(Object valueInEntryData,IDataEntityProperty property,DynamicObject dataEntity){
        return (property != null && property.getValue(dataEntity) != null) ? property.getValue(dataEntity) : valueInEntryData;
    }

    /**
     * Writes a time field as text. An Integer value is formatted by ExportEntryUtil.formatTimeStr;
     * a range value is split on commas, and isStart chooses the first or second half before that
     * half is parsed and formatted.
     */
    private int writeTime(int currentColIndex, SXSSFRow row, int excelColForEntry, ExportEntryByTemplateForSort exportEntryByTemplateForSort, Map<String, Object> propertyInputMessageMap, Object propType, Object valueInEntryData, IDataEntityProperty property, DynamicObject dataEntity) {
        String fieldName = exportEntryByTemplateForSort.getFieldName();
        // 导出脱敏处理
        if (desensitizeFieldSet.contains(fieldName)) {
            return writeDesensitizeData(exportEntryByTemplateForSort, row, excelColForEntry, currentColIndex, valueInEntryData, property, dataEntity, fieldName);
        }
        boolean isFormDesensitize = desensitizeFieldFormMap.containsKey(fieldName);
        // 表单字段的脱敏，在脱敏前取导出数据
        if(isFormDesensitize){
            valueInEntryData = getExportData(valueInEntryData,property,dataEntity);
        }
        String finalValueDate = "";
        if (valueInEntryData instanceof Integer) {
            finalValueDate = ExportEntryUtil.formatTimeStr((Integer)valueInEntryData);
        } else if (propType != null && propertyInputMessageMap.get("isStart") != null
            && valueInEntryData.toString().indexOf(44) != -1) {
            // For a start column the text before the comma is used, otherwise the text after it;
            // the half is trimmed and parsed as an Integer before formatting.
            if (StringUtils.equals(propertyInputMessageMap.get("isStart").toString(), "true")) {
                finalValueDate = ((String)valueInEntryData).split(",")[0];
            } else {
                finalValueDate = ((String)valueInEntryData).split(",")[1];
            }
            finalValueDate = ExportEntryUtil.formatTimeStr(Integer.valueOf(finalValueDate.trim()));
        }
        // ", " is what an empty range looks like, so it becomes an empty cell.
        if (StringUtils.equals(finalValueDate, ", ")) {
            finalValueDate = "";
        }
        SXSSFCell cell = row.createCell(excelColForEntry + currentColIndex);
        cell.setCellValue(finalValueDate);
        cell.setCellStyle(styles.getTextStyle());
        excelColForEntry++;
        return excelColForEntry;
    }

    /**
     * Writes one masked cell without a style. Unless the form-level mode is "DESENSITIZE", the raw
     * entity value is read and masked through the privacy service; in that mode the grid value is
     * written unchanged.
     */
    private int getExportDesensitizeValue(int currentColIndex, SXSSFRow row, int excelColForEntry, ExportEntryByTemplateForSort exportEntryByTemplateForSort, Object valueInEntryData, IDataEntityProperty property, DynamicObject dataEntity, DynamicObject obj, boolean isExpDesensitize,boolean isFormDesensitize) {
        // The main data entity is the masking context here, not the row entity.
        if (!isFormDesensitize) {
            valueInEntryData = getExportData(valueInEntryData, property, dataEntity);
            DesensitiveResult desentiviteResult = getSensitiveValue(property, valueInEntryData, obj, null, exportEntryByTemplateForSort.getFieldName(), isExpDesensitize);
            valueInEntryData = desentiviteResult.getValue() == null ? "" : desentiviteResult.getValue().toString();
        }
        // An empty string stands for a masked null, so the cell is always created.
        SXSSFCell cell = row.createCell(excelColForEntry + currentColIndex);
        cell.setCellValue(valueInEntryData.toString());
        excelColForEntry++;
        return excelColForEntry;
    }

    /**
     * Writes a date or datetime field as text with the given style, which chooses between date and
     * datetime display.
     */
    private int writeDate(ExportEntryByTemplateForSort exportEntryByTemplateForSort,SXSSFRow row, int excelColForEntry, int currentColIndex, Object valueInEntryData, Object propType, Map<String, Object> propertyInputMessageMap, CellStyle cellStyle, IDataEntityProperty property,DynamicObject dataEntity) {
        String fieldName = exportEntryByTemplateForSort.getFieldName();
        // 导出 脱敏处理
        if (desensitizeFieldSet.contains(fieldName)) {
            return writeDesensitizeData(exportEntryByTemplateForSort, row, excelColForEntry, currentColIndex, valueInEntryData, property, dataEntity, fieldName);
        }
        boolean isFormDesensitize = desensitizeFieldFormMap.containsKey(fieldName);
        // 表单字段的脱敏，在脱敏前取导出数据
        if (isFormDesensitize) {
            valueInEntryData = getExportData(valueInEntryData, property, dataEntity);
            // A raw Date read from the entity is formatted through the DateTimeProp, so the cell
            // holds display text rather than a date value.
            if (valueInEntryData instanceof Date && property instanceof DateTimeProp) {
               valueInEntryData = ((DateTimeProp) property).format(dataEntity,(Date) valueInEntryData);
            }
        }
        String finalValueDate = null;
        // Range fields have "isStart" in the template map; their value holds start and end split
        // by a comma, and isStart "true" chooses the first part.
        if (propType != null && propertyInputMessageMap.get("isStart") != null) {
            propType.toString();
            if (valueInEntryData.toString().indexOf(44) != -1) {
                if (StringUtils.equals(propertyInputMessageMap.get("isStart").toString(), "true")) {
                    finalValueDate = ((String)valueInEntryData).split(",")[0];
                } else {
                    finalValueDate = ((String)valueInEntryData).split(",")[1];
                }
            }
        }
        // Uses the chosen range half when there is one, else the whole value, and writes ", " (an
        // empty range) as an empty string.
        SXSSFCell cell = row.createCell(excelColForEntry + currentColIndex);
        cell.setCellValue(StringUtils.isEmpty(finalValueDate) ? (StringUtils.equals(valueInEntryData.toString(), ", ") ? ""
            : valueInEntryData.toString()) : finalValueDate);
        cell.setCellStyle(cellStyle);
        excelColForEntry++;
        return excelColForEntry;
    }

    /**
     * Entry point for export masking from the writers; those writers call it only for fields in
     * desensitizeFieldSet, so isExpDesensitize is true there.
     */
    private Integer writeDesensitizeData(ExportEntryByTemplateForSort exportEntryByTemplateForSort, SXSSFRow row, int excelColForEntry, int currentColIndex, Object valueInEntryData, IDataEntityProperty property, DynamicObject dataEntity, String fieldName) {
        DynamicObject obj = entryGrid.getView().getModel().getDataEntity();
        boolean isExpDesensitize = desensitizeFieldSet.contains(fieldName);
        // Form-level masking counts only when the field's mode is exactly "DESENSITIZE".
        boolean isFormDesensitize = desensitizeFieldFormMap.containsKey(fieldName) && StringUtils.equals(desensitizeFieldFormMap.get(fieldName), "DESENSITIZE");
        return getExportDesensitizeValue(currentColIndex, row, excelColForEntry, exportEntryByTemplateForSort, valueInEntryData, property, dataEntity, obj, isExpDesensitize,isFormDesensitize);
    }

    /**
     * Writes a numeric cell. Amounts and quantities are first formatted with their currency or
     * unit precision, and zero is left blank for decimal fields that hide zero; all other values
     * are written as doubles with a decimal style for their precision.
     */
    private int writeDecimal(int currentColIndex, List<Object> rowObjectList, EntryData entryData, SXSSFRow row,
        EntryGrid entryGrid, int excelColForEntry, ExportEntryByTemplateForSort exportEntryByTemplateForSort,
        Object valueInEntryData, IDataEntityProperty property,DynamicObject dataEntity) {
        String fieldName = exportEntryByTemplateForSort.getFieldName();
        // 导出脱敏处理
        if (desensitizeFieldSet.contains(fieldName)) {
            return writeDesensitizeData(exportEntryByTemplateForSort, row, excelColForEntry, currentColIndex, valueInEntryData, property, dataEntity, fieldName);
        }
        boolean isFormDesensitize = desensitizeFieldFormMap.containsKey(fieldName);
        // 表单字段的脱敏，在脱敏前取导出数据
        if(isFormDesensitize){
            valueInEntryData = getExportData(valueInEntryData, property, dataEntity);
        }
        // The entity index is needed because formatAmount and formatQty read currency and unit
        // context from the row's entity.
        int dataEntityIndex = getDataEntityIndex(rowObjectList, entryData);
        // Amount and quantity values may come as an array whose first element is the number; only
        // that element is formatted.
        if (property instanceof AmountProp) {
            if (valueInEntryData.getClass().isArray() && ((Object[])valueInEntryData).length >= 2) {
                valueInEntryData = ((Object[])valueInEntryData)[0];
            }
            valueInEntryData = ExportEntryUtil.formatAmount(property, rowObjectList, entryGrid.getDataIndex(),
                entryData.getFmtInfo(), entryData.getDataEntitys()[dataEntityIndex], valueInEntryData);
        } else if (property instanceof QtyProp) {
            if (valueInEntryData.getClass().isArray() && ((Object[])valueInEntryData).length >= 2) {
                valueInEntryData = ((Object[])valueInEntryData)[0];
            }
            // Quantity formatting reads the row's "cprop" entry, whose "fmtinfo" map holds the
            // unit format for the material on that row.
            Integer cppropIndex = entryGrid.getDataIndex().get("cprop");
            Map<String, Object> cpprop = (Map<String, Object>)rowObjectList.get(cppropIndex);
            Map<String, Object> materialFmtinfo = (Map<String, Object>)cpprop.get("fmtinfo");
            valueInEntryData = ExportEntryUtil.formatQty(property, rowObjectList, entryGrid.getDataIndex(),
                materialFmtinfo, entryData.getFmtInfo(), entryData.getDataEntitys()[dataEntityIndex], valueInEntryData);
        }
        // Null, empty, and (for DecimalProp with zero display off) zero values only move the
        // column on. Commas are removed before parsing, so "1,000.00" reads as 1000.00.
        if (valueInEntryData == null || kd.bos.util.StringUtils.isEmpty(valueInEntryData.toString())
            || (property instanceof DecimalProp && (!((DecimalProp)property).isZeroShow()
                && BigDecimal.ZERO.compareTo(new BigDecimal(valueInEntryData.toString().replace(",", ""))) == 0))) {
            excelColForEntry++;
            return excelColForEntry;
        }
        Map<String, Object> dataMap = new HashMap<>();
        // Formatted amounts may have thousands separators, so commas are removed before parsing:
        // "12,345.60" becomes 12345.60.
        BigDecimal bigDecimalValue = new BigDecimal(valueInEntryData.toString().replace(",", ""));
        int scale;// 精度
        // Amounts and quantities keep the scale left by their formatting (12345.60 has scale 2);
        // other DecimalProps use their set scale, and anything else uses 2.
        if (property instanceof QtyProp || property instanceof AmountProp) {
            scale = bigDecimalValue.scale();
        } else if (property instanceof DecimalProp) {
            scale = ((DecimalProp)property).getScale();
        } else {
            scale = 2;
        }
        dataMap.put("precision", scale);
        SXSSFCell cell = row.createCell(excelColForEntry + currentColIndex);
        // The cell stores a double, while the style built from "precision" controls how many
        // decimals Excel shows.
        cell.setCellValue(bigDecimalValue.doubleValue());
        cell.setCellStyle(styles.getDecimalStyle(workbook, dataMap));
        excelColForEntry++;
        return excelColForEntry;
    }

    /**
     * Writes the full region name for a division value given as an array with more than two
     * elements, whose first element is the division id; other values leave a blank cell, and the
     * column moves on by one either way.
     */
    private int writeAdminDivision(int currentColIndex, SXSSFRow row, int excelColForEntry, Object valueInEntryData) {
        if (valueInEntryData instanceof Object[] && (((Object[])valueInEntryData).length > 2)) {
            Object adminDivisionFullName = ORMUtil
                .getAdminDivisionFullName((((Object[])valueInEntryData)[0]).toString());
            if (adminDivisionFullName != null) {
                CellUtil.createCell(row, excelColForEntry + currentColIndex, adminDivisionFullName.toString(),
                    styles.getTextStyle());
            }
        }
        excelColForEntry++;
        return excelColForEntry;
    }

    /**
     * Writes one cell for each template language column from the entity's localized value, masking
     * each language's text when the field is in desensitizeFieldSet, and moves on by the number of
     * language columns.
     */
    private int writeMulLang(int currentColIndex, SXSSFRow row, int excelColForEntry,
        ExportEntryByTemplateForSort exportEntryByTemplateForSort, List<String> flexColumns,
        Map<String, Object> propertyInputMessageMap, Object valueInEntryData, IDataEntityProperty property,DynamicObject dataEntity) {
        DynamicObject obj = entryGrid.getView().getModel().getDataEntity();
        // 在脱敏前取导出数据
        valueInEntryData = getExportData(valueInEntryData,property,dataEntity);
        // The main data entity is passed as the masking context for every language value.
        List<String> finalMultiLangValues =
            formatMultiLangValue(valueInEntryData, flexColumns,property,obj,exportEntryByTemplateForSort);
        for (int i = 0; i < finalMultiLangValues.size(); i++) {
            CellUtil.createCell(row, excelColForEntry + currentColIndex + i, finalMultiLangValues.get(i),
                styles.getTextStyle());
        }
        // Moves on by the template's column count even when the value gave fewer cells, for
        // example a non-localized value gives none.
        excelColForEntry = excelColForEntry + flexColumns.size();
        return excelColForEntry;
    }

    /**
     * Writes the large text value in the first of its columns and the entity's "<field>_tag"
     * property in the column after it, cutting both to a length Excel accepts.
     */
    private int writeLargeText(int currentColIndex, List<Object> rowObjectList, EntryData entryData, SXSSFRow row,
        int excelColForEntry, List<String> flexColumns, String fieldName, Object valueInEntryData) {
        if (valueInEntryData != null && StringUtils.isNotEmpty(valueInEntryData.toString())) {
            CellUtil.createCell(row, excelColForEntry + currentColIndex,
                ExportToExcelUtil.covertToLegalLength(valueInEntryData), styles.getTextStyle());
        }
        // The tag is read from the row entity, because the grid row data holds only the display
        // text.
        int dataEntityIndex = getDataEntityIndex(rowObjectList, entryData);
        String finalValueTag = entryData.getDataEntitys()[dataEntityIndex].getString(fieldName + "_tag");
        CellUtil.createCell(row, excelColForEntry + currentColIndex + 1,
            ExportToExcelUtil.covertToLegalLength(finalValueTag), styles.getTextStyle());
        // Moves on by the template's column count for this field, so later fields stay in place.
        excelColForEntry = excelColForEntry + flexColumns.size();
        return excelColForEntry;
    }

    /**
     * Finds the position of the row's entity in entryData. In filter-and-sort mode this is the
     * batch position appended by createEntryWithEntityIndexMap; otherwise the row's first element
     * is its entry row index, and the batch start is taken away: for row 50003 in a batch starting
     * at 50000 this gives 3.
     */
    private int getDataEntityIndex(List<Object> rowObjectList, EntryData entryData) {
        int dataEntityIndex;
        if (filterAndSortModelMap.get(entryData.getEntryKey())) {
            dataEntityIndex = (int)rowObjectList.get(rowObjectList.size() - 1);
        } else {
            dataEntityIndex = (int)rowObjectList.get(0) - entryData.getStartIndex();
        }
        return dataEntityIndex;
    }

    /**
     * Writes a plain text cell with the given value and moves on by one column.
     */
    private int writeNoType(String finalValue, SXSSFRow row, int excelColForEntry, int currentColIndex) {
        CellUtil.createCell(row, excelColForEntry + currentColIndex, finalValue, styles.getTextStyle());
        excelColForEntry++;
        return excelColForEntry;
    }

    /**
     * Moves past a field that has no data: by its column count if it spans several columns, else
     * by one.
     */
    private static int writeNotExist(int excelColForEntry, List<String> flexColumns) {
        if (CollectionUtils.isNotEmpty(flexColumns)) {
            excelColForEntry = excelColForEntry + flexColumns.size();
            return excelColForEntry;
        }
        excelColForEntry++;
        return excelColForEntry;
    }

    /**
     * Turns a stored choice value into its template label. Items are "label # value"; the item
     * whose value matches is found and its label written. Multi-choice values split on commas give
     * labels joined by commas, and booleans write the first item for true and the second for
     * false.
     */
    private int writeCombo(int currentColIndex, SXSSFRow row, int excelColForEntry, Object propType,
        Object valueInEntryData, String[] inputType, ExportEntryByTemplateForSort exportEntryByTemplateForSort,IDataEntityProperty property,DynamicObject dataEntity) {
        String[] comboItemArr = inputType;
        String fieldName = exportEntryByTemplateForSort.getFieldName();
        // ComboProp: an exact match writes the label; with no match the column is left blank and
        // the method moves on by one.
        if (StringUtils.equals(propType.toString(), "ComboProp")) {
            // 导出脱敏处理
            if (desensitizeFieldSet.contains(fieldName)) {
                return writeDesensitizeData(exportEntryByTemplateForSort, row, excelColForEntry, currentColIndex, valueInEntryData, property, dataEntity, fieldName);
            }
            boolean isFormDesensitize = desensitizeFieldFormMap.containsKey(fieldName);
            // 表单字段的脱敏，在脱敏前取导出数据
            if(isFormDesensitize){
                valueInEntryData = getExportData(valueInEntryData, property, dataEntity);
            }
            String valueInEntryDataTmp = valueInEntryData.toString();
            // The value side is taken after splitting on " # " and compared with the stored
            // value's string form; the first match wins.
            Optional<String> first = Arrays.stream(comboItemArr)
                .filter(item -> item.split(" # ")[1].equals(valueInEntryDataTmp)).findFirst();
            if (first.isPresent()) {
                excelColForEntry =
                    writeNoType(first.get().split(" # ")[0], row, excelColForEntry, currentColIndex);
                return excelColForEntry;
            }
            excelColForEntry++;
        }
        // MulComboProp: for example "a,b" with items "L1 # a" and "L2 # b" gives ",L1,L2", and the
        // leading comma is cut off before writing.
        if (StringUtils.equals(propType.toString(), "MulComboProp")) {
            StringBuilder finalValueSb = new StringBuilder();
            for (String valueCombo : valueInEntryData.toString().split(",")) {
                Optional<String> first =
                    Arrays.stream(comboItemArr).filter(item -> item.split(" # ")[1].equals(valueCombo)).findFirst();
                if (first.isPresent()) {
                    finalValueSb.append(",");
                    finalValueSb.append(first.get().split(" # ")[0]);
                }
            }
            // If no part matched, the cell stays blank and only the column moves on.
            if (StringUtils.isNotEmpty(finalValueSb.toString())) {
                excelColForEntry =
                    writeNoType(finalValueSb.substring(1), row, excelColForEntry, currentColIndex);
                return excelColForEntry;
            }
            excelColForEntry++;
        }
        // 布尔值：第一个选项对应真，第二个对应假
        if (StringUtils.equals(propType.toString(), "BooleanProp") && (valueInEntryData instanceof Boolean)) {
            // BooleanProp relies on the item order: index 0 for true, index 1 for false.
            excelColForEntry = writeNoType(
                (Boolean)valueInEntryData ? comboItemArr[0] : comboItemArr[1], row, excelColForEntry, currentColIndex);
            return excelColForEntry;
        }
        return excelColForEntry;
    }

    /**
     * Writes the row key as text only for a non-zero Long key; any other key value leaves the cell
     * blank, and the column moves on by one in every case.
     */
    private int writePk(int currentColIndex, Object pkValue, SXSSFRow row, int excelColForEntry) {
        if (pkValue instanceof Long && ((Long)pkValue != 0L)) {
            SXSSFCell cell = row.createCell(excelColForEntry + currentColIndex);
            cell.setCellStyle(styles.getTextStyle());
            cell.setCellValue(pkValue.toString());
            // Records in the shared page cache that at least one key was written; later rows do
            // not overwrite the flag.
            if(pageCache.get("hasMatchId") == null){
                pageCache.put("hasMatchId","true");
            }
        }
        excelColForEntry++;
        return excelColForEntry;
    }

    /**
     * Writes a flex field as groups of three cells (name, key, display name), limited to the
     * number of groups the bill form allows, and moves on by the template's column count.
     */
    private int writeFlex(int currentColIndex, SXSSFRow row, int excelColForEntry, List<String> flexColumns,
        Map<String, Object> propertyInputMessageMap, Object valueInEntryData) {
        List<String> finalFlexValues = formatFlexValue(valueInEntryData);
        // The group limit is read for the form id stored in the page cache under "BillFormId";
        // each group takes three columns.
        int flexPropGroups = ExportEntryUtil.getFlexPropGroups(pageCache.get("BillFormId"));
        int flexPropGropusSplit = flexPropGroups * 3;
        // For example, with 2 groups allowed and 9 values from 3 flex items, only the first 6
        // values are written.
        if(finalFlexValues.size() > flexPropGropusSplit){
            // 设置保留高级字段组数
            finalFlexValues = finalFlexValues.subList(0,flexPropGropusSplit);
        }
        for (int i = 0; i < finalFlexValues.size(); i++) {
            CellUtil.createCell(row, excelColForEntry + currentColIndex + i, finalFlexValues.get(i),
                styles.getTextStyle());
        }
        // The offset always moves by the template's column count, not by the number of cells
        // written, to keep later columns aligned.
        excelColForEntry = excelColForEntry + flexColumns.size();
        return excelColForEntry;
    }

    /**
     * Returns one string per language column, in template order; a value that is not an
     * OrmLocaleValue gives an empty list.
     */
    private List<String> formatMultiLangValue(Object valueInEntryData, List<String> flexColumns,IDataEntityProperty property,DynamicObject dataEntity,ExportEntryByTemplateForSort exportEntryByTemplateForSort) {
        String fieldName = exportEntryByTemplateForSort.getFieldName();
        // 导出 脱敏处理
        boolean isExpDesensitize = desensitizeFieldSet.contains(fieldName);
        if (!(valueInEntryData instanceof OrmLocaleValue)) {
            return new ArrayList<>();
        }
        List<String> langKeyList = new ArrayList<>(flexColumns.size());
        List<String> langValueList = new ArrayList<>(flexColumns.size());
        // Each language column name is split at its first dot, and the part after it is used as
        // the locale key into the localized value.
        for (String flexColumn : flexColumns) {
            String[] split = flexColumn.split("\\.", 2);
            langKeyList.add(split[1]);
        }
        OrmLocaleValue ormLocaleValue = (OrmLocaleValue)valueInEntryData;
        for (String langKey : langKeyList) {
            String langValue  = ormLocaleValue.get(langKey);
            // 多语言字段脱敏
            if (isExpDesensitize) {
                DesensitiveResult desentiviteResult = getSensitiveValue(property,langValue, dataEntity,null, fieldName,isExpDesensitize);
                langValue = desentiviteResult.getValue() == null ? "" : desentiviteResult.getValue().toString();
            }
            langValueList.add(langValue);
        }
        return langValueList;
    }

    /**
     * Turns a flex value list into name/key/display triples. Items with an empty alias are
     * skipped; the name is the alias text before the first colon.
     */
    private List<String> formatFlexValue(Object valueInEntryData) {
        List<String> formatFlexValueList = new ArrayList<>(8);
        if (!(valueInEntryData instanceof List)) {
            return formatFlexValueList;
        }
        List<Map> flexValueList = (List)valueInEntryData;
        for (Map flexValueMap : flexValueList) {
            String alias = flexValueMap.get("alias").toString();
            if (StringUtils.isEmpty(alias)) {
                continue;
            }
            // For example alias "color:x" gives the name "color".
            String flexName = alias.split(":")[0];
            Object v = flexValueMap.get("v");
            String flexValueKey = "";
            String flexValueName = "";
            // A String value has no key, so the key cell is empty and the string is the display
            // name.
            if (v instanceof String) {
                flexValueName = v.toString();
            } else if (v instanceof Object[]) {
                // An array value holds key text and display text; only the part before the first
                // comma of each is kept, so keys "01,02" and names "Red,Blue" give "01" and "Red".
                Object[] valueArr = (Object[])flexValueMap.get("v");
                flexValueKey = valueArr[0].toString().split(",")[0];
                flexValueName = valueArr[1].toString().split(",")[0];
            }
            // Three entries are added for each item, which writeFlex relies on when it limits the
            // list to groups times three.
            formatFlexValueList.add(flexName);
            formatFlexValueList.add(flexValueKey);
            formatFlexValueList.add(flexValueName);
        }
        return formatFlexValueList;
    }

    /**
     * Needs a non-null value; callers reach it only after the null check in formatAndWriteToCell.
     */
    private String formatNoTypeValue(Object valueInEntryData) {
        return valueInEntryData.toString();
    }

    /**
     * Reads a sub-property of a single base data object; null objects and sub-properties the
     * object's type lacks give null, which becomes an empty cell.
     */
    private Object formatBaseDataWriteValue(DynamicObject obj, String propName, IDataEntityProperty prop) {
        if (obj == null) {
            return null;
        }
        if (!(obj instanceof DynamicObject)) {
            return null;
        }
        if (!obj.getDataEntityType().getProperties().containsKey(propName)) {
            return null;
        }
        // The sub-property is looked up on the field's own complex type, and fields with
        // IFieldHandle give display text.
        IDataEntityProperty subprop =
            ((BasedataProp)prop).getComplexType().getProperties().get(propName);
        return subprop instanceof IFieldHandle
            ? ((IFieldHandle)subprop).getBasePropDisplayValue(obj)
            : obj.get(propName);
    }

    /**
     * A reference value is an array whose second element is the display text; anything else gives
     * an empty string.
     */
    private String formatRefBillDataValue(Object valueInEntryData) {
        String finalValue = "";
        if (valueInEntryData instanceof Object[]) {
            Object[] refBillData = (Object[])valueInEntryData;
            if (refBillData.length > 1) {
                finalValue = String.valueOf(refBillData[1]);
            }
        }
        return finalValue;
    }

    /**
     * Exports only the selected rows, in selection order, with their sub-entries, and returns the
     * next free sheet row.
     */
    private int exportEntryHasSelected(EntryGrid entryGrid, List<ExportEntryByTemplateForSort> templateFieldSort,
        ExportWriterFormat writerFormat, int currentRowIndex) {
        int[] selectRows = entryGrid.getSelectRows();
        int startIndex = selectRows[0];
        int endIndex = selectRows[selectRows.length - 1];
        int pageRow = entryGrid.getPageRow();
        // Integer division of the selected span by the number of selected rows: if the average gap
        // is over 100 rows, the rows are fetched in separate ranges. For example rows 0 and 5000
        // give 5000 / 2 = 2500, so they are split; rows 0 to 9 give 9 / 10 = 0, so one fetch is
        // used.
        if ((endIndex - startIndex) / selectRows.length > 100) {
            // Groups the selected rows by row range, so each fetch covers only a short span of
            // rows.
            List<Integer[]> selectRowsSetList = intStep(selectRows, 100);
            for (Integer[] selectRowsArr : selectRowsSetList) {
                // The current page index is read again for each range and passed with the range to
                // the grid fetch.
                Integer currentPageIndex = entryGrid.getEntryState().getCurrentPageIndex();
                boolean retry = true;
                int retryCount = 0;
                EntryData entryData = null;
                while (retry){
                    try{
                        // Fetches the rows from the range's first index to one past its last,
                        // retried as in exportEntryNotSelected.
                        entryData = entryGrid.getEntryData(selectRowsArr.length, selectRowsArr[0],
                                (selectRowsArr[selectRowsArr.length - 1] + 1), selectRowsArr.length, pageRow,
                                currentPageIndex, true);
                        retry = false;
                    }catch (Exception e){
                        log.error("[按单据体导入模板导出,多线程并发获取分录数据异常]" + e);
                        try {
                            Thread.sleep(4);
                        } catch (InterruptedException ex) {
                            log.error("[按单据体导入模板导出,多线程并发获取分录数据，线程休眠异常]" + e);
                        }
                        retry = true;
                        retryCount++;
                    }finally{
                        if(retryCount > 20){
                            retry = false;
                        }
                    }
                }
                if (entryData == null || MapUtils.isEmpty(entryData.getData()) || entryData.getData().get("rows") == null) {
                    throw new KDBizException(ResManager.loadKDString("单据体导出异常，无法获取分录数据", "ExportEntryTemplateThread_0", BOS_EXPORT, new Object[0]));
                }
                List<Object> rows = (List<Object>)entryData.getData().get("rows");
                if (rows.size()==0){
                    return currentRowIndex;
                }
                Map<Integer, List<Object>> entryIndexDataMap = createEntryWithEntityIndexMap(entryGrid, rows);
                // Every selected row in the range is written, so rows between selections are
                // fetched but not exported.
                for (Integer selectRow : selectRowsArr) {
                    writeToExcelForHasSelected(entryData, selectRowsArr, templateFieldSort, currentRowIndex,
                        writerFormat, selectRow, rows, entryIndexDataMap);
                    currentRowIndex++;
                    if (!writerFormat.next.isEmpty() && !(entryGrid instanceof SubEntryGrid)) {
                        // 导出当前行的子单据体
                        int subEntryRowIndex = currentRowIndex - 1;
                        // 移动焦点
                        entryGrid.getEntryState().setFocusRow(selectRow);
                        for (ExportWriterFormat subExportWriterFormat : writerFormat.next) {
                            IFormView view = entryGrid.getView();
                            EntryGrid subEntryGrid = (EntryGrid)view.getControl(subExportWriterFormat.name);
                            int nextRowIndex = exportEntry2Excel(subEntryGrid, reSortToTemplate(subEntryGrid, subExportWriterFormat), subExportWriterFormat,
                                    getTotal(view,subEntryGrid.getEntryKey()), subEntryRowIndex);
                            if(nextRowIndex > currentRowIndex){
                                currentRowIndex = nextRowIndex;
                            }
                        }
                    }
                }
            }
        } else {
            // Dense selection: one fetch covers everything from the first to the last selected
            // row.
            Integer currentPageIndex = entryGrid.getEntryState().getCurrentPageIndex();
            // rowCount includes unselected rows in between: selecting rows 3 and 7 fetches 7 - 3 +
            // 1 = 5 rows.
            int rowCount = selectRows[selectRows.length - 1] - selectRows[0] + 1;
            EntryData entryData = null;
            boolean retry = true;
            int retryCount = 0;
            while (retry){
                try {
                    // In filter-and-sort mode the grid's current data is taken as it is, and rows
                    // are then found by entry index through the map below.
                    if (filterAndSortModelMap.get(entryGrid.getEntryKey())) {
                        entryData = entryGrid.getEntryData();
                    } else {
                        entryData = entryGrid.getEntryData(rowCount, selectRows[0], (selectRows[selectRows.length - 1] + 1),
                                selectRows.length, pageRow, currentPageIndex, true);
                    }
                    retry = false;
                }catch (Exception e){
                    log.error("[按单据体导入模板导出,多线程并发获取分录数据异常]" + e);
                    try {
                        Thread.sleep(4);
                    } catch (InterruptedException ex) {
                        log.error("[按单据体导入模板导出,多线程并发获取分录数据，线程休眠异常]" + e);
                    }
                    retry = true;
                    retryCount++;
                }finally{
                    if(retryCount > 20){
                        retry = false;
                    }
                }
            }
            if (entryData == null || MapUtils.isEmpty(entryData.getData()) || entryData.getData().get("rows") == null) {
                throw new KDBizException(ResManager.loadKDString("单据体导出异常，无法获取分录数据", "ExportEntryTemplateThread_0", BOS_EXPORT, new Object[0]));
            }
            List<Object> rows = (List<Object>)entryData.getData().get("rows");
            if (rows.size() == 0) {
                return currentRowIndex;
            }
            Map<Integer, List<Object>> entryIndexDataMap = createEntryWithEntityIndexMap(entryGrid, rows);
            // Rows are written in the order of the selection array, one sheet row each, plus any
            // sub-entry rows below.
            for (int selectRow : selectRows) {
                // The full selection is passed as the range, so without the filter map a row's
                // position is selectRow minus the first selected index.
                writeToExcelForHasSelected(entryData, Arrays.stream(selectRows).boxed().toArray(Integer[]::new), templateFieldSort, currentRowIndex,
                    writerFormat, selectRow, rows, entryIndexDataMap);
                currentRowIndex++;
                if (!writerFormat.next.isEmpty() && !(entryGrid instanceof SubEntryGrid)) {
                    // 导出当前行的子单据体
                    // 移动焦点
                    entryGrid.getEntryState().setFocusRow(selectRow);
                    int subEntryRowIndex = currentRowIndex - 1;
                    for (ExportWriterFormat subExportWriterFormat : writerFormat.next) {
                        IFormView view = entryGrid.getView();
                        EntryGrid subEntryGrid = (EntryGrid)view.getControl(subExportWriterFormat.name);
                        int nextRowIndex = exportEntry2Excel(subEntryGrid, reSortToTemplate(subEntryGrid, subExportWriterFormat),subExportWriterFormat,
                                getTotal(view,subEntryGrid.getEntryKey()),subEntryRowIndex);
                        if(nextRowIndex > currentRowIndex){
                            currentRowIndex = nextRowIndex;
                        }
                    }
                }
            }
        }
        return currentRowIndex;
    }

    /**
     * In filter-and-sort mode, appends each row's position to the end of its own row list
     * (changing the list in place) and maps the row's entry index, its first element, to the row.
     * Outside that mode it returns an empty map and leaves the rows unchanged.
     */
    private Map<Integer, List<Object>> createEntryWithEntityIndexMap(EntryGrid entryGrid, List<Object> rows) {
        Map<Integer, List<Object>> entryIndexDataMap = new HashMap<>(16);
        // The mode flag was cached by exportEntry2Excel; unboxing it needs that entry.
        if (filterAndSortModelMap.get(entryGrid.getEntryKey())) {
            for (int i = 0; i < rows.size(); i++) {
                List<Object> row = (List<Object>)rows.get(i);
                // 在行数据末尾追加其在数据包中的下标，用于定位数据
                row.add(i);
                // A key seen twice would keep only the later row in the map.
                entryIndexDataMap.put((Integer)row.get(0), row);
            }
        }
        return entryIndexDataMap;
    }

    /**
     * Finds the grid row and entity for one selected index and writes them on the given sheet row,
     * then counts progress.
     */
    private void writeToExcelForHasSelected(EntryData entryData, Integer[] selectRowsArr,
        List<ExportEntryByTemplateForSort> templateFieldSort, int currentRowIndex, ExportWriterFormat writerFormat,
        Integer selectRow, List<Object> rows, Map<Integer, List<Object>> entryIndexDataMap) {
        List<Object> rowObjectList;
        DynamicObject dataEntity;
        // A non-empty map means filter-and-sort mode: the row is found by entry index and the
        // entity by the position appended at its end.
        if (MapUtils.isNotEmpty(entryIndexDataMap)) {
            rowObjectList = entryIndexDataMap.get(selectRow);
            int modelIndex = (int)rowObjectList.get(rowObjectList.size() - 1);
            dataEntity = entryData.getDataEntitys()[modelIndex];
        } else {
            // Otherwise the fetched rows start at the first index of the range: with a range [250,
            // 260], row 260 is at position 10.
            int startIndex = selectRowsArr[0];
            int realIndex = selectRow - startIndex;
            rowObjectList = (List<Object>)rows.get(realIndex);
            dataEntity = entryData.getDataEntitys()[realIndex];
        }
        Object pkValue = dataEntity.getPkValue();
        if (pkValue == null || StringUtils.equals(pkValue.toString(), "0")) {
            pkValue = dataEntity.getDataEntityState().getInstanceId();
        }
        SXSSFRow row;
        if (sheet.getRow(currentRowIndex) == null) {
            row = sheet.createRow(currentRowIndex);
        } else {
            row = sheet.getRow(currentRowIndex);
        }
       formatAndWriteToCell(writerFormat.col, rowObjectList, templateFieldSort, pkValue, entryData,
            writerFormat, row, entryGrid, dataEntity);
        updateProcess(entryGrid);
    }

    /**
     * 步长分割数组
     */
    private List<Integer[]> intStep(int[] numbers, int size) {
        // Walks the sorted row indexes and starts a new group each time one passes the current
        // upper bound size * count. For example [5, 50, 250, 260] with size 100 gives [5, 50] and
        // [250, 260].
        int count = 1;// 步长计数
        List<Integer[]> setList = new ArrayList<>();
        Set<Integer> integerSet = new TreeSet<>();
        for (int i = 0; i < numbers.length; i++) {
            // The upper bound is inclusive, so with size 100 the index 100 still falls in the
            // first group.
            if (numbers[i] <= (size * count)) {
                integerSet.add(numbers[i]);
            } else {
                // A value past the first bound closes an empty group, which is not kept.
                if (!integerSet.isEmpty()) {
                    setList.add((new TreeSet<>(integerSet)).toArray(new Integer[0]));
                }
                integerSet.clear();
                // The new bound is the next multiple of size above the value: 250 / 100 + 1 = 3,
                // bound 300.
                count = numbers[i] / size + 1;
                // Steps back so the value that closed the group is handled again and becomes the
                // first member of the new group.
                i--;
            }
        }
        // The last group is added after the loop, since the loop adds a group only when a value
        // passes the bound.
        setList.add(integerSet.toArray(new Integer[0]));
        return setList;
    }

    /**
     * Maps the template's field list, in order, to column positions in the grid's row data, and
     * caches the result per entry key. It returns null when the grid has no data index. It also
     * records which fields need masking for later writers.
     */
    private List<ExportEntryByTemplateForSort> reSortToTemplate(EntryGrid entryGrid, ExportWriterFormat writerFormat) {
        List<ExportEntryByTemplateForSort> templateFieldSort = new ArrayList<>(writerFormat.fields.size());
        // Runs before the cache lookup, so a grid with no data index always gives null.
        if (entryGrid == null || MapUtils.isEmpty(entryGrid.getDataIndex())) {
            return null;
        }
        // Cached layouts are reused, so the masking sets below are gathered only the first time an
        // entry is laid out.
        if (templateFieldSortMap.get(entryGrid.getEntryKey()) != null) {
            return templateFieldSortMap.get(entryGrid.getEntryKey());
        }
        Map<String, Integer> dataIndexMap = entryGrid.getDataIndex();
        for (String field : writerFormat.fields) {
            // The "<entry>.$matchid$" template column is the row key; index -1 tells
            // formatAndWriteToCell to write the key.
            if (StringUtils.equals(field, writerFormat.name + ".$matchid$")) {
                templateFieldSort.add(ExportEntryByTemplateForSort.ExportEntryByTemplateForSortBuilder
                    .anExportEntryByTemplateForSort().withIsPk(true).withIndexInEntry(-1).withFieldName(field).build());
            } else {
                // The property comes from the main grid's model, which also holds the sub-entry
                // fields; the masking flag is stored by property name for formatBaseDataValue.
                IDataEntityProperty property = this.entryGrid.getModel().getProperty(field);
                boolean isDesensitizeField = PrivacyCenterServiceHelper.isDesensitizeField(property,
                        ResManager.getLanguage(), "EXPORT", null);
                isDesensitizeFieldMap.put(property.getName(), isDesensitizeField);
                // A null index means the field is not shown in the grid; it is kept in the list so
                // its blank columns keep the template order.
                Integer indexInEntry = dataIndexMap.get(field);
                List<String> flexColumnList = writerFormat.flexColumn.get(field);
                // Fields with several template columns keep their column list, so blank and filled
                // rows move on by the same count.
                if (flexColumnList != null) {
                    templateFieldSort.add(ExportEntryByTemplateForSort.ExportEntryByTemplateForSortBuilder
                        .anExportEntryByTemplateForSort().withFieldName(indexInEntry == null ? null : field)
                        .withFlexColumns(flexColumnList).withIndexInEntry(indexInEntry).withFlexColumns(flexColumnList)
                        .build());
                } else if (indexInEntry == null && (property instanceof DateTimeProp || property instanceof TimeProp)) {
                    // 处理导入模板时区间日期与时间戳字段处理映射时不配的前提下需要导出时模板列顺序不乱
                    Map<String, Object> propertyInputMessageMap = writerFormat.properties.get(field);
                    // When a date or time field is not in the grid, its "PropType" is used as the
                    // name of the grid column to read instead, such as a range field that holds
                    // both ends.
                    Object propType = propertyInputMessageMap.get("PropType");
                    if (MapUtils.isNotEmpty(propertyInputMessageMap) && propType != null) {
                        String dateTimeRangeFieldName = propType.toString();
                        indexInEntry = dataIndexMap.get(dateTimeRangeFieldName);
                        templateFieldSort.add(
                            ExportEntryByTemplateForSort.ExportEntryByTemplateForSortBuilder.anExportEntryByTemplateForSort()
                                .withFieldName(field).withFlexColumns(flexColumnList)
                                .withIndexInEntry(indexInEntry).build());
                    } else {
                        // Without a usable "PropType" the field keeps a null name and index, and
                        // writeNotExist leaves a blank column.
                        templateFieldSort.add(ExportEntryByTemplateForSort.ExportEntryByTemplateForSortBuilder
                            .anExportEntryByTemplateForSort().withFieldName(indexInEntry == null ? null : field)
                            .withIndexInEntry(indexInEntry).build());
                    }
                } else {
                    // Fields that are not in the grid get a null name, which makes
                    // formatAndWriteToCell take the blank path.
                    templateFieldSort.add(ExportEntryByTemplateForSort.ExportEntryByTemplateForSortBuilder
                        .anExportEntryByTemplateForSort().withFieldName(indexInEntry == null ? null : field)
                        .withIndexInEntry(indexInEntry).build());
                }
            }
        }
        // 收集脱敏字段
        desensitizeFieldSet.addAll(ConvertUtil.collectDesensitizeField(entryGrid.getView(), new HashSet<>(writerFormat.fields)));
        // Masking sets are merged across entries, since sub-entries add their own fields to the
        // same sets.
        desensitizeFieldFormMap.putAll(ConvertUtil.collectFormDesensitizeField(entryGrid.getView(),new HashSet<>(writerFormat.fields)));
        // 以分录key为key对field和index重整
        templateFieldSortMap.putIfAbsent(entryGrid.getEntryKey(), templateFieldSort);
        return templateFieldSort;
    }

    /**
     * Executor entry point; all the work and error handling is done in doExport.
     */
    @Override
    public ExportEntryTemplateResult call() {
        return doExport();
    }

    /**
     * Gives the column, currency, unit and time zone format maps for one batch of entities, in the
     * shape getEntryData puts in EntryData, so formatAmount works for both fetch paths.
     */
    private Map<String, Object> getFmtInfo(DynamicObject[] dataEntitys, int rowStartIndex, IFormView view,
        EntryGrid entryGrid, String entryKey) {
        NumberFormatProvider numberFormatProvider =
            getNumberFormatProvider(dataEntitys, rowStartIndex, false, view, entryGrid, entryKey);
        // Keys "colfmt", "currencyfmt", "unitfmt" and "timezonefmt" are read by the export
        // formatting helpers.
        Map<String, Object> numFmtInfo = new HashMap<>();
        numFmtInfo.put("colfmt", numberFormatProvider.getColfmt());
        numFmtInfo.put("currencyfmt", numberFormatProvider.getCurrencyfmt());
        numFmtInfo.put("unitfmt", numberFormatProvider.getUnitfmt());
        numFmtInfo.put("timezonefmt", numberFormatProvider.getTimeZoneFmt());
        return numFmtInfo;
    }

    /**
     * Builds a NumberFormatProvider for the grid's decimal, datetime and date-range columns over
     * the given entities; it is stored for reuse only when reuse is true.
     */
    private NumberFormatProvider getNumberFormatProvider(DynamicObject[] dataEntitys, int rowStartIndex, boolean reuse,
        IFormView view, EntryGrid entryGrid, String entryKey) {
        if (this.numberFormatProvider != null && reuse) {
            return this.numberFormatProvider;
        }
        IDataModel model = view.getModel();
        IDataEntityType entryType = ((ICollectionProperty)model.getProperty(entryKey)).getItemType();
        List<FmtField> fmtFields = new ArrayList<>();
        // Flat fields are skipped; only decimal, datetime and date-range edits take part in
        // formatting.
        for (FieldEdit ctl : entryGrid.getFieldEdits()) {
            if (ctl.isFlatField()) {
                continue;
            }
            if (ctl instanceof DecimalEdit) {
                IDataEntityProperty prop = entryType.getProperties().get(ctl.getFieldKey());
                String propName = ((DecimalEdit)ctl).getControlPropName();
                FmtField fmtField = new FmtField(prop, ctl.getKey(), propName);
                fmtFields.add(fmtField);
            } else if (ctl instanceof DateTimeEdit) {
                IDataEntityProperty prop = entryType.getProperties().get(ctl.getFieldKey());
                FmtField fmtField =
                    new FmtField(prop, ctl.getKey(), (ctl instanceof DateEdit) ? null : ((DateTimeProp)prop).getRelateOrg());
                fmtFields.add(fmtField);
            } else if (ctl instanceof DateRangeEdit) {
                IDataEntityProperty prop = entryType.getProperties()
                    .get(((DateRangeEdit)ctl).getStartDateFieldKey());
                FmtField fmtField = new FmtField(prop, ctl.getKey(), null);
                fmtFields.add(fmtField);
            }
        }
        // The entities are wrapped in a collection with the entry's item type and parent, and
        // rowStartIndex keeps their row numbers absolute.
        DynamicCollectionProperty entryProp = (DynamicCollectionProperty)view.getModel().getProperty(entryKey);
        List<DynamicObject> dynamicObjects = Arrays.asList(dataEntitys);
        DynamicObjectCollection dynamicObjectCollection =
            new DynamicObjectCollection(entryProp.getDynamicCollectionItemPropertyType(), entryProp.getParent(), dynamicObjects);

        NumberFormatProvider numberFormatProvider =
            new NumberFormatProvider(fmtFields, dynamicObjectCollection, view.getModel().getDataEntity(), rowStartIndex);
        if (reuse) {
            this.numberFormatProvider = numberFormatProvider;
        }
        return numberFormatProvider;
    }

    /**
     * 引用型整数类
     */
    static class ReferenceInteger {
        /**
         * Mutable integer holder, so a count can be shared and changed by reference.
         */
        Integer value;

        public ReferenceInteger(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }

        public void setValue(Integer value) {
            this.value = value;
        }

        /**
         * Adds one and returns the new value; a null value would fail on unboxing.
         */
        public Integer increase() {
            value = value + 1;
            return value;
        }
    }

    /**
     * Row count of a sub-entry for the current parent: a non-sub grid with selected rows uses the
     * selection size, any other grid the model's filtered row count.
     */
    private int getTotal(IFormView view,String entryKey){
        EntryGrid grid = (EntryGrid) view.getControl(entryKey);
        int rowCount;
        if(!(grid instanceof SubEntryGrid) && grid.getEntryState().getSelectedRows().length >0){
            rowCount = grid.getEntryState().getSelectedRows().length;
        } else {
            rowCount = view.getModel().getFilterEntryRowCount(entryKey);
        }
        return rowCount;
    }

    /**
     * Reads a material sub-property. Name, number and master-id reads are taken from the linked
     * master object when the master-id property is a MasterBasedataProp; "a.b" paths read b from
     * master base data a. A missing master object raises a KDBizException naming the entry and
     * material.
     */
    private Object formatMaterielBaseDataWriteValue(DynamicObject obj, String propName, IDataEntityProperty prop) {
        if (obj == null) {
            return null;
        } else {
            MaterielProp materialProp = (MaterielProp)prop;
            BasedataEntityType type = (BasedataEntityType)materialProp.getComplexType();
            // Only these three sub-properties are taken from the master object.
            boolean isMaterialPropProp = propName.equals(type.getNameProperty()) || propName.equals(type.getNumberProperty()) || propName.equals(type.getMasteridPropName());
            Object propObj;
            IDataEntityProperty propForProps;
            // Needs the master-id property of the type to be a MasterBasedataProp; otherwise the
            // value is read from the material itself.
            if (isMaterialPropProp && type.findProperty(type.getMasteridPropName()) instanceof MasterBasedataProp) {
                propObj = type.findProperty(type.getMasteridPropName());
                DynamicObject masterObj = (DynamicObject)((MasterBasedataProp)propObj).getValue(obj);
                if (masterObj == null) {
                    // A material with no master object cannot be exported, so the whole entry
                    // export fails with a message built by buildNoMasterIdMessage.
                    throw new KDBizException(this.buildNoMasterIdMessage(materialProp, type, obj));
                } else {
                    IDataEntityProperty materialPropProp = masterObj.getDataEntityType().getProperties().get(propName);
                    return materialPropProp.getValueFast(masterObj);
                }
            } else if (propName.contains(".")) {
                // For a dotted name the first part must be a master base data property on the
                // material type; the second part is read from the linked object.
                String[] splitName = StringUtils.split(propName, ".");
                propObj = type.findProperty(splitName[0]);
                if (propObj instanceof MasterBasedataProp) {
                    DynamicObject materialData = (DynamicObject)((IDataEntityProperty)propObj).getValue(obj);
                    if (materialData == null) {
                        throw new KDBizException(this.buildNoMasterIdMessage(materialProp, type, obj));
                    } else {
                        propForProps = ((MasterBasedataProp)propObj).getComplexType().getProperties().get(splitName[1]);
                        return propForProps instanceof IFieldHandle ? ((IFieldHandle)propForProps).getBasePropDisplayValue(materialData) : materialData.get(splitName[1]);
                    }
                } else if (!obj.getDataEntityType().getProperties().containsKey(propName)) {
                    return null;
                } else {
                    IDataEntityProperty subprop = materialProp.getComplexType().getProperties().get(propName);
                    return subprop instanceof IFieldHandle ? ((IFieldHandle)subprop).getBasePropDisplayValue(obj) : obj.get(propName);
                }
            } else if (!obj.getDataEntityType().getProperties().containsKey(propName)) {
                return null;
            } else {
                IDataEntityProperty subprop = materialProp.getComplexType().getProperties().get(propName);
                return subprop instanceof IFieldHandle ? ((IFieldHandle)subprop).getBasePropDisplayValue(obj) : obj.get(propName);
            }
        }
    }

    /**
     * Masks one base data sub-value: plugin rules and the field's own rule come first under the
     * key "field.sub", and if neither applies, the sub-property's own masking is used.
     */
    private DesensitiveResult deSensitiveProcess(IDataEntityProperty prop, Object writeValue, DynamicObject activeRow, String propName, boolean isDesensitizeField) {
        String fieldName = prop.getName() + "." + propName;
        DesensitiveResult result = deSensitive(prop,fieldName,writeValue,activeRow,isDesensitizeField);
        if (!result.isPluginSensitive() && !result.isSensitive()) {
            IDataEntityProperty subprop = ((BasedataProp)prop).getComplexType().getProperties().get(propName);
            result = getSensitiveValue(subprop, writeValue, activeRow, null, fieldName,isDesensitizeField);
        }
        return result;
    }

    /**
     * Builds the message for a material with no master data: the entry key, the material field
     * name, the type's bill number and the row's key.
     */
    private String buildNoMasterIdMessage(MaterielProp materialProp, BasedataEntityType type, DynamicObject obj) {
        String entryKey = materialProp.getParent().getName();
        String msg = String.format(ResManager.loadKDString("标识为“%1$s”的单据体", "ExportMaterialProp_3", "bos-export", new Object[0]),entryKey);
        return String.format(ResManager.loadKDString("%1$s，引用了物料编码（%2$s.%3$s)为空的物料，请联系管理员修复数据。（物料id=%4$s）", "ExportMaterialProp_2", "bos-export", new Object[0]),
                msg,materialProp.getName(),type.getBillNo(),obj.getPkValue());
    }

    /**
     * 按字段id获取脱敏顺序，
     * 先看插件
     * 再看表单元数据
     * @param field id 字段id
     */
    private DesensitiveResult deSensitive(IDataEntityProperty prop, String field, Object value, DynamicObject activeRow,boolean isDesensitizeField) {
        // A new SensitiveArgs is built on each call with this object as its source, so plugin
        // masking rules are looked up per value.
        SensitiveArgs sensitiveArgs = new SensitiveArgs(this);
        DesensitiveResult result = new DesensitiveResult(value, false);
        // Null values are returned unchanged and not marked as masked.
        if (value == null) {
            return result;
        }
        // Plugin rules take priority over the field's privacy settings.
        if (sensitiveArgs != null && sensitiveArgs.contain(field)) {
            SensitiveArgs.SensitiveRule rule = sensitiveArgs.getRule(field);
            String exportVal = value.toString();
            // Pattern.matches needs the whole value to match the rule; a value that does not
            // match, or a field with no rule, goes to the plugin's mask function instead of the
            // regex replacement.
            if (rule == null || !Pattern.matches(rule.regex, exportVal)) {
                exportVal = sensitiveArgs.getDesensitiveFun().handle(field, exportVal);
            } else {
                exportVal = exportVal.replaceAll(rule.regex, rule.replacement);
            }
            // Marked as plugin-masked, so the callers do not mask the value a second time.
            result.setPluginSensitive(true);
            result.setValue(exportVal);
            return result;
        } else {
            return getSensitiveValue(prop, value, activeRow, null, field,isDesensitizeField);
        }
    }
    /**
     * Masks a value through the privacy service when the field is flagged. Without a locale it
     * uses the current language; if the service throws, the error is logged and the unmasked value
     * is returned, not marked as masked.
     */
    private DesensitiveResult getSensitiveValue(IDataEntityProperty prop, Object value, DynamicObject activeRow, String localId, String fieldName,boolean isDesensitizeField) {
        DesensitiveResult result = new DesensitiveResult(value, false);
        // 字段不需要脱敏时返回原值
        if (!isDesensitizeField) {
            return result;
        }
        Object desensitizeValue = value;
        try {
            // An empty or blank locale falls back to Lang.get().
            localId = StringUtils.isBlank(localId) ? Lang.get().toString() : localId;
            desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(prop, localId, "EXPORT", activeRow, value);
        } catch (Exception e) {
            // Failures in the privacy service are logged and not passed on, so the export goes on
            // with the raw value.
            log.error(e);
            return result;
        }
        result.setSensitive(true);
        result.setValue(desensitizeValue);
        return result;
    }

    /**
     * 处理子属性为空的情况下（增加key为自身做为子属性进行脱敏）
     */
    private DesensitiveResult deSensitiveNullValue(IDataEntityProperty prop, Object value, DynamicObject activeRow, String fieldName,boolean isDesensitizeField) {
        // Tries the field's own masking first; only if that did not mask does it look up the
        // sub-property named by fieldName on the base data type and try that.
        DesensitiveResult result = getSensitiveValue(prop,value,activeRow,null,fieldName,isDesensitizeField);
        if(!result.isSensitive()){
            IDataEntityProperty subProp = ((IBasedataField)prop).getComplexType().getProperties().get(fieldName);
            result = getSensitiveValue(subProp,value,activeRow,null,fieldName,isDesensitizeField);
        }
        return result;
    }
}
