/*
 * Collapses each group into one finalResult row. Quantity and amount are summed from product rows.
 * Detail amounts are summed into the range<key> column named after each row's element or
 * sub-element. The template for the output is the first product row, or the first row when there
 * is no product row.
 */
package kd.macc.aca.algox.report.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 产品汇总成本：一组（期间、利润中心、成本中心、品种组、产品、版本、辅助属性）汇总成一行。
 * 数量与金额取产品行（finalResult），各要素/子要素的金额按明细行分别累加到对应的 range 列，
 * 单价 = 金额 / 数量。输出行结构与输入相同。
 */
public class ProSumCostFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 7731862436690112537L;
    private static final String RANGE_PREFIX = "range";

    private final RowMeta rowMeta;
    private final Map<String, Object> paramMap;

    public ProSumCostFunction(RowMeta rowMeta, Map<String, Object> paramMap) {
        this.rowMeta = rowMeta;
        this.paramMap = paramMap;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // When no source meta is set, the constructor's meta is used. That meta is also the
        // declared result meta, so the indexes taken here must match its layout.
        RowMeta meta = sourceRowMeta == null ? rowMeta : sourceRowMeta;
        int typeIdx = meta.getFieldIndex("type");
        int qtyIdx = meta.getFieldIndex("baseqty");
        int amtIdx = meta.getFieldIndex("amount");
        int priceIdx = meta.getFieldIndex("price");
        // level "A" sums detail amounts by element, any other level by sub-element
        boolean byElement = "A".equals(paramMap == null ? null : paramMap.get("elementLevel"));
        int keyIdx = meta.getFieldIndex(byElement ? "element" : "subelement");

        RowX result = null;
        boolean hasProduct = false;
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal detailAmount = BigDecimal.ZERO;
        int fieldCount = meta.getFieldCount();
        // Indexed by field position. A null slot means no detail amount reached that range column.
        BigDecimal[] ranges = new BigDecimal[fieldCount];
        for (RowX row : rows) {
            boolean isProduct = "finalResult".equals(row.getString(typeIdx));
            // The template is replaced only once, when the first product row arrives, so its
            // dimension values win over any detail row read before it.
            if (result == null || (isProduct && !hasProduct)) {
                result = row.copy();
            }
            BigDecimal rowAmt = nvl(row.getBigDecimal(amtIdx));
            if (isProduct) {
                hasProduct = true;
                qty = qty.add(nvl(row.getBigDecimal(qtyIdx)));
                amount = amount.add(rowAmt);
                // Product rows add to neither detailAmount nor any range column.
                continue;
            }
            detailAmount = detailAmount.add(rowAmt);
            Object key = row.get(keyIdx);
            // A detail row without a key still counts in detailAmount but goes to no range column.
            if (key == null) {
                continue;
            }
            // Example: element key 1001 goes to column "range1001". A key with no matching column
            // is dropped from the ranges.
            int rangeIdx = meta.getFieldIndex(RANGE_PREFIX + key, false);
            if (rangeIdx >= 0) {
                ranges[rangeIdx] = ranges[rangeIdx] == null ? rowAmt : ranges[rangeIdx].add(rowAmt);
            }
        }
        if (result == null) {
            return;
        }
        if (!hasProduct) {
            // Without a product row, the amount is the detail total and the quantity stays zero.
            amount = detailAmount;
        }
        for (int i = 0; i < fieldCount; i++) {
            // Every range column is overwritten, so a column with no detail amount shows 0 instead
            // of the template's value.
            if (meta.getFields()[i].getName().toLowerCase().startsWith(RANGE_PREFIX)) {
                result.set(i, ranges[i] == null ? BigDecimal.ZERO : ranges[i]);
            }
        }
        result.set(typeIdx, "finalResult");
        result.set(qtyIdx, qty);
        result.set(amtIdx, amount);
        // Example: amount 250 and quantity 100 give a price of 2.5000000000. A zero quantity gives
        // a price of 0.
        result.set(priceIdx, qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
            : amount.divide(qty, 10, RoundingMode.HALF_UP));
        collector.collect(result);
    }

    private static BigDecimal nvl(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
