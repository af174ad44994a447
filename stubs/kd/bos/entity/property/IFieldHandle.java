// Stand-in for the platform: a field that can be imported and exported; its display value on a base data row is the row's value (the current language's text for multilingual fields).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IFieldHandle {
    default boolean isImportable() {
        return true;
    }

    default boolean isExportable() {
        return true;
    }

    default Object getBasePropDisplayValue(DynamicObject row) {
        Object v = ((IDataEntityProperty) this).getValue(row);
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
    }
}
