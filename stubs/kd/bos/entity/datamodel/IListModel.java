// Stand-in for the platform: the model of a list (its data provider, filters, fields and data routes).
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.mvc.list.ListModelContext;

public interface IListModel {

    IListDataProvider getProvider();

    MainEntityType getDataEntityType();

    int getRealCount();

    ListModelContext getListModelContext();

    void setFilterParameter(FilterParameter filterParameter);

    void setNeedKeyFields(boolean needKeyFields);

    void setListFields(List<ListField> listFields);

    String getAchiveKey();

    void setAchiveKey(String achiveKey);

    String getRouteKey();

    void setRouteKey(String routeKey);
}
