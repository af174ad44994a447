// Stand-in for the platform: what a list column needs to know of the list (unreadable and black-listed fields).
package kd.bos.list;

import java.util.List;
import java.util.Set;

public class ListColumnContext {
    private final Set<String> canNotReadFields;
    private final List<String> blackFields;

    public ListColumnContext(Set<String> canNotReadFields, List<String> blackFields, boolean singleOrgMode) {
        this.canNotReadFields = canNotReadFields;
        this.blackFields = blackFields;
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public List<String> getBlackFields() {
        return blackFields;
    }
}
