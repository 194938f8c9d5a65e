/*
 * Builds one finish cost transfer bill from each group of rows, saves it, and emits a status row
 * for each saved bill. The first row of a group fills the bill header along with the org, cost
 * account, period, currency and book date given to the constructor. Each row then adds a cost
 * element sub-entry under an entry keyed by its source bill entry id, and that entry is created
 * the first time the id appears. Entry actual costs are then recomputed from their sub-entries.
 * The bill is saved unless its source bill is in the sequence map and its total is zero.
 */
package kd.macc.aca.algox.costtranfer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 完工结转 - 生成并保存完工结转单
 */
public class FinishCostTranFerProfitSaveFunction extends GroupReduceFunction {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Maps a source bill id to the bill number to use. A key present here also makes a bill with a
	 * zero total be skipped instead of saved.
	 */
	Map<Long, String> sourceIdToSeqMap = null;
	private Long currencyId = 0L;
	private Long orgId;
	private Long costaccountId;
	private Long periodId;
	private Date bookdate;
	/**
	 * Output layout: type, where "1" marks a saved bill, and msg.
	 */
	private RowMeta rowMeta = new RowMeta(new String[] { "type", "msg" },
			new DataType[] { DataType.StringType, DataType.StringType });
	
	/**
	 * These values are held as given and reused for every group this function reduces.
	 */
	public FinishCostTranFerProfitSaveFunction(Map<Long, String> sourceIdToSeqMap, Long currencyId, Long orgId,
			Long costaccountId, Long periodId, Date bookdate) {
		this.sourceIdToSeqMap = sourceIdToSeqMap;
		this.currencyId = currencyId;
		this.orgId = orgId;
		this.costaccountId = costaccountId;
		this.periodId = periodId;
		this.bookdate = bookdate;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector cols) {
		// Buffers the group so the first row can seed the header before all the rows are walked.
		List<RowX> listRows = Lists.newArrayList();
		for (RowX row : iterable) {
			listRows.add(row);
		}

		// An empty group saves nothing and emits nothing.
		if (listRows.isEmpty()) {
			return;
		}

		// Header fields come from the first row only; later rows' costobject and sourcebill are
		// not read for the header.
		DynamicObject finishCostData = addBillHeadData(listRows.get(0));
		// 源单分录id对应单据体动态对象
		Map<Long, DynamicObject> sourcebillEntryToDyn = Maps.newHashMapWithExpectedSize(10);
		// Rows that share a source bill entry id go under one entry, each adding its own
		// sub-entry.
		for (RowX row : listRows) {
			generteDetailRow(finishCostData, row, sourcebillEntryToDyn);
		}
		// Decided from the first row's source bill, the same one used to pick billno.
		boolean isBPBill = sourceIdToSeqMap.containsKey(listRows.get(0).getLong(sourceRowMeta.getFieldIndex("sourcebill")));
		BigDecimal sumAmt = calcDynActAmt(finishCostData);
		//排除单头行金额为0的保存
		if (sumAmt.compareTo(BigDecimal.ZERO) != 0 || !isBPBill) {
			// Reached when the total is nonzero or the source bill is not in the map. For example,
			// sub-entries of 100 and -100 for a mapped source bill give 0, so nothing is saved or
			// emitted.
			SaveServiceHelper.save(new DynamicObject[] { finishCostData });
			cols.collect(getReturnRow("1", null));
		}
	}
	
	/**
	 * Sets each entry's actualcost to the sum of its sub-entries' sub_actualcost, counting null as
	 * zero, sets unitactualcost to zero, and returns the total over all entries. For example,
	 * sub-entries of 30 and 20 give an actualcost of 50.
	 */
	private BigDecimal calcDynActAmt(DynamicObject finishCostData) {
		DynamicObjectCollection entrys = finishCostData.getDynamicObjectCollection("entry");
		BigDecimal sumAmt = BigDecimal.ZERO;
		for (DynamicObject entry : entrys) {
			BigDecimal actAmt = BigDecimal.ZERO;
			DynamicObjectCollection subentrycostelements = entry.getDynamicObjectCollection("subentrycostelement");
			for (DynamicObject subEntry : subentrycostelements) {
				actAmt = actAmt.add(BigDecimalUtil.getOrZero(subEntry.getBigDecimal("sub_actualcost")));
			}
			// Replaces the amount copied from the first row when the entry was created.
			entry.set("actualcost", actAmt);
			sumAmt = sumAmt.add(actAmt);
			entry.set("unitactualcost", BigDecimal.ZERO);
		}
		return sumAmt;
	}

	/**
	 * Only type "0" carries a message; reduce emits only type "1", so msg stays unset.
	 */
	private RowX getReturnRow(String type, String msg) {
		RowX row = new RowX(2);
		row.set(0, type);
		if ("0".equals(type)) {
			row.set(1, msg);
		}
		return row;
	}

