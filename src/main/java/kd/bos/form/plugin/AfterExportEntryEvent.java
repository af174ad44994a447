package kd.bos.form.plugin;

import java.io.File;
import java.util.EventObject;

import kd.bos.entity.MainEntityType;

/**
 * Raised to an entry-export plugin once the entry rows are written to a file: it may rename the export or replace the
 * file before the upload.
 */
public class AfterExportEntryEvent extends EventObject {

    private String fileName;
    private File file;

    public AfterExportEntryEvent(MainEntityType mainEntityType, String fileName) {
        super(mainEntityType);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
