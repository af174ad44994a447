// Stand-in for the platform: a field referring to base data.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IBasedataField {
    DynamicObjectType getComplexType();
}
