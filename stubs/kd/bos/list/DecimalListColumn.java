// Stand-in for the platform: a list column of a decimal field; zero shows as 0 or blank.
package kd.bos.list;

public class DecimalListColumn extends ListColumn {
    private boolean zeroShow;

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
