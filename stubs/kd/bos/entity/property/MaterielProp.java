// Stand-in for the platform: a material field.
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
