package kd.bos.form.plugin;

import java.io.File;
import java.util.EventObject;

import kd.bos.entity.MainEntityType;

/**
 * 单据体导出文件生成后的事件：源为单据的实体类型，携带文件名（不含后缀）与已写好的文件
 */
public class AfterExportEntryEvent extends EventObject {

    private String fileName;

    private File file;

    public AfterExportEntryEvent(MainEntityType entityType, String fileName) {
        super(entityType);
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
