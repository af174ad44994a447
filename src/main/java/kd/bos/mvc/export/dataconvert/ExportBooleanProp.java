package kd.bos.mvc.export.dataconvert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;

/**
 * Exports a boolean field as the template's layout offers it: 是 for true, 否 for false.
 */
class ExportBooleanProp extends ExportPropConvert {

    public ExportBooleanProp(IDataEntityProperty prop) {
        super(prop);
    }

    @Override
    public Object formatValue(DynamicObject activeRow, Object value, ExportFileType exportFileType) {
        if (!(value instanceof Boolean)) {
            return value;
        }
        return (Boolean) value ? ResManager.loadKDString("是", "ExportBooleanProp_0", "bos-export")
                : ResManager.loadKDString("否", "ExportBooleanProp_1", "bos-export");
    }
}
