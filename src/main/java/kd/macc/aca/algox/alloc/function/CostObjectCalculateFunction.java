/*
 * Evaluates a postfix composite-driver expression for one group of driver rows and emits one row
 * per cost object holding the computed value. reduce buffers the group and keeps a template row
 * per cost object, then walks the tokens with a stack of Operand values. Numbers become scalars.
 * Driver ids are classified by getAllocClass, which is cached per instance with one query per new
 * token, and become scalar sums, per-cost-object maps, or values queried from sca_diycostdriver.
 * Material operands can add cost objects and set submaterial on their templates, so the output set
 * depends on which operands were evaluated. Every emitted row has costdriver 0.
 */
package kd.macc.aca.algox.alloc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;

/**
 * 复合成本动因（成本对象粒度）：按后缀表达式 paramMap "exp" 对一个受益成本中心的动因值做四则运算，
 * 结果为每个成本对象一个值。操作数为成本动因或数字：
 * <ul>
 * <li>成本中心类动因：本组内的合计值（标量，对所有成本对象适用）；</li>
 * <li>成本对象类动因：本组内各成本对象的值；</li>
 * <li>物料组类动因（paramMap "materialGroup"）：自定义动因值按物料组取，组内成本对象取所在物料组的值，
 * 动因“按物料组计算”（paramMap 中以动因 id 为键的 Boolean）为真时按组内成本对象数平均；</li>
 * <li>其他（物料类，paramMap "material"）：自定义动因值按成本对象和耗用物料（paramMap "subMat"/"subAuxpty"）取；</li>
 * <li>数字：常量。</li>
 * </ul>
 * 运算规则同成本中心粒度：加、乘取两边成本对象并集（缺失按 0），减、除只取左边（缺失的减数按 0，缺失或为 0 的除数结果为 0）。
 * 输出行结构与输入（totalDriverDs）相同。
 */
