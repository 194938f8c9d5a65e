package kd.macc.aca.algox.alloc;
import com.google.common.collect.Sets;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.alloc.function.MatAllocFunction;
import kd.macc.aca.algox.alloc.input.AllocDataParameter;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.helper.AllocReportHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/***
 * 材料费用分配Helper
 */
public  class AcaMatAllocHelper {

    private static final Log logger = LogFactory.getLog(AcaMatAllocHelper.class);

    private static final String COSTCENTER = "COSTCENTER";
    private static final String COSTOBJECT = "COSTOBJECT";
    private static final String MATERIALGROUP = "MATERIALGROUP";

    private static final String OPERATOR = "+-*/()";

    private static final Long ACA_COST_TYPE_ID = 957770985921275904L;
    private static final Long MAT_QUOTA_Id = 1554353182669544448L;

    /**
     * Query field list for allocation bills. Header columns repeat on every entry row, and
     * bookdate is read under the alias bizdate.
     */
    public static final String fields =
            "id, billno,bookdate as bizdate, org, manuorg, costcenter, biztype,srcbiztype,appnum,sourcebillid,"
                    + "srcbilltype,costaccount,processentryid,collconfig," +
                    "entryentity.id As entryid, entryentity.seq As seq, entryentity.material As material, "
                    + "entryentity.material.baseunit As baseunit, entryentity.material.isenablematerialversion AS isusematver, "
                    + "entryentity.material.isuseauxpty AS isuseauxpty, "
                    + "entryentity.material.group As materialgroup, entryentity.matversion AS matversion," +
                    "entryentity.auxpty AS auxpty," +
                    "entryentity.productnum AS productnum,entryentity.subproductnum AS subproductnum,entryentity.lotcoderule AS lotcoderule," +
                    "entryentity.configuredcode AS configuredcode,entryentity.tracknumber AS tracknumber,entryentity.project AS project," +
                    "entryentity.wbs AS wbs,entryentity.qty AS qty, entryentity.warehouse AS warehouse, entryentity.location AS location," +
                    "entryentity.costobject AS costobject, entryentity.costobject.material.id AS promaterial," +
                    "entryentity.unit AS unit,entryentity.productgroup AS productgroup," +
                    "entryentity.sourcebillentryid AS sourcebillentryid,"+
                    "entryentity.isrework AS isrework,entryentity.product AS product,"+
                    "entryentity.profitcenter AS profitcenter," +
                    "entryentity.keycolid AS keycolid,entryentity.keycol AS keycol";
    /**
     * 校验分配单分配状态，更新allocResult结果
     * @param allocIdsOld
     * @param allocResult
     */
    private static void validateAllocResultStatus(Set<Long> allocIdsOld,AllocResult allocResult){
        // Works on a copy because failed ids are found by removing succeeded ones, and the
        // caller's set must stay unchanged.
        Set<Long> allocIds = Sets.newHashSet(allocIdsOld);
        QFilter filter = new QFilter("id", "in", allocIds);
        // An id counts as succeeded only if it has at least one entry row. Bills with a header but
        // no entries end up in the failed set.
        filter.and(new QFilter("entryentity.id",">", 1L));// 避免只有头，没有分体的单据
        // The query returns one row per entry, so an id can repeat; collecting into a set removes
        // the repeats.
        DynamicObjectCollection entrys = QueryServiceHelper.query("aca_matalloc", "id", new QFilter[] { filter });
        Map<String, String> map = allocResult.getReasonMap();
        // A missing reason map is replaced by a new one, which is stored back at the end so
        // failures are never dropped.
        if(map==null){
            map = new HashMap<>();
        }
        Set<Long> sucessAllocIds = Sets.newHashSet();
        for (DynamicObject entry : entrys) {
            sucessAllocIds.add(entry.getLong("id"));
        }
        // Whatever remains is an id with no entries after allocation.
        allocIds.removeAll(sucessAllocIds);

        //设置失败分配单
        for(Long id:allocIds){
            // An existing reason is kept; only ids with no reason yet get the generic "error".
            map.computeIfAbsent(id.toString(),s->"error");
        }

        allocResult.setReasonMap(map);
    }

