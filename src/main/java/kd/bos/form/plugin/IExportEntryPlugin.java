package kd.bos.form.plugin;

/**
 * Hooks of an entry-grid export: a plugin named in the bill page's cache ("plugins") sees each row before it is written
 * (and may change it in place) and the file once written (and may rename or replace it).
 */
public interface IExportEntryPlugin {

    default void beforeExportEntry(BeforeExportEntryEvent e) {
    }

    default void afterExportEntry(AfterExportEntryEvent e) {
    }
}
