// Stand-in for the platform: what a control binds a value from: a data entity and its row index.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BindingContext {

    private final DynamicObject dataEntity;
    private final int rowIndex;

    public BindingContext(DynamicObjectType entityType, DynamicObject dataEntity, int rowIndex, Object context) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
