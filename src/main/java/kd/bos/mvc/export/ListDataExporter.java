package kd.bos.mvc.export;

import java.util.List;
import java.util.Map;

import kd.bos.service.metadata.export.ExportWriterFormat;

/**
 * The workbook of an export by template: sheet "sheet1", into which the Excel converter writes the template's header
 * and the bills; it keeps the layout so a split can start the next file with the same columns.
 */
public class ListDataExporter extends ExcelWriter {

    private final List<ExportWriterFormat> formats;
    private final Map<String, String> headerMap;
    private final boolean exptType;
    private final String entityId;

    public ListDataExporter(String sheetName, List<ExportWriterFormat> formats, Map<String, String> headerMap, boolean exptType,
            String entityId) {
        wb.createSheet(sheetName);
        this.formats = formats;
        this.headerMap = headerMap;
        this.exptType = exptType;
        this.entityId = entityId;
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