    /**
     * 材料费用分配，用于对批量分配进行分配
     *
     * @param allocIds
     * @param allocStatus
     * @return
     */
    public static AllocResult doAlloc(Set<Long> allocIds, String allocStatus, AllocReport report) {
        logger.info("材料耗用分配-批量分配，可自定义分配状态：{}", allocIds.toString());
        // The report is saved here only when this method created it; a report passed in by the
        // caller is left for the caller to save.
        boolean needSave = false;
        if (report == null) {
            needSave = true;
            report = AllocReportHelper.initReport(0L, 0L, 0L, 0L, "8", "aca");
        }

        AllocDataParameter param = wrapParam(allocIds, report);
        if (!StringUtils.isEmpty(allocStatus)) {
            param.setAllocStatus(allocStatus);
        }
        AllocResult allocResult = null;
        String errorMsg = null;
        try {
            MatAllocProcessor allocProcessor = new MatAllocProcessor();
            allocProcessor.setAllocFunction(new MatAllocFunction());
            allocResult = allocProcessor.allocate(param, report);
            // 处理工序费用分配
            Set<Long> enableProcessCostAllocIds = ProcessMatAllocProcessor.getEnableProcessCostMatAllocID(allocIds);
            if (allocResult.isSuccess() && !CadEmptyUtils.isEmpty(enableProcessCostAllocIds)) {
                ProcessMatAllocProcessor.doProcessAlloc(enableProcessCostAllocIds, allocStatus, report, "aca");
            }

            // Runs after process allocation, so ids without entries at that point are marked as
            // failed.
            validateAllocResultStatus(allocIds,allocResult);

            return allocResult;
        } catch (Exception ex) {
            // The message is recorded in the report before rethrowing. A null or empty message
            // adds no check detail.
            errorMsg = ex.getMessage();
            throw ex;
        } finally {
            if (report != null) {
                if (!StringUtils.isEmpty(errorMsg)) {
                    AllocReportHelper.addCheckDatail(report, null, 0L, errorMsg);
                }
                // Saving needs a result, because the new report id is attached to it. When
                // allocation threw, there is no result and nothing is saved here.
                if (needSave && allocResult != null) {
                    AllocReportHelper.saveReport(report);
                    allocResult.getReportIds().add(report.getReportId());
                    // Any report status other than "1" flags the result as containing errors.
                    allocResult.setReportContainError(!"1".equals(report.getStatus()));
                }
            }
        }
    }

    /**
     * 材料费用分配，用于对批量分配进行分配
     *
     * @param allocIds
     * @param allocStatus
     * @return
     */
    public static AllocResult doAlloc(Set<Long> allocIds, String allocStatus) {
        // Opens an Algo context for the whole run and closes it on return or on exception.
        try (AlgoContext context = Algo.newContext()) {
            return doAlloc(allocIds, allocStatus, null);
        }
    }

    /**
     * 材料费用分配，用于对批量分配进行分配
     *
     * @param allocIds
     * @return
     */
    public static AllocResult doAlloc(Set<Long> allocIds) {
        return doAlloc(allocIds, null);
    }

    /**
     * 材料费用分配，用于对单个分配进行分配
     *
     * @param alloc
     * @return
     */
    public static AllocResult doAlloc(DynamicObject alloc) {
        try (AlgoContext context = Algo.newContext()) {
            return doAlloc(alloc, null);
        }
    }

    /**
     * 材料费用分配，用于对单个分配进行分配
     *
     * @param alloc
     * @return
     */
    public static AllocResult doAlloc(DynamicObject alloc, AllocReport report) {
        logger.info("材料耗用分配-单个实时分配：{}", alloc.getString("id"));
        // 是否开启工序
        boolean enableProcessCost = false;
        if (!CadEmptyUtils.isEmpty(alloc)) {
            enableProcessCost = ProcessCostHelper.isEnableProcessCost(alloc.getLong("costaccount.id"));
        }
        boolean needSave = false;
        if (report == null) {
            needSave = true;
            report = AllocReportHelper.initReport(0L, 0L, 0L, 0L, "8", "aca");
        }

        AllocResult allocResult = null;
        String errorMsg = null;
        try {
            AllocDataParameter param = wrapParam(alloc, report);
            // 处理工序费用分配
            HashMap<Long, Long> processCostDriverMap = new HashMap<>(1);
            processCostDriverMap.put(alloc.getLong("id"), alloc.getLong("processcostdriver.id"));
            param.setProcessCostDriverMap(processCostDriverMap);
            MatAllocProcessor allocProcessor = new MatAllocProcessor();
            allocProcessor.setAllocFunction(new MatAllocFunction());
            allocResult = allocProcessor.allocate(param, report);
            if (allocResult.isSuccess() && enableProcessCost) {
                // The single-bill path always runs process allocation with status "2", while the
                // batch path passes the caller's status.
                ProcessMatAllocProcessor.doProcessAlloc(Sets.newHashSet(alloc.getLong("id")),
                        "2", report, "aca");
            }
            return allocResult;
        } catch (Exception ex) {
            errorMsg = ex.getMessage();
            throw ex;
        } finally {
            if (report != null) {
                if (!StringUtils.isEmpty(errorMsg)) {
                    AllocReportHelper.addCheckDatail(report, null, 0L, errorMsg);
                }
                if (needSave && allocResult != null) {
                    AllocReportHelper.saveReport(report);
                    allocResult.getReportIds().add(report.getReportId());
                    allocResult.setReportContainError(!"1".equals(report.getStatus()));
                }
            }
        }
    }

