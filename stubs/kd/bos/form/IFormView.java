// Stand-in for the platform: the server side of an open form (page cache, model, controls, plugins); what it shows is recorded.
package kd.bos.form;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    String getEntityId();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void createControlIndex(List<Control> controls);

    <T> T getService(Class<T> type);

    IFormView getParentView();

    IFormView getView(String pageId);

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, Integer duration);

    void showMessage(String message);

    void download(String url);

    /** Sends the given view's pending actions to the client now. */
    void sendFormAction(IFormView view);

    void setVisible(Boolean visible, String... keys);

    OperationResult invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void close();
}
