package kd.bos.example.plugin;

import java.util.List;

import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.BeforeExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;

/**
 * An entry export plugin a user would name in a bill page's "plugins": an empty cell of a row is written as "-", and
 * the file's name ends with "_checked".
 */
public class EntryExportCheckPlugin implements IExportEntryPlugin {

    @Override
    public void beforeExportEntry(BeforeExportEntryEvent e) {
        List<Object> row = e.getRowData();
        row.replaceAll(value -> value == null || "".equals(value) ? "-" : value);
    }

    @Override
    public void afterExportEntry(AfterExportEntryEvent e) {
        e.setFileName(e.getFileName() + "_checked");
    }
}
