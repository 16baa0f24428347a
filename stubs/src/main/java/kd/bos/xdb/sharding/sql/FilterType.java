/*
 * Stand-in for the host platform's sharding hint compare types.
 */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    in_range, eq, ge, le
}
