// Stand-in for the platform: at most N holders of a limiter type at a time (public parameter "limiter.<type>",
// default 3); a holder keeps its slot until it releases it by id.
package kd.bos.limiter.impl;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.limiter.exception.AcquireFailedException;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ConcurrencyLimiter {
    private static final Map<String, String> HELD = new ConcurrentHashMap<>();
    private final String concurrentID;

    private ConcurrencyLimiter(String concurrentID) {
        this.concurrentID = concurrentID;
    }

    public static synchronized ConcurrencyLimiter acquire(String type, String key) throws AcquireFailedException {
        Object max = SystemParamServiceHelper.loadPublicParameterFromCache("limiter." + type);
        int limit = max == null ? 3 : Integer.parseInt(max.toString());
        if (held(type) >= limit) {
            throw new AcquireFailedException(type + ": all " + limit + " slots are held");
        }
        String id = UUID.randomUUID().toString();
        HELD.put(id, type);
        return new ConcurrencyLimiter(id);
    }

    public String getConcurrentID() {
        return concurrentID;
    }

    public static void release(String concurrentID) {
        HELD.remove(concurrentID);
    }

    /** Host side: how many slots of the type are held. */
    public static long held(String type) {
        return HELD.values().stream().filter(type::equals).count();
    }
}
