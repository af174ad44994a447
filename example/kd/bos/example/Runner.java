package kd.bos.example;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.jobs.ClearFilesJob;
import kd.bos.example.jobs.EntryTemplateParamJob;
import kd.bos.example.jobs.ExportEntryJob;
import kd.bos.example.jobs.ExportEntryTemplateJob;
import kd.bos.example.jobs.ExportListJob;
import kd.bos.example.jobs.ExportResultsJob;
import kd.bos.example.jobs.ExportTemplateJob;
import kd.bos.example.jobs.LegacyProgressJob;
import kd.bos.example.jobs.LogMenuJob;
import kd.bos.example.jobs.OptionsJob;
import kd.bos.example.jobs.SheetStylesJob;
import kd.bos.example.jobs.TemplateLayoutJob;
import kd.bos.example.jobs.TranslateJob;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogRecorder;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The start: does the host's part for one job. Usage: {@code <job> <world file> [name=value ...]}; the option
 * first=<job> runs that job first on the same world. It loads the world into the platform stand-in, runs the job, and
 * prints what came back, then the operation logs written.
 */
public class Runner {
    /** A job's host part: it starts the job as the platform would and prints what came back. */
    public interface Job {
        void run(World world, Map<String, String> options, PrintStream out) throws Exception;
    }

    private static final Map<String, Job> JOBS = new LinkedHashMap<>();
    private static final int SHOWN_ROWS = 12;
    private static final String PASSWORD_FORM = "bos_file_encrypt_confirm";
    private static final List<String> TEMPLATE_FORMS = List.of("bos_selectexporttemplate", "bos_downloadentrytemplate");

