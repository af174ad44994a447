// Stand-in for the platform: a rich text field.
package kd.bos.entity.property;

public class RichTextProp extends TextProp {
}
