// Stand-in for the platform: the log service's stand-in; it keeps the operation logs so the runner can print them.
package kd.bos.log.api;

import java.util.ArrayList;
import java.util.List;

public class OpLogRecorder implements ILogService {
    private final List<AppLogInfo> logs = new ArrayList<>();

    public synchronized void addLog(AppLogInfo log) {
        logs.add(log);
    }

    public synchronized List<AppLogInfo> getLogs() {
        return new ArrayList<>(logs);
    }

    public synchronized void clear() {
        logs.clear();
    }
}