    static {
        JOBS.put("clear-files", new ClearFilesJob());
        JOBS.put("options", new OptionsJob());
        JOBS.put("translate", new TranslateJob());
        JOBS.put("template-layout", new TemplateLayoutJob());
        JOBS.put("sheet-styles", new SheetStylesJob());
        JOBS.put("export-list", new ExportListJob());
        JOBS.put("export-entry", new ExportEntryJob());
        JOBS.put("export-results", new ExportResultsJob());
        JOBS.put("legacy-progress", new LegacyProgressJob());
        JOBS.put("log-menu", new LogMenuJob());
        JOBS.put("export-template", new ExportTemplateJob());
        JOBS.put("export-entry-template", new ExportEntryTemplateJob());
        JOBS.put("entry-template-param", new EntryTemplateParamJob());
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || !JOBS.containsKey(args[0])) {
            System.err.println("usage: <job> <world file> [name=value ...]; jobs: " + JOBS.keySet());
            System.exit(2);
        }
        run(args[0], World.load(Path.of(args[1])), Arrays.asList(args).subList(2, args.length), System.out);
    }

    public static void run(String job, World world, List<String> options, PrintStream out) throws Exception {
        Map<String, String> opts = new LinkedHashMap<>();
        for (String option : options) {
            String[] kv = option.split("=", 2);
            opts.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        if (opts.containsKey("first")) {
            out.println("== " + opts.get("first"));
            JOBS.get(opts.get("first")).run(world, new LinkedHashMap<>(), out);
        }
        out.println("== " + job);
        JOBS.get(job).run(world, opts, out);
        List<AppLogInfo> logs = ((OpLogRecorder) ServiceFactory.getService(ILogService.class)).getLogs();
        out.println("operation logs: " + (logs.isEmpty() ? "none" : ""));
        logs.forEach(log -> out.println("  " + log));
    }

    /** The files in the file store, by storage path. */
    public static List<String> storedFiles() throws IOException {
        Path root = FileServiceFactory.getFileStore();
        try (Stream<Path> walk = Files.exists(root) ? Files.walk(root) : Stream.empty()) {
            return walk.filter(Files::isRegularFile).map(p -> "/" + root.relativize(p).toString().replace('\\', '/'))
                    .sorted().collect(Collectors.toCollection(ArrayList::new));
        }
    }

    /** Prints the files in the file store, by storage path. */
    public static void printFiles(PrintStream out, String title) throws IOException {
        List<String> files = storedFiles();
        out.println(title + ": " + files.size() + " file(s)");
        files.forEach(f -> out.println("  " + f));
    }

    /**
     * Reads a stored file back: each sheet (of each workbook in a zip) row by row, cells as Excel shows them, the lines of
     * a csv, the size of other files; of long content the first rows and the last.
     */
    public static void printStoredFile(PrintStream out, String path) throws IOException {
        out.println("content of " + path + ":");
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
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

    /** Prints what the views sent to the user since the given index (SessionManager's record); returns the new end. */
    public static int printActions(PrintStream out, int from) {
        List<SessionManager.Action> actions = SessionManager.getCurrent().getActions();
        for (SessionManager.Action action : actions.subList(from, actions.size())) {
            Object value = action.value();
            if (value instanceof FormShowParameter) {
                FormShowParameter shown = (FormShowParameter) value;
                value = shown.getFormId() + " (" + shown.getOpenStyle().getShowType() + (shown.getStatus() == null ? "" : ", " + shown.getStatus())
                        + ") " + JSON.toJSONString(shown.getCustomParams());
            } else if (!(value instanceof String)) {
                value = JSON.toJSONString(value);
            }
            out.println("  [" + action.formId() + "] " + action.name() + ": " + value);
        }
        return actions.size();
    }

    /** The forms of those ids the views showed since the given index of SessionManager's record, in order. */
    public static List<FormShowParameter> shown(int from, String... formIds) {
        List<SessionManager.Action> actions = SessionManager.getCurrent().getActions();
        return actions.subList(from, actions.size()).stream().filter(a -> "showForm".equals(a.name())).map(a -> (FormShowParameter) a.value())
                .filter(p -> Arrays.asList(formIds).contains(p.getFormId())).collect(Collectors.toList());
    }

    /**
     * Answers what the view asks since the given index, as the user would, until nothing waits: a confirm (yes; "no"
     * answers no), the platform's template selection (the template) and its password dialog (the password), each
     * dialog only when its answer is given; returns the new end of the printed actions.
     */
    public static int answerDialogs(FormView view, int printed, String confirm, String template, String password, PrintStream out) {
        List<String> answered = new ArrayList<>(template == null ? List.of() : TEMPLATE_FORMS);
        if (password != null) {
            answered.add(PASSWORD_FORM);
        }
        String[] ids = answered.toArray(new String[0]);
        for (List<FormShowParameter> dialogs = shown(printed, ids); !dialogs.isEmpty() || view.hasOpenConfirm(); dialogs = shown(printed, ids)) {
            printed = printActions(out, printed);
            if (dialogs.isEmpty()) {
                MessageBoxResult answer = "no".equals(confirm) ? MessageBoxResult.No : MessageBoxResult.Yes;
                out.println("confirm answered " + answer + ":");
                view.answerConfirm(answer);
            } else if (PASSWORD_FORM.equals(dialogs.get(0).getFormId())) {
                // the dialog hands back what it was opened with, and the password
                out.println("  password dialog: the user enters " + password);
                Map<String, Object> data = new HashMap<>(dialogs.get(0).getCustomParams());
                data.put("password", password);
                view.childClosed(dialogs.get(0), data);
            } else {
                out.println("  template selection: the user picks " + template);
                view.childClosed(dialogs.get(0), new Object[]{Long.valueOf(template)});
            }
        }
        return printed;
    }

    /**
     * Polls the progress form's bar, as the client does, until the form closes (two minutes at most); with stop, the
     * user clicks the form's stop button after the first poll.
     */
    public static void pollProgress(String pageId, boolean stop, PrintStream out) throws InterruptedException {
        FormView view = (FormView) SessionManager.getCurrent().getView(pageId);
        ProgressBar bar = view.getControl("progressbarap");
        int last = -1;
        for (int i = 0; i < 1200 && SessionManager.getCurrent().getView(pageId) != null; i++) {
            int progress = bar.poll();
            if (progress != last) {
                out.println("  progress " + progress + "%");
                last = progress;
            }
            if (stop && i == 0) {
                out.println("  the user stops the export");
                view.click("btnstop");
            }
            Thread.sleep(100);
        }
    }

    /** The fields of a row as " field=value ..." (a reference by its key, a date with its time). */
    public static String fields(DynamicObject row, String fields) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder line = new StringBuilder();
        for (String field : fields.split(",")) {
            Object v = row.get(field);
            v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof Date ? format.format((Date) v) : v;
            line.append(' ').append(field).append('=').append(v);
        }
        return line.toString();
    }

    /** Prints the rows of an entity as they stand in the database. */
    public static void printRows(PrintStream out, String entity, String fields) {
        out.println(entity + ":");
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, null, "id", -1)) {
            out.println(" " + fields(row, fields));
        }
    }
}
