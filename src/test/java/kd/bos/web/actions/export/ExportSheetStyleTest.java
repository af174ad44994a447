/*
 * Compares the decimal number formats built by the deprecated ExportSheetStyle in this package
 * with those of the mvc ExportSheetStyle, both on one streaming workbook. An empty world is loaded
 * first.
 */
package kd.bos.web.actions.export;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.example.World;

class ExportSheetStyleTest {
    /** Both sheet-style classes turn a sign and a precision into a number format; a missing precision keeps two decimals. */
    @Test
    @SuppressWarnings("deprecation")
    void decimalFormatsOfBothSheetStyles() throws Exception {
        World.load(new JSONObject());
        try (SXSSFWorkbook wb = new SXSSFWorkbook()) {
            ExportSheetStyle legacy = new ExportSheetStyle(wb);
            // The mvc style takes null as its second constructor argument.
            kd.bos.mvc.export.ExportSheetStyle current = new kd.bos.mvc.export.ExportSheetStyle(wb, null);
            Map<String, Object> signOnly = Map.of("sign", "$", "showSign", true);
            Map<String, Object> precision = Map.of("precision", 0);
            // A sign of $ with showSign on and no precision gives "_( #,##0.00_);_( -#,##0.00_)",
            // which contains no $. Precision 0 gives "#,##0". Both classes are expected to produce
            // these same two strings.
            assertEquals(List.of("_( #,##0.00_);_( -#,##0.00_)", "#,##0", "_( #,##0.00_);_( -#,##0.00_)", "#,##0"), List.of(
                    legacy.getDecimalStyle(wb, signOnly).getDataFormatString(), legacy.getDecimalStyle(wb, precision).getDataFormatString(),
                    current.getDecimalStyle(wb, signOnly).getDataFormatString(), current.getDecimalStyle(wb, precision).getDataFormatString()));
        }
    }
}
