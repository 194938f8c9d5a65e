// Stand-in for the expression language of the platform's data engines (kd.bos.algo / kd.bos.algox):
// one parser and evaluator for filter, select, addField, orderBy, executeSql and join selects
// (in-memory engine for running this module outside the platform).
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A parsed expression bound to a RowMeta. Supported: {@code = == != <> > <}, {@code [not] in (..)},
 * {@code is [not] null}, {@code != null} (IS NOT NULL), {@code and or not !}, {@code + - * /},
 * unary minus, parentheses, {@code case when .. then .. [else ..] end}, {@code concat(..)}, the aggregate
 * {@code sum} (executeSql), literals {@code 1 1L 1.5 1E+3 'x' true false null}. Names may contain dots
 * and match case-insensitively. Comparisons with null give null (three-valued logic); a filter keeps TRUE only.
 */
public final class Expr implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Parse modes: plain expression, select item with optional alias, orderBy item with optional asc/desc. */
    public static final int PLAIN = 0;
    public static final int ITEM = 1;
    public static final int ORDER = 2;

    private final N root;
    private final String name;
    private final boolean desc;

    public Expr(String text, RowMeta meta) {
        this(text, meta, PLAIN);
    }

    public Expr(String text, RowMeta meta, int mode) {
        P p = new P(text, meta);
        root = p.expr();
        String alias = null;
        boolean d = false;
        if (mode == ITEM) {
            if (p.acceptKw("as")) {
                alias = p.ident();
            } else if (p.peek().k == ID) {
                alias = p.ident();
            }
        } else if (mode == ORDER) {
            if (p.acceptKw("desc")) {
                d = true;
            } else {
                p.acceptKw("asc");
            }
        }
        if (p.peek().k != EOF) {
            throw p.err("unexpected '" + p.peek().s + "'");
        }
        name = alias != null ? alias : root instanceof Col ? ((Col) root).text : text.trim();
        desc = d;
    }

    public Object eval(Object[] row) {
        return root.ev(row);
    }

    /** True only when the expression evaluates to TRUE (null and FALSE reject). */
    public boolean test(Object[] row) {
        return Boolean.TRUE.equals(truth(root.ev(row)));
    }

    public DataType getType() {
        return root.type;
    }

    /** The alias, or the column name as written, or the text. */
    public String getName() {
        return name;
    }

    public boolean isDesc() {
        return desc;
    }

    /** Index of the column when the expression is a plain column reference, else -1. */
    public int columnIndex() {
        return root instanceof Col ? ((Col) root).i : -1;
    }

    /** Lower-case aggregate name (sum) when the expression is an aggregate call, else null. */
    public String aggName() {
        return root instanceof Fn && !"concat".equals(((Fn) root).f) ? ((Fn) root).f : null;
    }

    /** Value of the aggregate's argument on a row. */
    public Object aggArg(Object[] row) {
        return ((Fn) root).args.get(0).ev(row);
    }

    // ------------------------------------------------------------------ splitting of lists

    /** Splits on commas outside quotes and parentheses; trims and drops empty items. */
    public static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean q = false;
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ',';
            if (q) {
                q = c != '\'';
            } else if (c == '\'') {
                q = true;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String item = s.substring(start, Math.min(i, s.length())).trim();
                if (!item.isEmpty()) {
                    out.add(item);
                }
                start = i + 1;
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ lexer

    private static final int NUM = 1;
    private static final int STR = 2;
    private static final int ID = 3;
    private static final int OP = 4;
    private static final int EOF = 5;

    private static final class Tok {
        final int k;
        final String s;
        final Object v;

        Tok(int k, String s, Object v) {
            this.k = k;
            this.s = s;
            this.v = v;
        }
    }

    private static List<Tok> lex(String s) {
        List<Tok> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder b = new StringBuilder();
                i++;
                while (i < n && !(s.charAt(i) == '\'' && (i + 1 >= n || s.charAt(i + 1) != '\''))) {
                    if (s.charAt(i) == '\'') {
                        i++;
                    }
                    b.append(s.charAt(i++));
                }
                i++;
                out.add(new Tok(STR, b.toString(), b.toString()));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
                int j = i;
                boolean dec = false;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    dec |= s.charAt(j) == '.';
                    j++;
                }
                if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E') && j + 1 < n
                        && (Character.isDigit(s.charAt(j + 1)) || "+-".indexOf(s.charAt(j + 1)) >= 0)) {
                    dec = true;
                    j += 2;
                    while (j < n && Character.isDigit(s.charAt(j))) {
                        j++;
                    }
                }
                String t = s.substring(i, j);
                Object v;
                if (j < n && (s.charAt(j) == 'L' || s.charAt(j) == 'l') && !dec) {
                    v = Long.parseLong(t);
                    j++;
                } else if (dec) {
                    v = new BigDecimal(t);
                } else {
                    long l = Long.parseLong(t);
                    v = l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
                }
                out.add(new Tok(NUM, t, v));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_.$".indexOf(s.charAt(j)) >= 0)) {
                    j++;
                }
                out.add(new Tok(ID, s.substring(i, j), null));
                i = j;
            } else {
                String two = i + 1 < n ? s.substring(i, i + 2) : "";
                if (Arrays.asList("==", "!=", "<>").contains(two)) {
                    out.add(new Tok(OP, two, null));
                    i += 2;
                } else if ("=<>+-*/(),!".indexOf(c) >= 0) {
                    out.add(new Tok(OP, String.valueOf(c), null));
                    i++;
                } else {
                    throw new AlgoException("Unexpected character '" + c + "' in expression: " + s);
                }
            }
        }
        out.add(new Tok(EOF, "<end>", null));
        return out;
    }

    // ------------------------------------------------------------------ parser

    private static final List<String> CMP = Arrays.asList("=", "==", "!=", "<>", ">", "<");

    private static final class P {
        final String src;
        final List<Tok> t;
        final RowMeta meta;
        int i;

        P(String src, RowMeta meta) {
            this.src = src;
            this.t = lex(src);
            this.meta = meta;
        }

        AlgoException err(String msg) {
            return new AlgoException("Expression error (" + msg + ") in: " + src);
        }

        Tok peek() {
            return t.get(i);
        }

        boolean acceptKw(String k) {
            Tok x = peek();
            if (x.k == ID && x.s.equalsIgnoreCase(k)) {
                i++;
                return true;
            }
            return false;
        }

        boolean acceptOp(String o) {
            Tok x = peek();
            if (x.k == OP && x.s.equals(o)) {
                i++;
                return true;
            }
            return false;
        }

        void expectOp(String o) {
            if (!acceptOp(o)) {
                throw err("'" + o + "' expected");
            }
        }

        String ident() {
            Tok x = peek();
            if (x.k != ID) {
                throw err("name expected");
            }
            i++;
            return x.s;
        }

        N expr() {
            N a = and();
            while (acceptKw("or")) {
                a = new Logic(false, a, and());
            }
            return a;
        }

        N and() {
            N a = not();
            while (acceptKw("and")) {
                a = new Logic(true, a, not());
            }
            return a;
        }

        N not() {
            if (acceptKw("not") || acceptOp("!")) {
                return new Not(not());
            }
            return cmp();
        }

        N cmp() {
            N a = add();
            Tok x = peek();
            if (x.k == OP && CMP.contains(x.s)) {
                i++;
                N b = add();
                if (b instanceof Lit && ((Lit) b).v == null) {
                    return new IsNull(a, "!=".equals(x.s) || "<>".equals(x.s));
                }
                return new Cmp(x.s, a, b);
            }
            int save = i;
            boolean neg = acceptKw("not");
            if (acceptKw("in")) {
                expectOp("(");
                List<N> l = new ArrayList<>();
                if (!acceptOp(")")) {
                    do {
                        l.add(expr());
                    } while (acceptOp(","));
                    expectOp(")");
                }
                return new In(a, l, neg);
            }
            i = save;
            if (acceptKw("is")) {
                boolean n = acceptKw("not");
                if (!acceptKw("null")) {
                    throw err("null expected after is");
                }
                return new IsNull(a, n);
            }
            return a;
        }

        N add() {
            N a = mul();
            for (;;) {
                if (acceptOp("+")) {
                    a = new Arith('+', a, mul());
                } else if (acceptOp("-")) {
                    a = new Arith('-', a, mul());
                } else {
                    return a;
                }
            }
        }

        N mul() {
            N a = unary();
            for (;;) {
                if (acceptOp("*")) {
                    a = new Arith('*', a, unary());
                } else if (acceptOp("/")) {
                    a = new Arith('/', a, unary());
                } else {
                    return a;
                }
            }
        }

        N unary() {
            if (acceptOp("-")) {
                N a = unary();
                return a instanceof Lit && ((Lit) a).v instanceof Number ? new Lit(neg(((Lit) a).v)) : new Neg(a);
            }
            return primary();
        }

        N primary() {
            Tok x = t.get(i++);
            if (x.k == NUM || x.k == STR) {
                return new Lit(x.v);
            }
            if (x.k == OP && "(".equals(x.s)) {
                N e = expr();
                expectOp(")");
                return e;
            }
            if (x.k != ID) {
                throw err("unexpected '" + x.s + "'");
            }
            String low = x.s.toLowerCase();
            if ("null".equals(low)) {
                return new Lit(null);
            }
            if ("true".equals(low) || "false".equals(low)) {
                return new Lit(Boolean.valueOf(low));
            }
            if ("case".equals(low)) {
                Case c = new Case();
                while (acceptKw("when")) {
                    c.conds.add(expr());
                    if (!acceptKw("then")) {
                        throw err("then expected");
                    }
                    c.vals.add(expr());
                }
                if (acceptKw("else")) {
                    c.els = expr();
                }
                if (!acceptKw("end")) {
                    throw err("end expected");
                }
                c.type = DataType.NullType;
                for (N v : c.vals) {
                    c.type = combine(c.type, v.type);
                }
                if (c.els != null) {
                    c.type = combine(c.type, c.els.type);
                }
                return c;
            }
            if (acceptOp("(")) {
                if (!"concat".equals(low) && !"sum".equals(low)) {
                    throw err("unsupported function " + x.s);
                }
                List<N> args = new ArrayList<>();
                if (!acceptOp(")")) {
                    do {
                        args.add(expr());
                    } while (acceptOp(","));
                    expectOp(")");
                }
                if (args.isEmpty()) {
                    throw err("argument expected for " + x.s);
                }
                return new Fn(low, args);
            }
            int idx = meta.getFieldIndex(x.s, false);
            if (idx < 0) {
                throw err("unknown field '" + x.s + "', fields " + Arrays.toString(meta.getFieldNames()));
            }
            return new Col(idx, x.s, meta.getField(idx).getDataType());
        }
    }

    // ------------------------------------------------------------------ nodes

    private abstract static class N implements Serializable {
        private static final long serialVersionUID = 1L;
        DataType type = DataType.BooleanType;

        abstract Object ev(Object[] r);
    }

    private static final class Lit extends N {
        private static final long serialVersionUID = 1L;
        final Object v;

        Lit(Object v) {
            this.v = v;
            this.type = DataType.of(v);
        }

        Object ev(Object[] r) {
            return v;
        }
    }

    private static final class Col extends N {
        private static final long serialVersionUID = 1L;
        final int i;
        final String text;

        Col(int i, String text, DataType type) {
            this.i = i;
            this.text = text;
            this.type = type;
        }

        Object ev(Object[] r) {
            return r[i];
        }
    }

    private static final class Neg extends N {
        private static final long serialVersionUID = 1L;
        final N a;

        Neg(N a) {
            this.a = a;
            this.type = a.type;
        }

        Object ev(Object[] r) {
            return neg(a.ev(r));
        }
    }

    private static final class Not extends N {
        private static final long serialVersionUID = 1L;
        final N a;

        Not(N a) {
            this.a = a;
        }

        Object ev(Object[] r) {
            Boolean b = truth(a.ev(r));
            return b == null ? null : !b;
        }
    }

    private static final class Logic extends N {
        private static final long serialVersionUID = 1L;
        final boolean and;
        final N a;
        final N b;

        Logic(boolean and, N a, N b) {
            this.and = and;
            this.a = a;
            this.b = b;
        }

        Object ev(Object[] r) {
            Boolean x = truth(a.ev(r));
            if (x != null && x != and) {
                return x;
            }
            Boolean y = truth(b.ev(r));
            if (y != null && y != and) {
                return y;
            }
            return x == null || y == null ? null : and;
        }
    }

    private static final class Cmp extends N {
        private static final long serialVersionUID = 1L;
        final String op;
        final N a;
        final N b;

        Cmp(String op, N a, N b) {
            this.op = op;
            this.a = a;
            this.b = b;
        }

        Object ev(Object[] r) {
            Object x = a.ev(r);
            Object y = b.ev(r);
            if (x == null || y == null) {
                return null;
            }
            int c = compare(x, y);
            switch (op) {
                case ">":
                    return c > 0;
                case "<":
                    return c < 0;
                case "!=":
                case "<>":
                    return c != 0;
                default:
                    return c == 0;
            }
        }
    }

    private static final class In extends N {
        private static final long serialVersionUID = 1L;
        final N a;
        final List<N> list;
        final boolean not;

        In(N a, List<N> list, boolean not) {
            this.a = a;
            this.list = list;
            this.not = not;
        }

        Object ev(Object[] r) {
            Object x = a.ev(r);
            if (x == null) {
                return null;
            }
            for (N n : list) {
                Object y = n.ev(r);
                if (y != null && compare(x, y) == 0) {
                    return !not;
                }
            }
            return not;
        }
    }

    private static final class IsNull extends N {
        private static final long serialVersionUID = 1L;
        final N a;
        final boolean not;

        IsNull(N a, boolean not) {
            this.a = a;
            this.not = not;
        }

        Object ev(Object[] r) {
            return (a.ev(r) == null) != not;
        }
    }

    private static final class Arith extends N {
        private static final long serialVersionUID = 1L;
        final char op;
        final N a;
        final N b;

        Arith(char op, N a, N b) {
            this.op = op;
            this.a = a;
            this.b = b;
            DataType x = a.type;
            DataType y = b.type;
            if (op == '+' && (x == DataType.StringType || y == DataType.StringType)) {
                type = DataType.StringType;
            } else if (x == DataType.NullType || y == DataType.NullType) {
                type = x == DataType.NullType ? y : x;
            } else if (integral(x) && integral(y)) {
                type = x == DataType.LongType || y == DataType.LongType ? DataType.LongType : DataType.IntegerType;
            } else if (x == DataType.DoubleType && y == DataType.DoubleType) {
                type = DataType.DoubleType;
            } else {
                type = DataType.BigDecimalType;
            }
        }

        Object ev(Object[] r) {
            return arith(op, a.ev(r), b.ev(r));
        }
    }

    private static final class Case extends N {
        private static final long serialVersionUID = 1L;
        final List<N> conds = new ArrayList<>();
        final List<N> vals = new ArrayList<>();
        N els;

        Object ev(Object[] r) {
            for (int k = 0; k < conds.size(); k++) {
                if (Boolean.TRUE.equals(truth(conds.get(k).ev(r)))) {
                    return type.convert(vals.get(k).ev(r));
                }
            }
            return els == null ? null : type.convert(els.ev(r));
        }
    }

    private static final class Fn extends N {
        private static final long serialVersionUID = 1L;
        final String f;
        final List<N> args;

        Fn(String f, List<N> args) {
            this.f = f;
            this.args = args;
            DataType at = args.get(0).type;
            if ("concat".equals(f)) {
                type = DataType.StringType;
            } else {
                type = at == DataType.NullType ? DataType.BigDecimalType : at;
            }
        }

        Object ev(Object[] r) {
            if ("concat".equals(f)) {
                StringBuilder b = new StringBuilder();
                for (N a : args) {
                    Object v = a.ev(r);
                    b.append(v == null ? "" : toStr(v));
                }
                return b.toString();
            }
            return args.get(0).ev(r);
        }
    }

    // ------------------------------------------------------------------ value helpers

    private static boolean integral(DataType t) {
        return t == DataType.LongType || t == DataType.IntegerType;
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    /** Common type of two branches (CASE): numbers widen to Long or BigDecimal, null adopts the other. */
    public static DataType combine(DataType a, DataType b) {
        if (a == DataType.NullType || a.equals(b)) {
            return b;
        }
        if (b == DataType.NullType) {
            return a;
        }
        if (a.isNumeric() && b.isNumeric()) {
            return integral(a) && integral(b) ? DataType.LongType : DataType.BigDecimalType;
        }
        if (a == DataType.StringType || b == DataType.StringType) {
            return DataType.StringType;
        }
        return a;
    }

    /** Truth value: Boolean as is, numbers non-zero, strings "true"/"1"; null stays null. */
    public static Boolean truth(Object v) {
        return v == null || v instanceof Boolean ? (Boolean) v : toBool(v);
    }

    static Object neg(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Integer) {
            return -(Integer) v;
        }
        if (v instanceof Long) {
            return -(Long) v;
        }
        if (v instanceof Double) {
            return -(Double) v;
        }
        return toBigDecimal(v).negate();
    }

    /** Arithmetic on two values; null in, null out; division by zero gives null. */
    public static Object arith(char op, Object x, Object y) {
        if (x == null || y == null) {
            return null;
        }
        if (op == '+' && (x instanceof String || y instanceof String)) {
            return toStr(x) + toStr(y);
        }
        if (integral(x) && integral(y)) {
            long p = ((Number) x).longValue();
            long q = ((Number) y).longValue();
            long r;
            switch (op) {
                case '+':
                    r = p + q;
                    break;
                case '-':
                    r = p - q;
                    break;
                case '*':
                    r = p * q;
                    break;
                default:
                    if (q == 0) {
                        return null;
                    }
                    r = p / q;
            }
            boolean asLong = x instanceof Long || y instanceof Long || r != (int) r;
            return asLong ? (Object) r : (Object) (int) r;
        }
        if (x instanceof Double && y instanceof Double) {
            double p = (Double) x;
            double q = (Double) y;
            if (op == '/' && q == 0) {
                return null;
            }
            return op == '+' ? p + q : op == '-' ? p - q : op == '*' ? p * q : p / q;
        }
        BigDecimal p = toBigDecimal(x);
        BigDecimal q = toBigDecimal(y);
        switch (op) {
            case '+':
                return p.add(q);
            case '-':
                return p.subtract(q);
            case '*':
                return p.multiply(q);
            default:
                if (q.signum() == 0) {
                    return null;
                }
                BigDecimal r = p.divide(q, 20, RoundingMode.HALF_UP).stripTrailingZeros();
                return r.scale() < 0 ? r.setScale(0) : r;
        }
    }

    /** Orders two non-null values: numbers by value, booleans, dates, else as text. */
    public static int compare(Object x, Object y) {
        if (x instanceof Number && y instanceof Number) {
            if (integral(x) && integral(y)) {
                return Long.compare(((Number) x).longValue(), ((Number) y).longValue());
            }
            if (x instanceof Double || y instanceof Double || x instanceof Float || y instanceof Float) {
                double a = ((Number) x).doubleValue();
                double b = ((Number) y).doubleValue();
                if (Double.isNaN(a) || Double.isInfinite(a) || Double.isNaN(b) || Double.isInfinite(b)) {
                    return Double.compare(a, b);
                }
            }
            return toBigDecimal(x).compareTo(toBigDecimal(y));
        }
        if (x instanceof Boolean || y instanceof Boolean) {
            return Boolean.compare(toBool(x), toBool(y));
        }
        if (x instanceof Date && y instanceof Date) {
            return ((Date) x).compareTo((Date) y);
        }
        if (x instanceof Number || y instanceof Number) {
            try {
                return toBigDecimal(x).compareTo(toBigDecimal(y));
            } catch (RuntimeException e) {
                return toStr(x).compareTo(toStr(y));
            }
        }
        return toStr(x).compareTo(toStr(y));
    }

    /** Like {@link #compare} with null as the smallest value. */
    public static int compareNullsFirst(Object x, Object y) {
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        return compare(x, y);
    }

    /** A hashable form of a value so that equal numbers of different classes (5, 5L, 5.00) meet. */
    public static Object key(Object v) {
        if (integral(v)) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            if (!(v instanceof BigDecimal) && (Double.isNaN(((Number) v).doubleValue())
                    || Double.isInfinite(((Number) v).doubleValue()))) {
                return v;
            }
            BigDecimal b = toBigDecimal(v).stripTrailingZeros();
            if (b.scale() <= 0) {
                try {
                    return b.longValueExact();
                } catch (ArithmeticException e) {
                    return b;
                }
            }
            return b;
        }
        return v;
    }

    /** Key of several columns of a row. */
    public static List<Object> key(Object[] row, int[] idx) {
        Object[] k = new Object[idx.length];
        for (int i = 0; i < idx.length; i++) {
            k[i] = key(row[idx[i]]);
        }
        return Arrays.asList(k);
    }

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    public static Integer toInteger(Object v) {
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (integral(v)) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public static Boolean toBool(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return compare(v, 0) != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
