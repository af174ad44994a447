// Stand-in for the platform: a text label; it keeps the text the form set, and setting it is recorded as sent to the user.
package kd.bos.form.control;

import kd.bos.mvc.SessionManager;

public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        SessionManager.getCurrent().record(view, "setText " + getKey(), text);
    }
}
