/*
 * Computes comparison columns per row from actual and standard figures. Every field access
 * tolerates absence. Missing or null amounts read as zero, missing precisions fall back to 2 and
 * 6, and missing target columns are simply not written.
 */
package kd.macc.aca.algox.report.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 产品实际/标准成本对比：计算显示金额、单耗、单价及差异列。
 * <ul>
 * <li>convamtshow = 实际完工金额 convamt；cmpconvamtshow = 标准单位成本 cmpconvamt × 实际完工数量 convproqty</li>
 * <li>alldiff / alldiffshow = 实际 − 标准；alldiffrate = 差异 / 标准（百分比文本，标准为 0 时为空）</li>
 * <li>明细行（datatype=detail）：comuse = 实际耗用 / 完工数量，price = 实际金额 / 实际耗用，
 * cmpconvqty = 标准单耗 × 完工数量，matqtydiff = (实际耗用 − 标准耗用) × 标准单价（量差），
 * matamtdiff = (实际单价 − 标准单价) × 实际耗用（价差）</li>
 * </ul>
 * 汇总行（datatype=sum）保留汇总得到的量差、价差。行结构不变。
 */
public class ProCostCmpAnalCalFunction extends MapFunction {

    private static final long serialVersionUID = -6029113985934404163L;
    /**
     * Scale of intermediate quotients before the final rounding to amount or price scale.
     */
    private static final int INNER_SCALE = 10;

    @Override
    public RowX map(RowX row) {
        int amtScale = getInt(row, "amtprecision", 2);
        int priceScale = getInt(row, "priceprecision", 6);
        BigDecimal convAmt = get(row, "convamt");
        BigDecimal convQty = get(row, "convqty");
        BigDecimal proQty = get(row, "convproqty");
        BigDecimal cmpUnitAmt = get(row, "cmpconvamt");
        BigDecimal cmpComUse = get(row, "cmpcomuse");
        BigDecimal cmpPrice = get(row, "cmpprice");

        // Example: a standard unit cost of 2.5 times a completed quantity of 40 gives 100.00 at
        // amount scale 2.
        BigDecimal cmpTotal = cmpUnitAmt.multiply(proQty).setScale(amtScale, RoundingMode.HALF_UP);
        BigDecimal actTotal = convAmt.setScale(amtScale, RoundingMode.HALF_UP);
        BigDecimal diff = actTotal.subtract(cmpTotal);
        set(row, "convamtshow", actTotal);
        set(row, "cmpconvamtshow", cmpTotal);
        set(row, "alldiff", diff);
        set(row, "alldiffshow", diff);
        String rate = "";
        // Example: actual 110.00 against standard 100.00 gives a diff of 10.00 and a rate of
        // "10.00%". Dividing by the absolute standard keeps the difference's sign when the
        // standard is negative. A zero standard leaves the rate empty instead of dividing by zero.
        if (cmpTotal.compareTo(BigDecimal.ZERO) != 0) {
            rate = diff.multiply(BigDecimal.valueOf(100)).divide(cmpTotal.abs(), 2, RoundingMode.HALF_UP).toPlainString() + "%";
        }
        set(row, "alldiffrate", rate);

        if ("detail".equals(row.getString(sourceRowMeta.getFieldIndex("datatype")))) {
            // comUse is zero when either quantity is zero. stripTrailingZeros drops the padding of
            // the 10-digit quotient, so 80 / 40 gives 2 rather than 2.0000000000.
            BigDecimal comUse = proQty.signum() == 0 || convQty.signum() == 0 ? BigDecimal.ZERO
                : convQty.divide(proQty, INNER_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
            // The price is kept at 10 digits and rounded only when stored. The price variance
            // below therefore uses the unrounded price.
            BigDecimal price = convQty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                : convAmt.divide(convQty, INNER_SCALE, RoundingMode.HALF_UP);
            BigDecimal cmpQty = cmpComUse.multiply(proQty);
            set(row, "comuse", comUse);
            set(row, "price", price.setScale(priceScale, RoundingMode.HALF_UP));
            set(row, "cmpconvqty", cmpQty);
            set(row, "matqtydiff", convQty.subtract(cmpQty).multiply(cmpPrice).setScale(amtScale, RoundingMode.HALF_UP));
            set(row, "matamtdiff", price.subtract(cmpPrice).multiply(convQty).setScale(amtScale, RoundingMode.HALF_UP));
        }
        return row;
    }

    private BigDecimal get(RowX row, String field) {
        // A negative index means the field is absent, and every helper relies on that check.
        int idx = sourceRowMeta.getFieldIndex(field, false);
        BigDecimal v = idx < 0 ? null : row.getBigDecimal(idx);
        return v == null ? BigDecimal.ZERO : v;
    }

    private int getInt(RowX row, String field, int def) {
        int idx = sourceRowMeta.getFieldIndex(field, false);
        Object v = idx < 0 ? null : row.get(idx);
        // Any numeric type is accepted. Null or a non-number falls back to the default.
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    private void set(RowX row, String field, Object value) {
        int idx = sourceRowMeta.getFieldIndex(field, false);
        if (idx >= 0) {
            row.set(idx, value);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
