// Stand-in for the platform: the events a tree list fires on its plugins.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;

public interface ITreeListPlugin extends IListPlugin {

    default void initializeTree(EventObject e) {
    }

    default void refreshNode(RefreshNodeEvent e) {
    }

    default void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
