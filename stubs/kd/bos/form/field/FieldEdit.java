// Stand-in for the platform: the edit control bound to a field of the model.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private String fieldKey;

    /** The bound field; a control from the form metadata is bound to the field of its key. */
    public String getFieldKey() {
        return fieldKey == null ? getKey() : fieldKey;
    }

    /** Whether the field shows flat (without its own formatting); no edit does here. */
    public boolean isFlatField() {
        return false;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /** A caption a plugin sets is not sent anywhere in the stand-in. */
    public void setCaption(LocaleString caption) {
    }
}
