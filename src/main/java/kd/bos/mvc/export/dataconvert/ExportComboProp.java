package kd.bos.mvc.export.dataconvert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;

/**
 * Exports a combo field by the caption of its item; a value no item holds is written as it is.
 */
class ExportComboProp extends ExportPropConvert {

    public ExportComboProp(IDataEntityProperty prop) {
        super(prop);
    }

    @Override
    public Object formatValue(DynamicObject activeRow, Object value, ExportFileType exportFileType) {
        for (ValueMapItem item : ((ComboProp) getProp()).getComboItems()) {
            if (item.getValue().equals(value)) {
                return item.getName().getLocaleValue();
            }
        }
        return value;
    }
}
