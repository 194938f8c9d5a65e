/*
 * Filters carry-forward occurrence rows group by group, and either emits all of a group's rows
 * unchanged or drops the whole group. reduce buffers the group and reads the cost object and cost
 * center from its first row. It then totals that cost object's quantities from the shared
 * final-result map passed to the constructor, and scans every row's amount fields. These checks
 * set header, detail and pre-carry flags that decide the output. When finished-quantity data
 * exists but no row carries any value, an error record is written before that decision.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.utils.BigDecimalUtil;

/**
 * @description 结转发生额结转单算法插件
 */
public class ActCarryForwardCalcFunction extends GroupReduceFunction {
    private static final Log logger = LogFactory.getLog(ActCarryForwardCalcFunction.class);

    private static final long serialVersionUID = 1L;


    /**
     * Calc arguments: supply the level entry id used for error records and the switch that decides
     * whether a group with only a prior-period balance is kept.
     */
    private ActCostCalcArgsVo args;

    //成本中心、成本项目汇总以及上期数据
    private Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;

    /**
     * Rows are emitted as received, so the output schema is the input schema.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    public ActCarryForwardCalcFunction(ActCostCalcArgsVo args,
                                       Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap) {
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
        this.args = args;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector col) {
        // The group is buffered because it is scanned once for flags and again for output; an
        // empty group sets no flag, logs nothing and emits nothing.
        List<RowX> rows = Lists.newArrayList();
        boolean headFlag = false;
        boolean detailFlag = false;
        boolean preFlag = false;
        iter.forEach(row -> rows.add(row));
        int i = 0;
        Long costObjectId = 0L;
        Long costCenterId = 0L;
        boolean isHasFinQty = false;
        boolean isOnlySideFact = false;

        for(RowX row : rows) {
            // The header totals come from the shared map, so they are computed only once, on the
            // first row, for the cost object that row names.
            if(i == 0) {
                costObjectId = row.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
                costCenterId = row.getLong(sourceRowMeta.getFieldIndex("costCenterId"));
                BigDecimal proPlanQty = BigDecimal.ZERO;
                BigDecimal pdStartQty = BigDecimal.ZERO;
                BigDecimal startAdjQty = BigDecimal.ZERO;
                BigDecimal endAdjQty = BigDecimal.ZERO;
                BigDecimal endcheckQty = null;
                Map<Long, AcaResultFinalResultVO> calcFinalResultMap = calcCostobjectFinalResultMap.get(costObjectId);
                if(calcFinalResultMap != null) {
                    // Only-by-product status is judged from every entry of this cost object's map,
                    // and it forces the group to count as detail.
                    isOnlySideFact = ActCalcFunctionHelper.isOnlySideFactned(calcFinalResultMap);
                    for(Map.Entry<Long, AcaResultFinalResultVO> entry : calcFinalResultMap.entrySet()) {
                        AcaResultFinalResultVO value = entry.getValue();
                        proPlanQty = proPlanQty.add(value.getProPlanQty());
                        if(!CollectionUtils.isEmpty(value.getCostcenterFinQtyMap())) {
                            isHasFinQty = true;
                        }
                        pdStartQty = pdStartQty.add(value.getPdStartQty());
                        startAdjQty = startAdjQty.add(value.getStartAdjQty());
                        endAdjQty = endAdjQty.add(value.getEndAdjQty());
                        // An entry adds to the end check quantity only when its check quantity is
                        // present and not both it and the end quantity are zero. For example,
                        // check 0 with end 3 counts and makes endcheckQty 0 instead of null, which
                        // alone sets headFlag below.
                        if(value.getPdEndCheckQty() != null && !(value.getPdEndCheckQty().compareTo(BigDecimal.ZERO) == 0 &&
                                value.getPdEndQty().compareTo(BigDecimal.ZERO) == 0)) {
                            if(endcheckQty == null) {
                                endcheckQty = value.getPdEndCheckQty();
                            } else {
                                endcheckQty = endcheckQty.add(value.getPdEndCheckQty());
                            }
                        }

                    }
                }

                if(isHasFinQty) {
                    headFlag = true;
                }
                if(pdStartQty.compareTo(BigDecimal.ZERO) != 0 ||
                        startAdjQty.compareTo(BigDecimal.ZERO) != 0 ||
                        endAdjQty.compareTo(BigDecimal.ZERO) != 0 ||
                        proPlanQty.compareTo(BigDecimal.ZERO) != 0 ||
                        endcheckQty != null) {
                    headFlag = true;
                }
                //如果仅仅上期结存不为空，则预设结转,本期录入均为空
                if(pdStartQty.compareTo(BigDecimal.ZERO) != 0 &&
                        startAdjQty.compareTo(BigDecimal.ZERO) == 0 &&
                        endAdjQty.compareTo(BigDecimal.ZERO) == 0 &&
                        proPlanQty.compareTo(BigDecimal.ZERO) == 0 &&
                        endcheckQty == null) {
                    preFlag = true;
                }
                //仅有副产品时，按明细输出
                if(isOnlySideFact) {
                    detailFlag = true;
                }
            }
            // Null amounts read as zero; a nonzero quantity, amount, opening amount or adjustment
            // on any single row marks the whole group as having detail.
            BigDecimal qty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("qty")));
            BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("amount")));
            BigDecimal pdStartAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartAmt")));
            BigDecimal startadjqty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("startadjqty")));
            BigDecimal startadjamt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("startadjamt")));
            BigDecimal endadjqty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("endadjqty")));
            BigDecimal endadjamt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("endadjamt")));

            if (qty.compareTo(BigDecimal.ZERO) != 0 || amount.compareTo(BigDecimal.ZERO) != 0) {
                detailFlag = true;
            }
            if (pdStartAmt.compareTo(BigDecimal.ZERO) != 0) {
                detailFlag = true;
            }
            if (startadjqty.compareTo(BigDecimal.ZERO) != 0 || startadjamt.compareTo(BigDecimal.ZERO) != 0) {
                detailFlag = true;
            }
            if (endadjqty.compareTo(BigDecimal.ZERO) != 0 || endadjamt.compareTo(BigDecimal.ZERO) !=0 ) {
                detailFlag = true;
            }
            i++;
        }
        //记录异常日志
        if(isHasFinQty && !detailFlag) {
            DynamicObject costCenterDyo = BusinessDataServiceHelper.loadSingleFromCache(
                    costCenterId,
                    "bos_costcenter", "id,name");
            DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(
                    costObjectId,
                    "cad_costobject", "name");
            String errStr = String.format(ResManager.loadKDString("成本中心“%1$s”成本对象“%2$s”投入成本为0，存在完工入库单数据。", "ActCarryForwardCalcFunction_4", "macc-aca-algox", new Object[0]), getDynName(costCenterDyo), getDynName(costObjectDyo));
            ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),
                    (costCenterDyo != null ? costCenterDyo.getLong("id") : 0L), errStr, "1");
        }

        //仅有上期结存且无投入时，按参数决定是否结转
        if(!args.isCarryNotInAmtCalc() && preFlag && !isHasFinQty && !detailFlag) {
            return;
        }
        // Neither header totals nor row values carry anything, so the group produces no output.
        if(!headFlag && !detailFlag) {
            return;
        }
        for(RowX row : rows) {
            col.collect(row);
        }

    }

    /**
     * Returns an empty name for a record that failed to load, so the error message can still be
     * formatted.
     */
    private String getDynName(DynamicObject obj) {
        if(obj == null) {
            return "";
        }
        return obj.getString("name");
    }
}
