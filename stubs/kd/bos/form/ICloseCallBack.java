// Stand-in for the platform: receives the close of a form shown with a CloseCallBack.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

    void closedCallBack(ClosedCallBackEvent event);
}
