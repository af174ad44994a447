// Stand-in for the platform: an icon column (the world format builds none).
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class IconColumnDesc extends ColumnDesc<IDataEntityProperty> {
    public IconColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }
}
