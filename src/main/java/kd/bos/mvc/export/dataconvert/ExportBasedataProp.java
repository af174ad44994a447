package kd.bos.mvc.export.dataconvert;

import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Exports a base data field: each of its columns holds the property of the referenced object that the column's
 * DataKey names (number, name...), name when the column names none.
 */
class ExportBasedataProp extends ExportPropConvert {

    public ExportBasedataProp(IDataEntityProperty prop) {
        super(prop);
    }

    @Override
    protected void exportSubPropValue(DynamicObject activeRow, Object value) {
        if (!(value instanceof DynamicObject)) {
            super.exportSubPropValue(activeRow, value);
            return;
        }
        for (Entry<Integer, Map<String, Object>> exportCol : getExportCols().entrySet()) {
            Object dataKey = exportCol.getValue().get("DataKey");
            String key = dataKey instanceof String ? (String) dataKey : "name";
            Object subValue = ((DynamicObject) value).get(key);
            if (subValue != null) {
                DesensitiveResult result = deSensitive(getProp().getName() + "." + key, subValue, activeRow);
                writeValue(exportCol.getKey(), result.getValue().toString(), exportCol.getValue());
            }
        }
    }
}
