/*
 * Runs the period-end actual cost calculation in process mode for one level of cost objects,
 * overriding the parent class's level hook. actLevelProcessCalc first drops cost objects that have
 * no process structure or too many process steps and hands them to the order-cost path through
 * needPoCalcCostObjectIds. It then inserts result bill headers and builds one AlgoX job that
 * unions material, manufacturing-fee, prior-period, adjustment and WIP rows, matches them to
 * process steps, runs carry-forward and in-process calculation, and joins the costs to
 * finished-goods receipt lines. After the session commits, calcAfterDeal reads the outputs, stops
 * early on negative unit prices, writes receipt costs back, registers rows for cost objects
 * without detail and deletes result bills left without entries. processCalcParam is built on the
 * first call and reused by later calls on the same instance.
 */
package kd.macc.aca.algox.costcalc.action;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.common.ProcessCalcHelper;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.costcalc.function.ActCalcAdjuctSubDataDealFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcAdjustDataDealFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcFactUnitPriceFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcFunctionHelper;
import kd.macc.aca.algox.costcalc.function.ActCalcGradeFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcPbSubItemMergeFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcPcFactMatchProcessFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcPcInCalcFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcPcMatchProcessFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcPcPBResultSaveFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcPcPreResultSubDealFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcPcResultSaveFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcPcSubItemReviseDataFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcSubItemElementFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcSubItemToJsonDealFunction;
import kd.macc.aca.algox.costcalc.function.ActCarryForwardCalcFunction;
import kd.macc.aca.algox.costcalc.function.ActInCalcFunction;
import kd.macc.aca.algox.costcalc.function.PcScrapFactFindFunction;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.dto.ProcessInCalcParam;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/****
 * 期末成本计算（工序模式）
 *
 */
public class ActProcessCalcAction extends ActCalcAction {

    /**
     * Prefix for AlgoX session names; "levelCalc" is appended when the session is created in
     * actLevelProcessCalc.
     */
    private static final String ALGOKEY_PRE = "ActPCCalc-";
    /**
     * Grouping key for detail rows at process-step level, where pccostcenter and processentryid
     * tie each row to one step. It has no mainCostObjectId because the detail rows are summed with
     * it before that field is added after carry-forward.
     */
    private static String[] pcmatAllocDataSetGroupByFields = new String[] {"costCenterId", "costObjectId", "productType",
                "groupId", "mftOrderNo", "matId", "matVerId", "matAuxId", "matUnitPrecision",
                "subMatId", "subMatVerId", "subMatAuxId", "subMatUnitPrecision", "elementId", "subElementId",
                "isMfg", "outsourcetype", "calckeycol", "pccostcenter", "processentryid"};
    /**
     * Same key as pcmatAllocDataSetGroupByFields plus mainCostObjectId; it is passed to
     * ActCalcPcInCalcFunction once mainCostObjectId exists on the rows.
     */
    private static String[] pcmatMainAllocDataSetGroupByFields = new String[] {
            "costCenterId", "mainCostObjectId", "costObjectId", "productType", "groupId",
            "mftOrderNo", "matId", "matVerId", "matAuxId", "matUnitPrecision",
            "subMatId", "subMatVerId", "subMatAuxId", "subMatUnitPrecision", "elementId", "subElementId",
            "isMfg", "outsourcetype", "calckeycol", "pccostcenter", "processentryid"};
    /**
     * Product-level key: the main-cost-object key without pccostcenter and processentryid, so
     * summing on it merges all process steps of a cost object into one row per material and
     * element.
     */
    private static String[] pbmatMainAllocDataSetGroupByFields = new String[] {
            "costCenterId", "mainCostObjectId", "costObjectId", "productType", "groupId",
            "mftOrderNo", "matId", "matVerId", "matAuxId", "matUnitPrecision",
            "subMatId", "subMatVerId", "subMatAuxId", "subMatUnitPrecision", "elementId", "subElementId",
            "isMfg", "outsourcetype", "calckeycol"};

    /**
     * Quantity and amount columns of a calculation row; they are joined with calcTempAmtFields
     * through ProcessCalcHelper.unionStringArr and passed to ActCalcPcInCalcFunction.
     */
    private static String[] calcDetailAmtFields = {"pdStartQty", "pdStartAmt", "qty", "amount", "startadjqty",
            "startadjamt", "pdSumQty", "pdSumAmt", "endadjqty", "endadjamt", "inSubAdjQty", "inSubAdjAmt",
            "finQty", "finAmt", "inQty", "inAmt", "carryQty", "carryAmt", "comQty", "comAmt"};

    /**
     * Working columns that are added empty after carry-forward and summed per sub-element together
     * with finAmt.
     */
    private static String[] calcTempAmtFields = {"calcQty", "calcAmt"};

    /**
     * Process-structure query parameters, created by initProcessParam and read by
     * ProcessCostHelper.getProcessInfoMapAddQty.
     */
    private ProcessInCalcParam processCalcParam = null;

    /**
     * Copies scale, cost account, period, org, date range and process cost mode from args, with
     * the manufacturing org fixed at 0. Because of the null check, only the first call fills it,
     * so later calls on the same instance reuse those first values.
     */
    private void initProcessParam() {
        if (processCalcParam == null) {
            processCalcParam = new ProcessInCalcParam();
            processCalcParam.setAmtPricision(args.getAmtScale());
            processCalcParam.setCostaccountId(args.getCostAccountId());
            processCalcParam.setManuorgId(0L);
            processCalcParam.setPeriodId(args.getPeriodId());
            processCalcParam.setOrgId(args.getOrgId());
            processCalcParam.setPrePeriodId(args.getPrePeriodId());
            processCalcParam.setStartDate(args.getStartDate());
            processCalcParam.setEndDate(args.getEndDate());
            processCalcParam.setProcessCostMode(args.getProcessCostMode());
        }
    }

