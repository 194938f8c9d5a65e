package kd.macc.aca.algox.costcalc.action;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.enums.ProcessCostModeEnum;

public abstract class ActCalcAction extends AbstractActCalcAction {

    protected static final Log logger = LogFactory.getLog(ActCalcAction.class);
    protected ActCostCalcDataInputFactory datainputFactory = null;

    //  计算单批工序成本对象数量
    private int processBatchSize;
    // 计算单批成本对象数量
    private int costobjBatsize;

    // 日志唯一标识
    protected String logUniqueKey;
    protected ActCostCalcArgs args;


    /**
     * 按集团/核算组织设置计算上下文后分批计算当前层级
     */
    private void actLevelGroupBatchCalc(int levelIndex, Set<Long> matIdSet, Set<Long> calcCostObjectSet,
                                        Map<String, String> proallocstdMap, Map<String, BigDecimal> costcenterStdValMap,int taskSeq,
                                        String inventoryMode,Set<String> secFields,int costobjBatsize){
        // The context is closed when the level finishes, including when an exception is thrown.
        try (AlgoContext context = Algo.newContext()) {
            if(args.isGroupCalc()){
                // 集团级
                if(GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(args.getGroupAccountType())){
                    QFilter filter = new QFilter("id", "in", calcCostObjectSet);
                    // 集团下按核算组织分组计算，每个核算组织一个成本核算账簿
                    Map<Long, List<Long>> orgCostobjectMap = new HashMap<>(10);
                    try(DataSet costobjectDs = QueryServiceHelper.queryDataSet("CalCadCostobject", "cad_costobject", "org,id costObjectId", filter.toArray(), null)){
                        while (costobjectDs.hasNext()){
                            Row row = costobjectDs.next();
                            // Cost objects are grouped by org so that each org's batch runs under
                            // that org's own cost account.
                            orgCostobjectMap.computeIfAbsent(row.getLong("org"), (org) -> new ArrayList<>(10))
                                    .add(row.getLong("costObjectId"));
                        }
                    }
                    // Used only in the log line.
                    int index = 1;
                    for (Map.Entry<Long, List<Long>> groupEntry : orgCostobjectMap.entrySet()) {
                        //当前核算组织的成本核算账簿
                        Long cropCostaccountId = ActCalcHelper.getCropAccountId(args,groupEntry.getKey());
                        //设置当前计算上下文
                        getContext().setCurrCropCostAccId(cropCostaccountId);
                        // The current account and org must be set before that org's batch runs.
                        // Each loop pass overwrites them.
                        getContext().setCurrCropOrgId(groupEntry.getKey());
                        logger.info("group calc {} level,index:{},orgid:{},costaccountId:{}",levelIndex,index++,groupEntry.getKey(),cropCostaccountId);
                        actLevelBatchCalc(levelIndex, matIdSet, new HashSet<>(groupEntry.getValue()), proallocstdMap,
                                costcenterStdValMap,taskSeq,inventoryMode,secFields,costobjBatsize);
                    }
                }else{
                    //核算组织级下取第一个子账簿及其组织
                    Map.Entry<Long, Long> groupEntry = args.getGroupSubCostaccountMap().entrySet().iterator().next();
                    // Only the first sub cost account and its org are used. An empty map makes
                    // next() throw NoSuchElementException.
                    getContext().setCurrCropCostAccId(groupEntry.getKey());
                    getContext().setCurrCropOrgId(groupEntry.getValue());
                    actLevelBatchCalc(levelIndex, matIdSet, calcCostObjectSet, proallocstdMap,
                            costcenterStdValMap,taskSeq,inventoryMode,secFields,costobjBatsize);
                }
            }else{
                // The non-group path always runs under the account and org from args.
                getContext().setCurrCropCostAccId(args.getCostAccountId());
                getContext().setCurrCropOrgId(args.getOrgId());
                // When process costing is on, process cost objects are calculated before the
                // ordinary batch.
                if(ProcessCostModeEnum.none.getValue()!=args.getProcessCostMode()){
                    Set<Long> pcCostobjectIds = datainputFactory.getPcCostobjectIds(calcCostObjectSet);
                    if(!pcCostobjectIds.isEmpty()){
                        // This changes the caller's set. Process cost objects leave it here, and
                        // only those reported back in needPoCalcCostObjectIds are added again, so
                        // the set ends up as the original minus the process objects plus the
                        // returned ones.
                        calcCostObjectSet.removeAll(pcCostobjectIds);
                        // Shared by every process batch, so it collects the results of all batches
                        // before they are added back.
                        List<Long> needPoCalcCostObjectIds = new ArrayList<>();
                        actLevelBatchProcessCalc(levelIndex,matIdSet,pcCostobjectIds,proallocstdMap,
                                costcenterStdValMap,taskSeq,inventoryMode,secFields,needPoCalcCostObjectIds);
                        //工序计算后仍需按成本对象计算的，加回本层计算
                        calcCostObjectSet.addAll(needPoCalcCostObjectIds);
                    }
                }
                // This runs whether or not any process cost objects were found.
                actLevelBatchCalc(levelIndex, matIdSet, calcCostObjectSet, proallocstdMap,
                        costcenterStdValMap,taskSeq,inventoryMode,secFields,costobjBatsize);
            }
        }
    }



