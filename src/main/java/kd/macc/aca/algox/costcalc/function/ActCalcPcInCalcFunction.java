/*
 * Splits the cost of one main cost object across its ordered processes and emits the resulting
 * rows. reduce gathers the group's rows into a dataset and starts processInCalc at the first
 * process. Each process step does four things in order. First, factInAlloc divides each row's
 * total (start + current + carried + adjustment) into in-process, finished and carry-forward
 * parts. Second, an optional negative-unit-price pass runs. Third, joinSideAlloc moves finished
 * cost to side products ("B") and join products ("A"), the main product being "C". Finally the
 * rows are collected, and each row's leftover carry quantity and amount become carryqty/carryamt
 * rows of the next process in a recursive call. The lookup maps come from the constructor and are
 * only read. subElementTypeMap and subElementMap are filled during side-product work and later
 * read within the same step.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.common.ProcessCalcHelper;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * A GroupReduceFunction over rows whose layout is the inherited sourceRowMeta; every field access
 * goes through its field index, and output rows keep that same layout (see getResultRowMeta).
 */
public class ActCalcPcInCalcFunction extends GroupReduceFunction {
    private ActCostCalcArgsVo args;

    /**
     * Values are strings of the form "std@driver@method"; getAllocStd splits them and the
     * getProdAllocStd* helpers pick segments 0, 1 and 2.
     */
    private Map<String, String> proallocstdMap;
    /**
     * Keyed "driver@costCenter@costObject"; getProdAllocStdVal falls back to costObject 0 when the
     * specific key is missing.
     */
    private Map<String, BigDecimal> inProdAllocStdValMap;
    /**
     * Read through ActCalcFunctionHelper.getCostobjectEquivalent, only when the in-process
     * standard is "2".
     */
    private Map<String, BigDecimal> equivalentMap;
    /**
     * Ordered process chain per main cost object id; processInCalc walks it by index, and reduce
     * emits nothing for a group with no entry.
     */
    private Map<Long, List<ProcessStructInfo>> cbProcessinfo = null;
    /**
     * Per main cost object id, the result VO of every cost object in its product group;
     * getProductType on these VOs drives the "A"/"B"/"C" branching.
     */
    private Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;
    /**
     * Price list entries keyed for ActCalcFunctionHelper.getsidePriceDyo; they supply side-product
     * unit prices per sub-element.
     */
    private Map<String, List<ProextraPriceVo>> proextraPriceMap;
    /**
     * Together with weightMap, passed to ActCalcFunctionHelper.getGroupCostObjectWeight to get
     * per-cost-object weights for a sub-element.
     */
    private Map<String, String> allocTypeMap;
    private Map<String, BigDecimal[]> weightMap;

    /**
     * Key fields for the dataset group-sums; amtFields lists the measure columns that are summed
     * and that getProductRow/copyRow reset.
     */
    private String[] groupFields = null;
    private String[] amtFields = null;
    /**
     * Sub-element id to sub-element type, filled from price entries in getSideSubElementCostMap
     * and read in calcSideSubElementCost to choose outsourcetype and isMfg. It lives on the
     * instance and is never cleared between groups.
     */
    private Map<Long, String> subElementTypeMap = Maps.newHashMapWithExpectedSize(8);
    /**
     * Sub-element id to element id, filled both from main rows and from price entries, so
     * synthesized side rows get an element id.
     */
    private Map<Long, Long> subElementMap = Maps.newHashMapWithExpectedSize(8);

    /**
     * Per main cost object, arrays laid out as [processId, material, aux, stock quantity, use
     * quantity], as read by calcAssemblyProcessMap.
     */
    private Map<Long, List<Object[]>> processAssemblyMatQtyMap = null;
    /**
     * When empty, mainJoinAllocStdCal declines and calcMainJoinProductCost falls back to
     * weight-based splitting.
     */
    private Map<String, String> proJoinStdMap = null;
    private Map<String, BigDecimal> joinProdAllocStdValMap = null;

    /**
     * Stores the passed maps and arrays by reference; nothing is copied here.
     */
    public ActCalcPcInCalcFunction(ActCostCalcArgsVo args,
            Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
            Map<Long, List<ProcessStructInfo>> cbProcessinfo, Map<String, String> proallocstdMap, Map<String, BigDecimal> inProdAllocStdValMap,
            Map<String, BigDecimal> equivalentMap, Map<String, String> allocTypeMap, Map<String, BigDecimal[]> weightMap,
            Map<String, List<ProextraPriceVo>> proextraPriceMap,
            String[] groupFields, String[] amtFields, Map<Long, List<Object[]>> processAssemblyMatQtyMap, Map<String, String> proJoinStdMap,
            Map<String, BigDecimal> joinProdAllocStdValMap) {
        this.args = args;
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
        this.cbProcessinfo = cbProcessinfo;
        this.proallocstdMap = proallocstdMap;
        this.inProdAllocStdValMap = inProdAllocStdValMap;
        this.equivalentMap = equivalentMap;
        this.allocTypeMap = allocTypeMap;
        this.weightMap = weightMap;
        this.proextraPriceMap = proextraPriceMap;
        this.groupFields = groupFields;
        this.amtFields = amtFields;
        this.processAssemblyMatQtyMap = processAssemblyMatQtyMap;
        this.proJoinStdMap = proJoinStdMap;
        this.joinProdAllocStdValMap = joinProdAllocStdValMap;
    }

