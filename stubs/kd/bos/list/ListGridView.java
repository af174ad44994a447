// Stand-in for the platform: the grid of a bill list (its columns are its items); whether rows show check boxes is not
// kept.
package kd.bos.list;

import kd.bos.form.container.Container;

public class ListGridView extends Container {
    public void setShowSelCheckbox(boolean showSelCheckbox) {
    }
}
