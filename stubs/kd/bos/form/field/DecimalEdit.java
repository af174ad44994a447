// Stand-in for the platform: the edit of a decimal field; its precision follows the field named by the field's control property (a currency or unit).
package kd.bos.form.field;

import kd.bos.entity.property.DecimalProp;

public class DecimalEdit extends FieldEdit {

    public String getControlPropName() {
        return ((DecimalProp) view.getModel().getProperty(getFieldKey())).getControlPropName();
    }
}
