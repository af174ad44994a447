package kd.bos.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

class ExportResultsJobTest {
    @TempDir
    Path store;

    @Test
    void listsTheUsersLogsOfTheEntityAndDownloadsThem() throws Exception {
        List<String> lines = JobRun.run("export-results", "example/export-results.json", store);

        // The user's logs of demo_order with their durations (another user's and another entity's left out); the list of
        // a form over demo_order shows that form's only; a finish-time range over three months is refused.
        assertEquals(List.of("EXP-0401 1分钟5秒", "EXP-0402 1小时2分钟3秒", "EXP-0405 ", "EXP-0406 2秒", "EXP-0406 2秒",
                "EXP-0401 1分钟5秒", "EXP-0402 1小时2分钟3秒"), lines.stream().filter(l -> l.startsWith("    billno="))
                .map(l -> l.replaceAll(".*billno=(\\S+).*usetime=(.*)", "$1 $2")).collect(Collectors.toList()));
        assertTrue(lines.contains("  error: 时间查询范围不能超过3个月"));
        // Encryption on: the download goes through the password dialog; a deleted file and another user's log give no file.
        assertTrue(lines.stream().anyMatch(l -> l.matches("  \\[bos_exportlog] download: http://localhost:8080/ierp/attachment/download.do"
                + "\\?attachId=\\w+&a=t&password=Pa55w0rd&fId=bos_exportlog&appId=")));
        assertTrue(lines.contains("  [bos_exportlog] showTipNotification: 文件已删除。"));
        assertTrue(lines.contains("  [bos_exportlog] showMessage: No permission!"));
        assertTrue(lines.contains("  app=2AB3C4D5 object=demo_order operation=下载导出文件 description=在查看导出结果页面，下载导出文件”order_0901.xlsx“成功"));
        assertTrue(lines.contains("  app=0BOS0000 object=bos_exportlog operation=下载导出文件 description=在查看导出结果页面，下载导出文件“order_0902.xlsx”失败"));
    }

    @Test
    void thePasswordGoesIntoTheDownloadUrlEncoded() throws Exception {
        JSONObject world = JobRun.world("example/export-results.json", store);
        world.getJSONObject("exportResults").put("password", "Pa55 w&rd");
        List<String> lines = JobRun.run("export-results", world);
        assertTrue(lines.stream().anyMatch(l -> l.contains("download: ") && l.contains("&password=Pa55+w%26rd&")), lines.toString());
    }
}
