package kd.bos.example.jobs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.mvc.SessionManager;

/**
 * Job 6, export an entry grid by the user's column layout. The user opens the bill exportEntry.form / pk of the world
 * (options form=, pk=) and, on the entry grid exportEntry.entry, shows a page and selects rows (select=<page>:<row>,...,
 * rows counted from 0 in the entry; none: all rows). The host puts the export plugin (plugin=<class>) in the bill page's
 * cache "plugins" and opens the progress form bos_exportentryconfig from the grid with the custom params entrykey,
 * pageid, settingkey (exportEntry.settingKey, option settingkey=), PermissionItemId_entry, CurFormIdImport and password
 * (password=); then the client polls its progress bar until the form closes. split=<n> sets the rows per file
 * (the system property split.file.unittest, read when the export first runs). Prints what the forms sent, the files the
 * export wrote read back, and the export log.
 */
public class ExportEntryJob implements Runner.Job {

    private static final String PROGRESS_FORM = "bos_exportentryconfig";

    @Override
    public void run(World world, Map<String, String> options, PrintStream out) throws Exception {
        if (options.containsKey("split")) {
            System.setProperty("split.file.unittest", options.get("split"));
        }
        JSONObject input = world.object("exportEntry");
        String form = options.getOrDefault("form", input.getString("form"));
        String entry = input.getString("entry");
        List<Path> before = files();
        int printed = SessionManager.getCurrent().getActions().size();

        BillShowParameter billParameter = new BillShowParameter();
        billParameter.setFormId(form);
        billParameter.setPkId(Long.valueOf(options.getOrDefault("pk", input.getString("pk"))));
        billParameter.setAppId(EntityMetadataCache.getDataEntityType(form).getAppId());
        IFormView bill = SessionManager.getCurrent().show(billParameter);
        out.println("bill " + form + " " + billParameter.getPkId() + ", entry " + entry + ": "
                + bill.getModel().getEntryRowCount(entry) + " rows, split pages " + bill.getModel().getDataEntity().getDataEntityState().isSplitPage());
        if (options.containsKey("select")) {
            String[] pageAndRows = options.get("select").split(":");
            int[] rows = Arrays.stream(pageAndRows[1].split(",")).mapToInt(Integer::parseInt).toArray();
            ((EntryGrid) bill.getControl(entry)).selectRows(Integer.parseInt(pageAndRows[0]), rows);
            out.println("selected on page " + pageAndRows[0] + ": rows " + pageAndRows[1]);
        }
        if (options.containsKey("plugin")) {
            JSONObject plugin = new JSONObject();
            plugin.put("className", options.get("plugin"));
            plugin.put("enabled", true);
            bill.getPageCache().put("plugins", JSON.toJSONString(List.of(plugin)));
        }

        FormShowParameter progress = new FormShowParameter();
        progress.setFormId(PROGRESS_FORM);
        progress.getOpenStyle().setShowType(ShowType.Modal);
        progress.setCustomParam("entrykey", entry);
        progress.setCustomParam("pageid", bill.getPageId());
        progress.setCustomParam("settingkey", options.getOrDefault("settingkey", input.getString("settingKey")));
        progress.setCustomParam("PermissionItemId_entry", input.getString("permissionItem"));
        progress.setCustomParam("CurFormIdImport", form);
        progress.setCustomParam("password", options.get("password"));
        bill.showForm(progress);
        ProgressBar bar = SessionManager.getCurrent().getView(progress.getPageId()).getControl("progressbarap");
        StringJoiner polls = new StringJoiner(", ", "progress polled: ", "");
        long deadline = System.currentTimeMillis() + 60_000;
        for (int percent = bar.poll(); percent >= 0; percent = bar.poll()) {
            polls.add(String.valueOf(percent));
            if (SessionManager.getCurrent().getView(progress.getPageId()) == null || System.currentTimeMillis() > deadline) {
                break;
            }
            Thread.sleep(500);
        }
        out.println(polls);
        Runner.printActions(out, printed);

        List<Path> written = files();
        written.removeAll(before);
        out.println("files written: " + written.size());
        Path root = FileServiceFactory.getFileStore();
        for (Path file : written) {
            out.println("  /" + root.relativize(file).toString().replace('\\', '/'));
            if (file.toString().endsWith(".zip")) {
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file))) {
                    for (ZipEntry item = zip.getNextEntry(); item != null; item = zip.getNextEntry()) {
                        out.println("    " + item.getName());
                        printSheet(out, new ByteArrayInputStream(zip.readAllBytes()), "      ");
                    }
                }
            } else {
                try (InputStream in = Files.newInputStream(file)) {
                    printSheet(out, in, "    ");
                }
            }
        }
        Runner.printRows(out, "bos_exportlog", "billno,bizobject,expttype,formid,total,complete,downloadurl");
    }

    static List<Path> files() throws IOException {
        Path root = FileServiceFactory.getFileStore();
        try (Stream<Path> walk = Files.exists(root) ? Files.walk(root) : Stream.empty()) {
            return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /** Prints the sheets of a workbook, one line a row, cells as Excel shows them. */
    static void printSheet(PrintStream out, InputStream in, String indent) throws IOException {
        XSSFWorkbook book = new XSSFWorkbook(in);
        DataFormatter formatter = new DataFormatter();
        for (Sheet sheet : book) {
            out.println(indent + "sheet " + sheet.getSheetName() + ", merged " + sheet.getMergedRegions());
            for (Row row : sheet) {
                StringJoiner line = new StringJoiner(" | ");
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    line.add(row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)));
                }
                out.println(indent + row.getRowNum() + ": " + line);
            }
        }
    }
}
