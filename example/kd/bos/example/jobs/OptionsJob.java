/*
 * Opens each export-option dialog for each configured entity, applies the given values and checks
 * that they persist, both by reopening the dialog and by asking IExportService. The work runs in a
 * fixed order. For each entity and each dialog: open, set the values, click OK, close, then reopen
 * and close again. Next come the service queries for every entity, and last a list operation run
 * once per user agent. The field printed is shared by run, open, close and the value-setting
 * lambda. It holds the count of session actions already printed.
 */
package kd.bos.example.jobs;

import java.io.PrintStream;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.service.ServiceFactory;

/**
 * Per-entity export options. For each entity under the world's options.dialogs, the user opens each option
 * dialog with the custom param entityId, sets the given values and clicks OK (an entity without values only opens
 * them), then opens them again. IExportService then answers for each entity. Last, on the list of options.list.entity
 * with the rows options.list.selected ticked, the user runs the operation options.list.operation once per user
 * agent in options.userAgents.
 */
public class OptionsJob implements Runner.Job {

    /**
     * All seven dialogs are opened for every entity, in this order, whether or not values are
     * given for them.
     */
    private static final String[] DIALOGS = {"bos_expt_cfg_csv", "bos_expt_cfg_autofill", "bos_expt_cfg_autoline",
            "bos_expt_cfg_img", "bos_expt_cfg_multilang", "bos_impt_cfg_monitor", "bos_expt_cfg_alllogdata"};

    /**
     * A field rather than a local, because the lambda in run assigns it and a lambda cannot assign
     * a local.
     */
    private int printed;

    @Override
    public void run(World world, Map<String, String> options, PrintStream out) {
        JSONObject input = world.object("options");
        // Starting point, so actions from before this job are not printed.
        printed = SessionManager.getCurrent().getActions().size();
        JSONObject dialogs = input.getJSONObject("dialogs");
        for (String entityId : dialogs.keySet()) {
            JSONObject values = dialogs.getJSONObject(entityId);
            for (String formId : DIALOGS) {
                // Null when the entity has no values for this dialog; that dialog is then only
                // opened and closed.
                JSONObject set = values.getJSONObject(formId);
                FormView view = open(formId, entityId, "open", out);
                if (set != null) {
                    // Each value is set and read back one by one, so the printed pair shows what
                    // the model kept for the given value; the actions of each set are printed at
                    // once.
                    set.forEach((field, value) -> {
                        view.getModel().setValue(field, value);
                        out.println("  set " + field + "=" + value + " -> " + field + "=" + view.getModel().getValue(field));
                        printed = Runner.printActions(out, printed);
                    });
                    out.println("  click btnok");
                    view.click("btnok");
                }
                close(view);
                // A reopen follows only after OK was clicked, to show the values that were saved.
                if (set != null) {
                    close(open(formId, entityId, "reopen", out));
                }
            }
        }
        // Queried only after every dialog of every entity was handled, so the answers reflect all
        // saved values.
        IExportService service = ServiceFactory.getService(IExportService.class);
        for (String entityId : dialogs.keySet()) {
            out.println("IExportService for " + entityId + ":");
            out.println("  exportImg=" + service.getSettingOfExportImg(entityId) + " exportAtt=" + service.getSettingOfExportAtt(entityId));
            out.println("  autoLine=" + service.getSettingOfAutoLine(entityId)
                    + " autoFill importTemplate=" + service.getSettingOfAutoFullSuperInfoAtImportTemplate(entityId)
                    + " exportTemplate=" + service.getSettingOfAutoFullSuperInfoAtExportTemplate(entityId)
                    + " list=" + service.getSettingOfAutoFullSuperInfoAtList(entityId));
            out.println("  csv list=" + service.getSettingOfIsCsvFileAtList(entityId)
                    + " exportTemplate=" + service.getSettingOfIsCsvFileAtExportTemplate(entityId));
            out.println("  multilang=" + service.getSettingOfMultilang(entityId)
                    + " summaryLine=" + service.getSettingOfExportSummaryLine(entityId));
        }
        JSONObject list = input.getJSONObject("list");
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setFormId("bos_list");
        listParameter.setBillFormId(list.getString("entity"));
        // The entity's app id from its metadata serves as the app the list checks rights against.
        listParameter.setCheckRightAppId(EntityMetadataCache.getDataEntityType(list.getString("entity")).getAppId());
        ListView listView = (ListView) SessionManager.getCurrent().show(listParameter);
        // Rows are ticked once and stay ticked for every user agent.
        listView.select(list.getJSONArray("selected").toArray());
        for (Object userAgent : input.getJSONArray("userAgents")) {
            // Set on the current request context before each run, so the same list view runs the
            // operation once for each client.
            RequestContext.get().setUserAgent(userAgent.toString());
            out.println("list of " + listView.getBillFormId() + ", rows " + list.getJSONArray("selected")
                    + " ticked, user agent " + userAgent + ": operation " + list.getString("operation"));
            listView.invokeOperation(list.getString("operation"));
            printed = Runner.printActions(out, printed);
        }
    }

    /** The user closes the dialog; that is not something the form sent, so it is not printed. */
    private void close(FormView view) {
        view.close();
        // Moving to the current size drops both the close's actions and any others not yet
        // printed.
        printed = SessionManager.getCurrent().getActions().size();
    }

    /**
     * Prints every property of the dialog's data entity except its primary key, with the value
     * loaded for entityId; what labels the line as open or reopen.
     */
    private FormView open(String formId, String entityId, String what, PrintStream out) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("entityId", entityId);
        FormView view = (FormView) SessionManager.getCurrent().show(parameter);
        IDataModel model = view.getModel();
        StringJoiner values = new StringJoiner(" ");
        for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
            // The primary key is skipped by comparing references.
            if (property != model.getDataEntityType().getPrimaryKey()) {
                values.add(property.getName() + "=" + property.getValue(model.getDataEntity()));
            }
        }
        out.println(what + " " + formId + " (entityId=" + entityId + "): " + values);
        printed = Runner.printActions(out, printed);
        return view;
    }
}