    private void actLevelBatchCalc(int levelIndex, Set<Long> matIdSet, Set<Long> calcCostObjectSet,
                                   Map<String, String> proallocstdMap, Map<String, BigDecimal> costcenterStdValMap,int taskSeq,
                                   String inventoryMode,Set<String> secFields,int costobjBatsize){

        LogUtils.logInfo(args.getGetLogUniqueKey(),logger, String.format(ResManager.loadKDString("index-%1$s层计算开始，成本对象数量：%2$s",
                "ActCalcAction_261", "macc-aca-algox",  new Object[0]),levelIndex,calcCostObjectSet.size()));
        // 超过单批数量时分批计算
        if(calcCostObjectSet.size() > costobjBatsize){
            // Partition cuts the list into consecutive slices, and the last slice may be shorter.
            // For example, 2500 objects with a batch size of 1000 give 1000, 1000 and 500. The
            // batch size must be positive, or Guava throws IllegalArgumentException.
            List<List<Long>> splitLists = Lists.partition(new ArrayList<>(calcCostObjectSet), costobjBatsize);
            LogUtils.logInfo(args.getGetLogUniqueKey(),logger, String.format(ResManager.loadKDString("index-%1$s层计算开始，共%2$s个成本对象数量，每批%3$s个，共%4$s批。",
                    "ActCalcAction_275", "macc-aca-algox",  new Object[0]),levelIndex,calcCostObjectSet.size(),costobjBatsize,splitLists.size()));
            for (List<Long> list : splitLists) {
                // Each slice is copied into a set because actLevelCalc takes a Set.
                actLevelCalc(levelIndex, matIdSet, new HashSet<>(list), proallocstdMap,
                        costcenterStdValMap,taskSeq,inventoryMode,secFields);
            }
        }else{
            actLevelCalc(levelIndex, matIdSet, calcCostObjectSet, proallocstdMap,
                    costcenterStdValMap,taskSeq,inventoryMode,secFields);
        }
    }

    /**
     * 是否存在自定义产品分配标准
     */
    private boolean isHasCustomProdAllocStd(Map<String, String> proallocstdMap){
        for (String value : proallocstdMap.values()) {
            // The driver type is the text before the first "@". A value with no "@" is compared as
            // a whole, and an empty map gives false.
            String[] costdriverVals = value.split("@");
            //6 是自定义
            if("6".equals(costdriverVals[0])){
                return true;
            }
        }
        return false;
    }

