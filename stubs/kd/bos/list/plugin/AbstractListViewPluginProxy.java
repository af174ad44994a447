// Stand-in for the platform: the plugins of a list view; fires the export events on those that are list plugins.
package kd.bos.list.plugin;

import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.plugin.FormViewPluginProxy;

public abstract class AbstractListViewPluginProxy extends FormViewPluginProxy {

    public void fireBeforeExportFile(ExportFileEvent e) {
        fire(IListPlugin.class, p -> p.beforeExportFile(e));
    }

    public void fireAfterExportFile(ExportFileEvent e) {
        fire(IListPlugin.class, p -> p.afterExportFile(e));
    }

    public void fireBeforeDesensitive(SensitiveArgs e) {
        fire(IListPlugin.class, p -> p.beforeDesensitive(e));
    }

    public void fireAfterQueryOfExport(AfterQueryOfExportEvent e) {
        fire(IListPlugin.class, p -> p.afterQueryOfExport(e));
    }
}