public class CostObjectCalculateFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(CostObjectCalculateFunction.class);
    /**
     * Single-character operator tokens; reduce skips parentheses, because the postfix order
     * already fixes the grouping.
     */
    private static final String OPERATOR = "+-*/()";

    /**
     * Layout of both the input rows and the output rows; every field index is looked up by name
     * from it.
     */
    private final RowMeta rowMeta;
    /**
     * Keys read here are exp, materialGroup, material, subMat, subAuxpty, isConSiAux, matallocLog,
     * orgId, appId, costAccountId and periodId, plus Boolean averaging flags keyed by the driver
     * id string.
     */
    private final Map<String, Object> paramMap;

    /** cache: token → alloc class of the cost driver ("" when the token is no cost driver) */
    private transient Map<String, String> allocClassCache;

    public CostObjectCalculateFunction(RowMeta rowMeta, Map<String, Object> paramMap) {
        this.rowMeta = rowMeta;
        this.paramMap = paramMap;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    /** One operand: a scalar, or per cost object values. */
    private static class Operand {
        BigDecimal scalar;
        Map<Long, BigDecimal> values;

        static Operand scalar(BigDecimal v) {
            Operand o = new Operand();
            o.scalar = v;
            return o;
        }

        static Operand values(Map<Long, BigDecimal> v) {
            Operand o = new Operand();
            o.values = v;
            return o;
        }
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // Without an expression the group produces no rows at all.
        List<String> exp = (List<String>) paramMap.get("exp");
        if (exp == null || exp.isEmpty()) {
            return;
        }
        // The group iterable is buffered because each driver token scans all rows again.
        List<RowX> list = new ArrayList<>(16);
        for (RowX row : rows) {
            list.add(row);
        }
        if (list.isEmpty()) {
            return;
        }
        int idxDriver = rowMeta.getFieldIndex("costdriver");
        int idxCostObject = rowMeta.getFieldIndex("costobject");
        int idxValue = rowMeta.getFieldIndex("value");
        int idxSubMat = rowMeta.getFieldIndex("submaterial");
        // Read from the first row only; it is used for logging and for the cost-center check in
        // getMaterialOperand.
        Long benefCostCenter = list.get(0).getLong(rowMeta.getFieldIndex("benefcostcenter"));
        // cost object → template row (attributes of the output)
        Map<Long, RowX> costObjectRows = new LinkedHashMap<>(16);
        // The first row seen for each cost object becomes its template; rows with a null or zero
        // cost object are left out and never produce an output row of their own.
        for (RowX row : list) {
            Long co = row.getLong(idxCostObject);
            if (co != null && co != 0L && !costObjectRows.containsKey(co)) {
                costObjectRows.put(co, row);
            }
        }
        boolean log = Boolean.TRUE.equals(paramMap.get("matallocLog"));
        Stack<Operand> stack = new Stack<>();
        for (String token : exp) {
            // An operator with fewer than two operands on the stack is dropped, and the stack is
            // left as it was.
            if (OPERATOR.contains(token)) {
                if ("(".equals(token) || ")".equals(token) || stack.size() < 2) {
                    continue;
                }
                // In postfix order the top of the stack is the right operand, so the tokens a b -
                // yield a minus b.
                Operand second = stack.pop();
                Operand first = stack.pop();
                stack.push(calc(first, second, token.charAt(0)));
                continue;
            }
            // Tokens that are not a known driver id get an empty class and become constants; a
            // non-numeric one counts as 0.
            String allocClass = getAllocClass(token);
            Operand op;
            if (allocClass.isEmpty()) {
                op = Operand.scalar(isNumeric(token) ? new BigDecimal(token) : BigDecimal.ZERO);
            } else if (contains("materialGroup", token)) {
                op = getMaterialGroupOperand(Long.valueOf(token), costObjectRows);
            } else if (contains("material", token)) {
                // list.get(0) serves as the template for cost objects that only this operand
                // finds.
                op = getMaterialOperand(Long.valueOf(token), benefCostCenter, costObjectRows, list.get(0));
            } else if ("COSTCENTER".equals(allocClass)) {
                // A cost-center driver collapses to one scalar for all cost objects; for example,
                // rows valued 3 and 5 give 8.
                BigDecimal sum = BigDecimal.ZERO;
                for (RowX row : list) {
                    if (token.equals(String.valueOf(row.getLong(idxDriver)))) {
                        sum = sum.add(nvl(row.getBigDecimal(idxValue)));
                    }
                }
                op = Operand.scalar(sum);
            } else {
                // Other drivers sum per cost object, adding together several rows for the same
                // cost object.
                Map<Long, BigDecimal> values = new LinkedHashMap<>(16);
                for (RowX row : list) {
                    if (token.equals(String.valueOf(row.getLong(idxDriver)))) {
                        Long co = row.getLong(idxCostObject);
                        if (co != null && co != 0L) {
                            values.merge(co, nvl(row.getBigDecimal(idxValue)), BigDecimal::add);
                        }
                    }
                }
                op = Operand.values(values);
            }
            if (log) {
                logger.info("复合成本动因-受益成本中心{}，操作数{}：{}", benefCostCenter, token,
                    op.scalar != null ? op.scalar : op.values);
            }
            stack.push(op);
        }
        // Reached only when every token was a skipped operator.
        if (stack.isEmpty()) {
            return;
        }
        // The top of the stack is the result; any operands left below it are ignored.
        Operand result = stack.pop();
        Map<Long, BigDecimal> values = result.values;
        // A scalar result is copied to every known cost object; if the group has no cost objects,
        // nothing is emitted.
        if (values == null) {
            values = new LinkedHashMap<>(16);
            for (Long co : costObjectRows.keySet()) {
                values.put(co, result.scalar);
            }
        }
        if (log) {
            logger.info("复合成本动因-受益成本中心{}，结果：{}", benefCostCenter, values);
        }
        for (Map.Entry<Long, BigDecimal> entry : values.entrySet()) {
            RowX template = costObjectRows.get(entry.getKey());
            // A key with no template falls back to a copy of the first group row, so the output
            // still carries the group's attributes.
            RowX out = template == null ? list.get(0).copy() : template.copy();
            // The driver column is set to 0 and the cost object and value are overwritten; all
            // other columns come from the template.
            out.set(idxDriver, 0L);
            out.set(idxCostObject, entry.getKey());
            out.set(idxValue, entry.getValue() == null ? BigDecimal.ZERO : entry.getValue());
            // A null submaterial is normalised to 0; a material operand may already have set it to
            // subMat on the template.
            if (out.get(idxSubMat) == null) {
                out.set(idxSubMat, 0L);
            }
            collector.collect(out);
        }
    }

    /**
     * Two scalars give a scalar. Otherwise the keys come from the left operand, plus the right
     * operand's keys for + and *, or whenever the left side is a scalar. For example, {A:6,B:4} -
     * {A:1,C:2} gives {A:5,B:4}, while {A:6} + {C:2} gives {A:6,C:2}. A scalar side applies to
     * every key.
     */
    private static Operand calc(Operand first, Operand second, char op) {
        if (first.scalar != null && second.scalar != null) {
            return Operand.scalar(apply(first.scalar, second.scalar, op));
        }
        Map<Long, BigDecimal> result = new LinkedHashMap<>(16);
        Set<Long> keys = new java.util.LinkedHashSet<>();
        if (first.values != null) {
            keys.addAll(first.values.keySet());
        }
        boolean leftOnly = op == '-' || op == '/';
        if (second.values != null && (!leftOnly || first.values == null)) {
            keys.addAll(second.values.keySet());
        }
        for (Long key : keys) {
            BigDecimal a = first.scalar != null ? first.scalar : first.values.get(key);
            BigDecimal b = second.scalar != null ? second.scalar : second.values.get(key);
            result.put(key, apply(nvl(a), nvl(b), op));
        }
        return Operand.values(result);
    }

    /**
     * Division rounds to 10 decimals, half-up, and a zero divisor yields 0 rather than an
     * ArithmeticException; for example, 1 / 3 gives 0.3333333333.
     */
    private static BigDecimal apply(BigDecimal a, BigDecimal b, char op) {
        switch (op) {
            case '+':
                return a.add(b);
            case '-':
                return a.subtract(b);
            case '*':
                return a.multiply(b);
            case '/':
                return b.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : a.divide(b, 10, RoundingMode.HALF_UP);
            default:
                return a;
        }
    }

    /** Material group driver: each cost object takes the value of its material group. */
    private Operand getMaterialGroupOperand(Long costDriverId, Map<Long, RowX> costObjectRows) {
        // Values are summed per material group across all matching custom-driver entries; a null
        // group counts as group 0.
        Map<Long, BigDecimal> groupValues = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName() + ".materialgroup", "sca_diycostdriver",
            "entryentity.materialgroup materialgroup,entryentity.entryqty value", getDiyFilter(costDriverId).toArray(), null)) {
            for (Row row : ds) {
                groupValues.merge(nvl(row.getLong("materialgroup")), nvl(row.getBigDecimal("value")), BigDecimal::add);
            }
        }
        int idxGroup = rowMeta.getFieldIndex("materialgroup");
        // Counts only the cost objects known at this point: those with rows in the group or added
        // by an earlier material operand.
        Map<Long, Integer> groupCount = new HashMap<>(16);
        for (RowX row : costObjectRows.values()) {
            groupCount.merge(nvl(row.getLong(idxGroup)), 1, Integer::sum);
        }
        boolean average = Boolean.TRUE.equals(paramMap.get(String.valueOf(costDriverId)));
        Map<Long, BigDecimal> values = new LinkedHashMap<>(16);
        for (Map.Entry<Long, RowX> entry : costObjectRows.entrySet()) {
            Long group = nvl(entry.getValue().getLong(idxGroup));
            // A cost object whose group has no custom value gets no entry, so it counts as missing
            // (0) in later arithmetic.
            BigDecimal value = groupValues.get(group);
            if (value == null) {
                continue;
            }
            if (average) {
                // For example, a group value of 90 shared by 3 cost objects gives 30 each.
                value = value.divide(BigDecimal.valueOf(groupCount.get(group)), 10, RoundingMode.HALF_UP);
            }
            values.put(entry.getKey(), value);
        }
        return Operand.values(values);
    }

    /**
     * Material driver: custom values per cost object for the consumed material (and its auxiliary
     * property when auxiliary properties are considered; entries without one apply to any).
     * Only cost objects of this group, or of its cost center, are taken.
     */
    private Operand getMaterialOperand(Long costDriverId, Long benefCostCenter, Map<Long, RowX> costObjectRows,
        RowX anyRow) {
        // Both default to 0 when absent, through toLong.
        Long subMat = toLong(paramMap.get("subMat"));
        Long subAuxpty = toLong(paramMap.get("subAuxpty"));
        boolean conSiAux = Boolean.TRUE.equals(paramMap.get("isConSiAux"));
        Map<Long, BigDecimal> values = new LinkedHashMap<>(16);
        QFilter filter = getDiyFilter(costDriverId);
        filter.and("entryentity.material", "=", subMat);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName() + ".material", "sca_diycostdriver",
            "entryentity.costobject costobject,entryentity.costobject.costcenter costcenter,"
                + "entryentity.costobject.material material,entryentity.matauxpty matauxpty,entryentity.entryqty value",
            filter.toArray(), null)) {
            for (Row row : ds) {
                Long co = nvl(row.getLong("costobject"));
                Long aux = nvl(row.getLong("matauxpty"));
                // Entries without a cost object are ignored; when auxiliary properties are
                // considered, an entry bound to a different auxiliary property is skipped, while
                // one with none applies to any.
                if (co == 0L || (conSiAux && aux != 0L && !aux.equals(subAuxpty))) {
                    continue;
                }
                // A cost object outside the group is taken only if it belongs to the benefiting
                // cost center; its new template is stored in costObjectRows, so later operands and
                // the output rows see it.
                if (!costObjectRows.containsKey(co)) {
                    if (!nvl(row.getLong("costcenter")).equals(nvl(benefCostCenter))) {
                        continue;
                    }
                    RowX template = anyRow.copy();
                    template.set(rowMeta.getFieldIndex("costobject"), co);
                    template.set(rowMeta.getFieldIndex("costcenter"), benefCostCenter);
                    template.set(rowMeta.getFieldIndex("material"), row.getLong("material"));
                    costObjectRows.put(co, template);
                }
                // This changes the shared template, so the emitted row for this cost object
                // carries subMat as its submaterial.
                costObjectRows.get(co).set(rowMeta.getFieldIndex("submaterial"), subMat);
                values.merge(co, nvl(row.getBigDecimal("value")), BigDecimal::add);
            }
        }
        return Operand.values(values);
    }

    /** Audited custom driver values of the org, cost account and period for one driver. */
    private QFilter getDiyFilter(Long costDriverId) {
        // A missing orgId, costAccountId or periodId becomes 0 through toLong.
        QFilter filter = new QFilter("org", "=", toLong(paramMap.get("orgId")));
        Object appId = paramMap.get("appId");
        // appnum defaults to "aca" when no appId is passed.
        filter.and("appnum", "=", appId == null ? "aca" : appId);
        // Only bills with status C and a non-zero effect period are read.
        filter.and("billstatus", "=", "C");
        filter.and("costdriver.id", "=", costDriverId);
        filter.and("effectperiod", "!=", 0L);
        filter.and("costaccount", "=", toLong(paramMap.get("costAccountId")));
        filter.and(AcaMatAllocHelper.getEffectDateFilter(toLong(paramMap.get("periodId"))));
        return filter;
    }

    private String getAllocClass(String token) {
        if (allocClassCache == null) {
            allocClassCache = new HashMap<>(16);
        }
        String cls = allocClassCache.get(token);
        if (cls == null) {
            cls = "";
            // At most 18 digits are queried, which keeps Long.valueOf within range; longer or
            // non-digit tokens are cached as non-drivers.
            if (token.matches("[0-9]{1,18}")) {
                DynamicObject driver = QueryServiceHelper.queryOne("cad_costdriver", "id,allocclass",
                    new QFilter("id", "=", Long.valueOf(token)).toArray());
                if (driver != null) {
                    // A driver with no alloc class is stored as OTHER, which takes the
                    // per-cost-object branch in reduce.
                    cls = driver.getString("allocclass") == null ? "OTHER" : driver.getString("allocclass");
                }
            }
            allocClassCache.put(token, cls);
        }
        return cls;
    }

    private boolean contains(String key, String token) {
        Object list = paramMap.get(key);
        // False when the key is absent or its value is not a List; membership is tested on the
        // token string.
        return list instanceof List && ((List<?>) list).contains(token);
    }

    private static boolean isNumeric(String token) {
        // Accepts plain decimals such as -2 or 0.5; forms such as .5 or 1e3 fail the match and
        // become 0 in reduce.
        return token.matches("-?[0-9]+(\\.[0-9]+)?");
    }

    private static Long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        // Non-number values are parsed from their string form; a non-numeric string throws
        // NumberFormatException.
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    private static BigDecimal nvl(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    private static Long nvl(Long v) {
        return v == null ? 0L : v;
    }
}
