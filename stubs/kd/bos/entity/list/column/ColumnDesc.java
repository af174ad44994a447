// Stand-in for the platform: a list column over a field: the property the key ends on and the entity's own field.
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

public class ColumnDesc<T extends IDataEntityProperty> extends AbstractColumnDesc {
    private final T fieldProp;
    private final IDataEntityProperty srcFieldProp;

    public ColumnDesc(String key, T fieldProp, IDataEntityProperty srcFieldProp) {
        super(key);
        this.fieldProp = fieldProp;
        this.srcFieldProp = srcFieldProp;
    }

    public T getFieldProp() {
        return fieldProp;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    @Override
    public Object getDesensitizeValue(String lang, DynamicObject row, Object value) {
        return value != null && PrivacyCenterServiceHelper.isDesensitizeField(srcFieldProp, lang, "EXPORT", row)
                ? PrivacyCenterServiceHelper.getDesensitizeValue(srcFieldProp, lang, "EXPORT", row, value) : value;
    }
}
