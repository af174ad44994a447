package kd.bos.mvc.export.dataconvert;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Exports a number field as plain text without trailing zeros (1200.50 as 1200.5, 10.00 as 10).
 */
class ExportDecimalProp extends ExportPropConvert {

    public ExportDecimalProp(IDataEntityProperty prop) {
        super(prop);
    }

    @Override
    public Object formatValue(DynamicObject activeRow, Object value, ExportFileType exportFileType) {
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value;
    }
}
