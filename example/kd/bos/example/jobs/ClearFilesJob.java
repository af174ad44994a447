/*
 * Runs the clearing task once on the loaded world, as the scheduler would, and prints the clearing
 * setting, the file store before and after, and the export and import log rows.
 */
package kd.bos.example.jobs;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.schdule.ClearHisImpExpFilesTask;
import kd.bos.svc.util.PermissionParam;

/**
 * Clear old import/export files: the scheduler runs ClearHisImpExpFilesTask (a new instance,
 * execute(RequestContext, Map)). Option clearing=on|off sets the platform parameter first.
 */
public class ClearFilesJob implements Runner.Job {
    @Override
    public void run(World world, Map<String, String> options, PrintStream out) throws Exception {
        if (options.containsKey("clearing")) {
            // Without the option the world's parameter stands; any value other than on turns
            // clearing off.
            world.setPublicParameter("clearimpexpfiles", "on".equals(options.get("clearing")));
        }
        out.println("clearing of old import/export files: " + (PermissionParam.isClearImpExpFiles() ? "on" : "off"));
        Runner.printFiles(out, "file store before");
        // The task gets the current request context and an empty parameter map.
        new ClearHisImpExpFilesTask().execute(RequestContext.get(), new HashMap<>());
        Runner.printFiles(out, "file store after");
        Runner.printRows(out, "bos_exportlog", "billno,createtime,isdeleted,downloadurl");
        Runner.printRows(out, "bos_importlog", "billno,createtime,isdeleted,data");
    }
}
