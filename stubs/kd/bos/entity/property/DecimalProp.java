// Stand-in for the platform: a decimal field with its scale.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private int scale = 10;
    private String controlPropName;
    private boolean zeroShow;

    public DecimalProp() {
        super(java.math.BigDecimal.class);
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /** The field (e.g. a currency) whose precision controls this one. */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
