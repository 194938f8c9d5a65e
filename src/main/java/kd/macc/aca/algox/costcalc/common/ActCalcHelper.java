/*
 * Writes actual material costs onto material allocation documents during a cost calculation, and
 * also provides helpers for the calculation check report and for org and cost-account filters. In
 * the main path, autoMatAllocNew runs a non-merged pass and then a merged pass. Each pass queries
 * matching allocation ids, splits them into batches and passes each batch to batchDealMatAllocNew,
 * either in a loop or through an AlgoX job grouped by batch number. batchDealMatAllocNew joins the
 * source outbound entries with cost record and cost adjustment rows and spreads each document's
 * cost across its cost-center entries, and per sub-element when calculating by cost element. It
 * then writes the changes with batched SQL in new transactions, under sharding hints keyed on org
 * and period. Steps pass data through local maps; the only field is the logger.
 */
package kd.macc.aca.algox.costcalc.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.costcalc.function.MatAutoAllocAmtFunction;
import kd.macc.aca.algox.enums.AcaAllocEnum;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;

/**
 * Stateless static helpers. Every method takes what it needs from its parameters, mostly an
 * ActCostCalcArgs carrying org, cost account, period, manufacturing org, amount and price scales,
 * and the by-cost-element and group-calculation flags.
 */
public class ActCalcHelper {

    private static final Log logger = LogFactory.getLog(ActCalcHelper.class);

    /**
     * 检查当前级次,若是没有生成核算检查表,返回false, 若是核算检查表有未处理的错误,抛出异常
     *
     * @param args
     * @param entryId
     * @param curItem
     * @return
     */
    public static boolean dealLevelCalcError(ActCostCalcArgs args, long entryId, String curItem) {

        // The report is created and checked only when the task detail with this id has at least
        // one entry row; otherwise nothing is saved and the method returns false at once.
        if (isNeedGenerateBill(entryId)) {
            // The new report header reuses entryId as its own id, which is why the query below
            // filters on id = entryId to read back its entry rows and their statuses.
            createCalcCheckDetail(args, entryId, curItem);
            QFilter idFilter = new QFilter("id", "=", entryId);
            DataSet checkDetailDs = QueryServiceHelper.queryDataSet("checkDetail", "aca_calcreportdetail",
                "id,entryentity.id entryId,entryentity.status status", idFilter.toArray(), null);
            boolean isHasError = false;
            // Every row is scanned, and a single row with status "2" is enough to raise the error.
            // Rows with any other status, or a null status, are ignored.
            for (Row row : checkDetailDs) {
                if ("2".equals(row.getString("status"))) {
                    isHasError = true;
                }
            }
            if (isHasError) {
                throw new KDBizException(ResManager.loadKDString("计算过程中存在错误项，请点击查看。", "ActCalcHelper_0",
                    "macc-aca-algox", new Object[0]));
            }
            // Reaching this point means the report was created and none of its rows carried status
            // "2".
            return true;
        }
        return false;
    }

    /**
     * Builds and saves a new aca_calcreportdetail header from the run's org, cost account, period
     * and currency. The item name is formatted into the localized check description, and the
     * current server time is recorded as the calculation date.
     */
    private static void createCalcCheckDetail(ActCostCalcArgs args, long entryId, String itemName) {
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("aca_calcreportdetail");
        checkDetail.set("id", entryId);
        checkDetail.set("org", args.getOrgId());
        checkDetail.set("costaccount", args.getCostAccountId());
        checkDetail.set("period", args.getPeriodId());
        checkDetail.set("currency", args.getCurrencyId());
        checkDetail.set("checkitemdesc", String.format(
            ResManager.loadKDString("%s-成本计算过程中存在的错误项", "ActCalcHelper_1", "macc-aca-algox", new Object[0]),
            itemName));
        checkDetail.set("calcdate", TimeServiceHelper.now());
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("aca_calcreportdetail");
        SaveServiceHelper.save(mainEntityType, new DynamicObject[]{checkDetail});
    }

    /**
     * Counts the rows of t_aca_calcdetailentry whose FId equals the given id on the "cal" route.
     * The count column is read as a string and parsed. An empty result leaves size at 0, so the
     * method returns false. The try-with-resources block closes the DataSet even if parsing fails.
     */
    private static boolean isNeedGenerateBill(long taskDetailId) {
        int size = 0;
        String strSql = "SELECT count(1) value FROM t_aca_calcdetailentry WHERE FId = " + taskDetailId;

        try (DataSet batSizeData = DB.queryDataSet("TaskRecordGetEntrySize", new DBRoute("cal"), strSql)) {
            if (batSizeData.hasNext()) {
                Row row = batSizeData.next();
                size = Integer.parseInt(row.get("value").toString());
            }
        }
        return size > 0;
    }

