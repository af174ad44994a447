// Stand-in for the platform: a numeric column; formatCell gives the value as the list shows it.
package kd.bos.entity.list.column;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.property.DecimalProp;

public class NumberColumnDesc extends ColumnDesc<IDataEntityProperty> {
    public NumberColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }

    /** {raw value, shown text}: a decimal at its field's scale without trailing zeros, other numbers as they are. */
    public Object formatCell(DynamicObject row, Object value, boolean stripTrailingZeros) {
        if (!(getFieldProp() instanceof DecimalProp)) {
            return new Object[]{value, String.valueOf(value)};
        }
        NumberPrecision shown = new NumberPrecision(new BigDecimal(value.toString()), ((DecimalProp) getFieldProp()).getScale());
        shown.setStripTrailingZeros(stripTrailingZeros);
        return new Object[]{value, shown.toString()};
    }
}
