/*
 * Runs the translate job, then reads each import-template tree entry's description, keyed by entry
 * id, and checks what was stored and what was printed.
 */
package kd.bos.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

class TranslateJobTest {
    @TempDir
    Path store;

    @Test
    void pipelineCallsStoreTranslationsAndBuildTheScript() throws Exception {
        String out = String.join("\n", JobRun.run("translate", "example/translate.json", store));
        Map<Long, String> descriptions = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_importtemplate", "treeentryentity.id,treeentryentity.entitydescription", null)) {
            descriptions.put(row.getLong("treeentryentity.id"), row.getString("treeentryentity.entitydescription"));
        }
        // Compared as parsed JSON so that the order of languages and keys does not matter. Entry
        // 100102 holds both languages.
        assertEquals(JSON.parseObject("{'en_US':{'number':'Material code, unique'},'zh_CN':{'number':'物料编码，必须唯一'}}"),
                JSON.parseObject(descriptions.get(100102L)));
        assertEquals("{\"zh_CN\":{\"model\":\"规格型号\"}}", descriptions.get(100105L));
        // Entry 100105 kept its Chinese text only, and the printed result reports it as same
        // content.
        assertTrue(out.contains("{\"failMsg\":\"same content\",\"fileCode\":\"100105\",\"status\":\"9999\"}"), out);
        // The printed script targets entry 100104.
        assertTrue(out.contains("where fentryid = 100104 and fdescription not like"), out);
    }
}
