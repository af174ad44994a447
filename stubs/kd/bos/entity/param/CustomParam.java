// Stand-in for the platform: which custom parameters to read (all when no keys are given).
package kd.bos.entity.param;

import java.util.HashSet;
import java.util.Set;

public class CustomParam {
    private final Set<String> searchKeys = new HashSet<>();

    public CustomParam() {
    }

    public CustomParam(Set<String> searchKeys) {
        this.searchKeys.addAll(searchKeys);
    }

    public Set<String> getSearchKeys() {
        return searchKeys;
    }
}
