package kd.macc.aca.algox.costcalc.action;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.aca.algox.common.TaskConfigConstant;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcMaterial;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActTaskRecordHeader;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.sdk.macc.aca.extpoint.IActCostCalcLvlPlugin;

/**
 * Calculates actual cost layer by layer over getMatLvlList. Layer 0 is first-level material with
 * out accounting. Layer 1 is products without material issue and side products. Each later layer
 * runs cost calculation, rework handling and out accounting. The materials collected across layers
 * are passed to allInvMatCalout at the end.
 */
public abstract class ActCalcAction extends AbstractActCalcAction {
    protected static final Log logger = LogFactory.getLog(ActCalcAction.class);
    protected ActTaskRecorder taskRecorder;
    protected ActCostCalcDataInputFactory datainputFactory;
    protected ActCostCalcArgs args;
    protected String logUniqueKey;
    private int costobjBatsize;

    @Override
    protected void doExecute() {
        // A run with calc off returns here, before init and before any of the loading below.
        if (!getContext().getInputArgs().getCalc()) {
            LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger, ResManager.loadKDString("ActCalcAction 实际成本计算：退出，isCalc = false", "ActCalcAction_78", "macc-aca-algox",
                    new Object[0]));
            return;
        }
        this.init();
        String calcInfoMsg = ResManager.loadKDString("计算过程中存在警告项，请点击查看。", "ActCalcAction_255", "macc-aca-algox", new Object[0]);
        // 获取物料级次列表
        List<Set<ActCalcMaterial>> matList = getContext().getMatLvlList();
        if (CollectionUtils.isEmpty(matList)) {
            LogUtils.logInfo(this.logUniqueKey, logger,
                    ResManager.loadKDString("ActMaterialLvlCalcAction 实际成本计算：退出，物料低阶码 mats.size()==0", "ActCalcAction_79",
                            "macc-aca-algox", new Object[0]));
            return;
        } else {
            LogUtils.logInfo(this.logUniqueKey, logger,
                    ResManager.loadKDString("【按级次计算实际成本】开始", "ActCalcAction_81", "macc-aca-algox", new Object[0]));
        }
        long start = System.currentTimeMillis();
        // 加载存货核算方式
        String inventoryMode = this.datainputFactory.getInventoryMode(this.args);
        // 加载在产品分配标准
        Map<String, String> proallocstdMap = this.datainputFactory.buildProallocstdMap(this.args);
        Map<String, BigDecimal> costcenterStdValMap = null;
        // Custom allocation standard values are loaded only when a custom standard is configured.
        // Otherwise costcenterStdValMap stays null through all layers.
        if (isHasCustomProdAllocStd(proallocstdMap)) {
            // 加载自定义在产品分配标准值
            costcenterStdValMap = this.datainputFactory.buildInProdAllocStdVal(this.args, null, false);
        }
        LogUtils.logInfo(this.logUniqueKey, logger, String
                .format(ResManager.loadKDString("【在产品分配标准】耗时:%s", "ActCalcAction_82", "macc-aca-algox", new Object[0]), (System.currentTimeMillis() - start)));
        // 进度
        int unitProgess = (int) Math.floor(50.0D / (matList.size() * 2));
        // 所有物料id集合
        Set<Long> allMatIdSet = Sets.newHashSetWithExpectedSize(2048);
        // 已处理的返工物料
        Set<Long> hasUpdateReworkSubMats = Sets.newHashSetWithExpectedSize(10);
        // 出库核算是否并行
        boolean acaCalcOutParallel = this.datainputFactory.getCalcConcurrencyMode();
        Set<String> secFields = this.datainputFactory.getSecondDevGradeField(this.args);
        // 副产品取价
        sideProductGetPrice();

        // 实际成本计算生命周期插件代理
        PluginProxy<IActCostCalcLvlPlugin> pluginProxy = PluginProxy.create(null, IActCostCalcLvlPlugin.class,
                "MACC_ACA_COSTCALC_LVL", null);

