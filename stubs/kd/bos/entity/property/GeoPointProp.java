// Stand-in for the platform: a map location field.
package kd.bos.entity.property;

public class GeoPointProp extends FieldProp {
    public GeoPointProp() {
        super(String.class);
    }
}
