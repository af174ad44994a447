// Stand-in for the platform: a time column; its value is {text, seconds of the day}, the text left empty.
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class TimeColumnDesc extends ColumnDesc<IDataEntityProperty> {
    public TimeColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }

    @Override
    public Object getValue(DynamicObject row) {
        Object seconds = super.getValue(row);
        return seconds == null ? null : new Object[]{"", seconds};
    }
}
