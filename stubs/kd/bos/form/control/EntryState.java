// Stand-in for the platform: what the user did on an entry grid: the page shown (from 1) and the rows selected there.
package kd.bos.form.control;

public class EntryState {

    private int currentPageIndex = 1;
    private int[] selectedRows = new int[0];

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    void select(int page, int[] rows) {
        currentPageIndex = page;
        selectedRows = rows;
    }
}
