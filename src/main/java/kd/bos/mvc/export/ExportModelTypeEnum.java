package kd.bos.mvc.export;

/**
 * The layout an export by template uses: the import template's or the export template's.
 */
public enum ExportModelTypeEnum {
    MODEL_FOR_IMPT, MODEL_FOR_EXPT
}
