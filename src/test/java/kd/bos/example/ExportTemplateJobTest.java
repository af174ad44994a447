/*
 * Runs the export-template job on the sample world and checks what it prints: the chosen template
 * and password, the written sheets as numbered rows of cells joined by " | " (or by commas for a
 * CSV), the zips' entries, the download url and the export log line. Each test passes its choices
 * as key=value options, and a test that needs other data edits the JSON from JobRun.world first.
 * Rows count from the sheet's top: below the import template's four header rows the first bill is
 * on row 5, and below an export template's one header row it is on row 2.
 */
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

class ExportTemplateJobTest {
    private static final String WORLD = "example/export-template.json";

    /**
     * Each test gets a new folder, which JobRun.world sets as the world's file store, so one
     * test's exported files and zips are not seen by another.
     */
    @TempDir
    Path store;

    /**
     * Options are passed to the job as given. With none, the job takes its defaults, which the
     * first test shows to be template 2001 and the password Exp@2024.
     */
    private List<String> run(String... options) throws Exception {
        return JobRun.run("export-template", WORLD, store, options);
    }

    /**
     * String.matches must match the whole line, so each pattern spells out the leading spaces.
     * Lines keep their printed order, and the list comparisons depend on that.
     */
    private static List<String> matching(List<String> lines, String regex) {
        return lines.stream().filter(l -> l.matches(regex)).collect(Collectors.toList());
    }

    @Test
    void exportsTheTickedBillsByTheImportTemplateTheUserPicks() throws Exception {
        List<String> lines = run();

        assertTrue(lines.contains("  template selection: the user picks 2001"));
        assertTrue(lines.contains("  password dialog: the user enters Exp@2024"));
        // the template's four header rows; the bills with their entry and sub-entry rows; amounts at their currency's
        // precision (CNY 2, JPY 0), quantities at their scale, booleans as 是/否, the multi-select combo's captions; the
        // masked phone, the field the user may not read, the picture and attachment names as in the zips
        assertEquals(List.of(
                "   2: billno | billdate | customer.number | customer.name | phone | status | amount | currency.number | urgent"
                        + " | channels | remark.zh_CN | remark.en_US | internalcode | photo | material.number | qty | deliverydate"
                        + " | batchno | subqty | attachmentpanel",
                "   4: 单据编号 # billno | 订单日期 # billdate | 客户.编码 | 客户.名称 | 联系电话 # phone | 状态 # status | 金额 # amount"
                        + " | 币别.编码 | 加急 # urgent | 渠道 # channels | 备注.简体中文 | 备注.English | 内部编码 # internalcode"
                        + " | 现场照片 # photo | 物料.编码 | 数量 # qty | 交货时间 # deliverydate | 批号 # batchno | 批次数量 # subqty"
                        + " | 合同附件 # attachmentpanel",
                "   5: SO-0001 | 2024-03-01 | C001 | 华东商贸 | 138****5678 | 已审核 | 1,200.50 | CNY | 是 | 网店,展会 | 加急 | Urgent"
                        + " | ****** | SO-0001_so-0001.png | M001 | 10.00 | 2024-03-05 09:30:00 | B-01 | 6.00 | contract.pdf",
                "   6:  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  |  | B-02 | 4.00",
                "   7:  |  |  |  |  |  |  |  |  |  |  |  |  |  | M002 | 250.50 | 2024-03-06 14:00:00",
                "   8: SO-0002 | 2024-03-05 | C002 | 南方物流 | 139****4321 | 已提交 | 860 | JPY | 否 | 电话 |  |  | ****** | SO-0002_so-0002.png"
                        + " | M001 | 3.00 | 2024-03-08 10:00:00 | B-03 | 3.00 | contract(1).pdf",
                "   9: SO-0003 | 2024-03-09 | C001 | 华东商贸 | 137****1111 | 暂存 | 0.00 | CNY | 否 |  |  |  | ****** | "),
                matching(lines, "   [2456789]: .*"));
        // The sensitive-field sheet has no merged cells and lists phone as its one field. A
        // clashing attachment name is stored as "(1)" in its zip, as SO-0002's row shows.
        assertTrue(lines.containsAll(List.of("  sheet sensitive_fields_sheet, merged []", "   1: phone", " 销售订单_图片.zip:",
                " SO-0001_so-0001.png:", " 销售订单_附件.zip:", " contract(1).pdf:", " delivery-note.pdf:")));
        // The "@" in the password reaches the list's download url as %40, and exactly one download
        // is made.
        assertEquals(1, matching(lines, "  \\[bos_list] download: .*&fId=demo_order&appId=demo&password=Exp%402024").size());
        // One log covers the whole export: three bills ticked, three done. Its url ends in .zip,
        // since the sheet goes out with the picture and attachment zips.
        assertEquals(1, matching(lines, "  billno=EXP\\d+ bizobject=销售订单 expttype=2 .*total=3 complete=3 downloadurl=.*\\.zip logs=").size());
    }

