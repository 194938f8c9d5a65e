/*
 * Splits each cost object's accumulated material cost into a finished part and a closing
 * work-in-process part, row by row, inside a grouped reduce step. The accumulated cost is the
 * opening balance plus the opening adjustment plus the current input. reduce checks that the
 * group's cost object has a final result entry, then takes one of three paths: the joint-product
 * path through groupCalcFact, the fixed-amount custom standard through prodallocStdFixAmtCalc, or
 * grouping by sub material through calcRowsFactCost and map. Allocation settings are "@"-joined
 * strings that split into a standard code, a cost driver and a calc method. Results are written
 * into the same rows' finQty, finAmt, inQty, inAmt and calcAmt fields before they are collected.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Each reduce call receives one group of rows. The cost object and cost center are read from the
 * first row only and used for the whole group, so the code relies on all rows in a group sharing
 * them.
 */
public class ActInCostCalcFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 4078799106560892878L;

    /**
     * Supplies the amount and price scales, cost account, level entry id, group-calc flag, message
     * handler and debug switch used throughout.
     */
    private ActCostCalcArgsVo args;
    /**
     * Read through ActCalcFunctionHelper.getProductAllocStd by cost account, cost center and
     * sub-element, with 0L as the sub-element for the cost-center-wide setting. The value is split
     * by getAllocStd.
     */
    private Map<String, String> proallocstdMap;
    // 成本驱动@成本中心@成本核算对象 -> 分配标准值
    private Map<String, BigDecimal> inProdAllocStdValMap;
    /**
     * Holds the equivalent coefficients looked up by getCostobjectEquivalent for allocation
     * standard "2".
     */
    private Map<String, BigDecimal> equivalentMap;
    /**
     * Outer key is the cost object; the inner map holds the members of its product group. reduce
     * emits nothing unless the inner map also contains the cost object itself.
     */
    private Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;
    /**
     * Used only when passed to getGroupCostObjectWeight, for a group containing a joint product
     * under standard "1" or "2".
     */
    private Map<String, String> allocTypeMap;
    /**
     * Used only when passed to getGroupCostObjectWeight, together with allocTypeMap.
     */
    private Map<String, BigDecimal[]> weightMap;
    // 是否自定义绑定
    private boolean isWipcostinBindCustom = true;
    // 下期期初在产品的分配方式："0"、"1"、"2"
    private String wipcostinAlloc = "0";
    /**
     * Combined with wipcostinAlloc "0", this makes every group count as having next-period opening
     * WIP (see isSetWipCostEntry).
     */
    private boolean isWipcostinExistOrg = false;

    /**
     * 期末在产品核算的模式：qty 按数量，amount 按金额
     */
    private String inventoryMode;

    /**
     * Stores the references as given. inventoryMode is a plain field, so when map finds it empty
     * it assigns "qty" and later calls see that value.
     */
    public ActInCostCalcFunction(ActCostCalcArgsVo args, Map<String, String> proallocstdMap,
            Map<String, BigDecimal> inProdAllocStdValMap, Map<String, BigDecimal> equivalentMap,
            Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
            Map<String, String> allocTypeMap, Map<String, BigDecimal[]> weightMap, String inventoryMode,
            boolean isWipcostinBindCustom, String wipcostinAlloc, boolean isWipcostinExistOrg) {
        this.args = args;
        this.proallocstdMap = proallocstdMap;
        this.inProdAllocStdValMap = inProdAllocStdValMap;
        this.equivalentMap = equivalentMap;
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
        this.inventoryMode = inventoryMode;
        this.allocTypeMap = allocTypeMap;
        this.weightMap = weightMap;
        this.isWipcostinBindCustom = isWipcostinBindCustom;
        this.wipcostinAlloc = wipcostinAlloc;
        this.isWipcostinExistOrg = isWipcostinExistOrg;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output rows keep the input schema, which is why every result is written into existing
        // fields of the incoming rows.
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector collector) {

        // The iterable is copied into a list because the rows are walked several times below.
        // mainCostObjectId is overwritten with costObjectId on every row before any group is
        // skipped.
        List<RowX> rows = Lists.newArrayList();
        for (RowX row : iter) {
            row.set(sourceRowMeta.getFieldIndex("mainCostObjectId"),
                    row.getLong(sourceRowMeta.getFieldIndex("costObjectId")));
            rows.add(row);
        }
        // An empty group produces no output.
        if (rows.isEmpty()) {
            return;
        }

        // Only the first row is consulted for the cost object and cost center used by the whole
        // group.
        RowX row = rows.get(0);
        Long costObjectId = row.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
        Long costCenterId = row.getLong(sourceRowMeta.getFieldIndex("costCenterId"));

        // Groups whose cost object has no final result are dropped entirely: none of their rows
        // reach the collector.
        if (!calcCostobjectFinalResultMap.containsKey(costObjectId)) {
            return;
        }

        // The inner map must also contain the cost object as a member, not just as the outer key.
        if (!calcCostobjectFinalResultMap.get(costObjectId).containsKey(costObjectId)) {
            return;
        }

        boolean isCostobjectDebug = false;
        StringBuilder debugMsg = null;
        // Debug text is only built for the cost objects that
        // ActCalcFunctionHelper.isCostobjectDebug selects, and it is passed down to
        // calcRowsFactCost and map.
        if (ActCalcFunctionHelper.isCostobjectDebug(args, costObjectId)) {
            isCostobjectDebug = true;
            debugMsg = new StringBuilder();
            debugMsg.append(ResManager.loadKDString("在产品计算：\n", "ActInCostCalcFunction_17", "macc-aca-algox"));
        }

        // This map of group members drives every quantity lookup below: finished quantity, closing
        // quantity, scrap status and weights.
        Map<Long, AcaResultFinalResultVO> resultVos = this.calcCostobjectFinalResultMap.get(costObjectId);

        // 联产品计算
        if (args.isGroupCalc()) {
            // In joint-product mode every row is emitted after groupCalcFact fills it. No error,
            // warning or debug text is produced on this path.
            groupCalcFact(rows, resultVos);
            for (RowX itRow : rows) {
                collector.collect(itRow);
            }
            return;
        }

        // Holds the rows to emit. prodallocStdFixAmtCalc adds all rows to it directly when it
        // handles the group.
        List<RowX> colRows = Lists.newArrayList();
        // 是否存在下期期初在产品
        boolean isCostobejctSetWip = isSetWipCostEntry(rows);
        boolean isFixCalc = false;
        if (!isCostobejctSetWip) {
            // The fixed-amount custom standard is tried only when no next-period opening WIP
            // applies to the cost object. It returns true only after it has both filled and
            // collected the rows.
            isFixCalc = prodallocStdFixAmtCalc(rows, colRows, costCenterId, costObjectId, resultVos);
        }

        // 最后统一计算失败的结果，处理为1条结果即可
        Set<String> errorMsgs = Sets.newHashSetWithExpectedSize(10);
        // Sets collapse the identical messages that many rows raise, so each distinct text is
        // reported once per group.
        Set<String> warnMsgs = Sets.newHashSetWithExpectedSize(10);

        // When the fixed-amount path handled the group, the per-material split is skipped.
        if (!isFixCalc) {

            // 分录行根据物料分组
            Map<String, List<RowX>> groupListMap = Maps.newHashMapWithExpectedSize(10);
            for (RowX itRow : rows) {
                // Key is subMatId@subMatAuxId. A null id formats as "null", so rows lacking a sub
                // material share one group.
                String key = String.format("%s@%s", itRow.getLong(sourceRowMeta.getFieldIndex("subMatId")),
                        itRow.getLong(sourceRowMeta.getFieldIndex("subMatAuxId")));
                groupListMap.computeIfAbsent(key, t -> new ArrayList<>(5)).add(itRow);
            }

            for (List<RowX> groupRows : groupListMap.values()) {
                // Rows for which map returns null are left out of colRows and are therefore not
                // emitted.
                List<RowX> mapRows = this.calcRowsFactCost(groupRows, resultVos, errorMsgs, warnMsgs,
                        isCostobejctSetWip, isCostobjectDebug, debugMsg);
                if (mapRows == null || mapRows.isEmpty()) {
                    continue;
                }

                colRows.addAll(mapRows);
            }
        }

        // Messages gathered across all material groups are reported together once, under the level
        // entry and cost center of the first row.
        ActCalcFunctionHelper.outputCalcMsg(args.getLevelEntryId(), costCenterId, errorMsgs, warnMsgs);

        // Debug text is only delivered when a message handler is present.
        if ((isCostobjectDebug) && args.getMsgHander() != null && debugMsg != null) {
            args.getMsgHander().dealInfoMsg(debugMsg.toString());
        }
        // Output order follows colRows. On the per-material path this is HashMap iteration order,
        // so it is not the input order.
        for (RowX itRow : colRows) {
            collector.collect(itRow);
        }
    }

    /**
     * 在产品计算-联产品场景
     *
     * @param rows
     * @param productGroupCostObjMap
     */
    private void groupCalcFact(List<RowX> rows, Map<Long, AcaResultFinalResultVO> productGroupCostObjMap) {

        // Finished quantity of the group's main and joint products. When it is zero, every row
        // goes entirely to WIP.
        BigDecimal proFinQty = ActCalcFunctionHelper.getMainAndJoinProFinQty(productGroupCostObjMap);

        // Closing quantity of the same members. When it is zero or negative, rows without preset
        // values go entirely to finished.
        BigDecimal proIntrQty = ActCalcFunctionHelper.getMainAndJoinProEndQty(productGroupCostObjMap);

        // Grouping by sub-element, material and aux property keeps the later closing-quantity
        // check within one such combination.
        Map<String, List<RowX>> groupListMap = Maps.newHashMapWithExpectedSize(10);
        for (RowX itRow : rows) {
            // A null id formats as "null", so rows missing any of the three ids group together.
            String key = String.format("%s@%s@%s",
                    itRow.getLong(sourceRowMeta.getFieldIndex("subElementId")),
                    itRow.getLong(sourceRowMeta.getFieldIndex("subMatId")),
                    itRow.getLong(sourceRowMeta.getFieldIndex("subMatAuxId")));
            groupListMap.computeIfAbsent(key, t -> new ArrayList<>(5)).add(itRow);
        }
        // The accumulators below are reset for each sub-element and material combination.
        for (Map.Entry<String, List<RowX>> entry : groupListMap.entrySet()) {
            // 目前的产量
            BigDecimal totalCalcQty = BigDecimal.ZERO;
            // 实际投料量
            BigDecimal corpcalcqty = BigDecimal.ZERO;
            // 实际期末数量
            BigDecimal corpendqty = BigDecimal.ZERO;
            // 在产品数量合计
            BigDecimal totalInQty = BigDecimal.ZERO;

            // Any row with preset next-period WIP suppresses the closing-quantity correction for
            // its whole combination.
            boolean isRowSetWip = false;
            // 过量检查
            boolean isNeedCheckQty = false;
            for (RowX row : entry.getValue()) {
                BigDecimal finQty = BigDecimal.ZERO;
                BigDecimal finAmt = BigDecimal.ZERO;
                BigDecimal intQty = BigDecimal.ZERO;
                BigDecimal intAmt = BigDecimal.ZERO;
                // 下期期初在产品调整数量、金额
                BigDecimal inSubAdjQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("inSubAdjQty"));
                BigDecimal inSubAdjAmt = row.getBigDecimal(sourceRowMeta.getFieldIndex("inSubAdjAmt"));

                // A missing unit precision means quantities are rounded to whole units.
                Integer subMatUnitPrecision = row.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
                if (subMatUnitPrecision == null) {
                    subMatUnitPrecision = 0;
                }
                // {当前产量}
                BigDecimal calcQty = this.getCalcQty(row);
                // totalCalcQty is later compared with the enterprise input quantity to decide
                // whether WIP quantities are redistributed.
                totalCalcQty = totalCalcQty.add(calcQty);

                // 当前成本={上期结存的在产品成本+本期发生额}
                BigDecimal calcAmt = this.getCalcAmt(row);

                // A zero finished quantity has priority over presets and ratios.
                if (proFinQty.compareTo(BigDecimal.ZERO) == 0) {
                    // 这个时候说明产量为0，所有的都进入了在产品。
                    intQty = calcQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                    // The rounding mode 4 passed here is BigDecimal.ROUND_HALF_UP, as in the other
                    // setScale and divide calls with 4.
                    intAmt = calcAmt.setScale(args.getAmtScale(), 4);

                } else { // 目前产量>0
                    // 说明有下期期初在产品的成本了
                    if (inSubAdjQty != null || inSubAdjAmt != null) {
                        // Example: calcQty 10 and inSubAdjQty 3 give inQty 3 and finQty 7. Amounts
                        // are split the same way.
                        isRowSetWip = true;
                        intQty = BigDecimalUtil.getOrZero(inSubAdjQty).setScale(subMatUnitPrecision,
                                RoundingMode.HALF_UP);
                        intAmt = BigDecimalUtil.getOrZero(inSubAdjAmt).setScale(args.getAmtScale(), 4);
                        finQty = calcQty.subtract(intQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                        finAmt = calcAmt.subtract(intAmt).setScale(args.getAmtScale(), 4);
                    } else if (proIntrQty.compareTo(BigDecimal.ZERO) <= 0) {
                        finQty = calcQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                        finAmt = calcAmt.setScale(args.getAmtScale(), 4);
                    } else {
                        // 按企业期末在产比例拆分
                        BigDecimal radio = row.getBigDecimal(sourceRowMeta.getFieldIndex("cropEndRadio"));
                        // Without an enterprise closing ratio, the whole row goes to WIP even
                        // though finished quantity exists.
                        if (radio == null) {
                            intQty = calcQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                            intAmt = calcAmt.setScale(args.getAmtScale(), 4);
                        } else {
                            // Example: calcQty 10, radio 0.25, precision 0 gives 2.50, which
                            // HALF_UP rounds to intQty 3, leaving finQty 7.
                            isNeedCheckQty = true;
                            // These are overwritten on each row that has a ratio, so the check
                            // after the loop uses the values of the last such row.
                            corpcalcqty = BigDecimalUtil
                                    .getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("corpinqty")));
                            corpendqty = BigDecimalUtil
                                    .getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("corpendqty")));
                            intQty = calcQty.multiply(radio).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);// 在产
                            intAmt = calcAmt.multiply(radio).setScale(args.getAmtScale(), 4);
                            finQty = calcQty.subtract(intQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);// 完工
                            finAmt = calcAmt.subtract(intAmt).setScale(args.getAmtScale(), 4);
                        }
                    }
                }
                // 设置完工成本、期末成本
                totalInQty = totalInQty.add(intQty);
                // inQty and inAmt receive the rounded values; calcAmt is the unsplit total.
                row.set(sourceRowMeta.getFieldIndex("inQty"), intQty);
                row.set(sourceRowMeta.getFieldIndex("inAmt"), intAmt);
                row.set(sourceRowMeta.getFieldIndex("calcAmt"), calcAmt);
                row.set(sourceRowMeta.getFieldIndex("finQty"), finQty);
                row.set(sourceRowMeta.getFieldIndex("finAmt"), finAmt);

            }

            // Only combinations where every row used the ratio branch or had no preset reach the
            // closing-quantity check.
            if (isRowSetWip || !isNeedCheckQty) {
                continue;
            }
            // 在产数量合计与企业期末数量不一致时，按期末数量重新分摊
            if (corpcalcqty.compareTo(totalCalcQty) == 0 && totalInQty.compareTo(corpendqty) != 0) {
                // Applies when the enterprise input quantity equals the summed current quantity
                // but the summed WIP quantity differs from the enterprise closing quantity.
                // corpendqty is then spread over the rows by calcQty, and finQty is recomputed.
                // inAmt and finAmt keep their ratio-based values.
                this.dealInputQtyAlloc(entry.getValue(), "inQty", corpendqty);
                for (RowX row : entry.getValue()) {
                    Integer subMatUnitPrecision = row.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
                    if (subMatUnitPrecision == null) {
                        subMatUnitPrecision = 0;
                    }
                    // 期初期末数量
                    BigDecimal calcQty = this.getCalcQty(row);
                    BigDecimal inQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("inQty")));
                    // finQty is the row's current quantity minus its redistributed WIP quantity,
                    // rounded to the row's precision.
                    row.set(sourceRowMeta.getFieldIndex("finQty"),
                            calcQty.subtract(inQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP));
                }
            }

        }
    }

    /**
     * 自定义分配标准按直接分摊金额计算在产品。
     *
     * @param rows
     * @param colRows
     * @param costCenterId
     * @param costObjectId
     * @param productGroupCostObjMap
     * @return
     */
    private boolean prodallocStdFixAmtCalc(List<RowX> rows, List<RowX> colRows, Long costCenterId, Long costObjectId,
            Map<Long, AcaResultFinalResultVO> productGroupCostObjMap) {

        // With no finished quantity this path is declined, and map later puts everything into WIP.
        BigDecimal proFinQty = ActCalcFunctionHelper.getMainAndJoinProFinQty(productGroupCostObjMap);

        // 完工入库数量为0时走正常流程处理
        if (proFinQty.compareTo(BigDecimal.ZERO) == 0) {
            return false;
        }
        // Only the cost-center-wide setting (sub-element 0L) is checked, so this path applies to
        // all sub-elements of the cost center at once.
        String allocStdStr = ActCalcFunctionHelper.getProductAllocStd(proallocstdMap, args.getCostAccountId(),
                costCenterId, 0L);
        String[] allocStdVal = allocStdStr != null ? this.getAllocStd(allocStdStr) : null;
        // Runs only for custom standard "6".
        if (!"6".equals(this.getProdAllocStd(allocStdVal))) {
            return false;
        }
        // 计量方式：直接分摊金额（元）
        if (!"1".equals(this.getProdAllocStdCalcmethod(allocStdVal))) {
            // Runs only for calc method "1", a fixed amount.
            return false;
        }

        String costdriver = this.getProdAllocStdCostdriver(allocStdVal);
        // The lookup falls back from the specific cost object to cost object 0L. When neither is
        // found, the amount is treated as zero.
        BigDecimal allocVal = this.getProdAllocStdVal(costdriver, costCenterId, costObjectId);
        if (allocVal == null) {
            allocVal = BigDecimal.ZERO;
        }

        for (RowX row : rows) {
            // From this point every row of the group is emitted, whatever values it receives
            // below.
            colRows.add(row);
        }

        // 存放计算的rows
        Map<RowX, Tuple2<BigDecimal, BigDecimal>> rowCalcAmtMap = Maps.newHashMapWithExpectedSize(rows.size());
        // Sums the preset WIP amounts so that they are taken out of the fixed amount before it is
        // split.
        BigDecimal inAdjAmt = BigDecimal.ZERO;
        for (RowX row : rows) {
            BigDecimal calcQty = this.getCalcQty(row);
            BigDecimal calcAmt = this.getCalcAmt(row);
            BigDecimal inSubAdjQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("inSubAdjQty"));
            BigDecimal inSubAdjAmt = row.getBigDecimal(sourceRowMeta.getFieldIndex("inSubAdjAmt"));
            // Rows without preset values wait in rowCalcAmtMap (qty, amt) for the proportional
            // split. Rows with presets are completed here.
            if (inSubAdjQty == null && inSubAdjAmt == null) {
                rowCalcAmtMap.put(row, new Tuple2<>(calcQty, calcAmt));
                continue;
            }

            Integer subMatUnitPrecision = row.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
            if (subMatUnitPrecision == null) {
                subMatUnitPrecision = 0;
            }
            BigDecimal intQty = BigDecimalUtil.getOrZero(inSubAdjQty).setScale(subMatUnitPrecision,
                    RoundingMode.HALF_UP);
            BigDecimal intAmt = BigDecimalUtil.getOrZero(inSubAdjAmt).setScale(args.getAmtScale(), 4);
            BigDecimal finQty = calcQty.subtract(intQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
            BigDecimal finAmt = calcAmt.subtract(intAmt).setScale(args.getAmtScale(), 4);
            inAdjAmt = inAdjAmt.add(intAmt);

            row.set(sourceRowMeta.getFieldIndex("inQty"), intQty);
            row.set(sourceRowMeta.getFieldIndex("inAmt"), intAmt);
            row.set(sourceRowMeta.getFieldIndex("calcAmt"), calcAmt);
            row.set(sourceRowMeta.getFieldIndex("finQty"), finQty);
            row.set(sourceRowMeta.getFieldIndex("finAmt"), finAmt);
        }

        // Example: a fixed amount of 1000 with 300 already preset leaves 700 to split.
        allocVal = allocVal.subtract(inAdjAmt);
        // With nothing left to split, the waiting rows become fully finished with zero WIP.
        if (allocVal.compareTo(BigDecimal.ZERO) == 0) {
            for (Map.Entry<RowX, Tuple2<BigDecimal, BigDecimal>> entry : rowCalcAmtMap.entrySet()) {
                RowX row = entry.getKey();
                Tuple2<BigDecimal, BigDecimal> tuple = entry.getValue();
                row.set(sourceRowMeta.getFieldIndex("inQty"), BigDecimal.ZERO);
                row.set(sourceRowMeta.getFieldIndex("inAmt"), BigDecimal.ZERO);
                row.set(sourceRowMeta.getFieldIndex("calcAmt"), tuple.t2);
                row.set(sourceRowMeta.getFieldIndex("finQty"), tuple.t1);
                row.set(sourceRowMeta.getFieldIndex("finAmt"), tuple.t2.setScale(args.getAmtScale(), 4));
            }
            return true;
        }

        BigDecimal sumCalcAmt = BigDecimal.ZERO;
        BigDecimal maxCalcAmt = null;
        RowX maxRow = null;
        for (Map.Entry<RowX, Tuple2<BigDecimal, BigDecimal>> entry : rowCalcAmtMap.entrySet()) {
            // The stored maximum is an absolute value, compared against the raw amount. The
            // resulting maxRow later absorbs the rounding remainder.
            if (maxCalcAmt == null || maxCalcAmt.compareTo(entry.getValue().t2) < 0) {
                maxCalcAmt = entry.getValue().t2.abs();
                maxRow = entry.getKey();
            }
            sumCalcAmt = sumCalcAmt.add(entry.getValue().t2);
        }

        // When the amounts net to zero, the maximum is used as divisor instead. If no rows are
        // waiting, it stays null.
        if (sumCalcAmt.compareTo(BigDecimal.ZERO) == 0) {
            sumCalcAmt = maxCalcAmt;
        }

        Map<RowX, BigDecimal> rowRadioMap = Maps.newHashMapWithExpectedSize(10);
        for (Map.Entry<RowX, Tuple2<BigDecimal, BigDecimal>> entry : rowCalcAmtMap.entrySet()) {
            // Equal shares use the count of all rows, including the rows that had presets.
            if (sumCalcAmt == null || sumCalcAmt.compareTo(BigDecimal.ZERO) == 0) {
                rowRadioMap.put(entry.getKey(), BigDecimal.ONE.divide(new BigDecimal(rows.size()), 10, 4));
                continue;
            }
            // Example: amounts 600 and 400 give ratios 0.6 and 0.4. A remaining 700 then splits
            // into 420 and 280.
            rowRadioMap.put(entry.getKey(), entry.getValue().t2.divide(sumCalcAmt, 10, 4));
        }

        // diff ends up holding whatever rounding left unassigned.
        BigDecimal diff = allocVal;
        for (Map.Entry<RowX, Tuple2<BigDecimal, BigDecimal>> entry : rowCalcAmtMap.entrySet()) {
            RowX row = entry.getKey();
            Tuple2<BigDecimal, BigDecimal> tuple = entry.getValue();

            BigDecimal radio = rowRadioMap.get(row);
            if (radio == null) {
                radio = BigDecimal.ZERO;
            }
            BigDecimal inAmt = allocVal.multiply(radio).setScale(args.getAmtScale(), 4);
            diff = diff.subtract(inAmt);
            BigDecimal inQty = BigDecimal.ZERO;
            // WIP quantity follows the row's unit cost. Example: 10 units costing 600 give a unit
            // cost of 60 at price scale, so inAmt 420 gives inQty 7. With zero quantity or a zero
            // unit cost, inQty stays zero.
            if (tuple.t1.compareTo(BigDecimal.ZERO) != 0) {
                Integer subMatUnitPrecision = row.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
                if (subMatUnitPrecision == null) {
                    subMatUnitPrecision = 0;
                }
                BigDecimal unitAmt = tuple.t2.divide(tuple.t1, args.getPriceScale(), 4);
                if (unitAmt.compareTo(BigDecimal.ZERO) != 0) {
                    inQty = inAmt.divide(unitAmt, subMatUnitPrecision, 4);
                }
            }
            row.set(sourceRowMeta.getFieldIndex("inQty"), inQty);
            row.set(sourceRowMeta.getFieldIndex("inAmt"), inAmt.setScale(args.getAmtScale(), 4));
            row.set(sourceRowMeta.getFieldIndex("calcAmt"), tuple.t2);
        }

        // The rounding remainder is added to maxRow's inAmt so that the WIP amounts sum exactly to
        // the split amount.
        if (diff.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
            BigDecimal inAmt = maxRow.getBigDecimal(sourceRowMeta.getFieldIndex("inAmt"));
            maxRow.set(sourceRowMeta.getFieldIndex("inAmt"), inAmt.add(diff).setScale(args.getAmtScale(), 4));
        }

        // Finished values are computed only after the remainder adjustment, so maxRow's finAmt
        // reflects it. finQty is not rescaled.
        for (Map.Entry<RowX, Tuple2<BigDecimal, BigDecimal>> entry : rowCalcAmtMap.entrySet()) {
            RowX row = entry.getKey();
            Tuple2<BigDecimal, BigDecimal> tuple = entry.getValue();

            BigDecimal inAmt = row.getBigDecimal(sourceRowMeta.getFieldIndex("inAmt"));
            BigDecimal inQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("inQty"));
            row.set(sourceRowMeta.getFieldIndex("finQty"), tuple.t1.subtract(inQty));
            row.set(sourceRowMeta.getFieldIndex("finAmt"), tuple.t2.subtract(inAmt).setScale(args.getAmtScale(), 4));
        }

        return true;
    }

    /**
     * 把总数量按投入材料数量的比例求出分配的数量。 只有一行或者总数量等于0时，每行直接取总数量。
     * 
     * @param rows
     *            行
     * @param field
     *            字段名称
     * @param totalAllocQty
     *            分配总数量
     * 
     */
    private void dealInputQtyAlloc(List<RowX> rows, String field, BigDecimal totalAllocQty) {

        // A null total is treated as zero, which then writes zero to every row.
        totalAllocQty = totalAllocQty == null ? BigDecimal.ZERO : totalAllocQty;
        // The same index is used both to write each row's share and to compare rows when choosing
        // maxRow.
        int rowIndex = sourceRowMeta.getFieldIndex(field);
        if (rows.size() == 1 || BigDecimal.ZERO.compareTo(totalAllocQty) == 0) {
            for (RowX row : rows) {
                row.set(rowIndex, totalAllocQty);
            }
            return;
        }

        // The first row's precision is used for every row in the list.
        Integer subMatUnitPrecision = rows.get(0).getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
        if (subMatUnitPrecision == null) {
            subMatUnitPrecision = 0;
        }

        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal maxAbsQty = null;
        // Weights are each row's calcQty. The largest absolute value is kept as a fallback
        // divisor.
        for (RowX row : rows) {
            // 期初期末数量
            BigDecimal calcQty = this.getCalcQty(row);
            totalQty = totalQty.add(calcQty);
            if (maxAbsQty == null || maxAbsQty.compareTo(calcQty.abs()) < 0) {
                maxAbsQty = calcQty.abs();
            }
        }

        // Example: calcQty 5 and -5 net to zero, so the divisor becomes 5, giving ratios 1 and -1.
        if (totalQty.compareTo(BigDecimal.ZERO) == 0 && maxAbsQty != null) {
            totalQty = maxAbsQty;
        }
        RowX maxRow = null;
        BigDecimal diffVal = totalAllocQty;
        for (RowX row : rows) {
            BigDecimal radio = null;
            // Only reached when every calcQty is zero. Each row then gets an equal share.
            if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
                radio = BigDecimal.ONE.divide(new BigDecimal(rows.size()), 10, RoundingMode.HALF_UP);
            } else {
                // 期初期末数量
                BigDecimal calcQty = this.getCalcQty(row);
                radio = calcQty.divide(totalQty, 10, RoundingMode.HALF_UP);
            }
            // Example: 10 spread over three equal rows gives 3.3333333333 each, rounded to 3 at
            // precision 0. The remaining 1 goes to maxRow, giving 4, 3, 3.
            BigDecimal rowInvVal = radio.multiply(totalAllocQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
            diffVal = diffVal.subtract(rowInvVal);
            row.set(rowIndex, rowInvVal);
            // A later row replaces maxRow only if its share is strictly larger, so among tied rows
            // the first one receives the remainder.
            if (maxRow == null || maxRow.getBigDecimal(rowIndex).compareTo(rowInvVal) < 0) {
                maxRow = row;
            }

        }

        if (diffVal.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
            maxRow.set(rowIndex, maxRow.getBigDecimal(rowIndex).add(diffVal));
        }

    }

    /**
     * 根据子材料的ID、进行汇总，物料和物料辅助属性相等才能加在一块计算
     * 
     * @param groupRows
     *            相同的分组规则的物料行
     * @param productGroupCostObjMap
     *            联产品或者副产品分组信息
     * @param errorMsg
     *            错误提醒
     * @param warnMsgs
     *            警告提醒
     * @param isCostobejctSetWip
     *            成本核算对象是否存在下期期初在产品
     * @param isCostobjectDebug
     *            是否成本对象调试
     * @param debugMsg
     *            调试消息
     * @return 计算后的行
     */
    private List<RowX> calcRowsFactCost(List<RowX> groupRows,
            Map<Long, AcaResultFinalResultVO> productGroupCostObjMap, Set<String> errorMsg, Set<String> warnMsgs,
            boolean isCostobejctSetWip, boolean isCostobjectDebug, StringBuilder debugMsg) {

        // The first row stands for the whole group when reading ids, precision and the
        // pre-allocation inputs.
        RowX rowOne = groupRows.get(0);
        Long subMatId = rowOne.getLong(sourceRowMeta.getFieldIndex("subMatId"));

        BigDecimal proFinQty = ActCalcFunctionHelper.getMainAndJoinProFinQty(productGroupCostObjMap);

        BigDecimal proIntrQty = ActCalcFunctionHelper.getMainAndJoinProEndQty(productGroupCostObjMap);

        // 数量分配
        if (!CadEmptyUtils.isEmpty(subMatId) && BigDecimal.ZERO.compareTo(proFinQty) != 0
                && proIntrQty.compareTo(BigDecimal.ZERO) > 0) {
            // Pre-allocation runs only when a sub material is present, the finished quantity is
            // non-zero and the closing quantity is positive. It fills fields that map later reads
            // for standards 3, 4 and 5.
            Long costCenterId = rowOne.getLong(sourceRowMeta.getFieldIndex("costCenterId"));

            Long subElementId = rowOne.getLong(sourceRowMeta.getFieldIndex("subElementId"));

            // The setting is looked up per sub-element here, unlike the cost-center-wide lookup on
            // the fixed-amount path.
            String allocStdStr = ActCalcFunctionHelper.getProductAllocStd(proallocstdMap, args.getCostAccountId(),
                    costCenterId, subElementId);
            String[] allocStdVal = allocStdStr != null ? this.getAllocStd(allocStdStr) : null;
            String allocStd = this.getProdAllocStd(allocStdVal);
            Integer subMatUnitPrecision = rowOne.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
            if (subMatUnitPrecision == null) {
                subMatUnitPrecision = 0;
            }

            // The first row's inventValue is treated as the group total and replaced in each row
            // by its share, weighted by calcQty.
            if ("4".equals(allocStd)) { // 在产品分配标准：按在产品盘点值分配
                BigDecimal inventValue = rowOne.getBigDecimal(sourceRowMeta.getFieldIndex("inventValue"));
                if (isCostobjectDebug && debugMsg != null) {
                    debugMsg.append(
                            String.format("allocStd:WipMatCheck,allocVal:%s,allocSize:%s%n", inventValue,groupRows.size()));
                }
                this.dealInputQtyAlloc(groupRows, "inventValue", inventValue);

            } else if ("3".equals(allocStd)) { // 在产品分配标准：组装数量比例分配

                // Missing stock or use quantities count as zero, which leaves the finished
                // consumption at zero.
                BigDecimal stockQty = BigDecimalUtil.getOrZero(rowOne.getBigDecimal(sourceRowMeta.getFieldIndex("stockqty")));
                BigDecimal useQty = BigDecimalUtil.getOrZero(rowOne.getBigDecimal(sourceRowMeta.getFieldIndex("useqty")));

                if (isCostobjectDebug && debugMsg != null) {
                    debugMsg.append(String.format("allocStd:ASSEMBLY,stockQty:%s,useQty:%s%n",
                            stockQty.toPlainString(), useQty.toPlainString()));
                }
                BigDecimal totalQty = BigDecimal.ZERO;
                // 按单位产品耗用率计算完工耗用数量
                if ((useQty.compareTo(BigDecimal.ZERO) != 0) && (stockQty.compareTo(BigDecimal.ZERO) != 0)) {
                    // Example: useQty 20 over stockQty 10 gives a rate of 2. With proFinQty 5 the
                    // group's finished consumption is 10, which is spread into finQty.
                    BigDecimal unitFinUseRate = useQty.divide(stockQty, 10, 4);// 单位产品耗用率
                    totalQty = unitFinUseRate.multiply(proFinQty).setScale(subMatUnitPrecision, 4);
                }

                this.dealInputQtyAlloc(groupRows, "finQty", totalQty);
            } else if ("5".equals(allocStd)) { // 在产品分配标准：BOM用量分配

                // Example: unitQty 1.5 with proFinQty 4 gives a finished quantity of 6 for the
                // group.
                BigDecimal unitQty = BigDecimalUtil.getOrZero(rowOne.getBigDecimal(sourceRowMeta.getFieldIndex("unitQty")));
                if (isCostobjectDebug && debugMsg != null) {
                    debugMsg.append(String.format("allocStd:BOM,unitQty:%s%n", unitQty.toPlainString()));
                }
                BigDecimal totalQty = unitQty.multiply(proFinQty).setScale(subMatUnitPrecision, 4);
                this.dealInputQtyAlloc(groupRows, "finQty", totalQty);
            }
        }

        // Each row is split by map. A null result means the row failed and is dropped.
        List<RowX> colRows = new ArrayList<>(10);
        for (RowX row : groupRows) {
            RowX newRow = this.map(row, productGroupCostObjMap, errorMsg, warnMsgs, isCostobejctSetWip,
                    isCostobjectDebug, debugMsg);
            if (newRow == null) {
                continue;
            }
            colRows.add(newRow);
        }
        return colRows;
    }

    /**
     * 
     * @param row
     *            当前数据行
     * @param productGroupCostObjMap
     *            联产品或者副产品分组信息
     * @param errorMsg
     *            错误提醒
     * @param warnMsgs
     *            警告提醒
     * @param isCostobejctSetWip
     *            成本核算对象是否系统已经存在下期初始化在产品信息
     * @param isCostobjectDebug
     *            是否调试
     * @param debugMsg
     *            调试提醒
     * @return
     */
    public RowX map(RowX row, Map<Long, AcaResultFinalResultVO> productGroupCostObjMap, Set<String> errorMsg,
            Set<String> warnMsgs, boolean isCostobejctSetWip, boolean isCostobjectDebug, StringBuilder debugMsg) {

        // 输入参数
        // 成本中心
        Long costCenterId = row.getLong(sourceRowMeta.getFieldIndex("costCenterId"));
        // 成本核算对象
        Long costObjectId = row.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
        // 物料
        Long materialId = row.getLong(sourceRowMeta.getFieldIndex("matId"));
        // 子要素
        Long subElementId = row.getLong(sourceRowMeta.getFieldIndex("subElementId"));
        // Preset next-period WIP values are used only if isSetWipCost accepts them for this row.
        BigDecimal inSubAdjQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("inSubAdjQty"));
        BigDecimal inSubAdjAmt = row.getBigDecimal(sourceRowMeta.getFieldIndex("inSubAdjAmt"));
        // 返回数据
        BigDecimal finQty = BigDecimal.ZERO;
        // These start at zero, so any value a branch does not set is written back as zero.
        BigDecimal finAmt = BigDecimal.ZERO;
        BigDecimal intQty = BigDecimal.ZERO;
        BigDecimal intAmt = BigDecimal.ZERO;
        // A missing setting leaves allocStdVal null, and getProdAllocStd then returns null.
        String allocStdStr = ActCalcFunctionHelper.getProductAllocStd(proallocstdMap, args.getCostAccountId(),
                costCenterId, subElementId);
        String[] allocStdVal = allocStdStr != null ? this.getAllocStd(allocStdStr) : null;
        String allocStd = this.getProdAllocStd(allocStdVal);

        if (isCostobjectDebug && debugMsg != null) {
            debugMsg.append(String.format("costCenterId=%s,materialId=%s,subElementId=%s,allocStd=%s %n",
                    costCenterId, materialId, subElementId, allocStd));
        }

        // Without a standard the row is reported as an error and excluded from the output.
        if (StringUtils.isEmpty(allocStd)) {
            errorMsg.add(getErrorCtElementStr(costCenterId, subElementId,
                    ResManager.loadKDString("在产品分配失败，成本中心“%1$s”成本子要素“%2$s”，未找到“在产品分配标准”。",
                            "ActInCostCalcFunction_13", "macc-aca-algox")));
            return null;
        }

        Integer subMatUnitPrecision = row.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
        if (subMatUnitPrecision == null) {
            subMatUnitPrecision = 0;
        }

        BigDecimal proIntrQty = ActCalcFunctionHelper.getMainAndJoinProEndQty(productGroupCostObjMap);

        BigDecimal proFinQty = ActCalcFunctionHelper.getMainAndJoinProFinQty(productGroupCostObjMap);

        BigDecimal calcQty = this.getCalcQty(row);

        // Branches are tried in this order: zero finished quantity, preset WIP, all non-"B"
        // members scrapped, standard "0" or no closing quantity, then standards 1/2, 3/5, 4 and 6.
        // Any other code falls through with every result left at zero.
        BigDecimal calcAmt = this.getCalcAmt(row);

        // 当前的产量为0，全部计入在产品
        if (proFinQty.compareTo(BigDecimal.ZERO) == 0) {
            // 这个时候说明产量为0，所有的都进入了在产品。
            intQty = calcQty;
            // Quantities are left unrounded here; only amounts are rescaled when the row is
            // written.
            intAmt = calcAmt;
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("proFinQty=0 \n");
            }
        } else if (this.isSetWipCost(isCostobejctSetWip, allocStd, inSubAdjQty, inSubAdjAmt)) {
            // 存在下期期初在产品，按设置的在产品数量、金额计入在产品
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append(
                        String.format("isWipcostinBindCustom=%s,wipcostinAlloc=%s,isWipcostinExistOrg=%s,allocStd=%s,inSubAdjQty=%s,inSubAdjAmt=%s",
                                isWipcostinBindCustom, wipcostinAlloc, isWipcostinExistOrg, allocStd, inSubAdjQty,
                                inSubAdjAmt)).append("\n");
            }
            // Example: calcQty 10 and calcAmt 500 with presets 2 and 80 give inQty 2, inAmt 80,
            // finQty 8 and finAmt 420.
            intQty = BigDecimalUtil.getOrZero(inSubAdjQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);// 在产
            intAmt = BigDecimalUtil.getOrZero(inSubAdjAmt).setScale(args.getAmtScale(), 4);
            finQty = calcQty.subtract(intQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);// 完工
            finAmt = calcAmt.subtract(intAmt).setScale(args.getAmtScale(), 4);
        } else if (this.isScrap(productGroupCostObjMap)) {// 非副产品的成本核算对象都报废时，全部计入在产品
            // Members typed "B" are ignored by isScrap. If every other member is scrapped, the
            // whole row stays in WIP.
            intQty = calcQty;
            intAmt = calcAmt;
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("mainJoinScrap=0 \n");
            }
        } else if ("0".equals(allocStd) || proIntrQty.compareTo(BigDecimal.ZERO) <= 0) {
            // Everything goes to finished. The quantity is rounded to precision here, and the
            // amount is rounded when the row is written.
            finQty = calcQty.setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
            finAmt = calcAmt;

            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("allocStd=0 or proIntrQty=").append(proIntrQty.toPlainString()).append("\n");
            }
        } else if ("1".equals(allocStd) || "2".equals(allocStd)) { // 1：产量； 2：约当产量
            // 产品约当比率
            BigDecimal equivalent = BigDecimal.ONE;
            // Standard "2" needs an equivalent coefficient. Standard "1" keeps 1, so WIP counts at
            // full weight.
            if ("2".equals(allocStd)) {
                equivalent = ActCalcFunctionHelper.getCostobjectEquivalent(equivalentMap, args.getCostAccountId(),
                        costCenterId, costObjectId, subElementId);
                if (isCostobjectDebug && debugMsg != null) {
                    debugMsg.append("equivalent=").append(equivalent == null ? "null" : equivalent.toPlainString())
                            .append("\n");
                }
                // A missing coefficient fails only this row, which is then dropped with an error
                // message.
                if (equivalent == null) {
                    errorMsg.add(getErrorCbElementStr(costCenterId, costObjectId, subElementId, ResManager
                            .loadKDString("在产品分配失败，成本中心“%1$s”、成本对象“%2$s”、子要素“%3$s”未设置约当系数。",
                                    "ActInCostCalcFunction_14", "macc-aca-algox")));
                    return null;
                }
            }

            // With joint products, both quantities are rebuilt as weighted sums over non-"B"
            // members, using the finished quantity net of scrap and the period-end quantity.
            // Members without a weight contribute nothing.
            if (ActCalcFunctionHelper.isContainsJoinProduct(productGroupCostObjMap)) {
                // 根据成本对象进行权重计算
                Map<Long, BigDecimal> groupCostobjWeightMap = ActCalcFunctionHelper
                        .getGroupCostObjectWeight(productGroupCostObjMap, allocTypeMap, weightMap, subElementId);
                proFinQty = BigDecimal.ZERO;
                proIntrQty = BigDecimal.ZERO;
                for (Map.Entry<Long, AcaResultFinalResultVO> entry : productGroupCostObjMap.entrySet()) {
                    if ("B".equals(entry.getValue().getProductType())) {
                        continue;
                    }
                    if (groupCostobjWeightMap.containsKey(entry.getKey())) {
                        proFinQty = proFinQty.add(entry.getValue().getProFinQtyDealScrapQty()
                                .multiply(groupCostobjWeightMap.get(entry.getKey())));
                        proIntrQty = proIntrQty
                                .add(entry.getValue().getPdEndQty().multiply(groupCostobjWeightMap.get(entry.getKey())));
                    }
                }

                if (isCostobjectDebug && debugMsg != null) {
                    debugMsg.append("mainJoin:proFinQty=").append(proFinQty.toPlainString()).append(",proIntrQty=")
                            .append(proIntrQty.toPlainString()).append("\n");
                }
            }

            // 完工比例=完工数量/(期末在产品数量*系数+完工数量)
            BigDecimal tmpA = proIntrQty.multiply(equivalent).add(proFinQty);
            // Example: proFinQty 80, proIntrQty 40 and equivalent 0.5 give tmpA 100 and ratio 0.8.
            // Then calcQty 50 and calcAmt 1000 split into 40 and 800 finished, 10 and 200 WIP.
            BigDecimal ratio = BigDecimal.ZERO;

            // A zero denominator raises a warning only. The ratio stays 0, so the whole row goes
            // to WIP.
            if (tmpA.compareTo(BigDecimal.ZERO) == 0) {
                warnMsgs.add(getErrorCbElementStr(costCenterId, costObjectId, subElementId, ResManager.loadKDString(
                        "成本中心:%1$s ,子要素: %2$s , 成本核算对象 :%3$s , 期末在产品数量*约当系数+完工入库数量=0。", "ActInCostCalcFunction_10",
                        "macc-aca-algox")));
            } else {
                ratio = proFinQty.divide(tmpA, 10, 4);
            }

            finQty = calcQty.multiply(ratio).setScale(subMatUnitPrecision, 4);
            finAmt = calcAmt.multiply(ratio).setScale(args.getAmtScale(), 4);
            // WIP is taken as the complement, so finished plus WIP always equals the row's totals
            // exactly.
            intQty = calcQty.subtract(finQty);
            intAmt = calcAmt.subtract(finAmt);
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("FinishCalc:tmpA=").append(tmpA.toPlainString()).append(",ratio=")
                        .append(ratio.toPlainString()).append(",finQty=").append(finQty.toPlainString())
                        .append(",finAmt=").append(finAmt.toPlainString()).append("\n");
            }

        } else if ("3".equals(allocStd) || "5".equals(allocStd)) { // 3：组装数量； 5：BOM用量
            // finQty here is the share written by calcRowsFactCost. If that pre-allocation did not
            // run, the field may be null and is read as zero.
            finQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")));

            // 不耗费时，完工成本为0，全部进期末在产品
            if (calcQty.compareTo(BigDecimal.ZERO) == 0 || finQty.compareTo(BigDecimal.ZERO) == 0) {
                // With no current quantity or no finished consumption, the whole row stays in WIP.
                intQty = calcQty;
                intAmt = calcAmt;
                finQty = BigDecimal.ZERO;
                finAmt = BigDecimal.ZERO;
            } else {
                // Example: calcAmt 300 over calcQty 30 gives a price of 10. A finQty of 12 then
                // gives finAmt 120, intQty 18 and intAmt 180.
                BigDecimal matPrice = calcAmt.divide(calcQty, 10, 4); // 数量为0时不会进到此分支
                // 单价为负时全部计入在产品
                if (matPrice.compareTo(BigDecimal.ZERO) < 0) {
                    // A negative unit price puts the whole row into WIP.
                    intQty = calcQty;
                    intAmt = calcAmt;
                    finQty = BigDecimal.ZERO;
                    finAmt = BigDecimal.ZERO;
                } else {
                    finAmt = finQty.multiply(matPrice).setScale(args.getAmtScale(), 4);
                    intQty = calcQty.subtract(finQty);
                    intAmt = calcAmt.subtract(finAmt);
                }
            }
        } else if ("4".equals(allocStd)) { // 4：按在产品盘点值分配

            // 以金额还是数量分配
            if (StringUtils.isEmpty(inventoryMode)) {
                // This assignment persists in the field, so later rows and groups also use "qty".
                inventoryMode = "qty"; // 默认按数量
            }
            // This is the row's share when calcRowsFactCost split the group total. Otherwise it is
            // the row's own value.
            BigDecimal inventValue = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("inventValue")));
            // Example in amount mode: calcAmt 500, calcQty 50 and an inventValue of 100 give
            // intAmt 100 and finAmt 400. At a price of 10 that is intQty 10 and finQty 40. Any
            // mode other than amount or qty leaves every result at zero.
            if ("amount".equals(inventoryMode)) {
                // 在产品金额取盘点值
                intAmt = inventValue;

                // 剩余金额计入完工
                finAmt = calcAmt.subtract(intAmt);

                // With zero current quantity only the amounts are split and both quantities stay
                // zero.
                if (calcQty.compareTo(BigDecimal.ZERO) != 0) {
                    // 金额为0时无法按单价折算数量
                    if (calcAmt.compareTo(BigDecimal.ZERO) == 0) {
                        // This failure is recorded directly through insertCalcErrorInfo rather
                        // than the shared message sets, and the row is dropped. A cost center that
                        // cannot be loaded is reported under id 0L.
                        DynamicObject dyCostCenter = BusinessDataServiceHelper.loadSingleFromCache(costCenterId,
                                "bos_costcenter", "id,name");// 成本中心
                        DynamicObject dyCostObject = BusinessDataServiceHelper.loadSingleFromCache(costObjectId,
                                "cad_costobject", "name");// 成本核算对象
                        DynamicObject dyMaterial = BusinessDataServiceHelper.loadSingleFromCache(materialId,
                                "bd_material", "name");// 物料
                        String errStr = String.format(ResManager.loadKDString(
                                "在产品分配失败，成本中心“%1$s”、成本核算对象“%2$s”、物料“%3$s” , 各明细材料的投入的总金额“%4$s”或各明细材料投入的总数量“%5$s”不能等于0。",
                                "ActInCostCalcFunction_15", "macc-aca-algox"), getDynName(dyCostCenter),
                                getDynName(dyCostObject), getDynName(dyMaterial), BigDecimalUtil.toString(calcAmt),
                                BigDecimalUtil.toString(calcQty));
                        ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),
                                dyCostCenter != null ? dyCostCenter.getLong("id") : 0L, errStr);
                        return null;
                    }
                    intQty = intAmt.divide(calcAmt.divide(calcQty, 10, 4), subMatUnitPrecision, 4); // 期末在产品按数量处理，小数精度处理到材料数量精度
                    finQty = calcQty.subtract(intQty);
                }

            } else if ("qty".equals(inventoryMode)) { // 按数量的方式计算
                // Example in qty mode: calcQty 50, calcAmt 500 and an inventValue of 10 give
                // intQty 10 and finQty 40. At a price of 10 that is intAmt 100 and finAmt 400.
                intQty = inventValue.setScale(subMatUnitPrecision, 4);
                finQty = calcQty.subtract(intQty);

                if (isCostobjectDebug && debugMsg != null) {
                    debugMsg.append("WIPMATCHECK:intQty=").append(intQty.toPlainString()).append(",finQty=")
                            .append(finQty.toPlainString()).append("\n");
                }

                // With zero current quantity the whole amount goes to WIP and finAmt stays zero.
                if (calcQty.compareTo(BigDecimal.ZERO) == 0) {
                    intAmt = calcAmt;
                } else {
                    // 在产品金额按单价折算
                    BigDecimal price = calcAmt.divide(calcQty, 10, 4);
                    intAmt = intQty.multiply(price).setScale(args.getAmtScale(), 4);
                    finAmt = calcAmt.subtract(intAmt);
                }
            }
        } else if ("6".equals(allocStd)) { // 在产品分配标准：自定义分配标准
            // 计量方式：分摊比例（%）
            // 计量方式：直接分摊金额（元）
            String costdriver = this.getProdAllocStdCostdriver(allocStdVal);
            // Calc method "1" means a fixed amount. Any other value, including the default "0", is
            // read as a ratio.
            String calcmethod = this.getProdAllocStdCalcmethod(allocStdVal);
            BigDecimal allocVal = this.getProdAllocStdVal(costdriver, costCenterId, costObjectId);
            if (isCostobjectDebug && debugMsg != null) {
                debugMsg.append("allocStd=6,allocStdStr=").append(allocStdStr).append(",allocVal=").append(allocVal)
                        .append("\n");
            }
            // When this sub-element's driver has no value, the cost-center-wide setting's driver
            // is tried, but only if it has the same standard and method and a different driver.
            if (allocVal == null) {
                String allocCompStdStr = ActCalcFunctionHelper.getProductAllocStd(proallocstdMap,
                        args.getCostAccountId(), costCenterId, 0L);
                String[] allocCompStdVal = allocCompStdStr != null ? this.getAllocStd(allocCompStdStr) : null;
                String compAllocStd = this.getProdAllocStd(allocCompStdVal);
                String compCostdriver = this.getProdAllocStdCostdriver(allocCompStdVal);
                String compCalcmethod = this.getProdAllocStdCalcmethod(allocCompStdVal);
                if (allocStd.equals(compAllocStd) && calcmethod.equals(compCalcmethod)) {
                    if (!costdriver.equals(compCostdriver)) {
                        allocVal = this.getProdAllocStdVal(compCostdriver, costCenterId, costObjectId);
                        if (isCostobjectDebug && debugMsg != null) {
                            debugMsg.append("allocStd=6,allocCompStdStr=").append(allocCompStdStr).append(",allocVal=")
                                    .append(allocVal).append("\n");
                        }
                    }
                }
            }

            // A value that is still missing counts as zero, which sends the row to finished under
            // either method.
            if (allocVal == null) {
                allocVal = BigDecimal.ZERO;
            }
            // Example: calcAmt 1000, calcQty 20 and a fixed 250 give a ratio of 0.25. That is
            // intQty 5, finAmt 750 and finQty 15.
            if ("1".equals(calcmethod)) {
                intAmt = allocVal.setScale(args.getAmtScale(), 4);
                finAmt = calcAmt.subtract(intAmt);

                BigDecimal radio = BigDecimal.ZERO;
                if (calcAmt.compareTo(BigDecimal.ZERO) != 0) {
                    radio = intAmt.divide(calcAmt, 10, 4);
                }
                intQty = calcQty.multiply(radio).setScale(subMatUnitPrecision, 4);
                finQty = calcQty.subtract(intQty);
            } else {
                // A ratio outside 0 to 1 fails the row. Example: 0.3 applied to 1000 and 20 gives
                // intAmt 300 and intQty 6.
                if (allocVal.compareTo(BigDecimal.ZERO) < 0 || allocVal.compareTo(BigDecimal.ONE) > 0) {
                    errorMsg.add(getErrorCbElementStr(costCenterId, costObjectId, subElementId, ResManager.loadKDString(
                            "在产品分配失败，成本中心【%1$s】成本对象【%2$s】子要素【%3$s】自定义分配标准按比例计算时，分配标准值不在[0,1]之间。",
                            "ActInCostCalcFunction_19", "macc-aca-algox")));
                    return null;
                }
                intAmt = calcAmt.multiply(allocVal).setScale(args.getAmtScale(), 4);
                intQty = calcQty.multiply(allocVal).setScale(subMatUnitPrecision, 4);
                finAmt = calcAmt.subtract(intAmt);
                finQty = calcQty.subtract(intQty);
            }

        }
        // Quantities are written as computed by the branch. Both amounts are rounded to the amount
        // scale here, and calcAmt is the unsplit total.
        row.set(sourceRowMeta.getFieldIndex("finQty"), finQty);
        row.set(sourceRowMeta.getFieldIndex("finAmt"), finAmt.setScale(args.getAmtScale(), 4));
        row.set(sourceRowMeta.getFieldIndex("inQty"), intQty);
        row.set(sourceRowMeta.getFieldIndex("inAmt"), intAmt.setScale(args.getAmtScale(), 4));
        row.set(sourceRowMeta.getFieldIndex("calcAmt"), calcAmt);
        return row;

    }

    /**
     * 组中成本核算对象是否都是报废产品。
     * 
     * @param productGroupCostObjMap
     * @return
     */
    private boolean isScrap(Map<Long, AcaResultFinalResultVO> productGroupCostObjMap) {
        // Starts true, so the result is also true when every member is typed "B" or the map is
        // empty.
        boolean isScrap = true;
        for (AcaResultFinalResultVO vo : productGroupCostObjMap.values()) {
            if ("B".equals(vo.getProductType())) {
                continue;
            }
            if (!vo.isScrap()) {
                isScrap = false;
            }
        }
        return isScrap;
    }

    /**
     * Current quantity is opening quantity plus opening adjustment plus period quantity, with
     * nulls counted as zero and no rounding.
     */
    private BigDecimal getCalcQty(RowX row) {

        BigDecimal pdStartQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartQty")));
        BigDecimal startadjqty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("startadjqty")));
        BigDecimal qty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("qty")));
        return pdStartQty.add(startadjqty).add(qty);
    }

    /**
     * Current amount is built the same way as the quantity but rounded HALF_UP to the amount
     * scale.
     */
    private BigDecimal getCalcAmt(RowX row) {
        BigDecimal pdStartAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartAmt")));
        BigDecimal startadjamt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("startadjamt")));
        BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("amount")));
        return pdStartAmt.add(startadjamt).add(amount).setScale(args.getAmtScale(), 4);
    }

    /**
     * The template is filled with three names when subElementId is present and with two otherwise.
     * Names that cannot be loaded become empty strings.
     */
    private String getErrorCbElementStr(Long costCenterId, Long costObjectId, Long subElementId, String errorMsg) {
        DynamicObject costCenterDyo = BusinessDataServiceHelper.loadSingleFromCache(costCenterId, "bos_costcenter",
                "id,name");// 成本中心
        DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costObjectId, "cad_costobject",
                "name");// 成本核算对象
        DynamicObject subElementDyo = null;
        if (subElementId != null) {
            subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subElementId, "cad_subelement", "name");// 子要素
            return String.format(errorMsg, getDynName(costCenterDyo), getDynName(costObjectDyo),
                    getDynName(subElementDyo));
        } else {
            return String.format(errorMsg, getDynName(costCenterDyo), getDynName(costObjectDyo));
        }
    }

    /***
     * 获取错误的成本中心，成本要素
     * 
     * @param costCenterId
     * @param subElementId
     * @param errorMsg
     * @return
     */
    private String getErrorCtElementStr(Long costCenterId, Long subElementId, String errorMsg) {
        // Fills a template that expects the cost center name followed by the sub-element name.
        DynamicObject costCenterDyo = BusinessDataServiceHelper.loadSingleFromCache(costCenterId, "bos_costcenter",
                "id,name");// 成本中心
        DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subElementId, "cad_subelement",
                "name");// 子要素
        return String.format(errorMsg, getDynName(costCenterDyo), getDynName(subElementDyo));
    }

    /**
     * An object that was not found yields an empty name instead of failing the message.
     */
    private String getDynName(DynamicObject obj) {
        if (obj == null) {
            return "";
        }
        return obj.getString("name");
    }

    /**
     * 
     * 获取产品分配标准数组。
     * 
     * @param allocStd
     * @return
     */
    private String[] getAllocStd(String allocStd) {
        // Example: "6@D@1" splits into standard "6", cost driver "D" and calc method "1".
        return allocStd.split("@");
    }

    /**
     * 获取分配标准
     * 
     * @param allocStdVal
     * @return
     */
    private String getProdAllocStd(String[] allocStdVal) {
        // Returns null when no setting exists, which map reports as a missing standard.
        if (allocStdVal != null && allocStdVal.length > 0) {
            return allocStdVal[0];
        }
        return null;
    }

    /**
     * 获取成本驱动器
     * 
     * @param allocStdVal
     * @return
     */
    private String getProdAllocStdCostdriver(String[] allocStdVal) {
        // Defaults to "0" when the setting has no second part.
        if (allocStdVal != null && allocStdVal.length > 1) {
            return allocStdVal[1];
        }
        return "0";
    }

    /**
     * 获取计算方式
     * 
     * @param allocStdVal
     * @return
     */
    private String getProdAllocStdCalcmethod(String[] allocStdVal) {
        // Defaults to "0" when the setting has no third part, so such settings are treated as
        // ratio-based under standard 6.
        if (allocStdVal != null && allocStdVal.length > 2) {
            return allocStdVal[2];
        }
        return "0";
    }

    private BigDecimal getProdAllocStdVal(String costdriver, Long costCenterId, Long costObjectId) {
        // Looks up a key of the form costdriver@costCenterId@costObjectId and falls back to cost
        // object 0L, so a cost-center-wide value covers any cost object without its own.
        String key = String.format("%s@%s@%s", costdriver, costCenterId, costObjectId);

        BigDecimal allocVal = this.inProdAllocStdValMap.get(key);
        if (allocVal == null) {
            key = String.format("%s@%s@%s", costdriver, costCenterId, 0L);
            allocVal = this.inProdAllocStdValMap.get(key);
        }
        return allocVal;
    }

    /**
     * 下期初期存在在产品的成本。
     * 
     * @param rows
     * @return
     */
    private boolean isSetWipCostEntry(List<RowX> rows) {
        // Mode "0" with the organization flag applies presets to every group. Mode "1" applies
        // when any row carries a preset. Mode "2" is decided per row in isSetWipCost.
        if ("0".equals(wipcostinAlloc) && isWipcostinExistOrg) {
            return true;
        }
        if ("1".equals(wipcostinAlloc)) {
            for (RowX row : rows) {
                BigDecimal inSubAdjQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("inSubAdjQty"));
                BigDecimal inSubAdjAmt = row.getBigDecimal(sourceRowMeta.getFieldIndex("inSubAdjAmt"));
                if (inSubAdjQty != null || inSubAdjAmt != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 设置在产品成本
     * 
     * @param isCostobejctSetWip
     *            是否存在下期期初在产品
     * @param allocStd
     *            在产品分配标准
     * @param inSubAdjQty
     *            下期期初在产品数量
     * @param inSubAdjAmt
     *            下期期初在产品金额
     * 
     * @return
     */
    private boolean isSetWipCost(boolean isCostobejctSetWip, String allocStd, BigDecimal inSubAdjQty,
            BigDecimal inSubAdjAmt) {
        // 绑定自定义时，只有自定义分配标准才取设置的在产品
        if (isWipcostinBindCustom && !"6".equals(allocStd)) {
            // When presets are bound to the custom standard, they are ignored for every other
            // standard, even if the group-level flag is set.
            return false;
        }
        // 存在下期期初在产品
        if (isCostobejctSetWip) {
            return true;
        }
        // 按行设置了下期期初在产品
        if ("2".equals(wipcostinAlloc) && (inSubAdjQty != null || inSubAdjAmt != null)) {
            // The per-row check applies only in mode "2" and only when the group-level flag is
            // false.
            return true;
        }
        return false;
    }
}
