/*
 * Turns grouped input rows into saved finish cost transfer bills ("aca_finishcosttranfer") and
 * sends one status row per accepted or rejected source bill to the collector. reduce splits its
 * group by source bill id, and generteBill checks the first row, builds the head with
 * addBillHeadData, then one entry per distinct source bill entry with one cost-element subentry
 * per row. Amounts are then either recomputed from the subentries (back-calculation sources found
 * in sourceIdToSeqMap, or when isSumDetailAmt is set) or checked against them. All accepted bills
 * are saved in a single call after every group is processed.
 */
package kd.macc.aca.algox.costtranfer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * <h2>各类核算成本结转单保存计算方法</h2>
 */
public class FinishCostTranFerSaveFunction extends GroupReduceFunction {

	private static final Log logger = LogFactory.getLog(FinishCostTranFerSaveFunction.class);
	private static final long serialVersionUID = 1L;
	// 成本反算的来源单据主键与计算单号的映射	
	Map<Long, String> sourceIdToSeqMap =  null;
	// 单价精度
	private int pricePricise = 4;
	// 为真时按子项金额重新汇总本期完工金额，不做一致性校验
	private boolean isSumDetailAmt = false;
	/**
	 * Columns of the rows sent to the collector: "type" is "1" for a built bill or "0" for a
	 * failure, and "msg" holds the failure text.
	 */
	private RowMeta rowMeta = new RowMeta(new String[] { "type", "msg" },
			new DataType[] { DataType.StringType, DataType.StringType });
	
	public FinishCostTranFerSaveFunction(Map<Long, String> sourceIdToSeqMap,int pricePricise,boolean isSumDetailAmt) {		 
		this.sourceIdToSeqMap = sourceIdToSeqMap;
		this.pricePricise = pricePricise;
		this.isSumDetailAmt = isSumDetailAmt;
	}
	
	public RowMeta getResultRowMeta() {
		return rowMeta;
	}

	/**
	 * Each distinct source bill id becomes one candidate bill; a null id is a valid HashMap key
	 * and forms its own group.
	 */
	public void reduce(Iterable<RowX> iterable, Collector cols) {
		Map<Long, List<RowX>> sourcebillRowsMap = Maps.newHashMapWithExpectedSize(10);
		for (RowX row : iterable) {
			Long sourcebill = row.getLong(sourceRowMeta.getFieldIndex("sourcebill"));
			// 来源单据id相同的放同组
			sourcebillRowsMap.computeIfAbsent(sourcebill, k -> Lists.newArrayList()).add(row);
		}

		logger.info("FinishCostTranFerSaveFunction reduce sourcebillRowsMap size:{}", sourcebillRowsMap.size());

		// Saving waits until every group is built, so nothing from this call is persisted if a
		// later group throws.
		List<DynamicObject> savaDatas = Lists.newArrayList();
		for (List<RowX> listRows : sourcebillRowsMap.values()) {
			DynamicObject finishCostData = generteBill(listRows, cols);
			if (finishCostData != null) {
				savaDatas.add(finishCostData);
			}
		}
		SaveServiceHelper.save(savaDatas.toArray(new DynamicObject[0]));
	}

