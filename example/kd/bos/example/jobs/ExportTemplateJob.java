package kd.bos.example.jobs;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Job 4, export by template: the user opens the list of the world's exportTemplate.entity, ticks the rows
 * exportTemplate.select and runs the operation exportTemplate.operation (ExportList: by import template; its subclass
 * for export templates: by export template). With bill=<key> the bill is opened in its bill form and the operation
 * runs there. A confirm is answered yes, the template selection dialog with the template exportTemplate.template and
 * the password dialog with exportTemplate.password. Options override them: entity=..., select=1,2|none,
 * operation=..., template=<id>, password=...; csv=on|off saves the entity's export-template CSV option first;
 * deleted=1,2 deletes those bills after the list showed them (as another user would); split=<rows per file> sets the
 * system property split.file.unittest (before the first export of the run).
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
        int printed = SessionManager.getCurrent().getActions().size();
        FormView view = options.containsKey("bill") ? openBill(entity, Long.valueOf(options.get("bill")), out)
                : openList(entity, options, input, out);
        String operation = options.getOrDefault("operation", input.getString("operation"));
        out.println("operation " + operation + ":");
        int step = printed;
        view.invokeOperation(operation);
        if (view.hasOpenConfirm()) {
            printed = Runner.printActions(out, printed);
            out.println("confirm answered Yes:");
            view.answerConfirm(MessageBoxResult.Yes);
        }
        // the platform's dialogs, as the user answers them: the template selection and the password
        for (List<SessionManager.Action> actions; step < (actions = SessionManager.getCurrent().getActions()).size(); step++) {
            Object shown = actions.get(step).value();
            String formId = shown instanceof FormShowParameter ? ((FormShowParameter) shown).getFormId() : "";
            if ("bos_selectexporttemplate".equals(formId)) {
                printed = Runner.printActions(out, printed);
                Long template = Long.valueOf(options.getOrDefault("template", input.getString("template")));
                out.println("  template selection: the user picks " + template);
                view.childClosed((FormShowParameter) shown, new Object[]{template});
            } else if ("bos_file_encrypt_confirm".equals(formId)) {
                printed = Runner.printActions(out, printed);
                String password = options.getOrDefault("password", input.getString("password"));
                out.println("  password dialog: the user enters " + password);
                Map<String, Object> data = new HashMap<>();
                data.put("password", password);
                data.put("templateId", ((FormShowParameter) shown).getCustomParam("templateId"));
                view.childClosed((FormShowParameter) shown, data);
            }
        }
        printed = Runner.printActions(out, printed);
        FormShowParameter progress = shown(0, "bos_exportdataprogress");
        if (progress != null) {
            ExportListJob.poll(progress.getPageId(), out);
        }
        Runner.printActions(out, printed);
        Runner.printFiles(out, "file store");
        for (DynamicObject log : QueryServiceHelper.query("bos_exportlog", "downloadurl", null, "id", -1)) {
            ExportListJob.printFile(log.getString("downloadurl"), out);
        }
        Runner.printRows(out, "bos_exportlog", "billno,bizobject,expttype,formid,total,complete,downloadurl,logs");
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
        ListUserOption listOption = new ListUserOption();
        listOption.setDefaultExportListAll(true);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        parameter.setCheckRightAppId(EntityMetadataCache.getDataEntityType(entity).getAppId());
        parameter.setListUserOption(listOption);
        ListView list = (ListView) SessionManager.getCurrent().show(parameter);
        List<Object> selected = keys(options.get("select"), input.getJSONArray("select"));
        list.select(selected.toArray());
        out.println("list of " + entity + ": " + list.getPageCache().get("billlistap_bdc") + " bills; ticked " + selected);
        if (options.containsKey("deleted")) {
            List<Object> deleted = keys(options.get("deleted"), null);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entity), deleted.toArray());
            out.println("another user deletes the bills " + deleted);
        }
        return list;
    }

    /** The keys of the option ("none" for no key), else of the world. */
    private static List<Object> keys(String option, JSONArray world) {
        List<Object> keys = new ArrayList<>();
        if (option == null) {
            keys.addAll(world == null ? new JSONArray() : world);
        } else if (!"none".equals(option)) {
            for (String pk : option.split(",")) {
                keys.add(Long.valueOf(pk.trim()));
            }
        }
        return keys;
    }

    /** The last form of the id shown since the given action, or null. */
    private static FormShowParameter shown(int from, String formId) {
        List<SessionManager.Action> actions = SessionManager.getCurrent().getActions();
        FormShowParameter found = null;
        for (SessionManager.Action action : actions.subList(from, actions.size())) {
            if ("showForm".equals(action.name()) && formId.equals(((FormShowParameter) action.value()).getFormId())) {
                found = (FormShowParameter) action.value();
            }
        }
        return found;
    }
}
