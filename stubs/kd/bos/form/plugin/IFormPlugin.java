// Stand-in for the platform: the events a form fires on its plugins, in the platform's order (see FormView.open).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;

public interface IFormPlugin extends IConfirmCallBack, ICloseCallBack {

    void setView(IFormView view);

    default void initialize() {
    }

    default void registerListener(EventObject e) {
    }

    default void getEntityType(GetEntityTypeEventArgs e) {
    }

    default void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void beforeBindData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void onGetControl(OnGetControlArgs e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void beforeClosed(BeforeClosedEvent e) {
    }

    @Override
    default void confirmCallBack(MessageBoxClosedEvent e) {
    }

    @Override
    default void closedCallBack(ClosedCallBackEvent e) {
    }
}
