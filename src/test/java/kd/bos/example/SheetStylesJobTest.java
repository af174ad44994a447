/*
 * Runs the sheet-styles job for demo_order, writing the workbook to the out path, and opens it
 * with Apache POI. Row 0 holds the column names and row 1 the styled sample cells, and each name
 * is mapped to its cell's data format and font colour.
 */
package kd.bos.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SheetStylesJobTest {
    @TempDir
    Path dir;

    @Test
    void workbookCellsCarryTheLegacyStyles() throws Exception {
        Path file = dir.resolve("styles.xlsx");
        JobRun.run("sheet-styles", "example/template-layout.json", dir, "form=demo_order", "out=" + file);
        try (XSSFWorkbook wb = new XSSFWorkbook(file.toFile())) {
            Sheet sheet = wb.getSheetAt(0);
            Map<String, String> styles = new LinkedHashMap<>();
            for (Cell name : sheet.getRow(0)) {
                CellStyle style = sheet.getRow(1).getCell(name.getColumnIndex()).getCellStyle();
                // Each value reads like "#,##0.000 BLACK": the format string, a space, then the
                // colour named from the font's indexed colour.
                styles.put(name.getStringCellValue(), style.getDataFormatString() + " "
                        + IndexedColors.fromInt(wb.getFontAt(style.getFontIndex()).getColor()));
            }
            assertEquals("@ BLACK", styles.get("单据编号"));
            assertEquals("yyyy-mm-dd BLACK", styles.get("单据日期"));
            assertEquals("yyyy-mm-dd H:mm:ss BLACK", styles.get("交货时间"));
            assertEquals("#,##0.000 BLACK", styles.get("数量"));
            assertEquals("General BLUE", styles.get("link"));
            assertEquals("@ RED", styles.get("note"));
            // A signed amount with no precision set gets a two-decimal format with brackets for
            // the sign.
            assertEquals("_( #,##0.00_);_( -#,##0.00_) BLACK", styles.get("signed, no precision"));
            // Header cell 1 is a must-input column: red font on a 25% grey fill.
            CellStyle mustInput = sheet.getRow(0).getCell(1).getCellStyle();
            assertEquals(List.of(IndexedColors.RED, IndexedColors.GREY_25_PERCENT), List.of(
                    IndexedColors.fromInt(wb.getFontAt(mustInput.getFontIndex()).getColor()), IndexedColors.fromInt(mustInput.getFillForegroundColor())));
        }
    }
}
