// Stand-in for the platform: the plugin proxy of a bill list view.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;

public class ListViewPluginProxy extends AbstractListViewPluginProxy {

    public void fireSetFilter(SetFilterEvent e) {
        fireList(p -> p.setFilter(e));
    }

    public void fireBeforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
        fireList(p -> p.beforeCreateListDataProvider(e));
    }

    public void fireBeforeShowBill(BeforeShowBillFormEvent e) {
        fireList(p -> p.beforeShowBill(e));
    }

    public void fireBeforeQueryOfExport(BeforeQueryOfExportEvent e) {
        fireList(p -> p.beforeQueryOfExport(e));
    }
}
