package kd.bos.example.jobs;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
 * Job 8, see export results. For each form of exportResults.lists the user opens its list and runs the operation
 * exportResults.operation (ExportDetails): the list of export logs (bos_exportlog with ExportLogListPlugin) shows the
 * user's logs of that entity with their durations. On the first one the user sets each finish-time range of
 * exportResults.ranges, then opens each log the list first showed (ExportLogPlugin) and clicks the download button; a
 * password dialog is answered with exportResults.password. Last, the logs exportResults.openDirect are opened by their
 * key outside the list (as a link would). Option first=export-list runs job 3 on the same world first.
 */
public class ExportResultsJob implements Runner.Job {
    private static final int SHOWN_ROWS = 8;
    private static final String FIELDS = "billno,formid,creator,createtime,finishtime,usetime";

    private int printed;

    @Override
    public void run(World world, Map<String, String> options, PrintStream out) throws Exception {
        JSONObject input = world.object("exportResults");
        if ("export-list".equals(options.get("first"))) {
            new ExportListJob().run(world, new HashMap<>(), out);
            out.println("== export-results");
        }
        printed = SessionManager.getCurrent().getActions().size();
        List<ListView> results = new ArrayList<>();
        for (Object form : input.getJSONArray("lists")) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.setBillFormId(form.toString());
            ListView list = (ListView) SessionManager.getCurrent().show(parameter);
            out.println("list of " + form + ": run " + input.getString("operation"));
            list.invokeOperation(input.getString("operation"));
            ListView logs = (ListView) lastShown("bos_list");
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
        printed = answerPassword(view, password, printed, out);
        return Runner.printActions(out, printed);
    }

    private static List<SessionManager.Action> actionsSince(int from) {
        List<SessionManager.Action> actions = SessionManager.getCurrent().getActions();
        return actions.subList(from, actions.size());
    }

    private static boolean hidden(List<SessionManager.Action> actions, String key) {
        return actions.stream().anyMatch(a -> "hide".equals(a.name()) && ((List<?>) a.value()).contains(key));
    }

    /** The view of the last form of that id shown. */
    static FormView lastShown(String formId) {
        List<SessionManager.Action> actions = SessionManager.getCurrent().getActions();
        for (int i = actions.size() - 1; i >= 0; i--) {
            SessionManager.Action action = actions.get(i);
            if ("showForm".equals(action.name()) && formId.equals(((FormShowParameter) action.value()).getFormId())) {
                return (FormView) SessionManager.getCurrent().getView(((FormShowParameter) action.value()).getPageId());
            }
        }
        return null;
    }

    /** Prints the number of rows a list holds and the first rows of the page it shows (a reference by its key). */
    static void printListRows(PrintStream out, ListView list, String fields) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<DynamicObject> page = ((BillList) list.getControl("billlistap")).getPageData();
        out.println("  " + list.getPageCache().get("billlistap_dc") + " row(s), first ones shown:");
        for (DynamicObject row : page.subList(0, Math.min(page.size(), SHOWN_ROWS))) {
            StringBuilder line = new StringBuilder("   ");
            for (String field : fields.split(",")) {
                Object v = row.get(field);
                v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof Date ? format.format((Date) v) : v;
                line.append(' ').append(field).append('=').append(v);
            }
            out.println(line);
        }
    }

    /** Plays the platform's password dialog, if one was shown since the given action: the user enters the password. */
    static int answerPassword(FormView view, String password, int from, PrintStream out) {
        for (SessionManager.Action action : actionsSince(from)) {
            if ("showForm".equals(action.name()) && "bos_file_encrypt_confirm".equals(((FormShowParameter) action.value()).getFormId())) {
                FormShowParameter dialog = (FormShowParameter) action.value();
                int printed = Runner.printActions(out, from);
                out.println("  password dialog: the user enters " + password);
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
