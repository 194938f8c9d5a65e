/*
 * Sets the cost field on finished-goods receipt rows, one group at a time, and emits the group.
 * reduce looks up the final result for the first row's main and own cost object in the shared map
 * and drops groups that have none. A single row takes its finAmt as cost. With several rows,
 * product type B prices each row by sub-element from the by-product price map. Other rows share
 * finAmt through one unit cost, first across warehouses and then across the rows of each warehouse
 * in calcWarehouseCost, and rounding remainders are pushed back so the totals match.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.common.FactWarehouseVo;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.helper.TailDiffHelper;

/**
 * @description 完工入库单成本
 */
public class ActInCalcFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 8750794000883579691L;

    private static final Log logger = LogFactory.getLog(ActInCalcFunction.class);

    /**
     * Supplies the amount scale, the debug settings, and the org and cost account used for
     * by-product price lookup.
     */
    private ActCostCalcArgsVo args;
    //副产品价格信息按产品的Map
    private Map<String, List<ProextraPriceVo>> proextraPriceMap;
    //成本中心、成本项目汇总以及上期数据
    private Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;

    public ActInCalcFunction(ActCostCalcArgsVo args,
                             Map<String, List<ProextraPriceVo>> proextraPriceMap,
                             Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap) {
        this.args = args;
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
        this.proextraPriceMap = proextraPriceMap;
    }

    /**
     * Same schema out as in; only the cost field is written.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }


    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<RowX> listRows = Lists.newArrayList();
        iterable.forEach(row -> listRows.add(row));
        // An empty group has no first row to key on, so nothing is emitted.
        if(listRows.isEmpty()) {
            return;
        }
        // Both ids are read from the first row only, and the whole group is treated as one cost
        // object under one main cost object.
        RowX row = listRows.get(0);
        Long mainCostObjectId = row.getLong(sourceRowMeta.getFieldIndex("mainCostObjectId"));
        Long costObjectId = row.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
        if(!calcCostobjectFinalResultMap.containsKey(mainCostObjectId)) {
            return;
        }
        if(!calcCostobjectFinalResultMap.get(mainCostObjectId).containsKey(costObjectId)) {
            return;
        }
        // With one row there is nothing to split, so its cost is its finAmt copied as is, without
        // rounding.
        if(listRows.size() == 1) {
            listRows.get(0).set(sourceRowMeta.getFieldIndex("cost"), 
                    listRows.get(0).getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
        } else {
            AcaResultFinalResultVO resultVo = calcCostobjectFinalResultMap.get(mainCostObjectId).get(costObjectId);
            // Any product type other than B, including null, takes the main/joint path.
            if(!"B".equals(resultVo.getProductType())) {
                // Debug logging is on only when the configured debug value equals this cost object
                // id as text.
                boolean isDebugInfo = StringUtils.isNotEmpty(args.getDebugColVal()) && args.getDebugColVal().equals(
                        String.valueOf(costObjectId));
                mainJoinFactedCalc(listRows, resultVo , isDebugInfo);
            } else {
                sideFactedCalc(listRows, resultVo);
            }

        }

        // Rows are the same objects written in place, and all of them are emitted.
        for(RowX lRow : listRows) {
            collector.collect(lRow);
        }
    }

    //来源副产品的影响成本项目价格
    private void sideFactedCalc(List<RowX> listRows, AcaResultFinalResultVO resultVo) {
        // Costs each row as finished quantity times its sub-element by-product price, rounded to
        // the amount scale, then adds what remains of the first row's finAmt to the costliest row
        // so the row costs sum to it. Example with scale 2: finAmt 100 and rows 3 x 10 = 30 and 5
        // x 10 = 50 leave 20, so the second row ends at 70. Ties keep the earlier row because the
        // comparison is strict.
        int i = 0;
        BigDecimal diffFinAmt = BigDecimal.ZERO;
        //最大的单据行
        RowX maxRow = null;
        for(RowX row : listRows) {
            if(i == 0) {
                diffFinAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));//从最上层单据中取值
            }
            String carryType = row.getString(sourceRowMeta.getFieldIndex("carrytype"));
            i++;
            BigDecimal proFinQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty")));
            Long costcenterId = row.getLong(sourceRowMeta.getFieldIndex("factedCostCenterId"));
            Long subElementId = row.getLong(sourceRowMeta.getFieldIndex("subElementId"));
            //副产品价格
            BigDecimal sideSubElementPrice = getSubElementPrice(resultVo, costcenterId, subElementId, carryType);
            BigDecimal cost = proFinQty.multiply(sideSubElementPrice).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
            row.set(sourceRowMeta.getFieldIndex("cost"), cost);
            if(maxRow == null || maxRow.getBigDecimal(sourceRowMeta.getFieldIndex("cost")).compareTo(cost) < 0) {
                maxRow = row;
            }
            diffFinAmt = diffFinAmt.subtract(cost);
        }
        // A nonzero remainder goes to the max row, including a negative one when priced costs
        // exceed finAmt.
        if(diffFinAmt.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
            maxRow.set(sourceRowMeta.getFieldIndex("cost"),
                    maxRow.getBigDecimal(sourceRowMeta.getFieldIndex("cost")).add(diffFinAmt));
        }

    }

    /**
     * Sums the by-product prices matching the sub-element. Prices are looked up by the key
     * matId@matVerId@matAuxId, the current org and cost account, the cost center id as text,
     * manufacturing org "0" and the result's key column; a null or empty price list yields 0.
     */
    private BigDecimal getSubElementPrice(AcaResultFinalResultVO resultVo, Long costcenterId, Long subElementId, String carryType) {
        BigDecimal sideSubElementPrice = BigDecimal.ZERO;
        String matKey = String.format("%s@%s@%s", resultVo.getMatId(), resultVo.getMatVerId(), resultVo.getMatAuxId());
        String manuOrg = "0";
        List<ProextraPriceVo> sidePriceDyo = ActCalcFunctionHelper.getsidePriceDyo(args,
                args.getCurrCropOrgId(),
                args.getCurrCropCostActId(),
                proextraPriceMap, matKey, String.valueOf(costcenterId), manuOrg,
                resultVo.getKeycol());
        if(sidePriceDyo == null || sidePriceDyo.isEmpty()) {
            return sideSubElementPrice;
        }
        for(ProextraPriceVo tmpEntry : sidePriceDyo) {
            // For carry type B, prices come from an entry's item element list; an entry without
            // such a list, or any other carry type, uses the entry's own sub-element and price.
            // Every match adds, so two matching lines priced 2 and 3 give 5, and a null price
            // counts as 0.
            if("B".equals(carryType) && tmpEntry.getItemElementList() != null ) {
                for(ProextraPriceVo vo : tmpEntry.getItemElementList()) {
                     if(subElementId.equals(vo.getSubelement())) {
                         sideSubElementPrice = sideSubElementPrice.add(BigDecimalUtil.getOrZero(vo.getPrice()));
                     }
                }
            } else {
                if(subElementId.equals(tmpEntry.getSubelement())) {
                    sideSubElementPrice = sideSubElementPrice.add(BigDecimalUtil.getOrZero(tmpEntry.getPrice()));
                }
            }
        }
        return sideSubElementPrice;

    }

    /**
     * Spreads finAmt by one unit cost. Normally finAmt is divided by the total finished quantity
     * of all rows; when that total is zero, calcAmt is divided by the period calc quantity, and if
     * both are zero the unit cost is 0. Division keeps 10 places, so finAmt 100 over quantity 3
     * gives 33.3333333333; rounding to the amount scale happens only on the products.
     */
    private void mainJoinFactedCalc(List<RowX> listRows, AcaResultFinalResultVO resultVo, boolean isDebugInfo) {
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal finAmt = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        Long subElementId = 0L;
        int i = 0;
        for(RowX row : listRows) {
            BigDecimal proFinQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty")));
            // finAmt, calcAmt and the sub-element id are read from the first row only and apply to
            // the whole group.
            if(i == 0) {
                finAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
                amount = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("calcAmt")));
                subElementId = listRows.get(0).getLong(sourceRowMeta.getFieldIndex("subElementId"));
            }
            totalQty = totalQty.add(proFinQty);
            i++;
            if(isDebugInfo) {
                LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
                        String.format(ResManager.loadKDString("完工入库单成本计算 setup1:fields %1$s,values %2$s", "ActInCalcFunction_7", "macc-aca-algox", new Object[0]),
                                Arrays.toString(sourceRowMeta.getFieldNames()), row));
            }
        }
        if(isDebugInfo) {
            LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
                    String.format(ResManager.loadKDString("完工入库单成本计算 setup2:totalQty %1$s,finAmt %2$s,amount %3$s,proPlanQty %4$s,subElementId %5$s", "ActInCalcFunction_12", "macc-aca-algox", new Object[0]),
                            totalQty, finAmt, amount, resultVo.getPdCalcQty(), subElementId));
        }
        BigDecimal unitCost = null;
        if(totalQty.compareTo(BigDecimal.ZERO) == 0) {
            if(resultVo.getPdCalcQty().compareTo(BigDecimal.ZERO) == 0) {
                unitCost = BigDecimal.ZERO;
            } else {
                unitCost = amount.divide(resultVo.getPdCalcQty(), 10, RoundingMode.HALF_UP);
            }
        } else {
            unitCost = finAmt.divide(totalQty, 10, RoundingMode.HALF_UP);
        }
        if(isDebugInfo) {
            LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(), logger,
                    String.format(ResManager.loadKDString("完工入库单成本计算 setup3:unitCost %s", "ActInCalcFunction_4", "macc-aca-algox", new Object[0]), unitCost));
        }

        // Rows are bucketed by warehouse with summed quantities, so rounding is settled per
        // warehouse before it is settled per row.
        Map<Long, FactWarehouseVo> warehouseBillRows = Maps.newHashMapWithExpectedSize(10);
        for(RowX row : listRows) {
            Long factwarehouse = row.getLong(sourceRowMeta.getFieldIndex("factwarehouse"));
            BigDecimal proFinQty = BigDecimalUtil.getOrZero(
                    row.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty")));
            FactWarehouseVo warehouseVo = warehouseBillRows.computeIfAbsent(factwarehouse, t->
                    new FactWarehouseVo());
            warehouseVo.setFinQty(warehouseVo.getFinQty().add(proFinQty));
            warehouseVo.getRows().add(row);
        }
        BigDecimal diffAmt = finAmt;
        //提前汇总计算每个仓库的成本
        FactWarehouseVo maxVo = null;
        // Each warehouse is costed as its quantity times the unit cost, and the remainder goes to
        // the warehouse with the largest quantity. Example with scale 2: finAmt 100 over three
        // warehouses of quantity 1 gives 33.33 each and a remainder of 0.01, so one warehouse gets
        // 33.34. On equal quantities, the winner is the first one met in the hash map's iteration
        // order.
        for(Map.Entry<Long, FactWarehouseVo> entry : warehouseBillRows.entrySet()) {
            FactWarehouseVo curVo = entry.getValue();
            if(maxVo == null || curVo.getFinQty().compareTo(maxVo.getFinQty()) > 0) {
                maxVo = curVo;
            }
            BigDecimal cost = curVo.getFinQty().multiply(unitCost).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
            curVo.setFinAmt(cost);
            diffAmt = diffAmt.subtract(cost);
        }
        if(diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxVo != null) {
            maxVo.setFinAmt(maxVo.getFinAmt().add(diffAmt));
        }
        // Runs only after the remainder is placed, so each warehouse's row costs are reconciled to
        // its adjusted total.
        for(Map.Entry<Long, FactWarehouseVo> entry : warehouseBillRows.entrySet()) {
            calcWarehouseCost(entry.getValue(), unitCost, isDebugInfo);
        }
    }
    /**
     * Costs each row of one warehouse and reconciles the rows to the warehouse's finAmt, which
     * already includes any group remainder.
     */
    private void calcWarehouseCost(FactWarehouseVo vo, BigDecimal unitCost, boolean isDebugInfo) {
        List<RowX> listRows = vo.getRows();
        BigDecimal diffAmt = vo.getFinAmt();
        // Quantities are collected first so that each row can test whether its negation occurs in
        // the same warehouse.
        Set<BigDecimal> finQtys = Sets.newHashSetWithExpectedSize(10);
        for(RowX row : listRows) {
            BigDecimal proFinQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty")));
            finQtys.add(proFinQty);
        }
        //参与尾差处理的行
        List<RowX> dealDiffRows = new ArrayList<>(listRows.size());
        for(RowX row : listRows) {
            BigDecimal proFinQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty")));
            //金额
            BigDecimal cost = proFinQty.multiply(unitCost).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
            row.set(sourceRowMeta.getFieldIndex("cost"), cost);
            diffAmt = diffAmt.subtract(cost);
            if(isDebugInfo) {
                LogUtils.logDebugInfo(
                        args.getGetLogUniqueKey(), args.getDebugKeyword(),
                        logger,
                        String.format(ResManager.loadKDString("完工入库单成本计算 setup4:cost %1$s row %2$s", "ActInCalcFunction_10", "macc-aca-algox", new Object[0]),
                                cost, row));
            }
            //正负数量相抵的行不参与尾差
            if(!finQtys.contains(proFinQty.negate())) {
                // For example, rows of 5 and -5 both stay out; a zero quantity is its own
                // negation, so zero-quantity rows stay out too.
                dealDiffRows.add(row);
            }
        }
        if(isDebugInfo) {
            LogUtils.logDebugInfo(
                    args.getGetLogUniqueKey(), args.getDebugKeyword(),
                    logger,
                    String.format(ResManager.loadKDString("完工入库单成本计算 setup5:diffAmt %s", "ActInCalcFunction_6", "macc-aca-algox", new Object[0]),
                            diffAmt));
        }
        // Only a nonzero remainder is redistributed; when every row was excluded, all rows take
        // part instead so the remainder is not lost.
        if(diffAmt.compareTo(BigDecimal.ZERO) != 0) {
            //无可处理行时全部参与
            if(dealDiffRows.isEmpty()) {
                dealDiffRows = listRows;
            }
            // The remainder is passed to TailDiffHelper.tailDiff together with the quantity and
            // cost field names, the amount scale and this row meta.
            TailDiffHelper.tailDiff(dealDiffRows, "proFinQty", "cost", diffAmt, args.getAmtScale(), sourceRowMeta, true);
        }
    }

}
