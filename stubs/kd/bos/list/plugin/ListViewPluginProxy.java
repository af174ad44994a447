// Stand-in for the platform: the plugin proxy of a bill list view.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;

public class ListViewPluginProxy extends AbstractListViewPluginProxy {

    public void fireSetFilter(SetFilterEvent e) {
        fire(IListPlugin.class, p -> p.setFilter(e));
    }

    public void fireBeforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
        fire(IListPlugin.class, p -> p.beforeCreateListDataProvider(e));
    }

    public void fireBeforeShowBill(BeforeShowBillFormEvent e) {
        fire(IListPlugin.class, p -> p.beforeShowBill(e));
    }

    public void fireBeforeQueryOfExport(BeforeQueryOfExportEvent e) {
        fire(IListPlugin.class, p -> p.beforeQueryOfExport(e));
    }
}