    /**
     * Batches process cost objects by processBatchSize instead of costobjBatsize.
     */
    protected void actLevelBatchProcessCalc(int levelIndex, Set<Long> matIdSet, Set<Long> calcCostObjectSet,
                                   Map<String, String> proallocstdMap, Map<String, BigDecimal> costcenterStdValMap,int taskSeq,
                                   String inventoryMode,Set<String> secFields,List<Long> needPoCalcCostObjectIds){

        LogUtils.logInfo(args.getGetLogUniqueKey(),logger, String.format(ResManager.loadKDString("index-%1$s层计算开始，工序成本对象数量：%2$s",
                "ActCalcAction_282", "macc-aca-algox",  new Object[0]),levelIndex,calcCostObjectSet.size()));
        // 超过工序单批数量时分批计算
        if(calcCostObjectSet.size() > processBatchSize){
            // Same slicing as the cost object batches, but sized by processBatchSize. For example,
            // 450 objects with a batch size of 200 give 200, 200 and 50.
            List<List<Long>> splitLists = Lists.partition(new ArrayList<>(calcCostObjectSet), processBatchSize);
            LogUtils.logInfo(args.getGetLogUniqueKey(),logger, String.format(ResManager.loadKDString("index-%1$s层计算开始，共%2$s个工序成本对象数量，每批%3$s个，共%4$s批。",
                    "ActCalcAction_283", "macc-aca-algox",  new Object[0]),levelIndex,calcCostObjectSet.size(),processBatchSize,splitLists.size()));
            for (List<Long> list : splitLists) {
                actLevelProcessCalc(levelIndex, matIdSet, new HashSet<>(list), proallocstdMap,
                        costcenterStdValMap,taskSeq,inventoryMode,secFields,needPoCalcCostObjectIds);
            }
        }else{
            actLevelProcessCalc(levelIndex, matIdSet, calcCostObjectSet, proallocstdMap,
                    costcenterStdValMap,taskSeq,inventoryMode,secFields,needPoCalcCostObjectIds);
        }
    }

    /**
     * 工序级计算
     * @param needPoCalcCostObjectIds  输出：仍需按成本对象计算的成本对象
     */
    protected abstract void actLevelProcessCalc(int levelIndex, Set<Long> matIdSet, Set<Long> calcCostObjectSet,
                                       Map<String, String> proallocstdMap, Map<String, BigDecimal> costcenterStdValMap,int taskSeq,
                                       String inventoryMode,Set<String> secFields, List<Long> needPoCalcCostObjectIds);

    //获取计算需要的数据Map
    protected Map<Long, Map<Long, AcaResultFinalResultVO>> getCostobjectResultVO(DataSet mainJoinSideCostobjectDs,
                                                                                 Set<Long> calcCostObjectSet,Set<Long> calcMainJoinSideCostObjectSet,
                                                                                 Set<Long> nestCalcResultIds,DebugInfoMsgHandler msgHander,int levelIndex){
        // Builds each source data set, then joins them onto the main data set in a fixed order.
        // Planned output, completion, stock check and close status are filtered by the main and
        // side set, while prior results and adjustments are filtered only by calcCostObjectSet.
        LogUtils.logInfo(logUniqueKey, logger, String.format(ResManager.loadKDString("index%s【计划产量归集单】开始",
                "ActCalcAction_174", "macc-aca-algox",  new Object[0]),levelIndex));
        // The timer is reset before each stage, so each log line shows that stage's time in
        // milliseconds.
        long start = System.currentTimeMillis();
        //计划产量归集单
        DataSet plannedDataSet = datainputFactory.buildPlannedoutputDataSet(args,calcMainJoinSideCostObjectSet);
        LogUtils.logInfo(logUniqueKey,logger,String.format(ResManager.loadKDString("index%1$s【计划产量归集单】结束%2$s",
                "ActCalcAction_175", "macc-aca-algox",  new Object[0]),levelIndex,(System.currentTimeMillis()-start)));
        // Debug rows are logged only when a debug column value is set.
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(plannedDataSet,args.getDebugColName(),args.getDebugColVal(),String.format(ResManager.loadKDString("%1$s:index:%2$s:计划产量归集数据：",
                    "ActCalcAction_176", "macc-aca-algox",  new Object[0]),logUniqueKey,levelIndex),msgHander);
        }

