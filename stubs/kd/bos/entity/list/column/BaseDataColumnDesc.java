// Stand-in for the platform: a base data column; the row holds the referenced object, the inner description reads
// the property it is shown by.
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BaseDataColumnDesc extends ColumnDesc<IDataEntityProperty> {
    private final AbstractColumnDesc columnDesc;

    public BaseDataColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp, AbstractColumnDesc columnDesc) {
        super(key, fieldProp, srcFieldProp);
        this.columnDesc = columnDesc;
    }

    public AbstractColumnDesc getColumnDesc() {
        return columnDesc;
    }

    @Override
    public Object getValue(DynamicObject row) {
        Object ref = super.getValue(row);
        return ref instanceof DynamicObject ? columnDesc.getValue((DynamicObject) ref) : ref;
    }
}
