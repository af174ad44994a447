// Stand-in for the platform: a master base data field.
package kd.bos.entity.property;

public class MasterBasedataProp extends BasedataProp {
}
