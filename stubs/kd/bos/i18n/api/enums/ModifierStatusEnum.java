// Stand-in for the platform: how an extracted file changed since the pipeline's last run.
package kd.bos.i18n.api.enums;

public enum ModifierStatusEnum {
    CHANGED("changed");

    private final String code;

    ModifierStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
