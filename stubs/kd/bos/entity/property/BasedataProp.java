// Stand-in for the platform: a base data reference.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataProp extends ReferenceProp implements IBasedataField {
    /** How the client shows the referenced field the key ends on ("customer.number" gives that of "number"). */
    public String getClientType(String key) {
        IDataEntityProperty p = getComplexType().getProperty(key.substring(key.lastIndexOf('.') + 1));
        return p instanceof FieldProp ? ((FieldProp) p).getClientType() : null;
    }
}
