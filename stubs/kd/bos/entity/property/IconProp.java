// Stand-in for the platform: an icon field.
package kd.bos.entity.property;

public class IconProp extends TextProp {
}
