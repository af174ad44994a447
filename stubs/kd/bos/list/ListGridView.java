// Stand-in for the platform: the grid of a bill list (its columns are its items); it keeps whether rows show check boxes.
package kd.bos.list;

import kd.bos.form.container.Container;

public class ListGridView extends Container {
    private boolean showSelCheckbox = true;

    public boolean isShowSelCheckbox() {
        return showSelCheckbox;
    }

    public void setShowSelCheckbox(boolean showSelCheckbox) {
        this.showSelCheckbox = showSelCheckbox;
    }
}
