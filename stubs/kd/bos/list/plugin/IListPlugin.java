// Stand-in for the platform: the events a list fires on its plugins (query, opening a bill, export).
package kd.bos.list.plugin;

import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public interface IListPlugin extends IFormPlugin {

    default void setFilter(SetFilterEvent e) {
    }

    default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
    }

    default void beforeShowBill(BeforeShowBillFormEvent e) {
    }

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
