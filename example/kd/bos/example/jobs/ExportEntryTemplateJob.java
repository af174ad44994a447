package kd.bos.example.jobs;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;

/**
 * Job 7, export an entry grid by an entry template. The user opens the bill exportEntryTemplate.form / pk (option
 * pk=), on an entry grid shows a page and selects rows (select=<entry>:<page>:<row>,..., rows counted from 0 in the
 * entry; none: all rows) and runs the bill operation exportEntryTemplate.operation (op=), ExportEntryByTemplate. The
 * user answers what it asks: the confirm to create a template (yes; confirm=no), the template selection form
 * bos_downloadentrytemplate (the template exportEntryTemplate.template, option template=) and the password dialog
 * (exportEntryTemplate.password, option password=). encrypt=on turns on the encryption of exported files, pagesize=<n>
 * sets the entry page size (a bill whose entries load page by page then loads them n rows a page). Prints what the
 * forms sent, the progress the export threads left in the progress form's page cache, the files written read back and
 * the export log.
 */
public class ExportEntryTemplateJob implements Runner.Job {

    @Override
    public void run(World world, Map<String, String> options, PrintStream out) throws Exception {
        JSONObject input = world.object("exportEntryTemplate");
        if (options.containsKey("encrypt")) {
            world.setPublicParameter("exportencrypt", "on".equals(options.get("encrypt")));
        }
        if (options.containsKey("pagesize")) {
            world.setPublicParameter("entrypagesize", Integer.valueOf(options.get("pagesize")));
        }
        List<Path> before = ExportEntryJob.files();
        int printed = SessionManager.getCurrent().getActions().size();

        BillShowParameter billParameter = new BillShowParameter();
        billParameter.setFormId(input.getString("form"));
        billParameter.setPkId(Long.valueOf(options.getOrDefault("pk", input.getString("pk"))));
        billParameter.setAppId(EntityMetadataCache.getDataEntityType(input.getString("form")).getAppId());
        FormView bill = (FormView) SessionManager.getCurrent().show(billParameter);
        out.println("bill " + billParameter.getFormId() + " " + billParameter.getPkId() + ", split pages "
                + bill.getModel().getDataEntity().getDataEntityState().isSplitPage());
        if (options.containsKey("select")) {
            String[] select = options.get("select").split(":");
            ((EntryGrid) bill.getControl(select[0])).selectRows(Integer.parseInt(select[1]),
                    Arrays.stream(select[2].split(",")).mapToInt(Integer::parseInt).toArray());
            out.println("selected on " + select[0] + ", page " + select[1] + ": rows " + select[2]);
        }
        String operation = options.getOrDefault("op", input.getString("operation"));
        out.println("run " + operation);
        bill.invokeOperation(operation);
        for (FormShowParameter dialog = dialog(printed); dialog != null || bill.hasOpenConfirm(); dialog = dialog(printed)) {
            printed = Runner.printActions(out, printed);
            if (dialog == null) {
                MessageBoxResult answer = "no".equals(options.get("confirm")) ? MessageBoxResult.No : MessageBoxResult.Yes;
                out.println("  the user answers " + answer);
                bill.answerConfirm(answer);
            } else if ("bos_downloadentrytemplate".equals(dialog.getFormId())) {
                Long template = Long.valueOf(options.getOrDefault("template", input.getString("template")));
                out.println("  the user selects template " + template);
                bill.childClosed(dialog, new Object[] {template});
            } else {
                String password = options.getOrDefault("password", input.getString("password"));
                out.println("  the user enters the password " + password);
                Map<String, Object> data = new HashMap<>();
                data.put("password", password);
                data.put("templateId", dialog.getCustomParam("templateId"));
                bill.childClosed(dialog, data);
            }
        }
        for (SessionManager.Action action : SessionManager.getCurrent().getActions().subList(printed, SessionManager.getCurrent().getActions().size())) {
            if ("showForm".equals(action.name()) && "bos_exportingentry_tpl".equals(((FormShowParameter) action.value()).getFormId())) {
                out.println("progress form page cache: " + new TreeMap<>(new PageCache(((FormShowParameter) action.value()).getPageId()).getAll()));
            }
        }
        Runner.printActions(out, printed);

        List<Path> written = ExportEntryJob.files();
        written.removeAll(before);
        out.println("files written: " + written.size());
        for (Path file : written) {
            out.println("  /" + FileServiceFactory.getFileStore().relativize(file).toString().replace('\\', '/'));
            try (InputStream in = Files.newInputStream(file)) {
                ExportEntryJob.printSheet(out, in, "    ");
            }
        }
        Runner.printRows(out, "bos_exportlog", "billno,bizobject,expttype,formid,total,complete,logs,downloadurl");
    }

    /** The dialog the operation opened since that action, which waits for the user (a form the stand-in has no view of). */
    private static FormShowParameter dialog(int from) {
        List<SessionManager.Action> actions = SessionManager.getCurrent().getActions();
        for (SessionManager.Action action : actions.subList(from, actions.size())) {
            if ("showForm".equals(action.name()) && List.of("bos_downloadentrytemplate", "bos_file_encrypt_confirm")
                    .contains(((FormShowParameter) action.value()).getFormId())) {
                return (FormShowParameter) action.value();
            }
        }
        return null;
    }
}
