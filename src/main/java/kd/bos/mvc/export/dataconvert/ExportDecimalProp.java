package kd.bos.mvc.export.dataconvert;

import java.util.Collections;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.DecimalColumnDesc;
import kd.bos.mvc.export.ExportListTask;

/**
 * Exports a number field at the precision its NumberFormatProvider gives (an amount or price by its currency, a
 * quantity by its unit, else the field's scale), formatted with the user's format as the list export formats a
 * decimal; the providers are kept in the context by row type and property. With the system property
 * import.readOriginalNum true, the stored value as it is.
 */
class ExportDecimalProp extends ExportPropConvert {

    public ExportDecimalProp(IDataEntityProperty prop) {
        super(prop);
    }

    @Override
    public Object formatValue(DynamicObject activeRow, Object value, ExportFileType exportFileType) {
        if (value == null || getContext().getReadOriginalNum()) {
            return value;
        }
        NumberFormatProvider provider = getContext().getDtNumberFormatProviderMap()
                .computeIfAbsent(activeRow.getDynamicObjectType(), type -> new HashMap<>())
                .computeIfAbsent(getProp(), prop -> new NumberFormatProvider(
                        Collections.singletonList(new ListField(prop.getName(), prop, prop))));
        DecimalColumnDesc col = new DecimalColumnDesc(getProp().getName(), getProp(), getProp());
        col.setUserFormat(getContext().getFormatObject());
        return ExportListTask.formatExportValue(activeRow, null, getProp().getName(), col, provider, true, false);
    }
}
