package kd.macc.aca.algox.costcalc.action;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.aca.algox.common.TaskConfigConstant;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.SubLayerPartition;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActTaskRecordHeader;
import kd.macc.aca.algox.utils.CalcReportHelper;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.sdk.macc.aca.extpoint.IActCostCalcLvlPlugin;

/**
 * This is the base for activity cost calculation actions. It holds the task recorder, the data
 * input factory and the calculation arguments that the layer calculation uses.
 */
public abstract class ActCalcAction extends AbstractActCalcAction {

    protected static final Log logger = LogFactory.getLog(ActCalcAction.class);

    protected ActTaskRecorder taskRecorder;

    protected ActCostCalcDataInputFactory datainputFactory = null;

    protected ActCostCalcArgs args;


    /**
     * 当前层物料计算：非环内物料走常规层批次计算，环内物料按 SCC 迭代计算直至收敛或达到最大轮次
     */
    private void doIterativeCalc(int calcLvl, Set<Long> matsInLayer, Set<Long> pccs,
                                 Map<String, String> proallocstdMap, Map<String, BigDecimal> costcenterStdValMap, int taskSeq,
                                 String inventoryMode, Set<String> secFields, int costobjBatsize,
                                 Set<Long> hasUpdateReworkSubMats, int unitProgess,
                                 PluginProxy<IActCostCalcLvlPlugin> pluginProxy, int preCreatedOutSeq) {
        // A null SCC list is treated the same as no cycles.
        List<Set<Long>> sccList = this.getContext().getSccList();

        // 第 0 步：建立 "全图环内物料集合"，方便后续把同层物料分成 环内 / 非环内 两组
        Set<Long> allCycleMaterialIds = Sets.newHashSetWithExpectedSize(128);
        if (sccList != null) {
            for (Set<Long> scc : sccList) {
                allCycleMaterialIds.addAll(scc);
            }
        }

        // ✅ 第 0.5 步：当前层 matsInLayer 拆分为 innerMatIds 与 nonInnerMatIds
        Set<Long> innerMatIds = Sets.newHashSetWithExpectedSize(matsInLayer.size());
        Set<Long> nonInnerMatIds = Sets.newHashSetWithExpectedSize(matsInLayer.size());
        // A material is inner only if it appears in some SCC. Each material of the layer lands in
        // exactly one of the two sets.
        for (Long matId : matsInLayer) {
            if (allCycleMaterialIds.contains(matId)) {
                innerMatIds.add(matId);
            } else {
                nonInnerMatIds.add(matId);
            }
        }
        logger.info("[Iter] layer={}, totalMats={}, innerMats={}, nonInnerMats={}, sccCount={}",
                calcLvl, matsInLayer.size(), innerMatIds.size(), nonInnerMatIds.size(),
                sccList != null ? sccList.size() : 0);
        Map<Integer, SubLayerPartition> subLayerPartitionMap = this.getContext().getSubLayerPartitionMap();
        // ✅ iteration entry / business env snapshot
        logger.info("[Iter] iterativeNestCalc={}, nestmatautorework={}, costAccount={}, period={}, manuOrg={}, totalMatLayers={}, currLayer={}, sccCount={}, subLayerPartitionMap.size={}, innerMats={}, nonInnerMats={}",
                this.args.isIterativeNestCalc(),
                this.args.isNestmatautorework(),
                this.args.getCostAccountId(),
                this.args.getPeriodId(),
                this.args.getManuOrgId(),
                this.getContext().getMatLvlList() == null ? 0 : this.getContext().getMatLvlList().size(),
                calcLvl,
                sccList == null ? 0 : sccList.size(),
                subLayerPartitionMap == null ? 0 : subLayerPartitionMap.size(),
                innerMatIds.size(),
                nonInnerMatIds.size());

        // Every exit path below calls afterCostCalcLvlExecute with the same arguments, including
        // calcLvl + 1, so the before and after hooks always pair up.
        beforeCostCalcLvlExecute(this.getContext(), calcLvl + 1, taskSeq, pluginProxy, matsInLayer, pccs);

        // ✅ 先做"非环内物料"的常规层批次计算
        if (!nonInnerMatIds.isEmpty()) {
            logger.info("[Iter] layer={}, run regular calc for {} non-inner mats first", calcLvl, nonInnerMatIds.size());
            // This runs once, outside the loop, so non-cycle materials are never recomputed per
            // round.
            Set<Long> nonInnerCostobjects = getLevelCostObjectSet(args, nonInnerMatIds);
            actLevelGroupBatchCalc(calcLvl, nonInnerMatIds, nonInnerCostobjects, proallocstdMap,
                    costcenterStdValMap, taskSeq, inventoryMode, secFields, costobjBatsize);
        }

        // ✅ 当前层没有环内物料（或没有 SCC）时，不做迭代，直接完成本层
        if (sccList == null || sccList.isEmpty() || innerMatIds.isEmpty()) {
            // No iteration is needed here, so progress and the detail record are marked done with
            // "4".
            taskRecorder.upateTaskRecord(unitProgess, null);
            upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", taskSeq);

            // 预创建父节点且正常执行时，更新为完成
            if (preCreatedOutSeq > 0 && this.getContext().getInputArgs().getCalc()) {
                // preCreatedOutSeq > 0 means a parent detail record was created in advance. It is
                // closed as done and reports 0 in-cycle runs.
                this.taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", preCreatedOutSeq,
                        String.format(ResManager.loadKDString("嵌套环计算已在环内子层完成，共执行了%s次环内计算（耗时含在本层成本计算中）。", "ActCalcAction_309", "macc-aca-algox"), 0), "", null);
            }
            afterCostCalcLvlExecute(this.getContext(), calcLvl + 1, taskSeq, pluginProxy, matsInLayer, pccs);
            return;
        }

