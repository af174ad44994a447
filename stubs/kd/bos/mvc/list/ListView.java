// Stand-in for the platform: the view of a list of a bill form; the host ticks rows on it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListView extends FormView implements IListView {

    private final List<Object> selectedPks = new ArrayList<>();

    public ListView(ListShowParameter parameter, FormConfig config) {
        super(parameter, config);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    /** The entity of the bill form (the bill form itself when its metadata names none). */
    @Override
    public String getEntityId() {
        FormConfig form = FormMetadataCache.getFormConfig(getBillFormId());
        return form == null || form.getEntityTypeId() == null ? getBillFormId() : form.getEntityTypeId();
    }

    @Override
    protected MainEntityType modelType() {
        return null;
    }

    /** A list holds no data entity of its own; its plugins still get afterCreateNewData. */
    @Override
    protected void createData(EventObject e) {
        getService(FormViewPluginProxy.class).fire(p -> p.afterCreateNewData(e));
    }

    @Override
    protected FormViewPluginProxy createPluginProxy() {
        return new ListViewPluginProxy();
    }

    /** Opens the list, with the list plugins of its bill form ("listPlugins"), and shows its first page. */
    @Override
    public void open() {
        JSONObject form = FormMetadataCache.definition(getBillFormId());
        JSONArray listPlugins = form == null ? null : form.getJSONArray("listPlugins");
        if (listPlugins != null) {
            listPlugins.forEach(className -> addPlugin((IFormPlugin) newInstance(className.toString())));
        }
        super.open();
        showList();
    }

    /** Shows the first page of the list. */
    protected void showList() {
        BillList billList = getControl("billlistap");
        if (billList != null) {
            billList.bindData();
        }
    }

    @Override
    public IListModel getListModel() {
        return ((BillList) getControl("billlistap")).getListModel();
    }

    /** The primary keys of the ticked rows, in the order they were ticked. */
    public List<Object> getSelectedPks() {
        return selectedPks;
    }

    /** Host side: the user ticks these rows (only the first on a single-select list), keys as the entity types them. */
    public void select(Object... pks) {
        selectedPks.clear();
        boolean multi = ((ListShowParameter) parameter).isMultiSelect();
        MainEntityType type = EntityMetadataCache.getDataEntityType(getEntityId());
        Arrays.asList(pks).subList(0, multi ? pks.length : Math.min(1, pks.length)).forEach(pk -> selectedPks.add(ORM.toPk(type, pk)));
    }

    /** Host side: the user opens the bill of a row; the list plugins may change the parameter (beforeShowBill). */
    public IFormView showBill(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(pk);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getService(ListViewPluginProxy.class).fireBeforeShowBill(new BeforeShowBillFormEvent(this, bill));
        showForm(bill);
        return getView(bill.getPageId());
    }

    /** Filters the view adds to the list's query (none here; a tree list adds its node's). */
    public List<QFilter> getViewFilters() {
        return new ArrayList<>();
    }

    @Override
    protected boolean hasSelectedData() {
        return !selectedPks.isEmpty();
    }

    /** The main organisations of the ticked rows, each once. */
    @Override
    public List<Long> getSelectedMainOrgIds() {
        List<Long> ids = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(getBillFormId());
        String mainOrg = type.getMainOrg();
        if (mainOrg == null || selectedPks.isEmpty()) {
            return ids;
        }
        for (DynamicObject row : BusinessDataServiceHelper.load(selectedPks.toArray(), type)) {
            DynamicObject org = row.getDynamicObject(mainOrg);
            if (org != null && !ids.contains((Long) org.getPkValue())) {
                ids.add((Long) org.getPkValue());
            }
        }
        return ids;
    }
}