	/**
	 * Returns the bill for one source bill, or null after collecting an error row. billstatus,
	 * billno, factbillno and bizbillentryid are read from the first row only, so that row alone
	 * decides these checks.
	 */
	private DynamicObject generteBill(List<RowX> listRows, Collector cols) {
		if (listRows.isEmpty()) {
			return null;
		}
		String billstatus = listRows.get(0).getString(sourceRowMeta.getFieldIndex("billstatus"));
		String billno = listRows.get(0).getString(sourceRowMeta.getFieldIndex("billno"));
		String factbillno = listRows.get(0).getString(sourceRowMeta.getFieldIndex("factbillno"));
		// 处理异常数据
		if (StringUtils.isEmpty(billstatus)) {
			cols.collect(getReturnRow("0", String.format(ResManager.loadKDString("单据号：%s 引入失败，未找到对应的对应的核算成本记录，请检查数据。",
					"FinishCostTranFerSaveFunction_0", "macc-aca-algox", new Object[0]), factbillno)));
			return null;
		} else if (!"C".equals(billstatus)) {
			cols.collect(getReturnRow("0",
					String.format(ResManager.loadKDString("单据号：%s 引入失败，对应的核算成本记录尚未审核，请检查数据。",
							"FinishCostTranFerSaveFunction_1", "macc-aca-algox", new Object[0]), billno)));
			return null;
		}

		Long bizbillentryid = listRows.get(0).getLong(sourceRowMeta.getFieldIndex("bizbillentryid"));
		if (CadEmptyUtils.isEmpty(bizbillentryid)) {
			cols.collect(getReturnRow("0", String.format(ResManager.loadKDString("单据号：%s 引入失败，对应的核算成本记录未找到，请检查数据。",
					"FinishCostTranFerSaveFunction_2", "macc-aca-algox", new Object[0]), factbillno)));
			return null;
		}
		// 设置单据头数据
		DynamicObject finishCostData = addBillHeadData(listRows.get(0));

		// Maps a source bill entry id to its bill entry, so rows sharing an id add subentries to
		// one entry instead of creating duplicates.
		Map<Long, DynamicObject> sourcebillEntryToDyn = Maps.newHashMapWithExpectedSize(10);
		for (RowX row : listRows) {
			generteDetailRow(finishCostData, row, sourcebillEntryToDyn);
		}
		boolean isBPBill = sourceIdToSeqMap.containsKey(listRows.get(0).getLong(sourceRowMeta.getFieldIndex("sourcebill")));
		if(isBPBill || isSumDetailAmt){
			BigDecimal sumAmt = calcDynActAmt(finishCostData);
			// 成本反算单据金额合计为零时不生成结转单
			if (isBPBill && sumAmt.compareTo(BigDecimal.ZERO) == 0) {
				// This path returns null without collecting any status row, so the caller receives
				// neither success nor failure for the bill.
				return null;
			}
		} else {
			// 检查本期完工金额与子项金额合计是否相等
			String errorMsg = checkDynActAmt(finishCostData, billno);
			// An empty string from checkDynActAmt means every entry matched.
			if(!CadEmptyUtils.isEmpty(errorMsg)){
				cols.collect(getReturnRow("0",errorMsg));
				return null;
			}
		}
		// The success row has type "1" and no message, because getReturnRow sets msg only for type
		// "0".
		cols.collect(getReturnRow("1",null));
		return finishCostData;
	}

	/**
	 * <h2>检查本期完工金额与成本项目金额之和是否相符</h2>
	 * @param finishCostData 实际数量计算成本结转单
	 * @return 不一致时的错误信息，否则为空串
	 */
	private String checkDynActAmt(DynamicObject finishCostData, String billno) {
		// Stops at the first entry whose actualcost (copied from that entry's first row) differs
		// from the sum of its sub_actualcost values; null counts as zero, and compareTo ignores
		// scale, so 100 and 100.00 match.
		DynamicObjectCollection entrys = finishCostData.getDynamicObjectCollection("entry");
		for (DynamicObject entry : entrys) {
			DynamicObjectCollection subentrycostelement = entry.getDynamicObjectCollection("subentrycostelement");

			BigDecimal subActualcost = BigDecimal.ZERO ;
			for (DynamicObject subEntry : subentrycostelement) {
				subActualcost = subActualcost.add(BigDecimalUtil.getOrZero(subEntry.getBigDecimal("sub_actualcost")));
			}
			BigDecimal actualcost = BigDecimalUtil.getOrZero(entry.getBigDecimal("actualcost"));
			if(actualcost.compareTo(subActualcost) != 0){
				return String.format(ResManager.loadKDString("单据（编号：%s）引入失败，实际成本计算结果单的本期完工金额与对应核算成本记录金额不一致。",
						"FinishCostTranFerSaveFunction_3", "macc-aca-algox", new Object[0]), billno);
			}
		}
		return "";
	}

