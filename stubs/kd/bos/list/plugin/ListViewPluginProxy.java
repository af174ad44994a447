// Stand-in for the platform: the plugin proxy of a bill list view.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeQueryOfExportEvent;

public class ListViewPluginProxy extends AbstractListViewPluginProxy {

    public void fireBeforeQueryOfExport(BeforeQueryOfExportEvent e) {
        fireList(p -> p.beforeQueryOfExport(e));
    }
}
