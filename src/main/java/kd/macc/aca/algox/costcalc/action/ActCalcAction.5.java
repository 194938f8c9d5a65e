package kd.macc.aca.algox.costcalc.action;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.ActCostCalcContext;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.costcalc.function.ActCalcGradeFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcSideFunction;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.sdk.macc.aca.extpoint.IActCostCalcLvlPlugin;

/**
 * 计算action基类
 *
 */
public abstract class ActCalcAction extends AbstractActCalcAction {

    protected static final Log logger = LogFactory.getLog(ActCalcAction.class);

    //任务记录器
    protected ActTaskRecorder taskRecorder;
    protected String logUniqueKey;

    protected ActCostCalcArgs args;

    /**
     * 迭代收敛判定阈值 —— 变动率阈值，默认 0.0001（即0.01%）
     */
    private double convergenceRateThreshold = 0.0001;

    /**
     * 迭代收敛判定阈值 —— 绝对差阈值，默认 0.01
     */
    private double convergenceAbsThreshold  = 0.01;

    /**
     * 打印本轮迭代的汇总日志 + 未收敛时输出偏差最大前3的成本对象详情。
     * 汇总日志始终输出，明细日志仅在 DEBUG 级别时输出。
     */
    private void logIterationRound(int round, Map<Long, BigDecimal> prevUnitCosts,
                                   Map<Long, BigDecimal> currUnitCosts, boolean converged, long elapsedMs) {
        // 计算本轮最大变动率和最大绝对差异（始终需要，用于汇总）
        double maxRate = 0;
        double maxAbsDiff = 0;
        boolean prevEmpty = prevUnitCosts == null || prevUnitCosts.isEmpty();
        // Only the snapshot's keys are compared. Cost objects that appear only in currUnitCosts
        // are never counted or checked.
        int compareCount = prevEmpty ? 0 : prevUnitCosts.size();
        int rateHitCount = 0;
        int absHitCount = 0;
        //小根堆：堆顶是偏差最小的，始终保留偏差最大的前3个
        PriorityQueue<Object[]> top3Heap = null;
        if (!prevEmpty) {
            // This is a min-heap on rate, so peek() returns the smallest of the three kept entries
            // and is the one replaced.
            top3Heap = new PriorityQueue<>(3, Comparator.comparingDouble(o -> (double) o[1]));
            for (Map.Entry<Long, BigDecimal> entry : prevUnitCosts.entrySet()) {
                // 遍历旧收敛快照中的所有成本对象，逐一与当前值比较，共 compareCount 个
                Long costObjectId = entry.getKey();
                BigDecimal oldCost = entry.getValue();
                BigDecimal newCost = currUnitCosts.get(costObjectId);
                // A cost object that is in the snapshot but missing from the current map is
                // compared as zero, so it shows up as a full change.
                if (newCost == null) {
                    newCost = BigDecimal.ZERO;
                }
                BigDecimal absDiff = newCost.subtract(oldCost).abs();
                // Floor the denominator at 1e-9 so a zero entry cost cannot divide by zero. Any
                // change from zero then gives a huge rate: old 0, new 0.5 gives 5e8. Example: old
                // 100, new 100.005 gives a rate of 0.00005 and an abs diff of 0.005, which is
                // under both thresholds.
                double denominator = Math.max(oldCost.abs().doubleValue(), 1e-09);
                double rate = absDiff.doubleValue() / denominator;
                maxRate = Math.max(maxRate, rate);
                maxAbsDiff = Math.max(maxAbsDiff, absDiff.doubleValue());

                // 统计变动率和绝对差两个指标各自有多少成本对象未达到收敛阈值
                if (rate >= convergenceRateThreshold) {
                    rateHitCount++;
                }
                if (absDiff.doubleValue() >= convergenceAbsThreshold) {
                    absHitCount++;
                }

                //维护偏差前3大的成本对象
                if (top3Heap.size() < 3) {
                    top3Heap.offer(new Object[]{costObjectId, rate, absDiff, oldCost, newCost});
                } else if (rate > (double) top3Heap.peek()[1]) {
                    top3Heap.poll();
                    top3Heap.offer(new Object[]{costObjectId, rate, absDiff, oldCost, newCost});
                }

                // 明细日志仅 DEBUG 级别输出：每个成本对象一条
                if (logger.isDebugEnabled()) {
                    logger.debug("【环内迭代】轮次:{}, 成本对象ID:{}, 入口单位成本:{}, 出口单位成本:{}, 变动率:{}, 绝对差异:{}",
                            round, costObjectId, oldCost, newCost,
                            String.format("%.6f", rate), absDiff);
                }
            }
        }

        // 汇总日志：每轮必打，复用已计算的变量（零额外遍历）
        logger.info("[Iter] costAccount={}, period={}, round={}, costObjectCount={}, maxRate={}, maxAbsDiff={}, converged={}, elapsedMs={}",
                args.getCostAccountId(), args.getPeriodId(), round, compareCount,
                String.format("%.6f", maxRate), String.format("%.4f", maxAbsDiff), converged, elapsedMs);
        // 收敛检查详情：区分变动率和绝对差各自的统计
        if (prevEmpty) {
            // With no snapshot nothing is compared, so maxRate and maxAbsDiff stay 0 and
            // compareCount is 0.
            logger.info("[Iter] convergence check: round={}, prevSnapshot.empty=true (first round baseline, convergence may be based on zero)", round);
        } else if (logger.isDebugEnabled()) {
            logger.debug("[Iter] convergence check: round={}, compareCount={}, rateThreshold={}, absThreshold={}, rateNonConvergedCount={}, absNonConvergedCount={}",
                    round, compareCount, convergenceRateThreshold, convergenceAbsThreshold, rateHitCount, absHitCount);
        }

        //未收敛时：输出偏差最大前3的成本对象入口/出口单价摘要，帮助定位不收敛根因
        if (!converged && top3Heap != null && !top3Heap.isEmpty()) {
            List<Object[]> topList = new ArrayList<>(top3Heap);
            // Heap iteration order is not sorted, so sort by rate descending before printing.
            topList.sort((a, b) -> Double.compare((double) b[1], (double) a[1]));
            StringBuilder topSb = new StringBuilder("[Iter] non-converged top3:");
            for (int t = 0; t < topList.size(); t++) {
                Object[] entry = topList.get(t);
                if (t > 0) {
                    topSb.append(", ");
                }
                // The rate is printed as a percentage: 0.0123 prints as 1.2300%.
                topSb.append(String.format("CO=%s rate=%.4f%% abs=%.4f old=%s new=%s",
                        entry[0], ((double) entry[1]) * 100, (BigDecimal) entry[2],
                        entry[3], entry[4]));
            }
            logger.info(topSb.toString());
        }
    }

