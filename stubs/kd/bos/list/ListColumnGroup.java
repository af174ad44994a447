// Stand-in for the platform: a group of list columns under one caption.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;

public class ListColumnGroup extends Container {
    private LocaleString name;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** A group shows in lists and lookup lists; its columns decide for themselves. */
    public int getVisible() {
        return 3;
    }
}
