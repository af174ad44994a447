package kd.bos.mvc.export.dataconvert;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateTimeProp;

/**
 * Exports a date or date-time field as text, in the input format the template gives the field, else in the field's
 * own format.
 */
class ExportDateProp extends ExportPropConvert {

    public ExportDateProp(IDataEntityProperty prop) {
        super(prop);
    }

    @Override
    public Object formatValue(DynamicObject activeRow, Object value, ExportFileType exportFileType) {
        return formatDateValue(activeRow, getProp(), value);
    }

    @Override
    protected Object formatDateValue(DynamicObject activeRow, IDataEntityProperty dateProp, Object value) {
        if (!(value instanceof Date)) {
            return value;
        }
        String inputFormat = getContext().getDateFieldFormatMapping().get(dateProp.getName());
        return inputFormat != null ? new SimpleDateFormat(inputFormat).format(value)
                : ((DateTimeProp) dateProp).format(activeRow, (Date) value);
    }
}
