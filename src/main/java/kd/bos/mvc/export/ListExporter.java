package kd.bos.mvc.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.list.ListColumnType;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * Writes list rows into one sheet under a header built from the caption tree. A leaf caption is one column; a group
 * caption (a KeyValue whose value is a KeyValue holding a list of captions) spans its children's columns on the row
 * above them; a merge or dynamic-text column (type code in the extend array) is one column; a leaf spans down to the
 * last header row. A leaf's extend array holds its type code (2 number, 3 date, 4 date and time; a date of any other column shows
 * date and time), width and alignment,
 * which choose the cell styles of ExportSheetStyle. Data rows hold one value per column, in header order.
 */
public class ListExporter extends ExcelWriter {

    private static final int DATE = 3;

    private final SXSSFSheet sheet;
    private final ExportSheetStyle style;
    private final List<Object[]> columns = new ArrayList<>();
    private int rowCount;

    public ListExporter(String sheetName, List<KeyValue> captions, boolean writeHeader) {
        this(sheetName, captions, writeHeader, null);
    }

    public ListExporter(String sheetName, List<KeyValue> captions, boolean writeHeader, String entityId) {
        sheet = wb.createSheet(sheetName);
        style = new ExportSheetStyle(wb, entityId);
        int depth = 0;
        for (KeyValue caption : captions) {
            depth = Math.max(depth, depth(caption));
        }
        int col = 0;
        for (KeyValue caption : captions) {
            col = writeCaption(caption, writeHeader, 0, col, depth);
        }
        rowCount = writeHeader ? depth : 0;
    }

    /** The caption node of a column: the inner KeyValue of a group or composite column, else the caption itself. */
    private static KeyValue node(KeyValue caption) {
        return caption.value instanceof KeyValue ? node((KeyValue) caption.value) : caption;
    }

    private static boolean isGroup(KeyValue node) {
        return node.value instanceof List && !isOneColumn(node);
    }

    private static boolean isOneColumn(KeyValue node) {
        return node.extend != null && node.extend.length > 0 && (ListColumnType.MergeColumn.getValue() == (int) node.extend[0]
                || ListColumnType.DynamicTextList.getValue() == (int) node.extend[0]);
    }

    @SuppressWarnings("unchecked")
    private static List<KeyValue> children(KeyValue node) {
        return (List<KeyValue>) node.value;
    }

    private static int depth(KeyValue caption) {
        KeyValue node = node(caption);
        int depth = 0;
        if (isGroup(node)) {
            for (KeyValue child : children(node)) {
                depth = Math.max(depth, depth(child));
            }
        }
        return depth + 1;
    }

    /** Writes the caption's header cells from the given row and column; returns the next free column. */
    private int writeCaption(KeyValue caption, boolean writeHeader, int row, int col, int depth) {
        KeyValue node = node(caption);
        int next = col;
        if (isGroup(node)) {
            for (KeyValue child : children(node)) {
                next = writeCaption(child, writeHeader, row + 1, next, depth);
            }
            if (next == col) {
                return col;
            }
        } else {
            Object[] extend = caption.extend;
            int type = extend != null && extend.length > 0 && extend[0] instanceof Integer && !isOneColumn(node) ? (int) extend[0] : 0;
            int width = extend != null && extend.length > 1 && extend[1] instanceof Number ? ((Number) extend[1]).intValue() : 0;
            String align = extend != null && extend.length > 2 && extend[2] instanceof String ? (String) extend[2] : "default";
            columns.add(new Object[]{type, align});
            String text = node.value instanceof String ? (String) node.value : node.key;
            sheet.setColumnWidth(col, Math.min(255, width > 0 ? width / 7 + 1 : Math.max(12, text.length() * 2 + 2)) * 256);
            next = col + 1;
        }
        if (writeHeader) {
            int lastRow = isGroup(node) ? row : depth - 1;
            String text = isGroup(node) || !(node.value instanceof String) ? node.key : (String) node.value;
            for (int r = row; r <= lastRow; r++) {
                for (int c = col; c < next; c++) {
                    createCell(wb, getRow(sheet, r), c, style.getTitleStyle("center"));
                }
            }
            getRow(sheet, row).getCell(col).setCellValue(text);
            if (lastRow > row || next - col > 1) {
                sheet.addMergedRegion(new CellRangeAddress(row, lastRow, col, next - 1));
            }
        }
        return next;
    }

    public void write(List<List<Object>> rows) {
        for (List<Object> row : rows) {
            writeLine(row);
        }
    }

    /** Writes one row of values below the rows written so far. */
    public void writeLine(List<Object> values) {
        SXSSFRow row = getRow(sheet, rowCount++);
        for (int c = 0; c < values.size(); c++) {
            Object value = values.get(c);
            if (value != null) {
                Object[] column = c < columns.size() ? columns.get(c) : new Object[]{0, "default"};
                writeCell(row, c, value, (int) column[0], (String) column[1]);
            }
        }
    }

    private void writeCell(SXSSFRow row, int c, Object value, int type, String align) {
        if (value instanceof NumberPrecision) {
            NumberPrecision number = (NumberPrecision) value;
            createCell(wb, row, c, decimalStyle(number.getPrecision(), align)).setCellValue(number.getResult().doubleValue());
        } else if (value instanceof BigDecimal) {
            BigDecimal number = (BigDecimal) value;
            createCell(wb, row, c, decimalStyle(Math.max(number.scale(), 0), align)).setCellValue(number.doubleValue());
        } else if (value instanceof Number) {
            createCell(wb, row, c, decimalStyle(0, align)).setCellValue(((Number) value).doubleValue());
        } else if (value instanceof Date) {
            CellStyle cellStyle = type == DATE ? style.getDateStyle(align) : style.getDatetimeStyle(align);
            createCell(wb, row, c, cellStyle).setCellValue((Date) value);
        } else {
            SXSSFCell cell = createCell(wb, row, c, style.getTextStyle(align));
            cell.setCellValue(value.toString());
        }
    }

    private CellStyle decimalStyle(int precision, String align) {
        Map<String, Object> format = new HashMap<>();
        format.put("precision", precision);
        return style.getDecimalStyle(wb, format, align);
    }

    /** The rows written so far, header rows included. */
    public int getRowCount() {
        return rowCount;
    }

    /** Drops the workbook's temporary files. */
    public void dispose() {
        wb.dispose();
    }
}
