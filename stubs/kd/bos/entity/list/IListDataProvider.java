// Stand-in for the platform: what queries a list's rows.
package kd.bos.entity.list;

import java.util.List;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.option.ListUserOption;

public interface IListDataProvider {

    String getOrderByExpr();

    boolean isCustomListDataProvider();

    List<ListField> getVisibleSelectFieldList();

    ListUserOption getListUserOption();
}
