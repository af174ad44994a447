// Stand-in for the platform: a base data field whose base data type is chosen by another field (the world format
// builds none).
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {
    public String getTypePropName() {
        return null;
    }
}
