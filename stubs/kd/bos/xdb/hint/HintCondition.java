// Stand-in for the platform: a sharding hint condition; the single H2 database has no shards.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {
    public HintCondition(String field, FilterType type, Object value) {
    }
}
