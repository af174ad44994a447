// Stand-in for the platform: one observed business call; closing it logs its duration, data count and cost threshold.
package kd.bos.government.observe;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ObserveRecord implements AutoCloseable {
    private static final Log log = LogFactory.getLog(ObserveRecord.class);
    private final String name;
    private final long start = System.currentTimeMillis();
    private long costThreshold;
    private int dataCount;

    ObserveRecord(String name) {
        this.name = name;
    }

    public void setCostThreshold(long costThreshold) {
        this.costThreshold = costThreshold;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    @Override
    public void close() {
        long cost = System.currentTimeMillis() - start;
        if (costThreshold > 0 && cost > costThreshold) {
            log.warn(name + " took " + cost + " ms for " + dataCount + " rows");
        }
    }
}
