// Stand-in for the platform: the number formats of a list's or a grid's decimal columns. In a list (or a bill's rows),
// a decimal field shows with its scale, an amount or price with the precision of its currency, a quantity with that of
// its unit, when the row holds the field controlling it. In a grid, an amount or price column takes the
// precision of its currency (the currency's fields amtprecision, priceprecision), a quantity column that of its unit (the
// unit's field precision): under "colfmt" by the controlling field when it is on the bill head, else under
// "currencyfmt" / "unitfmt" by the number of each row's currency or unit.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;

public class NumberFormatProvider {
    private final Map<String, ListField> fields = new HashMap<>();
    private final Map<String, Object> colfmt = new HashMap<>();
    private final Map<String, Object> currencyfmt = new HashMap<>();
    private final Map<String, Object> unitfmt = new HashMap<>();

    public NumberFormatProvider(List<ListField> listFields) {
        for (ListField f : listFields) {
            if (f.getFieldProp() instanceof DecimalProp) {
                fields.putIfAbsent(f.getFieldProp().getName(), f);
            }
        }
    }

    /** The row's value of the decimal field at its precision; null when the field is no decimal of the list or empty. */
    public NumberPrecision getFormatPrecision(String fieldName, DynamicObject row) {
        ListField f = fields.get(fieldName);
        Object value = f == null ? null : row.get(f.getKey());
        if (value == null) {
            return null;
        }
        DecimalProp prop = (DecimalProp) f.getFieldProp();
        String ctrl = prop.getControlPropName();
        Object ref = ctrl != null && row.containsProperty(ctrl) ? row.get(ctrl) : null;
        boolean qty = prop instanceof QtyProp;
        int precision = ref instanceof DynamicObject
                ? (int) format((DynamicObject) ref, qty).get(qty ? "ps" : prop instanceof PriceProp ? "pp" : "ap") : prop.getScale();
        return new NumberPrecision(new BigDecimal(value.toString()), precision);
    }

    public NumberFormatProvider(List<FmtField> fmtFields, DynamicObjectCollection rows, DynamicObject dataEntity, int rowStartIndex) {
        for (FmtField field : fmtFields) {
            String ctrl = field.getControlPropName();
            if (!(field.getProp() instanceof DecimalProp) || ctrl == null) {
                continue;
            }
            boolean qty = field.getProp() instanceof QtyProp;
            if (dataEntity.containsProperty(ctrl)) {
                DynamicObject head = (DynamicObject) dataEntity.get(ctrl);
                if (head != null) {
                    colfmt.put(ctrl, format(head, qty));
                }
                continue;
            }
            for (DynamicObject row : rows) {
                DynamicObject ref = row.containsProperty(ctrl) ? (DynamicObject) row.get(ctrl) : null;
                if (ref != null) {
                    (qty ? unitfmt : currencyfmt).put(ref.getString(((BasedataEntityType) ref.getDataEntityType()).getNumberProperty()),
                            format(ref, qty));
                }
            }
        }
    }

    private static Map<String, Object> format(DynamicObject ref, boolean qty) {
        Map<String, Object> fmt = new HashMap<>();
        if (qty) {
            fmt.put("ps", ref.getInt("precision"));
        } else {
            fmt.put("ap", ref.getInt("amtprecision"));
            fmt.put("pp", ref.getInt("priceprecision"));
        }
        return fmt;
    }

    public Map<String, Object> getColfmt() {
        return colfmt;
    }

    public Map<String, Object> getCurrencyfmt() {
        return currencyfmt;
    }

    public Map<String, Object> getUnitfmt() {
        return unitfmt;
    }

    /** Time zones of date and time columns: none are converted here. */
    public Map<String, Object> getTimeZoneFmt() {
        return new HashMap<>();
    }
}
