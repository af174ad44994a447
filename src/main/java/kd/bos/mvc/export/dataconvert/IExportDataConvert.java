package kd.bos.mvc.export.dataconvert;

import java.io.IOException;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.export.ExportDataContext;

/**
 * Turns the bills of an export by template into one kind of output (ExportDataConvert drives it bill by bill).
 */
public interface IExportDataConvert {

    /** The converter of the given kind: the template's workbook or a CSV file. */
    static IExportDataConvert get(ExportFileType type) {
        if (type == ExportFileType.Excel) {
            return new ExportExcelDataConvert();
        } else if (type == ExportFileType.CsvFile) {
            return new ExportCsvDataConvert();
        }
        throw new KDBizException("No converter writes " + type + " output.");
    }

    void initialize(ExportDataContext context);

    boolean beginBatch(DynamicObject[] billObjs, int rowIndex);

    boolean beginBill(DynamicObject billObj);

    void convertValue(IDataEntityProperty prop, Object propValue);

    boolean beginEntryRow(IDataEntityType entryType, DynamicObject entryRow);

    void endEntryRow(IDataEntityType entryType, DynamicObject entryRow);

    Integer getStartEntryRowIndex(String entryName);

    void writeAttachPanelMessage(Object pkValue);

    void endBill(DynamicObject billObj);

    int endBatch(DynamicObject[] billObjs);

    void startNewFile();

    void finished();

    Object getExportResult();

    String flushAndUpload(String fileName) throws IOException;

    String flushToLocal() throws IOException;

    /** Puts the header of one column; the property converters call it while the header is laid out. */
    void writeColHeader(int col, String caption, Map<String, Object> props);

    /** Puts one value into the given column of the line of the bill or entry row being exported. */
    void writeValue(int col, Object value, Map<String, Object> props);

    /** Whether the user's field rules let the field's values out (else they show as a mask). */
    boolean isCanExport(String propName);
}
