// Stand-in for the platform's kd.bos.xdb.sharding.sql.FilterType (comparison of a sharding hint).
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    ge, le
}
