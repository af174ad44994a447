// Stand-in for the platform: a base data reference.
package kd.bos.entity.property;

import kd.bos.entity.BasedataEntityType;

public class BasedataProp extends ReferenceProp implements IBasedataField {
    /** The number field of the referenced base data. */
    public String getNumberProp() {
        return ((BasedataEntityType) getComplexType()).getNumberProperty();
    }
}
