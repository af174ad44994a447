package kd.bos.example.jobs;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.parameter.ImportAndExportConfigCache;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Export a list: the user opens the list of the world's exportList.entity (the list form's "export all rows
 * when none is ticked" option from exportList.exportAll), ticks the rows exportList.select and runs the operation
 * exportList.operation; a confirm is answered yes. Options override them: entity=..., select=1,2|none,
 * exportAll=on|off, confirm=yes|no; split=<rows per file> sets the system property split.file.unittest (before the
 * first export of the run); csv, fillParent and summaryLine=on|off save the entity's export options first, as the
 * option dialogs do; stop=on clicks the progress form's stop button after its first poll.
 * The progress form is then polled until it closes; the job prints what the views sent, the slots the export limiter
 * holds, the exported file read back, and the export log records.
 */
public class ExportListJob implements Runner.Job {

    @Override
    public void run(World world, Map<String, String> options, PrintStream out) throws Exception {
        JSONObject input = world.object("exportList");
        if (options.containsKey("split")) {
            System.setProperty("split.file.unittest", options.get("split"));
        }
        String entity = options.getOrDefault("entity", input.getString("entity"));
        saveOption(entity, "export_csv", "forcsvlist", options.get("csv"));
        saveOption(entity, "export_autofillsuperinfo", "forlisttemplate", options.get("fillParent"));
        saveOption(entity, "export_summaryline", null, options.get("summaryLine"));
        boolean exportAll = options.containsKey("exportAll") ? "on".equals(options.get("exportAll")) : input.getBooleanValue("exportAll");
        int start = SessionManager.getCurrent().getActions().size();
        ListView list = openList(entity, exportAll);
        List<Object> selected = keys(options.get("select"), input.getJSONArray("select"));
        list.select(selected.toArray());
        out.println("list of " + entity + ": " + list.getPageCache().get("billlistap_bdc") + " bills in "
                + list.getPageCache().get("billlistap_dc") + " rows; ticked " + selected + "; export all when none ticked: " + exportAll);
        out.println("operation " + input.getString("operation") + ":");
        list.invokeOperation(input.getString("operation"));
        int printed = Runner.answerDialogs(list, start, options.get("confirm"), null, null, out);
        printed = Runner.printActions(out, printed);
        for (FormShowParameter progress : Runner.shown(start, "bos_exportdataprogress")) {
            Runner.pollProgress(progress.getPageId(), "on".equals(options.get("stop")), out);
        }
        Runner.printActions(out, printed);
        out.println("export slots held: " + ConcurrencyLimiter.held("EXPORT_LIMIT"));
        printExport(out);
    }

    /** Saves one export option of the entity (a part of a compound one when part is given); nothing when not asked. */
    static void saveOption(String entity, String field, String part, String onOff) {
        if (onOff != null) {
            String value = String.valueOf("on".equals(onOff));
            new ImportAndExportConfigCache().save(entity, Map.of(field, part == null ? value : part + ":" + value));
        }
    }

    /** The user opens the list of the entity (the list option "export all rows when none is ticked" as given). */
    static ListView openList(String entity, boolean exportAll) {
        ListUserOption listOption = new ListUserOption();
        listOption.setDefaultExportListAll(exportAll);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        parameter.setCheckRightAppId(EntityMetadataCache.getDataEntityType(entity).getAppId());
        parameter.setListUserOption(listOption);
        return (ListView) SessionManager.getCurrent().show(parameter);
    }

    /** The keys of the option ("none" for no key), else of the world. */
    static List<Object> keys(String option, JSONArray world) {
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

    /** Prints the files in the file store, the file of each export log read back and the export log records. */
    static void printExport(PrintStream out) throws IOException {
        Runner.printFiles(out, "file store");
        for (DynamicObject log : QueryServiceHelper.query("bos_exportlog", "downloadurl", null, "id", -1)) {
            String url = log.getString("downloadurl");
            if (url != null && !url.isEmpty()) {
                Runner.printStoredFile(out, FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(url));
            }
        }
        Runner.printRows(out, "bos_exportlog", "billno,bizobject,expttype,formid,total,complete,downloadurl,logs");
    }
}
