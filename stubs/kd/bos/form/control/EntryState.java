// Stand-in for the platform: what the user did on an entry grid: the page shown (from 1), the rows selected there and
// the focused row (its row index in the entry; the model's current row of the entry, whose sub-entries show).
package kd.bos.form.control;

public class EntryState {

    private int currentPageIndex = 1;
    private int[] selectedRows = new int[0];
    private final EntryGrid grid;

    EntryState(EntryGrid grid) {
        this.grid = grid;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setFocusRow(int row) {
        grid.getModel().setEntryCurrentRowIndex(grid.getEntryKey(), row);
    }

    void select(int page, int[] rows) {
        currentPageIndex = page;
        selectedRows = rows;
    }
}
