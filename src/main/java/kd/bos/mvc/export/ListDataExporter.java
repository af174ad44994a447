package kd.bos.mvc.export;

import java.util.List;
import java.util.Map;

import kd.bos.service.metadata.export.ExportWriterFormat;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFSheet;

/**
 * The workbook of an export by template: sheet "sheet1", into which the Excel converter writes the template's header
 * and the bills; it keeps the layout so a split can start the next file with the same columns.
 * An import template's header takes four rows: the keys of the bill and its entries at the first column of each
 * (row 1), each column's field key (row 2), the captions of the bill and its entries (row 3) and each column's caption
 * (row 4); an export template's header is the row of column captions. A plugin's custom header (field key to caption)
 * replaces a column's caption.
 */
public class ListDataExporter extends ExcelWriter {

    private static final String DATA_KEY = "DataKey";

    private final List<ExportWriterFormat> formats;
    private final Map<String, String> headerMap;
    private final boolean exptType;
    private final String entityId;
    private final SXSSFSheet sheet;
    private final ExportSheetStyle style;

    public ListDataExporter(String sheetName, List<ExportWriterFormat> formats, Map<String, String> headerMap, boolean exptType,
            String entityId) {
        sheet = wb.createSheet(sheetName);
        style = new ExportSheetStyle(wb, entityId);
        this.formats = formats;
        this.headerMap = headerMap;
        this.exptType = exptType;
        this.entityId = entityId;
        if (!exptType) {
            formats.forEach(this::writeEntityHeader);
        }
    }

    private void writeEntityHeader(ExportWriterFormat format) {
        createCell(wb, getRow(sheet, 0), format.col, style.getNameStyle("left")).setCellValue(format.name);
        createCell(wb, getRow(sheet, 2), format.col, style.getTitleStyle("left")).setCellValue(format.displayName);
        format.next.forEach(this::writeEntityHeader);
    }

    /** Writes the header of one column; props are the field's properties in the template's layout. */
    public void writeColHeader(int col, String caption, Map<String, Object> props) {
        String key = props.get(DATA_KEY) instanceof String ? props.get("propName") + "." + props.get(DATA_KEY)
                : String.valueOf(props.get("propName"));
        caption = headerMap.getOrDefault(key, caption);
        CellStyle captionStyle = Boolean.TRUE.equals(props.get("MustInput")) ? style.getTitleMustInputStyle() : style.getTitleStyle("center");
        createCell(wb, getRow(sheet, exptType ? 0 : 3), col, captionStyle).setCellValue(caption);
        if (!exptType) {
            createCell(wb, getRow(sheet, 1), col, style.getNameStyle("center")).setCellValue(key);
        }
        int width = props.get("ColWidth") instanceof Integer ? (Integer) props.get("ColWidth") : 0;
        sheet.setColumnWidth(col, Math.min(255, width > 0 ? width : Math.max(12, caption.length() * 2 + 2)) * 256);
    }

    /** Writes the cells (column to value) of one line. */
    public void writeLine(int line, Map<Integer, Object> cells) {
        cells.forEach((col, value) -> {
            if (value != null) {
                createCell(wb, getRow(sheet, line), col, style.getTextStyle()).setCellValue(value.toString());
            }
        });
    }

    public List<ExportWriterFormat> getFormats() {
        return formats;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public boolean isExptType() {
        return exptType;
    }

    public String getEntityId() {
        return entityId;
    }
}