        // ---- 迭代计算（Gauss-Seidel，按 SCC 独立收敛） ----
        // 迭代计算：逐个 SCC 独立收敛，收敛的 SCC 后续跳过；全部收敛或达到最大轮次后退出。
        long iterStartTime = System.currentTimeMillis();
        int round = 0;
        boolean allConverged = false;
        long maxRoundElapsedMs = 0;

        // ✅ 第 1 步：每个 SCC 的物料按当前层环内物料过滤一遍
        List<Set<Long>> sccMatIdsInLayerList = new ArrayList<Set<Long>>(sccList.size());
        // This keeps the same index order as sccList, so all the per-SCC arrays and lists below
        // line up by index.
        for (Set<Long> scc : sccList) {
            Set<Long> inLayer = Sets.newHashSetWithExpectedSize(scc.size());
            for (Long m : scc) {
                if (innerMatIds.contains(m)) {
                    inLayer.add(m);
                }
            }
            sccMatIdsInLayerList.add(inLayer);
        }

        // 每个 SCC 的成本对象 ID 单独缓存，用于收敛检测和统计
        List<Set<Long>> sccCostObjectIdsInLayerList = new ArrayList<Set<Long>>(sccList.size());
        for (Set<Long> sccMats : sccMatIdsInLayerList) {
            sccCostObjectIdsInLayerList.add(getLevelCostObjectSet(args, sccMats));
        }

        // ✅ 逐个 SCC 收敛标记：收敛后不再重复计算
        boolean[] sccConverged = new boolean[sccList.size()];
        // ✅ 各 SCC 上一轮的成本快照，用于收敛检测
        List<Map<Long, BigDecimal>> sccPrevSnapshots = new ArrayList<Map<Long, BigDecimal>>(sccList.size());
        // ✅ 每个 SCC 实际收敛的轮次（0=未收敛）；用于环内子层状态文本“执行几次环内计算”
        int[] sccConvergedRound = new int[sccList.size()];
        for (int i = 0; i < sccList.size(); i++) {
            Set<Long> sccCostObjectsInLayer = sccCostObjectIdsInLayerList.get(i);
            // An SCC with no cost objects in this layer starts out converged and is never
            // calculated. For the others, the first snapshot holds costs from before round 1, so
            // the round-1 check compares against pre-iteration values.
            sccConverged[i] = sccCostObjectsInLayer.isEmpty();
            sccPrevSnapshots.add(snapshotUnitCosts(sccCostObjectsInLayer));
        }

        // ✅ 本轮真正要重算的 matIds：第一轮 = 所有环内物料；后续轮次只保留未收敛 SCC 的物料
        Set<Long> activeMatIds = Sets.newHashSet(innerMatIds);