	/**	
	 * <h2>重新按行汇总实际数量产出单据的本期完工金额</h2>
	 * @return 各分录本期完工金额合计
	 */
	private BigDecimal calcDynActAmt(DynamicObject finishCostData) {
		// Overwrites each entry's actualcost with its subentry sum and returns the grand total.
		// Example: subentries 60 and 40, baseqty 8, precision 4 give actualcost 100 and
		// unitactualcost 12.5000.
		DynamicObjectCollection entrys = finishCostData.getDynamicObjectCollection("entry");
		BigDecimal sumAmt = BigDecimal.ZERO;
		for (DynamicObject entry : entrys) {
			BigDecimal actAmt = BigDecimal.ZERO;
			DynamicObjectCollection subentrycostelements = entry.getDynamicObjectCollection("subentrycostelement");
			for (DynamicObject subEntry : subentrycostelements) {
				actAmt = actAmt.add(BigDecimalUtil.getOrZero(subEntry.getBigDecimal("sub_actualcost")));
			}
			entry.set("actualcost", actAmt);
			sumAmt = sumAmt.add(actAmt);

			// 重新计算单位实际成本
			BigDecimal baseqty = BigDecimalUtil.getOrZero(entry.getBigDecimal("baseqty"));
			BigDecimal unitactualcost = BigDecimal.ZERO;
			// A zero or missing baseqty leaves unit cost at zero rather than dividing by zero; a
			// negative quotient is also set to zero, while actualcost keeps its negative value.
			if(baseqty.compareTo(BigDecimal.ZERO) != 0){
				unitactualcost = actAmt.divide(baseqty, pricePricise, RoundingMode.HALF_UP);
				if (unitactualcost.compareTo(BigDecimal.ZERO) < 0) {
					unitactualcost = BigDecimal.ZERO;
				}
			}
			entry.set("unitactualcost", unitactualcost);
		}
		return sumAmt;
	}

	/**
	 * Builds a two-column row matching rowMeta; for type "1" the msg column stays unset.
	 */
	private RowX getReturnRow(String type, String msg) {
		RowX row = new RowX(2);
		row.set(0, type);
		if ("0".equals(type)) { // 错误
			row.set(1, msg);
		}
		return row;
	}

	private void generteDetailRow(DynamicObject finishCostData, RowX row, Map<Long, DynamicObject> sourcebillEntryToDyn) {

		Long sourcebillentry = row.getLong(sourceRowMeta.getFieldIndex("sourcebillentry"));

		// A row with no source bill entry id adds neither an entry nor a subentry.
		if (CadEmptyUtils.isEmpty(sourcebillentry)) {
			return;
		}
		DynamicObject entry = sourcebillEntryToDyn.get(sourcebillentry);
		// The first row seen for an entry id fills every entry-level field, including actualcost
		// and unitactualcost; later rows with that id only add a subentry.
		if (entry == null) {
			DynamicObjectCollection entrys = finishCostData.getDynamicObjectCollection("entry");
			entry = entrys.addNew();

			entry.set("material", row.get(sourceRowMeta.getFieldIndex("material")));
			entry.set("mversion", row.get(sourceRowMeta.getFieldIndex("mversion")));
			entry.set("auxpty", row.get(sourceRowMeta.getFieldIndex("assist")));
			entry.set("lot", row.get(sourceRowMeta.getFieldIndex("lot")));
			entry.set("baseunit", getBaseUnit(row));
			entry.set("baseqty", row.get(sourceRowMeta.getFieldIndex("baseqty")));

			entry.set("actualcost", row.get(sourceRowMeta.getFieldIndex("actualcost")));

			entry.set("warehouse", row.get(sourceRowMeta.getFieldIndex("warehouse")));
			entry.set("location", row.get(sourceRowMeta.getFieldIndex("location")));
			entry.set("invtype", row.get(sourceRowMeta.getFieldIndex("invtype")));
			entry.set("invstatus", row.get(sourceRowMeta.getFieldIndex("invstatus")));
			entry.set("ownertype", row.get(sourceRowMeta.getFieldIndex("ownertype")));
			entry.set("owner", row.get(sourceRowMeta.getFieldIndex("owner")));
			entry.set("calrange", row.get(sourceRowMeta.getFieldIndex("calrange")));
			entry.set("accounttype", row.get(sourceRowMeta.getFieldIndex("accounttype")));
			entry.set("caldimension", row.get(sourceRowMeta.getFieldIndex("caldimension")));
			entry.set("costcenter", row.get(sourceRowMeta.getFieldIndex("costcenter")));

			entry.set("unitactualcost", row.get(sourceRowMeta.getFieldIndex("unitactualcost")));

			entry.set("relacostobject", row.get(sourceRowMeta.getFieldIndex("costobject")));

			entry.set("sourcebillentry", sourcebillentry);

			entry.set("srccostcenter", row.getLong(sourceRowMeta.getFieldIndex("srccostcenter")));

			entry.set("profitcenter", row.getLong(sourceRowMeta.getFieldIndex("profitcenter")));

			sourcebillEntryToDyn.put(sourcebillentry, entry);
		}
		DynamicObjectCollection subentrycostelements = entry.getDynamicObjectCollection("subentrycostelement");
		addSubEntryData(subentrycostelements, row);
	}
	
