// Stand-in for the platform: a time field (seconds of the day).
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
    public TimeProp() {
        super(Integer.class);
    }
}
