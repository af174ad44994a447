// Stand-in for the platform: a long integer field.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        super(Long.class);
    }
}
