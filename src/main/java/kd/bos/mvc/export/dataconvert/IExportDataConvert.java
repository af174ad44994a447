package kd.bos.mvc.export.dataconvert;

import java.io.IOException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.export.ExportDataContext;

/**
 * Turns the bills of an export by template into one kind of output (ExportDataConvert drives it bill by bill).
 */
public interface IExportDataConvert {

    /** The converter of the given kind; the Excel and CSV converters come with the export by template (issue 5). */
    static IExportDataConvert get(ExportFileType type) {
        throw new KDBizException("No converter writes " + type + " output yet.");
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
}