    /**
     * Selects allocation documents for the given materials in this org, cost account and period,
     * and hands their ids to AcaMatAllocHelper.doAlloc. No merge filter is applied, so merged and
     * non-merged documents are both picked up.
     */
    public static void autoMatAllocPre(ActCostCalcArgs args, Set<Long> matIdSet, Boolean isRework) {
        // 1.通过条件,获取分配单
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("material", "in", matIdSet);
        // The manufacturing-org filter is added only for a positive id. A null or zero id leaves
        // documents of every manufacturing org in scope.
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        // 分配不选择末级
        filter.and("costobject", "=", 0L);
        // Documents pinned to a cost object (costobject not 0), already confirmed, or of manual
        // allocation type are excluded. Only automatic, unconfirmed, center-level documents are
        // reallocated.
        filter.and("allocstatus", "!=", AcaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
        filter.and("alloctype", "!=", AcaAllocEnum.ALLOCTYPE_MANUAL.getValue());
        // A null isRework applies no rework filter, so return-item and normal documents are both
        // included. True or false restricts the query to one kind.
        if (isRework != null) {
            filter.and("isreturnitem", "=", isRework);
        }
        String selectFields = "id";
        long start = System.currentTimeMillis();
        DataSet matAlloc = QueryServiceHelper.queryDataSet("matAlloc", "aca_matalloc", selectFields, filter.toArray(),
            null);
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger,
            String.format(
                ResManager.loadKDString("【取材料自动分配】matAlloc，耗时:%1$s 条件:%2$s", "ActCalcHelper_2",
                    "macc-aca-algox", new Object[0]),
                (System.currentTimeMillis() - start), filter.toString()));
        Set<Long> matAllIds = Sets.newHashSet();
        Iterator<Row> it = matAlloc.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            matAllIds.add(row.getLong("id"));
        }
        // With no matching document, doAlloc is never called.
        if (matAllIds.isEmpty()) {
            return;
        }
        AcaMatAllocHelper.doAlloc(matAllIds);
    }

    /**
     * 自动拆分合单+非合单并处理
     *
     * @param args
     * @param matIdSet
     * @param isRework
     */
    public static void autoMatAllocNew(ActCostCalcArgs args, Set<Long> matIdSet, Boolean isRework) {
        // 正常分配单 --不合单
        autoMatAllocNoMerge(args, matIdSet, isRework);
        // 合单 --回写
        autoMatAllocMerge(args, matIdSet, isRework);
    }

    /**
     * 合单物料分配到成本中心
     *
     * @param args
     * @param matIdSet
     * @param isRework
     */
    public static void autoMatAllocMerge(ActCostCalcArgs args, Set<Long> matIdSet, Boolean isRework) {
        // The merged pass always runs batches one after another in this thread, unlike the
        // non-merged pass, which can switch to AlgoX.
        boolean isMerge = true;
        DataSet allocDs = getMatAllocDs(args, matIdSet, isRework, isMerge);
        // Passing false for isCopy consumes allocDs while reading it. This is acceptable because
        // the DataSet is not used again.
        Set<Long> matAllocIds = getLongIdSetFromDs(allocDs, "id", false);
        if (CadEmptyUtils.isEmpty(matAllocIds)) {
            return;
        }

        // The batch size comes from the acaCalcAutoMatBatch parameter, defaulting to 5000. For
        // example, 12000 ids become batches of 5000, 5000 and 2000, numbered 1 to 3 in the log and
        // in the calls.
        int batchSize = CadBgParamUtils.getCadParamForInt("acaCalcAutoMatBatch", 5000);
        List<List<Long>> partArrIds = Lists.partition(new ArrayList<>(matAllocIds), batchSize);
        logger.info("【材料自动分配-合单】分配单数量为：{}，分批数：{}", matAllocIds.size(), partArrIds.size());
        int batch = 0;
        for (List<Long> matColIds : partArrIds) {
            batch += 1;
            batchDealMatAllocNew(args, matColIds, batch, partArrIds.size(), isMerge);
        }
    }

    /**
     * 非合单物料分配到成本中心
     *
     * @param args
     * @param matIdSet
     * @param isRework
     */
    public static void autoMatAllocNoMerge(ActCostCalcArgs args, Set<Long> matIdSet, Boolean isRework) {
        // 先拉数据 更新值

        boolean isMerge = false;
        // Only documents whose merge flag is '0' are returned here, so this pass and the merged
        // pass never touch the same document.
        DataSet allocDs = getMatAllocDs(args, matIdSet, isRework, isMerge);
        Set<Long> matAllocIds = getLongIdSetFromDs(allocDs, "id", false);
        if (CadEmptyUtils.isEmpty(matAllocIds)) {
            return;
        }

        int batchSize = CadBgParamUtils.getCadParamForInt("acaCalcAutoMatBatch", 5000);
        List<List<Long>> partArrIds = Lists.partition(new ArrayList<>(matAllocIds), batchSize);
        // Fewer than four batches are processed inline. With the default size of 5000, up to 15000
        // documents stay serial, while 15001 documents make four batches and take the AlgoX
        // branch.
        if (partArrIds.size() < 4) {
            logger.info("【材料自动分配】分配单数量为：{}，分批数：{}", matAllocIds.size(), partArrIds.size());
            int batch = 0;
            for (List<Long> matColIds : partArrIds) {
                batch += 1;
                batchDealMatAllocNew(args, matColIds, batch, partArrIds.size(), isMerge);
            }

        } else {
            // algox以数据集为载体，故将需要更新的数据，按批次组装在一起--串行处理转为并发处理
            RowMeta rm = new RowMeta(new String[]{"id", "groupId"}, new DataType[]{DataType.LongType,
                    DataType.IntegerType});
            // 组装数据源
            List<Object[]> dataList = Lists.newArrayListWithExpectedSize(1024);
            // Each id is tagged with a 1-based group number equal to its batch position, matching
            // the batch numbers the serial branch passes to batchDealMatAllocNew.
            int groupId = 0;
            for (List<Long> partArrId : partArrIds) {
                groupId++;
                for (Long id : partArrId) {
                    Object[] obj = new Object[2];
                    obj[0] = id;
                    obj[1] = groupId;
                    dataList.add(obj);
                }
            }
            // The (id, groupId) rows become an in-memory DataSet that serves as the job's input.
            DataSet ds = Algo.create("AcaCalc.matSource").createDataSet(dataList, rm);

            JobSession session = AlgoX.createSession("AcaCalc.autoMatAllocNew");
            DataSetX dsx = session.fromInput(new DataSetInput(ds));
            // Grouping by groupId makes each reduce call receive exactly one batch of ids. The
            // function is also given the run arguments and the total batch count.
            dsx = dsx.groupBy(new String[]{"groupId"})
                .reduceGroup(new MatAutoAllocAmtFunction(args, partArrIds.size()));
            // The job produces no result rows. IgnoreOutput discards them, so only the work done
            // inside the reduce function matters.
            dsx.output(new IgnoreOutput());
            try {
                logger.info("【材料自动分配】algox开始,总数{},batchSize{}", matAllocIds.size(), batchSize);
                long algoXStart = System.currentTimeMillis();
                // commit runs the job and waits up to two hours. Any exception is logged and
                // rethrown, so the caller sees the failure.
                session.commit(2, TimeUnit.HOURS);
                logger.info("【材料自动分配】algox结束,耗时{}", System.currentTimeMillis() - algoXStart);
            } catch (Exception e) {
                logger.error("【材料自动分配】更新时报错", e);
                throw e;
            }
        }
    }

    /**
     * 分配成本中心金额 - 原非合单逻辑
     *
     * @param args        参数
     * @param matAllocIds 分配单
     * @param batch       当前批次
     * @param totalBatch  总批次
     */
    public static void batchDealMatAlloc(ActCostCalcArgs args, List<Long> matAllocIds, int batch, int totalBatch) {

        // Kept as the non-merged entry point; it forwards to batchDealMatAllocNew with isMerge
        // false.
        batchDealMatAllocNew(args, matAllocIds, batch, totalBatch, false);

    }

    /**
     * @param args
     * @param matAllocIds
     * @param batch
     * @param totalBatch
     * @param isMerge     true 合单分配 false 非合单
     */
    public static void batchDealMatAllocNew(ActCostCalcArgs args, List<Long> matAllocIds, int batch, int totalBatch,
                                            boolean isMerge) {
        // Steps for one batch: read the source entries of the documents, fetch their record and
        // adjustment costs, compute each document's total (and sub-element) cost, spread it over
        // the cost-center entries, and then write only the values that changed.
        long start = System.currentTimeMillis();
        // 分批次读取数据，按出库单分录维度查询
        DataSet matCollectDataSet = getMatAllocDs(matAllocIds, isMerge);
        // Iterating a DataSet consumes it, so the ids are collected from a copy and the original
        // stays usable for the left join below.
        DataSet matCollectDataSetCopy = matCollectDataSet.copy();
        Set<Long> sourceBillEntryIds = Sets.newHashSetWithExpectedSize(128);
        for (Row row : matCollectDataSetCopy) {
            sourceBillEntryIds.add(row.getLong("srcEntryId"));
        }
        // cal_costrecord_subentity:成本记录中间表
        // cal_costadjust_subentity:成本调整中间表
        DataSet costRecordDs = getCalCostRecordDs(args, sourceBillEntryIds);

        // 成本记录表、成本调整表.
        DataSet allocDataSet = matCollectDataSet.leftJoin(costRecordDs).on("srcEntryId", "srcEntryId")
            .select(matCollectDataSet.getRowMeta().getFieldNames(),
                new String[]{"actCost", "unitActCost", "elementId", "subElementId", "subUnitActCost", "subActCost",
                    "subElementQty"})
            .finish();

        // actCostMap maps an allocation id to {unit cost, amount}. actSubItemMap maps an
        // allocation id to arrays of {element, sub-element, unit cost, amount, amount ratio, base
        // qty, qty ratio, total base qty}. Ratios and totals are filled in further down.
        Map<Long, BigDecimal[]> actCostMap = Maps.newHashMap();
        Map<Long, List<Object[]>> actSubItemMap = Maps.newHashMap();
        // isMerge true 合单分配 false 非合单
        if (isMerge) {
            // In merged mode one outbound entry can feed several documents, so its cost is split
            // by stdVal before totals are taken. The unit cost is then always zero.
            mergeAllocFromCostRecord(args, allocDataSet, actCostMap, actSubItemMap);
        } else {
            // 同一个物料，成本中心
            for (Row row : allocDataSet) {
                // In non-merged mode each join row maps straight to its document. If the join
                // yields several rows for one id, the map keeps the values of the last row read. A
                // document with no matching cost row gets zero amounts.
                Long key = row.getLong("id");
                actCostMap.put(key,
                    new BigDecimal[]{BigDecimalUtil.getOrZero(row.getBigDecimal("unitActCost")),
                        BigDecimalUtil.getOrZero(row.getBigDecimal("actCost"))});
                // 按要素分摊 存子项数据
                if (args.isCalbyCostElement()) {
                    Long elementId = row.getLong("elementId");
                    Long subElementId = row.getLong("subElementId");
                    // Rows without a sub-element, including documents with no matching cost
                    // record, contribute nothing to the sub-item list but still set the header
                    // amount above.
                    if (CadEmptyUtils.isEmpty(subElementId)) {
                        continue;
                    }
                    actSubItemMap.computeIfAbsent(key, t -> new ArrayList<>()).add(
                        new Object[]{elementId, subElementId, BigDecimalUtil.getOrZero(row.getBigDecimal("subUnitActCost")),
                            BigDecimalUtil.getOrZero(row.getBigDecimal("subActCost")), BigDecimal.ZERO,
                            BigDecimalUtil.getOrZero(row.getBigDecimal("subElementQty")), BigDecimal.ZERO, BigDecimal.ZERO});
                }
            }
        }

        // 获取对应分配单据
        DynamicObject[] allocDynArr = getMatAllocDsByCollectId(args, matAllocIds, args.isCalbyCostElement());
        if (args.isCalbyCostElement()) {
            // Existing sub-entries are deleted before new ones are inserted below. Without this,
            // each run would add another full set of sub-entry rows.
            deleteMatAllocSubItem(allocDynArr);
            for (Entry<Long, List<Object[]>> entry : actSubItemMap.entrySet()) {
                List<Object[]> objArr = entry.getValue();
                // A single sub-item takes the whole amount and quantity, so both ratios are 1 and
                // its own base quantity is the total.
                if (objArr.size() == 1) {
                    // 系数和数量给1
                    objArr.get(0)[4] = BigDecimal.ONE;
                    objArr.get(0)[6] = BigDecimal.ONE;
                    objArr.get(0)[7] = objArr.get(0)[5];
                } else {
                    // 子项算系数
                    BigDecimal totalSubAmt = BigDecimal.ZERO;
                    //总基础数量
                    BigDecimal totalSubEleQty = BigDecimal.ZERO;
                    for (Object[] obj : objArr) {
                        totalSubAmt = totalSubAmt.add((BigDecimal) obj[3]);
                        totalSubEleQty = totalSubEleQty.add((BigDecimal) obj[5]);
                    }
                    // Amount ratio = sub amount / total, kept to 10 places. For example, sub
                    // amounts 30 and 70 give 0.3 and 0.7. If the total is zero, the ratios keep
                    // their initial zero.
                    if (totalSubAmt.compareTo(BigDecimal.ZERO) != 0) {
                        for (Object[] obj : objArr) {
                            obj[4] = ((BigDecimal) obj[3]).divide(totalSubAmt, 10, RoundingMode.HALF_UP);
                        }
                    }
                    // The total base quantity is stored only on the first array, index 7. Each
                    // array then gets its share of the quantity; for example, quantities 2 and 6
                    // give 0.25 and 0.75.
                    if (totalSubEleQty.compareTo(BigDecimal.ZERO) != 0) {
                        objArr.get(0)[7] = totalSubEleQty;
                        for (Object[] obj : objArr) {
                            obj[6] = ((BigDecimal) obj[5]).divide(totalSubEleQty, 10, RoundingMode.HALF_UP);
                        }
                    }
                }
            }
        }

        // Each of these lists collects parameter rows for one SQL statement executed at the end:
        // header amounts, entry amounts and prices, and new sub-entry rows.
        List<Object[]> updateHeadList = new ArrayList<>();
        List<Object[]> updateEntryList = new ArrayList<>();
        List<Object[]> insertSubEntryList = new ArrayList<>();
        //key子项主键 value子条目金额
        Map<Long, BigDecimal> entryAmountMap = new HashMap<>(10);

        // Documents with no computed cost are skipped entirely, so nothing is written for them.
        for (DynamicObject dyo : allocDynArr) {
            Long key = dyo.getLong("id");
            BigDecimal[] actCostArr = actCostMap.get(key);
            if (actCostArr != null) {
                Long headId = dyo.getLong("id");
                // The amount is rounded to the run's amount scale and the unit cost to its price
                // scale, both HALF_UP, before any comparison or spreading.
                BigDecimal actCost = actCostArr[1].setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                BigDecimal unitActCost = actCostArr[0].setScale(args.getPriceScale(), RoundingMode.HALF_UP);
                DynamicObjectCollection entryColl = dyo.getDynamicObjectCollection("entryentity");
                // A document with no cost-center entries is skipped before its header comparison,
                // so its header amount is not updated either.
                if (CadEmptyUtils.isEmpty(entryColl)) {
                    continue;
                }
                BigDecimal oldActCost = BigDecimalUtil.getOrZero(dyo.getBigDecimal("useamount"));
                // The header is queued only if the rounded cost differs from the stored useamount,
                // treating null as zero. This keeps unchanged documents out of the update.
                if (oldActCost.compareTo(actCost) != 0) {
                    updateHeadList.add(new Object[]{actCost, headId});
                }
                // The map is reused for each document. It holds the entry amounts as loaded, so
                // entries can later be written only when their recomputed amount differs.
                entryAmountMap.clear();
                for (DynamicObject entry : entryColl) {
                    BigDecimal entryAmount = BigDecimalUtil.getOrZero(entry.getBigDecimal("amount"));
                    entryAmountMap.put(entry.getLong("id"), entryAmount);
                }
                // 分录id与分摊比例
                Map<Long, BigDecimal> entryIdRateMap = new HashMap<>(16);
                // A single entry simply receives the whole cost. No rate is stored for it, so the
                // sub-element step below uses the default rate of 1.
                if (entryColl.size() == 1) {
                    DynamicObject entry = entryColl.get(0);
                    if (BigDecimalUtil.getOrZero(entry.getBigDecimal("amount")).compareTo(actCost) != 0) {
                        entry.set("amount", actCost);
                    }
                } else {

                    // 多个成本中心分录,按分配基准分摊
                    BigDecimal totalAllocVal = BigDecimal.ZERO;
                    for (DynamicObject entry : entryColl) {
                        totalAllocVal = totalAllocVal.add(BigDecimalUtil.getOrZero(entry.getBigDecimal("allocvalue")));
                    }
                    BigDecimal diff = actCost;
                    BigDecimal tmpQty = null;
                    DynamicObject diffEntry = null;
                    // With no allocation basis at all, the cost is split by each entry's share of
                    // the document's useqty. If useqty is also zero, the document's entries are
                    // left unchanged, although a header change may already be queued.
                    if (totalAllocVal.compareTo(BigDecimal.ZERO) == 0) {
                        // 分配基准合计为0时,按数量比例分摊
                        BigDecimal useQty = BigDecimalUtil.getOrZero(dyo.getBigDecimal("useqty"));
                        if (BigDecimal.ZERO.compareTo(useQty) == 0) {
                            continue;
                        }
                        for (DynamicObject entry : entryColl) {
                            BigDecimal qty = BigDecimalUtil.getOrZero(entry.getBigDecimal("qty"));
                            // For example, useqty 10, entry quantities 3 and 7, and cost 100.00
                            // give rates 0.3 and 0.7 and amounts 30.00 and 70.00, with nothing
                            // left over.
                            BigDecimal rate = qty.divide(useQty, 10, RoundingMode.HALF_UP);
                            BigDecimal amt = rate.multiply(actCost).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                            // The entry with the largest quantity receives the rounding remainder.
                            // The comparison is strict, so among equal quantities the first one
                            // reached keeps it.
                            if (tmpQty == null || qty.compareTo(tmpQty) > 0) {
                                tmpQty = qty;
                                diffEntry = entry;
                            }
                            if (BigDecimalUtil.getOrZero(entry.getBigDecimal("amount")).compareTo(amt) != 0) {
                                entry.set("amount", amt);
                            }
                            entryIdRateMap.put(entry.getLong("id"), rate);
                            diff = diff.subtract(amt);
                        }
                    } else {
                        for (DynamicObject entry : entryColl) {
                            BigDecimal allocvalue = BigDecimalUtil.getOrZero(entry.getBigDecimal("allocvalue"));
                            // For example, three entries with allocvalue 1 and cost 100.00 at
                            // scale 2 give rate 0.3333333333 and 33.33 each. That totals 99.99,
                            // and the leftover 0.01 goes to the first entry.
                            BigDecimal rate = allocvalue.divide(totalAllocVal, 10, RoundingMode.HALF_UP);
                            BigDecimal amt = rate.multiply(actCost).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                            if (tmpQty == null || allocvalue.compareTo(tmpQty) > 0) {
                                tmpQty = allocvalue;
                                diffEntry = entry;
                            }
                            if (BigDecimalUtil.getOrZero(entry.getBigDecimal("amount")).compareTo(amt) != 0) {
                                entry.set("amount", amt);
                            }
                            entryIdRateMap.put(entry.getLong("id"), rate);
                            diff = diff.subtract(amt);
                        }
                    }

                    // Adding the leftover to a single entry makes the entry amounts sum exactly to
                    // the rounded header cost.
                    if (diff.compareTo(BigDecimal.ZERO) != 0 && diffEntry != null) {
                        // 差异额给到分摊基准最大的分录上
                        diffEntry.set("amount", diffEntry.getBigDecimal("amount").add(diff));
                    }
                }

                // In by-element mode with sub-items, entry amounts are rebuilt from the
                // sub-element costs, each split by the rate recorded above. This replaces the
                // amounts just computed from the basis.
                if (args.isCalbyCostElement() && actSubItemMap.get(key) != null) {

                    // 按子要素重新计算分录金额
                    List<Object[]> subitemCostArrs = actSubItemMap.get(key);
                    // Entries are zeroed first because each sub-element's share is added onto the
                    // entry amount in the loop below.
                    for (DynamicObject entry : entryColl) {
                        entry.set("amount", BigDecimal.ZERO);
                    }
                    // 按比例给分录赋值
                    for (Object[] subitemCostArr : subitemCostArrs) {
                        BigDecimal subitemCost = BigDecimalUtil.getOrZero((BigDecimal) subitemCostArr[3]);
                        BigDecimal subElementQty = BigDecimalUtil.getOrZero((BigDecimal) subitemCostArr[5]);
                        BigDecimal subdiff = subitemCost;
                        BigDecimal subQtyDiff = subElementQty;
                        Object[] maxSubitemArr = null;
                        DynamicObject maxentry = null;
                        for (DynamicObject entry : entryColl) {
                            Long entryId = entry.getLong("id");
                            // A missing rate, which happens only in the single-entry case,
                            // defaults to 1, giving that entry the full sub-element cost and
                            // quantity.
                            BigDecimal rate = entryIdRateMap.getOrDefault(entryId, BigDecimal.ONE);
                            // 标准成本金额
                            BigDecimal entrysubitemCost = subitemCost.multiply(rate).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                            BigDecimal entrysubElementQty = subElementQty.multiply(rate).setScale(10, RoundingMode.HALF_UP);
                            // The array follows the insert column order: new detail id, entry id,
                            // element, sub-element, standard cost (the sub-item unit cost),
                            // standard amount, and sub-element quantity.
                            Object[] subitemArr = {ID.genLongId(), entryId, subitemCostArr[0], subitemCostArr[1], subitemCostArr[2],
                                    entrysubitemCost, entrysubElementQty};
                            insertSubEntryList.add(subitemArr);
                            subdiff = subdiff.subtract(entrysubitemCost);
                            subQtyDiff = subQtyDiff.subtract(entrysubElementQty);
                            // Index 5 holds each sub-entry's amount, so this tracks the entry
                            // receiving the largest share of this sub-element. Ties keep the first
                            // entry.
                            if (maxSubitemArr == null || ((BigDecimal) maxSubitemArr[5]).compareTo(entrysubitemCost) < 0) {
                                maxSubitemArr = subitemArr;
                                maxentry = entry;
                            }
                            //子条目金额累加
                            entry.set("amount", entry.getBigDecimal("amount").add(entrysubitemCost));
                        }

                        if (maxSubitemArr != null) {
                            // For example, 10.00 split by three rates of 0.3333333333 gives 3.33
                            // each, leaving 0.01. The largest sub-entry becomes 3.34, and its
                            // entry amount rises by the same 0.01.
                            if (subdiff.compareTo(BigDecimal.ZERO) != 0) {
                                // 金额差异调整到金额最大的一条
                                maxSubitemArr[5] = ((BigDecimal) maxSubitemArr[5]).add(subdiff).setScale(args.getAmtScale(),
                                        RoundingMode.HALF_UP);
                                maxentry.set("amount", maxentry.getBigDecimal("amount").add(subdiff));
                            }
                            // The quantity remainder is added only to the sub-entry row, because
                            // entry rows carry no sub-element quantity.
                            if (subQtyDiff.compareTo(BigDecimal.ZERO) != 0) {
                                // 基础数量差异调整到金额最大的一条
                                maxSubitemArr[6] = ((BigDecimal) maxSubitemArr[6]).add(subQtyDiff).setScale(10,
                                        RoundingMode.HALF_UP);
                            }
                        }

                    }
                    // 更新主分录
                    for (DynamicObject entry : entryColl) {
                        BigDecimal allocAmt = BigDecimalUtil.getOrZero(entry.getBigDecimal("amount"));
                        Long entryId = entry.getLong("id");
                        // Only entries present in the original snapshot and whose amount changed
                        // are written. Each gets the document-level unit cost as its price, which
                        // is always zero in merged mode.
                        if (entryAmountMap.get(entryId) != null && allocAmt.compareTo(entryAmountMap.get(entryId)) != 0) {
                            updateEntryList.add(new Object[]{allocAmt, unitActCost, entry.getLong("id")});
                        }
                    }
                } else {
                    // 更新主分录
                    for (DynamicObject entry : entryColl) {
                        BigDecimal allocAmt = BigDecimalUtil.getOrZero(entry.getBigDecimal("amount"));
                        Long entryId = entry.getLong("id");
                        if (entryAmountMap.get(entryId) != null && allocAmt.compareTo(entryAmountMap.get(entryId)) != 0) {
                            updateEntryList.add(new Object[]{allocAmt, unitActCost, entryId});
                        }
                    }
                }
            }
        }

        logger.info("【材料自动分配】获取更新数据耗时：{}", (System.currentTimeMillis() - start));
        DBRoute route = new DBRoute("cal");
        // Parameterised statements. Each queued Object[] must match the placeholder order: amount
        // then id for the header, and amount, price, id for entries.
        String updateHeadSql = "update t_sca_matalloc set fuseamount=?  where fid= ? ";
        String updateEntrySql = "update t_sca_matallocentry set famount=?,fprice=? where fentryid = ?";

        String insertSubEntrySql = "insert into t_sca_matallocsubentry(fdetailid,fentryid,felementid,fsubelementid,fstandardcost,fstandardamt,fsubelementqty) values(?,?,?,?,?,?,?)";
        // 加分库
        if (!updateHeadList.isEmpty()) {
            // The same sharding hint, on t_sca_matalloc with the run's org and period, wraps each
            // of the three statements. try-with-resources clears the hint once the batch finishes.
            try (ShardingHintContext ctx =
                     ShardingHintContext.createAndSet("t_sca_matalloc", new HintCondition[]{
                         new HintCondition("forgid", "=", args.getOrgId()),
                         new HintCondition("fperiodid", "=", args.getPeriodId())})) {
                // doExecuteBatch commits in chunks of 1000 rows, each in its own new transaction.
                // A failure rolls back only the failing chunk; earlier chunks stay committed.
                doExecuteBatch(updateHeadList, route, updateHeadSql);
            }
        }
        if (!updateEntryList.isEmpty()) {
            try (ShardingHintContext ctx =
                     ShardingHintContext.createAndSet("t_sca_matalloc", new HintCondition[]{
                         new HintCondition("forgid", "=", args.getOrgId()),
                         new HintCondition("fperiodid", "=", args.getPeriodId())})) {
                doExecuteBatch(updateEntryList, route, updateEntrySql);
            }
        }
        // Sub-entry inserts run last, after the old sub-entries were deleted earlier in this
        // method.
        if (!insertSubEntryList.isEmpty()) {
            try (ShardingHintContext ctx =
                     ShardingHintContext.createAndSet("t_sca_matalloc", new HintCondition[]{
                         new HintCondition("forgid", "=", args.getOrgId()),
                         new HintCondition("fperiodid", "=", args.getPeriodId())})) {
                doExecuteBatch(insertSubEntryList, route, insertSubEntrySql);
            }
        }

        // Two log lines are written: one with the header, entry and sub-entry counts, and one with
        // the batch position, each with the time elapsed since the batch began.
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(
            ResManager.loadKDString("【材料自动分配】更新 单据头：%1$s条 ，分录:%2$s条，子分录:%3$s条，耗时:%4$s",
                "ActCalcHelper_3", "macc-aca-algox", new Object[0]),
            updateHeadList.size(), updateEntryList.size(), insertSubEntryList.size(),
            (System.currentTimeMillis() - start)));
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(
            ResManager.loadKDString("【材料自动分配】更新 批次%1$s/总批次%2$s，耗时:%3$s", "ActCalcHelper_4",
                "macc-aca-algox", new Object[0]),
            batch, totalBatch, (System.currentTimeMillis() - start)));
    }

    /**
     * 从成本记录、成本调整表中，获取分配金额
     *
     * @param args
     * @param allocDataSet
     */
    protected static void mergeAllocFromCostRecord(ActCostCalcArgs args, DataSet allocDataSet,
                                                   Map<Long, BigDecimal[]> actCostMap,
                                                   Map<Long, List<Object[]>> actSubItemMap) {
        // 出库单分录分配到多个材料费用分配单中,需要按材料费用分配金额的比例,分配出库单分录的金额到每个材料费用分配单
        // 基础数据存放:  key:出库单分录 ; value: 多个材料费用分配单id以及其分摊基准(基础数量/标准成本)
        Map<Long, Map<Long, BigDecimal>> srcBizEntryAllocIdStdMap = Maps.newHashMap();
        // Maps each outbound entry to its record or adjustment cost. When several join rows share
        // a source entry, the value of the last row read is kept.
        Map<Long, BigDecimal> srcBizEntryIdAmtMap = Maps.newHashMap();
        // 按要素,成本要素金额维度 key: 出库单分录@子要素 ; value:分录下每个子要素的成本金额和标准基础数量
        Map<String, Tuple<BigDecimal, BigDecimal>> srcBizEntryAllocIdSubElementMap = Maps.newHashMap();
        // 子要素所属的成本要素
        Map<Long, Long> subElement2ElementMap = Maps.newHashMap();
        // A single pass over the joined rows builds every lookup. The split below needs, for each
        // outbound entry, all the documents it feeds and their stdVal at once.
        for (Row row : allocDataSet) {
            Long allocId = row.getLong("id");
            Long srcEntryId = row.getLong("srcEntryId");
            BigDecimal stdVal = row.getBigDecimal("stdVal");
            Long elementId = row.getLong("elementId");
            Long subElementId = row.getLong("subElementId");
            srcBizEntryAllocIdStdMap.computeIfAbsent(srcEntryId, t -> Maps.newHashMap()).put(allocId, stdVal);
            srcBizEntryIdAmtMap.put(srcEntryId, BigDecimalUtil.getOrZero(row.getBigDecimal("actCost")));
            if (args.isCalbyCostElement()) {
                // In by-element mode a row with no sub-element is logged and left out of the
                // sub-element maps. Its stdVal and amount were already recorded above.
                if (CadEmptyUtils.isEmpty(subElementId)) {
                    logger.error("分项数据子要素为空：{}", srcEntryId);
                    continue;
                }
                // The first element seen for a sub-element is kept, so every sub-element maps to a
                // single element.
                if (!subElement2ElementMap.containsKey(subElementId)) {
                    subElement2ElementMap.put(subElementId, elementId);
                }
                BigDecimal subActCost = row.getBigDecimal("subActCost");
                BigDecimal subElementQty = row.getBigDecimal("subElementQty");
                // The composite key joins the outbound entry and the sub-element with "@". It is
                // split back into two longs when the amounts are distributed.
                String key = srcEntryId + "@" + subElementId;
                srcBizEntryAllocIdSubElementMap.put(key, new Tuple<>(subActCost, subElementQty));
            }
        }

        // 将出库单分录的金额按比例分给所有关联的分配单
        // key : 分配单id  value: 不同出库单分录在对应分配单上分到的金额
        Map<Long, Map<Long, BigDecimal>> allocAmtMap = Maps.newHashMapWithExpectedSize(160);
        for (Entry<Long, BigDecimal> entry : srcBizEntryIdAmtMap.entrySet()) {
            Long srcEntryId = entry.getKey();
            BigDecimal amt = entry.getValue();
            Map<Long, BigDecimal> stdValMap = srcBizEntryAllocIdStdMap.get(srcEntryId);
            // An outbound entry feeding only one document passes its whole amount to that document
            // without any rounding.
            if (stdValMap.size() == 1) {
                Long allocId = stdValMap.keySet().iterator().next();
                allocAmtMap.computeIfAbsent(allocId, t -> Maps.newHashMap()).put(srcEntryId, amt);
            } else {
                // 按比例计算金额
                BigDecimal totalStdVal = BigDecimal.ZERO;
                for (Entry<Long, BigDecimal> stdEntry : stdValMap.entrySet()) {
                    BigDecimal stdVal = stdEntry.getValue();
                    totalStdVal = totalStdVal.add(stdVal);
                }
                BigDecimal tmpTotalAmpt = BigDecimal.ZERO;
                Map<Long, BigDecimal> singleAllocAmtMap = Maps.newHashMapWithExpectedSize(16);
                Long tmpAllocId = null;
                BigDecimal tmpAmt = null;
                for (Entry<Long, BigDecimal> stdEntry : stdValMap.entrySet()) {
                    Long allocId = stdEntry.getKey();
                    BigDecimal stdVal = stdEntry.getValue();
                    // The ratio is stdVal over the total, rounded HALF_DOWN to 10 places. For
                    // example, 100.00 over stdVals 1 and 2 gives 33.33 and 66.67. A zero total
                    // makes divide throw ArithmeticException.
                    BigDecimal ratio = stdVal.divide(totalStdVal, 10, BigDecimal.ROUND_HALF_DOWN);
                    BigDecimal allocAmt = amt.multiply(ratio).setScale(args.getAmtScale(), BigDecimal.ROUND_HALF_DOWN);
                    tmpTotalAmpt = tmpTotalAmpt.add(allocAmt);
                    singleAllocAmtMap.put(allocId, allocAmt);
                    if (tmpAmt == null) {
                        tmpAllocId = allocId;
                        tmpAmt = allocAmt;
                    } else if (allocAmt.abs().compareTo(tmpAmt.abs()) > 0) {
                        tmpAllocId = allocId;
                        tmpAmt = allocAmt;
                    }
                }
                // For example, three equal stdVals split 100.00 into 33.33 each, leaving 0.01, so
                // one of them becomes 33.34 and the shares sum back to 100.00.
                BigDecimal diff = amt.subtract(tmpTotalAmpt);
                if (diff.compareTo(BigDecimal.ZERO) != 0 && tmpAllocId != null) {
                    singleAllocAmtMap.put(tmpAllocId, singleAllocAmtMap.get(tmpAllocId).add(diff));
                }
                singleAllocAmtMap.forEach((allocId, amount) -> {
                    allocAmtMap.computeIfAbsent(allocId, t -> Maps.newHashMap()).put(srcEntryId, amount);
                });
            }
        }

        // 汇总得到分配单对应的分配金额
        for (Entry<Long, Map<Long, BigDecimal>> entry : allocAmtMap.entrySet()) {
            // A document's cost is the sum of its shares over every outbound entry that feeds it.
            // The unit cost is left at zero in merged mode.
            Long allocId = entry.getKey();
            Map<Long, BigDecimal> tmp = entry.getValue();
            BigDecimal totalAmt = BigDecimal.ZERO;
            for (Entry<Long, BigDecimal> tmpEntry : tmp.entrySet()) {
                BigDecimal amt = tmpEntry.getValue();
                totalAmt = totalAmt.add(amt);
            }
            actCostMap.put(allocId, new BigDecimal[]{BigDecimal.ZERO, totalAmt});
        }

        if (args.isCalbyCostElement()) {
            // key: 分配单id@子要素 ; value:分录下每个子要素拆分后的成本金额和标准基础数量
            Map<String, Map<Long, Tuple<BigDecimal, BigDecimal>>> allocAmtMapForSubElement = Maps.newHashMapWithExpectedSize(160);
            for (Entry<String, Tuple<BigDecimal, BigDecimal>> entry : srcBizEntryAllocIdSubElementMap.entrySet()) {
                String key = entry.getKey();
                // The key is split back into its two ids, which both parse as longs because the
                // key was built from two longs joined by "@".
                Long srcEntryId = Long.parseLong(key.split("@")[0]);
                Long subElementId = Long.parseLong(key.split("@")[1]);

                Tuple<BigDecimal, BigDecimal> subElementAmt = entry.getValue();
                // 根据分录下面的要素成本分摊到多个分配单的情况,按比例去分摊
                Map<Long, BigDecimal> stdValMap = srcBizEntryAllocIdStdMap.get(srcEntryId);
                // 按比例计算金额
                BigDecimal totalStdVal = BigDecimal.ZERO;
                for (Entry<Long, BigDecimal> stdEntry : stdValMap.entrySet()) {
                    totalStdVal = totalStdVal.add(stdEntry.getValue());
                }
                // The total stdVal is computed even for a single document, but this branch ignores
                // it and passes the amount and quantity through unchanged.
                if (stdValMap.size() == 1) {
                    // 只有一个,最终结果不变
                    Long allocId = stdValMap.keySet().iterator().next();
                    allocAmtMapForSubElement.computeIfAbsent(allocId + "@" + subElementId, t -> Maps.newHashMap()).put(srcEntryId, subElementAmt);
                } else {
                    Map<Long, Tuple<BigDecimal, BigDecimal>> singleAllocAmtMapForSubElement = Maps.newHashMapWithExpectedSize(16);
                    BigDecimal tmpTotalAmt = BigDecimal.ZERO;
                    BigDecimal tmpTotalQty = BigDecimal.ZERO;
                    // 保存金额绝对值最大的分配单,用于尾差调整
                    Long tmpAllocId = null;
                    BigDecimal tmpAmt = null;
                    for (Entry<Long, BigDecimal> stdEntry : stdValMap.entrySet()) {
                        Long allocId = stdEntry.getKey();
                        BigDecimal stdVal = stdEntry.getValue();
                        //按标准基准的比例
                        BigDecimal ratio = stdVal.divide(totalStdVal, 10, BigDecimal.ROUND_HALF_DOWN);
                        BigDecimal allocAmt = subElementAmt.item1.multiply(ratio).setScale(args.getAmtScale(), BigDecimal.ROUND_HALF_DOWN);
                        BigDecimal allocQty = subElementAmt.item2.multiply(ratio).setScale(10, BigDecimal.ROUND_HALF_DOWN);
                        singleAllocAmtMapForSubElement.put(allocId, Tuple.create(allocAmt, allocQty));
                        tmpTotalAmt = tmpTotalAmt.add(allocAmt);
                        tmpTotalQty = tmpTotalQty.add(allocQty);
                        if (tmpAmt == null) {
                            tmpAllocId = allocId;
                            tmpAmt = allocAmt;
                        } else if (allocAmt.abs().compareTo(tmpAmt.abs()) > 0) {
                            // 绝对值最大
                            tmpAllocId = allocId;
                            tmpAmt = allocAmt;
                        }
                    }
                    BigDecimal diffAmt = subElementAmt.item1.subtract(tmpTotalAmt);
                    BigDecimal diffQty = subElementAmt.item2.subtract(tmpTotalQty);
                    // Any amount or quantity remainder is added to the document with the largest
                    // absolute amount share, so both sums match the source values exactly.
                    if (diffAmt.compareTo(BigDecimal.ZERO) != 0 || diffQty.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal tmpAllocAmt = singleAllocAmtMapForSubElement.get(tmpAllocId).item1;
                        BigDecimal tmpAllocQty = singleAllocAmtMapForSubElement.get(tmpAllocId).item2;
                        if (diffAmt.compareTo(BigDecimal.ZERO) != 0) {
                            tmpAllocAmt = tmpAllocAmt.add(diffAmt);
                        }
                        if (diffQty.compareTo(BigDecimal.ZERO) != 0) {
                            tmpAllocQty = tmpAllocQty.add(diffQty);
                        }
                        singleAllocAmtMapForSubElement.put(tmpAllocId, Tuple.create(tmpAllocAmt, tmpAllocQty));
                    }
                    //同一个分配单相同的分项放在一起
                    singleAllocAmtMapForSubElement.forEach((allocId, tuple) -> {
                        // Shares are regrouped under "allocation@subElement". This lets the same
                        // sub-element arriving from different outbound entries be summed per
                        // document below.
                        String rsKey = allocId + "@" + subElementId;
                        allocAmtMapForSubElement.computeIfAbsent(rsKey, t -> Maps.newHashMap()).put(srcEntryId, tuple);
                    });
                }
            }

            // 汇总
            for (Entry<String, Map<Long, Tuple<BigDecimal, BigDecimal>>> entry : allocAmtMapForSubElement.entrySet()) {
                String key = entry.getKey();
                // Each summed pair becomes one sub-item array with only the element, sub-element,
                // amount and quantity set. The unit cost stays zero, and the ratios are computed
                // later in batchDealMatAllocNew.
                Long allocId = Long.parseLong(key.split("@")[0]);
                //物料下相同的分项在同一个分配单只有唯一的元素值
                Long subElementId = Long.parseLong(key.split("@")[1]);
                Map<Long, Tuple<BigDecimal, BigDecimal>> map = entry.getValue();
                BigDecimal totalAmt = BigDecimal.ZERO;
                BigDecimal totalQty = BigDecimal.ZERO;
                for (Entry<Long, Tuple<BigDecimal, BigDecimal>> stdEntry : map.entrySet()) {
                    Tuple<BigDecimal, BigDecimal> val = stdEntry.getValue();
                    totalAmt = totalAmt.add(val.item1);
                    totalQty = totalQty.add(val.item2);
                }
                // 成本要素,子要素,单价,金额,金额占比,基础数量,数量占比,总基础数量
                actSubItemMap.computeIfAbsent(allocId, t -> new ArrayList<>())
                    .add(new Object[]{subElement2ElementMap.get(subElementId), subElementId, BigDecimal.ZERO, totalAmt,
                        BigDecimal.ZERO, totalQty, BigDecimal.ZERO, BigDecimal.ZERO});
            }
        }
    }

    /**
     * Combines cost record rows with cost adjustment rows for the same outbound entries, so both
     * feed the left join in batchDealMatAllocNew.
     */
    private static DataSet getCalCostRecordDs(ActCostCalcArgs args, Set<Long> sourceBillEntryIds) {
        DataSet calCostRecord = getCalCostRecord(args, sourceBillEntryIds);

        DataSet costAdjust = getCostAdjust(args, sourceBillEntryIds, calCostRecord);
        return DataSetUtils.union(calCostRecord, costAdjust);
    }

    private static DataSet getCostAdjust(ActCostCalcArgs args, Set<Long> sourceBillEntryIds, DataSet calCostRecord) {
        // Adjustment rows are matched by entry id within the run's cost account. Their unit cost
        // and sub-element quantity are always zero, and only the adjusted amounts count.
        QFilter adjustFilter = new QFilter("costaccount", "=", args.getCostAccountId());
        adjustFilter.and("entryentity.id", "in", sourceBillEntryIds);
        if (args.isCalbyCostElement()) {
            // 金额为0的不要
            adjustFilter.and("entryentity.subentryentity.sub_adjustamt", "!=", 0);
        }
        String selectAdjustFields = "costaccount as costAccountId,calorg as orgId,id as srcBillId,entryentity.id as srcEntryId,"
            + "entryentity.material.masterid as matId,entryentity.mversion as matVerId,entryentity.assist as matAuxId,"
            + "entryentity.adjustamt as actCost,0 as unitActCost";
        if (args.isCalbyCostElement()) {
            selectAdjustFields = selectAdjustFields
                + ",entryentity.subentryentity.costelement as elementId,entryentity.subentryentity.costsubelement as subElementId,"
                + "0 as subElementQty,0 as subUnitActCost,entryentity.subentryentity.sub_adjustamt as subActCost";
        } else {
            // Outside by-element mode the sub-element columns are constant zeros, so the query
            // exposes the same column names either way.
            selectAdjustFields = selectAdjustFields
                + ",0L as elementId,0L as subElementId,0 as subElementQty,0 as subUnitActCost,0 as subActCost";
        }
        return QueryServiceHelper.queryDataSet("calCostAdjust", "cal_costadjust_subentity", selectAdjustFields,
            adjustFilter.toArray(), null);
    }

    private static DataSet getCalCostRecord(ActCostCalcArgs args, Set<Long> sourceBillEntryIds) {
        QFilter filter = new QFilter("costaccount", "=", args.getCostAccountId());
        filter.and("entry.bizbillentryid", "in", sourceBillEntryIds);
        // Rows whose datatype is 'A' are left out of the record amounts.
        filter.and("datatype", "!=", 'A');
        if (args.isCalbyCostElement()) {
            // 金额为0的不要
            filter.and("entry.subentrycostelement.sub_actualcost", "!=", 0);
        }
        String selectFields = "costaccount as costAccountId,biztype.number biztypenum,calorg as orgId,bizbillid as srcBillId,"
            + "entry.bizbillentryid as srcEntryId,entry.material.masterid as matId,entry.mversion as matVerId,entry.assist as matAuxId,"
            + "entry.actualcost as actCost,entry.unitactualcost as unitActCost";
        if (args.isCalbyCostElement()) {
            selectFields = selectFields
                + ",entry.subentrycostelement.costelement as elementId,entry.subentrycostelement.costsubelement as subElementId,"
                + "entry.subentrycostelement.sub_subemtbaseqty as subElementQty,entry.subentrycostelement.sub_unitactualcost as subUnitActCost,"
                + "entry.subentrycostelement.sub_actualcost as subActCost";
        } else {
            selectFields = selectFields
                + ",0L as elementId,0L as subElementId,0 as subElementQty,0 as subUnitActCost,0 as subActCost";
        }
        DataSet costrecordDs =
            QueryServiceHelper.queryDataSet("calCostRecord", "cal_costrecord_subentity", selectFields, filter.toArray(),
                null);
        // 按业务类型将需取负的成本金额取反
        List<String> fieldNames = new ArrayList<>(Arrays.asList(costrecordDs.getRowMeta().getFieldNames()));
        fieldNames.remove("actCost");
        fieldNames.remove("subActCost");
        fieldNames.remove("biztypenum");
        // The returned value is spliced directly after "in", so it must already be a parenthesised
        // list of business type numbers. Matching rows have both amounts negated.
        String bizType = CostCenterAllocHelper.getNegateBizTypeNumberByCostAccount(args.getCostAccountId());
        fieldNames.add("case when biztypenum in " + bizType + " then actCost*-1 else actCost end as actCost");
        fieldNames.add("case when biztypenum in " + bizType + " then subActCost*-1 else subActCost end as subActCost");

        return costrecordDs.select(fieldNames.toArray(new String[0]));
    }

    /**
     * The merge flag is compared as the character '1' or '0'. Merged documents yield one row per
     * merged source entry, while non-merged ones yield one row per document with stdVal 0.00.
     */
    public static DataSet getMatAllocDs(List<Long> matAllocIds, boolean isMerge) {
        QFilter filter = new QFilter("id", "in", matAllocIds);
        if (isMerge) {
            filter.and("merge", "=", '1');
            return QueryServiceHelper.queryDataSet("matUseCollect", "aca_matalloc",
                "id,srcmergeentry.srcmerbizentryid as srcEntryId,srcmergeentry.mergeallocvalue stdVal,material.id as matId",
                filter.toArray(), null);
        } else {
            filter.and("merge", "=", '0');
            return QueryServiceHelper.queryDataSet("matUseCollect", "aca_matalloc",
                "id,matusesrcbillentryid as srcEntryId,0.00 as stdVal,material.id as matId", filter.toArray(), null);
        }
    }

    /**
     * 根据归集生成的成本中心分录id获取相关数据（关联获取取材料时的数据信息）
     *
     * @param matColIds
     * @return
     */
    public static DataSet getMatCollectDs(List<Long> matColIds) {
        // Looks up material-use collection entries by entry id and returns their source bill,
        // source entry, entry id and material.
        QFilter filter = new QFilter("entryentity.id", "in", matColIds);
        return QueryServiceHelper.queryDataSet("matUseCollect", "aca_matusecollect",
            "sourcebillid as srcBillId,entryentity.sourcebillentryid as srcEntryId,entryentity.id as entryId,"
                + "entryentity.material.id as matId",
            filter.toArray(), null);
    }

    /**
     * 清空自动分配子项
     *
     * @param allocDynArr 分配单
     */
    private static void deleteMatAllocSubItem(DynamicObject[] allocDynArr) {
        // Only sub-entry ids already loaded on the documents are collected. Documents without
        // entries or sub-entries contribute nothing, and an empty list returns without touching
        // the database.
        List<Long> entryIds = new ArrayList<>();
        for (DynamicObject dyn : allocDynArr) {
            DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
            if (entryentity != null && !entryentity.isEmpty()) {
                for (DynamicObject entrydyn : entryentity) {
                    DynamicObjectCollection subentryentity = entrydyn.getDynamicObjectCollection("subentryentity");
                    if (subentryentity != null && !subentryentity.isEmpty()) {
                        for (DynamicObject subentrydyn : subentryentity) {
                            entryIds.add(subentrydyn.getLong("id"));
                        }
                    }
                }
            }
        }

        if (entryIds.isEmpty()) {
            return;
        }
        // Ids are deleted in chunks of 2000 to keep each IN list bounded. For example, 4500 ids
        // give three statements of 2000, 2000 and 500 ids.
        List<List<Long>> splitLists = Lists.partition(entryIds, 2000);
        for (List<Long> spids : splitLists) {
            String sql = String.format("delete from t_sca_matallocsubentry where fdetailid in (%s)", getUpdateInSql(spids));
            executeBatch(sql);
        }

    }

    /**
     * 根据分配单id获取分配单信息
     *
     * @param args
     * @param allocIds
     * @param isCalbyCostElement
     * @return
     */
    private static DynamicObject[] getMatAllocDsByCollectId(ActCostCalcArgs args, List<Long> allocIds,
                                                            boolean isCalbyCostElement) {
        // The id list is narrowed to the run's cost account and period, so ids from another period
        // load nothing. The fields read here are the ones the spreading logic uses.
        QFilter filter = new QFilter("id", "in", allocIds);
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        String selectField = "id,material.id,useamount,useqty,entryentity.id,entryentity.qty,entryentity.allocvalue,entryentity.amount";
        if (isCalbyCostElement) {
            selectField = selectField + ",entryentity.subentryentity.id";
        }
        return BusinessDataServiceHelper.load("aca_matalloc", selectField, filter.toArray());
    }

    /**
     * Applies the same org, cost account, period, material, manufacturing org and rework filters
     * as autoMatAllocPre. It adds the merge flag but not the status, type or cost-object
     * conditions.
     */
    private static DataSet getMatAllocDs(ActCostCalcArgs args, Set<Long> matIdSet, Boolean isRework, boolean isMerge) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("material", "in", matIdSet);
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        if (isRework != null) {
            filter.and("isreturnitem", "=", isRework);
        }
        if (isMerge) {
            filter.and("merge", "=", '1');
        } else {
            filter.and("merge", "=", '0');
        }
        String selectFields = "id";
        return QueryServiceHelper.queryDataSet("matAlloc", "aca_matalloc",
            selectFields, filter.toArray(), null);
    }

    /**
     * Older path that links documents to collection entries through matcollect. It spreads costs
     * the same way but updates every header and entry without comparing old values, and it has no
     * sub-element handling.
     */
    @Deprecated
    public static void autoMatAlloc(ActCostCalcArgs args, Set<Long> matIdSet, Boolean isRework) {
        // 1.通过条件,获取分配单
        Set<Long> matAllocIds = Sets.newHashSetWithExpectedSize(128);
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("material", "in", matIdSet);
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        if (isRework != null) {
            filter.and("isreturnitem", "=", isRework);
        }
        String selectFields = "id,matcollect";
        long start = System.currentTimeMillis();
        DataSet matAlloc = QueryServiceHelper.queryDataSet("matAlloc", "aca_matalloc",
            selectFields, filter.toArray(), null);
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger,
            String.format(
                ResManager.loadKDString("【材料自动分配】matAlloc，耗时:%1$s 条件:%2$s", "ActCalcHelper_5",
                    "macc-aca-algox", new Object[0]),
                (System.currentTimeMillis() - start), filter.toString()));
        Set<Long> allMatColIds = Sets.newHashSet();
        Iterator<Row> it = matAlloc.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            allMatColIds.add(row.getLong("matcollect"));
            matAllocIds.add(row.getLong("id"));
        }
        if (allMatColIds.size() == 0) {
            return;
        }
        // Batches here hold up to 50000 collection entry ids. Each batch repeats the collection,
        // cost record and document queries.
        List<List<Long>> partArrIds = Lists.partition(new ArrayList<>(allMatColIds), 50000);
        long batch = 0L;
        for (List<Long> matColIds : partArrIds) {
            batch += 1;
            long time = System.currentTimeMillis();
            // 2.根据条件,获取取材料费用归集单
            filter = new QFilter("entryentity.id", "in", matColIds);
            filter.and("appnum", "=", "aca");
            if (args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
                filter.and("manuorg", "=", args.getManuOrgId());
            }
            selectFields = "sourcebillid as srcBillId,entryentity.sourcebillentryid as srcEntryId,entryentity.id as entryId,"
                + "entryentity.material.id as matId";
            start = System.currentTimeMillis();
            DataSet matCollectDataSet =
                QueryServiceHelper.queryDataSet("matUseCollect", "aca_matusecollect", selectFields, filter.toArray(),
                    null);
            LogUtils.logInfo(args.getGetLogUniqueKey(), logger,
                String.format(
                    ResManager.loadKDString("【材料自动分配】matCollectDataSet，耗时:%1$s 条件:%2$s", "ActCalcHelper_6",
                        "macc-aca-algox", new Object[0]),
                    (System.currentTimeMillis() - start), filter.toString()));
            // 3.通过关联关系获取出库单
            it = matCollectDataSet.copy().iterator();
            Set<Long> sourceBillIds = Sets.newHashSet();
            Set<Long> sourceBillEntryIds = Sets.newHashSet();
            Set<Long> matUseCollectEntryIdSet = Sets.newHashSet();
            while (it.hasNext()) {
                Row row = it.next();
                sourceBillIds.add(row.getLong("srcBillId"));
                sourceBillEntryIds.add(row.getLong("srcEntryId"));
                matUseCollectEntryIdSet.add(row.getLong("entryId"));
            }
            // This return leaves the whole method, so any later batches are not processed.
            if (sourceBillIds.size() == 0) {
                return;
            }
            // 4.根据出库单获取引入金额
            filter = new QFilter("bizbillid", "in", sourceBillIds);
            filter.and("costaccount", "=", args.getCostAccountId());
            filter.and("entry.bizbillentryid", "in", sourceBillEntryIds);
            filter.and("datatype", "!=", 'A');
            selectFields = "costaccount as costAccountId,calorg as orgId,bizbillid as srcBillId,entry.bizbillentryid as srcEntryId,"
                + "entry.material.masterid as matId,entry.mversion as matVerId,entry.assist as matAuxId,"
                + "entry.actualcost as actCost,entry.unitactualcost as unitActCost";
            start = System.currentTimeMillis();
            DataSet costRecord =
                QueryServiceHelper.queryDataSet("calCostRecord", "cal_costrecord_subentity", selectFields, filter.toArray(),
                    null);
            LogUtils.logInfo(args.getGetLogUniqueKey(), logger,
                String.format(
                    ResManager.loadKDString("【材料自动分配】costRecord，耗时:%1$s 条件:%2$s", "ActCalcHelper_7",
                        "macc-aca-algox", new Object[0]),
                    (System.currentTimeMillis() - start), filter.toString()));

            // 5.可以通过 billId,entryid 关联，获取到需要的 引入的金额
            DataSet allocDataSet = matCollectDataSet.leftJoin(costRecord).on("srcBillId", "srcBillId")
                .on("srcEntryId", "srcEntryId")
                .select(matCollectDataSet.getRowMeta().getFieldNames(), new String[]{"actCost", "unitActCost"})
                .finish();

            // The key concatenates the entry id and material id with no separator. It matches the
            // key built from matcollect and the material further down.
            Map<String, BigDecimal> actCostMap = Maps.newHashMap();
            Map<String, BigDecimal> unitActCostMap = Maps.newHashMap();
            for (Row row : allocDataSet) {
                actCostMap.put(row.getString("entryId") + row.getString("matId"), row.getBigDecimal("actCost"));
                unitActCostMap.put(row.getString("entryId") + row.getString("matId"), row.getBigDecimal("unitActCost"));
            }
            // 6.获取分配单
            filter = new QFilter("matcollect", "in", matUseCollectEntryIdSet);
            filter.and(new QFilter("costaccount", "=", args.getCostAccountId()));
            start = System.currentTimeMillis();
            DynamicObject[] matAllocDataArr = BusinessDataServiceHelper.load("aca_matalloc",
                "id,matcollect,material.id,useamount,useqty,entryentity.id,entryentity.qty,entryentity.allocvalue,entryentity.amount",
                filter.toArray());
            LogUtils.logInfo(args.getGetLogUniqueKey(), logger,
                String.format(
                    ResManager.loadKDString("【材料自动分配】matAllocDataArr，耗时:%1$s 条件:%2$s", "ActCalcHelper_8",
                        "macc-aca-algox", new Object[0]),
                    (System.currentTimeMillis() - start), filter.toString()));

            // 7.设置值
            List<Object[]> updateHeadList = new LinkedList<>();
            List<Object[]> updateEntryList = new LinkedList<>();
            for (DynamicObject dyo : matAllocDataArr) {
                Long matcollect = dyo.getLong("matcollect");
                Long matId = dyo.getLong("material.id");
                String key = matcollect + "" + matId;
                if (actCostMap.get(key) != null) {
                    Long headId = dyo.getLong("id");
                    BigDecimal actCost = actCostMap.get(key).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                    BigDecimal unitActCost = unitActCostMap.get(key).setScale(args.getPriceScale(), RoundingMode.HALF_UP);
                    BigDecimal totalAllocVal = BigDecimal.ZERO;
                    DynamicObjectCollection entryColl = dyo.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entryColl) {
                        totalAllocVal = totalAllocVal.add(BigDecimalUtil.getOrZero(entry.getBigDecimal("allocvalue")));
                    }
                    // Unlike the newer path, every matched header is queued whether or not its
                    // amount changed.
                    updateHeadList.add(new Object[]{actCost, headId});
                    BigDecimal diff = actCost;
                    BigDecimal tmpQty = null;
                    DynamicObject diffEntry = null;
                    if (totalAllocVal.compareTo(BigDecimal.ZERO) == 0) {
                        BigDecimal useQty = BigDecimalUtil.getOrZero(dyo.getBigDecimal("useqty"));
                        if (BigDecimal.ZERO.compareTo(useQty) == 0) {
                            continue;
                        }
                        for (DynamicObject entry : entryColl) {
                            BigDecimal qty = BigDecimalUtil.getOrZero(entry.getBigDecimal("qty"));
                            BigDecimal amt = (qty.divide(useQty, 10, RoundingMode.HALF_UP)).multiply(actCost).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                            if (tmpQty == null || qty.compareTo(tmpQty) > 0) {
                                tmpQty = qty;
                                diffEntry = entry;
                            }
                            entry.set("amount", amt);
                            diff = diff.subtract(amt);
                        }
                    } else {
                        for (DynamicObject entry : entryColl) {
                            BigDecimal allocvalue = BigDecimalUtil.getOrZero(entry.getBigDecimal("allocvalue"));
                            BigDecimal amt = (allocvalue.divide(totalAllocVal, 10, RoundingMode.HALF_UP)).multiply(actCost).setScale(args.getAmtScale(), RoundingMode.HALF_UP);
                            if (tmpQty == null || allocvalue.compareTo(tmpQty) > 0) {
                                tmpQty = allocvalue;
                                diffEntry = entry;
                            }
                            entry.set("amount", amt);
                            diff = diff.subtract(amt);
                        }
                    }
                    if (diff.compareTo(BigDecimal.ZERO) != 0 && diffEntry != null) {
                        diffEntry.set("amount", diffEntry.getBigDecimal("amount").add(diff));
                    }
                    // Every entry of a matched document is queued, including unchanged ones, with
                    // the document's unit cost as its price.
                    for (DynamicObject entry : entryColl) {
                        updateEntryList.add(new Object[]{entry.getBigDecimal("amount"), unitActCost, entry.getLong("id")});
                    }
                }
            }
            DBRoute route = new DBRoute("cal");
            String updateHeadSql = "update t_sca_matalloc set fuseamount=?  where fid= ? ";
            String updateEntrySql = "update t_sca_matallocentry set famount=?,fprice=? where fentryid = ?";
            start = System.currentTimeMillis();
            if (updateHeadList.size() > 0) {
                // 加分库
                try (ShardingHintContext ctx =
                         ShardingHintContext.createAndSet("t_sca_matalloc", new HintCondition[]{
                             new HintCondition("forgid", "=", args.getOrgId()),
                             new HintCondition("fperiodid", "=", args.getPeriodId())})) {
                    doExecuteBatch(updateHeadList, route, updateHeadSql);
                }
            }
            if (updateEntryList.size() > 0) {
                // 加分库
                try (ShardingHintContext ctx =
                         ShardingHintContext.createAndSet("t_sca_matalloc", new HintCondition[]{
                             new HintCondition("forgid", "=", args.getOrgId()),
                             new HintCondition("fperiodid", "=", args.getPeriodId())})) {
                    doExecuteBatch(updateEntryList, route, updateEntrySql);
                }
            }

            LogUtils.logInfo(args.getGetLogUniqueKey(), logger,
                String.format(
                    ResManager.loadKDString("【材料自动分配】更新 单据头：%1$s条 ，分录:%2$s条，耗时:%3$s", "ActCalcHelper_9",
                        "macc-aca-algox", new Object[0]),
                    updateHeadList.size(), updateEntryList.size(), (System.currentTimeMillis() - start)));
            LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(
                ResManager.loadKDString("【材料自动分配】更新 单据头：%1$s条 ，分录:%2$s条，耗时:%3$s", "ActCalcHelper_9",
                    "macc-aca-algox", new Object[0]), updateHeadList.size(), updateEntryList.size(),
                (System.currentTimeMillis() - start)));
            logger.info("材料耗用分配引入-批次：{}引入时对共耗材料进行自动分配和确认,耗时：{}ms", batch, (System.currentTimeMillis() - time));
            LogUtils.logInfo(args.getGetLogUniqueKey(), logger,
                String.format(
                    ResManager.loadKDString("【材料自动分配】更新 批次%1$s/总批次%2$s，耗时:%3$s", "ActCalcHelper_4",
                        "macc-aca-algox", new Object[0]),
                    batch, partArrIds.size(), (System.currentTimeMillis() - start)));
        }
    }

    /**
     * 保存计算结果
     *
     * @param sql      sql语句
     * @param entrys   数据列表
     * @param orgId    核算组织
     * @param periodId 会计期间
     */
    public static void calcResultExecuteBatch(String sql, List<Object[]> entrys, Long orgId, Long periodId) {
        // 加分库
        try (ShardingHintContext ctx =
                 ShardingHintContext.createAndSet("t_aca_calcresult", new HintCondition[]{
                     new HintCondition("fperiodid", "=", periodId),
                     new HintCondition("forgid", "=", orgId)})) {
            // The whole list is executed in one new transaction under a sharding hint on
            // t_aca_calcresult for the given period and org. Any Throwable marks it for rollback
            // and is rethrown.
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    DB.executeBatch(DBRoute.of("cal"), sql, entrys);
                } catch (Throwable t) {
                    handle.markRollback();
                    throw t;
                }
            }
        }
    }

    /**
     * 执行批量sql
     *
     * @param updateHeadList
     * @param route          数据源
     * @param updateHeadSql  sql语句
     */
    public static void doExecuteBatch(List<Object[]> updateHeadList, DBRoute route, String updateHeadSql) {
        // Splits the parameter rows into chunks of 1000. For example, 2500 rows run as 1000, 1000
        // and 500, each committed in its own new transaction.
        List<List<Object[]>> parParamObjs = Lists.partition(updateHeadList, 1000);
        for (List<Object[]> parParamObj : parParamObjs) {
            try (TXHandle handler = TX.requiresNew()) {
                try {
                    executeBatchSql(route, updateHeadSql, parParamObj);
                } catch (Throwable t) {
                    handler.markRollback();
                    throw t;
                }
            }
        }
    }

    private static void executeBatchSql(DBRoute route, String updateHeadSql, List<Object[]> parParamObj) {
        DB.executeBatch(route, updateHeadSql, parParamObj);
    }

    /**
     * 执行 删除 更新语句
     *
     * @param sql sql语句
     */
    private static void executeBatch(final String sql) {
        // Runs one statement on the "cal" route in a new transaction, with no explicit rollback
        // marking.
        try (TXHandle handle = TX.requiresNew()) {
            DB.execute(new DBRoute("cal"), sql);
        }
    }

    /**
     * 从数据集中，获取查询字段对应的ID值
     *
     * @param ds
     * @param colField
     * @return
     */
    public static Set<Long> getLongIdSetFromDs(DataSet ds, String colField, boolean isCopy) {
        // With isCopy false, the caller's DataSet is consumed by the iteration. Duplicate ids
        // collapse into the set.
        DataSet result = ds;
        if (isCopy) {
            result = ds.copy();
        }
        Set<Long> longIdSet = Sets.newHashSetWithExpectedSize(16);
        for (Row row : result) {
            longIdSet.add(row.getLong(colField));
        }
        return longIdSet;
    }

    /**
     * 从数据集中，获取查询字段对应的ID值
     *
     * @param ds
     * @param colField
     * @return
     */
    public static List<Long> getLongIdListFromDs(DataSet ds, String colField, boolean isCopy) {
        // Same as the set variant, but keeps row order and duplicates.
        DataSet result = ds;
        if (isCopy) {
            result = ds.copy();
        }
        List<Long> longIdSet = Lists.newArrayList();
        for (Row row : result) {
            longIdSet.add(row.getLong(colField));
        }
        return longIdSet;
    }

    /**
     * 根据id集合，获取可执行的sql中的in集合
     *
     * @param ids
     * @return
     */
    private static String getUpdateInSql(List<Long> ids) {
        // A null or empty list yields "0", so the surrounding IN clause still parses. For example,
        // [5, 7] gives "5,7".
        if (ids == null || ids.isEmpty()) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        for (Long costcenter : ids) {
            sb.append(",").append(costcenter);
        }
        return sb.substring(1);
    }

    /**
     * Delegates to GroupCostHelper with the run's org, cost account, extended markup flag and
     * group account type.
     */
    public static QFilter getGroupOrgCostaccountQFilter(ActCostCalcArgs args, String entity) {
        return GroupCostHelper.getGroupOrgCostaccountQFilter(args.getOrgId(), args.getCostAccountId(), entity,
            args.isExtMarkup(), args.getGroupAccountType());
    }

    /**
     * @param entity
     * @param cropAccountId
     * @param costaccountAddZero 结果集中是否包含 成本核算体系id为0的
     * @param addGroupOrgAccount 结果集中是否包含 集团组织和集团核算体系
     * @return
     */
    public static QFilter getCorpOrgCostaccountQFilter(ActCostCalcArgs args, String entity, Long cropAccountId,
                                                       boolean costaccountAddZero, boolean addGroupOrgAccount) {
        // Two entities use different field names: cad_plannedoutputbill stores its org in
        // accountorg, and cad_factnedoutputbill stores its cost account in collcostaccount.
        String orgField = "org";
        String costaccountField = "costaccount";
        if ("cad_plannedoutputbill".equals(entity)) {
            orgField = "accountorg";
        }
        if ("cad_factnedoutputbill".equals(entity)) {
            costaccountField = "collcostaccount";
        }
        if (!args.isGroupCalc()) {// 非集团核算 只取当前核算组织相关的
            // Outside group calculation only the current org is used. With costaccountAddZero,
            // rows whose cost account is 0 are also accepted.
            if (costaccountAddZero) {
                return new QFilter(orgField, "=", args.getOrgId()).and(costaccountField, "in",
                    new Long[]{args.getCostAccountId(), 0L});
            } else {
                return new QFilter(orgField, "=", args.getOrgId()).and(costaccountField, "=", args.getCostAccountId());
            }
        } else {// 集团核算
            List<Long> costaccountIds = new ArrayList<>();
            List<Long> orgIds = new ArrayList<>();
            // The map goes from member cost account to its org. An empty cropAccountId takes every
            // member; otherwise only that account is used, if present. The two IN lists are
            // independent, so org and account are not paired row by row.
            if (CadEmptyUtils.isEmpty(cropAccountId)) {
                // 放所有的
                costaccountIds.addAll(args.getGroupSubCostaccountMap().keySet());
                orgIds.addAll(args.getGroupSubCostaccountMap().values());
            } else {
                if (args.getGroupSubCostaccountMap().containsKey(cropAccountId)) {
                    costaccountIds.add(cropAccountId);
                    orgIds.add(args.getGroupSubCostaccountMap().get(cropAccountId));
                }
            }
            if (costaccountAddZero) {
                costaccountIds.add(0L);
            }
            if (addGroupOrgAccount) {
                orgIds.add(args.getOrgId());
                costaccountIds.add(args.getCostAccountId());
            }

            return new QFilter(orgField, "in", orgIds).and(costaccountField, "in", costaccountIds);
        }
    }

    /**
     * Reverse lookup from org to member cost account. It returns the first key, in map iteration
     * order, whose value equals orgId, or 0 when the map is null or nothing matches.
     */
    public static Long getCropAccountId(ActCostCalcArgs args, Long orgId) {
        if (args.getGroupSubCostaccountMap() == null) {
            return 0L;
        }
        for (Entry<Long, Long> entry : args.getGroupSubCostaccountMap().entrySet()) {
            if ((entry.getValue() != null) && entry.getValue().equals(orgId)) {
                return entry.getKey();
            }
        }
        return 0L;
    }

    public static Long getCropAccountId(ActCostCalcArgsVo args, Long orgId) {
        if (args.getGroupSubCostaccountMap() == null) {
            return 0L;
        }
        for (Entry<Long, Long> entry : args.getGroupSubCostaccountMap().entrySet()) {
            if ((entry.getValue() != null) && entry.getValue().equals(orgId)) {
                return entry.getKey();
            }
        }
        return 0L;
    }

    /**
     * Outside group calculation this returns a one-element list with the run's org. In a group
     * calculation it returns every org value in the member map, including repeats.
     */
    public static List<Long> getCorpOrgList(ActCostCalcArgs args) {
        if (!args.isGroupCalc()) {
            List<Long> orgIds = new ArrayList<>(10);
            orgIds.add(args.getOrgId());
            return orgIds;
        } else {
            return new ArrayList<>(args.getGroupSubCostaccountMap().values());
        }
    }
}
