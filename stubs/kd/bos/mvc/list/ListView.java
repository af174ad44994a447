// Stand-in for the platform: the view of a list of a bill form; the host ticks rows on it.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.FormConfig;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.form.FormView;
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

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    protected MainEntityType modelType() {
        return null;
    }

    @Override
    protected FormViewPluginProxy createPluginProxy() {
        return new ListViewPluginProxy();
    }

    /** Opens the list and shows its first page. */
    @Override
    public void open() {
        super.open();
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

    /** Host side: the user ticks these rows. */
    public void select(Object... pks) {
        selectedPks.clear();
        selectedPks.addAll(Arrays.asList(pks));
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
