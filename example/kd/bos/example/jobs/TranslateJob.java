package kd.bos.example.jobs;

import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.i18n.api.model.dto.apply.ApplyProcessParam;
import kd.bos.i18n.api.model.dto.build.BuildProcessParam;
import kd.bos.i18n.api.model.dto.extract.ExtractProcessParam;
import kd.bos.mservice.svc.expt.ITemplateTransService;
import kd.bos.service.ServiceFactory;

/**
 * Translate template descriptions: the translation pipeline gets ITemplateTransService from the service
 * registry and makes the calls the world's "translation.calls" lists ({step: extract|apply|build, param}), in order.
 * Each call's results are printed; after an apply, the template entries as they stand in the database.
 */
public class TranslateJob implements Runner.Job {
    @Override
    public void run(World world, Map<String, String> options, PrintStream out) {
        ITemplateTransService service = ServiceFactory.getService(ITemplateTransService.class);
        for (Object item : world.object("translation").getJSONArray("calls")) {
            JSONObject call = (JSONObject) item;
            String step = call.getString("step");
            JSONObject param = call.getJSONObject("param");
            List<?> results;
            if ("extract".equals(step)) {
                results = service.extractProcess(param.toJavaObject(ExtractProcessParam.class));
            } else if ("apply".equals(step)) {
                results = service.applyProcess(param.toJavaObject(ApplyProcessParam.class));
            } else {
                results = service.buildProcess(param.toJavaObject(BuildProcessParam.class));
            }
            out.println(step + " " + param.toJSONString() + ":");
            results.forEach(result -> out.println("  " + JSON.toJSONString(result, SerializerFeature.MapSortField)));
            if ("apply".equals(step)) {
                Runner.printRows(out, "bos_importtemplate", "number,treeentryentity.id,treeentryentity.entitydescription");
            }
        }
    }
}
