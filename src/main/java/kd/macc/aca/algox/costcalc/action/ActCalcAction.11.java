package kd.macc.aca.algox.costcalc.action;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.function.ActCalcFunctionHelper;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;

import org.apache.commons.beanutils.BeanUtils;

public abstract class ActCalcAction extends AbstractActCalcAction {
    protected static final Log logger = LogFactory.getLog(ActCalcAction.class);
    protected ActCostCalcDataInputFactory datainputFactory = null;
    protected int processMaxSize = 500;
    protected ActCostCalcArgs args;

    /**
     * 更新返工物料价格.
     */
    private void updateCostFromCostPriceService(ActCostCalcArgs args, Set<Long> matIdSet, int index) {
        LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                String.format(ResManager.loadKDString("index%s【返工物料更新价格updateCostFromCostPrice】开始",
                        "ActCalcAction_223", "macc-aca-algox"), index));
        long start = System.currentTimeMillis();
        Map<Long, Set<Long>> bizParam = new HashMap<>();
        bizParam.put(args.getCostAccountId(), matIdSet);
        Map<String, Object> commonParam = new HashMap<>();
        commonParam.put("priceobject", "K");
        commonParam.put("entityobject", "cal_out_calculate");
        commonParam.put("isupdatebal", getContext().isLevelUpdateBal());

