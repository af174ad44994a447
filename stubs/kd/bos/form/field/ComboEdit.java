// Stand-in for the platform: the edit of a combo field; items a plugin sets are recorded as sent to the user.
package kd.bos.form.field;

import java.util.List;

import kd.bos.mvc.SessionManager;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        SessionManager.getCurrent().record(view, "setComboItems " + getKey(), items.toString());
    }
}
