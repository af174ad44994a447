/*
 * Walks the export-log tree list opened from the log menu and applies each JSON step to the same
 * TreeListView. After each step it prints the tree, the visible rows or the new session actions.
 * The step kind is chosen by which key the step holds, checked in a fixed order: expand, click,
 * open, deny, and otherwise a selection followed by a menu item click. At the end it prints the
 * file store and the EXP- numbered logs with their isdeleted flag.
 */
package kd.bos.example.jobs;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.TreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionServiceImpl;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Export logs from the log menu: the user opens the tree list bos_treelist of bos_exportlog with the custom
 * param isfromlogmenu=true (ExportLogListPlugin adds ExportLogDeleteFileTreeListPlugin), then runs logMenu.steps:
 * {"expand": node}, {"click": node}, {"open": key} (the log's detail, then its download button), {"select": [keys] or
 * "all" (the rows of the node shown), "item": deletefile or deletedata, "answer": Yes or No to the confirm},
 * {"deny": permission item} (an administrator takes the item away).
 * logMenu.canDeleteFile sets the system property import.candeletefile first.
 */
public class LogMenuJob implements Runner.Job {
    /**
     * Columns printed for each log row.
     */
    private static final String FIELDS = "billno,bizobject,creator,isdeleted,usetime";

    @Override
    public void run(World world, Map<String, String> options, PrintStream out) throws Exception {
        JSONObject input = world.object("logMenu");
        // getBooleanValue gives false when canDeleteFile is absent, so the property is set to
        // "true" or "false" before the tree list opens.
        System.setProperty("import.candeletefile", String.valueOf(input.getBooleanValue("canDeleteFile")));
        // Taken before the tree list opens, so the actions of opening it are printed too.
        int printed = SessionManager.getCurrent().getActions().size();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_treelist");
        parameter.setBillFormId("bos_exportlog");
        parameter.setCustomParam("isfromlogmenu", "true");
        out.println("open the log menu's export results");
        TreeListView view = (TreeListView) SessionManager.getCurrent().show(parameter);
        printed = Runner.printActions(out, printed);
        printTree(out, view.getTreeModel().getRoot(), "  ");
        ExportResultsJob.printListRows(out, view, FIELDS);
        // The bill list control is fetched once and reused; the "all" selection reads its rows
        // through this control's list model.
        BillList list = view.getControl("billlistap");
        for (Object s : input.getJSONArray("steps")) {
            JSONObject step = (JSONObject) s;
            out.println("step " + step);
            // Because of this order, a step holding both expand and click only expands.
            if (step.containsKey("expand")) {
                view.expandNode(step.getString("expand"));
                printTree(out, view.getTreeModel().getRoot(), "  ");
            } else if (step.containsKey("click")) {
                view.clickNode(step.getString("click"));
                ExportResultsJob.printListRows(out, view, FIELDS);
            } else if (step.containsKey("open")) {
                // The detail is opened from the list and handed to ExportResultsJob.download with
                // a null password.
                printed = ExportResultsJob.download((FormView) view.showBill(step.get("open")), null, printed, out);
            } else if (step.containsKey("deny")) {
                // The rules are replaced by the world's field and data rules plus a one-element
                // array holding the denied item; the loop end prints any actions.
                PermissionServiceImpl.setRules(world.object("fieldRules"), world.object("dataRules"), new JSONArray(List.of(step.get("deny"))));
            } else {
                // Any step without the four keys above is taken as a selection step, so it carries
                // select and item.
                List<Object> pks = new ArrayList<>();
                // With "all", the keys come from every row getData(0, -1) returns from the list's
                // data provider.
                if ("all".equals(step.get("select"))) {
                    ((ListDataProvider) list.getListModel().getProvider()).getData(0, -1).forEach(row -> pks.add(row.getPkValue()));
                } else {
                    // Otherwise select is a JSON array of keys, added as given.
                    pks.addAll(step.getJSONArray("select"));
                }
                view.select(pks.toArray());
                out.println("  " + pks.size() + " row(s) ticked, click " + step.getString("item"));
                // The item key is passed as both arguments of itemClick.
                view.itemClick(step.getString("item"), step.getString("item"));
                // The answer is given only when a confirm is open; the actions that raised it are
                // printed first, so they appear before the answer line.
                if (step.containsKey("answer") && view.hasOpenConfirm()) {
                    printed = Runner.printActions(out, printed);
                    out.println("  confirm answered " + step.getString("answer"));
                    view.answerConfirm(MessageBoxResult.valueOf(step.getString("answer")));
                }
                printed = Runner.printActions(out, printed);
            }
            // Each step ends by printing its new actions; after a selection step this adds only
            // what followed the print above.
            printed = Runner.printActions(out, printed);
        }
        Runner.printFiles(out, "file store");
        // Counts every export log, then lists those whose billno starts with EXP-, ordered by id.
        out.println("bos_exportlog: " + QueryServiceHelper.query("bos_exportlog", "id", null).size() + " row(s), those numbered EXP-:");
        for (DynamicObject row : QueryServiceHelper.query("bos_exportlog", "billno,isdeleted", new QFilter[]{new QFilter("billno", "like", "EXP-%")}, "id", -1)) {
            out.println(" " + Runner.fields(row, "billno,isdeleted"));
        }
    }

    /**
     * Depth first: each level indents two more spaces, and a node's data is shown only when it is
     * not null.
     */
    private static void printTree(PrintStream out, TreeNode node, String indent) {
        out.println(indent + node.getText() + " [" + node.getId() + (node.getData() == null ? "" : ", " + node.getData()) + "]");
        node.getChildren().forEach(child -> printTree(out, child, indent + "  "));
    }
}
