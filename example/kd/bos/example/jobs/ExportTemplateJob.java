package kd.bos.example.jobs;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Export by template: the user opens the list of the world's exportTemplate.entity, ticks the rows
 * exportTemplate.select and runs the operation exportTemplate.operation (ExportList: by import template; its subclass
 * for export templates: by export template). With bill=<key> the bill is opened in its bill form and the operation
 * runs there. A confirm is answered yes, the template selection dialog with the template exportTemplate.template and
 * the password dialog with exportTemplate.password. Options override them: entity=..., select=1,2|none,
 * operation=..., template=<id>, password=...; csv=on|off saves the entity's export-template CSV option first;
 * deleted=1,2 deletes those bills after the list showed them (as another user would); split=<rows per file> sets the
 * system property split.file.unittest (before the first export of the run); stop=on clicks the progress form's stop
 * button after its first poll.
 * The progress form is then polled until it closes; the job prints what the views sent, the files in the file store,
 * the exported file read back and the export log records.
 */
public class ExportTemplateJob implements Runner.Job {

    @Override
    public void run(World world, Map<String, String> options, PrintStream out) throws Exception {
        JSONObject input = world.object("exportTemplate");
        if (options.containsKey("split")) {
            System.setProperty("split.file.unittest", options.get("split"));
        }
        String entity = options.getOrDefault("entity", input.getString("entity"));
        ExportListJob.saveOption(entity, "export_csv", "forcsvexporttemplate", options.get("csv"));
        int start = SessionManager.getCurrent().getActions().size();
        FormView view = options.containsKey("bill") ? openBill(entity, Long.valueOf(options.get("bill")), out)
                : openList(entity, options, input, out);
        String operation = options.getOrDefault("operation", input.getString("operation"));
        out.println("operation " + operation + ":");
        view.invokeOperation(operation);
        int printed = Runner.answerDialogs(view, start, null, options.getOrDefault("template", input.getString("template")),
                options.getOrDefault("password", input.getString("password")), out);
        printed = Runner.printActions(out, printed);
        for (FormShowParameter progress : Runner.shown(start, "bos_exportdataprogress")) {
            Runner.pollProgress(progress.getPageId(), "on".equals(options.get("stop")), out);
        }
        Runner.printActions(out, printed);
        ExportListJob.printExport(out);
    }

    private static FormView openBill(String entity, Object pk, PrintStream out) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        parameter.setPkId(pk);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        out.println("bill " + pk + " of " + entity + " opened in its bill form");
        return (FormView) SessionManager.getCurrent().show(parameter);
    }

    private static FormView openList(String entity, Map<String, String> options, JSONObject input, PrintStream out) {
        ListView list = ExportListJob.openList(entity, true);
        List<Object> selected = ExportListJob.keys(options.get("select"), input.getJSONArray("select"));
        list.select(selected.toArray());
        out.println("list of " + entity + ": " + list.getPageCache().get("billlistap_bdc") + " bills; ticked " + selected);
        if (options.containsKey("deleted")) {
            List<Object> deleted = ExportListJob.keys(options.get("deleted"), null);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entity), deleted.toArray());
            out.println("another user deletes the bills " + deleted);
        }
        return list;
    }
}
