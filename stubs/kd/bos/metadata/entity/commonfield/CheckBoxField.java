// Stand-in for the platform: the metadata of a checkbox field.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class CheckBoxField extends Field {

    private boolean defValue;
    private int showStyle;

    public void setDefValue(boolean defValue) {
        this.defValue = defValue;
    }

    public void setShowStyle(int showStyle) {
        this.showStyle = showStyle;
    }

    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> map = super.createEditor();
        map.put("type", "checkbox");
        map.put("defValue", defValue);
        map.put("showStyle", showStyle);
        return map;
    }
}
