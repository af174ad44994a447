package kd.bos.example.jobs;

import java.io.PrintStream;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

/**
 * Build a template's column layout: the platform asks its metadata service for the layout of a form
 * (options form=..., template=<id> (0: none, import layout), plugin=<import plugin class>, extenddata=...) and gets
 * the layout JSON, printed here.
 */
public class TemplateLayoutJob implements Runner.Job {
    @Override
    public void run(World world, Map<String, String> options, PrintStream out) {
        String layout = ServiceFactory.getService(MetadataService.class).getExportWriter(options.get("form"),
                Long.parseLong(options.getOrDefault("template", "0")), options.get("plugin"), options.get("extenddata"));
        out.println(JSON.toJSONString(JSON.parse(layout), SerializerFeature.PrettyFormat, SerializerFeature.MapSortField));
    }
}
