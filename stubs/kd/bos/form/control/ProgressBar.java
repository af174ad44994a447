// Stand-in for the platform: a progress bar; while started, the client polls it (host hook poll) and each listener's
// onProgress sets the progress shown; start, stop and each progress are recorded.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.mvc.SessionManager;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        SessionManager.getCurrent().record(view, "progressbar " + getKey(), "start");
    }

    public void stop() {
        started = false;
        SessionManager.getCurrent().record(view, "progressbar " + getKey(), "stop");
    }

    /** Host side: the client polls the bar once; returns the progress the listeners set (-1: the bar is not started). */
    public int poll() {
        if (!started) {
            return -1;
        }
        ProgressEvent evt = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(evt);
        }
        SessionManager.getCurrent().record(view, "progress " + getKey(), evt.getProgress());
        return evt.getProgress();
    }
}
