// Stand-in for the platform: what a bill form is opened with.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    /** The bill type the form was opened with (bills of the stand-in have none). */
    public String getBillTypeId() {
        return null;
    }
}
