// Stand-in for the platform: the filter panel of a list; the stand-in's lists are not filtered from a panel, so
// binding and refreshing change nothing.
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    public void bindData(Object data) {
    }

    public void refresh() {
    }
}
