// Stand-in for the platform: a formatted column of a grid: its field and the field controlling its format.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FmtField {

    private final IDataEntityProperty prop;
    private final String controlPropName;

    public FmtField(IDataEntityProperty prop, String key, String controlPropName) {
        this.prop = prop;
        this.controlPropName = controlPropName;
    }

    public IDataEntityProperty getProp() {
        return prop;
    }

    public String getControlPropName() {
        return controlPropName;
    }
}
