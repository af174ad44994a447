// Stand-in for the platform: the grid of a sub-entry; it shows the sub-entry rows of the focused row of the parent
// entry's grid (the model's current row of the parent entry).
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
