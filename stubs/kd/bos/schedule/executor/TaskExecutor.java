// Stand-in for the platform: the task executor. It runs a task on a worker thread under the caller's request
// context with a new task id, and keeps what the task fed back (a map per task id) and whether it is still running.
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TaskExecutor {
    private static final Log log = LogFactory.getLog(TaskExecutor.class);
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "task-executor");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, Map<String, Object>> FEEDBACK = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> RUNNING = new ConcurrentHashMap<>();

    /** Starts the task with the given parameters; returns its task id. */
    public static String execute(AbstractTask task, Map<String, Object> params) {
        String taskId = UUID.randomUUID().toString().replace("-", "");
        task.taskId = taskId;
        FEEDBACK.put(taskId, new ConcurrentHashMap<>());
        RUNNING.put(taskId, true);
        RequestContext rc = RequestContext.get();
        POOL.submit(() -> {
            try {
                task.execute(RequestContext.copyAndSet(rc), params);
            } catch (Throwable e) {
                log.error("task " + taskId + " failed", e);
            } finally {
                RUNNING.put(taskId, false);
            }
        });
        return taskId;
    }

    /** What a task reports about itself. */
    public static void feedback(String taskId, String key, Object value) {
        if (value != null) {
            FEEDBACK.computeIfAbsent(taskId, k -> new ConcurrentHashMap<>()).put(key, value);
        }
    }

    public static Map<String, Object> getFeedback(String taskId) {
        return FEEDBACK.getOrDefault(taskId, Map.of());
    }

    public static boolean isRunning(String taskId) {
        return RUNNING.getOrDefault(taskId, false);
    }
}
