// Stand-in for the platform: the view of a bill form (its model holds one bill).
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
}