    /**
     * getCollData also fills allocMap and productGroups as side effects. A null tuple leaves the
     * collected data and the material pair maps null.
     */
    private static AllocDataParameter wrapParam(Set<Long> allocIds, AllocReport report) {
        Map<Long, Map<String, Object>> allocMap = new HashMap<>();
        Map<Long, Map<Long, Set<String>>> collDataMap = null;
        Map<Long, Map<Long, Long[]>> matIdToPiarMap = null;
        Set<Long> productGroups = new HashSet<>(16);
        Tuple<Map<Long, Map<Long, Set<String>>>, Map<Long, Map<Long, Long[]>>>
                collDataTuple = getCollData(allocIds, allocMap, productGroups, report);
        Map<Long, Set<String>> otherPgMap = new HashMap<>(16);
        // The product group query is skipped when no bill has a product group.
        if (!CadEmptyUtils.isEmpty(productGroups)) {
            otherPgMap = queryProductGroupDs(productGroups);
        }
        if (collDataTuple != null) {
            collDataMap = collDataTuple.item1;
            matIdToPiarMap = collDataTuple.item2;
        }
        return wrapParam(allocMap, collDataMap, matIdToPiarMap, otherPgMap, null);
    }


    /**
     * Maps each product group of group type "3" to its "material@auxpty" keys. For example,
     * material 101 with auxpty 7 gives "101@7". The DataSet is closed even if reading fails.
     */
    private static Map<Long, Set<String>> queryProductGroupDs(Set<Long> productGroups) {
        Map<Long, Set<String>> otherPgMap;
        otherPgMap = new HashMap<>(16);
        QFilter idQFilter = new QFilter("id", "in", productGroups);
        QFilter groupType = new QFilter("grouptype", "=", "3");
        DataSet otherPgDs = QueryServiceHelper.queryDataSet("AcaMatAllocHelper", "cad_productintogroup",
                "id productgroup,entryentity.material material,entryentity.auxpty auxpty",
                new QFilter[] {idQFilter, groupType}, "id desc");
        try {
            if (otherPgDs != null && !otherPgDs.isEmpty()) {
                for (Row row : otherPgDs) {
                    Long productgroup = row.getLong("productgroup");
                    Long material = row.getLong("material");
                    Long auxpty = row.getLong("auxpty");
                    String key = String.format("%s@%s", material, auxpty);
                    otherPgMap.computeIfAbsent(productgroup, val -> new HashSet<>()).add(key);
                }
            }
        } finally {
            if (otherPgDs != null) {
                otherPgDs.close();
            }
        }
        return otherPgMap;
    }