        try {
            // The round cap of 20 is written as a literal here and again in the log and status
            // message after the loop, so all three must change together. round ends as the number
            // of rounds actually started, and every later message reports it.
            while (!allConverged && round < 20) {
                // round is incremented first, so the first round is 1, and
                // deleteIterationCalcResult gets that number.
                round++;
                long roundStartTime = System.currentTimeMillis();
                // 每轮开始清空返工子物料更新记录
                hasUpdateReworkSubMats.clear();

                // ✅ 删除活跃物料上一轮的环内迭代计算结果
                deleteIterationCalcResult(activeMatIds, round);

                // ✅ 每轮检测中断信号
                ActTaskRecordHeader taskRecord = taskRecorder.getTaskRecord();
                if (taskRecord != null) {
                    boolean interrupt = CalcCheckHelper.calcIsInterrupt(taskRecord.getId());
                    if (interrupt) {
                        logger.info("[Iter] round={} interrupt signal received, stop iteration", round);
                        taskRecord.setStatus("99");
                        this.getContext().getInputArgs().setCalc(false);
                        afterCostCalcLvlExecute(this.getContext(), calcLvl + 1, taskSeq, pluginProxy, matsInLayer, pccs);
                        return;
                    }
                }

                logger.info("[Iter] round={} start, activeMats={}", round, activeMatIds.size());

                // ✅ 第 2.1：遍历每个 SCC：子层1 → 子层2；任一失败则中止本轮
                Map<Integer, SubLayerPartition> partitionMap = this.getContext().getSubLayerPartitionMap();
                boolean abortRound = false;
                for (int sccIdx = 0; sccIdx < sccList.size(); sccIdx++) {
                    if (sccConverged[sccIdx]) {
                        continue;   // 该 SCC 已收敛，跳过
                    }
                    Set<Long> sccMatIdsInLayer = sccMatIdsInLayerList.get(sccIdx);
                    if (sccMatIdsInLayer.isEmpty()) {
                        continue;
                    }
                    // The partition map is looked up by SCC index, so its keys must follow the
                    // order of sccList. A missing partition, or one with no sub-layer-2 rework
                    // cost objects, throws; the catch below turns this into status "3" with the
                    // exception text.
                    SubLayerPartition part = partitionMap == null ? null : partitionMap.get(sccIdx);
                    if (part == null || part.getSubLayer2CostObjects().isEmpty()) {
                        // ✅ 环内子层 2 返工成本对象为空：无法迭代，抛错
                        logger.info(String.format("[Iter] SCC[%s] sub_layer_2 rework costObjects empty, cannot run Gauss-Seidel. matCount=%s",
                                sccIdx, sccMatIdsInLayer.size()));
                        throw new KDBizException(ResManager.loadKDString(
                                "嵌套迭代计算的子层2返工成本对象为空：SCC内没有任何打了返工标识的领料关系，请检查嵌套物料自动返工是否正常执行。",
                                "ActCalcAction_305", "macc-aca-algox"));
                    }

                    // ✅ 子层产品物料取与当前层 SCC 物料的交集，交集后再判空
                    Set<Long> subLayer1ProductMatInLayer = intersection(part.getSubLayer1ProductMats(), sccMatIdsInLayer);
                    Set<Long> subLayer2ProductMatInLayer = intersection(part.getSubLayer2ProductMats(), sccMatIdsInLayer);

                    Set<Long> subLayer1PriceMats = part.getSubLayer1PriceMats();
                    Set<Long> subLayer2PriceMats = part.getSubLayer2PriceMats();
                    // ✅ 按产品物料过滤各子层成本对象集合
                    Set<Long> subLayer1CostObjectsInLayer = filterCostObjectsByMats(part.getSubLayer1CostObjects(), subLayer1ProductMatInLayer);
                    Set<Long> subLayer2CostObjectsInLayer = filterCostObjectsByMats(part.getSubLayer2CostObjects(), subLayer2ProductMatInLayer);
                    // step1 执行子层1
                    // 当前层该 SCC 没有子层1 的产品物料 → 本轮跳过整个 SCC
                    if (subLayer1ProductMatInLayer.isEmpty()) {
                        // An SCC whose sub-layer-1 products are not in this layer is skipped for
                        // the round, but it is still snapshotted and checked for convergence
                        // below.
                        logger.info(String.format("[Iter] SCC[%s] round=%s sub-layer-1 productMats has no intersection with current layer, skip SCC",
                                sccIdx, round));
                        continue;
                    }

                    // ✅ 子层1：非返工计算
                    boolean subLayer1IsCalc = true;
                    // This defaults to true, so an empty sub-layer-1 cost object set falls through
                    // to sub-layer 2 rather than counting as a failure.
                    if (!subLayer1CostObjectsInLayer.isEmpty()) {
                        subLayer1IsCalc = runSubLayerBatchCalc(calcLvl, round, sccIdx, "SUB_LAYER_1_NonRework", subLayer1PriceMats,
                                subLayer1ProductMatInLayer, subLayer1CostObjectsInLayer, proallocstdMap, costcenterStdValMap,
                                taskSeq, inventoryMode, secFields, costobjBatsize, hasUpdateReworkSubMats, Boolean.FALSE);
                    } else {
                        logger.info(String.format("[Iter] SCC[%s] round=%s sub-layer-1 non-rework costObjects empty, skip to sub-layer-2",
                                sccIdx, round));
                    }
                    if (!subLayer1IsCalc) {
                        // ✅ 子层 1 计算失败：跳过子层 2，中止本轮并进入下方错误处理
                        logger.info(String.format("[Iter] SCC[%s] round=%s sub-layer-1 failed, skip sub-layer-2 and enter error handling",
                                sccIdx, round));
                        sccConverged[sccIdx] = false;
                        // The break leaves every later SCC uncalculated this round. The abort path
                        // then returns without writing convergence status to the context.
                        abortRound = true;
                        break;
                    }

                    // step2 执行子层2（返工）
                    if (subLayer2ProductMatInLayer.isEmpty() || subLayer2CostObjectsInLayer.isEmpty()) {
                        logger.info(String.format("[Iter] SCC[%s] round=%s sub-layer-2 rework productMats/costObjects empty, skip",
                                sccIdx, round));
                        continue;
                    }
                    // ✅ 子层 2：返工计算
                    boolean subLayer2IsCalc = runSubLayerBatchCalc(calcLvl, round, sccIdx, "SUB_LAYER_2_Rework", subLayer2PriceMats,
                            subLayer2ProductMatInLayer, subLayer2CostObjectsInLayer, proallocstdMap, costcenterStdValMap,
                            taskSeq, inventoryMode, secFields, costobjBatsize, hasUpdateReworkSubMats, Boolean.TRUE);
                    if (!subLayer2IsCalc) {
                        // ✅ 子层 2 计算失败：中止本轮并进入下方错误处理
                        logger.info(String.format("[Iter] SCC[%s] round=%s sub-layer-2 failed, abort round",
                                sccIdx, round));
                        sccConverged[sccIdx] = false;
                        abortRound = true;
                        break;
                    }
                }
                // ✅ 第 2.1.1: 任一 SCC 的子层计算失败 → 中断本次迭代并记录失败
                if (abortRound) {
                    // This path returns before convergence status is written and before the parent
                    // node is updated.
                    this.getContext().getInputArgs().setCalc(false);
                    String errmsg = String.format(ResManager.loadKDString(
                            "环内迭代计算第%s轮子层1执行失败。",
                            "ActCalcAction_300", "macc-aca-algox"), round);
                    upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "3", taskSeq, errmsg);
                    taskRecorder.upateTaskRecord(unitProgess, "3");
                    afterCostCalcLvlExecute(this.getContext(), calcLvl + 1, taskSeq, pluginProxy, matsInLayer, pccs);
                    return;
                }

                // ✅ 第 2.2 步：收敛检测（逐个 SCC 独立检测）已收敛 SCC 跳过；未收敛 SCC 新收敛则更新 sccConverged；
                boolean allSccConvergedThisRound = true;
                for (int sccIdx = 0; sccIdx < sccList.size(); sccIdx++) {
                    if (sccConverged[sccIdx]) {
                        continue;   // 这个SCC已收敛，本轮跳过
                    }
                    Set<Long> sccCostObjectsInLayer = sccCostObjectIdsInLayerList.get(sccIdx);
                    if (sccCostObjectsInLayer.isEmpty()) {
                        // 该 SCC 没有成本对象，视为已收敛
                        sccConverged[sccIdx] = true;
                        continue;
                    }
                    Map<Long, BigDecimal> currSnapshot = snapshotUnitCosts(sccCostObjectsInLayer);
                    Map<Long, BigDecimal> prevSnapshot = sccPrevSnapshots.get(sccIdx);

                    boolean thisConverged = checkConvergence(prevSnapshot, currSnapshot);
                    sccConverged[sccIdx] = thisConverged;

                    // This is measured from the start of the round, so it also includes the
                    // calculation of every SCC and the checks of earlier SCCs. It is cumulative,
                    // not per SCC.
                    long sccRoundElapsed = System.currentTimeMillis() - roundStartTime;
                    logIterationRound(round, prevSnapshot, currSnapshot, thisConverged, sccRoundElapsed);

                    if (thisConverged) {
                        sccConvergedRound[sccIdx] = round;
                        logger.info("[Iter] SCC[{}] converged at round {}, costObjectCount={}, matCount={}",
                                sccIdx, round, sccCostObjectsInLayer.size(),
                                sccMatIdsInLayerList.get(sccIdx).size());
                    } else {
                        allSccConvergedThisRound = false;
                    }
                    // The snapshot is replaced only for SCCs checked this round, so the next round
                    // compares against this round's costs.
                    sccPrevSnapshots.set(sccIdx, currSnapshot);
                }

                long roundElapsed = System.currentTimeMillis() - roundStartTime;
                maxRoundElapsedMs = Math.max(maxRoundElapsedMs, roundElapsed);
                logger.info("[Iter] round={} done, elapsedMs={}, allConverged={}", round, roundElapsed, allSccConvergedThisRound);

                // ✅ 第 2.3 步：没全收敛，继续下轮（只处理未收敛 SCC 的物料）
                allConverged = allSccConvergedThisRound;
                if (!allConverged) {
                    // The next round recomputes only the union of the materials of SCCs that are
                    // still unconverged.
                    activeMatIds.clear();
                    for (int sccIdx = 0; sccIdx < sccList.size(); sccIdx++) {
                        if (!sccConverged[sccIdx]) {
                            activeMatIds.addAll(sccMatIdsInLayerList.get(sccIdx));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // This catches any exception, including the KDBizException thrown above for a missing
            // sub-layer-2 partition.
            logger.info("[Iter] round={} exception, stop iteration", round);
            logger.error("iteration calc exception", e);
            // ✅ 本次迭代计算异常中断
            this.getContext().getInputArgs().setCalc(false);
            String errmsg = String.format(ResManager.loadKDString("环内迭代计算第%1$s轮异常：%2$s。",
                    "ActCalcAction_301", "macc-aca-algox"), round, e.getMessage());
            upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "3", taskSeq, errmsg);
            taskRecorder.upateTaskRecord(unitProgess, "3");
            afterCostCalcLvlExecute(this.getContext(), calcLvl + 1, taskSeq, pluginProxy, matsInLayer, pccs);
            return;
        }
        long totalElapsed = System.currentTimeMillis() - iterStartTime;

        // ✅ 第 3 步：把每个 SCC 的最终收敛状态写回 context
        for (int sccIdx = 0; sccIdx < sccList.size(); sccIdx++) {
            // Convergence status reaches the context only on a normal exit, after either full
            // convergence or the round cap.
            this.getContext().getSccConvergenceStatus().put(sccIdx, sccConverged[sccIdx]);
        }

        if (allConverged) {
            logger.info("[Iter] all SCC converged, totalRounds={}, totalElapsedMs={}", round, totalElapsed);
            // ✅ 本次成本计算任务中的环内迭代计算（全部收敛）
            String itermsgdet = String.format(ResManager.loadKDString("第%s层物料,环内迭代计算",
                    "ActCalcAction_306", "macc-aca-algox"), calcLvl);
            // When this returns true, the layer is recorded with "7" even though every SCC
            // converged.
            boolean isHasCalcCheckDetail = ActCalcHelper.dealLevelCalcError(args, args.getLevelEntryId(), itermsgdet);
            taskRecorder.upateTaskRecord(unitProgess, null);
            if (isHasCalcCheckDetail) {
                // ✅ 存在校验未通过记录：全部收敛但明细标记为异常
                String outmsg = String.format(ResManager.loadKDString("环内迭代计算全部SCC收敛，共%s轮。",
                        "ActCalcAction_307", "macc-aca-algox"), round);
                upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "7", taskSeq, outmsg);
            } else {
                upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", taskSeq);
            }
        } else {
            // ✅ 达到最大轮次仍未收敛：取当前轮结果继续，并记录未收敛的 SCC
            StringBuilder failDetail = new StringBuilder();
            // This builds the list of unconverged SCCs, for example "SCC[1],SCC[3]".
            for (int i = 0; i < sccConverged.length; i++) {
                if (!sccConverged[i]) {
                    if (failDetail.length() > 0) {
                        failDetail.append(",");
                    }
                    failDetail.append("SCC[").append(i).append("]");
                }
            }
            logger.info("[Iter] not all converged, reached maxRound={}, totalElapsedMs={}, continue calc with current round result, unconvergedSCC={}",
                    20, totalElapsed, failDetail.toString());
            // Unconverged SCCs do not stop the run: progress is updated, and the last round's
            // costs stay in place with status "7".
            taskRecorder.upateTaskRecord(unitProgess, null);
            String outmsg = String.format(ResManager.loadKDString("环内迭代计算未收敛（最大轮次%1$s），已取当前轮结果继续后续成本计算，未收敛SCC：%2$s。",
                    "ActCalcAction_308", "macc-aca-algox"),
                    20, failDetail.toString());
            upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "7", taskSeq, outmsg);
        }

