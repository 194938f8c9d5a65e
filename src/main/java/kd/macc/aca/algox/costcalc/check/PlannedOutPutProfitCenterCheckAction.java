/*
 * For cost accounts that track profit centers, checks that the profit centers on planned-output
 * bills in the period also appear on their source bills, and that each related cost object has a
 * profit center. ProfitCenterCheckHelper supplies the bill-to-source maps, each source bill's
 * profit centers and the mismatches. doCheck then turns any findings into detail rows. The two
 * checks run independently, so one pass can fail the check and add both kinds of rows through
 * addErrorInfo.
 */
package kd.macc.aca.algox.costcalc.check;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.Pair;
import kd.macc.aca.algox.costcalc.common.ProfitCenterCheckHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @description  计划产量中的利润中心与源单产量上的利润中心校验
 */
public class PlannedOutPutProfitCenterCheckAction extends AbstractSingleCalcCheckAction {

    /**
     * Each early return below leaves the single-check context untouched, so the check keeps its
     * starting pass state.
     */
    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();
        if (context == null) {
            return;
        }
        Long costAccountId = context.getCostAccountId();
        if (CadEmptyUtils.isEmpty(costAccountId)) {
            return;
        }

        //不考虑利润中心
        boolean isProfitCenterCostAccount = ProfitCenterHelper.isProfitCenterCostAccount(costAccountId);
        if (!isProfitCenterCostAccount) {
            return;
        }

        //value.key:源单id，value.value:源单分录id
        Pair<Map<Long, Long>, Map<Long, Set<Long>>> bill2SrcEntry = ProfitCenterCheckHelper.getPlanOutputBillsMap(costAccountId, context.getPeriodStartDate(), context.getPeriodEndDate());
        if (bill2SrcEntry == null || bill2SrcEntry.getKey() == null || bill2SrcEntry.getValue() == null) {
            return;
        }

        //源单id
        Set<Long> proBills = new HashSet<>(bill2SrcEntry.getKey().values());

        //源单分录id,源单编码
        Map<Long, String> entryId2BillNo = new HashMap<>(proBills.size());
        //源单id,源单含有的利润中心
        Map<Long, Set<Long>> src2ProfitCenter
                = ProfitCenterCheckHelper.getProBillProfitCenterMap(proBills, context.getPeriodStartDate(), context.getPeriodEndDate(), entryId2BillNo);

        //源单中不存在计划产量的利润中心
        Map<Long, Set<Long>> notExistBillMap
                = ProfitCenterCheckHelper.validateProfitCenterExistInPlanOutputBill(bill2SrcEntry.getKey(), bill2SrcEntry.getValue(), src2ProfitCenter);
        // The result text is the same in both failing branches, so setting it twice when both fail
        // is harmless.
        if (!CadEmptyUtils.isEmpty(notExistBillMap)) {
            getSingleCheckContext().setPass(false);
            getSingleCheckContext().setCheckResult(ResManager.loadKDString("查看详情", "PlannedOutPutProfitCenterCheckAction_0", "macc-aca-algox"));
            // 详情
            //计划产量编码，成本中心，差异利润中心(需要在计划产量中进行归集的利润中心)
            Map<String, Tuple<Long, String>> errorMessage = ProfitCenterCheckHelper.getErrorMessage(notExistBillMap, bill2SrcEntry.getKey(), bill2SrcEntry.getValue(), entryId2BillNo);
            addPlanOutputErrorMessages(errorMessage);
        }

        //成本核算对象不存在利润中心
        Map<Long, Tuple<Long, String>> costObjectMap = ProfitCenterCheckHelper.validateCostObjectExistProfitCenter(bill2SrcEntry.getKey().keySet());
        if(!kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(costObjectMap)){
            getSingleCheckContext().setPass(false);
            getSingleCheckContext().setCheckResult(ResManager.loadKDString("查看详情", "PlannedOutPutProfitCenterCheckAction_0", "macc-aca-algox"));
            addCostObjectErrorMessages(costObjectMap);
        }

    }

    /**
      * @Description: 计划产量归集利润中心与源单利润中心不一致
      * @param map 计划产量编码 -> (成本中心, 源单编码)
     */
    private void addPlanOutputErrorMessages(Map<String, Tuple<Long, String>> map) {
        if(CadEmptyUtils.isEmpty(map)){
            return;
        }
        // One detail row per entry: the key goes into the first placeholder, item2 into the
        // second, and item1 becomes the row's cost center.
        for (Map.Entry<String, Tuple<Long, String>> entry : map.entrySet()) {
            String billNo = entry.getKey();
            Long costCenterId = entry.getValue().item1;
            addErrorInfo(String.format(ResManager.loadKDString("计划产量归集“%1$s”对方利润中心与源单“%2$s”不一致。",
                    "PlannedOutPutProfitCenterCheckAction_1", "macc-aca-algox"), billNo,
                    entry.getValue().item2), costCenterId);

        }
    }
    
    /**
      * @Description: 成本核算对象不存在利润中心
      * @param map 成本核算对象 -> (成本中心, 成本核算对象名称)
     */
    private void addCostObjectErrorMessages(Map<Long, Tuple<Long, String>> map){
    	// There is no empty check here; the only caller invokes this after confirming the map is
    	// non-empty.
    	for (Map.Entry<Long, Tuple<Long, String>> entry : map.entrySet()) {
          //成本核算对象“%s”不存在利润中心。
            addErrorInfo(String.format(ResManager.loadKDString("成本核算对象“%s”不存在利润中心。", "PlannedOutPutProfitCenterCheckAction_2", "macc-aca-algox"), entry.getValue().item2), entry.getValue().item1);

        }
    }

    /**
     * Appends to the shared detail list of the single-check context, so rows from both checks
     * accumulate in call order.
     */
    private void addErrorInfo(String message, Long costCenter) {
        CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
        info.setCheckDetailResult(message);
        info.setCostCenter(costCenter);
        getSingleCheckContext().getCheckDetailResult().add(info);
    }

}
