package kd.bos.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class ExportEntryTemplateJobTest {
    private static final String WORLD = "example/export-entry-template.json";

    @TempDir
    Path store;

    /** The printed lines of a run: what the forms sent, the rows of the sheets read back (indented), the log. */
    private List<String> run(String... options) throws Exception {
        return JobRun.run("export-entry-template", WORLD, store, options);
    }

    /** The data rows (from sheet row 4, printed as line 5) of the file written, as printed; a generated key shows as "#". */
    private static List<String> rows(List<String> lines) {
        return lines.stream().filter(l -> l.matches(" {3}([5-9]|\\d\\d): .*")).map(l -> l.trim().replaceAll("\\b1000\\d{9}\\b", "#"))
                .collect(Collectors.toList());
    }

    @Test
    void entriesAndSubEntriesInTheTemplatesColumns() throws Exception {
        List<String> lines = run();
        assertTrue(lines.contains("  template selection: the user picks 3001"), lines.toString());
        assertTrue(lines.contains("   2: entryentity.$matchid$ | material.number | material.name | material.model | tags.number | tags.name"
                + " | status | urgent | qty | deliverydate | remark.zh_CN | remark.en_US | phone | subentryentity.$matchid$ | lot | lotqty | produced"));
        // Base data by its import and export properties, combo and boolean labels, decimals, dates, one column a
        // language, the masked phone; sub-entry rows from the parent's row; an empty multi base data value blank.
        assertEquals(List.of(
                "5: # | M-001 | 螺栓 | M8 | T1,T2 | 易碎,冷藏 | 待发货 | 是 | 12.50 | 2024-03-01 | 轻放 | Handle with care | 138****5678"
                        + " | # | L-01 | 5.00 | 2024-01-10",
                "6:  |  |  |  |  |  |  |  |  |  |  |  |  | # | L-02 | 7.50 | 2024-01-12",
                "7: # | M-002 | 垫圈 | D10 |  |  | 已发货 | 否 |  | 2024-03-05 | 无 |  | 139****1111",
                "8: # | M-001 | 螺栓 | M8 | T2 | 冷藏 | 待发货 | 否 | 3.00 | 2024-03-09 |  |  | 137****2222 | # | L-03 | 3.00 | 2024-02-01",
                "9: # | M-002 | 垫圈 | D10 | T1 | 易碎 | 已发货 | 是 | 8.00 | 2024-03-12 |  | Top shelf | 136****3333 | # | L-04 | 4.00 | 2024-02-03",
                "10:  |  |  |  |  |  |  |  |  |  |  |  |  | # | L-05 | 4.00 | 2024-02-04",
                "11:  |  |  |  |  |  |  |  |  |  |  |  |  | # | L-06 |  | 2024-02-05",
                "5: # | 2024-04-01 | 1,000.00",
                "6: # | 2024-05-01 | 250.50"), rows(lines));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("  [demo_salebill] download: http://localhost:8080/ierp/attachment/download.do?attachId=")
                && l.endsWith("&fId=demo_salebill&appId=sm")), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.contains("expttype=4 formid=demo_salebill total=6 complete=6 logs= downloadurl=http")), lines.toString());
        // The progress bar, polled until the form closed, ends full, each entry's rows all done.
        List<String> progress = lines.stream().filter(l -> l.startsWith("  progress ")).collect(Collectors.toList());
        assertEquals("  progress 100%", progress.get(progress.size() - 1), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("progress form page cache: ")
                && l.contains("export_process_0={\"process\":4,\"total\":4}, export_process_1={\"process\":2,\"total\":2}")), lines.toString());
        assertTrue(lines.contains("  [bos_exportingentry_tpl] close: null"), lines.toString());
    }

    @Test
    void refusedWithoutTheOperationsPermissionItem() throws Exception {
        JSONObject world = JobRun.world(WORLD, store);
        world.put("deniedPermItems", new JSONArray(List.of("4730fc5d000004ae")));
        List<String> lines = JobRun.run("export-entry-template", world);
        assertTrue(lines.contains("operation refused: 无“按模板引出分录”的操作权限。"), lines.toString());
        assertTrue(lines.stream().noneMatch(l -> l.contains("showForm")), lines.toString());
        assertTrue(lines.contains("files written: 0"), lines.toString());
    }

    @Test
    void whatTheOperationAsksFirst() throws Exception {
        // Segregated by entry (the parameter as text): the one template of the entry, without asking.
        List<String> lines = run("op=exportentrybytpl_entry");
        assertTrue(lines.stream().anyMatch(l -> l.contains("showForm: bos_exportingentry_tpl") && l.contains("\"templateId\":3002")), lines.toString());
        assertEquals("5: # | M-001 | 12.50 | # | L-01", rows(lines).get(0));
        // No template of the entry: the confirm, then the template form in add-new.
        lines = run("op=exportentrybytpl_pay");
        assertTrue(lines.contains("  [demo_salebill] showForm: bos_importentry_template (Modal, ADDNEW)"
                + " {\"bindEntityId\":\"demo_salebill\",\"segregatedEntry\":true,\"entryKey\":\"payentry\"}"), lines.toString());
        // Encryption on: the password dialog; the download carries the password.
        lines = run("op=exportentrybytpl_entry", "encrypt=on");
        assertTrue(lines.contains("  password dialog: the user enters Pa55"), lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.contains("download: ") && l.endsWith("&password=Pa55")), lines.toString());
    }

    @Test
    void selectedRowsAndRowsLoadedPageByPage() throws Exception {
        assertEquals(List.of("5: # | M-001 | 4.00 | # | B-4", "6: # | M-001 | 6.00 | # | B-6"),
                rows(run("pk=2", "op=exportentrybytpl_entry", "select=entryentity:1:3,5")));
        // Far apart and past row 100: fetched group by group.
        assertEquals(List.of("5: # | M-001 | 121.00 | # | B-121", "6: # | M-001 | 331.00 | # | B-331"),
                rows(run("pk=2", "op=exportentrybytpl_entry", "select=entryentity:2:120,330")));
        // Two rows a page: the rows of the second page keep their own sub-entries.
        List<String> rows = rows(run("op=exportentrybytpl_entry", "pagesize=2"));
        assertEquals(List.of("8: # | M-001 | 3.00 | # | L-03", "9: # | M-002 | 8.00 | # | L-04"),
                rows.subList(3, 5));
    }

    @Test
    void anEntryWithoutTemplateFieldsFailsByName() throws Exception {
        List<String> lines = run("template=3003");
        String message = "单据体收款计划不存在模板所需字段，请检查是否存在表单插件动态隐藏单据体列";
        assertTrue(lines.contains("  [demo_salebill] showErrorNotification: " + message), lines.toString());
        assertTrue(lines.contains("files written: 0"));
        assertTrue(lines.stream().anyMatch(l -> l.contains("total=0 complete=0 logs=" + message)), lines.toString());
    }
}
