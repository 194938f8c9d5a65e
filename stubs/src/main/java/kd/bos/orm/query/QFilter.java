// Stand-in for the platform's kd.bos.orm.query.QFilter (a mutable query condition: property, operator, value, and/or nests).
package kd.bos.orm.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.FieldMeta;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A condition "property op value"; and()/or() append to this filter (it changes) and return it. Nests are
 * combined left to right. Evaluated in Java on store rows with value coercion (booleans vs '1'/"1"/0, chars,
 * numbers of any type, dates). A comparison with null is false.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    /** Constant filter (1=1 / 1!=1), else null. */
    private final Boolean constant;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    private QFilter(String property, String cp, Object value, Boolean constant) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
        this.constant = constant;
    }

    public String getProperty() {
        return property;
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new Object[]{"and", f});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new Object[]{"or", f});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Evaluates the filter; the resolver gives the values of a property path (several: any one may match). */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean r = constant != null ? constant : leaf(resolver.apply(property));
        for (Object[] n : nests) {
            if ("and".equals(n[0])) {
                r = r && ((QFilter) n[1]).test(resolver);
            } else {
                r = r || ((QFilter) n[1]).test(resolver);
            }
        }
        return r;
    }

    private boolean leaf(List<Object> xs) {
        if (xs == null || xs.isEmpty()) {
            xs = Collections.singletonList(null);
        }
        for (Object x : xs) {
            if (match(x)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(Object x) {
        if ("in".equals(cp) || "not in".equals(cp)) {
            return x != null && in(x) == "in".equals(cp);
        }
        if (x == null) {
            return value == null && "=".equals(cp);
        }
        if (value == null) {
            return "!=".equals(cp);
        }
        if ("like".equals(cp)) {
            return like(String.valueOf(x), String.valueOf(value));
        }
        int c = compare(x, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
                return c != 0;
            case ">":
                return c > 0;
            case "<":
                return c < 0;
            case ">=":
                return c >= 0;
            case "<=":
                return c <= 0;
            // An operator outside this list, such as the platform's ftlike, throws here whenever
            // the stored value and the filter value are both non-null.
            default:
                throw new IllegalArgumentException("unsupported QFilter operator: " + cp);
        }
    }

    private boolean in(Object x) {
        Collection<?> vs;
        if (value instanceof Collection) {
            vs = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            vs = Arrays.asList((Object[]) value);
        } else {
            vs = Collections.singletonList(value);
        }
        for (Object v : vs) {
            if (v != null && compare(x, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    /** Compares a stored value with a filter value, coercing the filter value to the stored value's kind. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object x, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (x instanceof Boolean) {
            Object b = FieldMeta.coerce("boolean", v instanceof Character ? v.toString() : v);
            return Boolean.compare((Boolean) x, Boolean.TRUE.equals(b));
        }
        if (x instanceof Number) {
            Object d = FieldMeta.coerce("decimal", v instanceof Character ? v.toString() : v);
            if (d instanceof BigDecimal) {
                return ((BigDecimal) FieldMeta.coerce("decimal", x)).compareTo((BigDecimal) d);
            }
            return String.valueOf(x).compareTo(String.valueOf(v));
        }
        if (x instanceof Date) {
            Object d = FieldMeta.coerce("date", v);
            if (d instanceof Date) {
                return ((Date) x).compareTo((Date) d);
            }
        }
        if (x instanceof String) {
            return ((String) x).compareTo((String) FieldMeta.coerce("string", v));
        }
        if (x instanceof Comparable && x.getClass().isInstance(v)) {
            return ((Comparable) x).compareTo(v);
        }
        return String.valueOf(x).compareTo(String.valueOf(v));
    }

    private static final Pattern TERM = Pattern.compile(
            "^\\s*(.+?)\\s*(>=|<=|!=|=)\\s*(.*?)\\s*$");

    /** Parses "a = ? and b >= 'x'" or "1=1": terms joined by and, ? bound to params in order. */
    public static QFilter of(String expr, Object... params) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < expr.length(); i++) {
            char ch = expr.charAt(i);
            if (ch == '\'') {
                quoted = !quoted;
            }
            if (!quoted) {
                Matcher m = Pattern.compile("^\\sand\\s").matcher(expr.substring(i));
                if (m.find()) {
                    parts.add(cur.toString());
                    cur.setLength(0);
                    i += m.end() - 1;
                    continue;
                }
            }
            cur.append(ch);
        }
        parts.add(cur.toString());
        int[] next = {0};
        QFilter root = term(parts.get(0), params, next);
        for (int i = 1; i < parts.size(); i++) {
            root.and(term(parts.get(i), params, next));
        }
        return root;
    }

    private static QFilter term(String text, Object[] params, int[] next) {
        Matcher m = TERM.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported QFilter expression: " + text);
        }
        String lhs = m.group(1).trim();
        String op = m.group(2);
        Object v = literal(m.group(3).trim(), params, next);
        if (lhs.matches("\\d+")) {
            Object l = literal(lhs, params, next);
            return new QFilter(null, op, v, new QFilter("x", op, v).match(l));
        }
        return new QFilter(lhs, op, v);
    }

    /** ?, a quoted string or an integer. */
    private static Object literal(String s, Object[] params, int[] next) {
        if ("?".equals(s)) {
            return params[next[0]++];
        }
        if (s.startsWith("'")) {
            return s.substring(1, s.length() - 1);
        }
        return Long.valueOf(s);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (constant != null) {
            sb.append(constant ? "1 = 1" : "1 != 1");
        } else {
            Object v = value instanceof Object[] ? Arrays.toString((Object[]) value) : value;
            sb.append(property).append(' ').append(cp).append(cp.endsWith("null") ? "" : " " + v);
        }
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
