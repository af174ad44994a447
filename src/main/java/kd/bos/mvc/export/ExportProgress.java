package kd.bos.mvc.export;

/**
 * What an export task reports while it runs: the bills done of the total, the file, the log record, the end.
 */
public interface ExportProgress {

    void feedbackProgress(int total, int complete);

    void feedbackFileUrl(String downloadUrl);

    void feedbackFileName(String fileName);

    void feedbackLogId(Object logId);

    void complete();

    void fail(String message);
}
