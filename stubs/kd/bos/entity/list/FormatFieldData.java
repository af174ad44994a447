// Stand-in for the platform: one field of a list row as the list shows it.
package kd.bos.entity.list;

public class FormatFieldData {
    private final Object fieldValue;

    public FormatFieldData(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public Object getFieldValue() {
        return fieldValue;
    }
}
