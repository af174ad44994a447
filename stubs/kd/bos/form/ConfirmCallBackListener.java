// Stand-in for the platform: the callback id and listener of a confirm box.
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final IConfirmCallBack listener;

    public ConfirmCallBackListener(String callBackId, IConfirmCallBack listener) {
        this.callBackId = callBackId;
        this.listener = listener;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IConfirmCallBack getListener() {
        return listener;
    }
}