        LogUtils.logInfo(logUniqueKey,logger,String.format(ResManager.loadKDString("index%s【完工入库归集单】开始",
                "ActCalcAction_177", "macc-aca-algox",  new Object[0]),levelIndex));
        start = System.currentTimeMillis();
        //完工入库归集单
        DataSet factnedDataSet = datainputFactory.buildFactnedoutputByQtyDataSet(args,calcMainJoinSideCostObjectSet);
        LogUtils.logInfo(logUniqueKey,logger,String.format(ResManager.loadKDString("index%1$s【完工入库归集单】结束%2$s",
                "ActCalcAction_178", "macc-aca-algox",  new Object[0]),levelIndex,(System.currentTimeMillis()-start)));
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(factnedDataSet,args.getDebugColName(),args.getDebugColVal(),String.format(ResManager.loadKDString("%1$s:index:%2$s:完工入库归集数据：",
                    "ActCalcAction_179", "macc-aca-algox",  new Object[0]),logUniqueKey,levelIndex),msgHander);
        }

        LogUtils.logInfo(logUniqueKey,logger,String.format(ResManager.loadKDString("index%s“上期计算结果单-最终结果项”开始",
                "ActCalcAction_186", "macc-aca-algox",  new Object[0]),levelIndex));
        start = System.currentTimeMillis();
        //上期计算结果单-最终结果项
        DataSet preFinalDataSet = datainputFactory.buildFinalPreCalcResultDataSet(args,calcCostObjectSet,nestCalcResultIds);
        LogUtils.logInfo(logUniqueKey,logger,String.format(ResManager.loadKDString("index%1$s“上期计算结果单-最终结果项”结束%2$s",
                "ActCalcAction_187", "macc-aca-algox",  new Object[0]),levelIndex,(System.currentTimeMillis()-start)));

        //期初产品调整值
        DataSet adjDataSet = datainputFactory.buildAdjustDataSet(args,calcCostObjectSet);
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(adjDataSet,args.getDebugColName(),args.getDebugColVal(),String.format(ResManager.loadKDString("%1$s:index:%2$s:期初产品项数据：",
                    "ActCalcAction_188", "macc-aca-algox",  new Object[0]),logUniqueKey,levelIndex),msgHander);
        }

        //期末在产品盘点调整值
        DataSet wipCostCheckAdjDs = datainputFactory.buildWipCostCheckDataDs(args,calcMainJoinSideCostObjectSet);
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(wipCostCheckAdjDs,args.getDebugColName(),args.getDebugColVal(),String.format(ResManager.loadKDString("%1$s:index:%2$s:期末在产品盘点数据：",
                    "ActCalcAction_242", "macc-aca-algox",  new Object[0]),logUniqueKey,levelIndex),msgHander);
        }

        // Each join selects the left side's current field names and then appends new ones, so
        // fields build up from join to join. A left join keeps cost objects that have no match and
        // leaves the appended fields null.
        mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(plannedDataSet)
                .on("costObjectId","costObjectId")
                .select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[]{"proPlanQty"})
                .finish();

        // The key on the right side is spelled "costobjectId" in this data set, unlike the other
        // joins.
        mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(preFinalDataSet)
                .on("costObjectId", "costobjectId")
                .select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[]{"pdStartQty", "pdStartAmt",
                "pdSumQty", "pdSumAmt" ,"sumComQty","sumComAmt",
                "yearSumInputQty","yearSumInputAmt","yearSumFinishQty",
                "yearSumFinishAmt"})
                .finish();

        mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(adjDataSet)
                .on("costObjectId","costObjectId")
                .select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[]{"startadjqty","endadjqty"})
                .finish();

        // 期末盘点
        mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(wipCostCheckAdjDs).on("costObjectId", "costObjectId")
                .select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[]{"pdEndCheckQty", "finAdjustQty"}).finish();

        // 完工
        DataSet factnedCostobjectDs = factnedDataSet.groupBy(new String[]{"factedCostCenterId","costObjectId"}).sum("proFinQty").finish();

        // Completions are grouped by cost center and cost object. A cost object completed in two
        // cost centers therefore matches two rows, and the left join gives it two rows here.
        mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(factnedCostobjectDs).on("costObjectId", "costObjectId")
                .select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[]{"factedCostCenterId", "proFinQty"}).finish();

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(mainJoinSideCostobjectDs,args.getDebugColName(),args.getDebugColVal(),String.format(ResManager.loadKDString("%1$s:index:%2$s:期末在产品盘点数据：",
                    "ActCalcAction_242", "macc-aca-algox",  new Object[0]),logUniqueKey,levelIndex),msgHander);
        }

        // 关闭状态
        DataSet closeStatusDs = datainputFactory.buildCloseStatus(args, calcMainJoinSideCostObjectSet);
        mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(closeStatusDs).on("costObjectId", "costObjectId")
                .select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[]{"closestatus"}).finish();

        Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap = getCalcCompResultMap(mainJoinSideCostobjectDs, calcCostObjectSet);

        printDebugCostObjectInfo(args,calcCostobjectFinalResultMap,msgHander);

        return calcCostobjectFinalResultMap;
    }

}
