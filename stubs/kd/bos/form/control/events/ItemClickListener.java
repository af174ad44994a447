// Stand-in for the platform: listens to item clicks (toolbar buttons, menu items) on a control.
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void itemClick(ItemClickEvent evt) {
    }
}
