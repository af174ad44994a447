// Stand-in for the platform: a text label; it keeps the text the form set, and a new text is recorded as sent to the user.
package kd.bos.form.control;

import java.util.Objects;

import kd.bos.mvc.SessionManager;

public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        if (!Objects.equals(this.text, text)) {
            this.text = text;
            SessionManager.getCurrent().record(view, "setText " + getKey(), text);
        }
    }
}
