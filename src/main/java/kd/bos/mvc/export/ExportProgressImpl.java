package kd.bos.mvc.export;

import java.util.Map;

import kd.bos.schedule.executor.TaskExecutor;

/**
 * The progress of one export task, fed back to the task executor under the task's id; the progress form reads it back
 * through the getters of an instance made with the same id.
 */
public class ExportProgressImpl implements ExportProgress {

    private static final String TOTAL = "total";
    private static final String COMPLETE = "complete";
    private static final String URL = "url";
    private static final String LOG_ID = "logId";
    private static final String FINISHED = "finished";
    private static final String FAILURE = "failure";

    private final String taskId;

    public ExportProgressImpl(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void feedbackProgress(int total, int complete) {
        TaskExecutor.feedback(taskId, TOTAL, total);
        TaskExecutor.feedback(taskId, COMPLETE, complete);
    }

    @Override
    public void feedbackFileUrl(String downloadUrl) {
        TaskExecutor.feedback(taskId, URL, downloadUrl);
    }

    /** The progress form shows no file name. */
    @Override
    public void feedbackFileName(String fileName) {
    }

    @Override
    public void feedbackLogId(Object logId) {
        TaskExecutor.feedback(taskId, LOG_ID, logId);
    }

    @Override
    public void complete() {
        TaskExecutor.feedback(taskId, FINISHED, Boolean.TRUE);
    }

    @Override
    public void fail(String message) {
        TaskExecutor.feedback(taskId, FAILURE, message);
        complete();
    }

    private Map<String, Object> state() {
        return TaskExecutor.getFeedback(taskId);
    }

    public int getTotal() {
        return (Integer) state().getOrDefault(TOTAL, 0);
    }

    public int getComplete() {
        return (Integer) state().getOrDefault(COMPLETE, 0);
    }

    /** The download url; null until the file is uploaded. */
    public String getFileUrl() {
        return (String) state().get(URL);
    }

    public Object getLogId() {
        return state().get(LOG_ID);
    }

    /** The task has ended, with or without a file; a task that ended without reporting counts as ended too. */
    public boolean isFinished() {
        return Boolean.TRUE.equals(state().get(FINISHED)) || !TaskExecutor.isRunning(taskId);
    }

    /** Why the task could not export (null when it could). */
    public String getFailMessage() {
        return (String) state().get(FAILURE);
    }
}