        // 预先创建各层的汇总行
        // layerSeqMap: layer→[calcEntrySeq, outEntrySeq]
        // layerEntryIdMap: layer→calcEntryId
        Map<Integer, int[]> layerSeqMap = new HashMap<>(matList.size());
        Map<Integer, Long> layerEntryIdMap = new HashMap<>(matList.size());
        // All layer summary rows are created before any calculation so the task detail lists them
        // in layer order. Layer 0 gets no separate out row because its calc row already covers out
        // accounting, so its out seq stays -1.
        for (int ii = 0; ii < matList.size(); ii++) {
            String calcLabel;
            String outLabel = null;
            if (ii == 0) {
                calcLabel = String.format(ResManager.loadKDString("第%1$s层材料,出库核算%2$s", "ActCalcAction_164",
                    "macc-aca-algox", new Object[0]), ii + 1, acaCalcOutParallel ? ResManager.loadKDString("-并行模式", "ActCalcAction_274", "macc-aca-algox", new Object[0]) : "");
            } else if (ii == 1) {
                calcLabel = ResManager.loadKDString("无领料产品及副产品入库,成本计算", "ActCalcAction_277", "macc-aca-algox", new Object[0]);
                outLabel = ResManager.loadKDString("无领料产品及副产品入库,出库核算", "ActCalcAction_278", "macc-aca-algox",
                    new Object[0]);
            } else {
                calcLabel = String.format(ResManager.loadKDString("第%s层物料,成本计算", "ActCalcAction_8", "macc-aca-algox", new Object[0]), ii);
                outLabel = String.format(ResManager.loadKDString("第%s层物料,出库核算", "ActCalcAction_279", "macc-aca-algox", new Object[0]), ii);
            }
            // 创建该层的entry行，并取回entryId
            Tuple2<Integer, Long> calcT = saveTaskRecordEntryRtEntryId(calcLabel, TaskConfigConstant.PENIODEND_COSTCALC, "1", null);
            int calcSeq = (int) calcT.t1;
            Long calcEntryId = (Long) calcT.t2;
            int outSeq = -1;
            if (ii > 0 && outLabel != null) {
                Tuple2<Integer, Long> outT = saveTaskRecordEntryRtEntryId(outLabel, TaskConfigConstant.PENIODEND_COSTCALC, "1", null);
                outSeq = (int) outT.t1;
            }
            layerSeqMap.put(ii, new int[] { calcSeq, outSeq });
            layerEntryIdMap.put(ii, calcEntryId);
        }

