// Stand-in for the platform: a multi-select combo field (values joined as ,a,b,).
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