    /**
     * 计算层级引擎，计算前执行的扩展
     */
    private void beforeCostCalcLvlExecute(ActCostCalcContext context, int index, int taskseq, PluginProxy<IActCostCalcLvlPlugin> pluginProxy,
                                          Set<Long> materialIds, Set<Long> costobjectIds) {
        String calcJson = ActCostCalcArgs.toJSONString(context.getInputArgs());
        Map<String, Object> paramMap = new HashMap<>(10);
        paramMap.put("materialIds", materialIds);
        paramMap.put("costobjectIds", costobjectIds);
        paramMap.put("taskRecordId", this.taskRecorder.getTaskRecord().getId());
        paramMap.put("taskSeq", taskseq);
        // notHasMatUse is "true" only for index 2. Every other index sends "false".
        if (index == 2) {
            paramMap.put("notHasMatUse", "true");
        } else {
            paramMap.put("notHasMatUse", "false");
        }
        pluginProxy.callReplace(plugin -> _lambda$beforeCostCalcLvlExecute$4(index, calcJson, paramMap, plugin));
    }

    /**
     * 计算层级引擎，计算后执行的扩展
     */
    private void afterCostCalcLvlExecute(ActCostCalcContext context, int index, int taskseq, PluginProxy<IActCostCalcLvlPlugin> pluginProxy,
                                         Set<Long> materialIds, Set<Long> costobjectIds) {
        String calcJson = ActCostCalcArgs.toJSONString(context.getInputArgs());
        Map<String, Object> paramMap = new HashMap<>(10);
        // Unlike the before-hook, a null materialIds is replaced with an empty set here.
        paramMap.put("materialIds", materialIds == null ? new HashSet<>() : materialIds);
        paramMap.put("costobjectIds", costobjectIds);
        paramMap.put("taskRecordId", this.taskRecorder.getTaskRecord().getId());
        paramMap.put("taskSeq", taskseq);
        if (index == 2) {
            paramMap.put("notHasMatUse", "true");
        } else {
            paramMap.put("notHasMatUse", "false");
        }
        pluginProxy.callReplace(plugin -> _lambda$afterCostCalcLvlExecute$5(paramMap, index, calcJson, plugin));
    }

