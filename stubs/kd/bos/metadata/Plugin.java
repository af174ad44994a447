// Stand-in for the platform: a plugin bound in metadata (class name, enabled, type: 4 = script).
package kd.bos.metadata;

public class Plugin {
    private String className;
    private boolean enabled;
    private int type;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
