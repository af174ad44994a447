// Stand-in for the platform: a grid control; its state tells whether all rows are ticked.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {

    public static class GridState {
        private boolean selectAllRows;

        public boolean isSelectAllRows() {
            return selectAllRows;
        }

        public void setSelectAllRows(boolean selectAllRows) {
            this.selectAllRows = selectAllRows;
        }
    }
}
