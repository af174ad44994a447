package kd.bos.example.jobs;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/**
 * Export an entry grid by the user's column layout. The user opens the bill exportEntry.form / pk of the world
 * (options form=, pk=) and, on the entry grid exportEntry.entry, shows a page and selects rows (select=<page>:<row>,...,
 * rows counted from 0 in the entry; none: all rows). The host puts the export plugin (plugin=<class>) in the bill page's
 * cache "plugins" and opens the progress form bos_exportentryconfig from the grid with the custom params entrykey,
 * pageid, settingkey (exportEntry.settingKey, option settingkey=), PermissionItemId_entry, CurFormIdImport and password
 * (password=); then the client polls its progress bar until the form closes. split=<n> sets the rows per file
 * (the system property split.file.unittest, read when the export first runs). Prints what the forms sent, the files the
 * export wrote read back, and the export log.
 */
public class ExportEntryJob implements Runner.Job {

    private static final String PROGRESS_FORM = "bos_exportentryconfig";

    @Override
    public void run(World world, Map<String, String> options, PrintStream out) throws Exception {
        if (options.containsKey("split")) {
            System.setProperty("split.file.unittest", options.get("split"));
        }
        JSONObject input = world.object("exportEntry");
        String form = options.getOrDefault("form", input.getString("form"));
        String entry = input.getString("entry");
        List<String> before = Runner.storedFiles();
        int printed = SessionManager.getCurrent().getActions().size();

        Long pk = Long.valueOf(options.getOrDefault("pk", input.getString("pk")));
        IFormView bill = openBill(form, pk);
        out.println("bill " + form + " " + pk + ", entry " + entry + ": "
                + bill.getModel().getEntryRowCount(entry) + " rows, split pages " + bill.getModel().getDataEntity().getDataEntityState().isSplitPage());
        if (options.containsKey("select")) {
            String[] pageAndRows = options.get("select").split(":");
            selectRows(bill, entry, pageAndRows[0], pageAndRows[1]);
            out.println("selected on page " + pageAndRows[0] + ": rows " + pageAndRows[1]);
        }
        if (options.containsKey("plugin")) {
            JSONObject plugin = new JSONObject();
            plugin.put("className", options.get("plugin"));
            plugin.put("enabled", true);
            bill.getPageCache().put("plugins", JSON.toJSONString(List.of(plugin)));
        }

        FormShowParameter progress = new FormShowParameter();
        progress.setFormId(PROGRESS_FORM);
        progress.getOpenStyle().setShowType(ShowType.Modal);
        progress.setCustomParam("entrykey", entry);
        progress.setCustomParam("pageid", bill.getPageId());
        progress.setCustomParam("settingkey", options.getOrDefault("settingkey", input.getString("settingKey")));
        progress.setCustomParam("PermissionItemId_entry", input.getString("permissionItem"));
        progress.setCustomParam("CurFormIdImport", form);
        progress.setCustomParam("password", options.get("password"));
        bill.showForm(progress);
        Runner.pollProgress(progress.getPageId(), false, out);
        Runner.printActions(out, printed);
        printWritten(before, out);
        Runner.printRows(out, "bos_exportlog", "billno,bizobject,expttype,formid,total,complete,downloadurl");
    }

    /** The user opens the bill of the form by its key. */
    static FormView openBill(String form, Long pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(form);
        parameter.setPkId(pk);
        parameter.setAppId(EntityMetadataCache.getDataEntityType(form).getAppId());
        return (FormView) SessionManager.getCurrent().show(parameter);
    }

    /** The user shows a page of the entry's grid and selects rows on it (rows counted from 0 in the entry). */
    static void selectRows(IFormView bill, String entry, String page, String rows) {
        ((EntryGrid) bill.getControl(entry)).selectRows(Integer.parseInt(page), Arrays.stream(rows.split(",")).mapToInt(Integer::parseInt).toArray());
    }

    /** Prints the files written since the file store held those given, each read back. */
    static void printWritten(List<String> before, PrintStream out) throws IOException {
        List<String> written = Runner.storedFiles();
        written.removeAll(before);
        out.println("files written: " + written.size());
        for (String path : written) {
            Runner.printStoredFile(out, path);
        }
    }
}
