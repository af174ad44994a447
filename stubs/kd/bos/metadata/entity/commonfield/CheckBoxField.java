// Stand-in for the platform: the metadata of a checkbox field.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {

    public CheckBoxField() {
        editor.put("type", "checkbox");
    }

    public void setDefValue(boolean defValue) {
        editor.put("defValue", defValue);
    }

    public void setShowStyle(int showStyle) {
        editor.put("showStyle", showStyle);
    }
}
