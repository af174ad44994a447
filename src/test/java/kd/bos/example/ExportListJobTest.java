/*
 * Runs the export-list job on example worlds and reads the exported file back through the
 * attachment file service to check its cells, along with the export log, the EXPORT_LIMIT
 * concurrency slot and the operation log. exported turns a log's download url into a real path and
 * passes the bytes to read, which unpacks zips recursively and parses csv or xlsx into rows of
 * texts keyed by file name.
 */
package kd.bos.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.limiter.impl.ConcurrencyLimiter;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogRecorder;
import kd.bos.mvc.SessionManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

class ExportListJobTest {
    @TempDir
    Path store;

    private JSONObject load(String file) throws Exception {
        return JobRun.world(file, store);
    }

    /**
     * The job's printed lines are joined by newlines, so a test can search them with contains.
     */
    private static String run(JSONObject world, String... options) throws Exception {
        return String.join("\n", JobRun.run("export-list", world, options));
    }

    private static DynamicObjectCollection logs() {
        return QueryServiceHelper.query("bos_exportlog", "billno,total,complete,downloadurl", null);
    }

    /** The exported file, read back from the store: each file (zip entries one by one) as rows of cell texts. */
    private static Map<String, List<List<String>>> exported(String url) throws Exception {
        FileService service = FileServiceFactory.getAttachmentFileService();
        String path = service.getFileServiceExt().getRealPath(url);
        Map<String, List<List<String>>> files = new LinkedHashMap<>();
        try (InputStream in = service.getInputStream(path)) {
            read(path, in.readAllBytes(), files);
        }
        return files;
    }

