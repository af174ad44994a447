// Stand-in for the platform: an administrative division field.
package kd.bos.entity.property;

public class AdminDivisionProp extends TextProp {
}
