// Stand-in for the platform: a form's metadata (caption, entity, plugin class names, controls by key with their type and options).
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private final String entityTypeId;
    private final LocaleString caption;
    private final List<String> plugins;
    private final Map<String, String> controls;
    private final Map<String, Map<String, Object>> controlOptions;

    public FormConfig(String entityTypeId, LocaleString caption, List<String> plugins, Map<String, String> controls,
            Map<String, Map<String, Object>> controlOptions) {
        this.entityTypeId = entityTypeId;
        this.caption = caption;
        this.plugins = plugins;
        this.controls = controls;
        this.controlOptions = controlOptions;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public Map<String, String> getControls() {
        return controls;
    }

    /** A control's options by control key (set through the control's setters). */
    public Map<String, Map<String, Object>> getControlOptions() {
        return controlOptions;
    }
}