        // Stays true only when every layer is entered without the calc flag dropping and without
        // the task being interrupted. Either early stop sets it to false before the final call
        // below.
        boolean interruptCalc = true;
        for (int i = 0; i < matList.size(); i++) {
            if (!getContext().getInputArgs().getCalc()) {
                LogUtils.logInfo(this.logUniqueKey, logger,
                    String.format("[ActCalc] calc flag is false, stop layer iteration (curLayer=%s)", i));
                interruptCalc = false;
                break;
            }
            // With no task record, the interruption check is skipped and the layers keep running.
            ActTaskRecordHeader taskRecord = this.taskRecorder.getTaskRecord();
            if (taskRecord != null) { // 任务被中断则停止计算
                boolean interrupt = CalcCheckHelper.calcIsInterrupt(taskRecord.getId());
                if (interrupt) {
                    // Clearing the calc flag makes every later getCalc() check see the stop too.
                    taskRecord.setStatus("99");

                    getContext().getInputArgs().setCalc(false);
                    interruptCalc = false;
                    break;
                }

            }
            // 当前层级条目名称
            String curItem = null;
            // 当前层级出库条目名称
            String curOutItem = null;
            // These labels must match the ones used when the rows were created, and curItem is
            // also passed to dealLevelCalcError. Layers after 1 are numbered i, not i + 1, because
            // layer 1 is the no-material-issue layer.
            if (i == 0) {
                curItem = String.format(ResManager.loadKDString("第%1$s层材料,出库核算%2$s", "ActCalcAction_164",
                    "macc-aca-algox", new Object[0]), i + 1, acaCalcOutParallel ? ResManager.loadKDString("-并行模式", "ActCalcAction_274", "macc-aca-algox", new Object[0]) : "");
            } else if (i == 1) {
                curItem = ResManager.loadKDString("无领料产品及副产品入库,成本计算", "ActCalcAction_277", "macc-aca-algox",
                    new Object[0]);
            } else if (i > 1) {
                curItem = String.format(ResManager.loadKDString("第%s层物料,成本计算", "ActCalcAction_8",
                    "macc-aca-algox", new Object[0]), i);
            }

            if (i == 1) {
                curOutItem = ResManager.loadKDString("无领料产品及副产品入库,出库核算", "ActCalcAction_278",
                    "macc-aca-algox", new Object[0]);
            } else if (i > 1) {
                curOutItem = String.format(ResManager.loadKDString("第%s层物料,出库核算", "ActCalcAction_279",
                    "macc-aca-algox", new Object[0]), i);

            }

            Set<ActCalcMaterial> curCalcMat = matList.get(i);
            Set<Long> matIdSet = Sets.newHashSetWithExpectedSize(200);
            for (ActCalcMaterial actCalcMaterial : curCalcMat) {
                matIdSet.add(actCalcMaterial.getMaterialId());
            }
            String twoLevelOutMatStr = "";
            // These materials are left out of layer 0's out accounting only. Layer 1 picks them up
            // again and adds them to allMatIdSet there.
            if (i == 0 && !CollectionUtils.isEmpty(getContext().getTwoLevelOutStMats())) {
                // 二级出库品移到第二层进行出库核算
                matIdSet.removeAll(getContext().getTwoLevelOutStMats());
                Set<String> curCalMatNumbers =
                    datainputFactory.buildMaterialNumberSetByMaterialIdSet(getContext().getTwoLevelOutStMats());
                twoLevelOutMatStr = "\n" + String.format(ResManager.loadKDString(
                    "移入“无领料产品及副产品入库成本计算”层进行出库核算的物料：%s", "ActCalcAction_239",
                    "macc-aca-algox", new Object[0]), curCalMatNumbers);
            }

            // 日志：当前层物料ID集合
            LogUtils.logInfoIdColl(this.logUniqueKey, logger,
                String.format(ResManager.loadKDString("第%s层物料ID集合:", "ActCalcAction_165",
                    "macc-aca-algox", new Object[0]), i),
                matIdSet);
            // 该层更新信息：物料编码范围
            Set<String> curCalMatNumbers = this.datainputFactory.buildMaterialNumberSetByMaterialIdSet(matIdSet);
            String infoMsg = String.format(
                ResManager.loadKDString("本层计算物料编码范围：%1$s%2$s", "ActCalcAction_276", "macc-aca-algox",
                    new Object[0]),
                curCalMatNumbers.toString(), twoLevelOutMatStr);
            // calc父行复用预创建的记录
            int taskSeq = layerSeqMap.get(i)[0];
            // 记录当前层的entry行ID
            this.args.setLevelEntryId(layerEntryIdMap.get(i));
            // dealLevelCalcError later reads args.getLevelEntryId(), so the layer's entry id must
            // be set before any of its calculation runs.
            this.taskRecorder.upateTaskRecordDetail(
                TaskConfigConstant.PENIODEND_COSTCALC, "2", taskSeq, null,
                infoMsg, null);
            // out父行复用预创建的记录
            int preCreatedOutSeq = layerSeqMap.get(i)[1];
            // 第1层物料
            if (i == 0) {
                // 生命周期事件：第1层成本计算前
                beforeCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, matIdSet, new HashSet<>(10));

                allMatIdSet.addAll(matIdSet);
                // With first-layer out accounting enabled, a non-empty set goes to the out
                // service; otherwise it is only allocated automatically. The row status follows
                // the flag alone, "4" when set and "8" otherwise, even for an empty set.
                if (!CollectionUtils.isEmpty(matIdSet) && this.args.isMatlevelonecalout()) {
                    this.calculatOutService(this.args, datainputFactory, matIdSet, i, "A", acaCalcOutParallel);
                } else {
                    if (!CollectionUtils.isEmpty(matIdSet)) {
                        LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                            String.format(ResManager.loadKDString("index%s【自动材料分配】开始", "ActCalcAction_229",
                                "macc-aca-algox", new Object[0]), i));
                        start = System.currentTimeMillis();

                        // 自动材料分配
                        ActCalcHelper.autoMatAllocNew(this.args, matIdSet, null);
                        LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                            String.format(ResManager.loadKDString("index%1$s【自动材料分配】结束，耗时：%2$s",
                                "ActCalcAction_230", "macc-aca-algox", new Object[0]), i, System.currentTimeMillis() - start));
                    }
                }
                // Each layer reports unitProgess = floor(50 / (layers * 2)). With 4 layers that is
                // floor(6.25) = 6. matList is non-empty here, so the divisor is never zero.
                taskRecorder.upateTaskRecord(unitProgess, null);
                this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, this.args.isMatlevelonecalout() ? "4" : "8", taskSeq);
                // 生命周期事件：第1层成本计算后
                afterCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, matIdSet, new HashSet<>(10));

                // 只核算第一层时直接返回
                if (getContext().getInputArgs().isOnlycalconelevel()) {
                    // This return also skips allInvMatCalout at the end.
                    return;
                }
            } else {
                Set<Long> calcCostObjectSet = null;
                if (i == 1) {
                    // Layer 1 takes its cost objects from the cached set of products without
                    // material issue instead of deriving them from matIdSet. Its own materials are
                    // not added to allMatIdSet.
                    calcCostObjectSet = getContext().getInputArgs().getCacheNotMatUseCostObjects();
                } else {
                    allMatIdSet.addAll(matIdSet);
                    // 加载本层计算的成本对象
                    calcCostObjectSet = getLevelCostObjectSet(this.args, matIdSet);
                }
                // 内层走迭代计算
                if (this.isInnerLayer(i) && i > 1) {
                    // Rework materials of an iterative layer are recorded only if the calc flag is
                    // still on afterwards.
                    doIterativeCalc(i, matIdSet, calcCostObjectSet, proallocstdMap, costcenterStdValMap, taskSeq,
                        inventoryMode, secFields, this.costobjBatsize, hasUpdateReworkSubMats, unitProgess,
                        pluginProxy, preCreatedOutSeq);
                    if (getContext().getInputArgs().getCalc()) {
                        hasUpdateReworkSubMats.addAll(matIdSet);
                    }
                } else {
                    // 核算返工所需变量定义
                    Set<Long> reWorkPoMatSet = new HashSet<>(32);
                    Set<Long> reWorkPoSubMatSet = new HashSet<>(32);
                    Set<Long> reWorkNotPoSubMatSet = new HashSet<>(32);
                    Set<Long> reWorkCostObjectSet = new HashSet<>(32);
                    datainputFactory.buildMaterialAllocReworkSet(this.args, calcCostObjectSet, reWorkPoMatSet,
                        reWorkPoSubMatSet, reWorkNotPoSubMatSet, reWorkCostObjectSet);

                    // 第二层计算副产品成本
                    if (i == 1) {
                        Set<Long> sideProductIds = sideProductCostDeal(this.args, datainputFactory, taskSeq, secFields);

                        // 日志：第二层副产品成本计算物料ID集合
                        LogUtils.logInfoIdColl(this.logUniqueKey, logger,
                            String.format(
                                ResManager.loadKDString("第%s层计算副产品成本的物料ID集合:", "ActCalcAction_167",
                                    "macc-aca-algox", new Object[0]),
                                i),
                            sideProductIds);
                    }
                    // 1.非工单法返工
                    reWorkNotPoSubMatSet.removeAll(hasUpdateReworkSubMats);
                    // Removing materials handled in earlier layers keeps each rework material's
                    // cost update and allocation to a single run.
                    if (!reWorkNotPoSubMatSet.isEmpty()) {
                        LogUtils.logInfoIdColl(this.logUniqueKey, logger,
                            String.format(
                                ResManager.loadKDString("第%s层非工单法返工物料ID集合:", "ActCalcAction_169",
                                    "macc-aca-algox", new Object[0]),
                                i),
                            reWorkNotPoSubMatSet);
                        this.updateCostFromCostPriceService(args, reWorkNotPoSubMatSet, i);
                        ActCalcHelper.autoMatAllocNew(args, reWorkNotPoSubMatSet, true);
                    }

                    // 2.工单法返工
                    reWorkPoSubMatSet.removeAll(hasUpdateReworkSubMats);
                    int oneProgess = 0;
                    if (!reWorkPoSubMatSet.isEmpty()) {
                        LogUtils.logInfoIdColl(this.logUniqueKey, logger,
                            String.format(
                                ResManager.loadKDString("第%s层工单法返工物料ID集合:", "ActCalcAction_170",
                                    "macc-aca-algox", new Object[0]),
                                i),
                            reWorkPoSubMatSet);
                        LogUtils.logInfoIdColl(this.logUniqueKey, logger,
                            String.format(
                                ResManager.loadKDString("第%s层工单法返工成本核算对象ID集合:", "ActCalcAction_171",
                                    "macc-aca-algox", new Object[0]),
                                i),
                            reWorkCostObjectSet);

                        // Half of this layer's progress is reported after the normal part and the
                        // rest after the rework part, so the layer still totals unitProgess. For
                        // example, 7 gives 3 now and 7 - 3 = 4 later. Without order-method rework,
                        // oneProgess stays 0 and the whole unit is reported in one step.
                        oneProgess = unitProgess / 2;
                        // 计算正常部分核算，返工的成本对象从集合中移除
                        calcCostObjectSet.removeAll(reWorkCostObjectSet);
                        // 生命周期事件：正常部分计算前
                        beforeCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, matIdSet,
                            calcCostObjectSet);
                        // Order matters here. Normal cost objects are calculated first, with the
                        // rework ones removed from calcCostObjectSet itself. Then the rework
                        // sub-materials get their costs and allocation. Only after that are the
                        // rework cost objects calculated.
                        actLevelGroupBatchCalc(i, matIdSet, calcCostObjectSet, proallocstdMap, costcenterStdValMap,
                            taskSeq, inventoryMode, secFields, costobjBatsize);

                        this.taskRecorder.upateTaskRecord(oneProgess, null);
                        // 中间状态
                        this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", taskSeq);
                        // 工单法返工部分核算
                        this.updateCostFromCostPriceService(args, reWorkPoSubMatSet, i);
                        ActCalcHelper.autoMatAllocNew(this.args, reWorkPoSubMatSet, true);
                        // 生命周期事件：工单法返工部分计算前
                        beforeCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, reWorkPoMatSet,
                            reWorkCostObjectSet);
                        actLevelGroupBatchCalc(i, reWorkPoMatSet, reWorkCostObjectSet, proallocstdMap,
                            costcenterStdValMap, taskSeq, inventoryMode, secFields, costobjBatsize);

                    } else {
                        // 计算正常部分核算
                        beforeCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, matIdSet, calcCostObjectSet);
                        actLevelGroupBatchCalc(i, matIdSet, calcCostObjectSet, proallocstdMap, costcenterStdValMap,
                            taskSeq, inventoryMode, secFields, costobjBatsize);
                    }

                    // 检查本层计算异常
                    boolean isHasCalcCheckDetail = ActCalcHelper.dealLevelCalcError(args, args.getLevelEntryId(), curItem);
                    // 更新本层剩余计算进度
                    this.taskRecorder.upateTaskRecord(unitProgess - oneProgess, null);
                    // Status "7" carries calcInfoMsg so the warnings can be opened. Otherwise the
                    // row gets "4".
                    if (isHasCalcCheckDetail) {
                        // 有异常
                        this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "7", taskSeq, calcInfoMsg);
                    } else {
                        // 无异常
                        this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", taskSeq);
                    }

                    // 调用出库核算的物料集合
                    Set<Long> calcOutMatSet = matIdSet;

                    // In layer 1, out accounting covers only the two-level out materials moved
                    // here from layer 0. With none, calcOutMatSet is null, no out service runs and
                    // afterCostCalcLvlExecute receives null.
                    if (i == 1) {
                        if (!CollectionUtils.isEmpty(getContext().getTwoLevelOutStMats())) {
                            // 第二层只对二级出库品做出库核算
                            allMatIdSet.addAll(getContext().getTwoLevelOutStMats());
                            calcOutMatSet = getContext().getTwoLevelOutStMats();
                        } else {
                            calcOutMatSet = null;
                        }
                    }

                    if (calcOutMatSet != null) {
                        LogUtils.logInfoIdColl(this.logUniqueKey, logger,
                            String.format(
                                ResManager.loadKDString(
                                    "第%s层调用出库核算接口的物料ID集合:",
                                    "ActCalcAction_168", "macc-aca-algox", new Object[0]),
                                i),
                            calcOutMatSet);
                        // Only the last layer, with transfer bill import enabled, goes through
                        // parallelCalcCalcOut. Other layers use matCalculatOutService.
                        if (i == matList.size() - 1 && this.args.isImportfacttransfer()) {
                            // 最后一层且引入调拨单
                            parallelCalcCalcOut(curOutItem, i, calcOutMatSet, acaCalcOutParallel, unitProgess,
                                preCreatedOutSeq);
                        } else {
                            matCalculatOutService(curOutItem, i, calcOutMatSet, acaCalcOutParallel, unitProgess,
                                preCreatedOutSeq);
                        }
                    } else if (i == matList.size() - 1 && this.args.isImportfacttransfer()) {
                        // 无需出库核算，但需引入调拨单
                        if (preCreatedOutSeq > 0) {
                            this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "8", preCreatedOutSeq);
                        }
                        importTransferBill(this.args);
                    } else if (preCreatedOutSeq > 0) {
                        // 无需出库核算，直接关闭该层出库汇总行
                        this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "8", preCreatedOutSeq);
                    }
                    // 记录已处理的返工物料
                    hasUpdateReworkSubMats.addAll(reWorkNotPoSubMatSet);
                    // Recorded after the layer so later layers skip these rework materials.
                    hasUpdateReworkSubMats.addAll(reWorkPoSubMatSet);

                    // 生命周期事件：本层计算完成后
                    afterCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, calcOutMatSet, calcCostObjectSet);
                }
            }
        }
        // Runs after an early stop as well, and interruptCalc tells it whether all layers were
        // processed.
        allInvMatCalout(allMatIdSet, interruptCalc, unitProgess, acaCalcOutParallel);
    }

}