	private void generteDetailRow(DynamicObject finishCostData, RowX row, Map<Long, DynamicObject> sourcebillEntryToDyn) {
		Long sourcebillentry = row.getLong(sourceRowMeta.getFieldIndex("sourcebillentry"));
		// Rows whose entry id CadEmptyUtils treats as empty are dropped and add no cost.
		if (CadEmptyUtils.isEmpty(sourcebillentry)) {
			return;
		}
		DynamicObject entry = sourcebillEntryToDyn.get(sourcebillentry);
		// A new entry takes its fields from the first row seen with this id.
		if (entry == null) {
			DynamicObjectCollection entrys = finishCostData.getDynamicObjectCollection("entry");
			// 添加单据体
			entry = entrys.addNew();
			entry.set("material",row.get(sourceRowMeta.getFieldIndex("material")));
			entry.set("mversion",row.get(sourceRowMeta.getFieldIndex("mversion")));
			entry.set("auxpty",row.get(sourceRowMeta.getFieldIndex("assist")));
			entry.set("lot",row.get(sourceRowMeta.getFieldIndex("lot")));
			entry.set("baseunit",row.getLong(sourceRowMeta.getFieldIndex("baseunit")));
			entry.set("baseqty",row.get(sourceRowMeta.getFieldIndex("qty")));
			// This is provisional; calcDynActAmt overwrites it with the sub-entry sum before the
			// save.
			entry.set("actualcost",row.get(sourceRowMeta.getFieldIndex("amount")));
			entry.set("costcenter",row.get(sourceRowMeta.getFieldIndex("costcenter")));
			entry.set("relacostobject",row.get(sourceRowMeta.getFieldIndex("costobject")));
			entry.set("sourcebillentry",sourcebillentry);
			entry.set("srccostcenter",row.getLong(sourceRowMeta.getFieldIndex("costcenter")));
			entry.set("profitcenter",row.getLong(sourceRowMeta.getFieldIndex("profitcenter")));
			// Stored so that later rows with the same id reuse this entry.
			sourcebillEntryToDyn.put(sourcebillentry, entry);
		}
		DynamicObjectCollection subentrycostelements = entry.getDynamicObjectCollection("subentrycostelement");
		addSubEntryData(subentrycostelements, row);
	}

	/**
	 * Adds one sub-entry per row, so three rows for the same entry yield three sub-entries.
	 */
	private void addSubEntryData(DynamicObjectCollection subentrycostelements, RowX row) {
		Long subelement = row.getLong(sourceRowMeta.getFieldIndex("subelement"));
		String invoutsourcetype = row.getString(sourceRowMeta.getFieldIndex("invoutsourcetype"));
		DynamicObject subentrycostelement = subentrycostelements.addNew();
		subentrycostelement.set("subelement",subelement);
		// The element is set only when the subelement is not empty.
		if (!CadEmptyUtils.isEmpty(subelement)) {
			subentrycostelement.set("element", row.getString(sourceRowMeta.getFieldIndex("element")));
		}
		Long sub_material = row.getLong(sourceRowMeta.getFieldIndex("material"));
		// The base unit is copied only when the row's material is not empty.
		if (!CadEmptyUtils.isEmpty(sub_material)) {
			subentrycostelement.set("sub_baseunit", row.getLong(sourceRowMeta.getFieldIndex("baseunit")));
		}
		BigDecimal qty = row.getBigDecimal(sourceRowMeta.getFieldIndex("qty"));
		BigDecimal amount = row.getBigDecimal(sourceRowMeta.getFieldIndex("amount"));
		subentrycostelement.set("sub_baseqty",qty);
		subentrycostelement.set("sub_actualcost",amount);
		// This is the same currency as the bill's localcurrency.
		subentrycostelement.set("sub_currency", currencyId);
		subentrycostelement.set("invoutsourcetype", invoutsourcetype);
		subentrycostelement.set("submaterial", row.getLong(sourceRowMeta.getFieldIndex("submaterial")));
        subentrycostelement.set("submaterialbaseunit", row.getLong(sourceRowMeta.getFieldIndex("submaterialbaseunit")));
        subentrycostelement.set("submaterialbaseqty", row.getBigDecimal(sourceRowMeta.getFieldIndex("submaterialbaseqty")));
	}

	/**
	 * Creates an unsaved aca_finishcosttranfer object and fills its header.
	 */
	private DynamicObject addBillHeadData(RowX row) {
		DynamicObject finishCostData = BusinessDataServiceHelper.newDynamicObject("aca_finishcosttranfer");
		finishCostData.set("org",orgId);
		finishCostData.set("costaccount",costaccountId);
		Long sourcebill = row.getLong(sourceRowMeta.getFieldIndex("sourcebill"));
		// A generated id string is the default number, and a mapped value replaces it.
		String billno = ID.genStringId();
		if (sourceIdToSeqMap.containsKey(sourcebill)) {
			billno = sourceIdToSeqMap.get(sourcebill);
		}
		// A number longer than 80 characters is cut to its first 80; a null number is kept as is.
		if (billno != null && billno.length() > 80) {
			billno = billno.substring(0, 80);
		}
		finishCostData.set("billno",billno);
		finishCostData.set("costobject",row.get(sourceRowMeta.getFieldIndex("costobject")));
		finishCostData.set("localcurrency",currencyId);
		finishCostData.set("period",periodId);
		finishCostData.set("bookdate",bookdate);
		// The business date is set to the book date.
		finishCostData.set("bizdate",bookdate);
		finishCostData.set("sourcebill", sourcebill);
		//单据状态直接为已审核
		finishCostData.set("billstatus", "C");
		// The creator is the current request's user, and the creation time is the moment the
		// header is built.
		finishCostData.set("creator", RequestContext.get().getCurrUserId());
		finishCostData.set("createtime", new Date());
		
		return finishCostData;
	}

}
