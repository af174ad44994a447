/*
 * Submits callables to one lazily created cached daemon pool per task type, and runs each under a
 * copy of the submitter's request context.
 */
package kd.bos.svc.thread;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/**
 * 导入导出后台任务的线程池：按任务类别各一个池，任务在提交者的请求上下文中执行
 */
public class SvcThreadPools {

    private static final Map<SvcTaskType, ExecutorService> POOLS = new ConcurrentHashMap<>();

    public static <T> Future<T> submit(Callable<T> task, SvcTaskType type, RequestContext requestContext) {
        // computeIfAbsent gives concurrent first submits of a type one shared pool; daemon threads
        // don't keep the JVM alive.
        ExecutorService pool = POOLS.computeIfAbsent(type, t -> Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "svc-" + t.name().toLowerCase());
            thread.setDaemon(true);
            return thread;
        }));
        return pool.submit(() -> {
            // The context is set for each task because cached pool threads are reused across
            // submitters.
            RequestContext.copyAndSet(requestContext);
            return task.call();
        });
    }
}
