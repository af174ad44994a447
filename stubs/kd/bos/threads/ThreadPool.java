// Stand-in for the platform: a named pool of worker threads; the module creates one but submits nothing to it, so it holds no threads.
package kd.bos.threads;

public class ThreadPool {
}
