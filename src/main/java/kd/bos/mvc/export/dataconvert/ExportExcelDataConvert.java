package kd.bos.mvc.export.dataconvert;

import java.io.IOException;
import java.util.Map;

import kd.bos.export.po.ExportFileInfo;
import kd.bos.mvc.export.ExportDataContext;
import kd.bos.mvc.export.ListDataExporter;

/**
 * Writes an export by template into the workbook the context holds (a ListDataExporter, which the export task
 * flushes); an entry row that would end past the rows a file may hold goes into the next file.
 */
class ExportExcelDataConvert extends ExportTableDataConvert {

    private ListDataExporter writer;

    ExportExcelDataConvert() {
        super(ExportFileType.Excel);
    }

    @Override
    public void initialize(ExportDataContext context) {
        super.initialize(context);
        useContextWriter();
    }

    @Override
    protected void useContextWriter() {
        writer = (ListDataExporter) getContext().getExcelWriter();
    }

    @Override
    public void writeColHeader(int col, String caption, Map<String, Object> props) {
        writer.writeColHeader(col, caption, props);
    }

    @Override
    protected void writeLine(int line, Map<Integer, Object> cells) {
        writer.writeLine(line, cells);
    }

    @Override
    protected boolean isFull(int line, int height) {
        return line + height >= ExportFileInfo.maxFileRowSize;
    }

    @Override
    public Object getExportResult() {
        return writer;
    }

    @Override
    public String flushAndUpload(String fileName) {
        return writer.flush(getContext().getMainEntityType(), fileName);
    }

    /** The export task flushes the workbook itself (ExcelWriter.flushToLocal, with its plugin event). */
    @Override
    public String flushToLocal() throws IOException {
        throw new UnsupportedOperationException("The export task flushes the workbook of an export by template.");
    }
}
