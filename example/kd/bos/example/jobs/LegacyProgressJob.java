/*
 * Drives the legacy export progress dialog from a list page and prints what each poll of it
 * reports. run opens one list, then for each dialog entry opens a modal bos_exporting form over
 * that list and runs the entry's step strings in order. A step feeds data either into the list's
 * page cache or into the export log record, and the dialog reads it back when its progress bar is
 * polled. The local printed holds how many session actions are already printed, so each step
 * prints only the new ones.
 */
package kd.bos.example.jobs;

import java.io.PrintStream;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The legacy export progress dialog: on the list of legacyProgress.entity, each of legacyProgress.dialogs opens
 * bos_exporting (ExportingPlugin) with LogId, ListPageId and ListName, and the host runs its steps: a count ("37",
 * "error") is what the export writes under the log id in the list page cache, then the client polls; "poll" polls only;
 * "finish" saves the dialog's downloadurl into the export log, then polls; "close Yes" / "close No" is the user closing
 * the dialog and answering its confirm.
 */
public class LegacyProgressJob implements Runner.Job {

    @Override
    public void run(World world, Map<String, String> options, PrintStream out) {
        JSONObject input = world.object("legacyProgress");
        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setFormId("bos_list");
        listParameter.setBillFormId(input.getString("entity"));
        IFormView list = SessionManager.getCurrent().show(listParameter);
        // Taken after the list is shown, so the list's own actions are never printed, only those
        // from the dialogs onward.
        int printed = SessionManager.getCurrent().getActions().size();
        for (Object o : input.getJSONArray("dialogs")) {
            JSONObject dialog = (JSONObject) o;
            Object logId = dialog.get("log");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_exporting");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // These params tie the dialog to the export log and to the list page whose cache it
            // reads, so ListPageId is the page id of the list opened above.
            parameter.setCustomParam("LogId", logId);
            parameter.setCustomParam("ListPageId", list.getPageId());
            parameter.setCustomParam("ListName", input.getString("listName"));
            out.println("open the progress dialog of export log " + logId);
            list.showForm(parameter);
            // The page id is read from the parameter after showForm, so the view found is the
            // dialog just opened.
            FormView view = (FormView) SessionManager.getCurrent().getView(parameter.getPageId());
            printed = Runner.printActions(out, printed);
            for (Object s : dialog.getJSONArray("steps")) {
                String step = s.toString();
                // Checked before each step, so once a step has closed the dialog, the steps after
                // it are skipped.
                if (SessionManager.getCurrent().getView(parameter.getPageId()) == null) {
                    break;
                }
                // A close step carries its answer after one space: substring(6) turns "close Yes"
                // into "Yes" for MessageBoxResult.valueOf.
                if (step.startsWith("close")) {
                    out.println("user closes the dialog, answers " + step.substring(6));
                    // The answer comes after close, to the confirm the close raises.
                    view.close();
                    view.answerConfirm(MessageBoxResult.valueOf(step.substring(6)));
                } else {
                    if ("finish".equals(step)) {
                        // The log is loaded by its id and saved with the entry's downloadurl; the
                        // page cache is not touched.
                        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "bos_exportlog");
                        log.set("downloadurl", dialog.getString("downloadurl"));
                        SaveServiceHelper.save(new DynamicObject[]{log});
                        out.println("export saves the download url in the log");
                    } else if (!"poll".equals(step)) {
                        // Any other step, such as "37" or "error", is stored as is under the log
                        // id's string form in the list page's cache.
                        new PageCache(list.getPageId()).put(logId.toString(), step);
                        out.println("export writes " + step + " under the log id");
                    }
                    // Each step other than a close polls once; the labels are read after the poll,
                    // so they show what that poll set.
                    int progress = view.<ProgressBar>getControl("progressbarap").poll();
                    out.println("poll: progress " + progress + ", total " + view.<Label>getControl("total").getText()
                            + ", complete " + view.<Label>getControl("complete").getText());
                }
                printed = Runner.printActions(out, printed);
            }
            // Reports whether the dialog outlived all of its steps.
            out.println("dialog " + (SessionManager.getCurrent().getView(parameter.getPageId()) == null ? "closed" : "still open"));
        }
    }
}
