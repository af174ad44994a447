package kd.bos.form.events;

import java.io.File;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;

/**
 * Raised to list plugins around the export file: before it is written a plugin may rename it or add header captions
 * (field key to caption); after it is written a plugin may replace the file.
 */
public class ExportFileEvent extends EventObject {

    private final MainEntityType mainEntityType;
    private String fileName;
    private File file;
    private final Map<String, String> customHeaderMap = new LinkedHashMap<>();

    public ExportFileEvent(IFormView view, MainEntityType mainEntityType, String fileName) {
        super(view);
        this.mainEntityType = mainEntityType;
        this.fileName = fileName;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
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

    public Map<String, String> getCustomHeaderMap() {
        return customHeaderMap;
    }
}
