// Stand-in for the platform: a label; setting its text is recorded as sent to the user.
package kd.bos.form.control;

import kd.bos.mvc.SessionManager;

public class Label extends Control {

    public void setText(String text) {
        SessionManager.getCurrent().record(view, "setText " + getKey(), text);
    }
}
