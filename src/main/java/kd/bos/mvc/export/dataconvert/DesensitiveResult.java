package kd.bos.mvc.export.dataconvert;

/**
 * A value on its way to an export cell: masked by a field's privacy rule (sensitive) or by an export plugin's rule
 * (plugin sensitive), or left as it was.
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