    @Test
    void exportsByTheOnlyExportTemplateToCsvBesideTheZips() throws Exception {
        // select=1 ticks the first bill only, so its two entry rows are the only data lines, each
        // repeating the bill's values.
        List<String> lines = run("operation=exportlistbyexpt", "csv=on", "select=1");

        assertTrue(matching(lines, ".*bos_selectexporttemplate.*").isEmpty());
        // one header row, the bill's values on each of its lines (fill parent), the entries' sequence, the date format
        assertEquals(List.of(
                "   1: <BOM>单据编号 # billno,订单日期 # billdate,客户.名称,客户.编码,联系电话 # phone,金额 # amount,现场照片 # photo,"
                        + "分录行序号 # seq,物料.名称,数量 # qty,合同附件 # attachmentpanel",
                "   2: SO-0001,2024/03/01,华东商贸,C001,138****5678,\"1,200.50\",SO-0001_so-0001.png,1,钢板,10.00,contract.pdf",
                "   3: SO-0001,2024/03/01,华东商贸,C001,138****5678,\"1,200.50\",SO-0001_so-0001.png,2,螺栓,250.50,contract.pdf"),
                matching(lines, "   \\d: .*"));
        assertTrue(lines.containsAll(List.of(" 销售订单_图片.zip:", " 销售订单_附件.zip:")));
        assertEquals(1, matching(lines, " 导出数据_销售订单引出模板_\\d+\\.csv:").size());
    }

    @Test
    void exportsTheBillOpenInItsForm() throws Exception {
        // bill=2 exports from the second bill's own form, so only that bill is written, on row 5
        // below the four header rows.
        List<String> lines = run("bill=2");

        assertEquals(List.of("   5: SO-0002 | 2024-03-05 | C002 | 南方物流 | 139****4321 | 已提交 | 860 | JPY | 否 | 电话 |  |  | ******"
                + " | SO-0002_so-0002.png | M001 | 3.00 | 2024-03-08 10:00:00 | B-03 | 3.00 | contract.pdf"), matching(lines, "   5: .*"));
        assertEquals(1, matching(lines, "  \\[demo_order] download: .*&billNo=SO-0002&password=Exp%402024").size());
    }

    @Test
    void anEntityWithoutTemplatesExportsInTheBlankLayout() throws Exception {
        List<String> lines = run("entity=demo_quote", "select=1");
        // With no template for demo_quote, the encrypt confirm gets templateId 0; by export
        // template (below) it gets -1.
        assertTrue(lines.contains("  [bos_list] showForm: bos_file_encrypt_confirm (Modal) {\"encryptType\":\"1\",\"templateId\":0}"));
        // (the layout builder orders the bill's fields as it likes)
        assertEquals(3, matching(lines, "   (4: .*# (billno|amount) \\| 品名 # item \\| 数量 # qty|5: .* \\| 钢板 \\| 2\\.00|6:  \\|  \\| 螺栓 \\| 100\\.00)").size());

        // by export template: the export layout of the whole form (-1), a header row, fill parent
        lines = run("entity=demo_quote", "select=1", "operation=exportlistbyexpt");
        assertTrue(lines.contains("  [bos_list] showForm: bos_file_encrypt_confirm (Modal) {\"encryptType\":\"1\",\"templateId\":-1}"));
        // The alternatives let billno and amount come in either order, because the layout's field
        // order is not fixed. The header and both data lines must still match.
        assertEquals(3, matching(lines, "   (1: .*# (billno|amount) \\| 品名 # item \\| 数量 # qty|[23]: (QT-0001 \\| 300\\.00|300\\.00 \\| QT-0001) \\| .*)").size());
    }

