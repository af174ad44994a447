package kd.bos.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class LogMenuJobTest {
    @TempDir
    Path store;

    @Test
    void filtersByTheAppTreeAndDeletesFilesAndLogs() throws Exception {
        List<String> lines = JobRun.run("log-menu", "example/log-menu.json", store);

        // App isolation: the user's apps only, in the tree and in the rows; a node filters the rows (cloud, app, object).
        assertFalse(lines.stream().anyMatch(l -> l.contains("财务云") || l.startsWith("    billno=EXP-0506")));
        assertEquals(List.of("1006", "1", "4", "3", "4", "1001", "1"), lines.stream().filter(l -> l.endsWith(" row(s), first ones shown:"))
                .map(l -> l.trim().split(" ")[0]).collect(Collectors.toList()));
        // Delete files: 501's file gone and marked; 504 was marked already (its file stays). Delete logs: 502, 503 and
        // their files gone. None ticked, over 1000 ticked and no permission change nothing.
        Map<String, String> flags = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_exportlog", "billno,isdeleted", new QFilter[]{new QFilter("billno", "like", "EXP-%")})) {
            flags.put(row.getString("billno"), row.getString("isdeleted"));
        }
        assertEquals(Map.of("EXP-0501", "1", "EXP-0504", "1", "EXP-0505", "0", "EXP-0506", "0"), flags);
        assertEquals(List.of(false, false, false, true, true), List.of(
                Files.exists(store.resolve("demo/acct01/demo/demo_order/order_1001.csv")),
                Files.exists(store.resolve("demo/acct01/demo/demo_order/order_1002.csv")),
                Files.exists(store.resolve("demo/acct01/demo/demo_customer/customer_1003.csv")),
                Files.exists(store.resolve("demo/acct01/demo/demo_order/order_1004.csv")),
                Files.exists(store.resolve("demo/acct01/hr/hr_employee/employee_1005.csv"))));
        assertTrue(lines.containsAll(List.of("  [bos_treelist] showTipNotification: 请选择要执行的数据。",
                "  [bos_treelist] showTipNotification: 文件已删除。", "  [bos_treelist] showTipNotification: 操作失败，超过1000行限制。",
                "  [bos_treelist] showErrorNotification: 无“导出结果”的“删除”操作的功能权限。",
                "  app=0BOS0000 object=bos_exportlog operation=删除文件 description=编号EXP-0501，删除文件成功。",
                "  app=0BOS0000 object=bos_exportlog operation=删除 description=编号EXP-0502，导出结果和导出文件删除成功。",
                "  app=0BOS0000 object=bos_exportlog operation=删除 description=编号EXP-0503，导出结果和导出文件删除成功。")));
        // From the log menu another user's file can be downloaded, until the delete permission is taken away.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("  [bos_exportlog] download: ")));
        assertEquals(3, lines.stream().filter(l -> l.endsWith("showErrorNotification: 无“导出结果”的“删除”操作的功能权限。")).count());
    }
}
