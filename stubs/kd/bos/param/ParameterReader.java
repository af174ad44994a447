// Stand-in for the platform: reads parameters: the public ones and each form's bill parameters (the world file's
// parameters.public, parameters.custom and parameters.bill.<form id>).
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class ParameterReader {
    private static final Map<String, Map<String, Object>> BILL_PARAMETERS = new HashMap<>();
    private static final Map<String, Object> PUBLIC_PARAMETERS = new HashMap<>();
    private static final Map<String, String> CUSTOM_PARAMETERS = new HashMap<>();

    /** Host hook: the runner sets the public parameters of the world. */
    public static void setPublicParameters(Map<String, Object> parameters) {
        PUBLIC_PARAMETERS.clear();
        PUBLIC_PARAMETERS.putAll(parameters);
    }

    /** Host hook: the runner sets the custom parameters of the world. */
    public static void setCustomParameters(Map<String, Object> parameters) {
        CUSTOM_PARAMETERS.clear();
        parameters.forEach((key, value) -> CUSTOM_PARAMETERS.put(key, String.valueOf(value)));
    }

    public static Map<String, String> loadCustomParameters() {
        return new HashMap<>(CUSTOM_PARAMETERS);
    }

    /** Host hook: the runner sets the bill parameters of the world, by form id. */
    public static void setBillParameters(Map<String, Map<String, Object>> parameters) {
        BILL_PARAMETERS.clear();
        BILL_PARAMETERS.putAll(parameters);
    }

    public static Map<String, Object> loadPublicParameterFromCache() {
        return new HashMap<>(PUBLIC_PARAMETERS);
    }

    /** The form's bill parameters as one object, or null when the form has none. */
    public static DynamicObject getBillParameter(String formId) {
        Map<String, Object> values = BILL_PARAMETERS.get(formId);
        if (values == null) {
            return null;
        }
        DynamicObjectType type = new DynamicObjectType(formId + "_param");
        values.keySet().forEach(key -> {
            DynamicSimpleProperty p = new DynamicSimpleProperty();
            p.setName(key);
            type.addProperty(p);
        });
        DynamicObject param = new DynamicObject(type);
        values.forEach(param::set);
        return param;
    }
}
