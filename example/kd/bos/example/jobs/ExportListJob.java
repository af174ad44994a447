package kd.bos.example.jobs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.parameter.ImportAndExportConfigCache;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Job 3, export a list: the user opens the list of the world's exportList.entity (the list form's "export all rows
 * when none is ticked" option from exportList.exportAll), ticks the rows exportList.select and runs the operation
 * exportList.operation; a confirm is answered yes. Options override them: entity=..., select=1,2|none,
 * exportAll=on|off, confirm=yes|no; split=<rows per file> sets the system property split.file.unittest (before the
 * first export of the run); csv, fillParent and summaryLine=on|off save the entity's export options first, as the
 * option dialogs do.
 * The progress form is then polled until it closes; the job prints what the views sent, the slots the export limiter
 * holds, the exported file read back, and the export log records.
 */
public class ExportListJob implements Runner.Job {

    private static final int SHOWN_ROWS = 12;

    @Override
    public void run(World world, Map<String, String> options, PrintStream out) throws Exception {
        JSONObject input = world.object("exportList");
        if (options.containsKey("split")) {
            System.setProperty("split.file.unittest", options.get("split"));
        }
        String entity = options.getOrDefault("entity", input.getString("entity"));
        saveOption(entity, "export_csv", "forcsvlist", options.get("csv"));
        saveOption(entity, "export_autofillsuperinfo", "forlisttemplate", options.get("fillParent"));
        saveOption(entity, "export_summaryline", null, options.get("summaryLine"));
        ListUserOption listOption = new ListUserOption();
        listOption.setDefaultExportListAll(options.containsKey("exportAll") ? "on".equals(options.get("exportAll")) : input.getBooleanValue("exportAll"));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        parameter.setCheckRightAppId(EntityMetadataCache.getDataEntityType(entity).getAppId());
        parameter.setListUserOption(listOption);
        int start = SessionManager.getCurrent().getActions().size();
        int printed = start;
        ListView list = (ListView) SessionManager.getCurrent().show(parameter);
        List<Object> selected = new ArrayList<>();
        String select = options.get("select");
        if (select == null) {
            selected.addAll(input.getJSONArray("select") == null ? new JSONArray() : input.getJSONArray("select"));
        } else if (!"none".equals(select)) {
            for (String pk : select.split(",")) {
                selected.add(Long.valueOf(pk.trim()));
            }
        }
        list.select(selected.toArray());
        out.println("list of " + entity + ": " + list.getPageCache().get("billlistap_bdc") + " bills in "
                + list.getPageCache().get("billlistap_dc") + " rows; ticked " + selected + "; export all when none ticked: "
                + listOption.isDefaultExportListAll());
        out.println("operation " + input.getString("operation") + ":");
        list.invokeOperation(input.getString("operation"));
        printed = Runner.printActions(out, printed);
        if (list.hasOpenConfirm()) {
            MessageBoxResult answer = "no".equals(options.get("confirm")) ? MessageBoxResult.No : MessageBoxResult.Yes;
            out.println("confirm answered " + answer + ":");
            list.answerConfirm(answer);
            printed = Runner.printActions(out, printed);
        }
        List<SessionManager.Action> actions = SessionManager.getCurrent().getActions();
        for (SessionManager.Action action : actions.subList(start, actions.size())) {
            if ("showForm".equals(action.name()) && "bos_exportdataprogress".equals(((FormShowParameter) action.value()).getFormId())) {
                poll(((FormShowParameter) action.value()).getPageId(), out);
            }
        }
        printed = Runner.printActions(out, printed);
        out.println("export slots held: " + ConcurrencyLimiter.held("EXPORT_LIMIT"));
        Runner.printFiles(out, "file store");
        for (DynamicObject log : QueryServiceHelper.query("bos_exportlog", "billno,downloadurl", null, "id", -1)) {
            printFile(log.getString("downloadurl"), out);
        }
        Runner.printRows(out, "bos_exportlog", "billno,bizobject,expttype,formid,total,complete,downloadurl,logs");
    }

    /** Saves one export option of the entity (a part of a compound one when part is given); nothing when not asked. */
    static void saveOption(String entity, String field, String part, String onOff) {
        if (onOff != null) {
            String value = String.valueOf("on".equals(onOff));
            new ImportAndExportConfigCache().save(entity, Map.of(field, part == null ? value : part + ":" + value));
        }
    }

    /** Polls the progress form's bar, as the client does, until the form closes. */
    static void poll(String pageId, PrintStream out) throws InterruptedException {
        ProgressBar bar = SessionManager.getCurrent().getView(pageId).getControl("progressbarap");
        int last = -1;
        for (int i = 0; i < 6000 && SessionManager.getCurrent().getView(pageId) != null; i++) {
            int progress = bar.poll();
            if (progress != last) {
                out.println("  progress " + progress + "%");
                last = progress;
            }
            Thread.sleep(20);
        }
    }

    /** Reads the stored file back: each sheet (of each workbook in a zip), the text of a csv, the size of other files. */
    static void printFile(String url, PrintStream out) throws IOException {
        if (url == null || url.isEmpty()) {
            return;
        }
        FileService service = FileServiceFactory.getAttachmentFileService();
        String path = service.getFileServiceExt().getRealPath(url);
        out.println("content of " + path + ":");
        try (InputStream in = service.getInputStream(path)) {
            print(path, in.readAllBytes(), out);
        }
    }

    private static void print(String name, byte[] content, PrintStream out) throws IOException {
        if (name.endsWith(".zip")) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    out.println(" " + entry.getName() + ":");
                    print(entry.getName(), zip.readAllBytes(), out);
                }
            }
        } else if (name.endsWith(".csv")) {
            String[] lines = new String(content, StandardCharsets.UTF_8).split("\r?\n");
            for (int i = 0; i < lines.length; i++) {
                printLine(i, lines.length, lines[i].replace("\uFEFF", "<BOM>"), out);
            }
        } else if (!name.endsWith(".xlsx")) {
            out.println("   " + content.length + " bytes");
        } else {
            DataFormatter formatter = new DataFormatter();
            try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(content))) {
                for (Sheet sheet : book) {
                    out.println("  sheet " + sheet.getSheetName() + ", merged " + sheet.getMergedRegions());
                    for (Row row : sheet) {
                        StringJoiner cells = new StringJoiner(" | ");
                        for (int c = 0; c < row.getLastCellNum(); c++) {
                            Cell cell = row.getCell(c);
                            cells.add(cell == null ? "" : formatter.formatCellValue(cell));
                        }
                        printLine(row.getRowNum(), sheet.getLastRowNum() + 1, cells.toString(), out);
                    }
                }
            }
        }
    }

    /** Prints the first rows and the last one of long content. */
    private static void printLine(int index, int count, String line, PrintStream out) {
        if (index < SHOWN_ROWS || index == count - 1) {
            out.println("   " + (index + 1) + ": " + line);
        } else if (index == SHOWN_ROWS) {
            out.println("   ... (" + count + " lines)");
        }
    }
}
