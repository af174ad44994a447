// Stand-in for the platform: a base data reference.
package kd.bos.entity.property;

public class BasedataProp extends ReferenceProp implements IBasedataField {
}
