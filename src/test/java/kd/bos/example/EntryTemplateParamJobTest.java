/*
 * Runs the entry-template-param job twice and checks, in its printed lines, the entries offered
 * for operateparam and the values then shown.
 */
package kd.bos.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntryTemplateParamJobTest {
    @TempDir
    Path store;

    @Test
    void entriesToChooseAndTheSavedValues() throws Exception {
        String items = "  [bos_exportentrytpl_param] setComboItems operateparam: [entryentity:物料明细, payentry:收款计划]";
        // No entry saved: the first entry, not segregated.
        List<String> lines = JobRun.run("entry-template-param", "example/export-entry-template.json", store);
        assertEquals(List.of(items, "operateparam = entryentity, segregated = false"), lines.subList(2, 4));
        // With op set, the shown values come from that operation instead.
        lines = JobRun.run("entry-template-param", "example/export-entry-template.json", store, "op=exportentrybytpl_pay");
        assertEquals(List.of(items, "operateparam = payentry, segregated = true"), lines.subList(2, 4));
    }
}