    /**
     * Every row of the group is stamped with the first row's costObjectId as mainCostObjectId and
     * gets its pdSum fields updated. The values are then rebuilt into a DataSet so processInCalc
     * can filter by process entry and cost center. Errors and warnings gather in sets, so a
     * message repeated across rows is reported once by outputCalcMsg.
     */
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        List<Object[]> dataList = new ArrayList<>(10);
        Long mainCostobjectId = null;
        Long costCenterId = null;
        for (RowX row : iterable) {
            // Main cost object and cost center come from the first row only, which assumes the
            // grouping keys make them identical across the group.
            if (mainCostobjectId == null) {
                mainCostobjectId = row.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
                costCenterId = row.getLong(sourceRowMeta.getFieldIndex("costCenterId"));
            }
            row.set(sourceRowMeta.getFieldIndex("mainCostObjectId"), mainCostobjectId);
            setPdSumAmt(row);
            dataList.add(row.values());
        }
        // The rebuilt dataset uses sourceRowMeta, so the field names in processInCalc's filter
        // expressions resolve against the input layout.
        DataSet resultDs = Algo.create("ProcessCalcInCalcFunction-cb").createDataSet(dataList.iterator(), sourceRowMeta);
        Map<Long, AcaResultFinalResultVO> resultVos = calcCostobjectFinalResultMap.get(mainCostobjectId);
        List<ProcessStructInfo> cbinfos = cbProcessinfo.get(mainCostobjectId);
        // Without a process chain the group yields no output rows and no calculation messages.
        if (cbinfos == null) {
            return;
        }
        // The debug text buffer exists only for cost objects flagged for debugging; every later
        // append is guarded by a null check on it.
        boolean isCostobjectDebug = ActCalcFunctionHelper.isCostobjectDebug(args, mainCostobjectId);
        StringBuilder debugMsg = null;
        if (isCostobjectDebug) {
            debugMsg = new StringBuilder();
            debugMsg.append(ResManager.loadKDString("工序成本计算：\n", "ActCalcPcInCalcFunction_0", "macc-aca-algox", new Object[0]));
        }
        Set<String> errorMsgs = new HashSet<>();
        Set<String> warnMsgs = new HashSet<>();
        // The context is closed when the whole recursive walk over the processes has finished,
        // because every intermediate dataset is created inside that call.
        try (AlgoContext context = Algo.newContext()) {
            processInCalc(cbinfos, resultVos, 0, mainCostobjectId, resultDs, false, collector, errorMsgs, warnMsgs, debugMsg);
        }
        // Debug output needs both a message handler and a debug buffer.
        if (args.getMsgHander() != null && debugMsg != null) {
            args.getMsgHander().dealInfoMsg(debugMsg.toString());
        }
        ActCalcFunctionHelper.outputCalcMsg(args.getLevelEntryId(), costCenterId, errorMsgs, warnMsgs);
    }

    /**
     * Builds, per process of the chain, a map from "material@aux" to [stock quantity, use
     * quantity], summing entries that share a key. A null process id becomes 0, and ids that match
     * no process are skipped. For example, entries (P, 10, 0, 5, 2) and (P, 10, 0, 3, 1) give P ->
     * {"10@0": [8, 3]}.
     */
    private Map<ProcessStructInfo, Map<String, BigDecimal[]>> calcAssemblyProcessMap(List<ProcessStructInfo> cbinfos, Long mainCostobjectId) {
        Map<ProcessStructInfo, Map<String, BigDecimal[]>> pcAssemblyMatQtyMap = Maps.newHashMapWithExpectedSize(8);
        if (processAssemblyMatQtyMap.containsKey(mainCostobjectId)) {
            List<Object[]> processAssemblyMatQtyList = processAssemblyMatQtyMap.get(mainCostobjectId);
            for (Object[] processAssemblyMatQty : processAssemblyMatQtyList) {
                Long processId = Optional.ofNullable((Long) processAssemblyMatQty[0]).orElse(0L);
                ProcessStructInfo findInfo = ProcessCalcHelper.findProcessInfo(cbinfos, processId);
                if (findInfo == null) {
                    continue;
                }
                Map<String, BigDecimal[]> matMap = pcAssemblyMatQtyMap.computeIfAbsent(findInfo, t -> new HashMap<>());
                String matKey = String.format("%s@%s", processAssemblyMatQty[1], processAssemblyMatQty[2]);
                BigDecimal stockqty = BigDecimalUtil.getOrZero(processAssemblyMatQty[3]);
                BigDecimal useqty = BigDecimalUtil.getOrZero(processAssemblyMatQty[4]);
                // A new key gets a fresh array that must be put; for an existing key the stored
                // array is updated in place and put back.
                BigDecimal[] valArr = matMap.getOrDefault(matKey, new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO });
                valArr[0] = valArr[0].add(stockqty);
                valArr[1] = valArr[1].add(useqty);
                matMap.put(matKey, valArr);
            }
        }
        return pcAssemblyMatQtyMap;
    }

    /**
     * Walks the chain from the first process up to and including currInfo. The stock quantity is
     * replaced by the latest process that has the key, while the use quantity keeps adding up.
     * Example: process 1 has [8, 3], process 2 has [6, 4], current is process 2, so the result is
     * [6, 7]. The match is by reference, so an instance not in the list makes the loop scan every
     * process.
     */
    private BigDecimal[] calcCurrProcessQty(Long mat, Long autpty, List<ProcessStructInfo> cbinfos,
            Map<ProcessStructInfo, Map<String, BigDecimal[]>> pcAssemblyMatQtyMap, ProcessStructInfo currInfo) {
        String matKey = String.format("%s@%s", mat, autpty);
        BigDecimal[] val = { BigDecimal.ZERO, BigDecimal.ZERO };
        for (ProcessStructInfo cbinfo : cbinfos) {
            Map<String, BigDecimal[]> matMap = pcAssemblyMatQtyMap.get(cbinfo);
            if (matMap != null) {
                BigDecimal[] matVal = matMap.get(matKey);
                if (matVal != null) {
                    val[0] = matVal[0];// 替代。
                    val[1] = val[1].add(matVal[1]);// 累计。
                }
            }
            if (cbinfo == currInfo) {
                break;
            }
        }
        return val;
    }

    // 也可以直接 根据当前加工特征对象建立一个 左连接关联各个成本计算对象的数据（非汇总字段）即为该计算对象的发生值（如果有），如果没有则为空，然后各成本计算对象结果字段仅是sum对应的列，
    // 因为不管什么结果，为空就为0，然后再分配即可。而结果的行只需要对应child结果数据，也可以认为是 左连接。这样就只取加工特征涉及的成本计算对象的发生额，而不必把其它对象也拿出来。
    private void processInCalc(List<ProcessStructInfo> cbinfos, Map<Long, AcaResultFinalResultVO> resultVos, int index, Long mainCostobjectId,
            DataSet resultDs, boolean isNeedSum, Collector collector, Set<String> errorMsgs, Set<String> warnMsgs, StringBuilder debugMsg) {
        // Recursion stops when the index passes args.getMaxProcessSize or when the chain ends.
        // Rows for the current process and cost center are split off from the rest. Rows left over
        // from the previous step are merged by a group-sum, then allocated and emitted. Their
        // carry part is re-tagged to the next process and unioned into the remaining rows for the
        // next call.
        if (index > args.getMaxProcessSize()) {
            return;
        }
        ProcessStructInfo currInfo = cbinfos.get(index);
        if (debugMsg != null) {
            debugMsg.append(String.format("currProcess:costcenter-%s,processId-%s,processseq-%s,oprno-%s%n", currInfo.getCostcenterId(),
                    currInfo.getProcessentryid(), currInfo.getProcessseq(), currInfo.getOprno()));
        }
        // On the last process, factInAlloc forces repRadio to zero so all carry becomes finished,
        // and the side-product helpers read and write inAmt/inQty instead of comAmt/comQty.
        boolean isLastInfo = index >= cbinfos.size() - 1;
        // 查询该加工特征相关的数据
        // 注意：成本计算对象的数量应该控制下。
        DataSet currInfoDs = resultDs.filter(
                "processentryid=" + currInfo.getProcessentryid() + " and pccostcenter=" + currInfo.getCostcenterId());
        // Everything not belonging to the current process and cost center is kept for the
        // following calls, so each original row is allocated exactly once.
        DataSet resultInfoDs = resultDs
                .filter("!(processentryid=" + currInfo.getProcessentryid() + " and pccostcenter=" + currInfo.getCostcenterId() + ")");
        // isNeedSum is true only when the previous step added carry rows. The sum merges a carry
        // row with the native row of the same group key, and select restores the column order so
        // the later union with resultInfoDs lines up.
        if (isNeedSum) {
            currInfoDs = ProcessCalcHelper.datasetGroupSum(currInfoDs, groupFields, amtFields, null)
                    .select(resultInfoDs.getRowMeta().getFieldNames());
        }
        // Rows are materialized as RowX because the allocation steps below update them in place.
        List<RowX> rows = ProcessCalcHelper.getRowxsFromDs(currInfoDs, sourceRowMeta);
        AcaResultFinalResultVO mainResultVo = resultVos.get(mainCostobjectId);
        // The assembly quantity map is rebuilt on every step from the same input; only
        // calcCurrProcessQty's cut-off at currInfo makes it process-specific.
        Map<ProcessStructInfo, Map<String, BigDecimal[]>> pcAssemblyMatQtyMap = calcAssemblyProcessMap(cbinfos, mainCostobjectId);
        factInAlloc(cbinfos, currInfo, isLastInfo, rows, resultVos, mainResultVo, errorMsgs, debugMsg, pcAssemblyMatQtyMap);
        //完工负单价处理
        if (args.isNegaunitpricedeal()){
            // Runs after factInAlloc and before join/side splitting, so any fin values it moves to
            // in-process are no longer split to other products.
            factNegUnitPriceDeal(rows, currInfo, resultVos, mainCostobjectId, debugMsg);
        }
        List<RowX> joinSideRows = new ArrayList<>(10);
        // joinSideAlloc can refill the rows list and appends new rows for side and join products
        // to joinSideRows.
        joinSideAlloc(rows, joinSideRows, resultVos, currInfo, isLastInfo, debugMsg);
        if (joinSideRows.isEmpty()) {
            for (RowX row : rows) {
                if (!isEmptyRow(row)) {
                    // Rows that isEmptyRow flags (no sub-element, zero calcAmt, isMfg 1) are not
                    // emitted.
                    collector.collect(row);
                }
            }
        } else {
            // 避免结果重复，需要再汇总一遍。
            List<RowX> newRows = new ArrayList<>();
            // Main rows and generated product rows may share a group key (for example a main row
            // and its re-tagged copy), so they are summed once more before output.
            newRows.addAll(rows);
            newRows.addAll(joinSideRows);
            DataSet reDs = ProcessCalcHelper.getDataSetFromRowx(newRows, sourceRowMeta);
            // subMatUnitPrecision is passed as an extra field to the group-sum so it stays on the
            // summed rows.
            reDs = ProcessCalcHelper.datasetGroupSum(reDs, groupFields, amtFields, new String[] { "subMatUnitPrecision" })
                    .select(reDs.getRowMeta().getFieldNames());
            newRows = ProcessCalcHelper.getRowxsFromDs(reDs, sourceRowMeta);
            for (RowX row : newRows) {
                if (!isEmptyRow(row)) {
                    collector.collect(row);
                }
            }
        }
        if (index >= cbinfos.size() - 1) {
            return;
        }
        ProcessStructInfo nextInfo = cbinfos.get(index + 1);
        // 分配完后组织下加工特征的运转情况吧，即将分配后的本加工特征多余量全部结转到下一特征
        List<RowX> nextRows = new ArrayList<>();
        // A row whose carry quantity and amount are both zero is dropped, except rows isEmptyRow
        // flags, which are carried anyway.
        for (RowX row : rows) {
            BigDecimal comqty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "comqty");
            BigDecimal comamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "comamt");
            if (comqty.compareTo(BigDecimal.ZERO) == 0 && comamt.compareTo(BigDecimal.ZERO) == 0 && !isEmptyRow(row)) {
                continue;
            }
            // copyRow zeroes every amount field, so the next process sees this row only through
            // carryqty/carryamt, re-tagged to the next process entry and cost center. Example:
            // comqty 40 and comamt 800 become carryqty 40 and carryamt 800, which
            // getCalcQty/getCalcAmt then add to the next process's totals.
            RowX newRow = copyRow(row);
            newRow.set(sourceRowMeta.getFieldIndex("pccostcenter"), nextInfo.getCostcenterId());
            newRow.set(sourceRowMeta.getFieldIndex("processentryid"), nextInfo.getProcessentryid());
            newRow.set(sourceRowMeta.getFieldIndex("carryqty"), comqty);
            newRow.set(sourceRowMeta.getFieldIndex("carryamt"), comamt);
            nextRows.add(newRow);
        }
        DataSet ds;
        boolean addCaryQty = false;
        if (!nextRows.isEmpty()) {
            ds = ProcessCalcHelper.getDataSetFromRowx(nextRows, sourceRowMeta);
            // The union can leave two rows with the same key; the next call receives isNeedSum =
            // true and sums them.
            resultInfoDs = resultInfoDs.union(ds);// 需要汇总！！！
            addCaryQty = true;
        }
        // Each call handles one process, so the recursion depth is the number of processes walked.
        processInCalc(cbinfos, resultVos, index + 1, mainCostobjectId, resultInfoDs, addCaryQty, collector, errorMsgs, warnMsgs, debugMsg);
    }

    /**
     * Applies only when some non-side cost object has a non-zero stock quantity here and the rows'
     * finAmt total is non-zero. It then sums main, join and side quantities and prices the side
     * quantity. When the main+join amount has the wrong sign for the quantity, an error is
     * recorded and each row's finished quantity and amount move into in-process. Example: finished
     * total -50, no side products, main quantity 10, so the rows' fin values go to in.
     */
    private void factNegUnitPriceDeal(List<RowX> rows, ProcessStructInfo currInfo, Map<Long, AcaResultFinalResultVO> resultVos,
            Long mainCostobjectId, StringBuilder debugMsgs) {
        //完工负单价分配
        boolean hasFact=false;
        for (Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
            BigDecimal[] factQtyArr = entry.getValue();
            AcaResultFinalResultVO resultVo=resultVos.get(entry.getKey());
            if (resultVo==null){
                continue;
            }
            // Stock quantity comes from slot 1 of the per-cost-object quantity array, adjusted for
            // scrap by ProcessCalcHelper.
            BigDecimal factQty = ProcessCalcHelper.getStockQtyWithScrap(currInfo, entry.getKey(), factQtyArr[1]);
            if (factQty.compareTo(BigDecimal.ZERO)!=0) {
                if (!"B".equals(resultVo.getProductType())) {
                    hasFact = true;
                }
            }
        }
        if (!hasFact){
            return;
        }
        BigDecimal finTotalAmt=BigDecimal.ZERO;
        for(RowX itRow : rows){
            finTotalAmt= finTotalAmt.add(
                    ProcessCalcHelper.getBigDecimalVal(itRow, sourceRowMeta, "finAmt"));
        }
        if (finTotalAmt.compareTo(BigDecimal.ZERO)==0){
            return;
        }
        boolean isFactPositive =false;
        BigDecimal mainFact=BigDecimal.ZERO;// 主产品完工数量
        BigDecimal joinFact=BigDecimal.ZERO;// 联产品完工数量
        BigDecimal sideFact=BigDecimal.ZERO;// 副产品完工数量
        BigDecimal sideAmt=BigDecimal.ZERO; // 副产品分配金额

        for (Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
            BigDecimal[] factQtyArr = entry.getValue();
            AcaResultFinalResultVO resultVo=resultVos.get(entry.getKey());
            if (resultVo==null){
                continue;
            }
            BigDecimal factQty = ProcessCalcHelper.getStockQtyWithScrap(currInfo, entry.getKey(), factQtyArr[1]);
            if (factQty.compareTo(BigDecimal.ZERO)==0){
                continue;
            }
            if ("C".equals(resultVo.getProductType())){
                mainFact=mainFact.add(factQty);
            }else if ("A".equals(resultVo.getProductType())){
                joinFact=joinFact.add(factQty);
            }else if ("B".equals(resultVo.getProductType())){
                sideFact=sideFact.add(factQty);
                BigDecimal sidePrice=getSideFactAmt(resultVo);
                // The side amount is unit price sum times quantity, rounded to the amount scale
                // with mode 4, which is BigDecimal.ROUND_HALF_UP.
                sideAmt=sideAmt.add(sidePrice.multiply(factQty).setScale(args.getAmtScale(), 4));
            }
            // Only main and join products decide the expected sign; side quantities never set
            // isFactPositive.
            if (!"B".equals(resultVo.getProductType()) && factQty.compareTo(BigDecimal.ZERO)>0){
                isFactPositive =true;
            }
        }
        // When priced side output already exceeds the finished total, the rows are left as they
        // are and only a debug line is written.
        if (sideFact.compareTo(BigDecimal.ZERO)!=0 && sideAmt.compareTo(finTotalAmt)>0){
            if (debugMsgs!=null){
                debugMsgs.append(String.format("sideFact=%s,finTotalAmt=%s", sideFact,finTotalAmt)).append("\n");
            }
            return;
        }
        BigDecimal finMainJoinTotalAmt=finTotalAmt.subtract(sideAmt);
        // A positive amount with positive quantity, or a negative amount with no positive
        // quantity, is treated as normal and nothing changes. Example: qty 10 and main+join amount
        // 300 returns here; the same qty with -20 goes on to the reset.
        if ((isFactPositive && finMainJoinTotalAmt.compareTo(BigDecimal.ZERO)>0) ||
                (!isFactPositive && finMainJoinTotalAmt.compareTo(BigDecimal.ZERO)<0)){
            return;
        }
        if (debugMsgs!=null){
            debugMsgs.append(String.format(
                    "isFactPositive=%s,finTotalAmt=%s,finMainJoinTotalAmt=%s",
                     isFactPositive,finTotalAmt,finMainJoinTotalAmt)).append("\n");
        }
        DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(mainCostobjectId, "cad_costobject", "name");
        //成本核算对象“{0}”完工成本存在负单价，已按零成本处理。计算出的总完工金额为{1}。
        String errStr = String.format(ResManager.loadKDString("成本核算对象“%1$s”完工成本存在负单价，已按零成本处理。计算出的总完工金额为%2$s，主产品完工数量%3$s。", "ActCalcPcInCalcFunction_8", "macc-aca-algox", new Object[0]),
                ActCalcFunctionHelper.getDynName(costObjectDyo),
                finTotalAmt.stripTrailingZeros().toPlainString(),
                mainFact.stripTrailingZeros().toPlainString());
        if (sideAmt.compareTo(BigDecimal.ZERO)!=0){
            //副产品金额{x}
            errStr += String.format(ResManager.loadKDString(
                    "副产品金额为货币单位%s。",
                    "ActCalcPcInCalcFunction_9", "macc-aca-algox", new Object[0]),
                    sideAmt.stripTrailingZeros().toPlainString());
        }
        if (joinFact.compareTo(BigDecimal.ZERO)!=0){
            //联产品完工数量合计{x},
            errStr += String.format(ResManager.loadKDString(
                    "联产品完工数量合计%s。",
                    "ActCalcPcInCalcFunction_10", "macc-aca-algox", new Object[0]),
                    joinFact.stripTrailingZeros().toPlainString());
        }
        if (sideFact.compareTo(BigDecimal.ZERO)!=0){
            //副产品完工数量合计{x},
            errStr += String.format(ResManager.loadKDString(
                    "副产品完工数量合计%s。",
                    "ActCalcPcInCalcFunction_11", "macc-aca-algox", new Object[0]),
                    sideFact.stripTrailingZeros().toPlainString());
        }
        // The error is stored with cost center 0; the extra "1" argument is passed through to
        // insertCalcErrorInfo as is.
        ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),
                0L, errStr, "1");
        //分配完工：完工=0，在产=在产+原完工。只有负数才走到这，完了如果再处理发现本对象负单价，则单价>0，不走到这。如果
        //发现其它负单价对象，修改本对象的负单价后又为负单价，需要按顺序，后期的对象不影响前面的对象的判断。
        //已经确定完工金额肯定是负的了，也不用考虑再次分配的情况。
        for(RowX itRow : rows){
            // Example: finQty 10, finAmt -50, inQty 5, inAmt 30 become inQty 15, inAmt -20 and fin
            // 0/0. comQty and comAmt are not touched.
            BigDecimal finQty =  BigDecimalUtil.getOrZero(
                    itRow.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")));
            BigDecimal finAmt =  BigDecimalUtil.getOrZero(
                    itRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
            BigDecimal inQty= BigDecimalUtil.getOrZero(itRow.getBigDecimal(sourceRowMeta.getFieldIndex("inQty")));
            BigDecimal intAmt= BigDecimalUtil.getOrZero(itRow.getBigDecimal(sourceRowMeta.getFieldIndex("inAmt")));
            //成本=原成本+完工
            itRow.set(sourceRowMeta.getFieldIndex("inQty"), inQty.add(finQty));
            itRow.set(sourceRowMeta.getFieldIndex("inAmt"), finAmt.add(intAmt).setScale(args.getAmtScale(), 4));
            itRow.set(sourceRowMeta.getFieldIndex("finQty"), BigDecimal.ZERO);
            itRow.set(sourceRowMeta.getFieldIndex("finAmt"), BigDecimal.ZERO);
        }
    }

    /**
     * Sums the price of every price entry found for each cost center in the result's
     * costcenterFinQtyMap, keyed by material@version@aux with manuOrg "0". The quantities in that
     * map are not used, so the result is a per-unit figure that factNegUnitPriceDeal multiplies by
     * the side quantity. A null map gives zero, and a cost center without entries adds nothing.
     */
    private BigDecimal getSideFactAmt(AcaResultFinalResultVO resultVo){
        BigDecimal sideAmt=BigDecimal.ZERO;
        if (resultVo.getCostcenterFinQtyMap() == null){
            return sideAmt;
        }
        for (Entry<Long, BigDecimal> csEntry : resultVo.getCostcenterFinQtyMap().entrySet()) {
            String matKey = String.format("%s@%s@%s", resultVo.getMatId(), resultVo.getMatVerId(), resultVo.getMatAuxId());
            String manuOrg = "0";
            Long costcenterId = csEntry.getKey();
            List<ProextraPriceVo> sidePriceDyo = ActCalcFunctionHelper.getsidePriceDyo(args, args.getOrgId(), args.getCostAccountId(), proextraPriceMap, matKey,
                    String.valueOf(costcenterId), manuOrg, resultVo.getKeycol());
            if (sidePriceDyo == null) {
                continue;
            }
            for (ProextraPriceVo vo : sidePriceDyo) {
                sideAmt=sideAmt.add(vo.getPrice());
            }
        }
        return sideAmt;
    }

    /**
     * A row counts as empty only when all three hold: no sub-element id, zero calcAmt (null
     * counted as zero) and isMfg equal to 1.
     */
    private boolean isEmptyRow(RowX row) {
        Long subElementId = row.getLong(sourceRowMeta.getFieldIndex("subElementId"));
        BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("calcAmt")));
        int isMfg = row.getInteger(sourceRowMeta.getFieldIndex("isMfg"));
        if (CadEmptyUtils.isEmpty(subElementId) && BigDecimal.ZERO.compareTo(amount) == 0 && 1 == isMfg) {
            return true;
        }
        return false;
    }

    /**
     * Splits totalAllocQty over rows in proportion to getCalcQty and writes each share into
     * rowMap. One row, or a zero total, gives every row the total as is. The rounding difference
     * goes to the first row with the largest share. Example: total 10, three rows of calc quantity
     * 1, precision 0, so each gets 3, and the leftover 1 goes to the first row: 4, 3, 3.
     */
    private void dealInputQtyAlloc(List<RowX> rows, BigDecimal totalAllocQty, Map<RowX, BigDecimal> rowMap) {
        totalAllocQty = totalAllocQty == null ? BigDecimal.ZERO : totalAllocQty;
        if (rows.size() == 1 || BigDecimal.ZERO.compareTo(totalAllocQty) == 0) {
            for (RowX row : rows) {
                rowMap.put(row, totalAllocQty);
            }
            return;
        }
        // The precision of the first row is used for every row of the split.
        int precision = getMatUnit(rows.get(0), "subMatUnitPrecision");
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal maxAbsQty = null;
        for (RowX row : rows) {
            BigDecimal calcQty = getCalcQty(row);
            totalQty = totalQty.add(calcQty);
            if (maxAbsQty == null || maxAbsQty.compareTo(calcQty.abs()) < 0) {
                maxAbsQty = calcQty.abs();
            }
        }
        // Calc quantities that cancel to zero fall back to the largest absolute value; for 5 and
        // -5 the divisor becomes 5, giving ratios 1 and -1.
        if (totalQty.compareTo(BigDecimal.ZERO) == 0 && maxAbsQty != null) {
            totalQty = maxAbsQty;
        }
        RowX maxRow = null;
        BigDecimal diffVal = totalAllocQty;
        for (RowX row : rows) {
            BigDecimal radio = null;
            // Reached only when every calc quantity is zero; each row then gets an equal share.
            if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
                radio = BigDecimal.ONE.divide(new BigDecimal(rows.size()), 10, RoundingMode.HALF_UP);
            } else {
                BigDecimal calcQty = getCalcQty(row);
                radio = calcQty.divide(totalQty, 10, RoundingMode.HALF_UP);
            }
            BigDecimal rowInvVal = radio.multiply(totalAllocQty).setScale(precision, RoundingMode.HALF_UP);
            diffVal = diffVal.subtract(rowInvVal);
            rowMap.put(row, rowInvVal);
            if (maxRow == null || rowMap.get(maxRow).compareTo(rowInvVal) < 0) {
                maxRow = row;
            }
        }
        if (diffVal.compareTo(BigDecimal.ZERO) != 0 && maxRow != null) {
            BigDecimal val = rowMap.get(maxRow).add(diffVal);
            rowMap.put(maxRow, val);
        }
    }

    /**
     * Groups the rows by subMat@subMatAux. For each group it gets stock and use quantities through
     * the current process and scales pcFactQty by use/stock to get the group's consumed quantity,
     * which dealInputQtyAlloc splits across the group. Rows of one group share the key, so every
     * pass yields the same quantities and re-splits the group; the entries of the last pass
     * remain. Example: stock 100, use 250, pcFactQty 4, precision 2 gives rate 2.5 and total
     * 10.00.
     */
    private Map<RowX, BigDecimal> getAssemblyFinQty(List<RowX> rows, List<ProcessStructInfo> cbinfos,
            ProcessStructInfo currInfo, Map<ProcessStructInfo, Map<String, BigDecimal[]>> pcAssemblyMatQtyMap, BigDecimal pcFactQty,
            StringBuilder debugMsg) {
        Map<String, List<RowX>> groupListMap = Maps.newHashMapWithExpectedSize(10);
        for (RowX itRow : rows) {
            String key = String.format("%s@%s", itRow.getLong(sourceRowMeta.getFieldIndex("subMatId")),
                    itRow.getLong(sourceRowMeta.getFieldIndex("subMatAuxId")));
            groupListMap.computeIfAbsent(key, t -> new ArrayList<>(5)).add(itRow);
        }
        Map<RowX, BigDecimal> assmeblyQtyMap = Maps.newHashMapWithExpectedSize(10);
        for (Entry<String, List<RowX>> entry : groupListMap.entrySet()) {
            for (RowX row : entry.getValue()) {
                int precision = getMatUnit(row, "subMatUnitPrecision");
                BigDecimal[] values = calcCurrProcessQty(row.getLong(sourceRowMeta.getFieldIndex("subMatId")),
                    row.getLong(sourceRowMeta.getFieldIndex("subMatAuxId")), cbinfos, pcAssemblyMatQtyMap, currInfo);
                BigDecimal stockQty = values[0];
                BigDecimal useQty = values[1];
                if (debugMsg != null) {
                    debugMsg.append(String.format("allocStd:ASSEMBLY,%s,stockQty:%s,useQty:%s%n",
                        entry.getKey(),stockQty.toPlainString(), useQty.toPlainString()));
                }
                BigDecimal totalQty = BigDecimal.ZERO;
                // A zero stock or use quantity leaves the total at zero, so every row of the group
                // gets zero consumed quantity.
                if (useQty.compareTo(BigDecimal.ZERO) != 0 && stockQty.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal unitFinUseRate = useQty.divide(stockQty, 10, RoundingMode.HALF_UP);
                    totalQty = unitFinUseRate.multiply(pcFactQty).setScale(precision, RoundingMode.HALF_UP);
                }
                dealInputQtyAlloc(entry.getValue(), totalQty, assmeblyQtyMap);
            }
        }
        return assmeblyQtyMap;
    }

    /**
     * For each row it sets carry (com) and in-process (in) from the row total, based on the
     * process state and the in-process allocation standard. It then moves the completed share of
     * the carry into finished (fin) using repRadio. A row whose sub-element has no standard
     * records an error and stops the loop, so later rows keep their incoming values. calcQty and
     * calcAmt are written back for later steps.
     */
    private void factInAlloc(List<ProcessStructInfo> cbinfos, ProcessStructInfo currInfo, boolean isLastInfo, List<RowX> rows,
            Map<Long, AcaResultFinalResultVO> resultVos, AcaResultFinalResultVO mainResultVo, Set<String> errorMsgs, StringBuilder debugMsg,
            Map<ProcessStructInfo, Map<String, BigDecimal[]>> pcAssemblyMatQtyMap) {
        // Main and join finished quantity at this process; zero means nothing leaves the process
        // from these rows.
        BigDecimal pcFactQty = ProcessCalcHelper.getMainJoinFinQty(currInfo, resultVos);
        BigDecimal proIntrQty = ActCalcFunctionHelper.getMainAndJoinProEndQty(resultVos);
        Map<RowX, BigDecimal> assmeblyQtyMap = getAssemblyFinQty(rows, cbinfos, currInfo, pcAssemblyMatQtyMap, pcFactQty, debugMsg);
        for (RowX row : rows) {
            BigDecimal calcQty = getCalcQty(row);
            BigDecimal calcAmt = getCalcAmt(row);
            BigDecimal inSubAdjQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("inSubAdjQty"));
            BigDecimal inSubAdjAmt = row.getBigDecimal(sourceRowMeta.getFieldIndex("inSubAdjAmt"));
            int precision = getMatUnit(row, "subMatUnitPrecision");
            Long subElementId = row.getLong(sourceRowMeta.getFieldIndex("subElementId"));
            String allocStdStr = ActCalcFunctionHelper.getProductProcessAllocStd(proallocstdMap, args.getCostAccountId(), currInfo.getCostcenterId(), subElementId,
                currInfo);
            // A missing configuration yields a null array, so getProdAllocStd returns null and the
            // error branch below is taken.
            String[] allocStdVal = allocStdStr != null ? getAllocStd(allocStdStr) : null;
            String allocStd = getProdAllocStd(allocStdVal);
            if (StringUtils.isEmpty(allocStd)) {
                errorMsgs.add(getErrorCtElementStr(currInfo.getCostcenterId(), subElementId, ResManager.loadKDString(
                    "在产品分配失败，成本中心“%1$s”成本子要素“%2$s”，未找到“在产品分配标准”。",
                    "ActCalcPcInCalcFunction_1", "macc-aca-algox", new Object[0])));
                return;
            }
            // repRadio is the share of the carry that stays carried instead of being finished;
            // calcRepRadio derives it from the process's quantities.
            BigDecimal repRadio = calcRepRadio(currInfo, resultVos, subElementId);
            BigDecimal comQty = BigDecimal.ZERO;
            BigDecimal comAmt = BigDecimal.ZERO;
            // A carry-forward process passes the whole total to the next process: repRadio 1 makes
            // storeRadio 0, so no finished part is taken.
            if (currInfo.isCarryNextForword()) {
                repRadio = BigDecimal.ONE;
                comQty = calcQty;
                comAmt = calcAmt;
            } else if (proIntrQty.compareTo(BigDecimal.ZERO) <= 0) {
                comQty = calcQty;
                comAmt = calcAmt;
            } else if (pcFactQty.compareTo(BigDecimal.ZERO) == 0) {
                comQty = BigDecimal.ZERO;
                comAmt = BigDecimal.ZERO;
            } else if (inSubAdjQty != null && inSubAdjAmt != null) {
                comQty = calcQty.subtract(inSubAdjQty).setScale(precision, RoundingMode.HALF_UP);
                comAmt = calcAmt.subtract(inSubAdjAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
            } else if (!"0".equals(allocStd) && currInfo.getEndqty().compareTo(BigDecimal.ZERO) > 0) {
                if ("1".equals(allocStd) || "2".equals(allocStd)) {
                    // Example: calc 100 units / 1000 amount, finished 80, ending 40, equivalent
                    // 0.5, so ratio 80 / (20 + 80) = 0.8, com 80/800 and in 20/200.
                    BigDecimal radio = calcEquivalentRadio(allocStd, currInfo, resultVos, equivalentMap, subElementId, errorMsgs);
                    comQty = calcQty.multiply(radio).setScale(precision, RoundingMode.HALF_UP);
                    comAmt = calcAmt.multiply(radio).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                } else if ("6".equals(allocStd)) {
                    // The custom value is the fraction kept in-process; a value outside [0, 1]
                    // records an error and is treated as 0, so everything leaves. Example:
                    // allocVal 0.25 and amount 1000 give in 250 and com 750.
                    BigDecimal allocVal = getCustomAllocRadio(allocStdVal, allocStdStr, allocStd, proallocstdMap, mainResultVo, debugMsg);
                    if (allocVal.compareTo(BigDecimal.ZERO) < 0 || allocVal.compareTo(BigDecimal.ONE) > 0) {
                        errorMsgs.add(getErrorCbElementStr(mainResultVo.getCostcenterId(), mainResultVo.getCostcenterId(), subElementId,
                            ResManager.loadKDString("在产品分配失败，成本中心“%1$s”成本对象“%2$s”成本子要素“%3$s”自定义分配标准按比例计算时，分配标准值不在[0,1]之间。",
                                "ActCalcPcInCalcFunction_2", "macc-aca-algox", new Object[0])));
                        allocVal = BigDecimal.ZERO;
                    }
                    BigDecimal intAmt = calcAmt.multiply(allocVal);
                    BigDecimal intQty = calcQty.multiply(allocVal);
                    comAmt = calcAmt.subtract(intAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                    comQty = calcQty.subtract(intQty).setScale(precision, RoundingMode.HALF_UP);
                } else if ("3".equals(allocStd)) {
                    // The assembly quantity becomes the carried quantity, and its amount is priced
                    // at the row's average unit cost. Example: calc 50 units / 500 amount and
                    // assembly quantity 20 give price 10 and com 20/200.
                    comQty = BigDecimalUtil.getOrZero(assmeblyQtyMap.get(row));
                    if (calcQty.compareTo(BigDecimal.ZERO) != 0 && comQty.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal matPrice = calcAmt.divide(calcQty, 10, RoundingMode.HALF_UP);
                        if (matPrice.compareTo(BigDecimal.ZERO) >= 0) {
                            comAmt = comQty.multiply(matPrice).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                        } else {
                            // 如果物料单价是负数，默认不进行替代出库比例计算，数量金额均不结转
                            comAmt = BigDecimal.ZERO;
                            comQty = BigDecimal.ZERO;
                        }
                    } else {
                        comAmt = BigDecimal.ZERO;
                        comQty = BigDecimal.ZERO;
                    }
                }
            } else {
                comQty = calcQty;
                comAmt = calcAmt;
            }
            if (debugMsg != null) {
                debugMsg.append(String.format("currProcess:subElementId-%s,allocStd-%s,repRadio-%s", subElementId, allocStd, repRadio));
            }
            // in is always the remainder of the total, so com + in equals calc before the finished
            // split.
            BigDecimal inQty = calcQty.subtract(comQty).setScale(precision, RoundingMode.HALF_UP);
            BigDecimal inAmt = calcAmt.subtract(comAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
            // On the last process nothing may stay carried, so repRadio is forced to zero and the
            // finished split takes all of com.
            if (isLastInfo) {
                repRadio = BigDecimal.ZERO;
            }
            BigDecimal finQty = BigDecimal.ZERO;
            BigDecimal finAmt = BigDecimal.ZERO;
            // 由于联副产品的存在，可能存在本工序没有完工或者完工很少 还有的情况。
            if (repRadio.compareTo(BigDecimal.ZERO) == 0 && comAmt.compareTo(BigDecimal.ZERO) != 0
                    && !ProcessCalcHelper.isMainJoinFact(currInfo, resultVos)) {
                inQty = inQty.add(comQty);
                inAmt = inAmt.add(comAmt);
                comAmt = BigDecimal.ZERO;
                comQty = BigDecimal.ZERO;
            } else {
                // 计算完工，注意如果当前工序完工完全属于联产品或者副产品，那单独有其它地方处理。
                BigDecimal storeRadio = BigDecimal.ONE.subtract(repRadio);
                if (BigDecimal.ONE.compareTo(storeRadio) == 0) {
                    finQty = comQty;
                    finAmt = comAmt;
                } else {
                    finQty = comQty.multiply(storeRadio).setScale(precision, RoundingMode.HALF_UP);
                    finAmt = comAmt.multiply(storeRadio).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                }
                comQty = comQty.subtract(finQty);
                comAmt = comAmt.subtract(finAmt);
            }
            // Rows are updated in place; later steps in processInCalc and the carry-row build read
            // these fields from the same objects.
            row.set(getSourceRowMeta().getFieldIndex("comQty"), comQty);
            row.set(getSourceRowMeta().getFieldIndex("comAmt"), comAmt);
            row.set(getSourceRowMeta().getFieldIndex("inQty"), inQty);
            row.set(getSourceRowMeta().getFieldIndex("inAmt"), inAmt);
            row.set(getSourceRowMeta().getFieldIndex("finQty"), finQty);
            row.set(getSourceRowMeta().getFieldIndex("finAmt"), finAmt);
            row.set(getSourceRowMeta().getFieldIndex("calcQty"), calcQty);
            row.set(getSourceRowMeta().getFieldIndex("calcAmt"), calcAmt);
        }
    }

    /**
     * Looks up the custom standard value for the row's driver. If none exists, it reads the cost
     * center's default standard (sub-element 0) and, when that has the same standard and method
     * but a different driver, tries that driver. A value still missing becomes zero, which keeps
     * nothing in-process.
     */
    private BigDecimal getCustomAllocRadio(String[] allocStdVal, String allocStdStr, String allocStd, Map<String, String> proallocstdMap,
            AcaResultFinalResultVO mainResultVo, StringBuilder debugMsg) {
        String costdriver = getProdAllocStdCostdriver(allocStdVal);
        String calcmethod = getProdAllocStdCalcmethod(allocStdVal);
        BigDecimal allocVal = getProdAllocStdVal(costdriver, mainResultVo.getCostcenterId(), mainResultVo.getCostcenterId());
        if (debugMsg != null) {
            debugMsg.append("allocStd=6,allocStdStr=").append(allocStdStr).append(",allocVal=").append(allocVal).append("\n");
        }
        if (allocVal == null) {
            // 找不到自定义分配标准值时，取成本中心默认分配标准：标准与计算方法一致而动因不同时，使用其动因的标准值
            String allocCompStdStr = ActCalcFunctionHelper.getProductAllocStd(proallocstdMap, args.getCostAccountId(),
                mainResultVo.getCostcenterId(), 0L);
            String[] allocCompStdVal = allocCompStdStr != null ? getAllocStd(allocCompStdStr) : null;
            String compAllocStd = getProdAllocStd(allocCompStdVal);
            String compCostdriver = getProdAllocStdCostdriver(allocCompStdVal);
            String compCalcmethod = getProdAllocStdCalcmethod(allocCompStdVal);
            if (allocStd.equals(compAllocStd) && calcmethod.equals(compCalcmethod) && !costdriver.equals(compCostdriver)) {
                allocVal = getProdAllocStdVal(compCostdriver, mainResultVo.getCostcenterId(), mainResultVo.getCostcenterId());
                if (debugMsg != null) {
                    debugMsg.append("allocStd=6,allocCompStdStr=").append(allocCompStdStr).append(",allocVal=").append(allocVal).append("\n");
                }
            }
        }
        if (allocVal == null) {
            allocVal = BigDecimal.ZERO;
        }
        return allocVal;
    }

    /**
     * Example: driver "D1", cost center 100 and object 200 try "D1@100@200" first and then
     * "D1@100@0"; null if neither exists.
     */
    private BigDecimal getProdAllocStdVal(String costdriver, Long costCenterId, Long costObjectId) {
        String key = String.format("%s@%s@%s", costdriver, costCenterId, costObjectId);
        BigDecimal allocVal = inProdAllocStdValMap.get(key);
        if (allocVal == null) {
            // 先找对象。再找全局。
            key = String.format("%s@%s@%s", costdriver, costCenterId, 0L);
            allocVal = inProdAllocStdValMap.get(key);
        }
        return allocVal;
    }

    // 计算约当系数比例
    private BigDecimal calcEquivalentRadio(String allocStd, ProcessStructInfo currInfo, Map<Long, AcaResultFinalResultVO> resultVos,
            Map<String, BigDecimal> equivalentMap, Long subElementId, Set<String> errorMsgs) {
        // Returns finished / (ending × equivalent + finished). The equivalent is 1 except under
        // standard "2", where a missing setting records an error and uses 1. Without join products
        // the process's own finished plus qualified quantity is used. With join products each cost
        // object's quantities are weighted, and only currInfo's own cost object adds ending
        // quantity. A zero divider gives ratio 0.
        BigDecimal equivalent = BigDecimal.ONE;
        if ("2".equals(allocStd)) {
            equivalent = ActCalcFunctionHelper.getCostobjectEquivalent(equivalentMap, args.getCostAccountId(), currInfo.getCostcenterId(),
                currInfo.getCostobjectId(), subElementId);
            if (equivalent == null) {
                errorMsgs.add(getErrorCbElementStr(currInfo.getCostcenterId(), currInfo.getCostobjectId(), subElementId, ResManager.loadKDString(
                    "在产品分配失败，成本中心“%1$s”、成本对象“%2$s”、子要素“%3$s”未设置约当系数。",
                    "ActCalcPcInCalcFunction_3", "macc-aca-algox", new Object[0])));
                equivalent = BigDecimal.ONE;
            }
        }
        BigDecimal totalFactQty = currInfo.getFactQty().add(currInfo.getQualifyqty());
        BigDecimal totalEndqty = currInfo.getEndqty();
        // Example with join products: main weight 1 with quantities [10, 50] and join weight 0.5
        // with [0, 40], giving total finished 60 + 20 = 80; with ending quantity 20 and equivalent
        // 1 the ratio is 80 / 100 = 0.8.
        if (ActCalcFunctionHelper.isContainsJoinProduct(resultVos)) {
            totalFactQty = BigDecimal.ZERO;
            totalEndqty = BigDecimal.ZERO;
            // 按约当系数计算，若配置了联副产品，则需算出主产品的权重。
            Map<Long, BigDecimal> groupCostobjWeightMap = ActCalcFunctionHelper.getGroupCostObjectWeight(resultVos, allocTypeMap, weightMap,
                subElementId);
            // 再对所有计算对象赋值。
            for (Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
                BigDecimal[] factQtyArr = entry.getValue();
                BigDecimal weight = getCostobjectWeight(groupCostobjWeightMap, entry.getKey());
                if (entry.getKey().equals(currInfo.getCostobjectId())) {
                    totalFactQty = totalFactQty.add(factQtyArr[0].add(factQtyArr[1]).multiply(weight).setScale(10, RoundingMode.HALF_UP));
                    totalEndqty = totalEndqty.add(currInfo.getEndqty().multiply(weight).setScale(10, RoundingMode.HALF_UP));
                } else {
                    totalFactQty = totalFactQty.add(factQtyArr[0].add(factQtyArr[1]).multiply(weight).setScale(10, RoundingMode.HALF_UP));
                }
            }
        }
        BigDecimal divider = totalEndqty.multiply(equivalent).add(totalFactQty);
        BigDecimal radio = BigDecimal.ZERO;
        if (divider.compareTo(BigDecimal.ZERO) != 0) {
            radio = totalFactQty.divide(divider, 10, RoundingMode.HALF_UP);
        }
        return radio;
    }

    /**
     * Total quantity available at the process. Example: start 10 + current 30 + carried 40 +
     * adjustment -5 = 75.
     */
    private BigDecimal getCalcQty(RowX row) {
        BigDecimal startqty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "pdStartQty");
        BigDecimal currqty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "qty");
        BigDecimal carryqty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "carryqty");
        BigDecimal startadjqty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "startadjqty");
        return startqty.add(currqty).add(carryqty).add(startadjqty);
    }

    /**
     * Same composition as getCalcQty for amounts: start, current, carried and start adjustment.
     */
    private BigDecimal getCalcAmt(RowX row) {
        BigDecimal startamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "pdStartAmt");
        BigDecimal curramt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "amount");
        BigDecimal carryamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "carryamt");
        BigDecimal startadjamt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "startadjamt");
        return startamt.add(curramt).add(carryamt).add(startadjamt);
    }

    /**
     * A missing precision field value gives scale 0, so quantities round to whole units.
     */
    private int getMatUnit(RowX row, String matkey) {
        Integer matprecision = row.getInteger(sourceRowMeta.getFieldIndex(matkey));
        if (matprecision == null) {
            matprecision = 0;
        }
        return matprecision;
    }

    /**
     * Called once per input row in reduce; pdSumQty/pdSumAmt get the row's own current quantity
     * and amount added.
     */
    private void setPdSumAmt(RowX row) {
        BigDecimal qty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "qty");
        BigDecimal amount = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "amount");
        BigDecimal pdSumQty = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "pdSumQty");
        BigDecimal pdSumAmt = ProcessCalcHelper.getBigDecimalVal(row, sourceRowMeta, "pdSumAmt");
        row.set(sourceRowMeta.getFieldIndex("pdSumQty"), qty.add(pdSumQty));
        row.set(sourceRowMeta.getFieldIndex("pdSumAmt"), amount.add(pdSumAmt));
    }

    // 联副产品分配
    private void joinSideAlloc(List<RowX> mainRows, List<RowX> joinSideRows, Map<Long, AcaResultFinalResultVO> resultVos,
            ProcessStructInfo currInfo, boolean isLastInfo, StringBuilder debugMsg) {
        // Nothing to split when the group has a single cost object or no product completed at this
        // process. Side products are handled first, and that step can replace the contents of
        // mainRows. The main/join split follows on the updated rows unless only side products
        // completed.
        if (resultVos.size() == 1 || !ProcessCalcHelper.isContainsProductFactned(currInfo)) {
            return;
        }
        if (mainRows.isEmpty()) {
            return;
        }
        boolean isOnlySideFactned = ProcessCalcHelper.isOnlySideFactned(currInfo, resultVos);
        List<RowX> sideRows = calcSideProductCost(mainRows, resultVos, currInfo, isOnlySideFactned, isLastInfo, debugMsg);
        // 主副联产品
        List<RowX> joinRows = null;
        if (!isOnlySideFactned) {
            joinRows = calcMainJoinProductCost(mainRows, resultVos, currInfo);
        }
        joinSideRows.addAll(sideRows);
        if (joinRows != null) {
            joinSideRows.addAll(joinRows);
        }
    }

    // 计算主联产品成本
    private List<RowX> calcMainJoinProductCost(List<RowX> mainRows, Map<Long, AcaResultFinalResultVO> resultVoMaps,
            ProcessStructInfo currInfo) {
        // Runs only when a join product ("A") completed here. Each main row is first offered to
        // mainJoinAllocStdCal; otherwise its finished quantity and amount are split across main
        // and join products by completed quantity × weight. The main row keeps the main share and
        // a new row is made per join product, with the rounding difference going to the row with
        // the largest amount. A zero weighted total with non-zero quantities records an error and
        // stops processing the remaining rows.
        List<RowX> joinRows = Lists.newArrayList();
        if (!ProcessCalcHelper.isContainsProductFacted(currInfo, resultVoMaps, "A")) {
            return joinRows;
        }
        for (RowX mainRow : mainRows) {
            if (mainJoinAllocStdCal(resultVoMaps, mainRow, joinRows, currInfo)) {
                continue;
            }
            Long subElementId = mainRow.getLong(sourceRowMeta.getFieldIndex("subElementId"));
            String mftOrderNo = mainRow.getString(sourceRowMeta.getFieldIndex("mftOrderNo"));
            Long mainCostObjectId = mainRow.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
            Integer subMatUnitPrecision = mainRow.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
            if (subMatUnitPrecision == null) {
                subMatUnitPrecision = 0;
            }
            Map<Long, BigDecimal> groupCostobjWeightMap = ActCalcFunctionHelper.getGroupCostObjectWeight(resultVoMaps, allocTypeMap, weightMap,
                subElementId);
            BigDecimal totalMuilt = BigDecimal.ZERO;
            BigDecimal maxMuilt = null;
            boolean isAllFinQtyZero = true;
            boolean isContainJoinFact = false;
            boolean isContainMainFact = false;
            for (Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
                BigDecimal[] factQtyArr = entry.getValue();
                AcaResultFinalResultVO resultVo = resultVoMaps.get(entry.getKey());
                // Side products and cost objects without a weight for this sub-element take no
                // part in the main/join split.
                if (resultVo == null || "B".equals(resultVo.getProductType()) || !groupCostobjWeightMap.containsKey(entry.getKey())) {
                    continue;
                }
                BigDecimal qty = ProcessCalcHelper.getStockQtyWithScrap(currInfo, entry.getKey(), factQtyArr[1]);
                if (qty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                if ("A".equals(resultVo.getProductType())) {
                    isContainJoinFact = true;
                } else if ("C".equals(resultVo.getProductType())) {
                    isContainMainFact = true;
                }
                isAllFinQtyZero = false;
                BigDecimal weight = groupCostobjWeightMap.get(entry.getKey());
                BigDecimal multi = qty.multiply(weight);
                totalMuilt = totalMuilt.add(multi);
                if (maxMuilt == null || maxMuilt.compareTo(multi.abs()) < 0) {
                    maxMuilt = multi.abs();
                }
            }
            // Weighted quantities that cancel to zero fall back to the largest absolute value, as
            // in dealInputQtyAlloc.
            if (totalMuilt.compareTo(BigDecimal.ZERO) == 0 && maxMuilt != null) {
                totalMuilt = maxMuilt;
            }
            if (totalMuilt.compareTo(BigDecimal.ZERO) == 0 && !isAllFinQtyZero) {
                DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(mainCostObjectId, "cad_costobject",
                    "costcenter,name");
                DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subElementId, "cad_subelement", "name");
                String errStr = String.format(ResManager.loadKDString(
                    "主联产品完工比例分配失败，“∑主产品完工入库数量*权重+∑联产品完工入库数量*权重=0”，工单编号“%1$s”，成本核算对象“%2$s”，成本子要素“%3$s”。",
                    "ActCalcPcInCalcFunction_4", "macc-aca-algox", new Object[0]), mftOrderNo,
                    costObjectDyo == null ? "" : costObjectDyo.getString("name"), subElementDyo == null ? "" : subElementDyo.getString("name"));
                ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), costObjectDyo == null ? 0L : costObjectDyo.getLong("costcenter.id"), errStr);
                return joinRows;
            }
            // Example: finAmt 1000, main quantity 60 and join quantity 40, both weight 1, give
            // main 600 and a join row with 400.
            BigDecimal mainJoinFinQty = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")));
            BigDecimal mainJoinFinAmt = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
            BigDecimal diffFinQty = mainJoinFinQty;
            BigDecimal diffFinAmt = mainJoinFinAmt;
            RowX allocMaxRow = null;
            for (Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
                BigDecimal[] factQtyArr = entry.getValue();
                AcaResultFinalResultVO resultVo = resultVoMaps.get(entry.getKey());
                if (resultVo == null || "B".equals(resultVo.getProductType()) || !groupCostobjWeightMap.containsKey(entry.getKey())) {
                    continue;
                }
                BigDecimal qty = ProcessCalcHelper.getStockQtyWithScrap(currInfo, entry.getKey(), factQtyArr[1]);
                BigDecimal weight = groupCostobjWeightMap.get(entry.getKey());
                BigDecimal multi = qty.multiply(weight);
                BigDecimal radio = BigDecimal.ZERO;
                if (totalMuilt.compareTo(BigDecimal.ZERO) != 0) {
                    radio = multi.divide(totalMuilt, 10, RoundingMode.HALF_UP);
                }
                BigDecimal allocAmt = radio.multiply(mainJoinFinAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                BigDecimal allocQty = radio.multiply(mainJoinFinQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                diffFinQty = diffFinQty.subtract(allocQty);
                diffFinAmt = diffFinAmt.subtract(allocAmt);
                if ("C".equals(resultVo.getProductType())) {
                    mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocAmt);
                    mainRow.set(sourceRowMeta.getFieldIndex("finQty"), allocQty);
                    // allocMaxRow follows the row with the largest allocated amount; it absorbs
                    // the rounding differences below.
                    if (allocMaxRow != null && allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).compareTo(allocAmt) >= 0) {
                        continue;
                    }
                    allocMaxRow = mainRow;
                } else {
                    RowX joinRow = getProductRow(mainRow, entry.getKey(), resultVo, true, false);
                    joinRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocAmt);
                    joinRow.set(sourceRowMeta.getFieldIndex("finQty"), allocQty);
                    if (allocMaxRow == null || allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).compareTo(allocAmt) < 0) {
                        allocMaxRow = joinRow;
                    }
                    joinRows.add(joinRow);
                }
            }
            if (diffFinQty.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
                allocMaxRow.set(sourceRowMeta.getFieldIndex("finQty"),
                    allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")).add(diffFinQty));
            }
            if (diffFinAmt.compareTo(BigDecimal.ZERO) != 0 && allocMaxRow != null) {
                allocMaxRow.set(sourceRowMeta.getFieldIndex("finAmt"),
                    allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).add(diffFinAmt));
            }
            // When only join products completed, the main row's finished values are cleared,
            // because its whole cost went to join rows.
            if (!isContainMainFact && isContainJoinFact) {
                mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), BigDecimal.ZERO);
                mainRow.set(sourceRowMeta.getFieldIndex("finQty"), BigDecimal.ZERO);
            }
        }
        return joinRows;
    }

    /**
     * Splits a main row's finished values by configured standard values rather than weights, and
     * returns true only when it did so. It returns false, leaving the weight method to the caller,
     * when no standard map, no standard for this cost center and sub-element, or no value map
     * exists. It also returns false when no non-side product completed, or when no value is found;
     * the last case also records an error.
     */
    private boolean mainJoinAllocStdCal(Map<Long, AcaResultFinalResultVO> resultVoMaps, RowX mainRow, List<RowX> joinRows,
            ProcessStructInfo currInfo) {
        if (CadEmptyUtils.isEmpty(proJoinStdMap)) {
            return false;
        }
        Long subElementId = mainRow.getLong(sourceRowMeta.getFieldIndex("subElementId"));
        Long costCenterId = mainRow.getLong(sourceRowMeta.getFieldIndex("costCenterId"));
        Long mainCostObjectId = mainRow.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
        Integer subMatUnitPrecision = mainRow.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
        if (subMatUnitPrecision == null) {
            subMatUnitPrecision = 0;
        }
        String allocStd = ActCalcFunctionHelper.getMainJoinProAllocStd(args.getCostAccountId(), costCenterId, subElementId, proJoinStdMap);
        if (allocStd == null) {
            return false;
        }
        Tuple2<Long, String> tuple2 = ActCalcFunctionHelper.getMainJoinProAllocStdVal(allocStd);
        if (CadEmptyUtils.isEmpty(joinProdAllocStdValMap)) {
            return false;
        }
        Map<Long, BigDecimal> costobjectRadioMap = Maps.newHashMapWithExpectedSize(8);
        BigDecimal totalMuilt = BigDecimal.ZERO;
        boolean isAllFinQtyZero = true;
        boolean isContainJoinFact = false;
        boolean isContainMainFact = false;
        for (Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
            BigDecimal[] factQtyArr = entry.getValue();
            AcaResultFinalResultVO resultVo = resultVoMaps.get(entry.getKey());
            if (resultVo == null || "B".equals(resultVo.getProductType())) {
                continue;
            }
            BigDecimal qty = ProcessCalcHelper.getStockQtyWithScrap(currInfo, entry.getKey(), factQtyArr[1]);
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            if ("A".equals(resultVo.getProductType())) {
                isContainJoinFact = true;
            } else if ("C".equals(resultVo.getProductType())) {
                isContainMainFact = true;
            }
            isAllFinQtyZero = false;
            // Keyed by the standard's first tuple element, the product's cost center and the cost
            // object id.
            String key = String.format("%s@%s@%s", tuple2.t1, resultVo.getCostcenterId(), entry.getKey());
            if (joinProdAllocStdValMap.containsKey(key)) {
                BigDecimal allocStdVal = joinProdAllocStdValMap.get(key);
                if (allocStdVal != null) {
                    totalMuilt = totalMuilt.add(allocStdVal);
                    costobjectRadioMap.put(entry.getKey(), allocStdVal);
                }
            }
        }
        if (isAllFinQtyZero) {
            return false;
        }
        if (costobjectRadioMap.isEmpty() || totalMuilt.compareTo(BigDecimal.ZERO) == 0) {
            // 如果 total==0 并且 总完工数量不能为零。则报错
            DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(mainCostObjectId, "cad_costobject", "costcenter,name");
            DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subElementId, "cad_subelement", "name");
            String errStr = String.format(ResManager.loadKDString("成本中心配置了主联产品分配标准，未找到分配标准值，成本核算对象“%1$s”，成本子要素“%2$s”。",
                "ActCalcPcInCalcFunction_12", "macc-aca-algox", new Object[0]), costObjectDyo == null ? "" : costObjectDyo.getString("name"), 
                subElementDyo == null ? "" : subElementDyo.getString("name"));
            ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), costObjectDyo == null ? 0L : costObjectDyo.getLong("costcenter.id"), errStr, "1");
            return false;
        }
        // 分配标准计算方法为“1”时按金额分配，否则按比例分配
        boolean radioCalc = !"1".equals(tuple2.t2);
        BigDecimal mainJoinFinQty = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")));
        BigDecimal mainJoinFinAmt = BigDecimalUtil.getOrZero(mainRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
        BigDecimal diffFinQty = mainJoinFinQty;
        BigDecimal diffFinAmt = mainJoinFinAmt;
        RowX allocMaxRow = null;
        for (Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
            BigDecimal[] factQtyArr = entry.getValue();
            AcaResultFinalResultVO resultVo = resultVoMaps.get(entry.getKey());
            if (resultVo == null || "B".equals(resultVo.getProductType())) {
                continue;
            }
            BigDecimal qty = ProcessCalcHelper.getStockQtyWithScrap(currInfo, entry.getKey(), factQtyArr[1]);
            if (qty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BigDecimal weight = costobjectRadioMap.get(entry.getKey());
            if (weight == null) {
                weight = BigDecimal.ZERO;
            }
            BigDecimal allocAmt = BigDecimal.ZERO;
            BigDecimal allocQty = BigDecimal.ZERO;
            // Proportion mode example: values 600 (main) and 300 (join) with finAmt 900 give
            // ratios 0.6667 and 0.3333, so 600 and 300.
            if (radioCalc) {
                BigDecimal radio = weight.divide(totalMuilt, 10, RoundingMode.HALF_UP);
                allocAmt = radio.multiply(mainJoinFinAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                allocQty = radio.multiply(mainJoinFinQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
            } else {
                // Amount mode example: finAmt 1000 and finQty 100 with a join value of 300 give
                // the join 300 and 30 units (300/1000 × 100); rounding mode 4 is HALF_UP.
                allocAmt = weight.setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                // 这里分配量按约金额比例处理不一定就是合算数量，待讨论。
                if (allocAmt.compareTo(BigDecimal.ZERO) != 0 && mainJoinFinAmt.compareTo(BigDecimal.ZERO) != 0
                        && mainJoinFinQty.compareTo(BigDecimal.ZERO) != 0) {
                    allocQty = allocAmt.divide(mainJoinFinAmt, 10, 4).multiply(mainJoinFinQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
                }
            }
            diffFinQty = diffFinQty.subtract(allocQty);
            diffFinAmt = diffFinAmt.subtract(allocAmt);
            if ("C".equals(resultVo.getProductType())) {
                mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocAmt);
                mainRow.set(sourceRowMeta.getFieldIndex("finQty"), allocQty);
                if (allocMaxRow != null && allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).compareTo(allocAmt) >= 0) {
                    continue;
                }
                allocMaxRow = mainRow;
            } else {
                // A join product with nothing allocated gets no row, unlike the weight-based path.
                if (allocAmt.compareTo(BigDecimal.ZERO) == 0 && allocQty.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                RowX joinRow = getProductRow(mainRow, entry.getKey(), resultVo, true, false);
                joinRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocAmt);
                joinRow.set(sourceRowMeta.getFieldIndex("finQty"), allocQty);
                if (allocMaxRow == null || allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).compareTo(allocAmt) < 0) {
                    allocMaxRow = joinRow;
                }
                joinRows.add(joinRow);
            }
        }
        if (!isContainMainFact && isContainJoinFact) {
            mainRow.set(sourceRowMeta.getFieldIndex("finAmt"), BigDecimal.ZERO);
            mainRow.set(sourceRowMeta.getFieldIndex("finQty"), BigDecimal.ZERO);
        }
        // Without any tracked row, rounding differences fall to the main row.
        if (allocMaxRow == null) {
            allocMaxRow = mainRow;
        }
        if (diffFinQty.compareTo(BigDecimal.ZERO) != 0) {
            allocMaxRow.set(sourceRowMeta.getFieldIndex("finQty"), allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")).add(diffFinQty));
        }
        if (diffFinAmt.compareTo(BigDecimal.ZERO) != 0) {
            allocMaxRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocMaxRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).add(diffFinAmt));
        }
        return true;
    }

    /**
     * Snapshots each row's finQty before any change and indexes the rows by sub-element and
     * outsourcetype. For each completed side product it prices the standard cost per sub-element
     * and deducts it via calcSideSubElementCost, then rebuilds mainRows from the index so
     * synthesized main rows join the list. Finally the total side cost is compared with the input
     * cost (only side completed) or the finished cost, and an error is recorded when it is not
     * smaller.
     */
    private List<RowX> calcSideProductCost(List<RowX> mainRows, Map<Long, AcaResultFinalResultVO> resultVoMaps, ProcessStructInfo currInfo,
            boolean isOnlySideFactned, boolean isLastInfo, StringBuilder debugMsg) {
        List<RowX> colRows = Lists.newArrayList();
        boolean isOutSource = false;
        if (!ProcessCalcHelper.isContainsProductFacted(currInfo, resultVoMaps, "B")) {
            if (debugMsg != null) {
                debugMsg.append("NotContainsSideProductFacted").append("\n");
            }
            return colRows;
        } else {
            if (debugMsg != null) {
                debugMsg.append("OnlySideFactned").append(isOnlySideFactned).append("\n");
            }
        }
        BigDecimal sideTotalAmt = BigDecimal.ZERO;
        BigDecimal curInAmt = BigDecimal.ZERO;
        BigDecimal curFinAmt = BigDecimal.ZERO;
        // The first row supplies the main cost object id, and baseRow is the template for
        // synthesized rows; the caller guarantees mainRows is not empty.
        Long mainCostObjectId = mainRows.get(0).getLong(sourceRowMeta.getFieldIndex("costObjectId"));
        Map<Long, Map<String, List<RowX>>> elementCalcRowsMap = Maps.newHashMapWithExpectedSize(16);
        RowX baseRow = null;
        int i = 0;
        // Holds finQty as it was before side deductions; sideProductAlloc uses it to size side
        // quantities after the rows have been changed.
        Map<RowX, BigDecimal> rowFinQtyMap = new HashMap<>(10);
        for (RowX row : mainRows) {
            rowFinQtyMap.put(row, row.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")));
        }
        for (RowX row : mainRows) {
            if (i == 0) {
                baseRow = row;
            }
            i++;
            Long elementId = row.getLong(sourceRowMeta.getFieldIndex("elementId"));
            Long subElementId = row.getLong(sourceRowMeta.getFieldIndex("subElementId"));
            subElementMap.put(subElementId, elementId);
            String outsourcetype = row.getString(sourceRowMeta.getFieldIndex("outsourcetype"));
            Map<String, List<RowX>> outSourceTypeRowMap = elementCalcRowsMap.computeIfAbsent(subElementId, t -> Maps.newHashMapWithExpectedSize(2));
            outSourceTypeRowMap.computeIfAbsent(outsourcetype, t -> Lists.newArrayList()).add(row);
            // calcAmt and finAmt are summed across all main rows here, before any deduction, for
            // the closing comparisons.
            curInAmt = curInAmt.add(BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("calcAmt"))));
            curFinAmt = curFinAmt.add(BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt"))));
        }
        for (Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
            BigDecimal[] factQtyArr = entry.getValue();
            AcaResultFinalResultVO resultVo = resultVoMaps.get(entry.getKey());
            if (resultVo == null) {
                continue;
            }
            // isOutSource holds the flag of the latest cost object visited that has one, so it can
            // differ between side products in the same pass.
            if (resultVo.getOutsource() != null) {
                isOutSource = resultVo.getOutsource();
            }
            if ("B".equals(resultVo.getProductType())) {
                // 副产品完工数量
                BigDecimal sideFact = ProcessCalcHelper.getStockQtyWithScrap(currInfo, entry.getKey(), factQtyArr[1]);
                if (sideFact.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                Map<Long, BigDecimal> sideSubElementCostMap = getSideSubElementCostMap(resultVo);
                if (debugMsg != null) {
                    debugMsg.append("sideElementMap:\n");
                    for (Entry<Long, BigDecimal> sideCostMapEntry : sideSubElementCostMap.entrySet()) {
                        debugMsg.append(sideCostMapEntry.getKey()).append("->")
                                .append(sideCostMapEntry.getValue() == null ? "0" : sideCostMapEntry.getValue().toPlainString());
                    }
                }
                for (Entry<Long, BigDecimal> elementEntry : sideSubElementCostMap.entrySet()) {
                    // Costs are rounded to the amount scale before they are totalled or deducted,
                    // so both use the same figures.
                    elementEntry.setValue(elementEntry.getValue().setScale(args.getAmtScale(), RoundingMode.HALF_UP));// 限定精度
                    sideTotalAmt = sideTotalAmt.add(elementEntry.getValue());
                }
                colRows.addAll(calcSideSubElementCost(sideSubElementCostMap, elementCalcRowsMap, entry.getKey(), resultVo, baseRow, isOutSource,
                        isOnlySideFactned, isLastInfo, debugMsg, rowFinQtyMap));
                // mainRows is cleared and refilled from the index, so the caller's list now also
                // holds main rows created for sub-elements that had none; its order follows map
                // iteration.
                mainRows.clear();
                for (Entry<Long, Map<String, List<RowX>>> entryMap : elementCalcRowsMap.entrySet()) {
                    for (Entry<String, List<RowX>> detailMap : entryMap.getValue().entrySet()) {
                        mainRows.addAll(detailMap.getValue());
                    }
                }
            }
        }
        if (isOnlySideFactned) {
            // With only side products completed, the deductions came out of the carry or
            // in-process amounts, so the side total is checked against the total input cost.
            if (sideTotalAmt.compareTo(curInAmt) >= 0) {
                DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(mainCostObjectId, "cad_costobject", "costcenter,name");
                String errStr = String.format(ResManager.loadKDString("主联副分配扣减副产品失败，副产品的定额成本之和大于或等于产品投入成本，主产品成本对象“%1$s” ，差额为“%2$s”。",
                    "ActCalcPcInCalcFunction_5", "macc-aca-algox", new Object[0]), costObjectDyo == null ? "" : costObjectDyo.getString("name"),
                    BigDecimalUtil.toString(sideTotalAmt.subtract(curInAmt)));
                ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), costObjectDyo == null ? 0L : costObjectDyo.getLong("costcenter.id"), errStr, "1");
            }
        } else {
            if (sideTotalAmt.compareTo(curFinAmt) >= 0) {
                DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingle(mainCostObjectId, "cad_costobject", "name,costcenter");
                String errStr = String.format(ResManager.loadKDString(
                    "主联副分配扣减副产品失败，副产品的定额成本之和大于等于完工产品成本，主产品成本核算对象“%1$s”，差额为“%2$s”。", "ActCalcPcInCalcFunction_6",
                    "macc-aca-algox", new Object[0]), costObjectDyo == null ? "" : costObjectDyo.getString("name"),
                    BigDecimalUtil.toString(sideTotalAmt.subtract(curFinAmt)));
                ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), costObjectDyo == null ? 0L : costObjectDyo.getLong("costcenter.id"), errStr);
            }
        }
        return colRows;
    }

    /**
     * For each cost center with a side finished quantity, looks up the price entries and adds
     * price × quantity per sub-element. Example: price 2.5 and quantity 4 add 10.00 (amount scale
     * 2). It also records each sub-element's type and element. A cost center without price entries
     * records an error and returns only what was summed before it.
     */
    private Map<Long, BigDecimal> getSideSubElementCostMap(AcaResultFinalResultVO resultVo) {
        Map<Long, BigDecimal> sideSubElementCostMap = Maps.newHashMapWithExpectedSize(8);
        for (Entry<Long, BigDecimal> csEntry : resultVo.getCostcenterFinQtyMap().entrySet()) {
            String matKey = String.format("%s@%s@%s", resultVo.getMatId(), resultVo.getMatVerId(), resultVo.getMatAuxId());
            String manuOrg = "0";
            Long costcenterId = csEntry.getKey();
            List<ProextraPriceVo> sidePriceDyo = ActCalcFunctionHelper.getsidePriceDyo(args, args.getOrgId(), args.getCostAccountId(), proextraPriceMap, matKey,
                    String.valueOf(costcenterId), manuOrg, resultVo.getKeycol());
            if (sidePriceDyo == null) {
                // The material id is the first segment of matKey, used only to name the material
                // in the message.
                Long cid = Long.valueOf(matKey.substring(0, matKey.indexOf("@")));
                DynamicObject costCenterDyo = BusinessDataServiceHelper.loadSingleFromCache(costcenterId, "bos_costcenter", "id,name");
                DynamicObject materialDyo = BusinessDataServiceHelper.loadSingleFromCache(cid, "bd_material", "name");
                String errMsg = String.format(ResManager.loadKDString("主联副分配扣减副产品失败，成本中心“%1$s”物料“%2$s”未获取到对应的物料定额成本价目表数据。",
                    "ActCalcPcInCalcFunction_7", "macc-aca-algox", new Object[0]), costCenterDyo == null ? " " : costCenterDyo.getString("name"),
                    materialDyo == null ? " " : materialDyo.getString("name"));
                ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), costCenterDyo == null ? 0L : costCenterDyo.getLong("id"), errMsg);
                return sideSubElementCostMap;
            }
            for (ProextraPriceVo tmpEntry : sidePriceDyo) {
                BigDecimal sidePrice = BigDecimalUtil.getOrZero(tmpEntry.getPrice());
                Long subElementId = tmpEntry.getSubelement();
                Long elementId = tmpEntry.getElement();
                String subElementType = tmpEntry.getSubelementType();
                // These two maps on the instance are how calcSideSubElementCost later learns a
                // sub-element's type and element.
                subElementTypeMap.put(subElementId, subElementType);
                subElementMap.put(subElementId, elementId);
                BigDecimal cost = sidePrice.multiply(csEntry.getValue()).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                if (sideSubElementCostMap.containsKey(subElementId)) {
                    cost = cost.add(sideSubElementCostMap.get(subElementId));
                }
                sideSubElementCostMap.put(subElementId, cost);
            }
        }
        return sideSubElementCostMap;
    }

    // 计算各个子要素带入的成本
    private List<RowX> calcSideSubElementCost(Map<Long, BigDecimal> sideSubElementCostMap, Map<Long, Map<String, List<RowX>>> elementCalcRowsMap,
            Long costobjectId, AcaResultFinalResultVO resultVo, RowX baseRow, boolean isOutSource, boolean isOnlySideFactned, boolean isLastInfo,
            StringBuilder debugMsg, Map<RowX, BigDecimal> rowFinQtyMap) {
        // For each sub-element cost: if no main row carries that sub-element, it builds a main row
        // with the negated cost and a side row with the cost as finAmt, and indexes the new main
        // row. Otherwise it chooses the main rows to deduct from and lets sideProductAlloc split
        // the cost over them.
        List<RowX> sideRows = Lists.newArrayList();
        for (Entry<Long, BigDecimal> entry : sideSubElementCostMap.entrySet()) {
            Long subelementId = entry.getKey();
            Long elementId = subElementMap.get(subelementId);
            if (!elementCalcRowsMap.containsKey(subelementId)) {
                if (debugMsg != null) {
                    debugMsg.append("Not has elementCalcRows:").append(subelementId).append("\n");
                }
                // 需要生成直接虚补的数据来
                String subElementType = subElementTypeMap.get(subelementId);
                // Outsourced groups get "D" for types "001"/"002" and "A" otherwise;
                // non-outsourced groups get an empty outsourcetype.
                String outSourceType = "";
                if (isOutSource) {
                    if ("001".equals(subElementType) || "002".equals(subElementType)) {
                        outSourceType = "D";
                    } else {
                        outSourceType = "A";
                    }
                }
                // 为产品行补数据
                RowX mainRow = getProductRow(baseRow, costobjectId, resultVo, false, true);
                mainRow.set(sourceRowMeta.getFieldIndex("outsourcetype"), outSourceType);
                // The negated cost goes into whichever field getSideAffectAmtIndex picks, so a
                // later sum with other rows reduces that field by the side cost.
                mainRow.set(getSideAffectAmtIndex(isOnlySideFactned, isLastInfo), entry.getValue().negate());
                mainRow.set(sourceRowMeta.getFieldIndex("elementId"), elementId);
                mainRow.set(sourceRowMeta.getFieldIndex("subElementId"), subelementId);
                // Type "001" marks both new rows with isMfg 0; every other type gets 1.
                if ("001".equals(subElementType)) {
                    mainRow.set(sourceRowMeta.getFieldIndex("isMfg"), 0);
                } else {
                    mainRow.set(sourceRowMeta.getFieldIndex("isMfg"), 1);
                }
                List<RowX> newMainRows = Lists.newArrayList();
                newMainRows.add(mainRow);
                Map<String, List<RowX>> outsourceTypeMap = Maps.newHashMapWithExpectedSize(4);
                outsourceTypeMap.put(outSourceType, newMainRows);
                elementCalcRowsMap.put(subelementId, outsourceTypeMap);
                // 为副产品行补数据
                RowX newRow = getProductRow(baseRow, costobjectId, resultVo, true, true);
                newRow.set(sourceRowMeta.getFieldIndex("finAmt"), entry.getValue());
                newRow.set(sourceRowMeta.getFieldIndex("elementId"), elementId);
                newRow.set(sourceRowMeta.getFieldIndex("subElementId"), subelementId);
                if ("001".equals(subElementType)) {
                    newRow.set(sourceRowMeta.getFieldIndex("isMfg"), 0);
                } else {
                    newRow.set(sourceRowMeta.getFieldIndex("isMfg"), 1);
                }
                sideRows.add(newRow);
            } else {
                // 历史虚补行也要重新平均分下。
                // 需要分配，寻找“A”类型的row
                Map<String, List<RowX>> outSourceTypeRowMap = elementCalcRowsMap.get(subelementId);
                List<RowX> splitRows = Lists.newArrayList();
                // When outsourced, cost is deducted only from "A" rows, or from the group iterated
                // first when there are none; otherwise from every row of the sub-element.
                if (isOutSource) {
                    if (!outSourceTypeRowMap.containsKey("A")) {
                        // 没有“A”类型的行时取第一组
                        int i = 0;
                        for (Entry<String, List<RowX>> outsourceEntry : outSourceTypeRowMap.entrySet()) {
                            if (i == 0) {
                                splitRows = outsourceEntry.getValue();
                                break;
                            }
                        }
                    } else {
                        splitRows = outSourceTypeRowMap.get("A");
                    }
                } else {
                    for (Entry<String, List<RowX>> outsourceEntry : outSourceTypeRowMap.entrySet()) {
                        splitRows.addAll(outsourceEntry.getValue());
                    }
                }
                if (debugMsg != null) {
                    debugMsg.append("Has elementCalcRows:").append(subelementId).append("\n");
                }
                sideProductAlloc(splitRows, sideRows, isOnlySideFactned, isLastInfo, entry.getValue(), costobjectId, resultVo, debugMsg, rowFinQtyMap);
            }
        }
        return sideRows;
    }

    /**
     * One row: it gives up fixAmt and a side quantity of fixAmt / amount × quantity. Example:
     * finAmt 1000, finQty 50 and fixAmt 200 give 10 units, so the main row keeps 800/40 and a side
     * row gets 200/10. Several rows share fixAmt by their amounts, and side quantity uses the
     * pre-deduction quantity. The rounding remainder goes to the largest side row and is taken
     * from its main row.
     */
    private void sideProductAlloc(List<RowX> splitRows, List<RowX> sideRows, boolean isOnlySideFactned, boolean isLastInfo, BigDecimal fixAmt,
            Long costobjectId, AcaResultFinalResultVO resultVo, StringBuilder debugMsg, Map<RowX, BigDecimal> rowFinQtyMap) {
        if (splitRows.size() == 1) {
            if (debugMsg != null) {
                debugMsg.append("Only one Row").append("\n");
            }
            RowX mainRow = splitRows.get(0);
            Integer subMatUnitPrecision = mainRow.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
            if (subMatUnitPrecision == null) {
                subMatUnitPrecision = 0;
            }
            BigDecimal calcFinAmt = getProductRowFinAmt(mainRow, isOnlySideFactned, isLastInfo);
            BigDecimal calcFinQty = getProductRowFinQty(mainRow, isOnlySideFactned, isLastInfo);
            BigDecimal sideFinQty = BigDecimal.ZERO;
            if (calcFinQty.compareTo(BigDecimal.ZERO) != 0 && calcFinAmt.compareTo(BigDecimal.ZERO) != 0) {
                sideFinQty = fixAmt.divide(calcFinAmt, 10, RoundingMode.HALF_UP).multiply(calcFinQty).setScale(subMatUnitPrecision, RoundingMode.HALF_UP);
            }
            mainRow.set(getSideAffectAmtIndex(isOnlySideFactned, isLastInfo), calcFinAmt.subtract(fixAmt));
            mainRow.set(getSideAffectQtyIndex(isOnlySideFactned, isLastInfo), calcFinQty.subtract(sideFinQty));
            RowX newRow = getProductRow(mainRow, costobjectId, resultVo, true, false);
            newRow.set(sourceRowMeta.getFieldIndex("finAmt"), fixAmt);
            newRow.set(sourceRowMeta.getFieldIndex("finQty"), sideFinQty);
            sideRows.add(newRow);
        } else {
            if (debugMsg != null) {
                debugMsg.append(splitRows.size()).append(" Rows").append("\n");
            }
            BigDecimal totalFinAmt = BigDecimal.ZERO;
            BigDecimal maxAbsFinAmt = BigDecimal.ZERO;
            for (RowX srow : splitRows) {
                BigDecimal calcFinAmt = getProductRowFinAmt(srow, isOnlySideFactned, isLastInfo);
                totalFinAmt = totalFinAmt.add(calcFinAmt);
                if (calcFinAmt.abs().compareTo(maxAbsFinAmt) > 0) {
                    maxAbsFinAmt = calcFinAmt.abs();
                }
            }
            if (debugMsg != null) {
                debugMsg.append("totalFinAmt=").append(totalFinAmt.toPlainString()).append("maxAbsFinAmt=").append(maxAbsFinAmt.toPlainString())
                        .append("fixAmt=").append(fixAmt.toPlainString()).append("\n");
            }
            // Amounts that cancel to zero fall back to the largest absolute amount; if that is
            // also zero, the rows split equally.
            if (totalFinAmt.compareTo(BigDecimal.ZERO) == 0) {
                totalFinAmt = maxAbsFinAmt;
            }

            BigDecimal remainAmt = fixAmt;
            RowX maxMainRow = null;
            RowX maxSideRow = null;
            for (RowX srow : splitRows) {
                BigDecimal calcFinAmt = getProductRowFinAmt(srow, isOnlySideFactned, isLastInfo);
                BigDecimal radio = BigDecimal.ZERO;
                if (totalFinAmt.compareTo(BigDecimal.ZERO) != 0) {
                    radio = calcFinAmt.divide(totalFinAmt, 10, RoundingMode.HALF_UP);
                } else {
                    radio = BigDecimal.ONE.divide(new BigDecimal(splitRows.size()), 10, RoundingMode.HALF_UP);
                }
                // Example: fixAmt 100 over three rows of 300 at scale 2 gives 33.33 each and a
                // remainder of 0.01, which goes to the first row's side row and comes off the same
                // row.
                BigDecimal allocValue = radio.multiply(fixAmt).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                remainAmt = remainAmt.subtract(allocValue);
                // 数量处理：完工总金额按子成本要素余额分配完工金额完整
                Integer subMatUnitPrecision = srow.getInteger(sourceRowMeta.getFieldIndex("subMatUnitPrecision"));
                if (subMatUnitPrecision == null) {
                    subMatUnitPrecision = 0;
                }
                BigDecimal calcFinQty = getProductRowFinQty(srow, isOnlySideFactned, isLastInfo);
                // 在按计算数量分配是，需使用公共逻辑里暂时保存中间结果（直接存在finQty字段里：如果是按单位成本计算的数量或者直接返回零）
                BigDecimal calcTempFinQty = getProductRowTempFinQty(srow, isOnlySideFactned, rowFinQtyMap);
                BigDecimal sideFinQty = BigDecimal.ZERO;
                if (calcFinQty.compareTo(BigDecimal.ZERO) != 0 && calcTempFinQty.compareTo(BigDecimal.ZERO) != 0
                        && calcFinAmt.compareTo(BigDecimal.ZERO) != 0) {
                    sideFinQty = allocValue.divide(calcFinAmt, 10, RoundingMode.HALF_UP).multiply(calcTempFinQty).setScale(subMatUnitPrecision,
                        RoundingMode.HALF_UP);
                }
                srow.set(getSideAffectAmtIndex(isOnlySideFactned, isLastInfo), calcFinAmt.subtract(allocValue));
                srow.set(getSideAffectQtyIndex(isOnlySideFactned, isLastInfo), calcFinQty.subtract(sideFinQty));
                RowX newRow = getProductRow(srow, costobjectId, resultVo, true, false);
                newRow.set(sourceRowMeta.getFieldIndex("finAmt"), allocValue);
                newRow.set(sourceRowMeta.getFieldIndex("finQty"), sideFinQty);
                if (debugMsg != null) {
                    debugMsg.append("finAmt=").append(allocValue == null ? "0" : allocValue.toPlainString()).append("finQty=")
                            .append(sideFinQty == null ? "0" : sideFinQty.toPlainString()).append("\n");
                }
                sideRows.add(newRow);
                if (maxSideRow == null
                        || maxSideRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).compareTo(allocValue) < 0) {
                    maxSideRow = newRow;
                    maxMainRow = srow;
                }
            }
            // The remainder is applied to both rows of the largest pair, so main minus side stays
            // consistent with the original amount.
            if (remainAmt.compareTo(BigDecimal.ZERO) != 0) {
                // 再将剩余额处理掉吧。 需要同时处理主、副产品行。 这两个行目前都是最大的。
                if (maxMainRow != null) {
                    int amtIndex = getSideAffectAmtIndex(isOnlySideFactned, isLastInfo);
                    maxMainRow.set(amtIndex, maxMainRow.getBigDecimal(amtIndex).subtract(remainAmt));
                }
                if (maxSideRow != null) {
                    maxSideRow.set(sourceRowMeta.getFieldIndex("finAmt"),
                            maxSideRow.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")).add(remainAmt));
                }
            }
        }
    }

    /**
     * Picks the field that side cost is taken from. When only side products completed it is inAmt
     * on the last process and comAmt before it; otherwise finAmt.
     */
    private int getSideAffectAmtIndex(boolean isOnlySideFactned, boolean isLastInfo) {
        if (isOnlySideFactned) {
            if (isLastInfo) {
                return sourceRowMeta.getFieldIndex("inAmt");
            } else {
                return sourceRowMeta.getFieldIndex("comAmt");
            }
        } else {
            return sourceRowMeta.getFieldIndex("finAmt");
        }
    }

    /**
     * Quantity counterpart of getSideAffectAmtIndex, with the same three cases.
     */
    private int getSideAffectQtyIndex(boolean isOnlySideFactned, boolean isLastInfo) {
        if (isOnlySideFactned) {
            if (isLastInfo) {
                return sourceRowMeta.getFieldIndex("inQty");
            } else {
                return sourceRowMeta.getFieldIndex("comQty");
            }
        } else {
            return sourceRowMeta.getFieldIndex("finQty");
        }
    }

    /**
     * calcQty when only side products completed, otherwise the finQty recorded before side
     * deductions; missing values count as zero.
     */
    private BigDecimal getProductRowTempFinQty(RowX row, boolean isOnlySideFactned, Map<RowX, BigDecimal> rowFinQtyMap) {
        if (isOnlySideFactned) {
            return BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("calcQty")));
        } else {
            return BigDecimalUtil.getOrZero(rowFinQtyMap.get(row));
        }
    }

    /**
     * Reads the same field that getSideAffectAmtIndex writes, so allocation bases and deductions
     * refer to one column.
     */
    private BigDecimal getProductRowFinAmt(RowX row, boolean isOnlySideFactned, boolean isLastInfo) {
        if (isOnlySideFactned) {
            if (isLastInfo) {
                return BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("inAmt")));
            } else {
                return BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("comAmt")));
            }
        } else {
            return BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finAmt")));
        }
    }

    private BigDecimal getProductRowFinQty(RowX row, boolean isOnlySideFactned, boolean isLastInfo) {
        if (isOnlySideFactned) {
            if (isLastInfo) {
                return BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("inQty")));
            } else {
                return BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("comQty")));
            }
        } else {
            return BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("finQty")));
        }
    }

    /**
     * With join products, the qualified quantity (slot 0) and scrap-adjusted stock quantity (slot
     * 1) of every cost object are weighted for the sub-element. Without them, only the process's
     * own qualified and finished quantities are used. ProcessCalcHelper.getAllocRadio turns the
     * pair into the ratio.
     */
    public BigDecimal calcRepRadio(ProcessStructInfo currInfo, Map<Long, AcaResultFinalResultVO> productGroupCostObjMap, Long subElementId) {
        BigDecimal instockQty = BigDecimal.ZERO;
        BigDecimal repQty = BigDecimal.ZERO;
        if (ActCalcFunctionHelper.isContainsJoinProduct(productGroupCostObjMap)) {
            Map<Long, BigDecimal> mainJoinMap = ActCalcFunctionHelper.getGroupCostObjectWeight(productGroupCostObjMap, allocTypeMap, weightMap,
                subElementId);
            // 再对所有计算对象赋值。
            for (Entry<Long, BigDecimal[]> entry : currInfo.getCostobjectQty().entrySet()) {
                BigDecimal[] factQtyArr = entry.getValue();
                BigDecimal weight = getCostobjectWeight(mainJoinMap, entry.getKey());
                // 这两个数量还需要考虑下 报废数量
                BigDecimal factQty = ProcessCalcHelper.getStockQtyWithScrap(currInfo, entry.getKey(), factQtyArr[1]);
                instockQty = instockQty.add(factQty.multiply(weight).setScale(10, RoundingMode.HALF_UP));
                repQty = repQty.add(factQtyArr[0].multiply(weight).setScale(10, RoundingMode.HALF_UP));
            }
        } else {
            repQty = currInfo.getQualifyqty();
            instockQty = ProcessCalcHelper.getStockQtyWithScrap(currInfo, currInfo.getCostobjectId(), currInfo.getFactQty());
        }
        return ProcessCalcHelper.getAllocRadio(repQty, instockQty);
    }

    // 获取比率权重，如果没有权重则认为是0
    public static BigDecimal getCostobjectWeight(Map<Long, BigDecimal> mainJoinMap, Long costobjectId) {
        // A null map means no weighting, so every cost object counts with weight 1. A cost object
        // missing from a non-null map gets 0 and drops out of the weighted sums.
        if (mainJoinMap == null) {
            return BigDecimal.ONE;
        }
        BigDecimal weight = mainJoinMap.get(costobjectId);
        if (weight == null) {
            weight = BigDecimal.ZERO;
        }
        return weight;
    }

    private String[] getAllocStd(String allocStd) {
        // Splits "std@driver@method" into its segments; fewer segments make the getters return
        // their defaults.
        return allocStd.split("@");
    }

    /**
     * Copies the base row, optionally re-tags it to another product's cost object and material,
     * and optionally clears the material detail fields. Every amount field is reset: zero for
     * most, null for inSubAdjQty/inSubAdjAmt. A copy on its own therefore never meets
     * factInAlloc's adjustment branch, which needs both to be non-null.
     */
    private RowX getProductRow(RowX baseRow, Long costobjectId, AcaResultFinalResultVO resultVo, boolean isSetProduct, boolean isSetDetail) {
        RowX newRow = baseRow.copy();
        if (isSetProduct) {
            newRow.set(sourceRowMeta.getFieldIndex("costObjectId"), costobjectId);
            newRow.set(sourceRowMeta.getFieldIndex("productType"), resultVo.getProductType());
            newRow.set(sourceRowMeta.getFieldIndex("matId"), resultVo.getMatId());
            newRow.set(sourceRowMeta.getFieldIndex("matVerId"), resultVo.getMatVerId());
            newRow.set(sourceRowMeta.getFieldIndex("matAuxId"), resultVo.getMatAuxId());
        }
        if (isSetDetail) {
            newRow.set(sourceRowMeta.getFieldIndex("subMatId"), 0L);
            newRow.set(sourceRowMeta.getFieldIndex("subMatVerId"), 0L);
            newRow.set(sourceRowMeta.getFieldIndex("subMatAuxId"), 0L);
            newRow.set(sourceRowMeta.getFieldIndex("isMfg"), 1);
            newRow.set(sourceRowMeta.getFieldIndex("outsourcetype"), "");
            newRow.set(sourceRowMeta.getFieldIndex("calckeycol"), 0L);
        }

        for (String field : amtFields) {
            if (field.equals("inSubAdjQty") || field.equals("inSubAdjAmt")) {
                newRow.set(sourceRowMeta.getFieldIndex(field), null);
            } else {
                newRow.set(sourceRowMeta.getFieldIndex(field), BigDecimal.ZERO);
            }
        }
        return newRow;
    }

    /**
     * Like getProductRow without re-tagging; processInCalc sets the carry fields and the next
     * process ids after this reset.
     */
    private RowX copyRow(RowX row) {
        RowX newRow = row.copy();
        for (String field : amtFields) {
            if (field.equals("inSubAdjQty") || field.equals("inSubAdjAmt")) {
                newRow.set(sourceRowMeta.getFieldIndex(field), null);
            } else {
                newRow.set(sourceRowMeta.getFieldIndex(field), BigDecimal.ZERO);
            }
        }
        return newRow;
    }

    // 在产品分配标准
    private String getProdAllocStd(String[] allocStdVal) {
        // The first segment is the standard code; null here makes factInAlloc record the
        // missing-standard error.
        if (allocStdVal != null && allocStdVal.length > 0) {
            return allocStdVal[0];
        }
        return null;
    }

    // 在产品分配标准动因
    private String getProdAllocStdCostdriver(String[] allocStdVal) {
        // Missing driver defaults to "0", which is then used as is in the
        // "driver@costCenter@costObject" lookups.
        if (allocStdVal != null && allocStdVal.length > 1) {
            return allocStdVal[1];
        }
        return "0";
    }

    // 在产品分配标准计算方法
    private String getProdAllocStdCalcmethod(String[] allocStdVal) {
        // Missing calculation method defaults to "0", so two configurations without a method
        // compare as equal in getCustomAllocRadio.
        if (allocStdVal != null && allocStdVal.length > 2) {
            return allocStdVal[2];
        }
        return "0";
    }

    /**
     * Fills the message's two placeholders with the cost center name and the sub-element name.
     */
    private String getErrorCtElementStr(Long costCenterId, Long subElementId, String errorMsg) {
        DynamicObject costCenterDyo = BusinessDataServiceHelper.loadSingleFromCache(costCenterId, "bos_costcenter", "id,name");
        DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subElementId, "cad_subelement", "name");
        return String.format(errorMsg, ProcessCalcHelper.getDynName(costCenterDyo), ProcessCalcHelper.getDynName(subElementDyo));
    }

    /**
     * Fills cost center, cost object and, when a sub-element id is given, sub-element names; the
     * message must have as many placeholders.
     */
    private String getErrorCbElementStr(Long costCenterId, Long costObjectId, Long subElementId, String errorMsg) {
        DynamicObject costCenterDyo = BusinessDataServiceHelper.loadSingleFromCache(costCenterId, "bos_costcenter", "id,name");
        DynamicObject costObjectDyo = BusinessDataServiceHelper.loadSingleFromCache(costObjectId, "cad_costobject", "name");
        if (subElementId != null) {
            DynamicObject subElementDyo = BusinessDataServiceHelper.loadSingleFromCache(subElementId, "cad_subelement", "name");
            return String.format(errorMsg, ProcessCalcHelper.getDynName(costCenterDyo), ProcessCalcHelper.getDynName(costObjectDyo),
                    ProcessCalcHelper.getDynName(subElementDyo));
        }
        return String.format(errorMsg, ProcessCalcHelper.getDynName(costCenterDyo), ProcessCalcHelper.getDynName(costObjectDyo));
    }

    /**
     * Output rows use the same layout as the input rows, because every emitted row is either an
     * input row or a copy of one.
     */
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }
}
