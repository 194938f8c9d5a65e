/*
 * Evaluates a postfix expression of cost drivers and numbers over one group of rows, and emits the
 * computed value per org, manuorg, cost center and benefiting cost center. The group's rows become
 * one DataSet. Each operand token pushes the rows filtered to that cost driver onto one stack, and
 * a type map onto a second, parallel stack; the map holds the number under DIGITAL only for a
 * numeric token. Each operator pops the second operand and then the first, combines them through
 * joins or a scalar SQL expression, and pushes the result with an empty type map. Only the last
 * operator's result is written out, laid out by rowMeta.
 */
package kd.macc.aca.algox.alloc.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class CostCenterCalculateFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    private static final String OPERATOR = "+-*/()";
    private static final String DIGITAL = "DIGITAL";

    private static final String FIRST_MUL_VALUE = "(case when (firstValue * value) != null then (firstValue * value) else 0 end) as value";
    private static final String FIRST_DIV_VALUE = "(case when value != 0 and (firstValue / value) != null then (firstValue / value) else 0 end) as value";
    /**
     * The layout used both to build the group's DataSet and to size and index the emitted rows.
     */
    public RowMeta rowMeta;
    /**
     * Read for "exp", the postfix token list, and "enableMulFactory", which adds manuorg to every
     * join key and keeps it in the output.
     */
    public Map<String, Object> paramMap;

    public CostCenterCalculateFunction(RowMeta rowMeta, Map<String, Object> param) {
        this.rowMeta = rowMeta;
        this.paramMap = param;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        DataSet ds = getDsFromAlgoxRows(rows, null, rowMeta);
        List<String> postfixExp = (List<String>) paramMap.get("exp");
        boolean enableMulFactory = (boolean) paramMap.get("enableMulFactory");
        Stack<DataSet> opDsStack = new Stack<>();
        Stack<Map<String, Double>> opTypeAndNumberStack = new Stack<>();
        DataSet opResult = null;
        // Example: tokens 101, 2, * where 101 is a known cost driver id and 2 is not. The driver
        // rows and the number 2 are pushed; then * pops 2 as the second operand, sees DIGITAL, and
        // returns 2 * firstValue for each driver row.
        for (String number : postfixExp) {
            // Any token that is one of the operator characters counts as an operator; parentheses
            // fall to the default branch of the switch.
            if (OPERATOR.indexOf(number) >= 0) {
                DataSet secondDs = opDsStack.pop();
                Map<String, Double> secondTypeMap = opTypeAndNumberStack.pop();
                String secondType = "";
                double secondValue = 0;
                // A type map holds at most the DIGITAL entry, so this loop yields DIGITAL and its
                // number, or an empty type and 0 for a data set operand.
                for (Map.Entry<String, Double> entry : secondTypeMap.entrySet()) {
                    secondType = entry.getKey();
                    secondValue = entry.getValue();
                }

                DataSet firstDs = opDsStack.pop();
                Map<String, Double> firstTypeMap = opTypeAndNumberStack.pop();
                String firstType = "";
                double firstValue = 0;
                for (Map.Entry<String, Double> entry : firstTypeMap.entrySet()) {
                    firstType = entry.getKey();
                    firstValue = entry.getValue();
                }

                // Renaming the first operand's value to firstValue keeps it apart from the second
                // operand's value column in the joins and SQL below; all other columns are dropped
                // here.
                firstDs = firstDs.executeSql("select org,manuorg,costcenter,benefcostcenter,value as firstValue");
                Map<String, Double> opResultTypeMap = new HashMap<>(16);
                switch (number) {
                    case "+":
                        opResult = doAddOnCostCenter(firstDs, secondDs, enableMulFactory);
                        break;
                    case "-":
                        opResult = doSubtractOnCostCenter(firstDs, secondDs, enableMulFactory);
                        break;
                    case "*":
                        //运算符前或后为数字时，按数字计算
                        if (firstType.equals(DIGITAL)) {
                            // With the number first, the second operand still has its original
                            // value column, hence the non-reversed SQL on value.
                            opResult = doMultiplyOnDigToCostCenter(secondDs, firstValue, false);
                        } else if (secondType.equals(DIGITAL)) {
                            opResult = doMultiplyOnDigToCostCenter(firstDs, secondValue, true);
                        } else {
                            opResult = doMultiplyOnCostCenter(firstDs, secondDs, enableMulFactory);
                        }
                        break;

                    case "/":
                        //仅当第二个为数字时按数字作为除数，不考虑第一个为数字的情况
                        if (secondType.equals(DIGITAL)) {
                            // Division by a number applies only in the divisor position. A leading
                            // number with a data set divisor goes through the join path, where its
                            // filtered rows act as the first operand.
                            opResult = doDivideOnDigToCostCenter(firstDs, secondValue);
                        } else {
                            opResult = doDivideOnCostCenter(firstDs, secondDs, enableMulFactory);
                        }
                        break;
                    default:
                        break;
                }
                if (opResult != null) {
                    opDsStack.push(opResult);
                    // The empty type map marks every intermediate result as a data set, so a later
                    // operator never treats it as a number.
                    opTypeAndNumberStack.add(opResultTypeMap);
                }
            } else {
                //操作数：成本动因或数字
                DataSet diyCostDriverDs = ds.copy().filter("costdriver = " + number);
                boolean isExist = false;
                // A digit-only token is first looked up in cad_costdriver. If a cost driver with
                // that id exists, the token is treated as a driver: "2" means driver 2 when one
                // exists, and the number 2 otherwise.
                if (isInteger(number)) {
                    isExist = QueryServiceHelper.exists("cad_costdriver", Long.valueOf(number));
                }
                Map<String, Double> typeMap = new HashMap<>(16);
                if (!isExist && isNumeric(number)) {
                    typeMap.put(DIGITAL, Double.parseDouble(number));
                }
                opTypeAndNumberStack.push(typeMap);
                opDsStack.push(diyCostDriverDs);
            }
        }
        // An expression with no operator leaves opResult null, so nothing is emitted.
        if (opResult != null) {
            for (Row row : opResult) {
                RowX targetRow = new RowX(rowMeta.getFieldCount());
                targetRow.set(rowMeta.getFieldIndex("org"), row.get("org"));
                // Without the multi-factory flag, manuorg is left unset on the output row, since
                // the joins only produce a constant for it.
                if (enableMulFactory) {
                    targetRow.set(rowMeta.getFieldIndex("manuorg"), row.get("manuorg"));
                }
                targetRow.set(rowMeta.getFieldIndex("costcenter"), row.get("costcenter"));
                targetRow.set(rowMeta.getFieldIndex("benefcostcenter"), row.get("benefcostcenter"));
                // A null computed value is emitted as zero.
                targetRow.set(rowMeta.getFieldIndex("value"), row.getBigDecimal("value") == null ? BigDecimal.ZERO : row.getBigDecimal("value"));
                collector.collect(targetRow);
            }
        }
    }


    /**
     * Buffers every row's values in memory and builds a DataSet with the given layout. The rows
     * are sorted by orderArr only when it is non-null; reduce passes null.
     */
    public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String[] orderArr, RowMeta rowMeta) {
        List<Object[]> dataList = new ArrayList<>(10);
        for (RowX row : rows) {
            dataList.add(row.values());
        }
        DataSet ds = Algo.create("kd.macc.cad.algox.utils.DatSetXUtils.DatSetXUtils")
                .createDataSet(dataList.iterator(), rowMeta);
        if (orderArr == null) {
            return ds;
        }
        return ds.orderBy(orderArr);
    }

    /**
     * Accepts unsigned digit strings only, so -1 and 1.5 fail. Blank input fails before matching.
     */
    public static boolean isInteger(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Blank input fails. Accepts an optional leading minus followed by digits, for example 12, -3
     * or 2.5.
     */
    public static boolean isNumeric(String str) {
        if (kd.bos.dataentity.utils.StringUtils.isBlank(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("-?[0-9]+.?[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * A zero divisor yields 0 for every row instead of dividing. The input must already carry
     * firstValue.
     */
    private DataSet doDivideOnDigToCostCenter(DataSet opDs, double opValue) {
        DataSet opResult;
        if (opValue != 0.0) {
            opResult = opDs.executeSql("select org, manuorg, costcenter, benefcostcenter," +
                    "firstValue / " + opValue + " as value");
        } else {
            opResult = opDs.executeSql("select org, manuorg, costcenter, benefcostcenter,0 as value");
        }
        return opResult;
    }

    /**
     * isReverse picks the column: firstValue when the number was the second operand, value when it
     * was the first.
     */
    private DataSet doMultiplyOnDigToCostCenter(DataSet opDs, double opValue, boolean isReverse) {
        String sql;
        if (isReverse) {
            sql = "select org, manuorg, costcenter, benefcostcenter," +
                    opValue + " * firstValue as value";
        } else {
            sql = "select org, manuorg, costcenter, benefcostcenter," +
                    opValue + " * value as value";
        }
        DataSet opResult = opDs.executeSql(sql);
        return opResult;
    }

    /**
     * Keeps only the first operand's keys. When a key is missing from the second side the
     * difference is null, so firstValue is kept unchanged.
     */
    private static DataSet doSubtractOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.leftJoin(secondDs).on("manuorg", "manuorg")
                    .on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter",
                            "(case when (firstValue - value) != null then (firstValue - value) else firstValue end) as value"}).finish();
        } else {
            opResult = firstDs.leftJoin(secondDs).on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0L as manuorg", "costcenter", "benefcostcenter",
                            "(case when (firstValue - value) != null then (firstValue - value) else firstValue end) as value"}).finish();
        }
        return opResult;
    }

    /**
     * Joins in both directions and unions the results, so keys from either side survive. A key
     * found on only one side keeps that side's value, and identical rows from the two halves are
     * merged by distinct.
     */
    private static DataSet doAddOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet leftDs;
        DataSet rightDs;
        if (enableMulFactory) {
            leftDs = secondDs.leftJoin(firstDs).on("manuorg", "manuorg")
                    .on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", "(case when (firstValue + value) != null then (firstValue + value) else value end) as value"}).finish();

            rightDs = firstDs.leftJoin(secondDs).on("manuorg", "manuorg")
                    .on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", "(case when (firstValue + value) != null then (firstValue + value) else firstValue end) as value"}).finish();
        } else {
            leftDs = secondDs.leftJoin(firstDs).on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0 as manuorg", "costcenter", "benefcostcenter", "(case when (firstValue + value) != null then (firstValue + value) else value end) as value"}).finish();
            rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0 as manuorg", "costcenter", "benefcostcenter", "(case when (firstValue + value) != null then (firstValue + value) else firstValue end) as value"}).finish();
        }
        DataSet opResult = leftDs.union(rightDs).distinct();
        return opResult;
    }

    /**
     * Uses the same two-way join as addition, but a key found on only one side yields 0: the
     * product is null and the case expression falls back to 0.
     */
    private static DataSet doMultiplyOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet leftDs;
        DataSet rightDs;
        if (enableMulFactory) {
            leftDs = secondDs.leftJoin(firstDs).on("manuorg", "manuorg")
                    .on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", FIRST_MUL_VALUE}).finish();

            rightDs = firstDs.leftJoin(secondDs).on("manuorg", "manuorg")
                    .on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", FIRST_MUL_VALUE}).finish();
        } else {
            leftDs = secondDs.leftJoin(firstDs).on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0 as manuorg", "costcenter", "benefcostcenter", FIRST_MUL_VALUE}).finish();
            rightDs = firstDs.leftJoin(secondDs).on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0 as manuorg", "costcenter", "benefcostcenter", FIRST_MUL_VALUE}).finish();
        }
        DataSet opResult = leftDs.union(rightDs).distinct();
        return opResult;
    }

    /**
     * Keeps only the first operand's keys. A missing or zero divisor gives 0.
     */
    private static DataSet doDivideOnCostCenter(DataSet firstDs, DataSet secondDs, boolean enableMulFactory) {
        DataSet opResult;
        if (enableMulFactory) {
            opResult = firstDs.leftJoin(secondDs).on("manuorg", "manuorg")
                    .on("costcenter", "costcenter").on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "manuorg", "costcenter", "benefcostcenter", FIRST_DIV_VALUE}).finish();
        } else {
            opResult = firstDs.leftJoin(secondDs).on("costcenter", "costcenter")
                    .on("benefcostcenter", "benefcostcenter")
                    .select(new String[]{"org", "0 as manuorg", "costcenter", "benefcostcenter", FIRST_DIV_VALUE}).finish();
        }
        return opResult;
    }
}
