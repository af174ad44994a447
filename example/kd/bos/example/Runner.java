package kd.bos.example;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogRecorder;
import kd.bos.mvc.SessionManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The start: does the host's part for one job. Usage: {@code <job> <world file> [name=value ...]}. It loads the world
 * into the platform stand-in, runs the job, and prints what came back, then the operation logs written.
 */
public class Runner {
    /** A job's host part: it starts the job as the platform would and prints what came back. */
    public interface Job {
        void run(World world, Map<String, String> options, PrintStream out) throws Exception;
    }

    private static final Map<String, Job> JOBS = new LinkedHashMap<>();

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
        out.println("== " + job);
        JOBS.get(job).run(world, opts, out);
        List<AppLogInfo> logs = ((OpLogRecorder) ServiceFactory.getService(ILogService.class)).getLogs();
        out.println("operation logs: " + (logs.isEmpty() ? "none" : ""));
        logs.forEach(log -> out.println("  " + log));
    }

    /** Prints the files in the file store, by storage path. */
    public static void printFiles(PrintStream out, String title) throws IOException {
        Path root = FileServiceFactory.getFileStore();
        List<String> files;
        try (Stream<Path> walk = Files.exists(root) ? Files.walk(root) : Stream.empty()) {
            files = walk.filter(Files::isRegularFile).map(p -> "/" + root.relativize(p).toString().replace('\\', '/'))
                    .sorted().collect(Collectors.toList());
        }
        out.println(title + ": " + files.size() + " file(s)");
        files.forEach(f -> out.println("  " + f));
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

    /** Prints the rows of an entity as they stand in the database. */
    public static void printRows(PrintStream out, String entity, String fields) {
        out.println(entity + ":");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, null, "id", -1)) {
            StringBuilder line = new StringBuilder(" ");
            for (String field : fields.split(",")) {
                Object v = row.get(field);
                line.append(' ').append(field).append('=').append(v instanceof Date ? format.format((Date) v) : v);
            }
            out.println(line);
        }
    }
}
