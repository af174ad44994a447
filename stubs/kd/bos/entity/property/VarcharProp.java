// Stand-in for the platform: a text field stored as varchar.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
}
