// Stand-in for the platform: the shown values of a flex field: its referenced object's name as one dimension.
package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatUtils {
    public static List<Map<String, Object>> getListDisplayValue(DynamicObject row, FlexProp prop, String basePropKey) {
        List<Map<String, Object>> values = new ArrayList<>();
        Object value = row.get(prop.getName());
        if (value instanceof DynamicObject) {
            Map<String, Object> dimension = new HashMap<>();
            dimension.put("k", prop.getName());
            dimension.put("alias", String.valueOf(((DynamicObject) value).get(ListField.nameOf(prop))));
            values.add(dimension);
        }
        return values;
    }
}
