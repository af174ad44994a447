package kd.bos.mvc.export.dataconvert;

/**
 * A value on its way to an export cell, with whether the privacy rules or a plugin's rule masked it.
 */
public class DesensitiveResult {

    private Object value;
    private boolean sensitive;
    private boolean pluginSensitive;

    public DesensitiveResult(Object value, boolean sensitive) {
        this.value = value;
        this.sensitive = sensitive;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isSensitive() {
        return sensitive;
    }

    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    public boolean isPluginSensitive() {
        return pluginSensitive;
    }

    public void setPluginSensitive(boolean pluginSensitive) {
        this.pluginSensitive = pluginSensitive;
    }
}
