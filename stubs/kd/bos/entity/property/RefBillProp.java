// Stand-in for the platform: a reference to a bill (not base data).
package kd.bos.entity.property;

public class RefBillProp extends ReferenceProp {
}
