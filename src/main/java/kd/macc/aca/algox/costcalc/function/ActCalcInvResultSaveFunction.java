/*
 * Writes one inventory result entry for each row whose main cost object has a calc result id, and
 * passes every row through unchanged. Each row becomes insert parameters in column order with a
 * freshly generated entry id. The parameters are sent in batches through ActCalcHelper together
 * with the organization and period.
 */
package kd.macc.aca.algox.costcalc.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.id.ID;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;

public class ActCalcInvResultSaveFunction extends GroupReduceFunction{

	
	private static final long serialVersionUID = 1L;
	private Map<Long, Long> calcResultMap = null;
	
	
	
	/**
	 * The placeholders follow the order of the Object[] built in reduce, so adding a column means
	 * changing both.
	 */
	private static final String INSERT_INVENTRY_ENTRY_SQL = "insert into t_aca_calcresultinventry (fid, fentryid, fsourcebillentryid, fsourcebillid, finventoryamount, "
			+ "finventoryqty, finventorysubeleid, finvcostobjectid, finvproducttype, finvoutsourcetype, fgroupfield, fgroupcategoryid, fcarrytype) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	
	private Long orgId = 0L ;
	
	private Long periodId = 0L;

	public ActCalcInvResultSaveFunction(Map<Long, Long> calcResultMap, Long orgId, Long periodId) {
		this.calcResultMap = calcResultMap;
		this.orgId = orgId;
		this.periodId = periodId;
	}
	

	@Override
	public RowMeta getResultRowMeta() {
		return sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {
		List<Object[]> addResultEntryIds = new ArrayList<>(128);
		// Each row is emitted first, whether or not an entry is written for it.
		for(RowX row : iterable) {
			collector.collect(row);
			String carrytype = row.getString(sourceRowMeta.getFieldIndex("carrytype"));
			Long srcBillId = row.getLong(sourceRowMeta.getFieldIndex("srcBillId"));
			Long srcEntryId = row.getLong(sourceRowMeta.getFieldIndex("srcEntryId"));
			Long subElementId = row.getLong(sourceRowMeta.getFieldIndex("subElementId"));
			String outSourceType =row.getString(sourceRowMeta.getFieldIndex("outsourcetype"));
			Long costObjectId = row.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
			Long mainCostObjectId = row.getLong(sourceRowMeta.getFieldIndex("mainCostObjectId"));
			String productType = row.getString(sourceRowMeta.getFieldIndex("productType"));
			BigDecimal finQty  =  row.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty"));
			BigDecimal cost = row.getBigDecimal(sourceRowMeta.getFieldIndex("cost"));
			String groupField = row.getString(sourceRowMeta.getFieldIndex("groupfield"));
			Long groupCategoryid = row.getLong(sourceRowMeta.getFieldIndex("groupcategoryid"));
			// The entry attaches to the result header of the main cost object, not the row's own
			// cost object; a row with no header id is skipped.
			Long calcResultId =	calcResultMap.get(mainCostObjectId);
			if(calcResultId!=null) {
				addResultEntryIds.add(new Object[] {calcResultId, ID.genLongId(), 
						srcEntryId, srcBillId, cost, finQty,
						subElementId, costObjectId, productType,
						outSourceType, groupField, groupCategoryid, carrytype});
				// The buffer is flushed once it passes 2000 entries, i.e. at 2001, which keeps
				// memory bounded; clearing it lets the same list be reused.
				if(addResultEntryIds.size() > 2000) {
					ActCalcHelper.calcResultExecuteBatch(INSERT_INVENTRY_ENTRY_SQL, addResultEntryIds, orgId, periodId);
					addResultEntryIds.clear();
				}
			}
		}
		
		// This writes whatever is left after the last full batch; a group with no matched rows
		// issues no statement.
		if (!addResultEntryIds.isEmpty()) {
			ActCalcHelper.calcResultExecuteBatch(INSERT_INVENTRY_ENTRY_SQL, addResultEntryIds, orgId, periodId);
			addResultEntryIds.clear();
		}
	}
	

}