    /**
     * Calculates one level: it narrows the cost-object set, wires the whole AlgoX job, commits it
     * and hands the three outputs to calcAfterDeal. It mutates calcCostObjectSet and appends to
     * needPoCalcCostObjectIds, so callers see which cost objects were moved to order-cost
     * calculation.
     */
    @Override
    protected void actLevelProcessCalc(int index, Set<Long> matIdSet, Set<Long> calcCostObjectSet,
                                       Map<String, String> proallocstdMap, Map<String, BigDecimal> costcenterStdValMap,
                                       int taskSeq, String inventoryMode, Set<String> secFields,
                                       List<Long> needPoCalcCostObjectIds) {
        // Must run before the process structure is fetched, because getProcessInfoMapAddQty reads
        // processCalcParam.
        initProcessParam();
        // The handler carries the task record id and taskSeq so that debug logging from this level
        // is recorded against the running task.
        DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(taskRecorder.getTaskRecord().getId(), taskSeq);

        // The args view built here is passed to every reduce function of the job.
        ActCostCalcArgsVo calcArgsVo = getActCostCalcArgsVo(msgHander);
        // Rows for main, joint and side cost objects (product types C, A and B) that belong to the
        // cost objects of this level.
        DataSet mainJoinSideCostobjectDs = datainputFactory.getMainJoinSideCostobjDsFromMainId(args,
                calcCostObjectSet,new String[] {"C","A","B"});
        // Every costObjectId in those rows, main and side alike; later removals take side ids out
        // of this set together with their main cost object.
        Set<Long> calcMainJoinSideCostObjectSet = datainputFactory.
                getLongIdSetFromDs(mainJoinSideCostobjectDs, "costObjectId", true);
        // A copy is taken only when assembly cost centers are configured, so
        // getAssemblyCostobjectDs can filter rows independently of the dataset handed to
        // getCostobjectResultVO.
        DataSet assemblyCostobjectDs = null;
        if (!args.getAssemblyCostCenterSet().isEmpty()) {
            assemblyCostobjectDs = mainJoinSideCostobjectDs.copy();
        }
        // Filled by buildNestCalcResultIds and later given to ActCalcPcPBResultSaveFunction.
        Set<Long> crossPeriodResultCbIds = new HashSet<>(10);
        // Result ids of nested (prior) calculations for these cost objects, used to read
        // prior-period detail and totals.
        Set<Long> nestCalcResultIds = datainputFactory.buildNestCalcResultIds(args,
                calcCostObjectSet, crossPeriodResultCbIds);
        // Outer key is the main cost object; the inner map is keyed by each cost object in its
        // main, joint and side group, the main one included, since generateCalcresult reads the
        // main cost object's own entry from it.
        Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap =
                getCostobjectResultVO(mainJoinSideCostobjectDs, calcCostObjectSet, calcMainJoinSideCostObjectSet, nestCalcResultIds, msgHander, index);
        // Start quantities per cost object, used to fill the quantities on the process steps.
        Map<Long, BigDecimal> costobjectStartQtyMap = ProcessCalcHelper.getCostobjectStartQtyMap(calcCostobjectFinalResultMap);
        // 主成本对象作为key
        Map<Long, List<ProcessStructInfo>> processCalcMap = ProcessCostHelper.getProcessInfoMapAddQty(processCalcParam, calcCostObjectSet,
                calcMainJoinSideCostObjectSet, costobjectStartQtyMap, null);
        //如没有获取到工序结构数据，使用工单成本计算，并过滤掉本次计算
        if (calcCostObjectSet.size() != processCalcMap.size()) {
            // Moves cost objects without process structure to order-cost calculation. For example,
            // with calcCostObjectSet {1,2,3} and process data only for 1 and 3, cost object 2
            // leaves the set, its group ids leave calcMainJoinSideCostObjectSet, and it is added
            // to needPoCalcCostObjectIds.
            clearNotHasProcessInfoCb(calcCostObjectSet, calcMainJoinSideCostObjectSet, processCalcMap,
                    calcCostobjectFinalResultMap, needPoCalcCostObjectIds);
        }
        // 若工序数超过系统最大限制则不进行计算，将计算交由工单成本核算
        clearProcessMaxProcessSize(calcCostObjectSet, calcMainJoinSideCostObjectSet, processCalcMap,
                calcCostobjectFinalResultMap, needPoCalcCostObjectIds);

        // Both removal steps may empty the set; then no result bills are created and no session is
        // opened.
        if (calcCostObjectSet.isEmpty()) {
            return; // 本次直接返回
        }

        // Must run after the removals so only remaining cost objects with assembly process steps
        // are considered; null when no assembly applies.
        DataSet mainJoinCostobjectCopyDs = getAssemblyCostobjectDs(assemblyCostobjectDs, calcCostobjectFinalResultMap,
                processCalcMap);

        // Result bill headers are inserted only after the removals, so bills exist only for cost
        // objects calculated here; the map is keyed by main cost object.
        Map<Long, Long> cbCalcresultIdMap = generateCalcresult(calcCostObjectSet, calcCostobjectFinalResultMap);
        // 取实际产量对应的完工入库行
        DataSet factnedDataSet = datainputFactory.buildFactnedoutputDataSet(args, calcMainJoinSideCostObjectSet, secFields);
        // These four sets are filled by getFactProductInfo from the receipt rows and select the
        // side-product, joint-product and grading paths below.
        Set<Long> sideProductIds = Sets.newHashSetWithExpectedSize(20);
        Set<Long> productGroupIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> gradeGroupIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> factnedMainJoinEntryIds = Sets.newHashSetWithExpectedSize(16);
        // getFactProductInfo reads a copy, leaving factnedDataSet for the AlgoX input and for the
        // grading step.
        DataSet tmpFactnedDataSet = factnedDataSet.copy();
        getFactProductInfo(args, tmpFactnedDataSet,sideProductIds, productGroupIds, gradeGroupIds, factnedMainJoinEntryIds ,index);
        // Side-product prices are queried only when side products exist; otherwise an empty map is
        // passed so the reduce functions receive a non-null map.
        Map<String, List<ProextraPriceVo>> proextraPriceMap = null;
        if(!sideProductIds.isEmpty()) {
            proextraPriceMap = datainputFactory.buildProextraPriceDataSet(args, getContext().getCurrCropCostAccId(), sideProductIds);
        } else {
            proextraPriceMap = Maps.newHashMapWithExpectedSize(1);
        }
        // Rebuilt because calcCostObjectSet may have shrunk since the first call; this also
        // refills crossPeriodResultCbIds. When the first call found no nested results, the empty
        // set is kept.
        if (!nestCalcResultIds.isEmpty()) {
            nestCalcResultIds = datainputFactory.buildNestCalcResultIds(args, calcCostObjectSet, crossPeriodResultCbIds);
        }
        // Input sources for prior-period detail, adjustments, material allocation, manufacturing
        // fee allocation and WIP entries; the OrmInputs are read only when the session runs.
        DataSet preDetailDataSet = datainputFactory.buildProcessDetailPreCalcResultDataSet(args, calcCostObjectSet, nestCalcResultIds);
        OrmInput adjustDataSet = datainputFactory.buildAdjustCalcResultDataSet(args, calcCostObjectSet, true);
        OrmInput matAllocDataSet = datainputFactory.buildMaterialAllocDataSet(args, calcCostObjectSet, true);
        OrmInput mfgAllocDataSet = datainputFactory.buildMfgFeeAllocDataSet(args, calcCostObjectSet, true);
        OrmInput wipEntryDataSet = datainputFactory.buildWipInDataSet(args, calcCostObjectSet, true);
        // Every DataSetX below belongs to this one session; nothing executes until commit.
        JobSession session = AlgoX.createSession(ALGOKEY_PRE + "levelCalc");
        DataSetX preDetailDataSetX = session.fromInput(new DataSetInput(preDetailDataSet));
        DataSetX matAllocDataSetX = session.fromInput(matAllocDataSet);
        // 取制造费用分摊数据
        DataSetX mfgAllocDataSetX = getMfgAllocDataSetX(args, calcCostObjectSet, session, mfgAllocDataSet,
                calcMainJoinSideCostObjectSet, calcCostobjectFinalResultMap, datainputFactory);
        // Allocation rows for side-only results; null when there are none, and then the union is
        // skipped.
        DataSet sideAllocDs = datainputFactory.buildOnlySideFactAllocDs(calcCostobjectFinalResultMap);
        if (sideAllocDs != null) {
            DataSetX sideAllocDsX = session.fromInput(new DataSetInput(sideAllocDs));
            mfgAllocDataSetX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(mfgAllocDataSetX, sideAllocDsX);
        }

        // 汇总材料与制造费用，上期期初期末，期初期末调整
        DataSetX detailDataSetX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(matAllocDataSetX, mfgAllocDataSetX);
        // Adds the prior-period start and sum columns so material and fee rows carry the same
        // fields as the prior-period rows they are unioned with.
        detailDataSetX = DataSetXHelper.addBigDecimalFields(detailDataSetX, new String[] {"pdStartQty", "pdStartAmt",
                "pdSumQty", "pdSumAmt"});
        // Prior-period rows are added before summing, so current and prior values for the same key
        // fall into one row.
        detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, preDetailDataSetX);
        // Sums current and prior-period quantities and amounts per process-step key.
        detailDataSetX = detailDataSetX.groupBy(pcmatAllocDataSetGroupByFields).sum("qty").sum("amount")
                .sum("pdStartQty").sum("pdStartAmt").sum("pdSumQty").sum("pdSumAmt");

        // Adjustment and WIP rows are both shaped by ActCalcAdjustDataDealFunction before they are
        // unioned into the detail.
        DataSetX adjustDataSetX = session.fromInput(adjustDataSet);
        DataSetX wipEntryDataSetX = session.fromInput(wipEntryDataSet);

