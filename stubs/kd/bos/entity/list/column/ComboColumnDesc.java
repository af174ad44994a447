// Stand-in for the platform: a combo column (its field's items).
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;

public class ComboColumnDesc extends ColumnDesc<IDataEntityProperty> {
    public ComboColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }

    public ComboProp getComboProp() {
        return (ComboProp) getFieldProp();
    }
}
