package kd.bos.mvc.export.dataconvert;

/**
 * The kinds of output an export by template writes.
 */
public enum ExportFileType {
    Excel, CsvFile, JSArray
}
