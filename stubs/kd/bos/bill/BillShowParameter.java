// Stand-in for the platform: opens a bill form; with a primary key the bill is loaded from the database, without one a new bill is created.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The bill type the form was opened with (bills of the stand-in have none). */
    public String getBillTypeId() {
        return null;
    }
}
