package kd.bos.example.jobs;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;

/**
 * Export an entry grid by an entry template. The user opens the bill exportEntryTemplate.form / pk (option
 * pk=), on an entry grid shows a page and selects rows (select=<entry>:<page>:<row>,..., rows counted from 0 in the
 * entry; none: all rows) and runs the bill operation exportEntryTemplate.operation (op=), ExportEntryByTemplate. The
 * user answers what it asks: the confirm to create a template (yes; confirm=no), the template selection form
 * bos_downloadentrytemplate (the template exportEntryTemplate.template, option template=) and the password dialog
 * (exportEntryTemplate.password, option password=). encrypt=on turns on the encryption of exported files, pagesize=<n>
 * sets the entry page size (a bill whose entries load page by page then loads them n rows a page). The client polls
 * the progress form's bar until the form closes. Prints the operation's refusal, what the forms sent, the progress the
 * export threads left in the progress form's page cache, the files written read back and the export log.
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
        List<String> before = Runner.storedFiles();
        int printed = SessionManager.getCurrent().getActions().size();

        Long pk = Long.valueOf(options.getOrDefault("pk", input.getString("pk")));
        FormView bill = ExportEntryJob.openBill(input.getString("form"), pk);
        out.println("bill " + input.getString("form") + " " + pk + ", split pages "
                + bill.getModel().getDataEntity().getDataEntityState().isSplitPage());
        if (options.containsKey("select")) {
            String[] select = options.get("select").split(":");
            ExportEntryJob.selectRows(bill, select[0], select[1], select[2]);
            out.println("selected on " + select[0] + ", page " + select[1] + ": rows " + select[2]);
        }
        String operation = options.getOrDefault("op", input.getString("operation"));
        out.println("run " + operation);
        OperationResult result = bill.invokeOperation(operation);
        if (!result.isSuccess()) {
            out.println("operation refused: " + result.getMessage());
        }
        printed = Runner.answerDialogs(bill, printed, options.get("confirm"), options.getOrDefault("template", input.getString("template")),
                options.getOrDefault("password", input.getString("password")), out);
        for (FormShowParameter progress : Runner.shown(printed, "bos_exportingentry_tpl")) {
            Runner.pollProgress(progress.getPageId(), false, out);
            out.println("progress form page cache: " + new TreeMap<>(new PageCache(progress.getPageId()).getAll()));
        }
        Runner.printActions(out, printed);
        ExportEntryJob.printWritten(before, out);
        Runner.printRows(out, "bos_exportlog", "billno,bizobject,expttype,formid,total,complete,logs,downloadurl");
    }
}
