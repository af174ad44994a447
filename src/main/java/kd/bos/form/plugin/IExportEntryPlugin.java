package kd.bos.form.plugin;

/**
 * Hooks of an entry-grid export.
 */
public interface IExportEntryPlugin {

    default void afterExportEntry(AfterExportEntryEvent e) {
    }
}
