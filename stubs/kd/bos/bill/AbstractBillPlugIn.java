// Stand-in for the platform: base of bill form plugins; afterLoadData fires once the bill opened by its key is in the model.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {

    public void afterLoadData(EventObject e) {
    }
}
