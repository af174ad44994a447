/*
 * Fetches a form's export layout as JSON from the metadata service, takes its first format and
 * flattens the field properties of that format and every nested one into a single map keyed by
 * field. It then streams a one-sheet workbook: row 0 holds captions and row 1 holds a sample value
 * for each listed field, followed by four fixed columns written by extra. Once the workbook is
 * written and closed, the file is reopened with the non-streaming reader, and each cell's value,
 * number format, alignment, fill, font colour, underline and wrap are printed. collect must run
 * before the loop, because the loop looks up each listed field in the flattened map.
 */
package kd.bos.example.jobs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.url.UrlService;
import kd.bos.web.actions.export.ExportSheetStyle;
import kd.bos.web.actions.export.ExportWriterFormat;

/**
 * The legacy sheet styles and layout format (a library): a host still on the deprecated
 * kd.bos.web.actions.export classes fills an ExportWriterFormat from a form's layout (options form=..., template=<id>)
 * and writes its header row and a sample row with the ExportSheetStyle styles, then a hyperlink, a highlighted
 * note and two more number formats. The .xlsx goes to option out (default target/sheet-styles.xlsx); it is read
 * back and each cell's style printed.
 */
@SuppressWarnings("deprecation")
public class SheetStylesJob implements Runner.Job {
    @Override
    public void run(World world, Map<String, String> options, PrintStream out) throws Exception {
        // A missing template option becomes 0, and a non-numeric one makes parseLong throw; the
        // form option is passed as is, with no plugin or extend data.
        String layout = ServiceFactory.getService(MetadataService.class).getExportWriter(options.get("form"),
                Long.parseLong(options.getOrDefault("template", "0")), null, null);
        // Only the first element of the parsed array is used, so an empty array makes get(0)
        // throw.
        ExportWriterFormat format = JSON.parseArray(layout, ExportWriterFormat.class).get(0);
        Map<String, Map<String, Object>> properties = new HashMap<>();
        collect(format, properties);
        File file = new File(options.getOrDefault("out", "target/sheet-styles.xlsx"));
        try (SXSSFWorkbook wb = new SXSSFWorkbook(); OutputStream os = new FileOutputStream(file)) {
            ExportSheetStyle styles = new ExportSheetStyle(wb);
            SXSSFSheet sheet = wb.createSheet(format.displayName);
            SXSSFRow names = sheet.createRow(0);
            SXSSFRow values = sheet.createRow(1);
            int col = 0;
            // Every field that listFields returns needs an entry in properties; otherwise property
            // is null and the next call throws a NullPointerException.
            for (String field : format.listFields(new ArrayList<>())) {
                Map<String, Object> property = properties.get(field);
                SXSSFCell name = names.createCell(col);
                name.setCellValue(property.get("DisplayName").toString());
                // Only a Boolean true selects the must-input title style; a string "true" gets the
                // plain title style.
                name.setCellStyle(Boolean.TRUE.equals(property.get("MustInput")) ? styles.getTitleMustInputStyle() : styles.getTitleStyle());
                // col is incremented only after the cell is made, so with three fields the extras
                // fill columns 3, 4, 5 and 6.
                sample(wb, styles, values.createCell(col++), property);
            }
            extra(names, values, col++, "link", UrlService.getDomainContextUrl(), styles.getHlinkStyle());
            extra(names, values, col++, "note", "highlighted note", styles.getTextHighLightStyle());
            extra(names, values, col++, "signed, no precision", -1234.5678,
                    styles.getDecimalStyle(wb, Map.of("sign", "¥", "showSign", true), "right"));
            // The last extra column passes col without incrementing it, because nothing follows
            // it.
            extra(names, values, col, "no number format", -1234.5678, styles.getDecimalStyle(wb, null, "right"));
            wb.write(os);
        }
        out.println("workbook " + file + ":");
        // This runs after the try-with-resources has closed the output stream, so the reader sees
        // a complete file.
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            for (Row row : wb.getSheetAt(0)) {
                for (Cell cell : row) {
                    CellStyle style = cell.getCellStyle();
                    XSSFFont font = wb.getFontAt(style.getFontIndex());
                    // IndexedColors.fromInt throws for an index that the enum does not define.
                    out.println("  " + new CellReference(cell.getRowIndex(), cell.getColumnIndex()).formatAsString() + " [" + cell + "] format=" + style.getDataFormatString()
                            + " align=" + style.getAlignment() + " fill=" + IndexedColors.fromInt(style.getFillForegroundColor())
                            + "/" + style.getFillPattern() + " font=" + IndexedColors.fromInt(font.getColor())
                            + (font.getUnderline() != 0 ? " underlined" : "") + (style.getWrapText() ? " wrap" : ""));
                }
            }
        }
    }

    private static void extra(SXSSFRow names, SXSSFRow values, int col, String title, Object value, CellStyle style) {
        names.createCell(col).setCellValue(title);
        SXSSFCell cell = values.createCell(col);
        // Only a boxed Double becomes a numeric cell: the -1234.5678 literals autobox to Double,
        // while the URL and the note go through toString.
        if (value instanceof Double) {
            cell.setCellValue((Double) value);
        } else {
            cell.setCellValue(value.toString());
        }
        cell.setCellStyle(style);
    }

    private static void collect(ExportWriterFormat format, Map<String, Map<String, Object>> properties) {
        // The parent's properties go in first and the nested formats are merged depth-first, so a
        // later duplicate field key overwrites an earlier one.
        properties.putAll(format.properties);
        format.next.forEach(next -> collect(next, properties));
    }

    /** A sample value in the style of the field's input type. */
    @SuppressWarnings("unchecked")
    private static void sample(SXSSFWorkbook wb, ExportSheetStyle styles, SXSSFCell cell, Map<String, Object> property) throws Exception {
        Object type = property.get("InputType");
        if ("decimal".equals(type)) {
            cell.setCellValue(1234.5678);
            // A DecimalFormat value that is not a map fails with a ClassCastException when it is
            // used.
            cell.setCellStyle(styles.getDecimalStyle(wb, (Map<String, Object>) property.get("DecimalFormat")));
        } else if ("date".equals(type)) {
            // SimpleDateFormat parses in the JVM's default time zone, so the stored instant
            // depends on where the code runs.
            cell.setCellValue(new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-01"));
            cell.setCellStyle(styles.getDateStyle());
        } else if ("datetime".equals(type)) {
            cell.setCellValue(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-01 08:30:00"));
            cell.setCellStyle(styles.getDatetimeStyle());
        } else {
            // A list InputType writes its first element's text, and an empty list throws; any
            // other unmatched type writes "text".
            cell.setCellValue(type instanceof List ? ((List<?>) type).get(0).toString() : "text");
            cell.setCellStyle(styles.getTextStyle());
        }
    }
}
