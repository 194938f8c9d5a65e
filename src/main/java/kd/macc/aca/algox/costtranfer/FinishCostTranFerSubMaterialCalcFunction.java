/*
 * Spreads a total over the rows of one group in proportion to a source field, for rows whose
 * element id is in materialElementId. Eligible rows get target = source × total ÷ sum of sources,
 * and the rounding residue goes to the row with the largest absolute source value. Other rows pass
 * through unchanged and are emitted after the eligible ones, under the input row meta.
 */
package kd.macc.aca.algox.costtranfer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * <h3>成本项次物料金额分配计算方法</h3>
 * 对材料类要素的记录，按来源字段占比分配合计字段的值并写入目标字段，尾差计入绝对值最大的记录；其他记录原样输出。
 */
public class FinishCostTranFerSubMaterialCalcFunction extends GroupReduceFunction {

	private final String srcFieldName;
	private final String totalFieldName;
	private final String targetFieldName;
	private final Set<Long> materialElementId;
	
	public FinishCostTranFerSubMaterialCalcFunction(Set<Long> materialElementId, String srcFieldName, String totalFieldName, String targetFieldName) {
		this.srcFieldName = srcFieldName;
		this.totalFieldName = totalFieldName;
		this.targetFieldName = targetFieldName;
		this.materialElementId = materialElementId;
	}
	
	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		
		if(iterable == null || collector == null) return;
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal absTotal = BigDecimal.ZERO;
		Iterator<RowX> iterator = iterable.iterator();
		List<RowX> rows = new ArrayList<>(10);
		List<RowX> passRowList = new ArrayList<>(10);
		BigDecimal maxValue  = BigDecimal.ZERO;
		RowX maxRow = null;
        while (iterator.hasNext()) {
        	RowX row = iterator.next();
        	// Rows of other elements stay out of the sums and the allocation.
        	if(!materialElementId.contains(row.getLong(sourceRowMeta.getFieldIndex("element")))){
        		passRowList.add(row);
        		continue;
        	}
        	BigDecimal curValue = getBigDecimal(row,sourceRowMeta.getFieldIndex(srcFieldName));
        	
			total = total.add(curValue);
        	absTotal = absTotal.add(curValue.abs());
        	// 记录绝对值最大的一条记录
			if (maxValue.compareTo(curValue.abs()) < 0) {
				maxValue = curValue.abs();
				maxRow = row;
			}
        	rows.add(row);
        }
        BigDecimal diff = BigDecimal.ZERO;
        if(absTotal.compareTo(BigDecimal.ZERO) != 0){
        	// 正负抵消合计为零时，取绝对值合计的一半，小数位进行四舍五入
        	if(total.compareTo(BigDecimal.ZERO) == 0){
        		// Example: sources 5 and -5 sum to zero, so the divisor becomes 10 ÷ 2 = 5 and the
        		// rows receive T and -T for a total T.
        		total = absTotal.divide(BigDecimal.valueOf(2),RoundingMode.HALF_UP);
        	}
        	
        	for (RowX row : rows) {
        		BigDecimal curValue = getBigDecimal(row,sourceRowMeta.getFieldIndex(srcFieldName));
				BigDecimal totalValue = getBigDecimal(row,sourceRowMeta.getFieldIndex(totalFieldName));
        		// The division keeps the scale of curValue × totalValue. Example: three sources of
        		// 1 at scale 0 with total 10 give 3 each, and the first row, as maxRow, ends at 4.
        		BigDecimal newValue = curValue.multiply(totalValue).divide(total,RoundingMode.HALF_UP);
        		diff = diff.add(newValue);
        		
        		row.set(sourceRowMeta.getFieldIndex(targetFieldName), newValue);
        	}
        }
        // 尾差处理，将尾差分配至绝对值最大的记录中
        if(maxRow != null){
        	// The residue is maxRow's own total field minus the sum of all allocated values.
        	diff = getBigDecimal(maxRow, sourceRowMeta.getFieldIndex(totalFieldName)).subtract(diff);
    		maxValue = getBigDecimal(maxRow, sourceRowMeta.getFieldIndex(targetFieldName));
    		maxRow.set(sourceRowMeta.getFieldIndex(targetFieldName), maxValue.add(diff));
        }
        
        for (RowX row : rows) {
    		collector.collect(row);
    	}
        for (RowX row : passRowList) {
        	collector.collect(row);
	    }
	}
		
	private BigDecimal getBigDecimal(RowX row,int index){
		BigDecimal value = row.getBigDecimal(index);
		return value == null ? BigDecimal.ZERO : value;
	}
	
	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}
}
