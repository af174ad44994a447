/*
 * Each constant keys its own pool in SvcThreadPools, whose threads are named "svc-" plus the
 * constant's lowercase name.
 */
package kd.bos.svc.thread;

/**
 * 导入导出后台任务的类别，每类一个线程池
 */
public enum SvcTaskType {
    IMPORT_COMMON_TASK
}
