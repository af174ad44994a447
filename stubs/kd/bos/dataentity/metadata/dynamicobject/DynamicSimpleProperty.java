// Stand-in for the platform: a property holding a plain value of a Java type (null type: any value).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private Class<?> propertyType;
    private Object defValue;

    public DynamicSimpleProperty() {
    }

    protected DynamicSimpleProperty(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public int getDbType() {
        if (propertyType == Long.class) {
            return Types.BIGINT;
        } else if (propertyType == Integer.class) {
            return Types.INTEGER;
        } else if (propertyType == BigDecimal.class) {
            return Types.DECIMAL;
        } else if (propertyType == Boolean.class) {
            return Types.BOOLEAN;
        } else if (propertyType == Date.class) {
            return Types.TIMESTAMP;
        }
        return Types.VARCHAR;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    @Override
    public Object createDefault(DynamicObject owner) {
        if (defValue != null) {
            return defValue;
        }
        if (propertyType == String.class) {
            return "";
        } else if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        } else if (propertyType == Integer.class) {
            return 0;
        } else if (propertyType == Long.class) {
            return 0L;
        } else if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        return null;
    }
}
