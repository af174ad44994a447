// Stand-in for the platform: an integer field.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        super(Integer.class);
    }
}
