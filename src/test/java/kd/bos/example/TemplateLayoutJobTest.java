package kd.bos.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class TemplateLayoutJobTest {
    @Test
    void importTemplateLayoutWithItsListener() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Runner.run("template-layout", World.load(Path.of("example/template-layout.json")), List.of("form=demo_order", "template=2001"),
                new PrintStream(bytes, true, StandardCharsets.UTF_8));
        String out = bytes.toString(StandardCharsets.UTF_8);
        JSONObject root = JSON.parseArray(out.substring(out.indexOf('['), out.lastIndexOf(']') + 1)).getJSONObject(0);
        assertEquals(List.of("billno", "customer", "remark", "status", "channels"), root.getJSONArray("fields"));
        assertEquals(List.of("C001", "C002"), root.getJSONObject("properties").getJSONObject("customer").getJSONArray("InputValues"));
        assertEquals(1, root.getJSONArray("customTemplateA2Tips").size());
        JSONArray next = root.getJSONArray("next");
        assertEquals(List.of("entryentity", 7, "subentryentity", 11, "attachmentpanel", 12, true),
                List.of(next.getJSONObject(0).getString("name"), next.getJSONObject(0).getIntValue("col"),
                        next.getJSONObject(0).getJSONArray("next").getJSONObject(0).getString("name"),
                        next.getJSONObject(0).getJSONArray("next").getJSONObject(0).getIntValue("col"),
                        next.getJSONObject(1).getString("name"), next.getJSONObject(1).getIntValue("col"),
                        next.getJSONObject(1).getBooleanValue("isAttachPanel")));
    }
}
