// Stand-in for the platform: a check box column; style 0 shows a tick, others the field's titles for yes and no.
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BooleanColumnDesc extends ColumnDesc<IDataEntityProperty> {
    public BooleanColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }

    public int getCheckBoxItemShowStyle() {
        return 0;
    }

    public Object getOTitle() {
        return null;
    }

    public Object getXTitle() {
        return null;
    }
}
