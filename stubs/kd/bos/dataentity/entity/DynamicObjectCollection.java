// Stand-in for the platform: the rows of an entry or multi-select field (or a query result), typed by their row type.
// An entry loaded page by page holds one page of its rows; fetchEntryRows brings in another.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;
    private List<DynamicObject> entryRows;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        super(rows);
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Host side: the entry is loaded page by page from now on; the collection keeps its first page. */
    public void splitPages(int pageSize) {
        entryRows = new ArrayList<>(this);
        fetchEntryRows(0, pageSize);
    }

    /** Holds the rows start to start + size of an entry loaded page by page (an entry loaded whole holds all already). */
    public void fetchEntryRows(int start, int size) {
        if (entryRows != null) {
            clear();
            addAll(entryRows.subList(Math.min(start, entryRows.size()), Math.min(start + size, entryRows.size())));
        }
    }

    /** The number of rows of the entry, loaded or not. */
    public int getEntryRowCount() {
        return entryRows == null ? size() : entryRows.size();
    }

    /** The row of this row index in the entry, loaded or not. */
    public DynamicObject getEntryRow(int index) {
        return entryRows == null ? get(index) : entryRows.get(index);
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