    private static void read(String name, byte[] content, Map<String, List<List<String>>> files) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        // Each zip entry is read under its own name and the zip itself adds no key, hence the
        // early return.
        if (name.endsWith(".zip")) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    read(entry.getName(), zip.readAllBytes(), files);
                }
            }
            return;
        } else if (name.endsWith(".csv")) {
            // Lines are split on CRLF and fields on plain commas with limit -1, so trailing empty
            // fields stay; quotes are not parsed, so a quoted empty field reads as two quote
            // marks.
            for (String line : new String(content, StandardCharsets.UTF_8).split("\r\n")) {
                rows.add(Arrays.asList(line.split(",", -1)));
            }
        } else {
            try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(content))) {
                for (Row row : book.getSheetAt(0)) {
                    List<String> cells = new ArrayList<>();
                    // getLastCellNum is one past the last cell, and absent cells give "", so
                    // columns keep their positions.
                    for (int c = 0; c < row.getLastCellNum(); c++) {
                        cells.add(row.getCell(c) == null ? "" : new DataFormatter().formatCellValue(row.getCell(c)));
                    }
                    rows.add(cells);
                }
            }
        }
        // LinkedHashMap keeps the files in the order read, which the split test relies on.
        files.put(name, rows);
    }

    @Test
    void exportsTheWholeListWithMaskedFieldsAndSummaryLine() throws Exception {
        run(load("example/export-list.json"));
        DynamicObject log = logs().get(0);
        // Total and complete count the three bills, though SO-0001 spans two data rows.
        assertEquals(List.of(3, 3), List.of(log.get("total"), log.get("complete")));
        assertTrue(log.getString("billno").startsWith("EXP"), log.getString("billno"));
        List<List<String>> rows = exported(log.getString("downloadurl")).values().iterator().next();
        // The summary line adds each bill's amount once, 1,200.5 + 860 = 2,060.50, while the
        // quantity sums every row, 10 + 250.5 + 3 = 263.5; its row ends after the amount column.
        assertEquals(List.of(
                List.of("单据编号", "订单日期", "客户信息", "", "状态", "物料", "数量", "金额", "摘要", "备注"),
                List.of("", "", "客户", "联系电话", "", "", "", "", "", ""),
                List.of("SO-0001", "2024-03-01", "C001 华东商贸", "138****5678", "已审核", "钢板", "10", "1,200.5", "SO-0001/华东商贸", "******"),
                List.of("SO-0001", "2024-03-01", "C001 华东商贸", "138****5678", "已审核", "螺栓", "250.5", "1,200.5", "SO-0001/华东商贸", "******"),
                List.of("SO-0002", "2024-03-05", "C002 南方物流", "139****4321", "已提交", "铝材", "3", "860", "SO-0002/南方物流", "******"),
                List.of("SO-0003", "2024-03-09", "C001 华东商贸", "137****1111", "暂存", "", "", "", "SO-0003/华东商贸", "******"),
                List.of("合计", "", "", "", "", "", "263.5", "2,060.50")), rows);
        // The export slot is released once the export ends.
        assertEquals(0, ConcurrencyLimiter.held("EXPORT_LIMIT"));
        assertEquals(1, ((OpLogRecorder) ServiceFactory.getService(ILogService.class)).getLogs().size());
    }

    @Test
    void exportsTickedRowsInTickOrderToCsvWithoutRepeatingParentValues() throws Exception {
        JSONObject world = load("example/export-list.json");
        // Ticked bills 3 then 1 come out in that order, not by bill number.
        world.getJSONObject("exportList").put("select", List.of(3, 1));
        run(world, "csv=on", "fillParent=off", "summaryLine=off");
        Map<String, List<List<String>>> files = exported(logs().get(0).getString("downloadurl"));
        assertTrue(files.keySet().iterator().next().endsWith(".csv"));
        List<List<String>> rows = files.values().iterator().next();
        // The csv starts with a byte order mark, which is read here as part of the first header
        // cell.
        assertEquals("\uFEFF单据编号", rows.get(0).get(0));
        // With fillParent off, the second row of SO-0001 leaves the bill's cells empty; only
        // columns 0, 1, 4 and 5 are compared.
        assertEquals(List.of(List.of("SO-0003", "2024-03-09", "暂存", ""), List.of("SO-0001", "2024-03-01", "已审核", "钢板"),
                List.of("\"\"", "", "", "螺栓")), rows.subList(1, rows.size()).stream()
                .map(r -> List.of(r.get(0), r.get(1), r.get(4), r.get(5))).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void tellsWhyNothingIsExportedAndFreesTheSlot() throws Exception {
        // With exportAll off and nothing ticked, the job only shows a tip; each case below must
        // still free the slot.
        assertTrue(run(load("example/export-list.json"), "exportAll=off").contains("showTipNotification: 请选择要导出的数据。"));
        assertEquals(0, ConcurrencyLimiter.held("EXPORT_LIMIT"));
        assertTrue(run(load("example/export-list.json"), "entity=demo_quote").contains("showTipNotification: 暂无数据可以导出。"));
        assertEquals(0, ConcurrencyLimiter.held("EXPORT_LIMIT"));
        // Declining the confirmation exports nothing and writes no export log.
        run(load("example/export-list.json"), "confirm=no");
        assertEquals(0, ConcurrencyLimiter.held("EXPORT_LIMIT"));
        assertTrue(logs().isEmpty());
    }

    @Test
    void aTaskWhoseListIsClosedFreesTheSlot() throws Exception {
        // Loads the world without running the job, so the progress form is shown by hand.
        World.load(load("example/export-list.json"));
        FormShowParameter progress = new FormShowParameter();
        progress.setFormId("bos_exportdataprogress");
        // The parent page id names a page that is not open, standing for a list closed while its
        // export runs.
        progress.setParentPageId("closedlist");
        progress.setCustomParam("byList", "true");
        // The slot is taken here and its ID passed to the form, which must release it.
        progress.setCustomParam("concurrentID", ConcurrencyLimiter.acquire("EXPORT_LIMIT", "demo_order").getConcurrentID());
        SessionManager.getCurrent().show(progress);
        Runner.pollProgress(progress.getPageId(), false, System.out);
        assertEquals(0, ConcurrencyLimiter.held("EXPORT_LIMIT"));
    }

    @Test
    void splitsTheListIntoZippedFilesOfTheRowLimit() throws Exception {
        run(load("example/export-list-split.json"));
        Map<String, List<List<String>>> files = exported(logs().get(0).getString("downloadurl"));
        List<Integer> dataRows = new ArrayList<>();
        files.values().forEach(rows -> dataRows.add(rows.size() - 1));
        // One header row is subtracted from each file: 10,600 rows are split into 10,000 and 600.
        assertEquals(List.of(10000, 600), dataRows);
        // Row 600 of the last file is its last data row, the 10,600th record.
        assertEquals(List.of("T-10600", "1.5"), files.values().stream().reduce((a, b) -> b).get().get(600));
    }

    @Test
    void theUserStopsTheExportOnItsProgressForm() throws Exception {
        // Ten ticked rows with stop on: the user stops the export from its progress form.
        String output = run(load("example/export-list-split.json"), "select=1,2,3,4,5,6,7,8,9,10", "stop=on");
        assertTrue(output.contains("showTipNotification: 导出已终止，未生成文件。"), output);
        // A stopped export keeps its log, but with an empty download url and no file in the store.
        assertEquals("", logs().get(0).getString("downloadurl"));
        assertEquals(0, Files.walk(store).filter(Files::isRegularFile).count());
        assertEquals(0, ConcurrencyLimiter.held("EXPORT_LIMIT"));
        assertTrue(output.contains("operation=导出终止 description=导出终止成功"), output);
    }
}
