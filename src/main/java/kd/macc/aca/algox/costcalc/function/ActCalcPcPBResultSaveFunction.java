/*
 * Turns each group of cost-input rows for one main cost object into calculation-result entry rows
 * and writes them straight to the database with batch inserts. reduce buffers the group, looks up
 * the precomputed final results for its main cost object, buckets rows by cost object and calls
 * generateEntryEntityRow once per cost object that has both a result and rows, carrying the
 * sequence number between calls. generateEntryEntityRow writes one "detail" entry per input row,
 * plus sub-entries parsed from that row's JSON, and then one "finalResult" row that sums the
 * details. firstPeriod decides whether yearly totals restart or carry on from earlier periods.
 */
package kd.macc.aca.algox.costcalc.function;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.id.ID;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.common.ActSubItemRow;
import kd.macc.aca.algox.costcalc.common.ProcessCalcHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ActCalcPcPBResultSaveFunction extends GroupReduceFunction {

    /**
     * The 43 placeholders are filled by position, so the parameter arrays built in
     * generateEntryEntityRow must list values in exactly this column order.
     */
    private static String ENTRY_SQL = "insert into t_aca_calcresultentry(fid,fentryid,fseq,ftype,frelacostobjectid,"
            + "frelaproducttype,fmaterialid,fauxptyid,fmatversionid,ffeetype,foutsourcetype,felementid,fsubelementid,fsubmaterialid,"
            + "fsubauxpty,fsubmatversionid,fcalckeycolid,"
            + "fpdstartqty,fpdstartamount,fstartadjqty,fstartadjamt,fpdcurrqty,fpdcurramount,fpdsumqty,fpdsumamount,fyearpdsumqty,fyearpdsumamount,"
            + "fpdendqty,fpdendamount,fendadjqty,fendadjamt,fcurrcomqty,fcurrcomuse,fcurrcomunitcost,fcurrcomamount,"
            + "fsumcomqty,fsumcomuse,fsumcomunitcost,fsumcomamount,fyearsumcomqty,fyearsumcomuse,fyearsumcomunitcost,fyearsumcomamount)"
            + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * fentryid holds the id of the parent detail entry, which ties each sub-entry to the entry row
     * it belongs to.
     */
    private static String SUBENTRY_SQL = "insert into t_aca_calcresultsubentry(fentryid,fdetailid,fseq,fselementid,fssubelementid,fspdstartamt,fspdstartadjamt,fspdcurramt,fspdcomamt,fspdendamt,fspdendadjamt)"
            + " values(?,?,?,?,?,?,?,?,?,?,?)";
    private ActCostCalcArgsVo args = null;
    /**
     * Keyed first by main cost object id, then by cost object id; reduce skips any group whose
     * main cost object id has no key here.
     */
    private Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;

    /**
     * Maps a main cost object id to the result header id written as fid on every entry of that
     * group.
     */
    private Map<Long, Long> cbCalcresultIdMap = null;
    /**
     * Main cost object ids listed here are treated as a first period, so their yearly totals
     * restart; the set may be null.
     */
    private Set<Long> crossPeriodResultCbIds = null;

    public ActCalcPcPBResultSaveFunction(ActCostCalcArgsVo args,
                                         Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
                                         Map<Long, Long> cbCalcresultIdMap, Set<Long> crossPeriodResultCbIds) {
        this.args = args;
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
        this.cbCalcresultIdMap = cbCalcresultIdMap;
        this.crossPeriodResultCbIds = crossPeriodResultCbIds;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        // The group is copied into a list so the first row can be read for the group ids before
        // all rows are walked again.
        List<RowX> iterRows = Lists.newArrayList();
        for (RowX row : iterable) {
            iterRows.add(row);
        }
        if (iterRows.isEmpty()) {
            return;
        }
        // The ids are read from the first row only, which relies on every row of the group sharing
        // the same main cost object.
        Long mainCostObjectId = iterRows.get(0).getLong(sourceRowMeta.getFieldIndex("mainCostObjectId"));
        Long costCenterId = iterRows.get(0).getLong(sourceRowMeta.getFieldIndex("costCenterId"));
        // 不存在汇总结果返回
        if (!calcCostobjectFinalResultMap.containsKey(mainCostObjectId)) {
            return;
        }
        // Computed once per group, so every cost object under this main cost object uses the same
        // yearly-total rule.
        boolean isFirstPeriod = firstPeriod(mainCostObjectId);
        Map<Long, AcaResultFinalResultVO> resultVoMaps = calcCostobjectFinalResultMap.get(mainCostObjectId);
        // Rows whose cost object has no final result are never read, and the loop below skips
        // results that have no rows.
        Map<Long, List<RowX>> costObjectRowsMap = Maps.newHashMapWithExpectedSize(resultVoMaps.size());
        for (RowX row : iterRows) {
            Long costObjectId = row.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
            costObjectRowsMap.computeIfAbsent(costObjectId, t -> Lists.newArrayList()).add(row);
        }
        Long calcResultId = cbCalcresultIdMap.get(mainCostObjectId);
        // seq runs across all cost objects of the group, so fseq stays unique under one header;
        // each call returns the next free number.
        int seq = 0;
        for (Map.Entry<Long, AcaResultFinalResultVO> entry : resultVoMaps.entrySet()) {
            // 根据成本对象ID 读取原始投入
            List<RowX> costobjectRows = costObjectRowsMap.get(entry.getKey());
            if (costobjectRows == null) {
                continue;
            }
            seq = generateEntryEntityRow(calcResultId, costobjectRows, entry.getKey(), entry.getValue(), seq, isFirstPeriod);

        }
    }

    /**
     * Builds and inserts the entries for one cost object, and returns seq advanced by one per
     * detail row plus one for the summary row.
     */
    private int generateEntryEntityRow(Long calcResultId, List<RowX> costobjectRows,
                                       Long costobjectId, AcaResultFinalResultVO resultVo, int seq, boolean isFirstPeriod) {
        // The material ids are taken from the first row whose matId is not empty, and all three
        // come from that same row.
        Long matId = 0L;
        Long matVerId = 0L;
        Long matAuxId = 0L;
        int matUnitPrecision = 0;
        if (resultVo.getMatUnitPrecision() != null) {
            matUnitPrecision = resultVo.getMatUnitPrecision();
        }
        // 截止本期加工品累计完工量用于计算本期费用或材料累计完工约当量
        BigDecimal proYearSumFinishQty = resultVo.getYearSumFinishQty();
        // 截止本期投入数量用于计算本期费用或材料累计完工约当量
        BigDecimal proYearSumInputQty = resultVo.getYearSumInputQty();
        // 本期费用完工约当量 = 子件累计完工约当量 +当期加工品完工量-期末在产调整量
        BigDecimal totalCurrComQty = resultVo.getSumComQty().add(resultVo.getProFinQty()).subtract(resultVo.getEndAdjQty());
        // 不为第一个期间的，要把本期的投入，完工量汇总进去
        if (!isFirstPeriod) {
            // Example: a carried yearSumFinishQty of 30 plus proFinQty 10, less endAdjQty 2 at the
            // subtraction below, gives 38; in a first period the result is 10 - 2 = 8.
            proYearSumInputQty = proYearSumInputQty.add(resultVo.getProPlanQty());
            proYearSumFinishQty = proYearSumFinishQty.add(resultVo.getProFinQty());
        } else {
            // 计算年度数量的时候，直接取计划量就好
            proYearSumInputQty = resultVo.getProPlanQty();
            proYearSumFinishQty = resultVo.getProFinQty();
        }
        proYearSumFinishQty = proYearSumFinishQty.subtract(resultVo.getEndAdjQty());
        BigDecimal totalPdStartAmt = BigDecimal.ZERO;
        BigDecimal totalPdStartAdjAmt = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalFinAmt = BigDecimal.ZERO;
        BigDecimal totalInAmt = BigDecimal.ZERO;
        BigDecimal totalPdEndAdjAmt = BigDecimal.ZERO;
        BigDecimal totalPdSumAmt = BigDecimal.ZERO;
        BigDecimal totalSumComAmt = BigDecimal.ZERO;
        BigDecimal totalYearPdSumAmt = BigDecimal.ZERO;
        BigDecimal totalYearSumComAmt = BigDecimal.ZERO;
        // All detail and sub-entry rows for this cost object are gathered here and written in one
        // batch per table at the end.
        List<Object[]> paramLists = new ArrayList<>(10);
        List<Object[]> subLists = new ArrayList<>(10);
        for (RowX row : costobjectRows) {
            if (CadEmptyUtils.isEmpty(matId)) {
                matId = row.getLong(sourceRowMeta.getFieldIndex("matId"));
                matVerId = row.getLong(sourceRowMeta.getFieldIndex("matVerId"));
                matAuxId = row.getLong(sourceRowMeta.getFieldIndex("matAuxId"));
            }
            Integer subMatUnitPrecision = row.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
            if (subMatUnitPrecision == null) {
                subMatUnitPrecision = 0;
            }
            Long subMatId = row.getLong(sourceRowMeta.getFieldIndex("subMatId"));
            // isMfg is unboxed to int, so each row must carry a non-null value; 1 marks a fee row
            // and decides both ffeetype and how unit costs are derived below.
            int isMfg = row.getInteger(sourceRowMeta.getFieldIndex("isMfg"));
            if (CadEmptyUtils.isEmpty(subMatId) && isMfg == 0) {
                // 强制转换成费用
                isMfg = 1;
            }
            BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("amount")));

            BigDecimal pdSumAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdSumAmt")));
            // Prior cumulative amount plus this period's amount, rounded to the price scale and
            // passed through getOutOfRangeToSetZero.
            pdSumAmt = BigDecimalUtil.getOutOfRangeToSetZero(amount.add(pdSumAmt).setScale(args.getPriceScale(), RoundingMode.HALF_UP));

            BigDecimal pdSumQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdSumQty")));

            // 数量精度使用子件的精度
            BigDecimal qty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("qty")))
                    .setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
            // Example: at precision 2, qty 2.345 rounds to 2.35, and with a prior pdSumQty of 10
            // the stored sum is 12.35.
            pdSumQty = BigDecimalUtil.getOutOfRangeToSetZero(qty.add(pdSumQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP));

            BigDecimal yearPdSumQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("yearSumInputQty")));
            // In a first period the yearly input restarts at this period's qty; otherwise it is
            // the carried yearly value plus qty. The yearly amount follows the same rule without
            // rounding.
            yearPdSumQty = isFirstPeriod ? qty : yearPdSumQty.add(qty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);

            BigDecimal yearPdSumAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("yearSumInputAmt")));
            yearPdSumAmt = isFirstPeriod ? amount : yearPdSumAmt.add(amount);

            // 当期费用完工量
            BigDecimal finQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")))
                    .setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
            // 当期费用完工量实际发生额
            BigDecimal finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));

            // 费用当期完工单位成本
            BigDecimal currentCompletedUnitCost = getUnitCost(finQty, finAmt);

            // 费用完工数量与gp量相关
            BigDecimal currentCompletedUsed = BigDecimal.ZERO;
            // The usage ratio is fee completion per finished processed unit, at scale 10 with mode
            // 4 (HALF_UP). For fee rows the unit cost becomes amount per finished unit, e.g.
            // finAmt 100 over proFinQty 8 gives 12.5.
            if (resultVo.getProFinQty().compareTo(BigDecimal.ZERO) != 0) {
                currentCompletedUsed = finQty.divide(resultVo.getProFinQty(), 10, 4);
                if (isMfg == 1) {
                    currentCompletedUnitCost = finAmt.divide(resultVo.getProFinQty(), args.getPriceScale(), 4);
                }
            }

            BigDecimal inQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("inQty")))
                    .setScale(subMatUnitPrecision, RoundingMode.HALF_UP);

            BigDecimal inAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("inAmt")));

            BigDecimal endadjqty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("endadjqty")))
                    .setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
            BigDecimal endadjamt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("endadjamt")));

            BigDecimal sumComQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("sumComQty")));
            BigDecimal sumComAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("sumComAmt")));
            // 费用累计完工=费用累计完工量+当期费用完工量-期末在产品调整量
            sumComQty = sumComQty.add(finQty).subtract(endadjqty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
            sumComQty = BigDecimalUtil.getOutOfRangeToSetZero(sumComQty);
            // 费用累计完工实际发生额=费用累计完工实际发生额+当期费用完工实际发生额-期末在产品调整金额
            sumComAmt = sumComAmt.add(finAmt).subtract(endadjamt);
            sumComAmt = BigDecimalUtil.getOutOfRangeToSetZero(sumComAmt);
            BigDecimal sumcomunitcost = getUnitCost(sumComQty, sumComAmt);
            // 费用累计完工数量与gp量相关
            BigDecimal sumcomunituse = BigDecimal.ZERO;
            // Same pattern as the current-period figures, but the divisor is totalCurrComQty, and
            // setUnitCost clamps the fee-row unit cost.
            if (totalCurrComQty.compareTo(BigDecimal.ZERO) != 0) {
                sumcomunituse = sumComQty.divide(totalCurrComQty, 10, 4);
                if (isMfg == 1) {
                    sumcomunitcost = setUnitCost(sumComAmt.divide(totalCurrComQty, args.getPriceScale(), 4));
                }
            }
            // 本年累计完工数量=累计完工数量+当期费用完工量-期末在产品调整量
            BigDecimal yearSumComQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("yearSumFinishQty")));
            // The yearly finished quantity and amount restart at this period's figures in a first
            // period; in either case the end adjustment is then subtracted.
            yearSumComQty = isFirstPeriod ? finQty : yearSumComQty.add(finQty);
            yearSumComQty = yearSumComQty.subtract(endadjqty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
            // 本年费用累计完工实际发生额=费用累计完工实际发生额+当期费用完工实际发生额-期末在产品调整金额
            BigDecimal yearSumComAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("yearSumFinishAmt")));
            yearSumComAmt = isFirstPeriod ? finAmt : yearSumComAmt.add(finAmt);
            yearSumComAmt = yearSumComAmt.subtract(endadjamt);
            // 本年累计完工用量与单位成本
            BigDecimal yearSumComUse = BigDecimal.ZERO;
            BigDecimal yearSumComUnitcost = getUnitCost(yearSumComQty, yearSumComAmt);
            // proYearSumFinishQty is the adjusted yearly finished quantity of the processed item,
            // worked out once before the loop; zero leaves the usage at zero.
            if (proYearSumFinishQty.compareTo(BigDecimal.ZERO) != 0) {
                yearSumComUse = yearSumComQty.divide(proYearSumFinishQty, 10, 4);
                if (isMfg == 1) {
                    yearSumComUnitcost = setUnitCost(yearSumComAmt.divide(proYearSumFinishQty, args.getPriceScale(), 4));
                }
            }
            BigDecimal pdStartAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartAmt")));
            BigDecimal startAdjAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("startAdjAmt")));

            // Generated before the row is added so the same id serves as fentryid both here and on
            // the row's sub-entries.
            Long entryId = ID.genLongId();

            // Positions follow ENTRY_SQL: inQty and inAmt fill fpdendqty and fpdendamount, and
            // outsourcetype is written only when getOutsource() is Boolean.TRUE (null counts as
            // false).
            paramLists.add(new Object[]{calcResultId, entryId, seq++, "detail", costobjectId,
                    resultVo.getProductType(), matId, matAuxId, matVerId, isMfg == 1 ? "mfgFee" : "materialFee",
                    Boolean.TRUE.equals(resultVo.getOutsource()) ? row.getString(sourceRowMeta.getFieldIndex("outsourcetype")) : "",
                    row.getLong(sourceRowMeta.getFieldIndex("elementId")),
                    row.getLong(sourceRowMeta.getFieldIndex("subElementId")), subMatId,
                    row.getLong(sourceRowMeta.getFieldIndex("subMatAuxId")), row.getLong(sourceRowMeta.getFieldIndex("subMatVerId")),
                    row.getLong(sourceRowMeta.getFieldIndex("calckeycol")),
                    BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartQty"))).setScale(subMatUnitPrecision, RoundingMode.HALF_UP), pdStartAmt,
                    BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("startAdjQty"))).setScale(subMatUnitPrecision, RoundingMode.HALF_UP), startAdjAmt,
                    qty, amount, pdSumQty, pdSumAmt, yearPdSumQty, yearPdSumAmt,
                    inQty, inAmt, endadjqty, endadjamt,
                    finQty, currentCompletedUsed, currentCompletedUnitCost, finAmt,
                    sumComQty, sumcomunituse, sumcomunitcost, sumComAmt,
                    yearSumComQty, yearSumComUse, yearSumComUnitcost, yearSumComAmt
            });

            addSubItemRow(row, entryId, subLists);

            // Running sums over the detail rows; they supply the amounts and unit-cost numerators
            // of the summary row.
            totalPdStartAmt = pdStartAmt.add(totalPdStartAmt);
            totalPdStartAdjAmt = startAdjAmt.add(totalPdStartAdjAmt);
            totalAmount = amount.add(totalAmount);
            totalFinAmt = finAmt.add(totalFinAmt);
            totalInAmt = inAmt.add(totalInAmt);
            totalPdEndAdjAmt = endadjamt.add(totalPdEndAdjAmt);
            // 本期借方发生额累计
            totalPdSumAmt = pdSumAmt.add(totalPdSumAmt);
            totalYearPdSumAmt = yearPdSumAmt.add(totalYearPdSumAmt);

            totalSumComAmt = sumComAmt.add(totalSumComAmt);
            totalYearSumComAmt = yearSumComAmt.add(totalYearSumComAmt);
        }
        // 汇总金额超出范围时置零
        totalPdSumAmt = BigDecimalUtil.getOutOfRangeToSetZero(totalPdSumAmt);

        // 投料数量精度 投料+期初
        BigDecimal pdSumQty = BigDecimalUtil.getOutOfRangeToSetZero(resultVo.getProPlanQty().add(resultVo.getPdSumQty()).setScale(matUnitPrecision, RoundingMode.HALF_UP));
        // Unit costs on the summary divide summed amounts by the processed item's quantities, and
        // getUnitCost yields zero when a quantity is zero.
        BigDecimal currentCompletedUnitCost = getUnitCost(resultVo.getProFinQty(), totalFinAmt);
        BigDecimal sumcomunitcost = getUnitCost(totalCurrComQty, totalSumComAmt);
        BigDecimal yearSumComUnitcost = getUnitCost(proYearSumFinishQty, totalYearSumComAmt);
        // 保存结果汇总
        paramLists.add(new Object[]{calcResultId, ID.genLongId(), seq++, "finalResult", costobjectId,
                resultVo.getProductType(), 0L, 0L, 0L, "", "", 0L, 0L, 0L, 0L, 0L, 0L,
                resultVo.getPdStartQty().setScale(matUnitPrecision, RoundingMode.HALF_UP), totalPdStartAmt,
                resultVo.getStartAdjQty().setScale(matUnitPrecision, RoundingMode.HALF_UP), totalPdStartAdjAmt,
                resultVo.getProPlanQty().setScale(matUnitPrecision, RoundingMode.HALF_UP), totalAmount,
                pdSumQty, totalPdSumAmt,
                proYearSumInputQty.setScale(matUnitPrecision, RoundingMode.HALF_UP), totalYearPdSumAmt,
                resultVo.getPdEndQty().setScale(matUnitPrecision, RoundingMode.HALF_UP),
                totalInAmt.setScale(args.getAmtScale(), RoundingMode.HALF_UP),
                resultVo.getEndAdjQty().setScale(matUnitPrecision, RoundingMode.HALF_UP), totalPdEndAdjAmt,
                resultVo.getProFinQty(), BigDecimal.ZERO, currentCompletedUnitCost, totalFinAmt,
                totalCurrComQty, BigDecimal.ZERO, sumcomunitcost, totalSumComAmt,
                proYearSumFinishQty, BigDecimal.ZERO, yearSumComUnitcost, totalYearSumComAmt
        });
        // 保存结果
        ProcessCalcHelper.executeBatch(ENTRY_SQL, paramLists, args.getOrgId(), args.getPeriodId());
        if (!subLists.isEmpty()) {
            ProcessCalcHelper.executeBatch(SUBENTRY_SQL, subLists, args.getOrgId(), args.getPeriodId());
        }
        return seq;
    }

    /**
     * Called with the group's main cost object id: true when the run itself is a first period or
     * that id is in crossPeriodResultCbIds, otherwise false.
     */
    private boolean firstPeriod(Long costobjectId) {
        if (args.isFirstPeriod()) {
            return true;
        }
        if (crossPeriodResultCbIds != null && crossPeriodResultCbIds.contains(costobjectId)) {
            return true;
        }
        return false;
    }

    private void addSubItemRow(RowX row, Long entryId, List<Object[]> subLists) {
        // The subjson column is optional; a negative index means the input has no such column, so
        // no sub-entries are made.
        int subjsonIndex = sourceRowMeta.getFieldIndex("subjson", false);
        if (subjsonIndex < 0) {
            return;
        }
        String subjson = row.getString(subjsonIndex);
        if (CadEmptyUtils.isEmpty(subjson)) {
            return;
        }
        // 解析json结构为子项成本行
        List<ActSubItemRow> subItemRows = JSON.parseArray(subjson, ActSubItemRow.class);
        int seq = 0;
        for (ActSubItemRow subItemRow : subItemRows) {
            subLists.add(new Object[]{
                    entryId, ID.genLongId(), seq++,
                    subItemRow.getSelement(),subItemRow.getSsubelement(),subItemRow.getSpdstartamt(),subItemRow.getSpdstartadjamt(),
                    subItemRow.getSpdcurramt(),subItemRow.getSpdcomamt(),subItemRow.getSpdendamt(),subItemRow.getSpdendadjamt()
            });
        }
    }

    /**
     * Clamps a unit cost to zero when it is null, negative or above 9999999999999; e.g. -1.5
     * becomes 0 and 12.5 is returned unchanged.
     */
    private BigDecimal setUnitCost(BigDecimal unitcost) {
        if (unitcost == null
                || unitcost.compareTo(BigDecimal.ZERO) < 0
                || unitcost.compareTo(new BigDecimal(9999999999999L)) > 0) {
            return BigDecimal.ZERO;
        }
        return unitcost;
    }

    /**
     * Divides amount by quantity at the price scale with HALF_UP, e.g. 100 over 3 at scale 4 gives
     * 33.3333, then clamps it through setUnitCost; a zero quantity gives zero.
     */
    private BigDecimal getUnitCost(BigDecimal qty, BigDecimal amt) {
        if (qty.compareTo(BigDecimal.ZERO) != 0) {
            return setUnitCost(amt.divide(qty, args.getPriceScale(), 4));
        }
        return BigDecimal.ZERO;
    }

    /**
     * Reports the input row layout as the output layout.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
