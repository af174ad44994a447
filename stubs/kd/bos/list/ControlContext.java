// Stand-in for the platform: the data context of a list control (data routes, unreadable and black-listed fields).
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ControlContext {
    private String routeKey;
    private String archiveKey;
    private final Set<String> canNotReadFields = new HashSet<>();
    private final List<String> blackFields = new ArrayList<>();

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getArchiveKey() {
        return archiveKey;
    }

    public void setArchiveKey(String archiveKey) {
        this.archiveKey = archiveKey;
    }

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public List<String> getBlackFields() {
        return blackFields;
    }

    public boolean isSingleOrgMode() {
        return false;
    }
}
