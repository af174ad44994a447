// Stand-in for the platform: refuses the same request (type, entity, page) again within two seconds.
package kd.bos.limiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DuplicateLimiter {
    private static final long WINDOW_MILLIS = 2000;
    private static final Map<String, Long> LAST = new ConcurrentHashMap<>();

    public static boolean acquire(String type, String entityNumber, String pageId) {
        long now = System.currentTimeMillis();
        Long last = LAST.put(type + "|" + entityNumber + "|" + pageId, now);
        return last == null || now - last >= WINDOW_MILLIS;
    }
}