    /**
     * Org, costcenter, material and costaccount are read without null checks, so they must be set
     * on the bill. Period, cost driver, process cost driver and product group are optional.
     */
    private static AllocDataParameter wrapParam(DynamicObject alloc, AllocReport report) {
        Map<Long, Map<String, Object>> allocMap = new HashMap<>();
        Map<String, Object> itemMap = allocMap.computeIfAbsent(alloc.getLong("id"), s -> new HashMap<>());
        DynamicObject org = alloc.getDynamicObject("org");
        Long ccId = alloc.getDynamicObject("costcenter").getLong("id");
        DynamicObject costdriver = alloc.getDynamicObject("costdriver");
        DynamicObject processCostDriver = alloc.getDynamicObject("processcostdriver");
        itemMap.put("id", alloc.getLong("id"));
        itemMap.put("org", org.getLong("id"));
        itemMap.put("costcenter", ccId);
        DynamicObject period = alloc.getDynamicObject("period");
        if (period != null) {
            itemMap.put("begindate", alloc.getDynamicObject("period").getDate("begindate"));
            itemMap.put("enddate", alloc.getDynamicObject("period").getDate("enddate"));
            itemMap.put("periodId", period.getLong("id"));
        }
        if (costdriver != null) {
            itemMap.put("stdnumber", costdriver.getString("number"));
            itemMap.put("costdriver", costdriver.getLong("id"));
            itemMap.put("allocdim", alloc.getString("allocdim"));
        }
        if (processCostDriver != null) {
            itemMap.put("processcostdriver", processCostDriver.getLong("id"));
        }
        Long materialId = alloc.getDynamicObject("material").getLong("id");
        itemMap.put("material", materialId);
        Long auxptyId = alloc.getLong("auxpty.id");
        itemMap.put("auxpty", auxptyId);
        itemMap.put("costaccount", alloc.getDynamicObject("costaccount").getPkValue());
        // Report header fields are filled only while the report has no org yet, so the first bill
        // decides them. Without a period, the period id is 0.
        if (report != null && CadEmptyUtils.isEmpty(Long.valueOf(report.getOrgId()))) {
            report.setOrgId(org.getLong("id"));
            report.setCostaccountId(alloc.getDynamicObject("costaccount").getLong("id"));
            report.setPeriodId(period == null ? 0 : period.getLong("id"));
            report.setCurrencyId(CurrencyHelper.getCurrency(report.getCostaccountId()));
        }
        Map<Long, Set<String>> otherPgMap = new HashMap<>(16);
        DynamicObject productGroup = alloc.getDynamicObject("productgroup");
        if (!CadEmptyUtils.isEmpty(productGroup)) {
            long productGroupId = productGroup.getLong("id");
            itemMap.put("productgroup", productGroupId);
            otherPgMap = queryProductGroupDs(Sets.newHashSet(productGroupId));
        }
        Map<Long, Map<Long, Set<String>>> collDataMap = new HashMap<>(16);
        // Every bill gets an entry, even without a cost driver. A driver gets an empty set to be
        // filled later.
        Map<Long, Set<String>> driverMap = collDataMap.computeIfAbsent(alloc.getLong("id"), s -> new HashMap<>(16));
        if (costdriver != null) {
            driverMap.computeIfAbsent(costdriver.getLong("id"), s -> new HashSet<>(16));
        }
        Set<Long> materialIds = new HashSet<>(10);
        materialIds.add(materialId);
        Map<Long, Map<Long, Long[]>> orgMaterialSubementMap = new HashMap<>(10);
        // The material pair map is keyed by org and built with the current date.
        orgMaterialSubementMap.put(org.getLong("id"), getStringPairMap(materialIds, new Date(), org.getLong("id")));

        // Only the single-bill path passes page parameters; the batch path passes null.
        Map<String, Object> pageParamMap = new HashMap<>(16);
        pageParamMap.put("allocdim", alloc.getString("allocdim"));
        return wrapParam(allocMap, collDataMap, orgMaterialSubementMap, otherPgMap, pageParamMap);
    }

    /**
     * Returns 0 when the referenced object is absent.
     */
    private static long getDynPkVal(DynamicObject dyn, String key) {
        DynamicObject sDyn = dyn.getDynamicObject(key);
        if (sDyn == null) {
            return 0;
        }
        return sDyn.getLong("id");
    }

    /**
     * Merges comma-separated dimension lists, dropping empty pieces and duplicates. For example,
     * {"A,B", "B,,C"} gives {A, B, C}.
     */
    private static Set<String> getAllocDims(Set<String> allocDimStrs) {
        Set<String> allocDims = Sets.newHashSetWithExpectedSize(10);
        for (String allocDimStr : allocDimStrs) {
            String[] allocDimArr = allocDimStr.split(",");
            for (String dim : allocDimArr) {
                if (!StringUtils.isEmpty(dim)) {
                    allocDims.add(dim);
                }
            }
        }
        return allocDims;
    }

}
