/*
 * Runs the template-layout job for demo_order and parses the JSON it prints. The first element of
 * the array is the header layout, with its child layouts under "next". One test reads import
 * template 2001; the other has a plugin class choose the layout's entity.
 */
package kd.bos.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class TemplateLayoutJobTest {
    @TempDir
    Path store;

    @Test
    void importTemplateLayoutWithItsListener() throws Exception {
        String out = String.join("\n", JobRun.run("template-layout", "example/template-layout.json", store, "form=demo_order", "template=2001"));
        // The JSON is cut from the first '[' to the last ']' of the joined output, which drops any
        // text printed around it.
        JSONObject root = JSON.parseArray(out.substring(out.indexOf('['), out.lastIndexOf(']') + 1)).getJSONObject(0);
        assertEquals(List.of("billno", "customer", "remark", "status", "channels"), root.getJSONArray("fields"));
        assertEquals(List.of("C001", "C002"), root.getJSONObject("properties").getJSONObject("customer").getJSONArray("InputValues"));
        assertEquals(1, root.getJSONArray("customTemplateA2Tips").size());
        JSONArray next = root.getJSONArray("next");
        // Each child carries its start column: the entry at 7 with its sub-entry at 11, and the
        // attachment panel at 12, flagged as one.
        assertEquals(List.of("entryentity", 7, "subentryentity", 11, "attachmentpanel", 12, true),
                List.of(next.getJSONObject(0).getString("name"), next.getJSONObject(0).getIntValue("col"),
                        next.getJSONObject(0).getJSONArray("next").getJSONObject(0).getString("name"),
                        next.getJSONObject(0).getJSONArray("next").getJSONObject(0).getIntValue("col"),
                        next.getJSONObject(1).getString("name"), next.getJSONObject(1).getIntValue("col"),
                        next.getJSONObject(1).getBooleanValue("isAttachPanel")));
    }

    @Test
    void importPluginGivesTheEntityOfTheLayout() throws Exception {
        String out = String.join("\n", JobRun.run("template-layout", "example/template-layout.json", store, "form=demo_order",
                "plugin=kd.bos.example.plugin.ImportEntityPlugin", "extenddata=demo_quickorder"));
        JSONObject root = JSON.parseArray(out.substring(out.indexOf('['), out.lastIndexOf(']') + 1)).getJSONObject(0);
        // extenddata hands demo_quickorder to the plugin, and the layout then names that entity
        // with its four fields.
        assertEquals(List.of("demo_quickorder", List.of("id", "billno", "customer", "qty")),
                List.of(root.getString("name"), root.getJSONArray("fields")));
    }
}
