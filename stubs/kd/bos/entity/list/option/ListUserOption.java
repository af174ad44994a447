// Stand-in for the platform: a user's options of a list (hide the sequence column, show zeros, export all rows
// when none is ticked); the runner sets them from the world file's list form.
package kd.bos.entity.list.option;

public class ListUserOption {
    private boolean hideSeq;
    private boolean showZero;
    private boolean defaultExportListAll;

    public boolean isHideSeq() {
        return hideSeq;
    }

    public void setHideSeq(boolean hideSeq) {
        this.hideSeq = hideSeq;
    }

    public boolean isShowZero() {
        return showZero;
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }

    public boolean isDefaultExportListAll() {
        return defaultExportListAll;
    }

    public void setDefaultExportListAll(boolean defaultExportListAll) {
        this.defaultExportListAll = defaultExportListAll;
    }
}