	/**
	 * Uses colunit and falls back to baseunit when colunit is empty; it serves both the entry and
	 * the subentry unit.
	 */
	private Long getBaseUnit(RowX row){
		Long unit = row.getLong(sourceRowMeta.getFieldIndex("colunit"));
		if(CadEmptyUtils.isEmpty(unit)){
			unit = row.getLong(sourceRowMeta.getFieldIndex("baseunit"));
		}
		return unit;
	}

	private void addSubEntryData(DynamicObjectCollection subentrycostelements, RowX row) {

		Long subelement = row.getLong(sourceRowMeta.getFieldIndex("subelement"));
		String invoutsourcetype = row.getString(sourceRowMeta.getFieldIndex("invoutsourcetype"));

		// Each row adds exactly one subentry, even with an empty subelement; element is copied
		// only for a non-empty subelement.
		DynamicObject subentrycostelement = subentrycostelements.addNew();
		subentrycostelement.set("subelement", subelement);

		// 非空成本要素需要设置要素类型
		if (!CadEmptyUtils.isEmpty(subelement)) {
			subentrycostelement.set("element", row.getString(sourceRowMeta.getFieldIndex("element")));
		}
		
		Long sub_material = row.getLong(sourceRowMeta.getFieldIndex("sub_material"));
		// 非空物料需要设置基本单位
		if (!CadEmptyUtils.isEmpty(sub_material)) {
			// sub_baseunit comes from the same colunit/baseunit lookup as the entry unit.
			subentrycostelement.set("sub_baseunit", getBaseUnit(row));
		}
		// 设置子项本期完工数量
		BigDecimal qty = row.getBigDecimal(sourceRowMeta.getFieldIndex("qty"));
		BigDecimal amount = row.getBigDecimal(sourceRowMeta.getFieldIndex("amount"));
		subentrycostelement.set("sub_baseqty", qty);

		// 设置子项本期完工金额
		subentrycostelement.set("sub_actualcost", amount);
		subentrycostelement.set("sub_currency", row.get(sourceRowMeta.getFieldIndex("localcurrency")));

		subentrycostelement.set("invoutsourcetype", invoutsourcetype);

		// Unit cost is set only when CadEmptyUtils reports neither qty nor amount as empty.
		// Example: amount 10, qty 3, precision 4 gives 3.3333; a negative quotient is stored as
		// zero.
		if (!CadEmptyUtils.isEmpty(qty) && !CadEmptyUtils.isEmpty(amount)) {
			BigDecimal unitactualcost = amount.divide(qty, pricePricise, RoundingMode.HALF_UP);
			if (unitactualcost.compareTo(BigDecimal.ZERO) < 0) {
				unitactualcost = BigDecimal.ZERO;
			} 
			subentrycostelement.set("sub_unitactualcost", unitactualcost);
		}
		subentrycostelement.set("submaterial", row.getLong(sourceRowMeta.getFieldIndex("submaterial")));
		subentrycostelement.set("submaterialbaseqty", row.getBigDecimal(sourceRowMeta.getFieldIndex("submaterial_qty")));
		subentrycostelement.set("submaterialbaseunit", row.getLong(sourceRowMeta.getFieldIndex("submaterial_unit")));
	}

