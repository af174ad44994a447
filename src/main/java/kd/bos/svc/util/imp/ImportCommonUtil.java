package kd.bos.svc.util.imp;

import kd.bos.form.IFormView;
import kd.bos.list.IListView;

/**
 * Common helpers of import and export forms.
 */
public class ImportCommonUtil {

    private ImportCommonUtil() {
    }

    /** The bill form a view shows: a list's bill form, else the view's own form. */
    public static String getBillId(IFormView view) {
        return view instanceof IListView ? ((IListView) view).getBillFormId() : view.getFormShowParameter().getFormId();
    }
}
