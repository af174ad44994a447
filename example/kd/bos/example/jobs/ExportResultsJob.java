package kd.bos.example.jobs;

import java.io.PrintStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * See export results. For each form of exportResults.lists the user opens its list and runs the operation
 * exportResults.operation (ExportDetails): the list of export logs (bos_exportlog with ExportLogListPlugin) shows the
 * user's logs of that entity with their durations. On the first one the user sets each finish-time range of
 * exportResults.ranges, then opens each log the list first showed (ExportLogPlugin) and clicks the download button; a
 * password dialog is answered with exportResults.password. Last, the logs exportResults.openDirect are opened by their
 * key outside the list (as a link would).
 */
public class ExportResultsJob implements Runner.Job {
    private static final int SHOWN_ROWS = 8;
    private static final String FIELDS = "billno,formid,creator,createtime,finishtime,usetime";

    private int printed;

    @Override
    public void run(World world, Map<String, String> options, PrintStream out) throws Exception {
        JSONObject input = world.object("exportResults");
        printed = SessionManager.getCurrent().getActions().size();
        List<ListView> results = new ArrayList<>();
        for (Object form : input.getJSONArray("lists")) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.setBillFormId(form.toString());
            ListView list = (ListView) SessionManager.getCurrent().show(parameter);
            out.println("list of " + form + ": run " + input.getString("operation"));
            list.invokeOperation(input.getString("operation"));
            List<FormShowParameter> shown = Runner.shown(printed, "bos_list");
            ListView logs = (ListView) SessionManager.getCurrent().getView(shown.get(shown.size() - 1).getPageId());
            printed = Runner.printActions(out, printed);
            printListRows(out, logs, FIELDS);
            results.add(logs);
        }
        ListView logs = results.get(0);
        List<Object> shown = new ArrayList<>();
        ((BillList) logs.getControl("billlistap")).getPageData().forEach(row -> shown.add(row.getPkValue()));
        for (Object range : optional(input, "ranges")) {
            JSONArray fromTo = (JSONArray) range;
            out.println("finish time from " + fromTo.get(0) + " to " + fromTo.get(1));
            ((BillList) logs.getControl("billlistap")).setUserFilters(List.of(
                    new QFilter("finishtime", ">=", LocalDate.parse(fromTo.getString(0))),
                    new QFilter("finishtime", "<=", LocalDate.parse(fromTo.getString(1)))));
            try {
                ((BillList) logs.getControl("billlistap")).refreshData();
                printListRows(out, logs, FIELDS);
            } catch (KDBizException e) {
                out.println("  error: " + e.getMessage());
            }
        }
        for (Object pk : shown) {
            out.println("open export log " + pk + " from the list");
            printed = download((FormView) logs.showBill(pk), input.getString("password"), printed, out);
        }
        for (Object pk : optional(input, "openDirect")) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("bos_exportlog");
            parameter.setPkId(pk);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            out.println("open export log " + pk + " by its key");
            printed = download((FormView) SessionManager.getCurrent().show(parameter), input.getString("password"), printed, out);
        }
    }

    private static JSONArray optional(JSONObject input, String key) {
        return input.getJSONArray(key) == null ? new JSONArray() : input.getJSONArray(key);
    }

    /**
     * Prints the detail page as shown, then the user clicks its download button unless the page hid the download panel;
     * returns the new end of the printed actions.
     */
    static int download(FormView view, String password, int printed, PrintStream out) {
        List<SessionManager.Action> shown = actionsSince(printed);
        printed = Runner.printActions(out, printed);
        out.println("  " + view.getModel().getValue("billno") + ": usetime " + view.getModel().getValue("usetime"));
        if (hidden(shown, "downloadpanel")) {
            return printed;
        }
        out.println("  click btnexport" + (hidden(shown, "btnexport") ? " (hidden on the page; the client sends the click)" : ""));
        view.click("btnexport");
        printed = Runner.answerDialogs(view, printed, null, null, password, out);
        return Runner.printActions(out, printed);
    }

    private static List<SessionManager.Action> actionsSince(int from) {
        List<SessionManager.Action> actions = SessionManager.getCurrent().getActions();
        return actions.subList(from, actions.size());
    }

    private static boolean hidden(List<SessionManager.Action> actions, String key) {
        return actions.stream().anyMatch(a -> "hide".equals(a.name()) && ((List<?>) a.value()).contains(key));
    }

    /** Prints the number of rows a list holds and the first rows of the page it shows (a reference by its key). */
    static void printListRows(PrintStream out, ListView list, String fields) {
        List<DynamicObject> page = ((BillList) list.getControl("billlistap")).getPageData();
        out.println("  " + list.getPageCache().get("billlistap_dc") + " row(s), first ones shown:");
        for (DynamicObject row : page.subList(0, Math.min(page.size(), SHOWN_ROWS))) {
            out.println("   " + Runner.fields(row, fields));
        }
    }
}