    @Test
    void aBillTickedOnSeveralEntryRowsIsExportedOnce() throws Exception {
        // select=2,2,3 ticks bill 2 twice. skip(1) passes the header and substring keeps each
        // row's first cell, so SO-0002 must appear only once.
        List<String> lines = run("operation=exportlistbyexpt", "select=2,2,3");
        assertEquals(List.of("   2: SO-0002", "   3: SO-0003"), matching(lines, "   \\d: .*").stream().skip(1)
                .map(l -> l.substring(0, l.indexOf(" |"))).collect(Collectors.toList()));
        assertEquals(1, matching(lines, "  billno=.* total=2 complete=2 .*").size());
    }

    @Test
    void aCsvOfNoBillsHoldsTheHeader() throws Exception {
        // With select=none and deleted=1,2,3, no bill is exported, yet the CSV still holds its
        // header line and the log counts zero.
        List<String> lines = run("operation=exportlistbyexpt", "csv=on", "select=none", "deleted=1,2,3");
        assertEquals(List.of("   1: <BOM>单据编号 # billno,订单日期 # billdate,客户.名称,客户.编码,联系电话 # phone,金额 # amount,"
                + "现场照片 # photo,分录行序号 # seq,物料.名称,数量 # qty,合同附件 # attachmentpanel"), matching(lines, "   \\d+: .*"));
        assertEquals(1, matching(lines, "  billno=.* total=0 complete=0 downloadurl=.*\\.csv logs=").size());
    }

    /** The tests run with 10000 rows a file: the bill's 9997 entry rows fill the first file, its last two the next. */
    @Test
    void aBillLongerThanTheFileGoesOnInTheNextFile() throws Exception {
        JSONObject world = JobRun.world(WORLD, store);
        // One bill with 9997 entry rows, where row n has qty n, so each printed quantity shows
        // where that row landed.
        JSONArray rows = new JSONArray();
        for (int n = 1; n <= 9997; n++) {
            rows.add(new JSONObject().fluentPut("material", 21).fluentPut("qty", n));
        }
        world.getJSONObject("data").remove("bos_attachment");
        world.getJSONObject("data").put("demo_order", new JSONArray(List.of(new JSONObject().fluentPut("id", 1)
                .fluentPut("billno", "SO-0100").fluentPut("customer", 11).fluentPut("entryentity", rows))));

        List<String> lines = JobRun.run("export-template", world, "select=1");
        // Four header rows put entry n on sheet row n+4, so the first file ends at row 9999 with
        // 9,995.00. The next file starts again below its own header rows, with 9,996.00 on row 5
        // and 9,997.00 on row 6.
        assertEquals(List.of("   ... (9999 lines)", "   9999:  |  |  |  |  |  |  |  |  |  |  |  |  |  | M001 | 9,995.00",
                "   5:  |  |  |  |  |  |  |  |  |  |  |  |  |  | M001 | 9,996.00", "   6:  |  |  |  |  |  |  |  |  |  |  |  |  |  | M001 | 9,997.00"),
                matching(lines, "   (\\.\\.\\. .*|.* \\| 9,99[567]\\.00)"));
        // The split still gives one export of one bill, delivered as one zip.
        assertEquals(1, matching(lines, "  billno=.* total=1 complete=1 downloadurl=.*\\.zip logs=").size());
    }
}
