// Stand-in for the platform: a date and time field (time zone region type, related organisation field).
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    private int regionType;
    private String relateOrg;

    public DateTimeProp() {
        super(java.util.Date.class);
    }

    public int getRegionType() {
        return regionType;
    }

    public void setRegionType(int regionType) {
        this.regionType = regionType;
    }

    public String getRelateOrg() {
        return relateOrg;
    }

    public void setRelateOrg(String relateOrg) {
        this.relateOrg = relateOrg;
    }
}
