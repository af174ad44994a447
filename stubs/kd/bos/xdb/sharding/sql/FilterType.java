// Stand-in for the platform: the kinds of sharding filter.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range
}