        afterCostCalcLvlExecute(this.getContext(), calcLvl + 1, taskSeq, pluginProxy, matsInLayer, pccs);

        // ✅ 环内迭代计算摘要追加写入计算报告；异常只记录，不影响主流程
        try {
            // The summary is written after the after hook. A failure here is only logged.
            CalcReportHelper.appendIterationSummary(args.getCalcReportId(),
                    true, round, allConverged, innerMatIds.size(), sccList, "", maxRoundElapsedMs);
        } catch (Exception summaryEx) {
            logger.error("[Iter] append iteration summary to calc report failed", summaryEx);
        }

        // ✅ 更新预创建的父节点：有 SCC 未收敛 → 异常；全部收敛 → 完成
        if (preCreatedOutSeq > 0 && this.getContext().getInputArgs().getCalc()) {
            // ✅ append SCC material numbers and unconverged info to report data
            StringBuilder sccDetail = new StringBuilder();
            // Labels count only SCCs with materials in this layer. If only SCC indexes 0 and 2 are
            // present, they are shown as 1 and 2.
            int inLayerSccCount = 0;
            for (int sccIdx = 0; sccIdx < sccList.size(); sccIdx++) {
                Set<Long> sccMatsInLayer = sccMatIdsInLayerList.get(sccIdx);
                if (sccMatsInLayer.isEmpty()) {
                    continue;
                }
                inLayerSccCount++;
                // A converged SCC reports the round it converged in, and an unconverged one
                // reports the total. For example, convergence at round 3 of a 5-round run shows 3.
                int actualRounds = sccConvergedRound[sccIdx] > 0 ? sccConvergedRound[sccIdx] : round;
                Set<String> sccMatNumbers = this.datainputFactory.buildMaterialNumberSetByMaterialIdSet(sccMatsInLayer);
                if (sccDetail.length() > 0) {
                    sccDetail.append("\n");
                }
                // ✅ 子层状态文本：执行几次环内计算+物料。已收敛取收敛轮次，未收敛取总轮次
                sccDetail.append(String.format(ResManager.loadKDString("嵌套环%1$s：执行%2$s次环内计算%3$s，物料：%4$s",
                        "ActCalcAction_310", "macc-aca-algox"),
                        inLayerSccCount, actualRounds, sccConverged[sccIdx] ? "" : ResManager.loadKDString("（未收敛）", "ActCalcAction_311", "macc-aca-algox"), sccMatNumbers));
            }
            // The parent node gets "4" only when every SCC converged, otherwise "7". It is not
            // updated once the calc flag has been turned off.
            String parentStatus = allConverged ? "4" : "7";
            // ✅ 父节点状态文本：执行了几次环内计算。round=总轮次
            String msg = String.format(ResManager.loadKDString("嵌套环计算已在环内子层完成，共执行了%s次环内计算（耗时含在本层成本计算中）。",
                    "ActCalcAction_309", "macc-aca-algox"), round);
            taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, parentStatus, preCreatedOutSeq, msg, sccDetail.toString(), null);
        }
    }

}
