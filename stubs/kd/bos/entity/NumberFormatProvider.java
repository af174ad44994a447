// Stand-in for the platform: the precision of the numbers a list shows, by field name: a decimal field's scale.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.property.DecimalProp;

public class NumberFormatProvider {
    private final Map<String, ListField> fields = new HashMap<>();

    public NumberFormatProvider(List<ListField> listFields) {
        for (ListField f : listFields) {
            if (f.getFieldProp() instanceof DecimalProp) {
                fields.putIfAbsent(f.getFieldProp().getName(), f);
            }
        }
    }

    /** The row's value of the decimal field with its scale; null when the field is no decimal of the list or empty. */
    public NumberPrecision getFormatPrecision(String fieldName, DynamicObject row) {
        ListField f = fields.get(fieldName);
        Object value = f == null ? null : row.get(f.getKey());
        return value == null ? null : new NumberPrecision(new BigDecimal(value.toString()), ((DecimalProp) f.getFieldProp()).getScale());
    }
}
