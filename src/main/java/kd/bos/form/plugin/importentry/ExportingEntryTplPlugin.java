package kd.bos.form.plugin.importentry;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.dto.ExportEntryProcess;
import kd.bos.form.dto.ExportEntryTemplateResult;
import kd.bos.form.exportentry.ExportEntryTemplateThread;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.util.ExportLogUtil;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;
import kd.bos.svc.util.PermissionParam;
import kd.bos.url.UrlService;

/**
 * Plugin of the progress form bos_exportingentry_tpl, which ExportEntryByTemplate opens: it exports the entries of the
 * bill page topPageId by the entry template templateId (only the entry the operation is segregated by, if it is) into
 * one workbook, a sheet an entry. A sheet holds the template's header in rows 0-3 and, from row 4, the rows of the
 * entry and of its sub-entries, written by one ExportEntryTemplateThread an entry, while the progress bar shows the rows
 * done. Once the threads are done, the file goes to the file store with an export log, the bill page gets the download
 * url and the form closes.
 */
public class ExportingEntryTplPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String BOS_EXPORT = "bos-export";
    private static final String BOS_EXPORTLOG = "bos_exportlog";
    private static final String PROGRESS_BAR = "progressbarap";
    private static final String CACHE_URL = "url";
    private static final String ERRMSG = "errmsg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressbar = getControl(PROGRESS_BAR);
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        IFormView bill = getView().getView(parameter.getCustomParam("topPageId"));
        IDataModel model = bill.getModel();
        String billFormId = parameter.getCustomParam("BillFormId");
        DynamicObject template = BusinessDataServiceHelper.loadSingle(parameter.getCustomParam("templateId"), "bos_importentry_template");
        // the operation keeps in the bill's page cache whether it is segregated by entry, and the entry
        boolean segregated = Boolean.parseBoolean(bill.getPageCache().get("segregatedEntry"));
        // the threads read the bill form of the flex field groups from the page cache they are given
        getPageCache().put("BillFormId", billFormId);
        DynamicObject log = ExportLogUtil.buildExportLogObj(bill.getFormShowParameter().getFormConfig().getCaption().getLocaleValue(),
                "4", billFormId, parameter.getCustomParam("CurFormIdImport"));

        List<ExportWriterFormat> formats = entryFormats(template, model.getDataEntityType(), segregated ? bill.getPageCache().get("entryKey") : null);
        TemplateBook book = new TemplateBook();
        CountDownLatch latch = new CountDownLatch(formats.size());
        List<Future<ExportEntryTemplateResult>> futures = new ArrayList<>();
        for (ExportWriterFormat format : formats) {
            SXSSFSheet sheet = book.workbook.createSheet(format.displayName);
            writeHeader(sheet, format.ready(null));
            EntryGrid grid = bill.getControl(format.name);
            int rows = grid.getSelectRows().length > 0 ? grid.getSelectRows().length : model.getFilterEntryRowCount(format.name);
            boolean split = model.getEntryRowCount(format.name) > model.getEntryPageSize() && model.getDataEntity().getDataEntityState().isSplitPage();
            // none of the entry's rows done yet: the thread moves its progress on
            getPageCache().put(ExportEntryTemplateThread.EXPORT_PROCESS + futures.size(), SerializationUtils.toJsonString(new ExportEntryProcess(0, rows)));
            futures.add(SvcThreadPools.submit(new ExportEntryTemplateThread(RequestContext.get(), latch, book.workbook, grid, getPageCache(),
                    format, sheet, split, rows, futures.size()), SvcTaskType.IMPORT_COMMON_TASK, RequestContext.get()));
        }
        getPageCache().saveChanges();
        ProgressBar progressbar = getControl(PROGRESS_BAR);
        progressbar.start();
        // once the threads are done: the file and the export log, then the download url (or the errors) for onProgress
        SvcThreadPools.submit(() -> {
            latch.await();
            int total = 0;
            List<String> errors = new ArrayList<>();
            for (Future<ExportEntryTemplateResult> future : futures) {
                ExportEntryTemplateResult result = future.get();
                total += result.getTotal();
                if (!result.isSuccess()) {
                    errors.add(result.getErrorMessage());
                }
            }
            log.set("total", total);
            if (errors.isEmpty()) {
                String url = book.flush(model.getDataEntityType(), template.getString("name") + String.format("_%1$tm%1$td", new Date()), null);
                log.set("complete", total);
                log.set("downloadurl", UrlService.getAttachmentFullUrl(url));
            } else {
                log.set("logs", String.join("\n", errors));
            }
            ExportLogUtil.saveExportLog(log);
            getPageCache().put(errors.isEmpty() ? CACHE_URL : ERRMSG, errors.isEmpty()
                    ? downloadUrl(log.getPkValue(), billFormId, bill.getFormShowParameter().getAppId(), parameter) : log.getString("logs"));
            getPageCache().saveChanges();
            return null;
        }, SvcTaskType.IMPORT_COMMON_TASK, RequestContext.get());
    }

    /** The rows done of the total of all entries; once the export is done, the download (or the errors) on the bill, and the form closes. */
    @Override
    public void onProgress(ProgressEvent evt) {
        int done = 0;
        int total = 0;
        String process;
        for (int i = 0; (process = getPageCache().get(ExportEntryTemplateThread.EXPORT_PROCESS + i)) != null; i++) {
            ExportEntryProcess entry = SerializationUtils.fromJsonString(process, ExportEntryProcess.class);
            done += entry.getProcess();
            total += entry.getTotal();
        }
        evt.setProgress((int) Math.min(99, 100.0 * done / total));
        String url = getPageCache().get(CACHE_URL);
        String errors = getPageCache().get(ERRMSG);
        if (url != null || errors != null) {
            IFormView bill = getView().getView(getView().getFormShowParameter().getCustomParam("topPageId"));
            if (url != null) {
                bill.download(url);
            } else {
                bill.showErrorNotification(errors);
            }
            ProgressBar progressbar = getControl(PROGRESS_BAR);
            progressbar.stop();
            evt.setProgress(100);
            getView().close();
        }
    }

    /** The link the browser downloads the file by: the log's attachment id, the bill form, the app, the password. */
    private static String downloadUrl(Object logId, String billFormId, String appId, FormShowParameter parameter) {
        String attachId = ServiceFactory.getService(IAttachmentService.class).checkFilePermission()
                ? PermissionParam.genAttacId(appId, billFormId, BOS_EXPORTLOG, logId, "", parameter.getCustomParam("PermissionItemId"))
                : Base64.getEncoder().encodeToString((logId + "@" + BOS_EXPORTLOG).getBytes(StandardCharsets.UTF_8));
        String password = parameter.getCustomParam("password");
        return UrlService.getDomainContextUrl() + "/attachment/download.do?attachId=" + attachId + "&fId=" + billFormId + "&appId=" + appId
                + (StringUtils.isNotEmpty(password) ? "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) : "");
    }

    /**
     * The layout of each entry the template exports, with its sub-entries in next. The template's field tree has a root
     * row for each entry (entitynumber: the entry) and below it a row for each field (entitynumber: the field; isimport;
     * for base data importprop and exportprop, the properties written). A layout with fields starts with the row key
     * column "<entry>.$matchid$".
     */
    private static List<ExportWriterFormat> entryFormats(DynamicObject template, MainEntityType billType, String entryKey) {
        Map<String, ExportWriterFormat> formats = new LinkedHashMap<>();
        ExportWriterFormat format = null;
        for (DynamicObject row : template.getDynamicObjectCollection("treeentryentity")) {
            String number = row.getString("entitynumber");
            if (row.get("pid") == null || row.getLong("pid") == 0L) {
                format = new ExportWriterFormat(number, billType.getAllEntities().get(number).getDisplayName().getLocaleValue(), 0);
                formats.put(number, format);
            } else if (format != null && row.getBoolean("isimport")) {
                if (format.fields.isEmpty()) {
                    addField(format, format.name + ".$matchid$", null, null);
                }
                addField(format, number, billType.getAllEntities().get(format.name).getProperty(number), row);
            }
        }
        List<ExportWriterFormat> exported = new ArrayList<>();
        for (ExportWriterFormat entry : formats.values()) {
            EntityType type = billType.getAllEntities().get(entry.name);
            if (type instanceof SubEntryType) {
                formats.get(type.getParent().getName()).next.add(entry);
            } else if (entryKey == null || entryKey.equals(entry.name)) {
                exported.add(entry);
            }
        }
        return exported;
    }

    /** A template field with what the export thread reads of it; a field taking several columns names them in flexColumn. */
    private static void addField(ExportWriterFormat format, String field, IDataEntityProperty prop, DynamicObject row) {
        Map<String, Object> property = new HashMap<>();
        String caption = prop == null ? ResManager.loadKDString("分录内码", "ExportingEntryTplPlugin_0", BOS_EXPORT) : prop.getDisplayName().getLocaleValue();
        List<String> columns = new ArrayList<>();
        List<String> captions = new ArrayList<>();
        Object inputType;
        if (prop == null) {
            inputType = "id";
        } else if (prop instanceof IBasedataField && !(prop instanceof AttachmentProp)) {
            inputType = "basedata";
            String exportProp = row.getString("exportprop");
            List<String> props = new ArrayList<>(StringUtils.isBlank(exportProp) ? List.of() : Arrays.asList(exportProp.split(",")));
            property.put("ExportProp", new ArrayList<>(props));
            props.add(0, row.getString("importprop"));
            property.put("ImportProp", props.subList(0, 1));
            for (String p : props) {
                IDataEntityProperty sub = ((IBasedataField) prop).getComplexType().getProperty(p);
                columns.add(field + "." + p);
                captions.add(caption + "." + (sub == null ? p : sub.getDisplayName().getLocaleValue()));
            }
        } else if (prop instanceof MuliLangTextProp) {
            inputType = "multilang";
            for (EnabledLang lang : ServiceFactory.getService(IInteService.class).getMultiLangEnabledLang()) {
                columns.add(field + "." + lang.getNumber());
                captions.add(caption + "." + lang.getName());
            }
        } else if (prop instanceof BooleanProp) {
            inputType = new String[] {ResManager.loadKDString("是", "ExportingEntryTplPlugin_1", BOS_EXPORT),
                    ResManager.loadKDString("否", "ExportingEntryTplPlugin_2", BOS_EXPORT)};
            property.put("PropType", "BooleanProp");
        } else if (prop instanceof ComboProp) {
            inputType = ((ComboProp) prop).getComboItems().stream().map(item -> item.getName().getLocaleValue() + " # " + item.getValue())
                    .toArray(String[]::new);
            property.put("PropType", prop instanceof MulComboProp ? "MulComboProp" : "ComboProp");
        } else {
            inputType = prop instanceof DecimalProp ? "decimal" : prop instanceof TimeProp ? "time" : prop instanceof DateProp ? "date"
                    : prop instanceof DateTimeProp ? "datetime" : "varchar";
        }
        property.put("InputType", inputType);
        property.put("DisplayName", caption);
        if (!columns.isEmpty()) {
            format.flexColumn.put(field, columns);
            format.flexColumnDisplay.put(field, captions);
        }
        format.fields.add(field);
        format.properties.put(field, property);
    }

    /** Rows 0-3 of an entry's block of columns and of its sub-entries': the entry, then a column's key, caption and values. */
    private static void writeHeader(SXSSFSheet sheet, ExportWriterFormat format) {
        CellUtil.createCell(ExcelWriter.getRow(sheet, 0), format.col, format.displayName + " # " + format.name);
        int col = format.col;
        for (String field : format.fields) {
            Map<String, Object> property = format.properties.get(field);
            Object inputType = property.get("InputType");
            String values = inputType instanceof String[] ? String.join(", ", (String[]) inputType) : inputType.toString();
            List<String> captions = format.flexColumnDisplay.getOrDefault(field, List.of(property.get("DisplayName").toString()));
            List<String> columns = format.flexColumn.getOrDefault(field, List.of(field));
            for (int i = 0; i < columns.size(); i++, col++) {
                CellUtil.createCell(ExcelWriter.getRow(sheet, 1), col, columns.get(i));
                CellUtil.createCell(ExcelWriter.getRow(sheet, 2), col, captions.get(i));
                CellUtil.createCell(ExcelWriter.getRow(sheet, 3), col, values);
            }
        }
        format.next.forEach(sub -> writeHeader(sheet, sub));
    }

    /** The workbook of the export, uploaded by ExcelWriter. */
    private static class TemplateBook extends ExcelWriter {
        private final SXSSFWorkbook workbook = wb;
    }
}
