// Stand-in for the platform: the type of a referenced bill as a reference loads it (the world format builds none).
package kd.bos.entity;

public class RefEntityType extends BillEntityType {
    public RefEntityType(String name) {
        super(name);
    }
}
