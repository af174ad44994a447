// Stand-in for the platform: the view of a list.
package kd.bos.list;

import java.util.List;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    List<Long> getSelectedMainOrgIds();
}
