package kd.bos.example.jobs;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/**
 * Job 8, see export results. The user opens the export logs exportResults.open from the results list of
 * exportResults.entity (the bill bos_exportlog with ExportLogPlugin, ParentEntityId the entity), then clicks the
 * download button; a password dialog (bos_file_encrypt_confirm) is answered with exportResults.password.
 */
public class ExportResultsJob implements Runner.Job {

    @Override
    public void run(World world, Map<String, String> options, PrintStream out) {
        JSONObject input = world.object("exportResults");
        int printed = SessionManager.getCurrent().getActions().size();
        for (Object pk : input.getJSONArray("open")) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("bos_exportlog");
            parameter.setPkId(pk);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("ParentEntityId", input.getString("entity"));
            FormView view = (FormView) SessionManager.getCurrent().show(parameter);
            out.println("open export log " + pk + " (" + view.getModel().getValue("billno") + "): usetime "
                    + view.getModel().getValue("usetime"));
            List<SessionManager.Action> shown = SessionManager.getCurrent().getActions().subList(printed, SessionManager.getCurrent().getActions().size());
            printed = Runner.printActions(out, printed);
            if (hidden(shown, "downloadpanel")) {
                continue;
            }
            out.println("click btnexport" + (hidden(shown, "btnexport") ? " (hidden on the page; the client sends the click)" : ""));
            view.click("btnexport");
            printed = answerPassword(view, input.getString("password"), printed, out);
            printed = Runner.printActions(out, printed);
        }
    }

    private static boolean hidden(List<SessionManager.Action> actions, String key) {
        return actions.stream().anyMatch(a -> "hide".equals(a.name()) && ((List<?>) a.value()).contains(key));
    }

    /** Plays the platform's password dialog, if one was shown since the given action: the user enters the password. */
    static int answerPassword(FormView view, String password, int from, PrintStream out) {
        for (SessionManager.Action action : SessionManager.getCurrent().getActions().subList(from, SessionManager.getCurrent().getActions().size())) {
            if ("showForm".equals(action.name()) && "bos_file_encrypt_confirm".equals(((FormShowParameter) action.value()).getFormId())) {
                FormShowParameter dialog = (FormShowParameter) action.value();
                int printed = Runner.printActions(out, from);
                out.println("password dialog: the user enters " + password);
                Map<String, Object> data = new HashMap<>();
                data.put("password", password);
                data.put("exportLogUrl", dialog.getCustomParam("exportLogUrl"));
                view.childClosed(dialog, data);
                return printed;
            }
        }
        return from;
    }
}
