// Stand-in for the platform: a flex field column (the world format shows flex fields as text).
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FlexProp;

public class FlexColumnDesc extends ColumnDesc<IDataEntityProperty> {
    public FlexColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }

    public String getBasePropKey() {
        return ((FlexProp) getFieldProp()).getBasePropertyKey();
    }
}
