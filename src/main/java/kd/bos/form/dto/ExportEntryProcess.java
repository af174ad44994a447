package kd.bos.form.dto;

/**
 * Progress of the export of one entry by template: the parent rows written so far of the total; kept in the progress
 * form's page cache as JSON.
 */
public class ExportEntryProcess {

    private final int process;
    private final int total;

    public ExportEntryProcess(int process, int total) {
        this.process = process;
        this.total = total;
    }

    public int getProcess() {
        return process;
    }

    public int getTotal() {
        return total;
    }
}
