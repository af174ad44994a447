// Stand-in for the platform: a progress bar; once started, the client polls it and each poll asks the listeners for
// the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** Host side: the client polls the bar; returns the progress the listeners set (-1 while the bar is not started). */
    public int poll() {
        if (!started) {
            return -1;
        }
        ProgressEvent e = new ProgressEvent(this);
        new ArrayList<>(listeners).forEach(listener -> listener.onProgress(e));
        return e.getProgress();
    }
}
