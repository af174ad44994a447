// Stand-in for the platform: a list's filter panel opens a base data picker; its custom params go to the picker.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final Map<String, Object> customParams = new HashMap<>();

    public BeforeFilterF7SelectEvent(Object source) {
        super(source);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