    /**
     * 获取物料对应的成本对象集
     */
    private Set<Long> getLevelCostObjectSet(ActCostCalcArgs args, Set<Long> matIdSet) {
        Set<Long> calcCostObjectSet = Sets.newHashSetWithExpectedSize(200);
        for (Long matid : matIdSet) {
            // Materials without a cost object mapping are skipped, so the result may be empty.
            if (args.getMatCostobjectListMap().containsKey(matid)) {
                calcCostObjectSet.addAll(args.getMatCostobjectListMap().get(matid));
            }
        }
        return calcCostObjectSet;
    }


    private Set<Long> sideProductCostDeal(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory, int taskSeq, Set<String> secFields) {
        DataSet sideFactnedoutDs = datainputFactory.buildSideFactnedoutputDataSet(args, secFields);
        // The distinct id scan reads a copy, so sideFactnedoutDs itself can still be used as the
        // AlgoX input below.
        DataSet sideMIdDs = sideFactnedoutDs.copy().select(new String[]{"matId", "gradeprodgroup"}).distinct();
        Set<Long> sideProductIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> gradeGroupIds = Sets.newHashSetWithExpectedSize(16);
        for (Row row : sideMIdDs) {
            sideProductIds.add(row.getLong("matId"));
            Long gradeGroupId = row.getLong("gradeprodgroup");
            // Empty or zero grade group ids are dropped. The grade step only runs when at least
            // one real group id exists.
            if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(gradeGroupId)) {
                gradeGroupIds.add(gradeGroupId);
            }
        }
        // With no side products, return before creating a session, so no calculation or cost
        // update happens.
        if (sideProductIds.isEmpty()) {
            return sideProductIds;
        }
        Set<String> sideMatNumbers = datainputFactory.buildMaterialNumberSetByMaterialIdSet(sideProductIds);
        DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(this.taskRecorder.getTaskRecord().getId(), taskSeq);
        msgHander.dealInfoMsg("\n" + String.format(ResManager.loadKDString("进行计算的副产品物料：%s", "ActCalcAction_240", "macc-aca-algox", new Object[0]), sideMatNumbers));

        ActCostCalcArgsVo calcArgsVo = this.getActCostCalcArgsVo(msgHander);

