// Stand-in for the platform: the view of a bill form. Opened with a primary key (BillShowParameter.setPkId) its model
// holds that bill, loaded through the ORM, and the plugins get afterLoadData; without one a new bill is created.
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormConfig;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {

    public BillView(BillShowParameter parameter, FormConfig config) {
        super(parameter, config);
    }

    @Override
    protected void createData(EventObject e) {
        Object pk = ((BillShowParameter) parameter).getPkId();
        if (pk == null) {
            super.createData(e);
            return;
        }
        ((FormDataModel) getModel()).load(pk);
        getService(FormViewPluginProxy.class).fire(AbstractBillPlugIn.class, p -> p.afterLoadData(e));
    }
}
