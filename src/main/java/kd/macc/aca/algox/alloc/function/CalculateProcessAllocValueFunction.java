/*
 * Splits a total value across the rows of one group in proportion to each row's provalue, and
 * keeps the row layout unchanged. All rows are buffered first, while the signed sum, the absolute
 * sum and the row with the largest provalue are gathered. The first row's value then serves as the
 * group total. If that total is empty, provalue is copied into value. If the provalue sum is not
 * positive, every value is zeroed. Otherwise each value is scaled, and any rounding remainder goes
 * to the largest row so the parts add back to the total.
 */
package kd.macc.aca.algox.alloc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CalculateProcessAllocValueFunction extends GroupReduceFunction {
    private static final Log logger = LogFactory.getLog(CalculateProcessAllocValueFunction.class);

    private static final long serialVersionUID = 533566232291404122L;

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> list = new ArrayList<>(10);
        Iterator<RowX> iterator = iterable.iterator();
        BigDecimal totalProcessAllocValue = BigDecimal.ZERO;
        BigDecimal absTotalProcessAllocValue = BigDecimal.ZERO;
        RowX maxRow = null;
        BigDecimal maxValue = null;
        while (iterator.hasNext()) {
            RowX rowX = iterator.next();
            BigDecimal proValue = rowX.getBigDecimal(sourceRowMeta.getFieldIndex("provalue"));
            proValue = proValue == null ? BigDecimal.ZERO : proValue;
            totalProcessAllocValue = totalProcessAllocValue.add(proValue);
            absTotalProcessAllocValue = absTotalProcessAllocValue.add(proValue.abs());
            list.add(rowX);
            // The comparison is strict, so the earliest row wins a tie: with provalues 1, 1, 1 the
            // first row absorbs the rounding remainder. A missing provalue counts as zero here
            // too.
            if (maxRow == null || maxValue.compareTo(proValue) < 0) {
                maxRow = rowX;
                maxValue = proValue;
            }
        }
        if (list.isEmpty()) {
            return;
        }
        // The first row's value decides the mode for the whole group. If CadEmptyUtils treats it
        // as empty, each row takes its own provalue as its value, unscaled.
        BigDecimal value = list.get(0).getBigDecimal(sourceRowMeta.getFieldIndex("value"));
        if (CadEmptyUtils.isEmpty(value)) {
            for (RowX row : list) {
                row.set(sourceRowMeta.getFieldIndex("value"), row.get(sourceRowMeta.getFieldIndex("provalue")));
                collector.collect(row);
            }
            return;
        }
        logger.info("分录ID：{}，工序分配标准值的绝对值之和：{}，工序分配标准值之和：{}"
                , list.get(0).getLong(sourceRowMeta.getFieldIndex("id"))
                , absTotalProcessAllocValue, totalProcessAllocValue);
        // Rows are still emitted with value zero rather than dropped, so the group stays in the
        // output.
        if (totalProcessAllocValue == null || totalProcessAllocValue.compareTo(BigDecimal.ZERO) <= 0) {
            for (RowX row : list) {
                row.set(sourceRowMeta.getFieldIndex("value"), BigDecimal.ZERO);
                collector.collect(row);
            }
            return;
        }

        BigDecimal totalValue = list.get(0).getBigDecimal(sourceRowMeta.getFieldIndex("value"));
        BigDecimal curTotalValue = BigDecimal.ZERO;
        if (CadEmptyUtils.isEmpty(totalProcessAllocValue)) {
            totalProcessAllocValue = absTotalProcessAllocValue.divide(BigDecimal.valueOf(2), 10, RoundingMode.HALF_UP);
        }
        for (RowX row : list) {
            BigDecimal processValue = row.getBigDecimal(sourceRowMeta.getFieldIndex("provalue"));
            processValue = processValue == null ? BigDecimal.ZERO : processValue;
            value = row.getBigDecimal(sourceRowMeta.getFieldIndex("value"));
            // Each share is rounded to ten decimals before multiplying. With value 10 and
            // provalues 1, 1, 1, each row gets 10 × 0.3333333333 = 3.333333333, and the running
            // sum reaches 9.999999999.
            value = value.multiply(processValue.divide(totalProcessAllocValue, 10, RoundingMode.HALF_UP));
            row.set(sourceRowMeta.getFieldIndex("value"), value);
            curTotalValue = curTotalValue.add(value);
        }
        // Continuing the example, diff is 0.000000001 and is added to the largest-provalue row, so
        // the three values sum to exactly 10.
        if (curTotalValue.compareTo(totalValue) != 0 && maxRow != null) {
            BigDecimal diff = totalValue.subtract(curTotalValue);
            maxRow.set(sourceRowMeta.getFieldIndex("value"),
                    maxRow.getBigDecimal(sourceRowMeta.getFieldIndex("value")).add(diff));
        }

        for (RowX rowX : list) {
            collector.collect(rowX);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
