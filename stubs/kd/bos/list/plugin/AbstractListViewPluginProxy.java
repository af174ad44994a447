// Stand-in for the platform: the plugins of a list view; fires the export events on those that are list plugins.
package kd.bos.list.plugin;

import java.util.function.Consumer;

import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.plugin.FormViewPluginProxy;

public abstract class AbstractListViewPluginProxy extends FormViewPluginProxy {

    protected void fireList(Consumer<IListPlugin> event) {
        fire(p -> {
            if (p instanceof IListPlugin) {
                event.accept((IListPlugin) p);
            }
        });
    }

    public void fireBeforeExportFile(ExportFileEvent e) {
        fireList(p -> p.beforeExportFile(e));
    }

    public void fireAfterExportFile(ExportFileEvent e) {
        fireList(p -> p.afterExportFile(e));
    }

    public void fireBeforeDesensitive(SensitiveArgs e) {
        fireList(p -> p.beforeDesensitive(e));
    }

    public void fireAfterQueryOfExport(AfterQueryOfExportEvent e) {
        fireList(p -> p.afterQueryOfExport(e));
    }
}