	private DynamicObject addBillHeadData(RowX row) {
		// Head status is fixed to "C", and creator and createtime come from the current request
		// user and clock.
		DynamicObject finishCostData = BusinessDataServiceHelper.newDynamicObject("aca_finishcosttranfer");

		finishCostData.set("org", row.getLong(sourceRowMeta.getFieldIndex("calorg")));
		finishCostData.set("costaccount", row.getLong(sourceRowMeta.getFieldIndex("costaccount")));

		Long sourcebill = row.getLong(sourceRowMeta.getFieldIndex("sourcebill"));
		
		String billno = row.getString(sourceRowMeta.getFieldIndex("billno"));
		// 成本反算根据id获取计算单号
		if (sourceIdToSeqMap.containsKey(sourcebill)) {
			billno = sourceIdToSeqMap.get(sourcebill);
		}
		if(billno != null && billno.length() > 80){
			billno = billno.substring(0, 80);
		}
		
		finishCostData.set("billno", billno);
		finishCostData.set("sourcecalid", row.get(sourceRowMeta.getFieldIndex("id")));
		finishCostData.set("costobject", row.get(sourceRowMeta.getFieldIndex("costobject")));
		finishCostData.set("calbilltype", row.get(sourceRowMeta.getFieldIndex("calbilltype")));
		finishCostData.set("billtype", row.get(sourceRowMeta.getFieldIndex("billtype")));
		finishCostData.set("biztype", row.get(sourceRowMeta.getFieldIndex("biztype")));

		finishCostData.set("invscheme", row.getLong(sourceRowMeta.getFieldIndex("invscheme")));
		finishCostData.set("localcurrency", row.getLong(sourceRowMeta.getFieldIndex("localcurrency")));

		finishCostData.set("period", row.getLong(sourceRowMeta.getFieldIndex("period")));
		finishCostData.set("bookdate", row.get(sourceRowMeta.getFieldIndex("bookdate")));
		finishCostData.set("adminorg", row.getLong(sourceRowMeta.getFieldIndex("adminorg")));
		finishCostData.set("bizdate", row.get(sourceRowMeta.getFieldIndex("bizdate")));
		
		finishCostData.set("sourcebill", sourcebill);

		finishCostData.set("billstatus", "C");

		finishCostData.set("creator", RequestContext.get().getCurrUserId());
		finishCostData.set("createtime", new Date());

		// 处理凭证
		// 已经生成凭证字段
		Boolean isvoucher = row.getBoolean(sourceRowMeta.getFieldIndex("isvoucher"));
		// 单据生成了凭证，且不在成本反算映射中，则写入关联凭证信息
		if (isvoucher && !sourceIdToSeqMap.containsKey(sourcebill)) {
			String voucher = getVoucher(row);
			if (StringUtils.isNotEmpty(voucher)) {
				finishCostData.set("sourcevoucher", true);
				finishCostData.set("creatvoucher", false);
				finishCostData.set("vouchernum", voucher);
				finishCostData.set("voucherid", row.getLong(sourceRowMeta.getFieldIndex("fivoucherid")));
			}
		}

		return finishCostData;
	}

	/**
	 * 获取凭证号，以逗号分隔，最长255个字符
	 */
	private String getVoucher(RowX row) {
		// Joins the non-empty voucher numbers in a fixed order, each followed by a comma. Example:
		// "V1" and "V2" give "V1,V2,", and removing the last character returns "V1,V2". Past 255
		// characters the first 255 are kept unchanged, so a comma at the cut remains.
		StringBuilder stringBuilder = new StringBuilder();
		String fivouchernum = row.getString(sourceRowMeta.getFieldIndex("fivouchernum"));
		String tempvouchernum = row.getString(sourceRowMeta.getFieldIndex("tempvouchernum"));
		String dischargevouchernum = row.getString(sourceRowMeta.getFieldIndex("dischargevouchernum"));
		String carryovervouchernum = row.getString(sourceRowMeta.getFieldIndex("carryovervouchernum"));
		String feevouchernum = row.getString(sourceRowMeta.getFieldIndex("feevouchernum"));
		if (!StringUtils.isEmpty(fivouchernum)) {
			stringBuilder.append(fivouchernum).append(",");
		}
		if (!StringUtils.isEmpty(tempvouchernum)) {
			stringBuilder.append(tempvouchernum).append(",");
		}
		if (!StringUtils.isEmpty(dischargevouchernum)) {
			stringBuilder.append(dischargevouchernum).append(",");
		}
		if (!StringUtils.isEmpty(carryovervouchernum)) {
			stringBuilder.append(carryovervouchernum).append(",");
		}
		if (!StringUtils.isEmpty(feevouchernum)) {
			stringBuilder.append(feevouchernum).append(",");
		}
		int length = stringBuilder.length();
		if (length > 255) {
			return stringBuilder.substring(0, 255);
		} else if (length > 1) {
			return stringBuilder.substring(0, length - 1);
		}
		// An empty builder returns "", which makes addBillHeadData skip the voucher fields.
		return "";
	}
}
