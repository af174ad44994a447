// Stand-in for the platform: a date and time field (time zone region type, related organisation field).
package kd.bos.entity.property;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class DateTimeProp extends FieldProp {
    private int regionType;
    private String relateOrg;

    public DateTimeProp() {
        super(Date.class);
    }

    public int getRegionType() {
        return regionType;
    }

    public void setRegionType(int regionType) {
        this.regionType = regionType;
    }

    /** The value as text: yyyy-MM-dd HH:mm:ss (yyyy-MM-dd for a date field). */
    public String format(DynamicObject row, Date value) {
        return new SimpleDateFormat(this instanceof DateProp ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(value);
    }

    public String getRelateOrg() {
        return relateOrg;
    }

    public void setRelateOrg(String relateOrg) {
        this.relateOrg = relateOrg;
    }
}
