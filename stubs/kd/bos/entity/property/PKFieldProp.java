// Stand-in for the platform: the primary key field "id" of an entity (long or text).
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {
    public PKFieldProp(Class<?> propertyType) {
        super(propertyType);
        setName("id");
        setSysField(true);
    }

    /** Whether the key refers to another entity's row. */
    public boolean isRefId() {
        return false;
    }

    @Override
    public Object createDefault(kd.bos.dataentity.entity.DynamicObject owner) {
        return null;
    }
}
