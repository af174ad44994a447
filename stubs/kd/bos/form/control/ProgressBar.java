// Stand-in for the platform: a progress bar. Once started, the client polls it; each poll fires onProgress on its
// listeners, which set the progress shown.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.mvc.SessionManager;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int progress;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        SessionManager.getCurrent().record(view, "startProgress", getKey());
    }

    /** Host side: the client polls the bar; returns the progress it shows then. */
    public int poll() {
        ProgressEvent e = new ProgressEvent(this, progress);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(e);
        }
        progress = e.getProgress();
        return progress;
    }
}
