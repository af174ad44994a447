package kd.bos.mvc.export.dataconvert;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.mvc.export.ExportCsvWriter;

/**
 * Writes an export by template into one CSV file in the context's save folder, named by the context's file name: a
 * line of column captions, then the lines of the bills.
 */
class ExportCsvDataConvert extends ExportTableDataConvert {

    private final TreeMap<Integer, String> header = new TreeMap<>();
    private ExportCsvWriter csvWriter;

    ExportCsvDataConvert() {
        super(ExportFileType.CsvFile);
    }

    @Override
    public void writeColHeader(int col, String caption, Map<String, Object> props) {
        header.put(col, caption);
    }

    /** The CSV file, begun with the header once the header is laid out. */
    private ExportCsvWriter csvWriter() {
        if (csvWriter == null) {
            String[] names = new String[header.isEmpty() ? 0 : header.lastKey() + 1];
            Arrays.fill(names, "");
            header.forEach((col, caption) -> names[col] = caption);
            csvWriter = new ExportCsvWriter(names, null, getContext().getMainEntityType(), getContext().getFileName(), getContext().getSaveDir());
        }
        return csvWriter;
    }

    @Override
    protected void writeLine(int line, Map<Integer, Object> cells) {
        Object[] record = new Object[header.isEmpty() ? 0 : header.lastKey() + 1];
        cells.forEach((col, value) -> record[col] = value);
        try {
            csvWriter().list2csv(record);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Object getExportResult() {
        return csvWriter().getCsvFile();
    }

    @Override
    public String flushAndUpload(String fileName) throws IOException {
        csvWriter().close();
        return csvWriter.upload(fileName);
    }

    @Override
    public String flushToLocal() throws IOException {
        csvWriter().close();
        return csvWriter.getCsvFile().getAbsolutePath();
    }
}
