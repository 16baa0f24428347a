/*
 * Stand-in for the host platform's sharding hint condition: a column, a compare type and a value.
 * The in-memory store has one shard, so nothing reads it.
 */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String column, FilterType filterType, Object value) {
    }
}
