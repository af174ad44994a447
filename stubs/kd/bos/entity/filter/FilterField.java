// Stand-in for the platform: a field a filter names, by key through entries and references.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;

public class FilterField {
    private final IDataEntityProperty fieldProp;

    private FilterField(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }

    public static FilterField create(MainEntityType type, String key) {
        return new FilterField(ListField.create(type, key).getFieldProp());
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
