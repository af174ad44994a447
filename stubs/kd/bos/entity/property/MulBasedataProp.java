// Stand-in for the platform: a multi-select base data field; its rows (item type) hold the reference under "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle, IBasedataField {
    private boolean mustInput;

    public IDataEntityProperty getRefBaseProp() {
        return getItemType().getProperty("fbasedataid");
    }

    public DynamicObjectType getComplexType() {
        return ((BasedataProp) getRefBaseProp()).getComplexType();
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public Object createDefault(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getItemType(), owner);
    }
}
