package kd.macc.aca.algox.alloc;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.helper.AllocReportHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.helper.MultiPartCcHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class AcaMatAllocHelper {
    private static final Log logger = LogFactory.getLog(kd.macc.aca.algox.alloc.AcaMatAllocHelper.class);

    public static AllocResult toAlloc(List<Map<String, Object>> costaccountList, String progressId, Map<String, Object> collectParamMap) {

        logger.info("材料耗用分配引入开始：{}", costaccountList);
        // Merging is on only when the parameter is exactly 1. It defaults to 0.
        boolean mergeBill = CadBgParamUtils.getCadParamForInt("acaMatAllocImportMergeBill", 0) == 1;
        long billSize = 0;
        AllocResult res = new AllocResult();
        res.setReasonMap(new HashMap<>());
        Map<String, String> cachaEleInfo = new HashMap<>();
        if (!StringUtils.isEmpty(progressId)) {
            kd.macc.aca.algox.utils.ProgressHelper.setProgress(progressId, ResManager.loadKDString("处理中", "AcaMatAllocHelper_6", "macc-aca-algox", new Object[0]), 0, 100, "%");
        }
        /*
         * 默认处理公共成本
         * */
        boolean isDealPublic = true;
        if (!CadEmptyUtils.isEmpty(collectParamMap)) {
            String matCostType = (String) collectParamMap.get("matCostType");
            // Cost type "D" turns off public-cost handling, which also skips importing cost-center
            // allocation bills.
            if ("D".equals(matCostType)) {
                isDealPublic = false;
            }
        }
        // The same batch size limits both the collect-entry batches and the cost-center batches.
        // It defaults to 20000 ids per query.
        int batchSize = CadBgParamUtils.getCadParamForInt("acaMatAllocCollBatch", 20000);
        // The list must not be empty, because a size of 0 divides by zero here. Each account gets
        // an equal integer share of the 100 progress points, so 3 accounts get 33 each and the
        // remainder is never reported.
        int unitMapProcess = 100 / costaccountList.size();
        Map<String, IDataEntityProperty> allMatAllocField = getExtFieldMap();
        for (Map<String, Object> costAccountMap : costaccountList) {
            Set<String> bizTypeNumberSet = CostCenterAllocHelper.getNegateBizTypeNumberSetByCostAccount((Long) costAccountMap.get("costaccountId"));
            // One element cache map is shared by every cost account in the call.
            costAccountMap.put("cachaEleInfo", cachaEleInfo);
            // 初始化分配报告
            String errorMsg = null;
            AllocReport allocReport = AllocReportHelper.initReport(
                    (Long) costAccountMap.get("org"), (Long) costAccountMap.get("costaccountId"),
                    (Long) costAccountMap.get("currentperiodId"), (Long) costAccountMap.get("currencyId"), "8",
                    (String) costAccountMap.get("appnum"));
            try {
                // 获取成本账册核算要素
                Set<String> calcKeys = CalcKeycolHelper.getCostaccountKeyCols((Long) costAccountMap.get("org"),
                        (Long) costAccountMap.get("costaccountId"), "aca");
                List<String> extCalcKeys = CalcKeycolHelper.getExtendKeyCol(calcKeys);
                StringBuilder extSelFields = new StringBuilder();
                extSelFields.append(
                        "id, billno,bookdate as bizdate, org, manuorg, costcenter, biztype,srcbiztype,appnum,sourcebillid," +
                                "srcbilltype,costaccount,processentryid,collconfig,entryentity.id As entryid, entryentity.seq As seq, entryentity.material As material, entryentity.material.baseunit As baseunit, entryentity.material.isenablematerialversion AS isusematver, entryentity.material.isuseauxpty AS isuseauxpty, entryentity.material.group As materialgroup, entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,"
                                + "entryentity.productnum AS productnum,entryentity.subproductnum AS subproductnum,entryentity.lotcoderule AS lotcoderule,entryentity.configuredcode AS configuredcode,entryentity.tracknumber AS tracknumber,entryentity.project AS project,entryentity.wbs AS wbs,entryentity.qty AS qty, entryentity.warehouse AS warehouse, entryentity.location AS location," +
                                "entryentity.costobject AS costobject, entryentity.costobject.material.id AS promaterial," +
                                "entryentity.unit AS unit,entryentity.productgroup AS productgroup,entryentity.sourcebillentryid AS sourcebillentryid,entryentity.isrework AS isrework," +
                                "entryentity.product AS product,entryentity.profitcenter AS profitcenter,entryentity.keycolid AS keycolid,entryentity.keycol AS keycol");

                MainEntityType entityType = MetadataServiceHelper.getDataEntityType("aca_matusecollect");
                if (!CadEmptyUtils.isEmpty(extCalcKeys)) {
                    // 查询自定义核算要素字段并追加到查询语句中
                    for (String extKey : extCalcKeys) {
                        extSelFields.append(CalcKeycolHelper.getEntityUseFields(entityType, extKey));
                    }
                }

                // 追加需额外引入的物料耗用归集字段（已作为核算要素追加的除外）
                if (!CadEmptyUtils.isEmpty(allMatAllocField)) {
                    for (Map.Entry<String, IDataEntityProperty> entry : allMatAllocField.entrySet()) {
                        // Fields already appended as extended calc keys are skipped so the select
                        // list does not name them twice.
                        if (!extCalcKeys.contains(entry.getKey())) {
                            extSelFields.append(CalcKeycolHelper.getEntityUseFields(entityType, entry.getKey()));
                        }
                    }
                }

                AllocReportHelper.addCheckItem(allocReport, "1",
                        ResManager.loadKDString("材料耗用归集单对应的源业务单据存在核算成本记录。", "AcaMatAllocHelper_9",
                                "macc-aca-algox", new Object[0]));
                long time = System.currentTimeMillis();

                List<List<Long>> partArrIds = Collections.emptyList();
                List<List<Long>> partitionIdsFromCostCenterMatAlloc = Collections.emptyList();
                if (mergeBill) {
                    partArrIds = CostCenterAllocHelper.partition(
                            getImportDataBillEntryId(costAccountMap, isDealPublic, true), batchSize);
                } else {
                    partArrIds = Lists.partition(
                            new ArrayList<>(getImportDataBillEntryId(costAccountMap, isDealPublic)), batchSize);
                }
                if (isDealPublic) {
                    // 按批次获取成本中心材料耗用分配单的源单分录ID
                    partitionIdsFromCostCenterMatAlloc = Lists.partition(
                            CostCenterAllocHelper.getImportDataEntryId(costAccountMap), batchSize);
                }
                if (partArrIds.isEmpty() && partitionIdsFromCostCenterMatAlloc.isEmpty()) {
                    if (!StringUtils.isEmpty(progressId)) {
                        kd.macc.aca.algox.utils.ProgressHelper.setProgress(progressId, ResManager
                                        .loadKDString("处理中", "AcaMatAllocHelper_6", "macc-aca-algox", new Object[0]),
                                unitMapProcess, "%");
                    }
                    // This continue runs inside the try, so the finally block still saves this
                    // account's report and records its id. Progress still advances by the
                    // account's whole share.
                    continue;
                }
                // Each batch of either kind reports 1 point when it starts and unitPartProcess - 1
                // when it ends, so a full batch advances unitPartProcess in total. For example, 33
                // points over 3 collect batches and 1 cost-center batch gives 33 / 4 = 8 per
                // batch.
                int unitPartProcess = unitMapProcess / (partArrIds.size() + partitionIdsFromCostCenterMatAlloc.size());
                long batch = 0;
                Long orgId = (Long) costAccountMap.get("org"), costAccountId = (Long) costAccountMap.get("costaccountId");
                Map<String, Tuple<String, String>> conflict = new HashMap<>(16);
                Set<String> allocDimSet = new HashSet<>(16);
                Map<String, String> matAllocStdMap = getMatAllocStdMap(orgId, costAccountId, "aca", conflict,
                        allocDimSet);
                logger.info("物料分类与分类标准不匹配的共耗材料分配标准：{}", SerializationUtils.toJsonString(conflict));
                for (List<Long> partIds : partArrIds) {
                    ++batch;
                    if (!StringUtils.isEmpty(progressId)) {
                        kd.macc.aca.algox.utils.ProgressHelper.setProgress(progressId, ResManager
                                .loadKDString("处理中", "AcaMatAllocHelper_6", "macc-aca-algox", new Object[0]), 1, "%");
                    }
                    time = System.currentTimeMillis();
                    QFilter entityIdFilter = new QFilter("entryentity.id", "in", partIds);
                    DynamicObjectCollection bills = QueryServiceHelper.query("aca_matusecollect",
                            extSelFields.toString(), entityIdFilter.toArray(), "billno asc");
                    logger.info("材料耗用分配引入-批次：{}获取源单数量：{},耗时：{}ms", batch, bills == null ? 0 : bills.size(),
                            System.currentTimeMillis() - time);
                    // An empty batch is skipped without its closing progress step.
                    if (bills == null || bills.isEmpty()) {
                        continue;
                    }
                    time = System.currentTimeMillis();
                    List<Long> sourceBillIds = bills.stream().map(bill -> bill.getLong("sourcebillid"))
                            .collect(Collectors.toList());
                    List<Long> sourceAdjBillIds = bills.stream()
                            .filter(t -> "cal_costadjust_subentity".equals(t.getString("srcbilltype")))
                            .map(bill -> bill.getLong("sourcebillid")).collect(Collectors.toList());
                    // Records are looked up by source entry id below, even though they are fetched
                    // by source bill id.
                    Map<Long, DynamicObject> costRecords = getCalCostRecord(costAccountId, sourceBillIds);
                    Map<Long, DynamicObject> costAdjusts = getCalCostAdjust(costAccountId, sourceAdjBillIds);
                    logger.info("材料耗用分配引入--批次：{}获取源单对应的核算成本记录单据数：{},耗时：{}ms", batch,
                            costRecords == null ? 0 : costRecords.size(), System.currentTimeMillis() - time);
                    // All bills built in one batch share a single creation time.
                    Date createTime = new Date();
                    Map<Long, Long[]> matIdToPairMap = getStringPairMap(bills, createTime, orgId);

                    String costrecordMsg = ResManager.loadKDString("未找到关联的核算成本记录。", "AcaMatAllocHelper_2",
                            "macc-aca-algox", new Object[0]);
                    String costAdjustMsg = ResManager.loadKDString("未找到关联的成本调整单。", "AcaMatAllocHelper_12",
                            "macc-aca-algox", new Object[0]);
                    // 是否启用工序成本
                    Set<Long> costAccounts = bills.stream().map(bill -> bill.getLong("costaccount"))
                            .collect(Collectors.toSet());
                    Set<Long> costAccountEnableProcessCost = getEnableProcessCostAccount(costAccounts);
                    logger.info("配置的共耗材料分配标准：{}", SerializationUtils.toJsonString(matAllocStdMap));
                    Map<Long, Set<String>> materialGroupErrorMessage = new HashMap<>(16);
                    List<DynamicObject> billList = new ArrayList<>();
                    // The merge map is rebuilt for every batch, so rows are merged only with rows
                    // of the same batch of entry ids.
                    Map<String, DynamicObject> allocBillMap = new HashMap<>(partIds.size());
                    for (DynamicObject bill : bills) {
                        Long sourcebillentryid = bill.getLong("sourcebillentryid");
                        String srcbilltype = bill.getString("srcbilltype");
                        DynamicObject costrecordEntryDyn = costRecords.get(sourcebillentryid);
                        DynamicObject costadjustEntryDyn = costAdjusts.get(sourcebillentryid);
                        // 校验关联的核算成本记录是否存在
                        if (!"cal_costadjust_subentity".equals(srcbilltype) && costrecordEntryDyn == null) {
                            Map<String, String> reasonMap = res.getReasonMap();
                            String billno = bill.getString("billno");
                            reasonMap.put(billno, costrecordMsg);
                            res.setSuccess(false);
                            AllocReportHelper.addCheckDatail(allocReport, "1", bill.getLong("costcenter"),
                                    billno + costrecordMsg);
                            continue;
                        } else if ("cal_costadjust_subentity".equals(srcbilltype) && costadjustEntryDyn == null) {
                            Map<String, String> reasonMap = res.getReasonMap();
                            String billno = bill.getString("billno");
                            reasonMap.put(billno, costAdjustMsg);
                            res.setSuccess(true);
                            AllocReportHelper.addCheckDatail(allocReport, "1", bill.getLong("costcenter"),
                                    billno + costAdjustMsg);
                            continue;
                        }
                        // 校验领料数量是否有效
                        Boolean qtyImportFlag = Boolean.TRUE;
                        // Rows that come from a cost adjustment are exempt from the zero-quantity
                        // check.
                        if ("cal_costadjust_subentity".equals(srcbilltype)) {
                            qtyImportFlag = Boolean.FALSE;
                        }
                        if (qtyImportFlag && BigDecimal.ZERO.compareTo(bill.getBigDecimal("qty")) == 0) {
                            Map<String, String> reasonMap = res.getReasonMap();
                            String billno = bill.getString("billno");
                            reasonMap.put(billno, ResManager.loadKDString("领料数量为0，不能进行引入。",
                                    "AcaMatAllocHelper_8", "macc-aca-algox", new Object[0]));
                            res.setSuccess(false);
                            continue;
                        }
                        Long costobject = bill.getLong("costobject");
                        // When public costs are not handled, rows without a cost object are
                        // dropped and never become allocation bills.
                        if (!isDealPublic && CadEmptyUtils.isEmpty(costobject)) {
                            continue;
                        }
                        DynamicObject allocBill = null;
                        DynamicObject srcInfoEntry = null;
                        // Only rows without a cost object are merged. Rows that share cost center,
                        // source bill type, key column, product group, rework flag, collect
                        // config, product, aux property, source biz type and every allocation
                        // dimension field the row carries end up on one allocation bill.
                        if (mergeBill && CadEmptyUtils.isEmpty(costobject)) {
                            StringBuilder mergeKey = new StringBuilder(String.format(
                                    "%s@%s@%s@%s@%s@%s@%s@%s@%s", CostCenterAllocHelper.getLongValue(bill, "costcenter"),
                                    bill.getString("srcbilltype"), CostCenterAllocHelper.getLongValue(bill, "keycolid"),
                                    CostCenterAllocHelper.getLongValue(bill, "productgroup"), bill.getBoolean("isrework"),
                                    CostCenterAllocHelper.getLongValue(bill, "collconfig"),
                                    CostCenterAllocHelper.getLongValue(bill, "product"),
                                    CostCenterAllocHelper.getLongValue(bill, "auxpty"),
                                    CostCenterAllocHelper.getLongValue(bill, "srcbiztype")));
                            for (String field : allocDimSet) {
                                if (bill.containsProperty(field)) {
                                    mergeKey.append("@").append(bill.get(field));
                                }
                            }
                            allocBill = allocBillMap.get(mergeKey.toString());

                            if (allocBill == null) {
                                allocBill = BusinessDataServiceHelper.newDynamicObject("aca_matalloc");
                                setBillData(allocBill, bill, costAccountMap, createTime, matAllocStdMap,
                                        allMatAllocField, conflict, materialGroupErrorMessage);
                                // A merged bill stands for several collect rows, so the
                                // single-source links are cleared. Each source row is kept as a
                                // line in srcmergeentry instead.
                                allocBill.set("merge", true);
                                allocBill.set("matcollect", null);
                                allocBill.set("matusesrcbillentryid", null);
                                allocBill.set("sourcebillid", null);
                                allocBillMap.put(mergeKey.toString(), allocBill);
                            }
                            srcInfoEntry = allocBill.getDynamicObjectCollection("srcmergeentry").addNew();
                        } else {
                            allocBill = BusinessDataServiceHelper.newDynamicObject("aca_matalloc");
                            setBillData(allocBill, bill, costAccountMap, createTime, matAllocStdMap,
                                    allMatAllocField, conflict, materialGroupErrorMessage);
                        }
                        List<DynamicObject> calCostRecList = new ArrayList<>(16);

                        BigDecimal useamount = BigDecimal.ZERO;
                        BigDecimal qty = CostCenterAllocHelper.getBigDecimalValue(bill, "qty");
                        // An adjustment entry takes precedence over a cost record as the source of
                        // the actual cost.
                        if (costadjustEntryDyn != null) {
                            useamount = CostCenterAllocHelper.getBigDecimalValue(costadjustEntryDyn, "actualcost");

                        } else if (costrecordEntryDyn != null) {
                            useamount = CostCenterAllocHelper.getBigDecimalValue(costrecordEntryDyn, "actualcost");
                            String biztypenum = costrecordEntryDyn.getString("biztypenum");
                            // Business types in the negate set for this cost account reverse both
                            // amount and quantity, so they reduce the totals when summed.
                            if (bizTypeNumberSet.contains(biztypenum)) {
                                useamount = useamount.negate();
                                qty = qty.negate();
                            }
                        }
                        // Amount and quantity are added to what the bill already holds. A merged
                        // bill therefore ends with the sum over its rows, and a fresh bill with
                        // this row's values.
                        allocBill.set("useamount",
                                CostCenterAllocHelper.getBigDecimalValue(allocBill, "useamount").add(useamount));
                        allocBill.set("useqty", CostCenterAllocHelper.getBigDecimalValue(allocBill, "useqty").add(qty));
                        if (mergeBill && srcInfoEntry != null) {
                            srcInfoEntry.set("srcmermatcollid", bill.get("entryid"));
                            srcInfoEntry.set("srcmerbizentryid", bill.get("sourcebillentryid"));
                            srcInfoEntry.set("mergeallocamt", useamount);
                        }
                        if (costobject != null && costobject != 0) {
                            setAllocDetail(allocBill, bill, matIdToPairMap, costAccountMap, calCostRecList);
                        }
                        // The aux property is taken from the first cost record collected by
                        // setAllocDetail. It stays null when the row has no cost object. On a
                        // merged bill, each row overwrites the value.
                        allocBill.set("srcauxpty", calCostRecList != null && !calCostRecList.isEmpty()
                                ? calCostRecList.get(0).getLong("assist")
                                : null);
                        // Merged bills are skipped here so each one is added to billList only
                        // once, after the loop, whatever number of rows it took in.
                        if (mergeBill && CadEmptyUtils.isEmpty(costobject)) {
                            continue;
                        }
                        billList.add(allocBill);
                    }
                    // Merged bills are appended after the unmerged ones.
                    if (!CadEmptyUtils.isEmpty(allocBillMap)) {
                        billList.addAll(allocBillMap.values());
                    }
                    // The check item is added once per cost center that has mismatches, followed
                    // by that center's messages.
                    if (!CadEmptyUtils.isEmpty(materialGroupErrorMessage)) {
                        for (Map.Entry<Long, Set<String>> longSetEntry : materialGroupErrorMessage.entrySet()) {
                            Long costCenterId = longSetEntry.getKey();
                            AllocReportHelper.addCheckItem(allocReport, "2",
                                    ResManager.loadKDString("共耗材料分配标准中“物料分类”与“物料分类标准”不匹配。",
                                            "AcaMatAllocHelper_15", "macc-aca-algox", new Object[0]));
                            for (String msg : longSetEntry.getValue()) {
                                AllocReportHelper.addCheckDatail(allocReport, "2", costCenterId, msg);
                            }
                        }
                    }
                    if (!billList.isEmpty()) {
                        time = System.currentTimeMillis();
                        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("aca_matalloc");
                        DynamicObject[] saveAllocBill = billList.toArray(new DynamicObject[0]);
                        // Bills are saved before coAlloc runs, so the co-allocation works on
                        // persisted bills.
                        SaveServiceHelper.save(mainEntityType, saveAllocBill);
                        // This counts saved bills, not collect rows, so a merged bill counts once.
                        billSize += saveAllocBill.length;

                        logger.info("材料耗用分配引入-批次：{}保存单据数：{},耗时：{}ms", batch, billList.size(),
                                System.currentTimeMillis() - time);
                        time = System.currentTimeMillis();
                        // 分配分析单分表设置，按计算成本期间来分片
                        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_matalloc",
                                new HintCondition[]{new HintCondition("fperiodid", "=",
                                        costAccountMap.get("currentperiodId"))})) {
                            coAlloc(billList, allocReport, !CadEmptyUtils.isEmpty(costAccountEnableProcessCost));
                        }
                        logger.info("材料耗用分配引入-批次：{}引入时对共耗材料进行自动分配和确认,耗时：{}ms", batch,
                                System.currentTimeMillis() - time);

                    }
                    // This runs only when the batch produced bills, after they were saved and
                    // co-allocated.
                    if (!billList.isEmpty()) {
                        MultiPartCcHelper.checkIfMultiPartCc(billList);
                    }
                    if (!StringUtils.isEmpty(progressId)) {
                        kd.macc.aca.algox.utils.ProgressHelper.setProgress(progressId, ResManager
                                .loadKDString("处理中", "AcaMatAllocHelper_6", "macc-aca-algox", new Object[0]),
                                unitPartProcess - 1, "%");
                    }
                }

                // 成本中心材料耗用分配单的引入查询字段
                Map<String, IDataEntityProperty> extraFieldMap = CostCenterAllocHelper
                        .getExtraFieldMapWithMatUseAlloc();
                String selectFields = CostCenterAllocHelper.getMatUseAllocImportFields(extraFieldMap, calcKeys);

                for (List<Long> srcEntryIds : partitionIdsFromCostCenterMatAlloc) {
                    Date createTime = new Date();
                    ++batch;
                    if (!StringUtils.isEmpty(progressId)) {
                        kd.macc.aca.algox.utils.ProgressHelper.setProgress(progressId, ResManager
                                .loadKDString("处理中", "AcaMatAllocHelper_6", "macc-aca-algox", new Object[0]), 1, "%");
                    }
                    time = System.currentTimeMillis();
                    QFilter qFilterDetail = new QFilter("srcbillentryentity.srcbillentryid", "in", srcEntryIds);
                    // Only allocation entries whose benefiting cost center has the duty number "4"
                    // are imported.
                    qFilterDetail = qFilterDetail.and("entryentity.benefcostcenter.orgduty.number", "=", "4");
                    DynamicObjectCollection bills = QueryServiceHelper.query("cad_costcenteralloc", selectFields,
                            qFilterDetail.toArray());
                    // There is one allocation bill per cost-center allocation entry id. Further
                    // rows with the same entry id are added as srcmergeentry lines on that bill.
                    Map<Long, DynamicObject> allocBillMap = new HashMap<>(partitionIdsFromCostCenterMatAlloc.size());
                    Set<Long> costAccounts = bills.stream().map(bill -> bill.getLong("costaccount"))
                            .collect(Collectors.toSet());
                    Set<Long> costAccountEnableProcessCost = getEnableProcessCostAccount(costAccounts);
                    for (DynamicObject bill : bills) {
                        long entryId = bill.getLong("entryid");
                        DynamicObject targetBill = allocBillMap.get(entryId);
                        if (targetBill == null) {
                            targetBill = BusinessDataServiceHelper.newDynamicObject("aca_matalloc");
                            allocBillMap.put(entryId, targetBill);
                            CostCenterAllocHelper.setMatAllocBillInfo(targetBill, bill, createTime, extraFieldMap);
                            // The key has the form "driverId@allocDim", so "1001@abc" sets
                            // costdriver to 1001 and allocdim to "abc". A key without "@" sets
                            // only the driver.
                            String costDriverKey = getMatAllocStdCostDriver(targetBill.getLong("org"),
                                    targetBill.getLong("manuorg"), targetBill.getLong("costcenter"),
                                    targetBill.getLong("material"), targetBill.getLong("matversion"),
                                    targetBill.getLong("auxpty"), 0L, matAllocStdMap);
                            if (!StringUtils.isEmpty(costDriverKey)) {
                                String[] costdriverArr = costDriverKey.split("@");
                                targetBill.set("costdriver", Long.parseLong(costdriverArr[0]));
                                if (costdriverArr.length > 1) {
                                    targetBill.set("allocdim", costdriverArr[1]);
                                }
                            }
                        }
                        DynamicObject entry = targetBill.getDynamicObjectCollection("srcmergeentry").addNew();
                        entry.set("srcmermatcollid", bill.get("srcbillentryid"));
                        entry.set("srcmerbizentryid", bill.get("srcbillid"));
                        entry.set("mergeallocvalue", bill.get("allocvalue"));
                    }
                    if (!CadEmptyUtils.isEmpty(allocBillMap)) {
                        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("aca_matalloc");
                        SaveServiceHelper.save(mainEntityType, allocBillMap.values().toArray(new DynamicObject[0]));
                        billSize += allocBillMap.size();
                        // 分配分析单分表设置，按计算成本期间来分片
                        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_matalloc",
                                new HintCondition[]{new HintCondition("fperiodid", "=",
                                        costAccountMap.get("currentperiodId"))})) {
                            coAlloc(new ArrayList<>(allocBillMap.values()), allocReport,
                                    !CadEmptyUtils.isEmpty(costAccountEnableProcessCost));
                        }
                    }
                    if (!StringUtils.isEmpty(progressId)) {
                        kd.macc.aca.algox.utils.ProgressHelper.setProgress(progressId, ResManager
                                .loadKDString("处理中", "AcaMatAllocHelper_6", "macc-aca-algox", new Object[0]),
                                unitPartProcess - 1, "%");
                    }
                }
            } catch (Exception ex) {
                // The message is kept for the report and the exception is rethrown. The finally
                // block therefore saves the report even when the account fails.
                errorMsg = ex.getMessage();
                throw ex;
            } finally {
                if (allocReport != null) {
                    if (!StringUtils.isEmpty(errorMsg)) {
                        AllocReportHelper.addCheckDatail(allocReport, null, 0L, errorMsg);
                    }
                    AllocReportHelper.saveReport(allocReport);
                    res.getReportIds().add(allocReport.getReportId());
                    // Any status other than "1" counts as an error. The flag is set again for
                    // every account, so the last account processed decides it.
                    res.setReportContainError(!"1".equals(allocReport.getStatus()));
                }
            }
        }
        List<String[]> errorList = Lists.newArrayList();
        Map<String, String> reasonMap = res.getReasonMap();
        // The success flag starts as whatever AllocResult sets and is changed only by the row
        // checks above.
        if (res.isSuccess()) {
            reasonMap.put("success", ResManager.loadKDString("导入材料耗用归集单数据成功。", "AcaMatAllocHelper_4",
                    "macc-aca-algox", new Object[0]));
        } else {
            String titleMsg = ResManager.loadKDString("材料耗用分配导入数据", "AcaMatAllocHelper_7", "macc-aca-algox",
                    new Object[0]);
            for (Map.Entry<String, String> entry : reasonMap.entrySet()) {
                String key = entry.getKey();
                String msg = String.format(
                        ResManager.loadKDString("%s: " + entry.getValue(), "AcaMatAllocHelper_5",
                                "macc-aca-algox", new Object[0]),
                        key);
                errorList.add(new String[]{titleMsg, "Error", msg});
            }
            // On failure, the reasons move into the error list and the map is emptied. In both
            // outcomes the map then receives successQty.
            reasonMap.clear();
            res.setErrorList(errorList);
        }
        res.getReasonMap().put("successQty", String.valueOf(billSize));
        logger.info("材料耗用分配引入结束");
        return res;
    }

}
