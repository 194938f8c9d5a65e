/*
 * For cost accounts with a process cost mode, finds the cost objects in the period that match the
 * filter in doCheck. It loads their process structure rows in batches of 1000 and sorts each row
 * with validateQty into two lists: zero output on a forward-carrying row, or zero input. If either
 * list is non-empty, the check fails and one detail row is written per flagged process row. All
 * zero-output rows come first, then the zero-input rows.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.enums.ProcessCostModeEnum;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 序时加工的数量检查
 * <p>
 * 分以下情况进行检查：
 * 情况1：完成类型为【转下道】，转出数量为0
 * 情况2：转入数量为0
 * <p>
 * 检查结果：
 * 成本核算对象%1$s、序列号%2$s、工序号%3$s存在转入数量、转出数量为0。
 * 成本核算对象%1$s、序列号%2$s、工序号%3$s存在转入数量为0。
 */
public class ProcessQtyCheckAction extends AbstractSingleCalcCheckAction {

    /**
     * Codes that validateQty returns and the switch in doCheck matches; they have no meaning
     * outside this class.
     */
    private static final String INPUT_QTY_AND_OUTPUT_QTY_EMPTY = "A";
    private static final String INPUT_QTY_EMPTY = "B";


    @Override
    protected void doCheck() {
        CalcCheckContext context = this.getContext();
        // buildParam returns null for a null context, so the combined test below covers both the
        // missing context and the missing parameter.
        ProcessInCalcParam processCalcParam = buildParam(this.getContext());
        if (context == null || processCalcParam == null) {
            return;
        }

        Long costAccountId = context.getCostAccountId();
        ProcessCostModeEnum processCostType = ProcessCostHelper.getProcessCostType(costAccountId);
        // A mode of none means the account does not cost by process, so there is nothing to check.
        if (processCostType.equals(ProcessCostModeEnum.none)) {
            return;
        }

        Long org = context.getOrgId();
        // The manufacturing-org restriction applies only when the org runs multiple factories.
        // Otherwise the list stays empty and the manuorg condition below is skipped.
        boolean isEnableMulti = OrgHelper.isOrgEnableMultiFactory(org);
        List<Long> permProOrgsByAccOrg = new ArrayList<>(10);
        if (isEnableMulti) {
            permProOrgsByAccOrg.addAll(context.getManuOrgIds());
        }

        QFilter filter = new QFilter("org", "=", context.getOrgId());
        filter.and(new QFilter("billstatus", "=", "C"));
        filter.and(new QFilter("costaccount", "=", costAccountId));
        if (!CadEmptyUtils.isEmpty(permProOrgsByAccOrg))
            filter.and(new QFilter("manuorg", "in", permProOrgsByAccOrg));
        filter.and(new QFilter("bookdate", ">=", context.getPeriodStartDate()));
        filter.and(new QFilter("bookdate", "<=", context.getPeriodEndDate()));
        if (!CadEmptyUtils.isEmpty(context.getCostCenterIds())) {
            filter.and(new QFilter("costcenter", "in", context.getCostCenterIds()));
        }

        // Adds the base class's cost-object restriction on the id field, narrowing the objects
        // this check covers.
        filter.and(getCheckCostobjectQFilter(context, "id"));

        filter.and(new QFilter("producttype", "=", "C"));
        // This first query fetches ids only; bill numbers are loaded per batch below.
        DynamicObjectCollection costObjects = QueryServiceHelper.query("cad_costobject", "id", filter.toArray());
        if (CadEmptyUtils.isEmpty(costObjects)) {
            return;
        }

        List<Long> idsAll = costObjects.stream().map(c -> c.getLong("id")).collect(Collectors.toList());
        // Splitting keeps each "in" filter to at most 1000 ids; for example, 2500 ids give batches
        // of 1000, 1000 and 500.
        List<List<Long>> splitLists = Lists.partition(Lists.newArrayList(idsAll), 1000);

        // Filled across all batches, so a number can be looked up later for any flagged row,
        // whichever batch it came from.
        Map<Long, String> costObjectNumberMap = new HashMap<>(idsAll.size());

        List<ProcessStructInfo> qtyIsEmpty = new ArrayList<>(idsAll.size());
        List<ProcessStructInfo> inputQtyIsEmpty = new ArrayList<>(idsAll.size());
        for (List<Long> splitList : splitLists) {
            DynamicObjectCollection dycCostObjects = QueryServiceHelper.query("cad_costobject", "id, billno, producttype", new QFilter("id", "in", splitList).toArray());
            Set<Long> costObjectIdSet = new HashSet<>(dycCostObjects.size());
            for (DynamicObject dyc : dycCostObjects) {
                costObjectIdSet.add(dyc.getLong("id"));
                costObjectNumberMap.put(dyc.getLong("id"), dyc.getString("billno"));
            }

            // Start quantities are computed per batch and passed into the process-info call. The
            // same id set serves as both id arguments there.
            Map<Long, BigDecimal> startQtyMap = ProcessCostHelper.getCostobjectStartQtyMap(processCalcParam, costObjectIdSet);
            Map<Long, List<ProcessStructInfo>> processInfoMap = ProcessCostHelper.getProcessInfoMapAddQty(processCalcParam, costObjectIdSet, costObjectIdSet, startQtyMap, null);

            for (List<ProcessStructInfo> value : processInfoMap.values()) {
                for (ProcessStructInfo processStructInfo : value) {

                    // A null result means the row has no process entry or neither rule applies, so
                    // it is not reported.
                    String result = validateQty(processStructInfo);
                    if (result == null) {
                        continue;
                    }
                    switch (result) {
                        case INPUT_QTY_AND_OUTPUT_QTY_EMPTY:
                            qtyIsEmpty.add(processStructInfo);
                            break;
                        case INPUT_QTY_EMPTY:
                            inputQtyIsEmpty.add(processStructInfo);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // When nothing is flagged the context is left as is and no result text is set.
        if (CadEmptyUtils.isEmpty(qtyIsEmpty) && CadEmptyUtils.isEmpty(inputQtyIsEmpty)) {
            return;
        }

        getSingleCheckContext().setPass(false);
        getSingleCheckContext().setCheckResult(ResManager.loadKDString("查看详情", "ProcessQtyCheckAction_0", "macc-aca-algox"));
        for (ProcessStructInfo processStructInfo : qtyIsEmpty) {
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            String number = costObjectNumberMap.get(processStructInfo.getCostobjectId());
            info.setCostCenter(processStructInfo.getCostcenterId());
            //成本核算对象%1$s、序列号%2$s、工序号%3$s存在转入数量、转出数量为0。
            String message = ResManager.loadKDString("成本核算对象%1$s、序列号%2$s、工序号%3$s存在转入数量、转出数量为0。", "ProcessQtyCheckAction_1", "macc-aca-algox");
            // Placeholders are filled in order with the cost object number, the process sequence
            // and the operation number.
            info.setCheckDetailResult(String.format(message, number, processStructInfo.getProcessseq(), processStructInfo.getOprno()));
            getSingleCheckContext().getCheckDetailResult().add(info);
        }

        for (ProcessStructInfo processStructInfo : inputQtyIsEmpty) {
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            String number = costObjectNumberMap.get(processStructInfo.getCostobjectId());
            info.setCostCenter(processStructInfo.getCostcenterId());
            //成本核算对象%1$s、序列号%2$s、工序号%3$s存在转入数量为0。
            String message = ResManager.loadKDString("成本核算对象%1$s、序列号%2$s、工序号%3$s存在转入数量为0。", "ProcessQtyCheckAction_2", "macc-aca-algox");
            info.setCheckDetailResult(String.format(message, number, processStructInfo.getProcessseq(), processStructInfo.getOprno()));
            getSingleCheckContext().getCheckDetailResult().add(info);
        }

    }

    /**
     * Treats every missing quantity as zero. Output is qualified plus actual quantity, and input
     * is start plus start adjustment plus current quantity. The first rule wins: a
     * forward-carrying row with zero output and zero input is reported only as "A". Examples:
     * qualify 0, fact 0, carry-forward true gives "A". Qualify 5 with start, adjustment and
     * current all 0 gives "B". All zero with carry-forward false also gives "B".
     */
    private String validateQty(ProcessStructInfo processStructInfo) {
        Long processEntryId = processStructInfo.getProcessentryid();
        if (CadEmptyUtils.isEmpty(processEntryId)) {
            return null;
        }

        BigDecimal qualifyQty = BigDecimalUtil.getOrZero(processStructInfo.getQualifyqty());
        BigDecimal factQty = BigDecimalUtil.getOrZero(processStructInfo.getFactQty());
        BigDecimal startQty = BigDecimalUtil.getOrZero(processStructInfo.getStartqty());
        BigDecimal startAdjQty = BigDecimalUtil.getOrZero(processStructInfo.getStartAdjQty());
        BigDecimal currQty = BigDecimalUtil.getOrZero(processStructInfo.getCurrQty());

        BigDecimal outputQty = qualifyQty.add(factQty);
        BigDecimal inputQty = startQty.add(startAdjQty).add(currQty);

        // compareTo ignores scale, so a value such as 0.00 still counts as zero, which equals
        // would not.
        if (BigDecimal.ZERO.compareTo(outputQty) == 0 && processStructInfo.isCarryNextForword()) {
            return INPUT_QTY_AND_OUTPUT_QTY_EMPTY;
        }

        if (BigDecimal.ZERO.compareTo(inputQty) == 0) {
            return INPUT_QTY_EMPTY;
        }

        return null;
    }

    /**
     * Packs the org, account, period and its dates into the parameter object, and resolves the
     * preceding period's id through PeriodHelper.
     */
    private ProcessInCalcParam buildParam(CalcCheckContext context) {
        if (context == null) {
            return null;
        }
        ProcessInCalcParam processCalcParam = new ProcessInCalcParam();

        processCalcParam.setOrgId(context.getOrgId());
        processCalcParam.setCostaccountId(context.getCostAccountId());
        processCalcParam.setPeriodId(context.getPeriodId());
        DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(context.getPeriodId());
        processCalcParam.setPrePeriodId(previousPeriod.getLong("id"));
        processCalcParam.setStartDate(context.getPeriodStartDate());
        processCalcParam.setEndDate(context.getPeriodEndDate());
        return processCalcParam;
    }

}
