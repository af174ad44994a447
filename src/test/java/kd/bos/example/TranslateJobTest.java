package kd.bos.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

class TranslateJobTest {
    @Test
    void pipelineCallsStoreTranslationsAndBuildTheScript() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Runner.run("translate", World.load(Path.of("example/translate.json")), Collections.emptyList(),
                new PrintStream(bytes, true, StandardCharsets.UTF_8));
        Map<Long, String> descriptions = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_importtemplate", "treeentryentity.id,treeentryentity.entitydescription", null)) {
            descriptions.put(row.getLong("treeentryentity.id"), row.getString("treeentryentity.entitydescription"));
        }
        assertEquals(JSON.parseObject("{'en_US':{'number':'Material code, unique'},'zh_CN':{'number':'物料编码，必须唯一'}}"),
                JSON.parseObject(descriptions.get(100102L)));
        assertEquals("{\"zh_CN\":{\"model\":\"规格型号\"}}", descriptions.get(100105L));
        String out = bytes.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("{\"failMsg\":\"same content\",\"fileCode\":\"100105\",\"status\":\"9999\"}"), out);
        assertTrue(out.contains("where fentryid = 100104 and fdescription not like"), out);
        assertTrue(out.contains("{\"failMsg\":\"参数fileVer为空。\",\"status\":\"9999\"}"), out);
    }
}
