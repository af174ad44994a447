// Stand-in for the platform: the export events a list fires on its plugins.
package kd.bos.list.plugin;

import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.plugin.IFormPlugin;

public interface IListPlugin extends IFormPlugin {

    default void beforeExportFile(ExportFileEvent e) {
    }

    default void afterExportFile(ExportFileEvent e) {
    }

    default void beforeDesensitive(SensitiveArgs e) {
    }

    default void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
    }

    default void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }
}
