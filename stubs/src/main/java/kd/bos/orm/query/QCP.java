// Stand-in for the platform's kd.bos.orm.query.QCP (comparison operator constants of QFilter).
package kd.bos.orm.query;

/** Comparison operators. */
public class QCP {
    /**
     * The platform's QCP defines further operators, such as in, like and not_equals; this stub has
     * only these three.
     */
    public static final String equals = "=";
    public static final String large_than = ">";
    public static final String less_than = "<";
}
