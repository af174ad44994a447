package kd.bos.form.util;

/**
 * The file of an import or export log: the log's primary key and number, and the file's storage path.
 */
public class LogPath {
    private final Object pkId;
    private final String billNo;
    private final String path;

    public LogPath(Object pkId, String billNo, String path) {
        this.pkId = pkId;
        this.billNo = billNo;
        this.path = path;
    }

    public Object getPkId() {
        return pkId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getPath() {
        return path;
    }
}