        adjustDataSetX = adjustDataSetX.map(new ActCalcAdjustDataDealFunction());
        // 在制品分录的调整处理
        wipEntryDataSetX = wipEntryDataSetX.map(new ActCalcAdjustDataDealFunction());
        // Adjustment columns default to zero on the existing detail rows, so summing them later
        // adds no nulls.
        detailDataSetX = DataSetXHelper.addBigDecimalAndDefFields(detailDataSetX, new String[] {"startadjqty",
                        "startadjamt", "endadjqty", "endadjamt"}, new Object[] {BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO});
        detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, adjustDataSetX);
        // The sub-adjustment columns are added with null defaults before the WIP rows are unioned
        // in.
        detailDataSetX = DataSetXHelper.addBigDecimalAndDefFields(detailDataSetX, new String[] {"inSubAdjQty",
                "inSubAdjAmt"}, new Object[] {null, null});
        detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, wipEntryDataSetX);
        // Each group of cost object, process entry and process cost center goes to
        // ActCalcPcMatchProcessFunction, which matches the rows against processCalcMap.
        detailDataSetX = detailDataSetX.groupBy(new String[]{"costObjectId", "processentryid", "pccostcenter"}).reduceGroup(new ActCalcPcMatchProcessFunction(processCalcMap, calcArgsVo));
        // Sums again after matching so rows that now share one process-step key collapse, this
        // time including all adjustment columns.
        detailDataSetX = detailDataSetX.groupBy(pcmatAllocDataSetGroupByFields).sum("qty").sum("amount")
                .sum("pdStartQty").sum("pdStartAmt").sum("pdSumQty").sum("pdSumAmt").sum("startadjqty").sum("startadjamt")
                .sum("endadjqty").sum("endadjamt").sum("inSubAdjQty").sum("inSubAdjAmt");
        // Only the first level records which cost objects have any detail; actPCCalcNotDetailDeal
        // uses it to find those without.
        DataSetX costObjectHasDetailDataSetX = null;
        if (index == 1) { // 第一层才需要区分哪些成本对象是有明细的
            // Taken before carry-forward, so it reflects cost objects with source detail rows.
            costObjectHasDetailDataSetX = detailDataSetX.distinct(new String[] {"costObjectId"});
        }
        // Debug logging of the collected detail, filtered by the configured debug column and
        // value.
        detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(), args.getDebugColVal(),
                String.format("%s:index:%s:detaildataSetX calc collect data：", logUniqueKey, index), msgHander);
        // 结转计算
        detailDataSetX = detailDataSetX.groupBy(new String[] {"costCenterId", "costObjectId"})
                .reduceGroup(new ActCarryForwardCalcFunction(calcArgsVo, calcCostobjectFinalResultMap));

        // 增加必要的字段初始化
        detailDataSetX = DataSetXHelper.addFields(detailDataSetX,new String[]{"finQty", "finAmt", "inQty", "inAmt",
                        "carryQty", "carryAmt", "comQty", "comAmt", "calcQty", "calcAmt"}, new String[]{"mainCostObjectId"},
                null, null);

        // Equivalent-unit values passed to the in-process calculation.
        Map<String,BigDecimal> equivalentMap = datainputFactory.getEquivalentMap(args, calcCostObjectSet, index, msgHander);
        // Joint-product weights and allocation types are loaded only when joint-product groups
        // were found on the receipts; otherwise the empty maps are passed on.
        Map<String, BigDecimal[]> weightMap = Maps.newHashMapWithExpectedSize(16);
        Map<String,String> allocTypeMap = Maps.newHashMapWithExpectedSize(16);
        if (!productGroupIds.isEmpty()) {
            datainputFactory.buildMainJoinGroupMap(args, productGroupIds, weightMap, allocTypeMap);
        }
        // Filled per main cost object with assembly component rows when an assembly dataset
        // exists.
        Map<Long, List<Object[]>> processAssemblyMatQtyMap = new HashMap<>(10);
        // Must run before ActCalcPcInCalcFunction is created, since that function is handed this
        // map.
        unionAddAssemblyCostDs(mainJoinCostobjectCopyDs, processAssemblyMatQtyMap, index, msgHander);
        // Built only when the parent's proJoinStdMap has entries; otherwise null is passed to the
        // in-process calculation.
        Map<String, BigDecimal> joinProdAllocStdValMap = null;
        if (!CadEmptyUtils.isEmpty(proJoinStdMap)) {
            joinProdAllocStdValMap = datainputFactory
                    .buildInProdAllocStdVal(args, calcMainJoinSideCostObjectSet, true);
        }
        // 调用计算过程
        detailDataSetX = detailDataSetX.groupBy(new String[] {"costObjectId"})
                .reduceGroup(new ActCalcPcInCalcFunction(calcArgsVo, calcCostobjectFinalResultMap, processCalcMap,
                        proallocstdMap, costcenterStdValMap, equivalentMap, allocTypeMap, weightMap, proextraPriceMap,
                        pcmatMainAllocDataSetGroupByFields,
                        ProcessCalcHelper.unionStringArr(calcDetailAmtFields, calcTempAmtFields),
                        processAssemblyMatQtyMap, proJoinStdMap, joinProdAllocStdValMap));
        // Logs the per-cost-object calculation result for the configured debug value.
        detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(), args.getDebugColVal(),
                String.format("%s:index:%s:detaildataSetX calc ActCalcPcInCalcFunction：", logUniqueKey, index), msgHander);
        // Set only on the per-element rule path; otherwise the sub-item join on the product result
        // is skipped.
        DataSetX pbResultSubItemDataSetX = null;
        // When costs follow per-element rules, sub-item detail is attached as JSON and revised
        // before any result is summed.
        if (this.args.isCalbyCostElement()) { //按费用算法处理规则，按规则计算分项
            detailDataSetX = collectCalbyCostElementInfo(session, calcArgsVo, calcCostObjectSet, nestCalcResultIds,
                    detailDataSetX, index, proextraPriceMap, calcCostobjectFinalResultMap, processCalcMap);
            // Merges sub-item JSON per main cost object, cost object, sub-element, sub-material
            // and calc key for the product-level result.
            pbResultSubItemDataSetX = detailDataSetX.groupBy(new String[]{"mainCostObjectId", "costObjectId",
                    "subElementId","subMatId", "subMatVerId", "subMatAuxId", "calckeycol"}).reduceGroup(
                    new ActCalcPbSubItemMergeFunction());
        }
        // Product-level sums that merge all process steps of each cost object.
        DataSetX pbResultDataSetX = detailDataSetX.groupBy(pbmatMainAllocDataSetGroupByFields).sum("qty").sum("amount")
                .sum("finQty").sum("finAmt").sum("inQty").sum("inAmt").sum("pdStartQty").sum("pdStartAmt")
                .sum("startadjqty").sum("startadjamt").sum("endadjqty").sum("endadjamt");
        // 汇总子要素成本数据
        DataSetX calcSubElementCostDataSetX = detailDataSetX.groupBy(new String[] { "costCenterId", "mainCostObjectId",
                "costObjectId", "productType", "groupId", "mftOrderNo", "matId", "matVerId", "matAuxId", "elementId",
                "subElementId", "outsourcetype", "pccostcenter", "processentryid" }).sum("finAmt").sum("calcAmt");
        // Rows summed directly from detail get carry type "A"; rows from
        // ActCalcSubItemElementFunction keep the carrytype that function sets, because they are
        // grouped by it.
        calcSubElementCostDataSetX = calcSubElementCostDataSetX.addFields(
                new Field[] {new Field("carrytype", DataType.StringType)}, new Object[] {"A"});
        if (this.args.isCalbyCostElement()) { //按费用算法处理规则，按规则计算分项
            // Sub-item element rows are built per process step and summed on the same key as the
            // main rows plus carrytype, then unioned with them.
            DataSetX calcSubItemElementCostDataSetX = detailDataSetX.groupBy(new String[] { "costCenterId", "mainCostObjectId",
                    "costObjectId", "productType", "groupId", "mftOrderNo", "matId", "matVerId", "matAuxId", "outsourcetype",
                    "pccostcenter", "processentryid" }).reduceGroup(new ActCalcSubItemElementFunction(this.args.getAmtScale()));
            calcSubItemElementCostDataSetX = calcSubItemElementCostDataSetX.groupBy(
                    new String[] { "costCenterId", "mainCostObjectId","costObjectId", "productType", "groupId",
                            "mftOrderNo", "matId", "matVerId", "matAuxId", "elementId", "subElementId", "outsourcetype",
                            "carrytype", "pccostcenter", "processentryid" }).sum("finAmt").sum("calcAmt");
            calcSubElementCostDataSetX = DataSetXHelper.union(calcSubElementCostDataSetX, calcSubItemElementCostDataSetX);
        }
        // Drops rows with zero finished amount, so only rows carrying cost reach the receipt join.
        calcSubElementCostDataSetX = calcSubElementCostDataSetX.filter("finAmt<>0");
        calcSubElementCostDataSetX = AcaDataSetXLogUtil.logDataSetX(calcSubElementCostDataSetX, args.getDebugColName(), args.getDebugColVal(),
                String.format("%s:index:%s:calcSubElementCostDataSetX dataSetX：", logUniqueKey, index), msgHander);
        // 计算结果保存成本对象
        DataSetX resultDataSetX = detailDataSetX.groupBy(new String[] {"mainCostObjectId"}).reduceGroup(
                new ActCalcPcResultSaveFunction(calcArgsVo, processCalcMap, cbCalcresultIdMap));
        // Prior cumulative totals for these cost objects.
        DataSet totalDataSet = datainputFactory.buildDetailPreCalcResultTotalDataSet(args, calcCostObjectSet,
                nestCalcResultIds, null);
        // The inner join keeps totals only for main cost objects that produced a result row and
        // keeps only the totals' own columns.
        DataSetX totalDataSetX = session.fromInput(new DataSetInput(totalDataSet));
        totalDataSetX = totalDataSetX.join(resultDataSetX).on("mainCostObjectId",
                "mainCostObjectId").select(totalDataSetX.getRowMeta().getFieldNames(), null);
        // Adds the cumulative columns to the product rows so they line up with the total rows
        // before the union.
        pbResultDataSetX = DataSetXHelper.addBigDecimalFields(pbResultDataSetX,
                new String[]{"pdSumQty", "pdSumAmt", "sumComQty", "sumComAmt", "yearSumInputQty",
                        "yearSumInputAmt", "yearSumFinishQty", "yearSumFinishAmt"});
        // Totals are unioned in and then summed with current values on the product key.
        pbResultDataSetX = DataSetXHelper.unionIfRowDiff(pbResultDataSetX, totalDataSetX);
        pbResultDataSetX = pbResultDataSetX.groupBy(pbmatMainAllocDataSetGroupByFields).sum("qty").sum("amount")
                .sum("finQty").sum("finAmt").sum("inQty").sum("inAmt").sum("pdStartQty").sum("pdStartAmt")
                .sum("startadjqty").sum("startadjamt").sum("endadjqty").sum("endadjamt").sum("pdSumQty")
                .sum("pdSumAmt").sum("sumComQty").sum("sumComAmt").sum("yearSumInputQty")
                .sum("yearSumInputAmt").sum("yearSumFinishQty").sum("yearSumFinishAmt");
        // Attaches the merged sub-item JSON by cost object, sub-element, sub-material and calc
        // key; a left join keeps product rows that have no sub-items.
        if(pbResultSubItemDataSetX != null) {
            pbResultDataSetX = pbResultDataSetX.leftJoin(pbResultSubItemDataSetX).on("mainCostObjectId", "costObjectId")
                    .on("costObjectId", "relaCostObjectId").on("subElementId", "subelement").on("subMatId", "subMatId")
                    .on("subMatVerId", "subMatVerId").on("subMatAuxId", "subMatAuxId").on("calckeycol", "calckeycol")
                    .select(pbResultDataSetX.getRowMeta().getFieldNames(), new String[]{"subjson"});
        }
        // Each cost center and main cost object group is handed to ActCalcPcPBResultSaveFunction
        // together with the bill ids and cross-period ids.
        pbResultDataSetX = pbResultDataSetX.groupBy(new String[] {"costCenterId",
                        "mainCostObjectId"})
                .reduceGroup(new ActCalcPcPBResultSaveFunction(calcArgsVo, calcCostobjectFinalResultMap, cbCalcresultIdMap, crossPeriodResultCbIds));
        // #region 处理实际产量入库分录信息
        DataSetX factnedDataSetX = session.fromInput(new DataSetInput(factnedDataSet));
        // Receipt columns carried into the cost rows; each extra field in secFields is appended,
        // e.g. {"lot"} turns the list into "...,croporgId,lot".
        String selectField = "srcBillId,srcEntryId,proFinQty,factedCostCenterId,factwarehouse,auxpty,invtype,croporgId";
        if (secFields != null && !secFields.isEmpty()) {
            StringJoiner joiner = new StringJoiner(",");
            for (String secField : secFields) {
                joiner.add(secField);
            }
            String field = joiner.toString();
            selectField = selectField + "," + field;
        }
        // Receipt lines are matched to process steps per cost object, receiving cost center and
        // process entry, so they can join on process-step keys.
        factnedDataSetX = factnedDataSetX.groupBy(new String[]{"costObjectId","factedCostCenterId", "processentryid"})
                  .reduceGroup(new ActCalcPcFactMatchProcessFunction(calcArgsVo, calcCostobjectFinalResultMap, processCalcMap));
        // Inner join: a cost row survives only when a receipt line exists for the same cost
        // object, process cost center and process entry.
        DataSetX calcDataSetX = calcSubElementCostDataSetX.join(factnedDataSetX)
                .on("costObjectId", "costObjectId")
            .on("pccostcenter","factedCostCenterId")
            .on("processentryid", "processentryid")
            .select(calcSubElementCostDataSetX.getRowMeta().getFieldNames(), selectField.split(","));
        // Keeps only rows tied to a receipt entry with a positive id.
        calcDataSetX = calcDataSetX.filter("srcEntryId>0");
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            calcDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDataSetX, args.getDebugColName(), args.getDebugColVal(),
                    String.format("%s:index:%s:calcDataSetX dataSetX rela Factned：",
                            logUniqueKey, index), msgHander);
        }
        // Adds an empty cost column that ActInCalcFunction fills when it spreads each group's cost
        // over its receipt lines.
        calcDataSetX = DataSetXHelper.addBigDecimalFields(calcDataSetX, new String[]{"cost"});
        calcDataSetX = calcDataSetX.groupBy(new String[] {"costCenterId", "mainCostObjectId","costObjectId",
                "productType", "groupId", "mftOrderNo", "matId", "matVerId", "matAuxId",  "elementId",
                "subElementId", "outsourcetype", "carrytype", "pccostcenter", "processentryid" })
            .reduceGroup(new ActInCalcFunction(calcArgsVo, proextraPriceMap, calcCostobjectFinalResultMap));

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            calcDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDataSetX, args.getDebugColName(), args.getDebugColVal(),
                    String.format("%s:index:%s: calcDataSetX dataSetX ActInCalcFunction：",
                            logUniqueKey, index), msgHander);
        }
        // Defaults the grading fields to "" and 0, so rows that are not graded have
        // groupcategoryid 0 in the negative-price filter.
        calcDataSetX = calcDataSetX.addFields(new Field[] {new Field("groupfield", DataType.StringType),
                new Field("groupcategoryid", DataType.LongType)}, new Object[] {"", 0L});
        // Grading runs only when graded product groups were found; it reads its own copy of the
        // receipt rows.
        if (!gradeGroupIds.isEmpty()) {
            DataSet tmpFactDataSet = factnedDataSet.copy();
            calcDataSetX = gradeProductProcess(args, calcArgsVo, datainputFactory, gradeGroupIds, calcDataSetX,
                     tmpFactDataSet, calcCostobjectFinalResultMap, processCalcMap);
        }
        // One row per receipt entry; proFinQty is the same on each of its cost rows, so max keeps
        // it once while cost is summed, and ActCalcFactUnitPriceFunction then derives unitPrice.
        DataSetX negPriceDsx = calcDataSetX.groupBy(new String[] {"srcBillId","srcEntryId","costCenterId","costObjectId","mainCostObjectId", "groupcategoryid"}).max("proFinQty").sum("cost");
        negPriceDsx = DataSetXHelper.addBigDecimalFields(negPriceDsx, new String[] {"unitPrice"});
        negPriceDsx = negPriceDsx.map(new ActCalcFactUnitPriceFunction());
        // 取出成本为零（非分等）或单价为负的入库分录
        negPriceDsx = negPriceDsx.filter("(cost=0 and groupcategoryid=0) or unitPrice<0");

        // #endregion
        DataSetOutput costObjectHasDetailOutput = null;
        // Gives the product branch an output so it is part of the committed job, while its rows
        // are discarded.
        pbResultDataSetX.output(new IgnoreOutput());
        // Receipt costs and negative-price entries are collected as session outputs and read back
        // after commit.
        DataSetOutput resultSet = new DataSetOutput(calcDataSetX.getRowMeta());
        DataSetOutput negPriceRst = new DataSetOutput(negPriceDsx.getRowMeta());
        calcDataSetX.output(resultSet);
        negPriceDsx.output(negPriceRst);
        // The has-detail output exists only on level 1, matching where costObjectHasDetailDataSetX
        // is built.
        if (index == 1) {
            costObjectHasDetailOutput = new DataSetOutput(costObjectHasDetailDataSetX.getRowMeta());
            costObjectHasDetailDataSetX.output(costObjectHasDetailOutput);
        }
        try {
            LogUtils.logInfo(logUniqueKey, logger, String.format(ResManager
                            .loadKDString("index%s【期末成本计算-algox】开始", "ActProcessCalcAction_2",
                                    "macc-aca-algox", new Object[0]), index));
            long start = System.currentTimeMillis();
            // Executes the whole job, waiting up to ten hours.
            session.commit(10, TimeUnit.HOURS);
            LogUtils.logInfo(logUniqueKey, logger, String.format(ResManager
                    .loadKDString("index%1$s【期末成本计算-algox】结束，耗时：%2$s",
                            "ActProcessCalcAction_3", "macc-aca-algox",
                            new Object[0]), index,
                    (System.currentTimeMillis() - start)));
        } catch (Exception e) {
            // The failure is logged and rethrown, so calcAfterDeal does not run.
            logger.error(e);
            throw e;
        }

        // Each output is read back by its id; the third slot stays null above level 1.
        DataSet calcInDataSet = session.readDataSet(resultSet.getId());
        DataSet negPriceDs = session.readDataSet(negPriceRst.getId());
        DataSet costObjectResultDataSet = null;
        if (costObjectHasDetailOutput != null) {
            String costObjectResultId = costObjectHasDetailOutput.getId();
            costObjectResultDataSet = session.readDataSet(costObjectResultId);
        }
        DataSet[] resultDsArr = new DataSet[] {calcInDataSet, negPriceDs, costObjectResultDataSet};
        calcAfterDeal(index, calcCostObjectSet, resultDsArr, calcCostobjectFinalResultMap, processCalcMap, cbCalcresultIdMap, factnedMainJoinEntryIds, msgHander);

    }

    /**
     * Writes back what the job produced. A negative unit price returns early, skipping cost
     * write-back, the no-detail rows, the zero-cost rows and the deletion of empty bills.
     */
    private void calcAfterDeal(int index, Set<Long> calcCostObjectSet, DataSet[] resultDsArr,
                               Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
                               Map<Long, List<ProcessStructInfo>> processCalcMap, Map<Long, Long> cbCalcresultIdMap,
                               Set<Long> factnedMainJoinEntryIds, DebugInfoMsgHandler msgHander) {
        DataSet calcInDataSet = resultDsArr[0];
        DataSet negPriceDs = resultDsArr[1];
        DataSet costObjectResultDataSet = resultDsArr[2];
        // Result ids per cost object used when writing receipt costs.
        Map<Long, Long> calcResultMap = datainputFactory.buildCalcResultIdMap(args, calcCostObjectSet);
        // 已更新的完工入库分录
        Set<Long> hasUpdateFactedEntryIds = Sets.newHashSetWithExpectedSize(10);
        // Collects update parameters from the receipt cost rows and records the receipt entries
        // handled into hasUpdateFactedEntryIds.
        Map<String, Object> paramResult = getOutInParamResult(args, datainputFactory,calcInDataSet, calcResultMap, hasUpdateFactedEntryIds);
        //计算中间结果数据
        @SuppressWarnings("unchecked")
        List<Map<String,Object>> calcParamList = (List<Map<String,Object>>) paramResult.get("calcParamList");
        //存在负单价时，处理后直接返回
        boolean isnegUnitPrice = negUnitPriceDeal(args, datainputFactory, negPriceDs, msgHander);
        if (isnegUnitPrice) {
            return;
        }
        // A null list is replaced so the zero-cost step can append to it.
        if (calcParamList == null) {
            calcParamList = new ArrayList<>(10);
        }
        List<Object[]> addResultEntrys = new ArrayList<>(10);
        // Receipt entries of this level that got no cost are added to calcParamList and may
        // produce extra result rows in addResultEntrys.
        factedZeroCostRecordUpdateService(args, datainputFactory, index, factnedMainJoinEntryIds,hasUpdateFactedEntryIds,calcParamList,
                addResultEntrys);
        // The list is cleared after the update so its parameters are not reused.
        calculatCostRecordCostUpdateService(calcParamList, index);
        calcParamList.clear();
        // Only set on level 1.
        if (costObjectResultDataSet != null) {
            // 处理期间没有计算明细的成本核算对象
            actPCCalcNotDetailDeal(index, calcCostObjectSet, costObjectResultDataSet, calcCostobjectFinalResultMap, processCalcMap, cbCalcresultIdMap);
        }
        // Result rows for zero-cost receipt entries are inserted only when some were collected.
        if (!addResultEntrys.isEmpty()) {
            //补充零成本完工入库分录的计算结果行
            addFactedZeroCalcResultRow(args, datainputFactory, addResultEntrys);
        }
        //删除没有分录的计算结果单
        deleteCalcResultEmptyBill(cbCalcresultIdMap);
    }

    /**
     * Prepares graded products: scrap cost objects found by PcScrapFactFindFunction are attached
     * to their process steps in cbProcessinfoMap, then ActCalcGradeFunction splits costs by grade.
     * The process structure objects are changed in place.
     */
    private DataSetX gradeProductProcess(ActCostCalcArgs args, ActCostCalcArgsVo calcArgsVo, ActCostCalcDataInputFactory dataInputFactory,
                                         Set<Long> gradeGroupIds, DataSetX calcDataSetX, DataSet factnedDataSet,
                                         Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap, Map<Long, List<ProcessStructInfo>> cbProcessinfoMap) {
        Map<Long, String> matGroFieMap = new HashMap<>(10);
        Map<String, String> srcFieldMap = new HashMap<>(5);
        Map<String, BigDecimal> matCateMap = new HashMap<>(16);
        // Fills the material-to-group-field, category and source-field maps that both reduce
        // functions read.
        dataInputFactory.buildGradeProductByGroupIds(gradeGroupIds, matGroFieMap, matCateMap, srcFieldMap);
        // Runs at once with the plain DataSet API, outside the AlgoX session, so the scrap lists
        // are set on the process steps before the grade function is built.
        DataSet scrapListDs = factnedDataSet.groupBy(new String[]{"costObjectId"})
                .reduceGroup(new PcScrapFactFindFunction(factnedDataSet.getRowMeta(), matGroFieMap, srcFieldMap, matCateMap,
                        calcCostobjectFinalResultMap, cbProcessinfoMap));
        if (!scrapListDs.isEmpty()) {
            // Each scrap row is added to the first process step of its main cost object whose
            // process entry and cost center match; the list is created on first use. E.g. a row
            // for cost object 9 at entry 70, center 500 is appended to that step's scrap list.
            for (Row row : scrapListDs) {
                Long mainCostObjectId = row.getLong("mainCostObjectId");
                List<ProcessStructInfo> cbProcessinfo = cbProcessinfoMap.get(mainCostObjectId);
                if (CadEmptyUtils.isEmpty(cbProcessinfo)) {
                    continue;
                }
                Long costObjectId = row.getLong("costObjectId");
                Long costCenterId = row.getLong("costCenterId");
                Long processentryid = row.getLong("processentryid");
                for (ProcessStructInfo processStructInfo : cbProcessinfo) {
                    if (processStructInfo.getProcessentryid().equals(processentryid) && processStructInfo.getCostcenterId().equals(costCenterId)) {
                        List<Long> scrapList = processStructInfo.getScrapList();
                        if (scrapList == null) {
                            processStructInfo.setScrapList(new ArrayList<>(10));
                        }
                        processStructInfo.getScrapList().add(costObjectId);
                        break;
                    }
                }
            }
        }
        // Groups per process step and element so ActCalcGradeFunction divides each cost across
        // graded products.
        calcDataSetX = calcDataSetX.groupBy(new String[] {"mainCostObjectId","costObjectId", "matId", "elementId",
                "subElementId", "outsourcetype", "carrytype", "pccostcenter", "processentryid" })
                .reduceGroup(new ActCalcGradeFunction(calcArgsVo, matGroFieMap, matCateMap, srcFieldMap));
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            calcDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDataSetX, args.getDebugColName(), args.getDebugColVal(),
                    args.getGetLogUniqueKey() + ":gradeProductProcess-two：", calcArgsVo.getMsgHander());
        }
        return calcDataSetX;
    }

    /**
     * Returns null when no assembly cost centers are set. A 0 in the set selects every main and
     * joint row; otherwise only main cost objects with a process step in an assembly cost center
     * are kept, each added once because of the break.
     */
    private DataSet getAssemblyCostobjectDs(DataSet mainJoinSideCostobjectDs,
                                            Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
                                            Map<Long, List<ProcessStructInfo>> processCalcMap) {
        DataSet mainJoinCostobjectCopyDs = null;
        Set<Long> assemblyCostCenterSet = args.getAssemblyCostCenterSet();
        if (assemblyCostCenterSet.isEmpty()) {
            return mainJoinCostobjectCopyDs; //未启用组装
        }
        if (assemblyCostCenterSet.contains(0L)) {
            mainJoinCostobjectCopyDs = mainJoinSideCostobjectDs.filter("producttype in('C','A')");
        } else {
            List<Long> assemblyCostobjectIds = new ArrayList<>(1);
            for (Long costObjectId : calcCostobjectFinalResultMap.keySet()) {
                List<ProcessStructInfo> pcStructInfos = processCalcMap.get(costObjectId);
                if (CadEmptyUtils.isEmpty(pcStructInfos)) {
                    continue;
                }
                for (ProcessStructInfo pcStructInfo : pcStructInfos) {
                    if (assemblyCostCenterSet.contains(pcStructInfo.getCostcenterId())) {
                        assemblyCostobjectIds.add(costObjectId);
                        // 避免重复添加成本对象
                        break;
                    }
                }
            }
            if (assemblyCostobjectIds.isEmpty()) {
                // When no cost object qualifies, the dataset is closed and null is returned.
                mainJoinSideCostobjectDs.close();
                return mainJoinCostobjectCopyDs;
            }
            // Builds the id list for the filter, e.g. ids 11 and 12 become "mainCostObjectId
            // in(11,12) and producttype in('C','A')"; the last comma is cut off.
            StringBuilder sb = new StringBuilder();
            for (Long costobject : assemblyCostobjectIds) {
                sb.append(costobject).append(",");
            }
            mainJoinCostobjectCopyDs = mainJoinSideCostobjectDs.filter("mainCostObjectId in("
                    + sb.toString().substring(0, sb.length() - 1) + ") and producttype in('C','A')");
        }
        return mainJoinCostobjectCopyDs;
    }

    /**
     * Fills processMatQtyMap from the assembly component list; returns without change for a null
     * or empty input or a null component set.
     */
    private void unionAddAssemblyCostDs(DataSet mainJoinCostobjectCopyDs, Map<Long, List<Object[]>> processMatQtyMap, int index,
                                        DebugInfoMsgHandler msgHander) {
        if (mainJoinCostobjectCopyDs == null || mainJoinCostobjectCopyDs.isEmpty()) {
            return;
        }
        DataSet assemblyDataSet = datainputFactory.buildAssemblyDataSet(args, mainJoinCostobjectCopyDs, true);
        if (assemblyDataSet != null) {
            if (StringUtils.isNotEmpty(args.getDebugColVal())) {
                AcaDataSetXLogUtil.logDataSet(assemblyDataSet, args.getDebugColName(), args.getDebugColVal(),
                        String.format(ResManager.loadKDString("%1$s:index:%2$s:组件清单数据：","ActProcessCalcAction_4","macc-aca-algox",new Object[0]),
                                args.getGetLogUniqueKey(), index), msgHander);
            }
            for (Row row : assemblyDataSet) {
                // Each entry is [processentryid, subMaterialId, subauxpty, stockqty, useqty] under
                // its costObjectId; the in-process calculation reads this layout.
                processMatQtyMap.computeIfAbsent(row.getLong("costObjectId"), t -> new ArrayList<>(10))
                        .add(new Object[] {row.getLong("processentryid"), row.getLong("subMaterialId"),
                                row.getLong("subauxpty"), row.getBigDecimal("stockqty"),
                                row.getBigDecimal("useqty")});
            }
        }
    }

    /**
     * Builds per-step sub-item detail from adjustments, material allocation and prior results,
     * turns it into JSON, left-joins it onto the detail rows and revises each sub-item group. It
     * only adds DataSetX steps to the session and runs nothing.
     */
    private DataSetX collectCalbyCostElementInfo(JobSession session, ActCostCalcArgsVo calcArgsVo, Set<Long> calcCostObjectSet,
            Set<Long> nestCalcResultIds, DataSetX detailDataSetX, int index,
            Map<String, List<ProextraPriceVo>> proextraPriceMap,
            Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
            Map<Long, List<ProcessStructInfo>> processCalcMap) {
        OrmInput materialSubDs = datainputFactory.buildMaterialAllocSubDataSet(args, calcCostObjectSet, true);
        OrmInput adjustSubCalcResultDs = datainputFactory.buildAdjustSubCalcResultDataSet(args, calcCostObjectSet, true);
        OrmInput preCalcResultDs = datainputFactory.buildPCDetailPreSubCalcResultDataSet(args, calcCostObjectSet, nestCalcResultIds);

        // Adjustment and prior-result sub-items are first shaped per cost object and related cost
        // object by their own reduce functions.
        DataSetX adjustSubCalcResultDsX = session.fromInput(adjustSubCalcResultDs);
        DataSetX subItemResultDsX = adjustSubCalcResultDsX.groupBy(new String[]{"costObjectId", "relaCostObjectId"})
                .reduceGroup(new ActCalcAdjuctSubDataDealFunction());

        DataSetX preCalcResultDsX = session.fromInput(preCalcResultDs);
        preCalcResultDsX = preCalcResultDsX.groupBy(new String[]{"costObjectId", "relaCostObjectId"})
                .reduceGroup(new ActCalcPcPreResultSubDealFunction());

        DataSetX materialSubDsX = session.fromInput(materialSubDs);
        // Material sub-items and prior sub-items are unioned onto the adjustments.
        subItemResultDsX = DataSetXHelper.unionIfRowDiff(subItemResultDsX, materialSubDsX);
        subItemResultDsX = DataSetXHelper.unionIfRowDiff(subItemResultDsX, preCalcResultDsX);
        subItemResultDsX = AcaDataSetXLogUtil.logDataSetX(subItemResultDsX, args.getDebugColName(), args.getDebugColVal(),
                String.format(ResManager.loadKDString("%1$s:index:%2$s:分项数据-合计前：","ActProcessCalcAction_5","macc-aca-algox",new Object[0]),
                        args.getGetLogUniqueKey(), index), calcArgsVo.getMsgHander());
        // Sub-item rows are matched to process steps the same way as the main detail, so both join
        // on the same step keys.
        subItemResultDsX = subItemResultDsX.groupBy(new String[]{"costObjectId", "processentryid", "pccostcenter"}).reduceGroup(new ActCalcPcMatchProcessFunction(processCalcMap, calcArgsVo));
        // Sums each sub-item amount column per sub-item key and process step.
        subItemResultDsX = subItemResultDsX.groupBy(new String[]{"costObjectId", "relaCostObjectId", "subelement", "subMatId",
                "subMatVerId", "subMatAuxId", "calckeycol", "selement", "ssubelement", "pccostcenter", "processentryid"})
                .sum("spdstartamt").sum("spdstartadjamt").sum("spdcurramt").sum("spdcomamt").sum("spdendamt")
                .sum("spdendadjamt").sum("spdsumamt");
        subItemResultDsX = AcaDataSetXLogUtil.logDataSetX(subItemResultDsX, args.getDebugColName(), args.getDebugColVal(),
                String.format(ResManager.loadKDString("%1$s:index:%2$s:分项数据-合计后：","ActProcessCalcAction_6","macc-aca-algox",new Object[0]),
                        args.getGetLogUniqueKey(), index), calcArgsVo.getMsgHander());
        // Turns each sub-item group into one row whose subjson column carries the group.
        DataSetX subItemResultRelaDsX = subItemResultDsX.groupBy(new String[] {"costObjectId",
                "relaCostObjectId", "subelement", "subMatId", "subMatVerId", "subMatAuxId", "calckeycol", "pccostcenter", "processentryid"})
                .reduceGroup(new ActCalcSubItemToJsonDealFunction());
        subItemResultRelaDsX = AcaDataSetXLogUtil.logDataSetX(subItemResultRelaDsX, args.getDebugColName(), args.getDebugColVal(),
                String.format(ResManager.loadKDString("%1$s:index:%2$s:分项数据-转json：","ActProcessCalcAction_7","macc-aca-algox",new Object[0]),
                        args.getGetLogUniqueKey(), index), calcArgsVo.getMsgHander());
        // Left join on all sub-item and process-step keys, so detail rows without a sub-item keep
        // a null subjson.
        detailDataSetX = detailDataSetX.leftJoin(subItemResultRelaDsX)
                .on("mainCostObjectId", "costObjectId")
                .on("costObjectId", "relaCostObjectId")
                .on("subElementId", "subelement")
                .on("subMatId", "subMatId")
                .on("subMatVerId", "subMatVerId")
                .on("subMatAuxId", "subMatAuxId")
                .on("calckeycol", "calckeycol")
                .on("pccostcenter", "pccostcenter")
                .on("processentryid", "processentryid")
                .select(detailDataSetX.getRowMeta().getFieldNames(), new String[]{"subjson"});
        detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(), args.getDebugColVal(),
                String.format(ResManager.loadKDString("%1$s:index:%2$s:计算明细关联json数据：","ActProcessCalcAction_8","macc-aca-algox",new Object[0]),
                        args.getGetLogUniqueKey(), index), calcArgsVo.getMsgHander());
        // Revises each sub-item group per main cost object using the material sub-element ids from
        // the context.
        detailDataSetX = detailDataSetX.groupBy(new String[]{"mainCostObjectId", "subElementId", "subMatId",
                "subMatVerId", "subMatAuxId", "calckeycol"}).reduceGroup(new ActCalcPcSubItemReviseDataFunction(calcArgsVo,
                proextraPriceMap, calcCostobjectFinalResultMap, this.getContext().getMatSubElementIds(), processCalcMap));
        detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(), args.getDebugColVal(),
                String.format(ResManager.loadKDString("%1$s:index:%2$s:修正分项数据：","ActProcessCalcAction_9","macc-aca-algox",new Object[0]),
                        args.getGetLogUniqueKey(), index), calcArgsVo.getMsgHander());
        return detailDataSetX;
    }

    /**
     * For level-1 cost objects without any detail, records errors for those that still have
     * receipts and writes quantity-only result rows when any quantity is non-zero.
     */
    private void actPCCalcNotDetailDeal(int index, Set<Long> calcCostObjectSet, DataSet costObjectResultDataSet,
                                        Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
                                        Map<Long, List<ProcessStructInfo>> processCalcMap,
                                        Map<Long, Long> cbCalcresultIdMap) {
        // Cost objects with detail are removed from this level's set; the rest have no detail.
        Set<Long> hasDetailCostObjectId = Sets.newHashSetWithExpectedSize(16);
        for (Row row : costObjectResultDataSet) {
            hasDetailCostObjectId.add(row.getLong("costObjectId"));
        }
        Set<Long> calcNoDetailCostObjectIds = Sets.newHashSetWithExpectedSize(128);
        calcNoDetailCostObjectIds.addAll(calcCostObjectSet);
        calcNoDetailCostObjectIds.removeAll(hasDetailCostObjectId);
        if (calcNoDetailCostObjectIds.isEmpty()) {
            return; // 期间均有明细数据
        }
        // Collects cost objects without detail whose result entries show a positive finished
        // quantity, to look up their receipts.
        Set<Long> calcMainJoinSideCostObjectSet = new HashSet<>(10);
        for (Long costObjectId : calcNoDetailCostObjectIds) {
            Map<Long, AcaResultFinalResultVO> resultVOMap = calcCostobjectFinalResultMap.get(costObjectId);
            if (resultVOMap != null) {
                for (AcaResultFinalResultVO resultVO : resultVOMap.values()) {
                    if (resultVO.getProFinQty() != null && resultVO.getProFinQty().compareTo(BigDecimal.ZERO) > 0) {
                        calcMainJoinSideCostObjectSet.add(costObjectId);
                    }
                }
            }
        }
        LogUtils.logInfo(logUniqueKey, logger, String.format(ResManager
                        .loadKDString("index%s【完工入库归集单】-无计算明细-开始", "ActProcessCalcAction_10",
                                "macc-aca-algox", new Object[0]), index));
        long start = System.currentTimeMillis();
        // Receipt lines for those cost objects; any cost object found is reported with the message
        // that it has a plan and completion but no cost input.
        DataSet factnedDataSet = datainputFactory.buildFactnedoutputDataSet(args, calcMainJoinSideCostObjectSet, null);
        LogUtils.logInfo(logUniqueKey, logger, String.format(ResManager
                        .loadKDString("index%1$s【完工入库归集单】-无计算明细-结束%2$s",
                                "ActProcessCalcAction_11", "macc-aca-algox",
                                new Object[0]), index, (System.currentTimeMillis() - start)));
        // Summed per cost object only to get the distinct ids with receipts.
        DataSet factnedCopyDataSet = factnedDataSet.groupBy(new String[] {"costObjectId"}).sum("proFinQty").finish();
        if (!factnedCopyDataSet.isEmpty()) {
            Set<Long> errCostObjectIds = Sets.newHashSetWithExpectedSize(16);
            for (Row row : factnedCopyDataSet) {
                errCostObjectIds.add(row.getLong("costObjectId"));
            }
            Map<Long, Set<String>> costcenterCostobjectMap = datainputFactory.buildCostObjectNumberSet(errCostObjectIds);
            if (!costcenterCostobjectMap.isEmpty()) {
                for (Map.Entry<Long, Set<String>> entry : costcenterCostobjectMap.entrySet()) {
                    List<String> errorInfos = new ArrayList<>(10);
                    for (String costobjectNum : entry.getValue()) {
                        String errorMsg = String.format(ResManager.loadKDString("成本核算对象：%s，有计划，有完工，无费用投入。",
                                "ActProcessCalcAction_12", "macc-aca-algox", new Object[0]), costobjectNum);
                        errorInfos.add(errorMsg);
                    }
                    // One error batch is written per cost center returned by
                    // buildCostObjectNumberSet.
                    ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), entry.getKey(), errorInfos, "1");
                }
            }
        }
        // Parameter rows for product entries, process entries and process sub-entries, filled by
        // genCalcResultParam and executed in batches.
        List<Object[]> pbParamLists = new ArrayList<>(10);
        List<Object[]> pcParamLists = new ArrayList<>(10);
        List<Object[]> pcSubParamLists = new ArrayList<>(10);
        for (Long costObjectId : calcNoDetailCostObjectIds) {
            Map<Long, AcaResultFinalResultVO> resultVOMap = calcCostobjectFinalResultMap.get(costObjectId);
            // Cost objects without result data or without a result bill are skipped.
            if (resultVOMap == null) {
                continue; //没有结果数据，直接跳过
            }
            Long calcResultId = cbCalcresultIdMap.get(costObjectId);
            if (CadEmptyUtils.isEmpty(calcResultId)) {
                continue; //没有计算结果单，直接跳过
            }
            // 只要有数据那就登记
            boolean isGen = false;
            // A row is written when any entry has a non-zero plan, start, start adjustment,
            // finished or end adjustment quantity, or when a process step of the cost object
            // carries cost-object quantities.
            for (AcaResultFinalResultVO resultVO : resultVOMap.values()) {
                if (resultVO.getProPlanQty().compareTo(BigDecimal.ZERO) != 0) {
                    isGen = true;
                    break;
                } else if (resultVO.getPdStartQty().compareTo(BigDecimal.ZERO) != 0) {
                    isGen = true;
                    break;
                } else if (resultVO.getStartAdjQty().compareTo(BigDecimal.ZERO) != 0) {
                    isGen = true;
                    break;
                } else if (resultVO.getProFinQty().compareTo(BigDecimal.ZERO) != 0) {
                    isGen = true;
                    break;
                } else if (resultVO.getEndAdjQty().compareTo(BigDecimal.ZERO) != 0) {
                    isGen = true;
                    break;
                } else {
                    if (processCalcMap.containsKey(costObjectId)) {
                        for (ProcessStructInfo processStructInfo : processCalcMap.get(costObjectId)) {
                            if (!CadEmptyUtils.isEmpty(processStructInfo.getCostobjectQty())) {
                                isGen = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (isGen) {
                genCalcResultParam(resultVOMap, costObjectId, processCalcMap, calcResultId, pbParamLists, pcParamLists, pcSubParamLists);
            }
        }

        // Process entries are inserted before their sub-entries, then product entries.
        if (!pcParamLists.isEmpty()) {
            ProcessCalcHelper.executeBatch(ProcessCalcHelper.PC_ENTRY_SQL, pcParamLists, args.getOrgId(),
                    args.getPeriodId());
        }
        if (!pcSubParamLists.isEmpty()) {
            ProcessCalcHelper.executeBatch(ProcessCalcHelper.PC_SUB_ENTRY_SQL, pcSubParamLists, args.getOrgId(),
                    args.getPeriodId());
        }
        if (!pbParamLists.isEmpty()) {
            ProcessCalcHelper.executeBatch(ProcessCalcHelper.PB_ENTRY_SQL, pbParamLists, args.getOrgId(),
                    args.getPeriodId());
        }
    }

    /**
     * Appends one product row per result entry with seq counting from 0, then one process entry
     * per cost object and one sub-entry per process step for this main cost object.
     */
    private void genCalcResultParam(Map<Long, AcaResultFinalResultVO> resultVOMap, Long mainCostobjectId,
                                    Map<Long, List<ProcessStructInfo>> processCalcMap,
                                    Long calcResultId, List<Object[]> pbParamLists,
                                    List<Object[]> pcParamLists, List<Object[]> pcSubParamLists) {
        int seq = 0;
        for (Map.Entry<Long, AcaResultFinalResultVO> entry : resultVOMap.entrySet()) {
            AcaResultFinalResultVO resultVo = entry.getValue();
            // Quantities are rounded half-up to the material precision, 0 when unset; e.g. 2.345
            // at precision 2 becomes 2.35.
            int matUnitPrecision = 0;
            if (resultVo.getMatUnitPrecision() != null) {
                matUnitPrecision = resultVo.getMatUnitPrecision();
            }
            BigDecimal proYearSumInputQty = resultVo.getYearSumInputQty(), proYearSumFinishQty = resultVo.getYearSumFinishQty();
            // After the first period, the year sums add this period's plan and finished
            // quantities, e.g. year input 100 plus plan 20 gives 120; in the first period they
            // equal this period's values.
            if (!args.isFirstPeriod()) {
                proYearSumInputQty = proYearSumInputQty.add(resultVo.getProPlanQty());
                proYearSumFinishQty = proYearSumFinishQty.add(resultVo.getProFinQty());
            } else {
                proYearSumInputQty = resultVo.getProPlanQty();
                proYearSumFinishQty = resultVo.getProFinQty();
            }
            // The cumulative input is pdSumQty plus proPlanQty and the cumulative completion is
            // sumComQty plus proFinQty minus endAdjQty, e.g. 50 + 10 - 2 = 58; proFinQty,
            // cumulative completion and year finish are written unrounded.
            pbParamLists.add(new Object[] {calcResultId, ID.genLongId(), seq++, "finalResult", entry.getKey(),
                    resultVo.getProductType(),
                    resultVo.getPdStartQty().setScale(matUnitPrecision, RoundingMode.HALF_UP),
                    resultVo.getStartAdjQty().setScale(matUnitPrecision, RoundingMode.HALF_UP),
                    resultVo.getProPlanQty().setScale(matUnitPrecision, RoundingMode.HALF_UP),
                    (resultVo.getPdSumQty().add(resultVo.getProPlanQty())).setScale(matUnitPrecision, RoundingMode.HALF_UP),
                    proYearSumInputQty.setScale(matUnitPrecision, RoundingMode.HALF_UP),
                    resultVo.getPdEndQty().setScale(matUnitPrecision, RoundingMode.HALF_UP),
                    resultVo.getEndAdjQty().setScale(matUnitPrecision, RoundingMode.HALF_UP),
                    resultVo.getProFinQty(), resultVo.getSumComQty().add(resultVo.getProFinQty()).subtract(resultVo.getEndAdjQty()), proYearSumFinishQty});
        }
        // Process entries are written only for cost objects with process structure.
        if (!processCalcMap.containsKey(mainCostobjectId)) {
            return;
        }
        Long resultEntryId = null;
        // Caches one entry id per cost object, so each gets a single process entry and all its
        // sub-entries point to it.
        Map<Long, Long> cbEntryIdMap = new HashMap<>(10);
        List<ProcessStructInfo> prossInfos = processCalcMap.get(mainCostobjectId);
        for (ProcessStructInfo info : prossInfos) {
            // Other cost objects in a step's quantity map get a sub-entry with zeros except the
            // two quantities held in that map's value array.
            if (!info.getCostobjectQty().isEmpty()) {
                for (Map.Entry<Long, BigDecimal[]> entry : info.getCostobjectQty().entrySet()) {
                    if (!entry.getKey().equals(mainCostobjectId)) {
                        resultEntryId = cbEntryIdMap.get(entry.getKey());
                        if (resultEntryId == null) {
                            resultEntryId = cbEntryIdMap.computeIfAbsent(entry.getKey(), t -> ID.genLongId());
                            pcParamLists.add(new Object[] {calcResultId, resultEntryId, "finalResult", entry.getKey()});
                        }
                        pcSubParamLists.add(new Object[] {resultEntryId, ID.genLongId(), info.getCostcenterId(),
                                info.getProcessentryid(), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                                BigDecimal.ZERO, entry.getValue()[0], entry.getValue()[1], BigDecimal.ZERO, BigDecimal.ZERO});
                    }
                }

            }
            // Each step also gets a sub-entry for its own cost object, with start, adjustment,
            // current, sum, qualified, actual and end quantities.
            resultEntryId = cbEntryIdMap.get(info.getCostobjectId());
            if (resultEntryId == null) {
                resultEntryId = cbEntryIdMap.computeIfAbsent(info.getCostobjectId(), t -> ID.genLongId());
                pcParamLists.add(new Object[] {calcResultId, resultEntryId, "finalResult", info.getCostobjectId()});
            }
            pcSubParamLists.add(new Object[]{resultEntryId, ID.genLongId(), info.getCostcenterId(),
                    info.getProcessentryid(), info.getStartqty(), info.getStartAdjQty(),
                    info.getCurrQty(), info.getSumqty(), BigDecimal.ZERO, info.getQualifyqty(),
                    info.getFactQty(), info.getEndqty(), info.getEndAdjQty()});
        }
    }

    /**
     * Deletes result bills of this level that have neither a product entry nor a process entry;
     * bills with either kind stay.
     */
    private void deleteCalcResultEmptyBill(Map<Long, Long> cbCalcresultIdMap) {
        Set<Long> idSet = new HashSet<>(cbCalcresultIdMap.values());
        QFilter idFilter = new QFilter("id","in", idSet);
        QFilter pbFilter = new QFilter("entryentity.id", ">", 0L);
        QFilter pcFilter = new QFilter("processentry.id", ">", 0L);
        DataSet resultDs = QueryServiceHelper.queryDataSet("calcresult", "aca_calcresult",
                "id", new QFilter[] {idFilter, pbFilter}, null);
        // Ids of bills with at least one product entry and, below, with at least one process entry
        // are taken out of the deletion set.
        Set<Long> pbIds = ActCalcHelper.getLongIdSetFromDs(resultDs, "id", false);
        DataSet pcDs = QueryServiceHelper.queryDataSet("calcresult", "aca_calcresult",
                "id", new QFilter[] {idFilter, pcFilter}, null);
        Set<Long> pcIds = ActCalcHelper.getLongIdSetFromDs(pcDs, "id", false);
        idSet.removeAll(pbIds);
        idSet.removeAll(pcIds);
        if (!idSet.isEmpty()) {
            QFilter filter = new QFilter("id","in", idSet);
            int x = DeleteServiceHelper.delete("aca_calcresult", filter.toArray());
            logger.info("【实际成本计算】清理为空的计算结果单 {} 条标识的记录", x);
        }
    }

    /**
     * Removes cost objects lacking process structure from calcCostObjectSet, removes their group
     * ids from calcMainJoinSideCostObjectSet, adds them to needPoCalcCostObjectIds and records a
     * message for each.
     */
    private void clearNotHasProcessInfoCb(Set<Long> calcCostObjectSet, Set<Long> calcMainJoinSideCostObjectSet,
                                 Map<Long, List<ProcessStructInfo>> processCalcMap,
                                 Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
                                 List<Long> needPoCalcCostObjectIds) {
        Set<Long> cbIds = new HashSet<>(calcCostObjectSet);
        cbIds.removeAll(processCalcMap.keySet());
        calcCostObjectSet.removeAll(cbIds);
        List<Long> mainJoinIds = new ArrayList<>(10);
        for (Long cbId : cbIds) {
            Map<Long, AcaResultFinalResultVO> resultVOMap = calcCostobjectFinalResultMap.get(cbId);
            if (resultVOMap != null) {
                mainJoinIds.addAll(resultVOMap.keySet());
            }
        }
        for (Long cbId : mainJoinIds) {
            calcMainJoinSideCostObjectSet.remove(cbId);
        }
        needPoCalcCostObjectIds.addAll(cbIds);
        logPcCostobjectInofo(cbIds,
                ResManager.loadKDString("成本核算对象：%s，未生成工序结构信息，使用工单成本计算。",
                        "ActProcessCalcAction_14", "macc-aca-algox", new Object[0]));
    }

    /**
     * Cost objects with more process steps than processMaxSize are moved to order-cost
     * calculation, e.g. 60 steps with a limit of 50. Only those with result data are moved; their
     * group ids leave the side set.
     */
    private void clearProcessMaxProcessSize(Set<Long> calcCostObjectSet, Set<Long> calcMainJoinSideCostObjectSet,
                                      Map<Long, List<ProcessStructInfo>> processCalcMap,
                                      Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
                                            List<Long> needPoCalcCostObjectIds) {
        List<Long> mainJoinCostObjectIds = new ArrayList<>(10);
        Set<Long> costObjectIdsToBeRemoved = new HashSet<>(10);
        processCalcMap.entrySet().stream().filter(entry -> entry.getValue().size() > processMaxSize)
                .forEach(
                        entry -> {
                            Map<Long, AcaResultFinalResultVO> resultVOMap = calcCostobjectFinalResultMap
                                    .getOrDefault(entry.getKey(), Collections.emptyMap());
                            if (!resultVOMap.isEmpty()) {
                                mainJoinCostObjectIds.addAll(resultVOMap.keySet());
                                costObjectIdsToBeRemoved.add(entry.getKey());
                            }
                        });
        calcCostObjectSet.removeAll(costObjectIdsToBeRemoved);
        needPoCalcCostObjectIds.addAll(costObjectIdsToBeRemoved);
        mainJoinCostObjectIds.forEach(calcMainJoinSideCostObjectSet::remove);
        if (!costObjectIdsToBeRemoved.isEmpty()) {
            logPcCostobjectInofo(costObjectIdsToBeRemoved,
                    ResManager.loadKDString("成本核算对象：%s，工序数超过系统最大限制，将使用工单成本计算。",
                            "ActProcessCalcAction_15", "macc-aca-algox", new Object[0]));
        }
    }


    /**
     * Writes one message per cost object bill number found, under cost center 0 of the current
     * level entry.
     */
    private void logPcCostobjectInofo(Set<Long> calcCostObjectSet, String tipMsg) {
        DataSet cbDs = QueryServiceHelper.queryDataSet("pcCalc-cb", "cad_costobject", "id,billno",
                new QFilter[] {new QFilter("id", "in", calcCostObjectSet)}, null);
        List<String> tipMsgs = new ArrayList<>();
        for (Row row : cbDs) {
            tipMsgs.add(String.format(tipMsg, row.getString("billno")));
        }
        ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), 0L, tipMsgs, "1");
    }

    /**
     * Inserts one result bill header per cost object with result data and returns the new bill id
     * per cost object. Bills get status "C", a generated bill number, the period end date as
     * business date and the cost center of the cost object's own result entry.
     */
    private Map<Long, Long> generateCalcresult(Set<Long> calcCostObjectSet, Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap) {
        String sql = "insert into t_aca_calcresult(fid,fbillno,fbillstatus,fcreatorid,fmodifierid,fauditorid,fauditdate,fmodifytime,fcreatetime,forgid,fcostaccountid,fcostobjectid,fcurrencyid,fbizdate,fcostcenterid,fperiodid) "
                + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        List<Object[]> paramList = new ArrayList<>(10);
        Map<Long, Long> cbCalcresultIdMap = new HashMap<>(10);
        Long userId = RequestContext.get().getCurrUserId();
        Date curDate = new Date();
        for (Long costObjectId : calcCostObjectSet) {
            Map<Long, AcaResultFinalResultVO> objectInfo = calcCostobjectFinalResultMap.get(costObjectId);
            if (objectInfo == null) {
                continue;
            }
            Long calcresultId = ID.genLongId();
            cbCalcresultIdMap.put(costObjectId, calcresultId);
            paramList.add(new Object[] {calcresultId, ID.genStringId(), "C",
                    userId, userId, userId, curDate, curDate, curDate, args.getOrgId(),
                    args.getCostAccountId(), costObjectId, args.getCurrencyId(),
                    args.getEndDate(), objectInfo.get(costObjectId).getCostcenterId(), args.getPeriodId()});
        }
        ProcessCalcHelper.executeBatch(sql, paramList, args.getOrgId(), args.getPeriodId());
        return cbCalcresultIdMap;
    }

}
