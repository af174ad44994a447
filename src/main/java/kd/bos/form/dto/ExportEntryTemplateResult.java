package kd.bos.form.dto;

/**
 * The outcome of the export of one entry by template: success with the number of parent rows written, or the
 * reason it failed.
 */
public class ExportEntryTemplateResult {

    private final boolean success;
    private final int total;
    private final String errorMessage;

    /** The export of the entry failed (the caller knows its entry). */
    public ExportEntryTemplateResult(String entryKey, String errorMessage) {
        this.success = false;
        this.total = 0;
        this.errorMessage = errorMessage;
    }

    /** The entry was written; whether it was read page by page does not change the result. */
    public ExportEntryTemplateResult(boolean success, String entryKey, int total, boolean isSplitEntry) {
        this.success = success;
        this.total = total;
        this.errorMessage = null;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getTotal() {
        return total;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