        Map<Object, Object> result = (Map) DispatchServiceHelper.invokeBizService("fi", "cal",
                "CostPrice4CostRecordService", "updateCostFromCostPrice", new Object[] {bizParam, commonParam});
        LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                String.format(ResManager.loadKDString("index %1$s【返工物料更新价格updateCostFromCostPrice】结束，耗时：%2$s",
                        "ActCalcAction_224", "macc-aca-algox"), index, System.currentTimeMillis() - start));
        LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                String.format(ResManager.loadKDString("index %1$s【返工物料更新价格updateCostFromCostPrice】结束，返回值：%2$s",
                        "ActCalcAction_225", "macc-aca-algox"), index, result));
        // A "success" value of "0" counts as failure. Failure is only recorded as calc error info
        // and logged, never thrown, so the caller carries on.
        if (result != null && result.get("success") != null && "0".equals(result.get("success").toString())) {
            String tipMsg = ResManager.loadKDString("返工物料更新价格失败：%s", "ActCalcAction_77", "macc-aca-algox");
            tipMsg = String.format(tipMsg, result.get("msg"));
            String warnLevel = (String) getContext().getCalcCheckWarnLevelMap().get("CALC-TERMINALCALC-B-01");
            String checkStatus = "2";
            // Warn level "1" maps to check status "1". A missing or any other level maps to "2".
            if (warnLevel != null && "1".equals(warnLevel)) {
                checkStatus = "1";
            }
            ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), 0L, tipMsg, checkStatus);
            LogUtils.logError(getContext().getInputArgs().getGetLogUniqueKey(), logger, tipMsg);
        }
    }

    /**
     * 调用存货核算出库核算服务.
     */
    private void calculatOutService(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
                                    Set<Long> matIdSet, int index, String matConditionType, boolean isConcurrencyMode) {
        try {
            LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                    String.format(ResManager.loadKDString("index%s【调用存货核算出库核算calculateOut】开始",
                            "ActCalcAction_226", "macc-aca-algox"), index));
            long start = System.currentTimeMillis();

            List<Map<String, Object>> bizParamList = datainputFactory.buildCalcOutCostParam(args, matIdSet);
            Map<Object, Object> result = null;
            // The out-bound service runs with the surrounding transaction suspended, so its work
            // is not tied to this caller's transaction.
            try (TXHandle h = TX.notSupported()) {
                result = (Map) DispatchServiceHelper.invokeBizService("fi", "calx", "CalculateOutService",
                        "calculateOutForResult", new Object[] {
                                datainputFactory.buildCalcOutCostCommonParam(matConditionType, isConcurrencyMode, getContext().isLevelUpdateBal()),
                                bizParamList});
            }
            LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                    String.format(ResManager.loadKDString("index %1$s【调用存货核算出库核算calculateOutForResult】结束，耗时：%2$s",
                            "ActCalcAction_227", "macc-aca-algox"), index, System.currentTimeMillis() - start));
            LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                    String.format(ResManager.loadKDString("index %1$s【调用存货核算出库核算calculateOutForResult】结束，返回值：%2$s",
                            "ActCalcAction_228", "macc-aca-algox"), index, String.valueOf(result)));

            if (result != null && result.get("failMatInfos") != null) {
                Map<Long, Map<String, String>> failMatInfosMap =
                        (Map<Long, Map<String, String>>) result.get("failMatInfos");
                if (failMatInfosMap.size() > 0) {
                    Date startTime = (Date) result.get("startTime");
                    Date endTime = (Date) result.get("endTime");
                    // A non-empty failMatInfos is turned into an exception here. The catch below
                    // logs it and rethrows it unchanged, so callers see ActCalcCallCalOutException
                    // with the failing materials and the service's start and end times.
                    throw new ActCalcCallCalOutException("", failMatInfosMap, startTime, endTime);
                }
            }
        } catch (Exception e) {
            logger.error(getContext().getInputArgs().getGetLogUniqueKey() + ",index" + index + "【调用存货核算出库核算calculateOut】失败。", e);
            throw e;
        }

        // Automatic material allocation runs only for condition type "A", and only after the
        // out-bound calculation above returned without failures.
        if ("A".equals(matConditionType)) {
            LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                    String.format(ResManager.loadKDString("index%s【自动材料分配】开始",
                            "ActCalcAction_229", "macc-aca-algox"), index));
            long start = System.currentTimeMillis();

            ActCalcHelper.autoMatAllocNew(args, matIdSet, null);
            LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                    String.format(ResManager.loadKDString("index%1$s【自动材料分配】结束，耗时：%2$s",
                            "ActCalcAction_230", "macc-aca-algox"), index, System.currentTimeMillis() - start));
        }
    }

    /**
     * 成本对象分批大小，最小为 100.
     */
    private int getCostObjectBatSize() {
        int batchSize = CadBgParamUtils.getCadParamForInt("aca_calccostobjsize", 10000);
        // Values below 100 are raised to 100. A configured 50 becomes 100, and an unset parameter
        // gives the default 10000.
        if (batchSize < 100) {
            batchSize = 100;
        }
        return batchSize;
    }

    /**
     * 由当前计算参数复制生成参数 VO，并补充上下文信息.
     */
    protected ActCostCalcArgsVo getActCostCalcArgsVo(DebugInfoMsgHandler msgHander) {
        ActCostCalcArgsVo vo = new ActCostCalcArgsVo();
        try {
            // The first argument is the destination, so this fills vo from args. Any copy failure
            // is rethrown as KDBizException.
            BeanUtils.copyProperties(vo, args);
        } catch (Exception ex) {
            logger.error("copy protertity error", ex);
            throw new KDBizException("copy protertity error");
        }
        vo.setCarryNotInAmtCalc(getContext().isCarryNotInAmtCalc());
        vo.setCurrCropOrgId(getContext().getCurrCropOrgId());
        vo.setCurrCropCostActId(getContext().getCurrCropCostAccId());
        vo.setMsgHander(msgHander);
        // The VO carries processMaxSize, which is 500 unless a subclass changes it.
        vo.setMaxProcessSize(processMaxSize);
        return vo;
    }

    /**
     * 删除本轮迭代中活动物料对应成本对象的计算结果.
     */
    private void deleteIterationCalcResult(Set<Long> activeMatIds, int round) {
        // Empty or null inputs at any stage return before deleting anything, so nothing is ever
        // deleted without a non-empty cost object filter.
        if (activeMatIds == null || activeMatIds.isEmpty()) {
            return;
        }
        Map<Long, Set<Long>> matCostobjectMap = args.getMatCostobjectListMap();
        if (matCostobjectMap == null || matCostobjectMap.isEmpty()) {
            return;
        }
        Set<Long> activeCostObjects = new HashSet<>(64);
        for (Long matId : activeMatIds) {
            // Materials without a cost object entry are skipped.
            Set<Long> cosSet = matCostobjectMap.get(matId);
            if (cosSet != null) {
                activeCostObjects.addAll(cosSet);
            }
        }
        if (activeCostObjects.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("costobject", "in", activeCostObjects);
        long start = System.currentTimeMillis();
        // Deletion is limited to the current org, cost account and period, plus the collected cost
        // objects.
        int deletedCount = DeleteServiceHelper.delete("aca_calcresult", filter.toArray());
        logger.info("[Iter] round={} clean aca_calcresult, costObjectCount={}, deletedCount={}, elapsedMs={}",
                round, activeCostObjects.size(), deletedCount, System.currentTimeMillis() - start);
    }

    /**
     * 执行子层计算：返工物料更新价格与材料分配、分组批量计算、产品物料出库核算.
     *
     * @param i                       子层 level 号
     * @param round                   迭代轮次
     * @param sccIdx                  SCC 序号
     * @param subLayerTag             子层标签(仅用于日志)
     * @param priceMats               价格型物料集
     * @param productMats             产品物料集
     * @param productCostObjects      产品成本对象集
     * @return 执行成功或跳过时返回 true，出现异常时返回 false
     */
    private boolean runSubLayerBatchCalc(int i, int round, int sccIdx, String subLayerTag,
                                        Set<Long> priceMats,
                                        Set<Long> productMats, Set<Long> productCostObjects,
                                        Map<String, String> proallocstdMap,
                                        Map<String, BigDecimal> costcenterStdValMap,
                                        int taskSeq, String inventoryMode,
                                        Set<String> secFields, int costobjBatsize,
                                        Set<Long> hasUpdateReworkSubMats, Boolean isReworkAlloc) {
        long startTime = System.currentTimeMillis();
        logger.info("[SubLayer] SCC[{}] round={} {} start, priceMats={}, productMats={}, productCO={}",
                sccIdx, round, subLayerTag,
                priceMats == null ? 0 : priceMats.size(),
                productMats == null ? 0 : productMats.size(),
                productCostObjects == null ? 0 : productCostObjects.size());
        // An empty product set skips the whole sub-layer, including the price update for
        // priceMats, and still counts as success.
        if (productMats == null || productMats.isEmpty()) {
            logger.info("[SubLayer] SCC[{}] round={} {} skip (productMats empty)", sccIdx, round, subLayerTag);
            return true;
        }
        // Any exception from price update, batch calc or out-bound calc is logged and reported as
        // false instead of propagating.
        try {
            // 返工物料更新价格
            if (priceMats != null && !priceMats.isEmpty()) {
                hasUpdateReworkSubMats.removeAll(priceMats);
                updateCostFromCostPriceService(args, priceMats, i);
                ActCalcHelper.autoMatAllocNew(args, priceMats, isReworkAlloc);
            }

            // Runs after the rework price update and allocation, so the batch calc sees the
            // updated prices.
            actLevelGroupBatchCalc(i, productMats, productCostObjects, proallocstdMap, costcenterStdValMap,
                    taskSeq, inventoryMode, secFields, costobjBatsize);

            logger.info("[CalcOut] path=runSubLayerBatchCalc-{}, sccIdx={}, round={}, layer={}, matConditionType=A, productMats.size={}, productMats(top20)={}",
                    subLayerTag, sccIdx, round, i, productMats.size(), formatIdSetForLog(productMats, 20));
            // Passing "A" means calculatOutService also runs automatic material allocation for
            // productMats after the out-bound calc.
            calculatOutService(args, datainputFactory, productMats, i, "A", datainputFactory.getCalcConcurrencyMode());

            // 执行成功后将返工物料重新标记为已更新
            if (priceMats != null && !priceMats.isEmpty()) {
                hasUpdateReworkSubMats.addAll(priceMats);
            }
            logger.info("[SubLayer] SCC[{}] round={} {} done (incl. productMats out-bound), elapsedMs={}",
                    sccIdx, round, subLayerTag, System.currentTimeMillis() - startTime);
            return true;
        } catch (Exception e) {
            logger.error("[SubLayer] SCC[{}] round={} {} exception, elapsedMs={}", sccIdx, round, subLayerTag,
                    System.currentTimeMillis() - startTime, e);
            return false;
        }
    }

    /**
     * 日志输出用：最多列出 limit 个 id，超出部分只输出总数.
     */
    private String formatIdSetForLog(Set<Long> ids, int limit) {
        if (ids == null || ids.isEmpty()) {
            return "[]";
        }
        int size = ids.size();
        StringBuilder sb = new StringBuilder("[");
        int idx = 0;
        for (Long id : ids) {
            // Output for 25 ids with limit 20 looks like "[1,...,20...total 25]". There is no
            // comma before "...total", and the total is the full set size, not the remainder.
            if (idx >= limit) {
                sb.append("...total ").append(size);
                break;
            }
            if (idx > 0) {
                sb.append(",");
            }
            sb.append(id);
            idx++;
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * The result is a TreeSet, so ids come out in ascending order. With empty or null input the
     * result is an empty HashSet instead.
     */
    private Set<Long> intersection(Set<Long> a, Set<Long> b) {
        if (a == null || a.isEmpty() || b == null || b.isEmpty()) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        Set<Long> result = new TreeSet<>();
        for (Long id : a) {
            if (b.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * 只保留属于给定物料的成本对象；无物料-成本对象映射时返回全部成本对象.
     */
    private Set<Long> filterCostObjectsByMats(Set<Long> subLayerCostObjects, Set<Long> subLayerMatsInLayer) {
        if (subLayerCostObjects == null || subLayerCostObjects.isEmpty()
                || subLayerMatsInLayer == null || subLayerMatsInLayer.isEmpty()) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        Map<Long, Set<Long>> matCostobjectMap = args.getMatCostobjectListMap();
        if (matCostobjectMap == null || matCostobjectMap.isEmpty()) {
            // Without a material to cost object map no filtering is possible, so every sub-layer
            // cost object is returned as a sorted copy.
            return new TreeSet<>(subLayerCostObjects);
        }
        Set<Long> result = new TreeSet<>();
        for (Long mat : subLayerMatsInLayer) {
            Set<Long> matCos = matCostobjectMap.get(mat);
            // Materials missing from the map contribute no cost objects.
            if (matCos == null) {
                continue;
            }
            for (Long cos : matCos) {
                if (subLayerCostObjects.contains(cos)) {
                    result.add(cos);
                }
            }
        }
        return result;
    }
}
