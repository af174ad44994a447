// Stand-in for the platform: creates named thread pools.
package kd.bos.threads;

public class ThreadPools {

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool();
    }
}
