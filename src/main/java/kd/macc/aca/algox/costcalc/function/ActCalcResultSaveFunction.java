/*
 * Turns each group of cost-detail rows into one "aca_calcresult" bill and saves it, using the
 * final results already computed per main cost object. The first row of a group gives the bill's
 * main cost object and cost center. For each cost object in that main cost object's result map,
 * one detail entry is written per source row, followed by one "finalResult" summary entry. The
 * entry sequence runs on across cost objects. Whether the year-to-date figures restart depends on
 * firstPeriod. The entry fields in QTYFIELDS then go through an out-of-range check before the
 * single save; nothing is emitted to the collector.
 */
package kd.macc.aca.algox.costcalc.function;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.common.ActSubItemRow;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @desc: 计算结果保存
 */

public class ActCalcResultSaveFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 8750794000883579691L;

    private static final Log logger = LogFactory.getLog(ActCalcResultSaveFunction.class);

    /**
     * Entry fields, both quantities and amounts, passed through
     * BigDecimalUtil.getOutOfRangeToSetMax once all entries of a bill exist; a new stored numeric
     * field only gets that treatment if it is listed here.
     */
    private static final String[] QTYFIELDS = new String[] { "pdstartqty", "pdstartamount", "startadjqty", "startadjamt", "pdcurrqty",
            "pdcurramount", "pdsumqty", "pdsumamount", "yearpdsumqty", "yearpdsumamount", "currcomqty", "currcomamount", "pdendqty",
            "pdendamount", "endadjqty", "endadjamt", "sumcomqty", "sumcomamount", "yearsumcomqty", "yearsumcomamount" };

    /**
     * Run-wide settings read throughout: org, cost account, currency, period, calc report id,
     * price and amount scales, profit-center flag, first-period flag and the debug filter.
     */
    private ActCostCalcArgsVo args;

    /**
     * Outer key is the main cost object id, inner key each cost object whose result belongs to it;
     * the inner map's iteration order decides the order of cost objects in the bill.
     */
    private Map<Long,Map<Long,AcaResultFinalResultVO>> calcCostobjectFinalResultMap;

    /**
     * Cost object ids whose year-to-date figures restart even when the run is not a first period;
     * may be null, which firstPeriod allows.
     */
    private Set<Long> crossPeriodResultCbIds = null;

    /**
     * Stores the arguments by reference; the maps and set are only read here, never modified.
     */
    public ActCalcResultSaveFunction(ActCostCalcArgsVo args, Map<Long,Map<Long,AcaResultFinalResultVO>> calcCostobjectFinalResultMap, Set<Long> crossPeriodResultCbIds){
        this.args = args;
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
        this.crossPeriodResultCbIds = crossPeriodResultCbIds;
    }

    /**
     * Output rows use the input schema unchanged, since reduce writes straight to the database and
     * emits nothing.
     */
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // The rows are needed more than once (first row for the header keys, then bucketing by
        // cost object), so the iterable is copied into a list.
        List<RowX> iterRows = Lists.newArrayList();
        for (RowX row : iterable){
            iterRows.add(row);
        }
        if (iterRows.isEmpty()){
            return;
        }
        // Every row of the group is taken to share the first row's main cost object and cost
        // center; they become the bill header.
        Long mainCostObjectId = iterRows.get(0).getLong(sourceRowMeta.getFieldIndex("mainCostObjectId"));
        Long costCenterId = iterRows.get(0).getLong(sourceRowMeta.getFieldIndex("costCenterId"));

        // A main cost object with no precomputed final result produces no bill at all.
        if (!calcCostobjectFinalResultMap.containsKey(mainCostObjectId)){
            return;
        }

        Map<Long, AcaResultFinalResultVO> resultVoMaps=calcCostobjectFinalResultMap.get(mainCostObjectId);

        // Evaluated on the main cost object id, so every cost object under it uses the same
        // first-period flag.
        boolean isFirstPeriod = firstPeriod(mainCostObjectId);

        // A cost object present in resultVoMaps but with no rows gets null from this map;
        // generateEntryEntityRow then writes only its summary entry.
        Map<Long,List<RowX>> costObjectRowsMap = Maps.newHashMapWithExpectedSize(resultVoMaps.size());

        for (RowX row : iterRows){
            Long costObjectId = row.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
            costObjectRowsMap.computeIfAbsent(costObjectId, t-> Lists.newArrayList()).add(row);
        }

        DynamicObject calcResult = createCalcResultBill(costCenterId, mainCostObjectId);
        // The profit center is read from the main cost object's own result, so in profit-center
        // mode the main cost object must also be a key of its inner map; both the reference and
        // its _id column are set.
        if (args.isProfitCenterCalc()){
            calcResult.set("profitcenter", resultVoMaps.get(mainCostObjectId).getProfitCenterId());
            calcResult.set("profitcenter_id", resultVoMaps.get(mainCostObjectId).getProfitCenterId());
        }
        DynamicObjectCollection entryEntity = calcResult.getDynamicObjectCollection("entryentity");
        // seq is threaded through every call and each call returns the next free number. Example:
        // cost object A with 3 rows takes 0 to 3 (three details plus summary), so B starts at 4.
        int seq = 0;
        for (Map.Entry<Long, AcaResultFinalResultVO> entry : resultVoMaps.entrySet()){
            //根据结果结算对象的成本明细数据生成分录行并返回序号
            seq = generateEntryEntityRow(entryEntity, costObjectRowsMap.get(entry.getKey()), entry.getKey(), entry.getValue(), seq, isFirstPeriod);
        }

        // Runs only after every entry has been built, so the check covers derived values in both
        // detail and summary entries.
        qtyValCheckSet(entryEntity);

        // One save per group; any exception raised earlier in this method means nothing is saved
        // for the group.
        SaveServiceHelper.save(new DynamicObject[] { calcResult });
    }

    /**
     * Null field values are skipped; every other listed value is replaced by whatever
     * BigDecimalUtil.getOutOfRangeToSetMax returns for it.
     */
    private void qtyValCheckSet (DynamicObjectCollection entryEntity){
        for(DynamicObject dyn : entryEntity){
            //针对关键数量字段进行校验是否需要保存为最大最小值
            for(String field : QTYFIELDS){
                BigDecimal val = dyn.getBigDecimal(field);
                if (val != null){
                    dyn.set(field, BigDecimalUtil.getOutOfRangeToSetMax(val));
                }
            }
        }
    }

    /**
     * Adds one detail entry per source row of the cost object, then one summary entry. Detail
     * amounts are summed into the summary, while the summary's quantities come from the
     * product-level result VO rather than from the rows. Returns the sequence number after the
     * last entry added.
     */
    private int generateEntryEntityRow(DynamicObjectCollection entryEntity, List<RowX> costobjectRows,
                                       Long costobjectId, AcaResultFinalResultVO resultVo, int seq, boolean isFirstPeriod) {
        Long matId = 0L;
        Long matVerId = 0L;
        Long matAuxId = 0L;
        int matUnitPrecision = 0;
        BigDecimal proFinQty = BigDecimal.ZERO;// 当期完工数量
        BigDecimal proPlanQty = BigDecimal.ZERO;// 投产数量
        BigDecimal totalAmount = BigDecimal.ZERO;//费用投入汇总金额
        BigDecimal totalFinAmt = BigDecimal.ZERO;//一般费用完工汇总金额
        BigDecimal totalInAmt = BigDecimal.ZERO;//费用期末在产品汇总金额
        BigDecimal totalPdStartAmt = BigDecimal.ZERO;//费用期初在产品汇总金额
        BigDecimal totalPdStartAdjAmt = BigDecimal.ZERO;//期初调整金额汇总
        BigDecimal totalPdEndAdjAmt = BigDecimal.ZERO;//期末调整金额汇总
        BigDecimal totalPdSumAmt = BigDecimal.ZERO;//费用归集金额汇总
        BigDecimal totalSumComAmt = BigDecimal.ZERO;//费用累计完工金额汇总
        BigDecimal totalYearPdSumAmt = BigDecimal.ZERO;//费用归集年累计金额汇总
        BigDecimal totalYearSumComAmt = BigDecimal.ZERO;//费用年累计完工金额汇总

        BigDecimal proPdStartQty = BigDecimal.ZERO;//产品期初在产品数量
        BigDecimal proStartAdjQty = BigDecimal.ZERO;//产品期初调整数量
        BigDecimal proEndAdjQty = BigDecimal.ZERO;//产品期末调整数量
        BigDecimal proPdSumQty = BigDecimal.ZERO;//产品累计归集数量
        BigDecimal proSumComQty = BigDecimal.ZERO;//产品累计完工数量
        BigDecimal proYearSumInputQty = BigDecimal.ZERO;//产品本年累计投入数量
        BigDecimal proYearSumFinishQty = BigDecimal.ZERO;//产品本年累计完工数量

        BigDecimal totalCurrComQty = BigDecimal.ZERO;//产品累计完工数量+当期完工数量-期末调整数量

        //产品期初期末按照产品单位精度
        if (resultVo.getMatUnitPrecision() != null) {
            matUnitPrecision = resultVo.getMatUnitPrecision();
        }

        //产品级数量取自计算结果
        proFinQty = resultVo.getProFinQty();
        proPlanQty = resultVo.getProPlanQty();
        proPdStartQty = resultVo.getPdStartQty();
        proStartAdjQty = resultVo.getStartAdjQty();
        proEndAdjQty = resultVo.getEndAdjQty();
        proPdSumQty = resultVo.getPdSumQty();
        proSumComQty = resultVo.getSumComQty();
        proYearSumInputQty = resultVo.getYearSumInputQty();
        proYearSumFinishQty = resultVo.getYearSumFinishQty();

        // Product cumulative completed quantity: e.g. prior 100 + current 20 - end adjustment 5 =
        // 115. It is also the divisor for sumcomuse.
        totalCurrComQty = proSumComQty.add(proFinQty).subtract(proEndAdjQty);

        // Year-to-date restarts in a first period: e.g. prior year input 300 plus plan 50 gives
        // 350, but a first period gives 50.
        if (!isFirstPeriod){
            proYearSumInputQty = proYearSumInputQty.add(proPlanQty);
            proYearSumFinishQty = proYearSumFinishQty.add(proFinQty);
        } else {
            proYearSumInputQty = proPlanQty;
            proYearSumFinishQty = proFinQty;
        }
        // The end adjustment is subtracted in both branches, mirroring the cumulative completed
        // formula.
        proYearSumFinishQty = proYearSumFinishQty.subtract(proEndAdjQty);

        int i = 0;
        // With null or empty rows no detail entry is written and the summary entry carries zero
        // amounts.
        if (!CollectionUtils.isEmpty(costobjectRows)) {
            for (RowX row : costobjectRows) {
                // Material, version and aux ids come from the first row only and are stamped on
                // every detail entry of this cost object.
                if (i == 0) {
                    matId = row.getLong(sourceRowMeta.getFieldIndex("matId"));
                    matVerId = row.getLong(sourceRowMeta.getFieldIndex("matVerId"));
                    matAuxId = row.getLong(sourceRowMeta.getFieldIndex("matAuxId"));
                }

                Long subMatId = row.getLong(sourceRowMeta.getFieldIndex("subMatId"));
                Long subMatVerId = row.getLong(sourceRowMeta.getFieldIndex("subMatVerId"));
                Long subMatAuxId = row.getLong(sourceRowMeta.getFieldIndex("subMatAuxId"));

                Long calckeycol = row.getLong(sourceRowMeta.getFieldIndex("calckeycol"));

                //子件精度
                Integer subMatUnitPrecision = row.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
                // A missing sub-material precision means quantities are rounded to whole units.
                if (subMatUnitPrecision == null) {
                    subMatUnitPrecision = 0;
                }

                Long elementId = row.getLong(sourceRowMeta.getFieldIndex("elementId"));
                Long subElementId = row.getLong(sourceRowMeta.getFieldIndex("subElementId"));
                int isMfg = row.getInteger(sourceRowMeta.getFieldIndex("isMfg"));
                // A row with no sub-material is counted as manufacturing fee even if flagged
                // otherwise. This changes feetype and makes the unit costs below divide by
                // product-level quantities.
                if (CadEmptyUtils.isEmpty(subMatId) && isMfg == 0) {
                    isMfg = 1;
                }

                // qty and finQty are rounded to the sub-material precision before use, so year
                // totals and unit costs are built from rounded values (e.g. 2.345 at precision 2
                // becomes 2.35). The other quantities are rounded only when stored.
                BigDecimal qty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("qty")));
                qty = qty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("amount")));//投入金额
                totalAmount = totalAmount.add(amount);
                BigDecimal finQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")));
                finQty = finQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
                totalFinAmt = totalFinAmt.add(finAmt);
                BigDecimal inQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("inQty")));
                BigDecimal inAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("inAmt")));
                totalInAmt = totalInAmt.add(inAmt);

                //保存期初/期初调整
                BigDecimal pdStartQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartQty")));
                BigDecimal startadjqty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("startadjqty")));
                BigDecimal pdStartAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartAmt")));
                totalPdStartAmt = totalPdStartAmt.add(pdStartAmt);
                BigDecimal startadjamt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("startadjamt")));
                totalPdStartAdjAmt = totalPdStartAdjAmt.add(startadjamt);
                //期末调整额
                BigDecimal endadjqty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("endadjqty")));
                BigDecimal endadjamt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("endadjamt")));
                totalPdEndAdjAmt = totalPdEndAdjAmt.add(endadjamt);

                //累计归集：上期累计归集+当期投入
                BigDecimal pdSumQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdSumQty")));
                BigDecimal pdSumAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdSumAmt")));

                totalPdSumAmt = totalPdSumAmt.add(pdSumAmt);
                //年累计归集：首期直接取本期投入，非首期：取上期年累计归集+本期投入
                BigDecimal yearPdSumQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("yearSumInputQty")));
                yearPdSumQty = isFirstPeriod ? qty : yearPdSumQty.add(qty);

                BigDecimal yearPdSumAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("yearSumInputAmt")));
                yearPdSumAmt = isFirstPeriod ? amount : yearPdSumAmt.add(amount);
                totalYearPdSumAmt = totalYearPdSumAmt.add(yearPdSumAmt);

                //累计完工=上期累计完工+本期完工-期末调整:金额取字段值
                BigDecimal sumComQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("sumComQty")));
                BigDecimal sumComAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("sumComAmt")));
                totalSumComAmt = totalSumComAmt.add(sumComAmt);
                //年累计完工:首期->本期完工-期末调整;非首期:上期年累计+当前完工-期末调整
                BigDecimal yearSumComQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("yearSumFinishQty")));
                // Example: finQty 10, end adjustment 2, prior year total 40 gives 8 in a first
                // period, otherwise 48.
                yearSumComQty = isFirstPeriod ? finQty : yearSumComQty.add(finQty);
                yearSumComQty = yearSumComQty.subtract(endadjqty);
                BigDecimal yearSumComAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("yearSumFinishAmt")));
                yearSumComAmt = isFirstPeriod ? finAmt : yearSumComAmt.add(finAmt);
                yearSumComAmt = yearSumComAmt.subtract(endadjamt);
                totalYearSumComAmt = totalYearSumComAmt.add(yearSumComAmt);

                DynamicObject entry = entryEntity.addNew();

                entry.set("seq", seq++);

                entry.set("type", "detail");
                entry.set("feetype", isMfg == 1 ? "mfgFee" : "materialFee");

                entry.set("relacostobject", costobjectId);
                entry.set("relaproducttype", resultVo.getProductType());
                // A null outsource flag counts as false, leaving outsourcetype unset.
                if (Boolean.TRUE.equals(resultVo.getOutsource())) {
                    String outSourceType = row.getString(sourceRowMeta.getFieldIndex("outsourcetype"));
                    entry.set("outsourcetype", outSourceType);
                }

                entry.set("material", matId);
                entry.set("matversion", matVerId);
                entry.set("auxpty", matAuxId);
                entry.set("calckeycol", calckeycol);

                entry.set("element", elementId);
                entry.set("subelement", subElementId);
                entry.set("submaterial", subMatId);
                entry.set("submatversion", subMatVerId);
                entry.set("subauxpty", subMatAuxId);

                //期初在产品
                entry.set("pdstartqty",pdStartQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                entry.set("pdstartamount", pdStartAmt);
                entry.set("startadjqty",startadjqty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                entry.set("startadjamt", startadjamt);

                entry.set("pdcurrqty",qty);
                entry.set("pdcurramount",amount);

                // If the cumulative amount is out of range, both the quantity and the amount are
                // stored as zero, even when the quantity itself is in range.
                BigDecimal pdSumAmount = amount.add(pdSumAmt);
                //超出范围的金额置为0
                if (!BigDecimalUtil.isOutOfRange(pdSumAmount)){
                    entry.set("pdsumqty",qty.add(pdSumQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                    entry.set("pdsumamount", pdSumAmount);
                } else {
                    entry.set("pdsumqty",BigDecimal.ZERO);
                    entry.set("pdsumamount", BigDecimal.ZERO);
                }

                entry.set("yearpdsumqty",yearPdSumQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                entry.set("yearpdsumamount", yearPdSumAmt);//累计/年累计

                entry.set("currcomqty",finQty);
                entry.set("currcomamount", finAmt);
                // The unit cost stays zero when nothing was completed. Example: 100 / 3 at price
                // scale 2 gives 33.33; setUnitCost then zeroes negatives and values above its cap.
                BigDecimal currentCompletedUnitCost = BigDecimal.ZERO;
                if (finQty.compareTo(BigDecimal.ZERO) != 0) {
                    currentCompletedUnitCost = finAmt.divide(finQty, args.getPriceScale(),
                            BigDecimal.ROUND_HALF_UP);
                }
                entry.set("currcomunitcost", setUnitCost(currentCompletedUnitCost));

                // Example: finQty 6 over proFinQty 4 gives usage 1.5. For manufacturing fee the
                // unit cost is replaced by finAmt over the product quantity, e.g. 80 / 4 = 20.
                if (proFinQty.compareTo(BigDecimal.ZERO) != 0) {
                    // 完工系数保存10位数
                    BigDecimal currentCompletedUsed = finQty.divide(proFinQty, 10, BigDecimal.ROUND_HALF_UP);
                    entry.set("currcomuse", currentCompletedUsed);
                    //通用制造费用
                    if (isMfg == 1) {
                        BigDecimal mfgFeeSubElementUnitCost = finAmt.divide(proFinQty, args.getPriceScale(),
                                BigDecimal.ROUND_HALF_UP);
                        entry.set("currcomunitcost", setUnitCost(mfgFeeSubElementUnitCost));
                    }
                }
                //期末在产品/期末调整
                entry.set("pdendqty", inQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                entry.set("pdendamount", inAmt);
                entry.set("endadjqty",endadjqty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                entry.set("endadjamt", endadjamt);

                //累计完工
                BigDecimal finSumQty = sumComQty.add(finQty).subtract(endadjqty);
                BigDecimal finSumAmt = sumComAmt.add(finAmt).subtract(endadjamt);
                if (!BigDecimalUtil.isOutOfRange(finSumAmt)){
                    entry.set("sumcomamount", finSumAmt);
                } else {
                    entry.set("sumcomamount", BigDecimal.ZERO);
                }
                if (!BigDecimalUtil.isOutOfRange(finSumQty)){
                    entry.set("sumcomqty", finSumQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                } else {
                    entry.set("sumcomqty", BigDecimal.ZERO);
                }

                // Divides by the unrounded finSumQty; when it is zero the field is left unset on
                // the entry.
                if (finSumQty.compareTo(BigDecimal.ZERO) != 0) {
                    entry.set("sumcomunitcost", setUnitCost(finSumAmt.divide(finSumQty, args.getPriceScale(),
                            BigDecimal.ROUND_HALF_UP)));
                }

                // For manufacturing fee the cumulative unit cost set just above is overwritten
                // using the product cumulative quantity as divisor.
                if (totalCurrComQty.compareTo(BigDecimal.ZERO) != 0) {
                    // 完工系数保存10位数
                    entry.set("sumcomuse", finSumQty.divide(totalCurrComQty, 10, BigDecimal.ROUND_HALF_UP));
                    if (isMfg == 1) {
                        entry.set("sumcomunitcost", setUnitCost(finSumAmt.divide(totalCurrComQty, args.getPriceScale(),
                                BigDecimal.ROUND_HALF_UP)));
                    }
                }
                //年累计完工
                entry.set("yearsumcomqty", yearSumComQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                entry.set("yearsumcomamount", yearSumComAmt);

                // Same pattern for year-to-date: a row-level unit cost first, replaced for
                // manufacturing fee by one spread over the product's year-to-date completed
                // quantity.
                if (yearSumComQty.compareTo(BigDecimal.ZERO) != 0) {
                    entry.set("yearsumcomunitcost", setUnitCost(yearSumComAmt.divide(yearSumComQty, args.getPriceScale(),
                            BigDecimal.ROUND_HALF_UP)));
                }
                if (proYearSumFinishQty.compareTo(BigDecimal.ZERO) != 0) {
                    // 完工系数保存10位数
                    entry.set("yearsumcomuse", yearSumComQty.divide(proYearSumFinishQty, 10, BigDecimal.ROUND_HALF_UP));
                    if (isMfg == 1) {
                        entry.set("yearsumcomunitcost",
                                setUnitCost(yearSumComAmt.divide(proYearSumFinishQty, args.getPriceScale(), BigDecimal.ROUND_HALF_UP)));
                    }
                }

                // Attaches this row's sub-item breakdown, if any, beneath the detail entry just
                // built.
                addSubItemRow(row, entry);

                i++;

                // Logged only when the debug column value equals this cost object id as a string.
                if (StringUtils.isNotEmpty(args.getDebugColVal()) && args.getDebugColVal().equals(String.valueOf(costobjectId))){
                    LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
                            String.format("ActCalcResult-save-detail:FEE_TYPE %s,MATERIAL %s,MATVERSION %s,AUXPTY %s,ELEMENT %s,SUB_ELEMENT %s,SUB_MATERIAL %s,SUB_MAT_VERSION %s,SUB_AUXPTY %s"
                                            + ",PD_START_QTY %s,PD_START_AMOUNT %s,PD_START_ADJQTY %s,PD_START_ADJAMOUNT %s,PD_CURR_QTY %s,PD_CURR_AMOUNT %s,PD_SUM_QTY %s,PD_SUM_AMOUNT %s,PD_END_QTY %s,PD_END_AMOUNT %s,PD_END_ADJQTY %s,PD_END_ADJAMOUNT %s"
                                            + ",CURR_COM_QTY %s,CURR_COM_AMOUNT %s,CURR_COM_UNIT_COST %s,SUM_COM_QTY %s,SUM_COM_AMOUNT %s,YEAR_SUM_COM_QTY %s,YEAR_SUM_COM_AMOUNT %s",
                                    entry.get("feetype"), entry.get("material"), entry.get("matversion"), entry.get("auxpty"), entry.get("element"), entry.get("subelement"), entry.get("submaterial"), entry.get("submatversion"), entry.get("subauxpty")
                                    , entry.get("pdstartqty"), entry.get("pdstartamount"), entry.get("startadjqty"), entry.get("startadjamt"), entry.get("pdcurrqty"), entry.get("pdcurramount"), entry.get("pdsumqty"), entry.get("pdsumamount"), entry.get("pdendqty"), entry.get("pdendamount"), entry.get("endadjqty"), entry.get("endadjamt")
                                    , entry.get("currcomqty"), entry.get("currcomamount"), entry.get("currcomunitcost"), entry.get("sumcomqty"), entry.get("sumcomamount"), entry.get("yearsumcomqty"), entry.get("yearsumcomamount")
                            )
                    );
                }
            }
        }

        //产品级金额重新计算：累计完工金额=之前累计完工+当期完工-当期期末调整
        BigDecimal totalCurrComAmt = totalSumComAmt.add(totalFinAmt).subtract(totalPdEndAdjAmt);

        // The summary's cumulative completed amount was derived just above as row totals: e.g.
        // prior 500 + completed 120 - end adjustment 20 = 600.
        DynamicObject sumEntry = entryEntity.addNew();
        sumEntry.set("seq", seq++);
        sumEntry.set("type", "finalResult");
        sumEntry.set("relacostobject", costobjectId);
        sumEntry.set("relaproducttype", resultVo.getProductType());

        sumEntry.set("pdstartqty", proPdStartQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("pdstartamount", totalPdStartAmt);
        sumEntry.set("startadjqty", proStartAdjQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("startadjamt", totalPdStartAdjAmt);

        // The summary's current quantity is the product's planned quantity, not a sum of row
        // quantities.
        sumEntry.set("pdcurrqty", proPlanQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("pdcurramount", totalAmount);
        BigDecimal pdSumAmount = totalAmount.add(totalPdSumAmt);
        // Rounded before the range check; the amount and the quantity are checked separately,
        // unlike the detail entries.
        BigDecimal pdSumQty = proPlanQty.add(proPdSumQty).setScale(matUnitPrecision, RoundingMode.HALF_UP);
        //超出范围的金额/数量置为0
        if (!BigDecimalUtil.isOutOfRange(pdSumAmount)){
            sumEntry.set("pdsumamount", pdSumAmount);
        } else {
            sumEntry.set("pdsumamount", BigDecimal.ZERO);
        }
        if (!BigDecimalUtil.isOutOfRange(pdSumQty)){
            sumEntry.set("pdsumqty", pdSumQty);
        } else {
            sumEntry.set("pdsumqty", BigDecimal.ZERO);
        }
        sumEntry.set("yearpdsumqty", proYearSumInputQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("yearpdsumamount", totalYearPdSumAmt);

        sumEntry.set("currcomqty", proFinQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("currcomamount", totalFinAmt);
        // Product unit cost: total completed amount over product completed quantity; unset when
        // that quantity is zero.
        if (proFinQty.compareTo(BigDecimal.ZERO) != 0) {
            sumEntry.set("currcomunitcost", setUnitCost(totalFinAmt
                    .divide(proFinQty, args.getPriceScale(), BigDecimal.ROUND_HALF_UP)));
        }

        // The summary's ending quantity comes from the result VO, not from the rows' inQty.
        BigDecimal proIntryQty = resultVo.getPdEndQty().setScale(matUnitPrecision, RoundingMode.HALF_UP);
        sumEntry.set("pdendqty", proIntryQty);
        // Only product type "C" gets an ending amount, rounded to the amount scale; every other
        // type leaves it unset.
        if ("C".equals(resultVo.getProductType())){//半成品取金额，其它取空
            sumEntry.set("pdendamount", totalInAmt.setScale(args.getAmtScale(), RoundingMode.HALF_UP));
        }

        sumEntry.set("endadjqty", proEndAdjQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("endadjamt", totalPdEndAdjAmt);

        // An out-of-range total stores zero instead of the computed value.
        if (!BigDecimalUtil.isOutOfRange(totalCurrComAmt)){
            sumEntry.set("sumcomamount", totalCurrComAmt);
        } else {
            sumEntry.set("sumcomamount", BigDecimal.ZERO);
        }

        if (!BigDecimalUtil.isOutOfRange(totalCurrComQty)){
            sumEntry.set("sumcomqty", totalCurrComQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        } else {
            sumEntry.set("sumcomqty", BigDecimal.ZERO);
        }

        // Left unset when the product cumulative completed quantity is zero.
        if (totalCurrComQty.compareTo(BigDecimal.ZERO) != 0) {
            sumEntry.set("sumcomunitcost", setUnitCost(totalCurrComAmt.divide(totalCurrComQty, args.getPriceScale(),
                    BigDecimal.ROUND_HALF_UP)));
        }

        sumEntry.set("yearsumcomqty", proYearSumFinishQty.setScale(matUnitPrecision, RoundingMode.HALF_UP));
        sumEntry.set("yearsumcomamount", totalYearSumComAmt);

        // Year-to-date product unit cost, unset when the product year-to-date completed quantity
        // is zero.
        if (proYearSumFinishQty.compareTo(BigDecimal.ZERO) != 0) {
            sumEntry.set("yearsumcomunitcost", setUnitCost(totalYearSumComAmt.divide(proYearSumFinishQty,
                    args.getPriceScale(), BigDecimal.ROUND_HALF_UP)));
        }

        // Same debug filter as for detail entries.
        if (StringUtils.isNotEmpty(args.getDebugColVal()) && args.getDebugColVal().equals(String.valueOf(costobjectId))){
            LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
                    String.format("ActCalcResult-svae-final:PD_START_QTY %s,PD_START_AMOUNT %s,PD_START_ADJQTY %s,PD_START_ADJAMOUNT %s,PD_CURR_QTY %s,PD_CURR_AMOUNT %s,PD_SUM_QTY %s,PD_SUM_AMOUNT %s"
                                    + ",CURR_COM_QTY %s,CURR_COM_AMOUNT %s,PD_END_QTY %s,PD_END_AMOUNT %s,PD_END_ADJQTY %s,PD_END_ADJAMOUNT %s,SUM_COM_QTY %s,SUM_COM_AMOUNT %s,YEAR_SUM_COM_QTY %s,YEAR_SUM_COM_AMOUNT %s",
                            sumEntry.get("pdstartqty"), sumEntry.get("pdstartamount"), sumEntry.get("startadjqty"), sumEntry.get("startadjamt"), sumEntry.get("pdcurrqty"), sumEntry.get("pdcurramount"), sumEntry.get("pdsumqty"), sumEntry.get("pdsumamount")
                            , sumEntry.get("currcomqty"), sumEntry.get("currcomamount"), sumEntry.get("pdendqty"), sumEntry.get("pdendamount"), sumEntry.get("endadjqty"), sumEntry.get("endadjamt")
                            , sumEntry.get("sumcomqty"), sumEntry.get("sumcomamount"), sumEntry.get("yearsumcomqty"), sumEntry.get("yearsumcomamount")
                    )
            );
        }

        // Next free sequence number, passed to the next cost object's call.
        return seq;
    }

    /**
     * True when the run itself is a first period or this id is in crossPeriodResultCbIds; with a
     * null set only the run flag counts.
     */
    private boolean firstPeriod(Long costobjectId) {
        if (args.isFirstPeriod()) {// 首期
            return true;
        }
        if (crossPeriodResultCbIds != null && crossPeriodResultCbIds.contains(costobjectId)) {//存在跨期未清
            return true;
        }

        return false;
    }

    /**
     * Keeps values from 0 to 9999999999999 inclusive and returns zero otherwise. Example: -1 or
     * null gives 0, 5.25 stays 5.25.
     */
    private BigDecimal setUnitCost(BigDecimal unitcost) {
        //0-9999999999999
        if (unitcost != null && unitcost.compareTo(BigDecimal.ZERO) >= 0 && unitcost.compareTo(new BigDecimal(9999999999999L)) <= 0){
            return unitcost;
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Does nothing if the input schema has no subjson column (negative index) or the row's value
     * is empty. Otherwise each parsed item becomes one subdetail row carrying element, sub-element
     * and ten amount values.
     */
    private void addSubItemRow(RowX row, DynamicObject entryRow) {
        int subjsonIndex = sourceRowMeta.getFieldIndex("subjson", false);
        if (subjsonIndex < 0) {
            return;
        }
        String subjson = row.getString(subjsonIndex);
        if (CadEmptyUtils.isEmpty(subjson)) {
            return;
        }

        // fastjson throws on malformed text, which aborts reduce before the bill is saved.
        List<ActSubItemRow> subItemRows = JSON.parseArray(subjson, ActSubItemRow.class);

        DynamicObjectCollection subdetail = entryRow.getDynamicObjectCollection("subdetail");

        for (ActSubItemRow subItemRow : subItemRows) {
            DynamicObject subRow = subdetail.addNew();
            subRow.set("selement", subItemRow.getSelement());
            subRow.set("ssubelement", subItemRow.getSsubelement());
            subRow.set("spdstartamt", subItemRow.getSpdstartamt());
            subRow.set("spdstartadjamt", subItemRow.getSpdstartadjamt());
            subRow.set("spdcurramt", subItemRow.getSpdcurramt());
            subRow.set("spdcomamt", subItemRow.getSpdcomamt());
            subRow.set("spdendamt", subItemRow.getSpdendamt());
            subRow.set("spdendadjamt", subItemRow.getSpdendadjamt());
            subRow.set("spdyearsumamt", subItemRow.getSpdyearsumamt());
            subRow.set("spdsumamt", subItemRow.getSpdsumamt());
            subRow.set("spdsumcomamt", subItemRow.getSpdsumcomamt());
            subRow.set("spdyearcomamt", subItemRow.getSpdyearcomamt());
        }

    }

    /**
     * Builds an unsaved bill whose header comes from args plus the given cost center and main cost
     * object. billstatus is assigned twice, and the later value "C" is the one saved.
     */
    private DynamicObject createCalcResultBill(Long costCenterId, Long mainCostObjectId) {
        DynamicObject calcResult = BusinessDataServiceHelper.newDynamicObject("aca_calcresult");

        calcResult.set("calcreport", args.getCalcReportId());
        // Each bill gets a freshly generated string id as its number.
        calcResult.set("billno", ID.genStringId());
        calcResult.set("billstatus", "A");
        calcResult.set("org", args.getOrgId());
        calcResult.set("costaccount", args.getCostAccountId());
        calcResult.set("currency", args.getCurrencyId());
        calcResult.set("bizdate", TimeServiceHelper.now());
        calcResult.set("period", args.getPeriodId());
        calcResult.set("costcenter", costCenterId);
        calcResult.set("costobject", mainCostObjectId);

        // One timestamp is shared by create, audit and modify times; bizdate is read from its own
        // call just above.
        Date date = TimeServiceHelper.now();
        // The current request's user is recorded as creator, modifier and auditor.
        Long userId = RequestContext.get().getCurrUserId();
        calcResult.set("billstatus", "C");
        calcResult.set("createtime", date);
        calcResult.set("auditdate", date);
        calcResult.set("modifytime", date);
        calcResult.set("creator_id", userId);
        calcResult.set("modifier_id", userId);
        calcResult.set("auditor_id", userId);

        return calcResult;
    }


}
