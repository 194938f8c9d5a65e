package kd.macc.aca.algox.costcalc.action;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.costcalc.function.ActCalcAdjustDataDealFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcFactUnitPriceFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcJoinSideAllocFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcResultSaveFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcSubItemElementFunction;
import kd.macc.aca.algox.costcalc.function.ActCarryForwardCalcFunction;
import kd.macc.aca.algox.costcalc.function.ActCarryNoMainDetailCalcFunction;
import kd.macc.aca.algox.costcalc.function.ActInCalcFunction;
import kd.macc.aca.algox.costcalc.function.ActInCostCalcFunction;
import kd.macc.aca.algox.costcalc.function.ActNegaunitpriceDealFunction;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class ActCalcAction extends AbstractActCalcAction {

    protected static final Log logger = LogFactory.getLog(ActCalcAction.class);

    protected ActTaskRecorder taskRecorder;

    protected ActCostCalcDataInputFactory datainputFactory = null;

    protected String logUniqueKey;

    protected ActCostCalcArgs args;

    protected Map<String, String> proJoinStdMap = null;


    /**
     * Calculates one cost-object level (index i) in three stages. It first builds the inputs, then
     * chains the AlgoX pipeline in one session, then commits that session and hands the result
     * data sets to calcAfterDeal. An empty or null calcCostObjectSet returns at once, so no
     * session is created.
     */
    private void actLevelCalc(int i, final Set<Long> matIdSet, final Set<Long> calcCostObjectSet,
                              final Map<String, String> proallocstdMap,
                              final Map<String, BigDecimal> costcenterStdValMap,
                              final int taskSeq, final String inventoryMode, final Set<String> secFields) {
        if (CollectionUtils.isEmpty(calcCostObjectSet)) {
            return;
        }
        final DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(taskRecorder.getTaskRecord().getId(), taskSeq);

        final ActCostCalcArgsVo calcArgsVo = getActCostCalcArgsVo(msgHander);
        // main, joint and side product cost objects belonging to the cost objects being calculated
        DataSet mainJoinSideCostobjectDs = datainputFactory.getMainJoinSideCostobjDsFromMainId(args, calcCostObjectSet,
                new String[]{"C","A","B"});

        Set<Long> calcMainJoinSideCostObjectSet = datainputFactory.getLongIdSetFromDs(mainJoinSideCostobjectDs,
                "costObjectId",true);

        // more cost objects than requested means joint/side products are included
        boolean isContainsJoinSide = false;
        // Equal sizes mean no extra ids came back. In that case the join/side previous-detail
        // merge further down is skipped.
        if(calcCostObjectSet.size() < calcMainJoinSideCostObjectSet.size() ){
            isContainsJoinSide = true;
        }

        // a cost center id of 0 means all cost centers
        DataSet mainJoinCostobjectCopyDs = null;
        Set<Long> assemblyCostCenterSet = args.getAssemblyCostCenterSet();
        // An empty set leaves mainJoinCostobjectCopyDs null, and that null is what
        // unionAddAssemblyCostDs receives.
        if (!assemblyCostCenterSet.isEmpty()) {
            if (assemblyCostCenterSet.contains(0L)) {
                // copy() is taken so that mainJoinSideCostobjectDs stays readable for the BOM
                // filter and for getCostobjectResultVO. Only producttype C and A rows are kept; B
                // rows are dropped.
                mainJoinCostobjectCopyDs = mainJoinSideCostobjectDs.copy().filter("producttype in('C','A')");
            } else {
                StringBuilder sb = new StringBuilder();
                for (Long costcenter : assemblyCostCenterSet) {
                    sb.append(costcenter).append(",");
                }
                // The loop leaves a trailing comma, which substring strips. For example {101, 205}
                // gives "101,205," and then "in(101,205)". The set is non-empty here, so the
                // string always has at least one id and one comma.
                mainJoinCostobjectCopyDs = mainJoinSideCostobjectDs.copy()
                        .filter("mainCostCenterId in(" + sb.toString().substring(0, sb.length() - 1) + ") and producttype in('C','A')");
            }
        }
        DataSet bomMainJoinCostObjectDs = null;
        Set<Long> bomCostCenterSet = args.getBomCostCenterSet();
        // Same rules as the assembly filter. An empty set leaves bomMainJoinCostObjectDs null for
        // unionAddBomCostDs.
        if(!bomCostCenterSet.isEmpty()) {
            if (bomCostCenterSet.contains(0L)) {
                bomMainJoinCostObjectDs = mainJoinSideCostobjectDs.copy().filter("producttype in('C','A')");
            } else {
                StringBuilder sb = new StringBuilder();
                for (Long costcenter : bomCostCenterSet) {
                    sb.append(costcenter).append(",");
                }
                bomMainJoinCostObjectDs = mainJoinSideCostobjectDs.copy()
                        .filter("mainCostCenterId in(" + sb.substring(0, sb.length() - 1) + ") and producttype in('C','A')");
            }
        }

        // Filled by buildNestCalcResultIds and read later by ActCalcResultSaveFunction. It must be
        // created before that call.
        Set<Long> crossPeriodResultCbIds = new HashSet<>(10);
        // These result ids feed both the previous-period detail rows and the join/side
        // previous-period detail rows.
        Set<Long> nestCalcResultIds = datainputFactory.buildNestCalcResultIds(args, calcCostObjectSet, crossPeriodResultCbIds);
        Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap = getCostobjectResultVO(
                mainJoinSideCostobjectDs,
                calcCostObjectSet, calcMainJoinSideCostObjectSet, nestCalcResultIds, msgHander, i);
        DataSet factnedDataSet = datainputFactory
                .buildFactnedoutputDataSet(args, calcMainJoinSideCostObjectSet, secFields);

        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%s\u3010\u6750\u6599\u8017\u7528\u5206\u914d\u3011\u5f00\u59cb",
                        "ActCalcAction_180",
                        "macc-aca-algox", new Object[0]), i));
        // start is reused for each input step, so every "end" log shows the elapsed milliseconds
        // of that one step.
        long start = System.currentTimeMillis();
        OrmInput matAllocDataSet = datainputFactory
                .buildMaterialAllocDataSet(args, calcCostObjectSet);
        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%1$s\u201c\u6750\u6599\u8017\u7528\u5206\u914d\u201d\u7ed3\u675f%2$s",
                        "ActCalcAction_181",
                        "macc-aca-algox", new Object[0]), i, System.currentTimeMillis() - start));
        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%s\u201c\u5236\u9020\u8d39\u7528\u5206\u914d\u201d\u5f00\u59cb",
                        "ActCalcAction_183", "macc-aca-algox", new Object[0]), i));
        start = System.currentTimeMillis();
        OrmInput mfgAllocDataSet = datainputFactory.buildMfgFeeAllocDataSet(args, calcCostObjectSet);
        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%1$s\u201c\u5236\u9020\u8d39\u7528\u5206\u914d\u201d\u7ed3\u675f%2$s",
                        "ActCalcAction_184",
                        "macc-aca-algox", new Object[0]), i, System.currentTimeMillis() - start));
        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%s\u201c\u4e0a\u671f\u8ba1\u7b97\u7ed3\u679c\u5355-\u660e\u7ec6\u9879\u201d\u5f00\u59cb",
                        "ActCalcAction_189", "macc-aca-algox", new Object[0]), i));
        start = System.currentTimeMillis();
        DataSet preDetailDataSet = datainputFactory
                .buildDetailPreCalcResultDataSet(args, calcCostObjectSet, nestCalcResultIds);
        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%1$s\u3010\u4e0a\u671f\u8ba1\u7b97\u7ed3\u679c\u5355-\u660e\u7ec6\u9879\u3011\u7ed3\u675f%2$s", "ActCalcAction_190",
                        "macc-aca-algox", new Object[0]), i, System.currentTimeMillis() - start));
        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%s\u3010\u83b7\u53d6\u8c03\u6574\u5355\u6570\u636e-\u660e\u7ec6\u9879\u3011\u5f00\u59cb",
                        "ActCalcAction_191", "macc-aca-algox", new Object[0]), i));
        start = System.currentTimeMillis();
        OrmInput adjustDataSet = datainputFactory
                .buildAdjustCalcResultDataSet(args, calcCostObjectSet);
        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%1$s\u3010\u83b7\u53d6\u8c03\u6574\u5355\u6570\u636e-\u660e\u7ec6\u9879\u3011\u7ed3\u675f%2$s", "ActCalcAction_192",
                        "macc-aca-algox", new Object[0]), i, System.currentTimeMillis() - start));

        LogUtils.logInfo(logUniqueKey, logger, String.format(ResManager.loadKDString(
                "index%s\u3010\u83b7\u53d6\u5728\u4ea7\u54c1\u6210\u672c\u5f55\u5165-\u660e\u7ec6\u9879\u3011\u5f00\u59cb", "ActCalcAction_269", "macc-aca-algox", new Object[0]), i));
        start = System.currentTimeMillis();
        OrmInput wipEntryDataSet = datainputFactory.buildWipInDataSet(args, calcCostObjectSet);
        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%1$s\u3010\u83b7\u53d6\u5728\u4ea7\u54c1\u6210\u672c\u5f55\u5165-\u660e\u7ec6\u9879\u3011\u7ed3\u675f%2$s", "ActCalcAction_270",
                        "macc-aca-algox", new Object[0]), i, System.currentTimeMillis() - start));

        // Debug logging runs only when a debug column value is set. The logDataSetX calls return a
        // data set that is assigned back, so the logging step stays inside the pipeline.
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(preDetailDataSet, args.getDebugColName(), args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u671f\u521d\u660e\u7ec6\u9879\u6570\u636e\uff1a",
                            "ActCalcAction_193", "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }

        // collected from the completion data: side products, product groups, grade groups and main/joint entries
        Set<Long> sideProductIds = Sets.newHashSetWithExpectedSize(20);
        Set<Long> productGroupIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> gradeGroupIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> factnedMainJoinEntryIds = Sets.newHashSetWithExpectedSize(16);
        // factnedDataSet is read again later for the completion join and for grade processing. A
        // copy is therefore handed to getFactProductInfo.
        DataSet tmpFactnedDataSet = factnedDataSet.copy();
        getFactProductInfo(args, tmpFactnedDataSet, sideProductIds, productGroupIds,
                gradeGroupIds, factnedMainJoinEntryIds, i);

        Map<String, BigDecimal> equivalentMap = datainputFactory.getEquivalentMap(args, calcCostObjectSet, i, msgHander);

        Map<String, BigDecimal[]> weightMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> allocTypeMap = Maps.newHashMapWithExpectedSize(16);
        // With no product groups, weightMap and allocTypeMap stay empty but non-null for the
        // reduce functions.
        if (!productGroupIds.isEmpty()) {
            datainputFactory.buildMainJoinGroupMap(args, productGroupIds, weightMap, allocTypeMap);
        }

        Map<String, List<ProextraPriceVo>> proextraPriceMap = null;
        // proextraPriceMap is never null. With no side products it is an empty map, so the
        // downstream functions always receive a map.
        if (!sideProductIds.isEmpty()) {
            proextraPriceMap = datainputFactory.buildProextraPriceDataSet(args, getContext().getCurrCropCostAccId(), sideProductIds);
        } else {
            proextraPriceMap = Maps.newHashMapWithExpectedSize(1);
        }
        Map<String, BigDecimal> inProdAllocStdValMap = null;
        // inProdAllocStdValMap stays null unless a custom allocation standard is configured. When
        // it is built, putAll lets costcenterStdValMap entries overwrite values with the same key.
        if (isHasCustomProdAllocStd(proallocstdMap)) {
            inProdAllocStdValMap = datainputFactory.buildInProdAllocStdVal(args, calcCostObjectSet, false);
            inProdAllocStdValMap.putAll(costcenterStdValMap);
        }

        // Everything built on this session is only declared here. Nothing runs until
        // session.commit, and every output must be registered before that commit.
        final JobSession session = AlgoX.createSession("ActCalc-levelCalc");
        DataSetX preDetailDataSetX = session.fromInput(new DataSetInput(preDetailDataSet));

        DataSetX matAllocDataSetX;
        DataSetX mfgAllocDataSetX;
        matAllocDataSetX = session.fromInput(matAllocDataSet);

        mfgAllocDataSetX = getMfgAllocDataSetX(args, calcCostObjectSet, session, mfgAllocDataSet,
                calcMainJoinSideCostObjectSet,
                calcCostobjectFinalResultMap, datainputFactory);
        // A null result means there are no side-only allocations, and the mfg allocation rows are
        // used unchanged.
        DataSet sideAllocDs = datainputFactory.buildOnlySideFactAllocDs(calcCostobjectFinalResultMap);
        if (sideAllocDs != null) {
            DataSetX sideAllocDsX = session.fromInput(new DataSetInput(sideAllocDs));
            mfgAllocDataSetX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(mfgAllocDataSetX, sideAllocDsX);
        }

        DataSetX detailDataSetX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(matAllocDataSetX, mfgAllocDataSetX);
        // These columns exist in the previous-period detail rows. They are added with zero values
        // so the allocation rows have the same columns before the union and sum.
        detailDataSetX = detailDataSetX.addFields(
                new Field[]{new Field("pdStartQty", DataType.BigDecimalType),
                        new Field("pdStartAmt", DataType.BigDecimalType), new Field("pdSumQty", DataType.BigDecimalType),
                        new Field("pdSumAmt", DataType.BigDecimalType),
                        new Field("sumComQty", DataType.BigDecimalType), new Field("sumComAmt", DataType.BigDecimalType),
                        new Field("finQty", DataType.BigDecimalType), new Field("finAmt", DataType.BigDecimalType),
                        new Field("inQty", DataType.BigDecimalType), new Field("inAmt", DataType.BigDecimalType),
                        new Field("yearSumInputQty", DataType.BigDecimalType),
                        new Field("yearSumInputAmt", DataType.BigDecimalType),
                        new Field("yearSumFinishQty", DataType.BigDecimalType),
                        new Field("yearSumFinishAmt", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO});

        detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, preDetailDataSetX);
        // merge current allocations with the previous period's detail rows
        detailDataSetX = detailDataSetX.groupBy(matAllocDataSetGroupByFields).sum("qty").sum("amount")
                .sum("finQty").sum("finAmt").sum("inQty").sum("inAmt").sum("pdStartQty").sum("pdStartAmt")
                .sum("pdSumQty").sum("pdSumAmt").sum("sumComQty").sum("sumComAmt")
                .sum("yearSumInputQty").sum("yearSumInputAmt").sum("yearSumFinishQty").sum("yearSumFinishAmt");

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
                    args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u8d39\u7528\u6570\u636edataSetX\uff1a", "ActCalcAction_203",
                            "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }
        DataSetX adjustDataSetX = session.fromInput(adjustDataSet);
        DataSetX wipEntryDataSetX = session.fromInput(wipEntryDataSet);
        adjustDataSetX = adjustDataSetX.map(new ActCalcAdjustDataDealFunction());
        wipEntryDataSetX = wipEntryDataSetX.map(new ActCalcAdjustDataDealFunction());

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            adjustDataSetX = AcaDataSetXLogUtil.logDataSetX(adjustDataSetX, args.getDebugColName(),
                    args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u6210\u672c\u8c03\u6574\u5355dataSetX\uff1a", "ActCalcAction_204",
                            "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }

        // The adjustment columns are zero-filled before the union with the adjustment rows, so the
        // summed totals are unchanged for rows that carry no adjustment.
        detailDataSetX = detailDataSetX.addFields(new Field[]{new Field("startadjqty",
                        DataType.BigDecimalType), new Field("startadjamt", DataType.BigDecimalType),
                        new Field("endadjqty", DataType.BigDecimalType), new Field("endadjamt", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
        detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, adjustDataSetX);
        // These two columns default to null, not zero, before the union with the WIP entry rows.
        detailDataSetX = detailDataSetX.addFields(new Field[]{new Field("inSubAdjQty",
                        DataType.BigDecimalType), new Field("inSubAdjAmt", DataType.BigDecimalType)},
                new Object[]{null, null});
        detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, wipEntryDataSetX);

        // merge in the adjustment and WIP entry rows
        detailDataSetX = detailDataSetX.groupBy(matAllocDataSetGroupByFields).sum("qty").sum("amount")
                .sum("finQty").sum("finAmt").sum("inQty").sum("inAmt").sum("pdStartQty").sum("pdStartAmt")
                .sum("pdSumQty").sum("pdSumAmt").sum("sumComQty").sum("sumComAmt")
                .sum("yearSumInputQty").sum("yearSumInputAmt").sum("yearSumFinishQty").sum("yearSumFinishAmt")
                .sum("startadjqty").sum("startadjamt").sum("endadjqty").sum("endadjamt")
                .sum("inSubAdjQty").sum("inSubAdjAmt");

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
                    args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u8ba1\u7b97\u524d\u5408\u5e76\u6295\u5165\u6570\u636edataSetX\uff1a",
                            "ActCalcAction_272", "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }

        // The assembly and BOM cost rows are merged before the group ratio step, so that step and
        // the carry-forward see them. A null copy data set is passed through unchanged by these
        // helpers only if they handle null; the empty-set case above produces one.
        detailDataSetX = unionAddAssemblyCostDs(args, datainputFactory, mainJoinCostobjectCopyDs, session, detailDataSetX, i, msgHander);
        detailDataSetX = unionAddBomCostDs(args, datainputFactory, bomMainJoinCostObjectDs, session, detailDataSetX, i, msgHander);
        // Group ratios are applied after every input source has been merged and before the
        // carry-forward grouping.
        detailDataSetX = groupCalcRadioCalc(this.args, this.datainputFactory, calcCostObjectSet,
                getContext().getCurrCropOrgId(), getContext().getCurrCropCostAccId(), session, detailDataSetX);
        DataSetX costObjectHasDetailDataSetX = null;
        if(i == 1){ // only the first level records which cost objects have detail rows
            costObjectHasDetailDataSetX = detailDataSetX.distinct(new String[]{"costObjectId"});
        }

        // Carry-forward works on each (costCenterId, costObjectId) group as a whole, so all
        // sources for a cost object must already be merged at this point.
        detailDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "costObjectId"})
                .reduceGroup(new ActCarryForwardCalcFunction(calcArgsVo, calcCostobjectFinalResultMap));

        // An empty inventoryMode adds no inventValue column at all. Group calculation adds a zero
        // inventValue instead of reading inventory allocations.
        if (!StringUtils.isEmpty(inventoryMode)) {
            if (this.args.isGroupCalc()) {
                detailDataSetX = detailDataSetX.addFields(
                        new Field[]{new Field("inventValue", DataType.BigDecimalType)},
                        new Object[]{BigDecimal.ZERO});
            } else {
                OrmInput inventoryAllocDataSet = this.datainputFactory.buildInventoryAllocData(args, calcCostObjectSet);
                DataSetX inventoryAllocDataSetX = session.fromInput(inventoryAllocDataSet);
                // Inventory values are summed per (costCenterId, costObjectId, matId, auxpty)
                // first, so the left join adds at most one match per detail row. Rows without a
                // match are kept.
                inventoryAllocDataSetX = inventoryAllocDataSetX.groupBy(
                        new String[]{"costCenterId", "costObjectId", "matId", "auxpty"}).sum("inventValue");
                detailDataSetX = detailDataSetX.leftJoin(inventoryAllocDataSetX)
                        .on("costCenterId", "costCenterId").on("costObjectId", "costObjectId")
                        .on("subMatId", "matId").on("subMatAuxId", "auxpty").select(
                                detailDataSetX.getRowMeta().getFieldNames(),
                                new String[]{"inventValue"});
            }
        }

        // These columns are added with defaults (0 and zero) so that the in-cost, join/side and
        // save steps can fill them. The groupings by mainCostObjectId below also depend on this
        // column existing.
        detailDataSetX = detailDataSetX.addFields(
                new Field[]{new Field("mainCostObjectId", DataType.LongType),
                        new Field("calcAmt", DataType.BigDecimalType)},
                new Object[]{0L, BigDecimal.ZERO});

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
                    args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u6210\u672c\u5bf9\u8c61\u5165\u5e93\u6210\u672c\u8ba1\u7b97\u524ddataSetX\uff1a",
                            "ActCalcAction_273", "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }
        detailDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "costObjectId"})
                .reduceGroup(new ActInCostCalcFunction(calcArgsVo, proallocstdMap, inProdAllocStdValMap,
                        equivalentMap, calcCostobjectFinalResultMap, allocTypeMap, weightMap, inventoryMode,
                        this.getContext().isWipcostinBindCustom(), this.getContext().getWipcostinAlloc(),
                        this.getContext().isWipcostinExistOrg()));

        // Negative unit price handling runs only when the flag is set. Otherwise rows go straight
        // on to join/side allocation.
        if (this.args.isNegaunitpricedeal()) {
            detailDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "costObjectId"})
                    .reduceGroup(new ActNegaunitpriceDealFunction(calcArgsVo, calcCostobjectFinalResultMap, proextraPriceMap));
        }

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
                    args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u6210\u672c\u5bf9\u8c61\u5165\u5e93\u6210\u672c\u8ba1\u7b97\u540edataSetX\uff1a", "ActCalcAction_244",
                            "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }

        detailDataSetX = detailDataSetX.addFields(new Field[]{new Field("finTempQty", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO});

        Map<String, BigDecimal> joinProdAllocStdValMap = null;
        // joinProdAllocStdValMap stays null when proJoinStdMap is empty.
        // ActCalcJoinSideAllocFunction then receives null for both.
        if (!CadEmptyUtils.isEmpty(proJoinStdMap)) {
            joinProdAllocStdValMap = datainputFactory.buildInProdAllocStdVal(args, calcMainJoinSideCostObjectSet, true);
        }
        detailDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "costObjectId"})
                .reduceGroup(new ActCalcJoinSideAllocFunction(calcArgsVo,  proextraPriceMap,
                        calcCostobjectFinalResultMap, allocTypeMap, weightMap, proJoinStdMap, joinProdAllocStdValMap));
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
                    args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u6210\u672c\u5bf9\u8c61\u4e3b\u8054\u526f\u5206\u644a\u540edataSetX\uff1a", "ActCalcAction_245",
                            "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }

        if (isContainsJoinSide) {
            DataSet joinSidePreDetailDataSet = datainputFactory.buildJoinSideDetailPreCalcResultDataSet(args, calcCostObjectSet, nestCalcResultIds);
            // An empty previous-period data set for join/side products skips both the merge and
            // the regrouping by main cost object.
            if (!joinSidePreDetailDataSet.isEmpty()) {
                DataSetX joinSidePreDetailDataSetX = session.fromInput(new DataSetInput(joinSidePreDetailDataSet));
                detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, joinSidePreDetailDataSetX);

                // The grouping uses matMainAllocDataSetGroupByFields rather than
                // matAllocDataSetGroupByFields, and this sum list includes calcAmt.
                detailDataSetX = detailDataSetX.groupBy(matMainAllocDataSetGroupByFields).sum("qty").sum("amount")
                        .sum("finQty").sum("finAmt").sum("inQty").sum("inAmt").sum("pdStartQty").sum("pdStartAmt")
                        .sum("pdSumQty").sum("pdSumAmt").sum("sumComQty").sum("sumComAmt")
                        .sum("yearSumInputQty").sum("yearSumInputAmt").sum("yearSumFinishQty").sum("yearSumFinishAmt")
                        .sum("startadjqty").sum("startadjamt").sum("endadjqty").sum("endadjamt")
                        .sum("calcAmt");
                if (StringUtils.isNotEmpty(args.getDebugColVal())) {
                    detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
                            args.getDebugColVal(),
                            String.format(ResManager.loadKDString("%1$s:index:%2$s:\u6210\u672c\u5bf9\u8c61\u5408\u5e76\u8054\u526f\u5b8c\u5de5\u7d2f\u8ba1\u7684\u6570\u636edataSetX1\uff1a",
                                    "ActCalcAction_246", "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
                }
                // Rows are regrouped by main cost object, so each main product is processed
                // together with its joint and side products.
                detailDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "mainCostObjectId"})
                        .reduceGroup(new ActCarryNoMainDetailCalcFunction(calcCostobjectFinalResultMap));
                if (StringUtils.isNotEmpty(args.getDebugColVal())) {
                    detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
                            args.getDebugColVal(),
                            String.format(ResManager.loadKDString("%1$s:index:%2$s:\u6210\u672c\u5bf9\u8c61\u5408\u5e76\u8054\u526f\u5b8c\u5de5\u7d2f\u8ba1\u7684\u6570\u636edataSetX2\uff1a",
                                    "ActCalcAction_247", "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
                }
            }
        }

        if(args.isCalbyCostElement()){
            detailDataSetX = collectCalbyCostElementInfo(args, calcArgsVo, datainputFactory, session,
                    calcCostObjectSet, nestCalcResultIds, detailDataSetX, i, msgHander, proextraPriceMap, calcCostobjectFinalResultMap);
        }

        // The result save is grouped by (costCenterId, mainCostObjectId). Its rows are sent to
        // IgnoreOutput below, which keeps this branch in the committed job while discarding its
        // output.
        DataSetX calcResultDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "mainCostObjectId"})
                .reduceGroup(new ActCalcResultSaveFunction(calcArgsVo, calcCostobjectFinalResultMap, crossPeriodResultCbIds));

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            calcResultDataSetX = AcaDataSetXLogUtil.logDataSetX(calcResultDataSetX, args.getDebugColName(),
                    args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u4fdd\u5b58\u8ba1\u7b97\u7ed3\u679c\u5355\u540edataSetX\uff1a", "ActCalcAction_207",
                            "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }
        // sub-element cost per cost object
        DataSetX calcSubElementCostDataSetX = detailDataSetX
                .groupBy(new String[]{"costCenterId", "mainCostObjectId", "costObjectId", "productType", "groupId",
                        "mftOrderNo", "matId", "matVerId", "matAuxId", "elementId", "subElementId", "outsourcetype"})
                .sum("finAmt").sum("calcAmt");
        // Element-level rows are tagged carrytype "A". Sub-item rows get their carrytype from
        // ActCalcSubItemElementFunction, which is why their second grouping includes carrytype.
        calcSubElementCostDataSetX = calcSubElementCostDataSetX.addFields(new Field[]{new Field("carrytype",
                DataType.StringType)}, new Object[]{"A"});
        if(args.isCalbyCostElement()){
            DataSetX calcSubItemElementCostDataSetX = detailDataSetX
                    .groupBy(new String[]{"costCenterId", "mainCostObjectId", "costObjectId", "productType", "groupId",
                            "mftOrderNo", "matId", "matVerId", "matAuxId", "outsourcetype"})
                    .reduceGroup(new ActCalcSubItemElementFunction(args.getAmtScale()));
            calcSubItemElementCostDataSetX = calcSubItemElementCostDataSetX.groupBy(new String[]{"costCenterId",
                    "mainCostObjectId", "costObjectId", "productType", "groupId", "mftOrderNo", "matId", "matVerId",
                    "matAuxId", "elementId", "subElementId", "outsourcetype", "carrytype"}).sum("finAmt").sum("calcAmt");
            calcSubElementCostDataSetX = DataSetXHelper.union(calcSubElementCostDataSetX, calcSubItemElementCostDataSetX);
        }

        // Sub-element rows with zero finished amount are dropped before they are spread onto
        // completion entries.
        calcSubElementCostDataSetX = calcSubElementCostDataSetX.filter("finAmt<>0");
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            calcSubElementCostDataSetX = AcaDataSetXLogUtil.logDataSetX(calcSubElementCostDataSetX, args.getDebugColName(),
                    args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u6c47\u603b\u5b50\u8981\u7d20\u6210\u672cdataSetX\uff1a", "ActCalcAction_249",
                            "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }

        // join the sub-element costs with the completion entries
        DataSetX factnedDataSetX = session.fromInput(new DataSetInput(factnedDataSet));
        // The base columns are taken from the completion data. Each field in secFields is
        // appended: for example, {"x","y"} gives "...,croporgId,x,y". HashSet order is not fixed,
        // but the split select depends only on the names.
        String selectField = "srcBillId,srcEntryId,proFinQty,factedCostCenterId,factwarehouse,auxpty,invtype,croporgId";
        if (secFields != null && !secFields.isEmpty()) {
            StringJoiner joiner = new StringJoiner(",");
            for (String secField : secFields) {
                joiner.add(secField);
            }
            String field = joiner.toString();
            selectField = selectField + "," + field;
        }

        // This is an inner join on costObjectId. Each sub-element row is repeated once per
        // completion entry of its cost object, and cost objects with no completion entry drop out
        // here.
        DataSetX calcDataSetX = calcSubElementCostDataSetX.join(factnedDataSetX)
                .on("costObjectId", "costObjectId").select(calcSubElementCostDataSetX.getRowMeta().getFieldNames(),
                        selectField.split(","));

        // Only rows with a positive source entry id go on to per-entry costing.
        calcDataSetX = calcDataSetX.filter("srcEntryId>0");

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            calcDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDataSetX, args.getDebugColName(), args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u5b50\u8981\u7d20\u6210\u672c\u5173\u8054\u5b8c\u5de5\u5165\u5e93\u5355dataSetX\uff1a",
                            "ActCalcAction_250", "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }
        // cost starts at zero, and ActInCalcFunction fills it per sub-element group.
        calcDataSetX = calcDataSetX.addFields(new Field[]{new Field("cost", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO});
        calcDataSetX = calcDataSetX.groupBy(new String[]{"costCenterId", "mainCostObjectId", "costObjectId",
                        "productType", "groupId", "mftOrderNo", "matId", "matVerId", "matAuxId", "elementId", "subElementId",
                        "outsourcetype", "carrytype"}).
                reduceGroup(new ActInCalcFunction(calcArgsVo, proextraPriceMap, calcCostobjectFinalResultMap));
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            calcDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDataSetX, args.getDebugColName(), args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u8ba1\u7b97\u5b8c\u5de5\u5165\u5e93\u5355\u7684\u5b50\u8981\u7d20\u6210\u672cdataSetX\uff1a",
                            "ActCalcAction_251", "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }

        // Default values ("" and 0) mark rows that are not grade products. gradeProductProcess may
        // set other values, and the zero-cost check below reads groupcategoryid.
        calcDataSetX = calcDataSetX.addFields(new Field[]{new Field("groupfield", DataType.StringType),
                new Field("groupcategoryid", DataType.LongType)}, new Object[]{"", 0L});
        if (!gradeGroupIds.isEmpty()) {
            // A fresh copy of factnedDataSet is taken because the earlier copy was already handed
            // to the completion join.
            DataSet tmpFactDataSet = factnedDataSet.copy();
            calcDataSetX = gradeProductProcess(args, calcArgsVo, datainputFactory, gradeGroupIds, calcDataSetX,
                    tmpFactDataSet, msgHander,calcCostobjectFinalResultMap);
        }

        DataSetX convSubDetailDataSetX = null;
        if (args.getConversionsubdetail()) {
            DataSetX calcDetailDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "mainCostObjectId",
                            "costObjectId", "productType", "groupId", "mftOrderNo", "matId", "matVerId", "matAuxId",
                            "elementId", "subElementId", "subMatId", "subMatVerId", "subMatAuxId", "subMatUnitPrecision",
                            "outsourcetype"})
                    .sum("finQty").sum("finAmt").sum("calcAmt");
            if (StringUtils.isNotEmpty(args.getDebugColVal())) {
                calcDetailDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDetailDataSetX, args.getDebugColName(),
                        args.getDebugColVal(),
                        String.format(ResManager.loadKDString("%1$s:index:%2$s:\u7f13\u5b58\u7b2c1\u9875\u7b7e\u6570\u636edataSetX\uff1a", "ActCalcAction_248",
                                "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
            }
            convSubDetailDataSetX = conversionSubDetailProcess(args, this.datainputFactory, session,
                    calcDataSetX, calcDetailDataSetX, msgHander);
        }

        // This rolls up to one row per completion entry. proFinQty is repeated on every joined row
        // of that entry, so max returns that single value, while cost is summed across
        // sub-elements.
        DataSetX negPriceDsx = calcDataSetX.groupBy(new String[]{"srcBillId", "srcEntryId", "costCenterId",
                        "costObjectId", "mainCostObjectId", "groupcategoryid"})
                .max("proFinQty").sum("cost");
        // keep entries with zero cost or a negative unit price
        negPriceDsx = negPriceDsx.addFields(new Field[]{new Field("unitPrice", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO});
        negPriceDsx = negPriceDsx.map(new ActCalcFactUnitPriceFunction());
        // Zero cost counts only for rows where groupcategoryid is 0. A negative unit price counts
        // for any row.
        negPriceDsx = negPriceDsx.filter("(cost=0 and groupcategoryid=0) or unitPrice<0");

        DataSetOutput costObjectHasDetailOutput = null;
        // The result id is read from the output before commit, because the rows can only be
        // fetched by that id afterwards.
        DataSetOutput resultSet = new DataSetOutput(calcDataSetX.getRowMeta());
        DataSetOutput negPriceRst = new DataSetOutput(negPriceDsx.getRowMeta());
        String resultId = resultSet.getId();
        calcDataSetX.output(resultSet);
        negPriceDsx.output(negPriceRst);
        DataSetOutput convSubDetailResultSet = null;
        // The conversion sub-detail output exists only when the flag is set and the pipeline was
        // built. Otherwise convSubDetailDs stays null.
        if (args.getConversionsubdetail() && convSubDetailDataSetX != null) {
            convSubDetailResultSet = new DataSetOutput(convSubDetailDataSetX.getRowMeta());
            convSubDetailDataSetX.output(convSubDetailResultSet);
        }
        calcResultDataSetX.output(new IgnoreOutput());
        // The cost-object-has-detail output is registered only on level 1, matching the distinct
        // taken earlier.
        if(i == 1){
            costObjectHasDetailOutput = new DataSetOutput(costObjectHasDetailDataSetX.getRowMeta());
            costObjectHasDetailDataSetX.output(costObjectHasDetailOutput);
        }

        try {
            LogUtils.logInfo(logUniqueKey, logger,
                    String.format(ResManager.loadKDString("index%s\u3010\u671f\u672b\u6210\u672c\u8ba1\u7b97-algox\u3011\u5f00\u59cb",
                            "ActCalcAction_208", "macc-aca-algox", new Object[0]), i));
            start = System.currentTimeMillis();
            // Every registered output runs here, with a ten-hour limit. A failure is logged and
            // rethrown, so calcAfterDeal never runs on partial results.
            session.commit(10, TimeUnit.HOURS);
            LogUtils.logInfo(logUniqueKey, logger,
                    String.format(ResManager.loadKDString("index%1$s\u3010\u671f\u672b\u6210\u672c\u8ba1\u7b97-algox\u3011\u7ed3\u675f\uff0c\u8017\u65f6\uff1a%2$s",
                            "ActCalcAction_209",
                            "macc-aca-algox", new Object[0]), i, System.currentTimeMillis() - start));
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }

        // Results can be read only after commit, using the output ids captured above.
        DataSet calcInDataSet = session.readDataSet(resultId);
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(calcInDataSet, args.getDebugColName(), args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u5165\u5e93\u6838\u7b97\u7684\u6570\u636e\uff1a",
                            "ActCalcAction_210", "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }
        DataSet negPriceDs = session.readDataSet(negPriceRst.getId());
        DataSet costObjectResultDataSet = null;
        // Null except on level 1.
        if(i == 1 && costObjectHasDetailOutput != null){
            String costObjectResultId = costObjectHasDetailOutput.getId();
            costObjectResultDataSet = session.readDataSet(costObjectResultId);
        }
        DataSet convSubDetailDs = null;
        if (args.getConversionsubdetail() && convSubDetailResultSet != null) {
            convSubDetailDs = session.readDataSet(convSubDetailResultSet.getId());
        }
        // Positions are fixed. [0] is the inbound costing data, [1] is the zero-cost or
        // negative-price entries, [2] is the cost objects with detail (null unless i is 1), and
        // [3] is the conversion sub-detail (null unless enabled). calcAfterDeal reads these by
        // index.
        DataSet[] resultDsArr = new DataSet[]{calcInDataSet, negPriceDs, costObjectResultDataSet, convSubDetailDs};

        calcAfterDeal(i, calcCostObjectSet, resultDsArr,
                factnedMainJoinEntryIds, msgHander, calcArgsVo, matIdSet);
    }

}
