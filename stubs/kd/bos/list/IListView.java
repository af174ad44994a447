// Stand-in for the platform: the view of a list.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    List<Long> getSelectedMainOrgIds();

    IListModel getListModel();
}
