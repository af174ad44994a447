// Stand-in for the platform: the model of a bill list; its provider queries the rows.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;

public class ListModel implements IListModel {
    private final ListDataProvider provider;
    private final ListModelContext listModelContext = new ListModelContext();
    private String achiveKey;
    private String routeKey;

    public ListModel(ListDataProvider provider) {
        this.provider = provider;
    }

    @Override
    public IListDataProvider getProvider() {
        return provider;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return provider.getEntityType();
    }

    /** The number of list rows (a bill shows one row per entry row it has in the list). */
    @Override
    public int getRealCount() {
        return provider.getData(0, -1, null).getCollection().size();
    }

    @Override
    public ListModelContext getListModelContext() {
        return listModelContext;
    }

    @Override
    public void setFilterParameter(FilterParameter filterParameter) {
        provider.setFilterParameter(filterParameter);
    }

    /** The stand-in always queries the keys (bill id, entry ids) with the fields. */
    @Override
    public void setNeedKeyFields(boolean needKeyFields) {
    }

    @Override
    public void setListFields(List<ListField> listFields) {
        provider.setListFields(listFields);
    }

    @Override
    public String getAchiveKey() {
        return achiveKey;
    }

    @Override
    public void setAchiveKey(String achiveKey) {
        this.achiveKey = achiveKey;
    }

    @Override
    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }
}
