/*
 * Runs the export-entry job on an example world and checks the workbook it writes to a temporary
 * store, the export log and the actions the views sent. run returns only the actions added during
 * one run, and sheet reads the single written xlsx back as its file name followed by one
 * pipe-joined line per row.
 */
package kd.bos.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.QueryServiceHelper;

class ExportEntryJobTest {
    @TempDir
    Path store;

    /** Runs the job on the example world; returns what the views sent to the user during the run. */
    private List<String> run(String... options) throws Exception {
        // The session's action list is not reset between runs, so its size before the job marks
        // where this run's actions begin.
        int from = SessionManager.getCurrent().getActions().size();
        JobRun.run("export-entry", "example/export-entry.json", store, options);
        List<SessionManager.Action> actions = SessionManager.getCurrent().getActions();
        // Each action becomes "name: value", e.g. "close: null".
        return actions.subList(from, actions.size()).stream().map(a -> a.name() + ": " + a.value()).collect(Collectors.toList());
    }

    /** The rows of the one workbook written, cells as Excel shows them; and its file name. */
    private List<String> sheet() throws Exception {
        Path file;
        try (Stream<Path> files = Files.walk(store)) {
            // Each test gets its own store, so the first xlsx found is the only one; orElseThrow
            // fails the test when none was written.
            file = files.filter(p -> p.toString().endsWith(".xlsx")).findFirst().orElseThrow();
        }
        List<String> rows = new ArrayList<>();
        rows.add(file.getFileName().toString());
        try (XSSFWorkbook book = new XSSFWorkbook(file.toFile())) {
            Sheet sheet = book.getSheetAt(0);
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                // DataFormatter keeps the cell's number format, so "2.500" and "1235" stay as
                // shown; the row iterator visits only cells that exist, so a missing cell would
                // shift later ones left.
                row.forEach(cell -> cells.add(new DataFormatter().formatCellValue(cell)));
                rows.add(String.join("|", cells));
            }
        }
        return rows;
    }

    @Test
    void selectedRowsInTheSavedLayout() throws Exception {
        // The expected file name carries today's date as MMdd, so it is built from the clock
        // rather than fixed.
        List<String> sent = run("select=1:1,3", "settingkey=demo_saleorder_contact");
        // Rows 1 and 3: their own currencies and units (not grid columns) round amount and quantity; customer and
        // phone masked, the customer's number from its number.
        assertEquals(List.of("物料明细_" + new java.text.SimpleDateFormat("MMdd").format(new java.util.Date()) + ".xlsx",
                "物料|客户|联系电话|数量|金额",
                "M002 铜管|C***-华***|139****1111|2.500|1235",
                "M001 钢板|C***-华***|136****3333|0.125|1000.00"), sheet());
        DynamicObject log = QueryServiceHelper.query("bos_exportlog", "expttype,total,complete,downloadurl", null).get(0);
        // Total and complete are both 2, one per selected row.
        assertEquals(List.of("4", 2, 2), List.of(log.getString("expttype"), log.getInt("total"), log.getInt("complete")));
        assertTrue(log.getString("downloadurl").contains(".xlsx"));
        // The failure message includes all sent actions so that a mismatch can be read.
        assertTrue(sent.stream().anyMatch(a -> a.startsWith("download: http://localhost:8080/ierp/attachment/download.do?attachId=")
                && a.endsWith("&fId=demo_saleorder&appId=sm&billNo=SO-001")), sent.toString());
        assertTrue(sent.contains("close: null"));
    }

    @Test
    void selectedRowsOfAnEntryLoadedPageByPage() throws Exception {
        run("pk=2", "select=2:6,8");
        // subList(1, 4) skips the file name and keeps the header and the two selected rows, 6 and
        // 8 by their remarks.
        assertEquals(List.of("物料|金额|数量|单价|状态|交货日期|已发货|备注",
                "M001 钢板|70.26|7|7.5000|待发货|2024-04-07|是|row 6",
                "M003 铝材|90.26|9|9.50|已签收|2024-04-09|是|row 8"), sheet().subList(1, 4));
    }

    @Test
    void columnGroupAndAPluginChangingRowsAndName() throws Exception {
        run("settingkey=demo_saleorder_group", "plugin=kd.bos.example.plugin.EntryExportCheckPlugin");
        List<String> rows = sheet();
        assertTrue(rows.get(0).endsWith("_checked.xlsx"), rows.get(0));
        assertEquals(List.of("物料|数量金额|||备注", "|数量|单价|金额|", "M003 铝材|7|3.3333|-|-"),
                List.of(rows.get(1), rows.get(2), rows.get(5)));
    }

    @Test
    void aMultiBasedataColumnWithoutDisplayFormatGivesTheNames() throws Exception {
        // The world is loaded as JSON and edited before the job runs on it.
        JSONObject world = JobRun.world("example/export-entry.json", store);
        world.getJSONObject("entities").getJSONObject("demo_saleorder").getJSONObject("entries").getJSONObject("entryentity")
                .getJSONObject("fields").put("buyers", JSON.parseObject("{\"type\": \"mulbasedata\", \"ref\": \"bd_customer\"}"));
        world.getJSONObject("forms").getJSONObject("demo_saleorder").getJSONObject("controls").put("buyers", "MulBasedataEdit");
        // The first bill's first entry row gets two customers; its second row gets none.
        world.getJSONObject("data").getJSONArray("demo_saleorder").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0)
                .put("buyers", JSON.parseArray("[501, 502]"));
        // User 1001's saved columns show only material and buyers, with no display format for
        // buyers.
        world.getJSONObject("userSettings").getJSONObject("1001").put("demo_saleorder_entry", JSON.parseObject(
                "{\"entryentity\": {\"cs\": [\"material\", \"buyers\"], \"cwg\": [{\"colId\": \"material\", \"name\": \"物料\"}, {\"colId\": \"buyers\", \"name\": \"买方\"}]}}"));
        JobRun.run("export-entry", world);
        // The names are joined with ';', and an empty value leaves the cell blank.
        assertEquals(List.of("物料|买方", "M001 钢板|华东商贸;华南实业", "M002 铜管|"), sheet().subList(1, 4));
    }

    @Test
    void aPluginThatCannotBeCreatedFailsTheExportOnTheBill() throws Exception {
        List<String> sent = run("plugin=no.such.EntryPlugin");
        assertTrue(sent.contains("showErrorNotification: 导出失败，请联系管理员。"), sent.toString());
        assertTrue(sent.contains("close: null"));
        // Failing before any file is written leaves no export log.
        assertEquals(0, QueryServiceHelper.query("bos_exportlog", "id", null).size());
    }
}
