// Stand-in for the platform: a picture field (the picture's url).
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
    public PictureProp() {
        super(String.class);
    }
}
