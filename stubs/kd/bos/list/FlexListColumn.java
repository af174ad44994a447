// Stand-in for the platform: a column of a flex field; expanded, it shows one column per dimension (the world
// format builds none).
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class FlexListColumn extends ListColumn {
    private boolean expand;

    public boolean isExpand() {
        return expand;
    }

    /** The client column of the dimensions; no dimension columns are known to the stand-in. */
    public Map<String, Object> createColumn(MainEntityType entityType) {
        return new HashMap<>();
    }
}
