/*
 * Splits a group's quantity and amount across its rows in proportion to each row's value field.
 * The totals are read from the first row's qty and amount. Each row is rewritten with its share,
 * and the rounding remainder is added to the row with the largest absolute value, so the emitted
 * shares add back to the totals. Rows are held in a list because they are walked twice, and they
 * are collected only after every row has been adjusted.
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

public class ProcessMatAllocFunction
    extends GroupReduceFunction{
    private static final long serialVersionUID = 335655444391404122L;

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector){
        List<RowX> list = new ArrayList<>(16);
        Iterator<RowX> iterator = iterable.iterator();
        // First pass: sum the values, counting null as zero.
        BigDecimal totalAllocValue = BigDecimal.ZERO;
        while(iterator.hasNext()){
            RowX rowX = iterator.next();
            BigDecimal value = rowX.getBigDecimal(sourceRowMeta.getFieldIndex("value"));
            if(value == null){
                value = BigDecimal.ZERO;
            }
            totalAllocValue = totalAllocValue.add(value);
            list.add(rowX);
        }
        if(list.isEmpty()){
            return;
        }
        // These are read before the loop below overwrites qty and amount on every row, including
        // row 0.
        BigDecimal totalQty = list.get(0).getBigDecimal(sourceRowMeta.getFieldIndex("qty"));
        BigDecimal totalAmount = list.get(0).getBigDecimal(sourceRowMeta.getFieldIndex("amount"));

        BigDecimal diffQty = BigDecimal.ZERO;
        BigDecimal diffAmount = BigDecimal.ZERO;
        RowX maxRow = null;
        BigDecimal maxAllocValue = BigDecimal.ZERO;
        for(RowX rowX : list){
            BigDecimal allocValue = rowX.getBigDecimal(sourceRowMeta.getFieldIndex("value"));
            if(allocValue == null){
                allocValue = BigDecimal.ZERO;
            }
            // The strict less-than keeps the earlier row when absolute values tie; negative values
            // count by magnitude.
            if(maxRow == null || maxAllocValue.compareTo(allocValue.abs()) < 0){
                maxRow = rowX;
                maxAllocValue = allocValue.abs();
            }

            BigDecimal curQty;
            BigDecimal curAmount;
            // A zero total (all values null or zero, or positives and negatives cancelling) gives
            // every row zero, and the whole total then lands on maxRow as the difference.
            if(totalAllocValue.compareTo(BigDecimal.ZERO) == 0){
                curQty = BigDecimal.ZERO;
                curAmount = BigDecimal.ZERO;
            }else{
                // The ratio is rounded to 10 places HALF_UP before multiplying; for example,
                // values 1, 1, 1 with qty 100 give 33.333333333 per row, summing to 99.999999999,
                // and the remaining 0.000000001 goes to the first row.
                curQty = totalQty.multiply(allocValue.divide(totalAllocValue, 10, RoundingMode.HALF_UP));
                curAmount = totalAmount.multiply(allocValue.divide(totalAllocValue, 10, RoundingMode.HALF_UP));
            }
            rowX.set(sourceRowMeta.getFieldIndex("qty"), curQty);
            rowX.set(sourceRowMeta.getFieldIndex("amount"), curAmount);
            diffQty = diffQty.add(curQty);
            diffAmount = diffAmount.add(curAmount);

        }

        // diffQty and diffAmount now hold each total minus the sum of the shares.
        diffQty = totalQty.subtract(diffQty);
        diffAmount = totalAmount.subtract(diffAmount);
        if(maxRow == null){
            return;
        }
        BigDecimal maxQty = maxRow.getBigDecimal(sourceRowMeta.getFieldIndex("qty"));
        BigDecimal maxAmount = maxRow.getBigDecimal(sourceRowMeta.getFieldIndex("amount"));
        maxRow.set(sourceRowMeta.getFieldIndex("qty"), maxQty.add(diffQty));
        maxRow.set(sourceRowMeta.getFieldIndex("amount"), maxAmount.add(diffAmount));
        for(RowX rowX : list){
            collector.collect(rowX);
        }
    }

    @Override
    public RowMeta getResultRowMeta(){
        return sourceRowMeta;
    }
}
