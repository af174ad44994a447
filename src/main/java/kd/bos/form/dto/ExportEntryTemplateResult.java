package kd.bos.form.dto;

/**
 * The outcome of the export of one entry by template: success with the number of parent rows written, or the
 * reason it failed.
 */
public class ExportEntryTemplateResult {

    private final boolean success;
    private final String entryKey;
    private final int total;
    private final String errorMessage;

    public ExportEntryTemplateResult(String entryKey, String errorMessage) {
        this.success = false;
        this.entryKey = entryKey;
        this.total = 0;
        this.errorMessage = errorMessage;
    }

    /** The entry was written whole; whether it was read page by page does not change the result. */
    public ExportEntryTemplateResult(boolean success, String entryKey, int total, boolean isSplitEntry) {
        this.success = success;
        this.entryKey = entryKey;
        this.total = total;
        this.errorMessage = null;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int getTotal() {
        return total;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