        Map<String, List<ProextraPriceVo>> proextraPriceMap = datainputFactory.buildProextraPriceDataSet(args, sideProductIds);
        JobSession session = AlgoX.createSession("ActCalc-sideCostDeal");
        DataSetX sideFactnedoutDataSetX = session.fromInput(new DataSetInput(sideFactnedoutDs));
        // Add the cost columns with neutral defaults (0, 0, ZERO, ""). The later groupBy keys
        // elementId, subElementId and outsourcetype must exist in the row meta.
        sideFactnedoutDataSetX = sideFactnedoutDataSetX
                .addFields(
                        new Field[]{
                                new Field("elementId", DataType.LongType),
                                new Field("subElementId", DataType.LongType),
                                new Field("cost", DataType.BigDecimalType),
                                new Field("outsourcetype", DataType.StringType)
                        },
                        new Object[]{0L, 0L, BigDecimal.ZERO, ""}
                );
        sideFactnedoutDataSetX = sideFactnedoutDataSetX
                .groupBy(new String[]{"costCenterId", "costObjectId"})
                .reduceGroup(new ActCalcSideFunction(calcArgsVo, proextraPriceMap));
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            sideFactnedoutDataSetX = AcaDataSetXLogUtil
                    .logDataSetX(sideFactnedoutDataSetX, args.getDebugColName(), args.getDebugColVal(), logUniqueKey + ":sideProductCostDeal-one：", msgHander);
        }
        // These columns are added whether or not the grade step runs, so the result row meta taken
        // below has the same shape either way.
        sideFactnedoutDataSetX = sideFactnedoutDataSetX.addFields(
                new Field[]{new Field("groupfield", DataType.StringType), new Field("groupcategoryid", DataType.LongType)},
                new Object[]{"", 0L});

        if (!CollectionUtils.isEmpty(gradeGroupIds)) {
            Map<Long, String> matGroFieMap = new HashMap<>(10);
            Map<String, BigDecimal> matCateMap = new HashMap<>(16);
            Map<String, String> srcFieldMap = new HashMap<>(5);
            datainputFactory.buildGradeProductByGroupIds(gradeGroupIds, matGroFieMap, matCateMap, srcFieldMap);

            sideFactnedoutDataSetX = sideFactnedoutDataSetX
                    .groupBy(new String[]{"costObjectId", "matId", "elementId", "subElementId", "outsourcetype"})
                    .reduceGroup(new ActCalcGradeFunction(calcArgsVo, matGroFieMap, matCateMap, srcFieldMap));
            if (StringUtils.isNotEmpty(args.getDebugColVal())) {
                sideFactnedoutDataSetX = AcaDataSetXLogUtil.logDataSetX(sideFactnedoutDataSetX, args.getDebugColName(), args.getDebugColVal(), logUniqueKey + ":sideProductCostDeal-two：", msgHander);
            }
        }
        // The output must be registered before commit. Its id is used to read the result back
        // after the session finishes.
        DataSetOutput resultSet = new DataSetOutput(sideFactnedoutDataSetX.getRowMeta());
        sideFactnedoutDataSetX.output(resultSet);
        try {
            logger.info(ResManager.loadKDString("【期末成本计算-副产品定额成本计算-algox】开始", "ActCalcAction_94", "macc-aca-algox", new Object[0]));
            long start = System.currentTimeMillis();
            // Block for at most 20 minutes. On failure the error is logged and rethrown, so no
            // cost records are updated.
            session.commit(20, TimeUnit.MINUTES);
            logger.info(String.format(ResManager.loadKDString("【期末成本计算-副产品定额成本计算--algox】结束，耗时：%s", "ActCalcAction_173",
                    "macc-aca-algox", new Object[0]), System.currentTimeMillis() - start));
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
        DataSet calcInDataSet = session.readDataSet(resultSet.getId());
        // An empty result skips the record update, but the side product ids are still returned.
        if (!calcInDataSet.isEmpty()) {
            if (StringUtils.isNotEmpty(args.getDebugColVal())) {
                AcaDataSetXLogUtil.logDataSet(calcInDataSet, args.getDebugColName(), args.getDebugColVal(), logUniqueKey + ":sideProductCostDeal-three：", msgHander);
            }
            Map<String, Object> paramResult = datainputFactory.buildCalcInCostParam(args, calcInDataSet);
            List<Map<String, Object>> calcParamList = (List<Map<String, Object>>) paramResult.get("calcParamList");
            //更新：更新副产品成本计算记录的成本信息
            this.calculatCostRecordCostUpdateService(calcParamList, 2);
        }
        return sideProductIds;
    }

    private Map<Long, Map<Long, AcaResultFinalResultVO>> getCalcCompResultMap(DataSet mainJoinSideCostobjectDs, Set<Long> calcCostObjectSet) {
        // The expected size is only a capacity hint. The map is keyed by main cost object, not by
        // calcCostObjectSet's contents.
        Map<Long, Map<Long, AcaResultFinalResultVO>> resultMap = Maps.newHashMapWithExpectedSize(calcCostObjectSet.size());
        for (Row row : mainJoinSideCostobjectDs) {
            Long mainCostObjectId = row.getLong("mainCostObjectId");
            Long costobjectId = row.getLong("costObjectId");
            // Rows are grouped by main cost object, and each group holds the main object and the
            // cost objects joined to it.
            Map<Long, AcaResultFinalResultVO> detailMap = resultMap.computeIfAbsent(mainCostObjectId, t -> Maps.newHashMapWithExpectedSize(10));
            BigDecimal proFinQty = BigDecimalUtil.getOrZero(row.getBigDecimal("proFinQty"));
            BigDecimal finAdjustQty = BigDecimalUtil.getOrZero(row.getBigDecimal("finAdjustQty"));
            AcaResultFinalResultVO resultVo = null;
            // A repeated row for the same cost object only adds its proFinQty. All other fields
            // keep the values from the first row seen.
            if (detailMap.containsKey(costobjectId)) {
                resultVo = detailMap.get(costobjectId);
                resultVo.setProFinQty(proFinQty.add(resultVo.getProFinQty()));
            } else {
                resultVo = new AcaResultFinalResultVO();
                detailMap.put(costobjectId, resultVo);
                resultVo.setCostcenterId(row.getLong("costcenter"));
                resultVo.setMatUnitPrecision(row.getInteger("matunitprecision"));
                resultVo.setProductType(row.getString("producttype"));
                resultVo.setProductgroupId(row.getLong("productgroup"));
                resultVo.setOutsource(row.getBoolean("isoutsource"));
                resultVo.setMatId(row.getLong("material"));
                resultVo.setMatVerId(row.getLong("matversion"));
                resultVo.setMatAuxId(row.getLong("auxpty"));
                resultVo.setCloseStatus(row.getBoolean("closestatus"));
                resultVo.setProPlanQty(BigDecimalUtil.getOrZero(row.getBigDecimal("proPlanQty")));
                resultVo.setProFinQty(proFinQty);
                resultVo.setFinAdjustQty(finAdjustQty);
                // pdEndCheckQty stays null when the row has none, so the close-status step below
                // can tell "absent" from an explicit value.
                BigDecimal pdEndCheckQty = row.getBigDecimal("pdEndCheckQty");
                if (pdEndCheckQty != null) {
                    resultVo.setPdEndCheckQty(pdEndCheckQty);
                }
                resultVo.setWeight(row.getBigDecimal("weight"));
                resultVo.setPdStartQty(BigDecimalUtil.getOrZero(row.getBigDecimal("pdStartQty")));
                resultVo.setStartAdjQty(BigDecimalUtil.getOrZero(row.getBigDecimal("startadjqty")));
                resultVo.setEndAdjQty(BigDecimalUtil.getOrZero(row.getBigDecimal("endadjqty")));
                resultVo.setPdSumQty(BigDecimalUtil.getOrZero(row.getBigDecimal("pdSumQty")));
                resultVo.setSumComQty(BigDecimalUtil.getOrZero(row.getBigDecimal("sumComQty")));
                resultVo.setYearSumInputQty(BigDecimalUtil.getOrZero(row.getBigDecimal("yearSumInputQty")));
                resultVo.setYearSumFinishQty(BigDecimalUtil.getOrZero(row.getBigDecimal("yearSumFinishQty")));
                resultVo.setKeycol(row.getLong("keycol"));
                if (args.isProfitCenterCalc()) {
                    // 获得利润中心
                    resultVo.setProfitCenterId(row.getLong("profitcenter"));
                }
            }
            Long factcostcenter = row.getLong("factedCostCenterId");
            // 成本中心产量
            if (!CadEmptyUtils.isEmpty(factcostcenter)) {
                if (resultVo.getCostcenterFinQtyMap() == null) {
                    resultVo.setCostcenterFinQtyMap(Maps.newHashMapWithExpectedSize(2));
                }
                BigDecimal csProFinQty = BigDecimal.ZERO;
                if (resultVo.getCostcenterFinQtyMap().containsKey(factcostcenter)) {
                    csProFinQty = resultVo.getCostcenterFinQtyMap().get(factcostcenter);
                }
                resultVo.getCostcenterFinQtyMap().put(factcostcenter, csProFinQty.add(proFinQty));
            }
        }
        // 加上调整的产量
        for (Map.Entry<Long, Map<Long, AcaResultFinalResultVO>> mainObjIdResultVoMap : resultMap.entrySet()) {
            Map<Long, AcaResultFinalResultVO> mainJoinSideResMap = mainObjIdResultVoMap.getValue();
            Long mainObjId = mainObjIdResultVoMap.getKey();
            AcaResultFinalResultVO mainResultVo = mainJoinSideResMap.get(mainObjId);
            // A group whose main cost object has no row of its own is left without adjustment or
            // close handling.
            if (mainResultVo == null) {
                continue;
            }
            // When the main object is closed, every object in its group gets a zero end-check
            // quantity if it had none.
            if (mainResultVo.getCloseStatus()) {
                for (Map.Entry<Long, AcaResultFinalResultVO> objIdResMap : mainJoinSideResMap.entrySet()) {
                    AcaResultFinalResultVO resultVo = objIdResMap.getValue();
                    if (resultVo.getPdEndCheckQty() == null) {
                        resultVo.setPdEndCheckQty(BigDecimal.ZERO);
                    }
                }
            }
            // The adjustment is added once, after all rows are summed, so duplicate rows do not
            // add it twice. Example: rows of 10 and 5 give 15, and with finAdjustQty 2 the result
            // is 17. Type "B" and zero quantities are left unchanged.
            for (Map.Entry<Long, AcaResultFinalResultVO> entry : mainJoinSideResMap.entrySet()) {
                // 产品类型不为 B 且产量非零时，才加上调整产量
                if (!"B".equals(entry.getValue().getProductType())
                        && entry.getValue().getProFinQty().compareTo(BigDecimal.ZERO) != 0) {
                    entry.getValue().setProFinQty(entry.getValue().getProFinQty().add(entry.getValue().getFinAdjustQty()));
                }
            }
        }
        return resultMap;
    }

}
