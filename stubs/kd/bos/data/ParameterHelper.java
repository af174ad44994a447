// Stand-in for the platform: a form's bill parameters (see ParameterReader).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.BillParam;
import kd.bos.param.ParameterReader;

public class ParameterHelper {
    public static BillParam getBillParam(String formId) {
        DynamicObject values = ParameterReader.getBillParameter(formId);
        return values == null ? null : new BillParam(values);
    }
}
