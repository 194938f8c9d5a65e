// Stand-in for the platform's kd.bos.orm.query.QCP (comparison operator constants of QFilter).
package kd.bos.orm.query;

/** Comparison operators. */
public class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String large_than = ">";
    public static final String less_than = "<";
    public static final String large_equals = ">=";
    public static final String less_equals = "<=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String like = "like";
}
