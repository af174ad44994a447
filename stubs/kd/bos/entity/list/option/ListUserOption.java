// Stand-in for the platform: a user's options of a list (hide the sequence column, show zeros, export all rows
// when none is ticked, which the runner sets).
package kd.bos.entity.list.option;

public class ListUserOption {
    private boolean defaultExportListAll;

    /** Lists of the stand-in show the sequence column. */
    public boolean isHideSeq() {
        return false;
    }

    /** Lists of the stand-in show no trailing zeros. */
    public boolean isShowZero() {
        return false;
    }

    public boolean isDefaultExportListAll() {
        return defaultExportListAll;
    }

    public void setDefaultExportListAll(boolean defaultExportListAll) {
        this.defaultExportListAll = defaultExportListAll;
    }
}
