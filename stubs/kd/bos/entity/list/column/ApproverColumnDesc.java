// Stand-in for the platform: the approver column (the world format builds none).
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ApproverColumnDesc extends ColumnDesc<IDataEntityProperty> {
    public ApproverColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }
}
