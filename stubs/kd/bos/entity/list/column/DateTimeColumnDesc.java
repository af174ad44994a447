// Stand-in for the platform: a date or date-time column.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DateTimeColumnDesc extends ColumnDesc<IDataEntityProperty> {
    public DateTimeColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }
}
