package kd.bos.svc.util;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.param.ParameterReader;

/**
 * Reads platform parameters.
 */
public class SystemParamUtil {

    private SystemParamUtil() {
    }

    /** One bill parameter of a form; empty when the form has no such parameter. */
    public static Optional<Object> getBillParam(String formId, String key) {
        DynamicObject params = ParameterReader.getBillParameter(formId);
        return params == null || !params.containsProperty(key) ? Optional.empty() : Optional.ofNullable(params.get(key));
    }
}
