/*
 * Builds and runs shared-material cost allocation for the aca app on "aca_matalloc" bills, in two
 * paths: importing material-use collection entries as allocation bills, and allocating bills that
 * already exist. toAlloc reads unimported collection entries in batches and checks each against
 * its cost record or cost adjustment. It creates and saves allocation bills, merging them by key
 * when configured, and hands bills without a cost object to coAlloc, which calls doAlloc. doAlloc
 * asks wrapParam to turn the bills into an AllocDataParameter, runs MatAllocProcessor, and then
 * runs process-level allocation when it is enabled. wrapParam draws driver values per cost object
 * from getCostCenterValues, which dispatches on the driver number to the collectors further down.
 * Standards are matched in two steps: getMatAllocStdMap builds
 * "org@manuorg@costcenter@material@version@auxpty@group" keys from the standard bills, and
 * getMatAllocStdCostDriver probes those keys from the most specific to the broadest.
 */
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
import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.AcaCalcRangeHelper;
import kd.macc.aca.algox.utils.FormulaUtil;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import java.util.Iterator;
import kd.bos.algo.JoinType;
import kd.bos.exception.KDBizException;
import kd.macc.cad.common.constants.CommonConstant;
import java.util.ArrayList;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.aca.algox.utils.DataSetHelper;
import com.google.common.collect.Lists;
import java.util.Collections;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.helper.MultiPartCcHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.aca.algox.enums.AcaAllocEnum;
import java.math.RoundingMode;
import kd.macc.aca.algox.utils.AcaAlgoxElementHelper;
import kd.macc.cad.common.utils.CadUtils;
import java.util.regex.Pattern;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.macc.aca.algox.utils.MaterialGroupHelper;


/***
 * 材料费用分配Helper
 */
public  class AcaMatAllocHelper {

    private static final Log logger = LogFactory.getLog(AcaMatAllocHelper.class);

    /**
     * Allocation-class codes as they appear on cost drivers; getComplexCostDriverValue and
     * isMaterialGroupCostDriver compare a driver's allocclass against these same literal values.
     */
    private static final String COSTCENTER = "COSTCENTER";
    private static final String COSTOBJECT = "COSTOBJECT";
    private static final String MATERIALGROUP = "MATERIALGROUP";

    /**
     * Characters treated as arithmetic operators in a cost-driver formula;
     * getComplexCostDriverValue uses the same literal set to tell operator tokens from driver-id
     * tokens.
     */
    private static final String OPERATOR = "+-*/()";

    /**
     * Cost type written into an import context when the cost account's own costtype reads 0, so
     * every created bill carries a non-zero cost type.
     */
    private static final Long ACA_COST_TYPE_ID = 957770985921275904L;
    /**
     * Driver id that getCostdriverMatQuate looks for inside expanded complex formulas; a formula
     * referencing it puts the complex driver into the first set of the returned tuple.
     */
    private static final Long MAT_QUOTA_Id = 1554353182669544448L;

    /**
     * Select list for material-use collection bills: header fields plus entry fields aliased to
     * flat names (entryid, seq, material, qty, costobject, keycolid, keycol and so on), which
     * setBillData and toAlloc read back by those aliases; toAlloc builds an inline list with the
     * same aliases.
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
        // Works on a copy, because ids are removed from it below and the caller's set must stay
        // intact.
        Set<Long> allocIds = Sets.newHashSet(allocIdsOld);
        QFilter filter = new QFilter("id", "in", allocIds);
        // Requiring an entry id greater than 1 keeps only bills that have at least one entry row;
        // a bill that is only a header falls out of the result and is then reported as failed.
        filter.and(new QFilter("entryentity.id",">", 1L));// 避免只有头，没有分体的单据
        // The query returns one row per entry, so a bill id can appear several times; collecting
        // into a set below removes the repeats.
        DynamicObjectCollection entrys = QueryServiceHelper.query("aca_matalloc", "id", new QFilter[] { filter });
        // Reasons already recorded by the processor are kept; a null map is replaced so failures
        // can still be added.
        Map<String, String> map = allocResult.getReasonMap();
        if(map==null){
            map = new HashMap<>();
        }
        Set<Long> sucessAllocIds = Sets.newHashSet();
        for (DynamicObject entry : entrys) {
            sucessAllocIds.add(entry.getLong("id"));
        }
        // What remains are the bills that still have no entry rows after allocation, whatever the
        // processor reported.
        allocIds.removeAll(sucessAllocIds);

        //设置失败分配单
        for(Long id:allocIds){
            // computeIfAbsent keeps an existing reason: with ids {1,2,3}, entries found for 1 and
            // 3 and the map already holding "2" -> "x", bill 2 keeps "x"; only an id without a
            // reason gets "error".
            map.computeIfAbsent(id.toString(),s->"error");
        }

        // Written back because the map may be a new one created above.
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
        // Batch entry point. Callers must open an algo context first; the two-argument overload
        // and coAlloc do so.
        logger.info("材料耗用分配-批量分配，可自定义分配状态：{}", allocIds.toString());
        // When no report is passed, this call creates one with zero org, cost account, period and
        // currency, and is then responsible for saving it in the finally block; getCollData fills
        // the header from the first bill.
        boolean needSave = false;
        if (report == null) {
            needSave = true;
            report = AllocReportHelper.initReport(0L, 0L, 0L, 0L, "8", "aca");
        }

        // wrapParam queries the bills, fills the report header, and loads every standard value the
        // processor will need.
        AllocDataParameter param = wrapParam(allocIds, report);
        // Only a non-empty status overrides the status the parameter object already carries.
        if (!StringUtils.isEmpty(allocStatus)) {
            param.setAllocStatus(allocStatus);
        }
        AllocResult allocResult = null;
        String errorMsg = null;
        try {
            // A new processor for each call, with the material allocation function plugged in
            // before allocate is called.
            MatAllocProcessor allocProcessor = new MatAllocProcessor();
            allocProcessor.setAllocFunction(new MatAllocFunction());
            allocResult = allocProcessor.allocate(param, report);
            // 处理工序费用分配
            Set<Long> enableProcessCostAllocIds = ProcessMatAllocProcessor.getEnableProcessCostMatAllocID(allocIds);
            // The process-level pass runs only after the main pass reports success, and only when
            // at least one bill qualifies.
            if (allocResult.isSuccess() && !CadEmptyUtils.isEmpty(enableProcessCostAllocIds)) {
                ProcessMatAllocProcessor.doProcessAlloc(enableProcessCostAllocIds, allocStatus, report, "aca");
            }

            // Runs last so that bills still lacking entry rows after both passes are marked failed
            // in the reason map.
            validateAllocResultStatus(allocIds,allocResult);

            return allocResult;
        } catch (Exception ex) {
            // The message is kept for the report, and the exception is rethrown so the caller
            // still sees the failure.
            errorMsg = ex.getMessage();
            throw ex;
        } finally {
            if (report != null) {
                if (!StringUtils.isEmpty(errorMsg)) {
                    AllocReportHelper.addCheckDatail(report, null, 0L, errorMsg);
                }
                // When allocation threw, allocResult is still null, so a report owned by this call
                // is neither saved nor linked to a result.
                if (needSave && allocResult != null) {
                    AllocReportHelper.saveReport(report);
                    allocResult.getReportIds().add(report.getReportId());
                    // A report status other than "1" flags the result as having errors recorded in
                    // the report.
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
        // Opens an algo context for all DataSet work of the run and closes it when the try ends;
        // passing a null report makes the inner call create and save its own report.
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
        // Same batch allocation, keeping the default allocation status.
        return doAlloc(allocIds, null);
    }

    /**
     * 材料费用分配，用于对单个分配进行分配
     *
     * @param alloc
     * @return
     */
    public static AllocResult doAlloc(DynamicObject alloc) {
        // Single-bill variant wrapped in its own algo context; a report is created and saved by
        // the inner call.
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
        // Single-bill path: the bill arrives already loaded, so wrapParam reads its fields instead
        // of querying them.
        logger.info("材料耗用分配-单个实时分配：{}", alloc.getString("id"));
        // 是否开启工序
        boolean enableProcessCost = false;
        if (!CadEmptyUtils.isEmpty(alloc)) {
            // Process costing is decided once from the bill's cost account and is only consulted
            // after the main allocation succeeds.
            enableProcessCost = ProcessCostHelper.isEnableProcessCost(alloc.getLong("costaccount.id"));
        }
        // As in the batch path, a missing report is created here and saved in the finally block.
        boolean needSave = false;
        if (report == null) {
            needSave = true;
            report = AllocReportHelper.initReport(0L, 0L, 0L, 0L, "8", "aca");
        }

        AllocResult allocResult = null;
        String errorMsg = null;
        try {
            // The single-bill wrapParam needs org, costcenter, material and costaccount to be
            // filled on the bill, because it dereferences them without null checks.
            AllocDataParameter param = wrapParam(alloc, report);
            // 处理工序费用分配
            HashMap<Long, Long> processCostDriverMap = new HashMap<>(1);
            processCostDriverMap.put(alloc.getLong("id"), alloc.getLong("processcostdriver.id"));
            param.setProcessCostDriverMap(processCostDriverMap);
            MatAllocProcessor allocProcessor = new MatAllocProcessor();
            allocProcessor.setAllocFunction(new MatAllocFunction());
            allocResult = allocProcessor.allocate(param, report);
            // Process-level allocation is limited to this one bill and always runs with status
            // "2".
            if (allocResult.isSuccess() && enableProcessCost) {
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
                    // An exception message is added as a report detail with cost center 0 before
                    // the report is saved.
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
     * Builds the parameter for a batch. getCollData fills allocMap with one field map per bill,
     * collects product groups, and returns the driver map and the org-to-material sub-element map;
     * for an empty id set it returns null and both maps stay null.
     */
    private static AllocDataParameter wrapParam(Set<Long> allocIds, AllocReport report) {
        Map<Long, Map<String, Object>> allocMap = new HashMap<>();
        Map<Long, Map<Long, Set<String>>> collDataMap = null;
        Map<Long, Map<Long, Long[]>> matIdToPiarMap = null;
        Set<Long> productGroups = new HashSet<>(16);
        Tuple<Map<Long, Map<Long, Set<String>>>, Map<Long, Map<Long, Long[]>>>
                collDataTuple = getCollData(allocIds, allocMap, productGroups, report);
        Map<Long, Set<String>> otherPgMap = new HashMap<>(16);
        // The product-group query runs only when at least one bill has a product group; otherwise
        // an empty map is passed on.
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
     * Reads product-group bills of grouptype "3" and maps each group id to its "material@auxpty"
     * keys; a group 5 with entries (10,0) and (11,7) becomes 5 -> {"10@0","11@7"}.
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
            // A null or empty result leaves the map empty, and the processor then finds no group
            // members.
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
            // The DataSet is closed in finally, so it is released even if reading a row throws.
            if (otherPgDs != null) {
                otherPgDs.close();
            }
        }
        return otherPgMap;
    }

    /**
     * Single-bill counterpart of the batch wrapParam: fills one field map from the loaded
     * DynamicObject and builds the same collDataMap and sub-element map shapes, with one bill in
     * each.
     */
    private static AllocDataParameter wrapParam(DynamicObject alloc, AllocReport report) {
        Map<Long, Map<String, Object>> allocMap = new HashMap<>();
        // Field map keyed by bill id; the same keys that getCollData writes are expected
        // downstream.
        Map<String, Object> itemMap = allocMap.computeIfAbsent(alloc.getLong("id"), s -> new HashMap<>());
        DynamicObject org = alloc.getDynamicObject("org");
        Long ccId = alloc.getDynamicObject("costcenter").getLong("id");
        DynamicObject costdriver = alloc.getDynamicObject("costdriver");
        DynamicObject processCostDriver = alloc.getDynamicObject("processcostdriver");
        itemMap.put("id", alloc.getLong("id"));
        itemMap.put("org", org.getLong("id"));
        itemMap.put("costcenter", ccId);
        // Without a period, begindate, enddate and periodId are absent, and the collectors that
        // filter by period read nulls.
        DynamicObject period = alloc.getDynamicObject("period");
        if (period != null) {
            itemMap.put("begindate", alloc.getDynamicObject("period").getDate("begindate"));
            itemMap.put("enddate", alloc.getDynamicObject("period").getDate("enddate"));
            itemMap.put("periodId", period.getLong("id"));
        }
        // Standard number, driver and allocation dimensions are stored only when a driver is set;
        // without one the main wrapParam skips the bill when it loads values.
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
        // The report header is filled only while its org is still empty, so the first bill to use
        // a shared report decides org, account, period and currency.
        if (report != null && CadEmptyUtils.isEmpty(Long.valueOf(report.getOrgId()))) {
            report.setOrgId(org.getLong("id"));
            report.setCostaccountId(alloc.getDynamicObject("costaccount").getLong("id"));
            // Period 0 is written when the bill has no period.
            report.setPeriodId(period == null ? 0 : period.getLong("id"));
            report.setCurrencyId(CurrencyHelper.getCurrency(report.getCostaccountId()));
        }
        Map<Long, Set<String>> otherPgMap = new HashMap<>(16);
        DynamicObject productGroup = alloc.getDynamicObject("productgroup");
        // When a product group is set, its id goes into the field map and its material@auxpty
        // members are queried for this single group.
        if (!CadEmptyUtils.isEmpty(productGroup)) {
            long productGroupId = productGroup.getLong("id");
            itemMap.put("productgroup", productGroupId);
            otherPgMap = queryProductGroupDs(Sets.newHashSet(productGroupId));
        }
        Map<Long, Map<Long, Set<String>>> collDataMap = new HashMap<>(16);
        // Gives the bill an entry bill id -> driver id -> empty set, the same shape getCollData
        // builds.
        Map<Long, Set<String>> driverMap = collDataMap.computeIfAbsent(alloc.getLong("id"), s -> new HashMap<>(16));
        if (costdriver != null) {
            driverMap.computeIfAbsent(costdriver.getLong("id"), s -> new HashSet<>(16));
        }
        Set<Long> materialIds = new HashSet<>(10);
        materialIds.add(materialId);
        Map<Long, Map<Long, Long[]>> orgMaterialSubementMap = new HashMap<>(10);
        // Sub-element lookup for the one material, keyed by the bill's org as in the batch path.
        orgMaterialSubementMap.put(org.getLong("id"), getStringPairMap(materialIds, new Date(), org.getLong("id")));

        Map<String, Object> pageParamMap = new HashMap<>(16);
        // allocdim is also handed to the processor as a page parameter; the batch path passes
        // none.
        pageParamMap.put("allocdim", alloc.getString("allocdim"));
        return wrapParam(allocMap, collDataMap, orgMaterialSubementMap, otherPgMap, pageParamMap);
    }

    /**
     * Returns the referenced object's id, or 0 when the reference is empty.
     */
    private static long getDynPkVal(DynamicObject dyn, String key) {
        DynamicObject sDyn = dyn.getDynamicObject(key);
        if (sDyn == null) {
            return 0;
        }
        return sDyn.getLong("id");
    }

    /**
     * Merges comma-separated dimension strings into one set and drops empty parts; {"project,lot",
     * "lot,"} gives {project, lot}, since split drops the trailing empty part.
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



    /**
     * Main parameter builder. A first pass collects driver ids and dimensions, then enabled cost
     * types are looked up. A second pass loads standard values once per costcenter@driver, and
     * again per material when the driver depends on material quota or stock quantities. Each row
     * is flattened into a string key of the cost object's fields, so allocstdValueDataSets maps
     * "costcenter@driver" to key -> value.
     */
    private static AllocDataParameter wrapParam(Map<Long, Map<String, Object>> allocMap,
        Map<Long, Map<Long, Set<String>>> collDataMap, Map<Long, Map<Long, Long[]>> matIdToPiarMap,
        Map<Long, Set<String>> otherPgMap, Map<String, Object> pageParamMap) {

        AllocDataParameter param = new AllocDataParameter();
        param.setCollDataMap(collDataMap);
        param.setMatIdToPairMap(matIdToPiarMap);

        Set<Long> currentCalcCostobjectRange = null;
        Map<Long, Long> driverCostTypeMap = new HashMap<>();
        Set<Long> costDriverIds = new HashSet<>(16);
        Set<String> allocDimStrs = new HashSet<>(10);
        // First pass: only bills with a non-empty driver contribute ids and dimension strings.
        for (Map.Entry<Long, Map<String, Object>> allocEntry : allocMap.entrySet()) {
            Map<String, Object> itemMap = allocEntry.getValue();
            Long costDriverId = (Long)itemMap.get("costdriver");
            if (AcaAlgoxEmptyOrZeroUtils.isEmpty(costDriverId)) {
                // 跳过无效的分配标准
                continue;
            }
            costDriverIds.add(costDriverId);
            String allocDim = (String)itemMap.get("allocdim");
            if (!StringUtils.isEmpty(allocDim)) {
                allocDimStrs.add(allocDim);
            }
        }
        // The merged dimension set decides which extra cost-object columns are selected below, and
        // it is handed to the processor.
        Set<String> allocDims = getAllocDims(allocDimStrs);
        // Only drivers that are enabled, audited ("C"), belong to aca and have a non-zero cost
        // type enter driverCostTypeMap; for other drivers the bill's costtype below becomes null.
        if (!costDriverIds.isEmpty()) {
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and("status", "=", "C");
            qFilter.and("appnum", "=", "aca");
            qFilter.and("id", "in", costDriverIds);
            qFilter.and("costtype", "!=", 0L);

            DynamicObjectCollection costDrivers = QueryServiceHelper.query("cad_costdriver", "id,costtype", new QFilter[]{qFilter});
            if (costDrivers != null) {
                for (DynamicObject costDriver : costDrivers) {
                    long id = costDriver.getLong("id");
                    long costType = costDriver.getLong("costtype");
                    driverCostTypeMap.put(id, costType);
                }
            }
        }


        Map<String, Map<String, BigDecimal>> allocstdValueDataSets = new HashMap<>(16);
        Set<String> matQuataKeys = new HashSet<>(10);
        Long costaccountId = 0L;
        Long orgId = 0L;
        // item1 holds complex drivers that reference the material quota driver, item2 those
        // referencing the ACA stock driver, item3 those referencing the stock base-quantity
        // driver; the two stock drivers themselves always sit in item2 and item3.
        ThreeTuple<Set<Long>, Set<Long>, Set<Long>> matQuotaTuple = getCostdriverMatQuate(costDriverIds);
        // Second pass: loads and flattens the standard values bill by bill.
        for (Map.Entry<Long, Map<String, Object>> entry : allocMap.entrySet()) {
            Map<String, Object> itemMap = entry.getValue();
            Long costDriverId = (Long)itemMap.get("costdriver");
            Long costcenterId = (Long)itemMap.get("costcenter");
            Long materialId = (Long)itemMap.get("material");
            Long auxptyId = (Long)itemMap.get("auxpty");
            // Both ids are overwritten for every bill, so after the loop they hold the last bill's
            // values, which the org parameter and profit-centre checks at the end use.
            costaccountId = Long.valueOf(itemMap.get("costaccount").toString());
            orgId = Long.valueOf(itemMap.get("org").toString());

            // Key under which values are shared; cost center 100 with driver 200 gives "100@200".
            String costDriverkey = String.format("%s@%s", costcenterId, costDriverId);
            // String.valueOf turns a missing number into the text "null", so the driver check on
            // the next line is what decides whether standards are loaded at all.
            String stdNumber = String.valueOf(itemMap.get("stdnumber"));
            if (!StringUtils.isEmpty(stdNumber) && !AcaAlgoxEmptyOrZeroUtils.isEmpty(costDriverId)) {
                // The auxiliary property becomes part of the material key only for stock-quantity
                // drivers, and only when the bill has one.
                boolean isAddAuxpty = !CadEmptyUtils.isEmpty(auxptyId)
                    && (matQuotaTuple.item2.contains(costDriverId) || matQuotaTuple.item3.contains(costDriverId));
                // Cost center 100, driver 200, material 300 without an auxiliary property gives
                // "100@200@300@0".
                String materialkey =
                    String.format("%s@%s@%s@%s", costcenterId, costDriverId, materialId, isAddAuxpty ? auxptyId : 0L);
                // add returns false when the same cost center, driver and material combination was
                // already handled in this call.
                boolean materialGet = matQuataKeys.add(materialkey);
                Long costType = driverCostTypeMap.get(costDriverId);
                itemMap.put("costtype", costType);
                // Values are loaded again for an already loaded costcenter@driver only when this
                // combination is new and the driver depends on material. With two bills sharing
                // cost center and a plain driver, the second is skipped; with a stock driver and a
                // different material, the values are loaded again and merged under the same key.
                if (allocstdValueDataSets.containsKey(costDriverkey)
                    && (!materialGet || (!matQuotaTuple.item1.contains(costDriverId)
                        && !matQuotaTuple.item2.contains(costDriverId)
                        && !matQuotaTuple.item3.contains(costDriverId)))) {
                    continue;
                }
                // Needed both to pick the row's material group and by the custom-driver collector.
                boolean isMaterialGroup = isMaterialGroupCostDriver(costDriverId);
                // 获取分配标准数据
                DataSet costCenterValues = getCostCenterValues(stdNumber, itemMap, isMaterialGroup, false);
                if (costCenterValues == null) {
                    allocstdValueDataSets.put(costDriverkey, null);
                    continue;
                }
                // Collects cost object -> ("submaterial@auxpty" -> value), plus the material group
                // of each cost object.
                Map<Long, Map<String, BigDecimal>> costObjectValueMaps = new HashMap<>(16);
                Map<Long, Long> materialGroupMap = new HashMap<>(16);
                List<String> fieldNames = Arrays.asList(costCenterValues.getRowMeta().getFieldNames());
                for (Row row : costCenterValues) {
                    Long costobjectId = row.getLong("costobject");
                    BigDecimal value = row.getBigDecimal("value");
                    // Rows with value zero are left out, so their cost objects receive no share.
                    if (value.compareTo(BigDecimal.ZERO) == 0) {
                        //排除值为0的
                        continue;
                    }
                    Long subMaterialId = 0L;
                    // 子物料来源定额的。就是定额的物料
                    if (matQuotaTuple.item2.contains(costDriverId) || matQuotaTuple.item3.contains(costDriverId)) {
                        // For material-quota and stock drivers, the sub-material is the bill's own
                        // material; otherwise it comes from the row's submaterial column, and
                        // stays 0 when there is none.
                        subMaterialId = materialId;
                    } else {
                        // 子物料来源单据
                        if (fieldNames.contains("submaterial")) {
                            subMaterialId = row.getLong("submaterial");
                        }
                    }
                    // A later row for the same cost object and the same sub-material key replaces
                    // the earlier value instead of adding to it; the material group recorded per
                    // cost object is likewise the last row's, and 0 unless the driver is a
                    // material-group driver.
                    Map<String, BigDecimal> subMaterialValueMap;
                    if (costObjectValueMaps.get(costobjectId) == null) {
                        subMaterialValueMap = new HashMap<>(2);
                    } else {
                        subMaterialValueMap = costObjectValueMaps.get(costobjectId);
                    }
                    // 不带辅助属性时记为0
                    subMaterialValueMap.put(String.format("%s@%s", subMaterialId, isAddAuxpty ? auxptyId : "0"), value);
                    costObjectValueMaps.put(costobjectId, subMaterialValueMap);
                    // 物料组分配时取行上的物料组
                    materialGroupMap.put(costobjectId, isMaterialGroup ? row.getLong("materialgroup") : 0L);
                }
                // Only cost objects that carry a non-zero value are fetched for their attributes.
                QFilter costObjFilter = new QFilter("id", "in", costObjectValueMaps.keySet());
                // 多维度
                StringBuilder selectFields =
                        new StringBuilder("id costobject,material,biztype,isrework,producenum,auxpty,profitcenter");
                // Each allocation dimension adds a column; project is read from projectnumber
                // under the alias project, so the keys show the project number.
                for (String dim : allocDims) {
                    if ("project".equals(dim)) {
                        selectFields.append(",projectnumber project");
                    } else {
                        selectFields.append(",").append(dim);
                    }
                }
                // Reuses the map already stored for this costcenter@driver, so values from several
                // materials accumulate under one key.
                Map<String, BigDecimal> costCenterValueMaps =
                    allocstdValueDataSets.get(costDriverkey) == null ? Maps.newHashMapWithExpectedSize(16) : allocstdValueDataSets.get(costDriverkey);
                // The select order fixes the field order in getRowStringKey, so the same fields
                // always produce the same key text.
                try (
                    DataSet costObjectResult = QueryServiceHelper.queryDataSet("AcaMatAllocHelper-costobject",
                        "cad_costobject", selectFields.toString(), costObjFilter.toArray(), null)) {
                    for (Row row : costObjectResult) {
                        Long costobjectId = row.getLong("costobject");
                        // Cost objects of biztype "SO" are kept only when they are in the current
                        // period's calculation range. The range is loaded on the first such row,
                        // from that bill's periodId, and reused for the rest of the call.
                        if ("SO".equals(row.getString("biztype"))) {
                            if (currentCalcCostobjectRange == null) {
                                Long periodId = Long.valueOf(itemMap.get("periodId").toString());
                                currentCalcCostobjectRange =
                                    AcaCalcRangeHelper.getCalcCurPeriodCostobjectRange(orgId, costaccountId, periodId, null);
                            }
                            if (!currentCalcCostobjectRange.contains(costobjectId)) {
                                continue;
                            }
                        }

                        Map<String, BigDecimal> subMaterialValueMap = costObjectValueMaps.get(costobjectId);

                        // Cost objects whose values were all zero have no sub-material map and add
                        // nothing.
                        if(!CadEmptyUtils.isEmpty(subMaterialValueMap)) {
                            // Cost object 9 with material 3 and no group gives keys such as
                            // "costobject=9&&material=3&&...&&materialgroup=0&&submaterial=300@0".
                            String materialGroup = String.format("&&materialgroup=%s", materialGroupMap.get(costobjectId));
                            for (Map.Entry<String, BigDecimal> materialValue : subMaterialValueMap.entrySet()) {
                                String subMaterial = String.format("&&submaterial=%s", materialValue.getKey());
                                String key = getRowStringKey(row, costObjectResult.getRowMeta(), materialGroup, subMaterial);
                                costCenterValueMaps.put(key, materialValue.getValue());
                            }
                        }
                    }
                }
                // Stored even when nothing was added, so the key counts as loaded for later bills.
                allocstdValueDataSets.put(costDriverkey, costCenterValueMaps);
            }
        }

        // The rework setting is read once per parameter build.
        param.setReworkAllocSelf(getIsReworkAllocSelf());

        param.setProductGroupMatSet(otherPgMap);
        param.setAllocStdValueColls(allocstdValueDataSets);

        // 设置分录名称
        param.setProcessingAllocEntity("aca_matalloc");
        param.setAllocDims(allocDims);
        if (!CadEmptyUtils.isEmpty(pageParamMap)) {
            param.getPageParamMap().putAll(pageParamMap);
        }

        // The allocator falls back to user 1 when the request has no current user. The next two
        // flags come from background parameters: empty dimensions are filtered only when
        // "allocFilterEmptyDim" reads "0" (its default "1" leaves them), and zero output
        // quantities are filtered when the org's "allocFilterZeroQty" reads "1", which is the
        // default.
        Object userId = RequestContext.get().getCurrUserId();
        param.setAllocor(userId == null ? 1L : Long.parseLong(String.valueOf(userId)));
        // 设置参数是否过滤空维度
        param.setFilterEmptyDim("0".equals(CadBgParamUtils.getCadBgParamForString("allocFilterEmptyDim", "1")));
        // 设置参数是否过滤数量为0的产量
        param.setFilterQtyZero("1".equals(CadBgParamUtils.getCadBgParamForString(orgId, "allocFilterZeroQty", "1")));
        // Profit-centre mode follows the cost account of the last bill seen in the loop.
        param.setProfitCenterCostAccount(ProfitCenterHelper.isProfitCenterCostAccount(costaccountId));
        return param;
    }

    /*查询复杂公式定额是否引用了材料用量定额、期间产量、基本量
    *
    */
    private static ThreeTuple<Set<Long>, Set<Long>, Set<Long>> getCostdriverMatQuate(Set<Long> costDriverIds) {
        // For the complex drivers among the given ids, expands each formula and records which of
        // them reference the material quota driver, the stock quantity driver or the stock
        // base-quantity driver; a driver can be in several sets.
        ThreeTuple<Set<Long>, Set<Long>, Set<Long>> tuple = new ThreeTuple(Sets.newHashSet(), Sets.newHashSet(), Sets.newHashSet());
        QFilter qFilter = new QFilter("id", "in", costDriverIds);
        qFilter.and("iscomplexcd", "=", "1");

        DynamicObjectCollection costDrivers = QueryServiceHelper.query("cad_costdriver", "id,iscomplexcd,formula,number,name",
                new QFilter[] {qFilter});
        for (DynamicObject costDriver : costDrivers) {
            String formulaStr = costDriver.getString("formula");
            String completeFormula = FormulaUtil.getCompleteFormula(formulaStr, costDriver.getString("number"), costDriver.getString("name"), costDriver.getLong("id"));
            // Drivers whose expanded formula is blank are skipped and stay in none of the sets.
            if (!StringUtils.isNotBlank(completeFormula)) {
                continue;
            }
            List<Long> driverIds = FormulaUtil.getCostDriverIds(completeFormula);
            boolean dindMatQuota = driverIds.contains(MAT_QUOTA_Id);
            if (dindMatQuota) {
                tuple.item1.add(costDriver.getLong("id"));
            }
            boolean stockQuota = driverIds.contains(CostDriverIdConstant.MFT_STOCK_ACA);
            if (stockQuota) {
                tuple.item2.add(costDriver.getLong("id"));
            }

            boolean stockBaseQuota = driverIds.contains(CostDriverIdConstant.MFT_STOCK_BASEQTY_ACA);
            if (stockBaseQuota) {
                tuple.item3.add(costDriver.getLong("id"));
            }
        }

        // The stock drivers are added themselves so that a bill using one directly is treated like
        // a complex driver that references it.
        tuple.item2.add(CostDriverIdConstant.MFT_STOCK_ACA);
        tuple.item3.add(CostDriverIdConstant.MFT_STOCK_BASEQTY_ACA);

        return tuple;
    }

    /**
     * Joins "field=value" pairs with "&&" in RowMeta order and then appends the two suffixes:
     * fields costobject, material with values 9, 3 and suffix "&&materialgroup=0" give
     * "costobject=9&&material=3&&materialgroup=0".
     */
    private static String getRowStringKey(Row row, RowMeta rowmeta, String appd, String subMaterial) {
        StringBuilder sb = new StringBuilder();
        for (String fieldName : rowmeta.getFieldNames()) {
            if (sb.length() > 0) {
                sb.append("&&");
            }
            sb.append(String.format("%s=%s", fieldName, row.getString(fieldName)));
        }
        if (!StringUtils.isEmpty(appd)) {
            sb.append(appd);
        }
        if (!StringUtils.isEmpty(subMaterial)) {
            sb.append(subMaterial);
        }
        return sb.toString();
    }

    /*读取返工是否自身分配的参数
    *
    */
    public static boolean getIsReworkAllocSelf() {
        // Looks first in the inventory parameter table on the scm route: a stored "0" means false
        // and any other stored value means true.
        String fkey = "aca_reworkacself";
        String strSql = "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FKEY = '" + fkey + "'";
        try (DataSet batSizeData = DB.queryDataSet("getparam", new DBRoute("scm"), strSql)) {
            // Only the first matching row counts.
            if (batSizeData.hasNext()) {
                Row row = batSizeData.next();
                String value = row.get("FVALUE").toString();
                if ("0".equals(value)) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        // 如果在已有的参数中没有找到，查找新增的背景参数
        return "1".equals(CadBgParamUtils.getCadBgParamForString(fkey, "1"));
    }

    /* 是否物料组分配类型定额
    *
    */
    private static boolean isMaterialGroupCostDriver(Long costDriverId) {
        // 根据id查询定额
        QFilter idFilter = new QFilter("id", "=", costDriverId);
        // True only for complex drivers whose stored formula references at least one driver of
        // allocclass MATERIALGROUP; a simple driver returns false even if its own class is
        // MATERIALGROUP.
        DynamicObject costDriver =
            QueryServiceHelper.queryOne("cad_costdriver", "id,iscomplexcd,formula", idFilter.toArray());
        // 如果是复杂公式定额
        if (costDriver.getBoolean("iscomplexcd")) {
            String formulaStr = costDriver.getString("formula");
            // A blank formula gives false without a second query.
            if (!StringUtils.isNotBlank(formulaStr)) {
                // 公式是空，直接返回
                return false;
            }
            List<Long> costDriverIds = FormulaUtil.getCostDriverIds(formulaStr);
            QFilter qFilter = new QFilter("id", "in", costDriverIds);
            qFilter.and("allocclass", "=", "MATERIALGROUP");
            // 如果公式中有一个是物料组分配类型，就算成物料组分配定额
            return QueryServiceHelper.exists("cad_costdriver", qFilter.toArray());
        }
        return false;
    }

    /* 获取分配标准的数据
    *
    */
    private static DataSet getCostCenterValues(String stdNumber, Map<String, Object> itemMap,
        boolean isMaterialGroup, boolean isComplex) {
        // 标准数据
        DataSet costCenterValues = null;
        // 根据编码，来查询基础数据。
        switch (stdNumber) {
            // Dispatches on the system driver number. Each collector returns summed rows of org,
            // costcenter, costobject and material with a value, or null when it finds no source.
            // Numbers not listed fall through to the custom-driver path, and isComplex is passed
            // on only to the manufacturing-stock collector.
            case "CD_ACA000001_sys":
                // 自制的
                costCenterValues = getCompeteBillDataBy(itemMap, false);
                break;
            // 连接点A区
            case "CD_ACA000025_sys":
                // Completed output restricted to product type "A"; the next case uses "B".
                costCenterValues = getJoinSideCompeteBillDataBy(itemMap, "A");
                break;
            // 连接点B区
            case "CD_ACA000026_sys":
                costCenterValues = getJoinSideCompeteBillDataBy(itemMap, "B");
                break;
            // 委外的
            case "CD_ACA000007_sys":
                // Same completed output, but for outsourced cost objects only.
                costCenterValues = getCompeteBillDataBy(itemMap, true);
                break;
            // 计划数量
            case "CD_ACA000002_sys":
                // Planned quantity of orders whose bizdate falls inside the period.
                costCenterValues = getPlanBillDataBy(itemMap, "qty");
                break;
            // 在制数量
            case "CD_ACA000003_sys":
                // In-process quantity of all orders dated up to the period end, not only those in
                // the period.
                costCenterValues = getPlanBillDataBy(itemMap, "wipqty");
                break;
            // 机器类资源工时
            case "CD_ACA000004_sys":
                // Machine-type resource classes; when no audited resource has any of them, the
                // case breaks with a null result.
                Set<String> resTypeSet = new HashSet<>(16);
                resTypeSet.add("mpdm_equipment");
                resTypeSet.add("mpdm_toolsresource");
                resTypeSet.add("mpdm_toolequip");
                resTypeSet.add("mpdm_mould");
                Set<Long> resourceIds = getResourceFromType(resTypeSet);
                if (resourceIds.isEmpty()) {
                    break;
                }
                // An empty outsourcing flag means no outsourcing filter on the resource-use bills.
                costCenterValues = getResourceBillQtyBy(itemMap, resourceIds, "facthour", "");
                break;

            // 人工资源工时
            case "CD_ACA000005_sys":
                resTypeSet = new HashSet<>(16);
                resTypeSet.add("mpdm_manuperson");
                resourceIds = getResourceFromType(resTypeSet);
                if (resourceIds.isEmpty()) {
                    break;
                }
                // "0" keeps only in-house cost objects; the outsourced variants below pass "1".
                costCenterValues = getResourceBillQtyBy(itemMap, resourceIds, "facthour", "0");
                break;
            // 人工资源工时（委外）
            case "CD_ACA000008_sys":
                resTypeSet = new HashSet<>(16);
                resTypeSet.add("mpdm_manuperson");
                resourceIds = getResourceFromType(resTypeSet);
                if (resourceIds.isEmpty()) {
                    break;
                }
                costCenterValues = getResourceBillQtyBy(itemMap, resourceIds, "facthour", "1");
                break;
            // 人工+机器资源工时
            case "CD_ACA000010_sys":
                resTypeSet = new HashSet<>(16);
                resTypeSet.add("mpdm_manuperson");
                resTypeSet.add("mpdm_equipment");
                resTypeSet.add("mpdm_toolsresource");
                resTypeSet.add("mpdm_toolequip");
                resTypeSet.add("mpdm_mould");
                resourceIds = getResourceFromType(resTypeSet);
                if (resourceIds.isEmpty()) {
                    break;
                }
                costCenterValues = getResourceBillQtyBy(itemMap, resourceIds, "facthour", "0");
                break;
            // 人工+机器资源工时（委外）
            case "CD_ACA000011_sys":
                resTypeSet = new HashSet<>(16);
                resTypeSet.add("mpdm_manuperson");
                resTypeSet.add("mpdm_equipment");
                resTypeSet.add("mpdm_toolsresource");
                resTypeSet.add("mpdm_toolequip");
                resTypeSet.add("mpdm_mould");
                resourceIds = getResourceFromType(resTypeSet);
                if (resourceIds.isEmpty()) {
                    break;
                }
                costCenterValues = getResourceBillQtyBy(itemMap, resourceIds, "facthour", "1");
                break;
            case "CD_ACA000012_sys":
                // Completed output of rework main products.
                costCenterValues = getIsreworkCompeteBillDataBy(itemMap);
                break;
            case "CD_ACA000013_sys":
                // Auxiliary quantities taken from the inventory bills that the completion entries
                // came from, for in-house work.
                costCenterValues = getAssistFinishCompeteBillDataBy(itemMap);
                break;
            case "CD_ACA000014_sys":
                // Same auxiliary quantities for outsourced completions, from outsourced completion
                // receipts.
                costCenterValues = getOutAssistFinishCompeteBillDataBy(itemMap);
                break;
            case "CD_ACA000015_sys":
                // Same auxiliary quantities, restricted to rework cost objects.
                costCenterValues = getReWorkAssistFinishCompeteBillDataBy(itemMap);
                break;
            // 期末在制
            case "CD_ACA000016_sys":
                // Ending work-in-process quantities from the WIP check service.
                costCenterValues = getEndInProduceQtyOnCostObject(itemMap);
                break;
            // 约当产量
            case "CD_ACA000017_sys":
                // Equivalent units, with org-level values spread to cost objects that lack their
                // own.
                costCenterValues = getEquivalentOnCostObject(itemMap);
                break;
            case "CD_ACA000019_sys":
                // Component quantities of the bill's material from manufacturing stock bills.
                costCenterValues = getMftStockOnCostObject(itemMap, isComplex);
                break;
            // 基本数量
            case "CD_ACA000027_sys":
                // Component quantity per unit of order base quantity.
                costCenterValues = getMftStockBaseQtyDs(itemMap);
                break;
            // 自定义定额
            default:
                // Non-system drivers: complex formula, work activity, linked resource or custom
                // values.
                costCenterValues = getAllocDataByDiyCostDrive(itemMap, isMaterialGroup);
        }

        // 获取联副产品的系数
        DataSet joinAndSecOnCostObject = getJoinAndSecOnCostObject(itemMap);
        if (joinAndSecOnCostObject != null) {
            // Summed per org, costcenter, costobject and material; in these rows the org column
            // carries the driver id, as getJoinAndSecOnCostObject selects it.
            joinAndSecOnCostObject =
                joinAndSecOnCostObject.groupBy(new String[] {"org", "costcenter", "costobject", "material"}).sum("value")
                    .finish();
            // 和标准独立算，最后合并结果
            costCenterValues = union(costCenterValues, joinAndSecOnCostObject);
        }
        return costCenterValues;
    }



    /**
     * 获取联产品、副产品及主产品的完工产量数据
     */
    public static DataSet getJoinAndSecOnCostObject(Map<String, Object> allocMap) {
        // Stays null unless the driver's source driver is FINISH_INPUT_ACA, in which case main,
        // joint and by-product completions are assembled according to the driver's flags.
        DataSet finalFinishInput = null;

        //获取来源为完工产量的成本动因
        QFilter qFilter = new QFilter("id", "=", (Long) allocMap.get("costdriver"));
        qFilter.and("srccostdriver", "=", CommonConstant.FINISH_INPUT_ACA);
        // The id filter limits costDriverInfo to at most this one driver.
        try (DataSet costDriverInfo = QueryServiceHelper.queryDataSet("getCostDriverInfo",
                "cad_costdriver", "id,isjoin,isweight,issecond,srccostdriver", qFilter.toArray(), null)) {
            // With no matching driver nothing is queried, and null is returned.
            if (!costDriverInfo.isEmpty()) {
                //获取完工入库
                QFilter filter = QFilter.of("billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?",
                        allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"), allocMap.get("enddate"));
                filter.and(new QFilter("appnum", "=", "aca"));
                filter.and("entryentity.costobject.isoutsource", "=", Boolean.FALSE);
                // ACA 参数，追加成本科目 参数
                andCostaccountFilter(filter, (Long) allocMap.get("costaccount"), "cad_factnedoutputbill");
                DataSet allFinishInput = QueryServiceHelper.queryDataSet("getFactOutBill",
                        "cad_factnedoutputbill",
                        "id,billno,org,manuorg,costcenter,completeqty value,entryentity.costobject joincostobject," +
                                "entryentity.costobject.material joinmaterial," +
                                "entryentity.costobject.weight weight,entryentity.costobject.producttype producttype," +
                                "entryentity.costobject.productgroup productgroup," +
                                "entryentity.costobject.srcbillnumber srcbillnumber,entryentity.costobject.auxpty auxpty",
                        filter.toArray(), null);


                //获取产品组对应的主产品
                DataSet groupDs = allFinishInput.copy().select("productgroup").distinct();
                Set<Long> groupIds = new HashSet<>(128);
                groupDs.forEach(s -> {
                    groupIds.add(s.getLong("productgroup"));
                });
                //移除productgroup为0的
                groupIds.remove(0L);
                // Main products (type "C") of those groups under this cost account, used to credit
                // joint and by-products to their main product.
                QFilter mainQFilter = new QFilter("productgroup", "in", groupIds);
                mainQFilter.and("producttype", "=", "C");
                mainQFilter.and("isoutsource", "=", Boolean.FALSE);
                // ACA 参数，追加成本科目 参数
                mainQFilter.and("costaccount", "in", (Long) allocMap.get("costaccount"));
                DataSet mainCostObjectDs = QueryServiceHelper.queryDataSet("getMainCostObject",
                        "cad_costobject", "id,costcenter,material,productgroup,weight,srcbillnumber", mainQFilter.toArray(), null);

                //主产品的数据，先赋值给他们对应的成本对象和物料
                DataSet mainFinishInput = allFinishInput.filter("producttype == 'C'").addField("joincostobject",
                        "costobject").addField("joinmaterial", "material");
                // The inner join on costcenter, srcbillnumber and productgroup replaces costobject
                // and material with the main product's and adds its weight; completions without a
                // matching main product drop out.
                allFinishInput = allFinishInput.join(mainCostObjectDs, JoinType.INNER)
                        .on("costcenter", "costcenter")
                        .on("srcbillnumber", "srcbillnumber")
                        .on("productgroup", "productgroup")
                        .select(allFinishInput.getRowMeta()
                                .getFieldNames(),
                                new String[]{"id as costobject", "material", "weight as mainweight"}).finish();

                //联产品的数据
                DataSet joinFinishInput = allFinishInput.filter("producttype == 'A'");
                // allocweight is the main weight divided by the joint product weight; main weight
                // 2, joint weight 4 and 10 completed give 0.5 and an allocvalue of 5.
                joinFinishInput = joinFinishInput.addField("mainweight / weight", "allocweight");
                joinFinishInput = joinFinishInput.addField("allocweight * value", "allocvalue");

                //副产品的数据
                DataSet secFinishInput = allFinishInput.filter("producttype == 'B'");

                // Loops over the single matching driver row and adds the product kinds its flags
                // select.
                for (Row row : costDriverInfo) {
                    //来源动因为完工产量时，按动因设置组装各类产品的数据
                    long srcCostDriver = row.getLong("srccostdriver");
                    long costDriverId = row.getLong("id");
                    if (CommonConstant.FINISH_INPUT_ACA.longValue() == srcCostDriver) {
                        boolean isJoin = row.getBoolean("isjoin");
                        boolean isWeight = row.getBoolean("isweight");
                        boolean isSecond = row.getBoolean("issecond");

                        // The driver id literal is selected under the column name org, so
                        // downstream grouping by org groups by driver id.
                        if (isSecond) {
                            DataSet tempDs = secFinishInput.select(costDriverId + " org," +
                                    "costcenter,costobject,material,value");
                            finalFinishInput = finalFinishInput == null ? tempDs : finalFinishInput.union(tempDs);
                        }
                        if (isJoin) {
                            DataSet tempDs;
                            // With isweight, joint products contribute the weighted allocvalue;
                            // without it, their raw completed quantity.
                            if (isWeight) {
                                tempDs = joinFinishInput.select(costDriverId + " org,costcenter,costobject," +
                                        "material,allocvalue as value");
                            } else {
                                tempDs = joinFinishInput.select(costDriverId + " org,costcenter,costobject," +
                                        "material,value");
                            }
                            finalFinishInput = finalFinishInput == null ? tempDs : finalFinishInput.union(tempDs);
                        }
                        // Main product rows are added whenever the driver matches, whatever its
                        // flags.
                        if (mainFinishInput != null) {
                            mainFinishInput = mainFinishInput.select(costDriverId + " org,costcenter,costobject," +
                                    "material,value");
                            // unionDs keeps duplicate rows, unlike union, which drops them.
                            finalFinishInput = unionDs(finalFinishInput, mainFinishInput);
                        }
                    }

                }
            }

        }
        return finalFinishInput;
    }

    /**
     * 合并数据，两者有其中一个为空那么直接返回另一个
     */
    private static DataSet unionDs(DataSet dataSet1, DataSet dataSet2) {
        // Returns the other set when one is null and both sets unchanged when neither is; no
        // distinct step, so repeated rows stay.
        if (dataSet1 == null) {
            return dataSet2;
        } else if (dataSet2 == null) {
            return dataSet1;
        } else {
            DataSet result = dataSet1.union(dataSet2);
            return result;
        }
    }

    /**
     * 验证成本动因是否为制造库存动因，或其复杂成本动因公式中是否包含制造库存动因
     */
    private static boolean isContainMtfStockDriver(Long costDriverId) {
        // True directly for the SCA and ACA stock driver ids; otherwise a complex driver's
        // expanded formula is searched as text for either id's digits.
        if (costDriverId.equals(CostDriverIdConstant.MFT_STOCK_SCA)
                || costDriverId.equals(CostDriverIdConstant.MFT_STOCK_ACA)) {
            return true;
        }
        QFilter qFilter = new QFilter("id", "=", costDriverId);
        qFilter.and("iscomplexcd", "=", Boolean.TRUE);
        try (DataSet costCenterComplexDriverDs = QueryServiceHelper.queryDataSet("getcostdriver",
                "cad_costdriver", "id,formula,number,name,costtype", qFilter.toArray(), null);) {
            for (Row row : costCenterComplexDriverDs) {
                String formula = row.getString("formula");
                String currentNumber = row.getString("number");
                String currentName = row.getString("name");
                long complexDriverId = row.getLong("id");
                try {
                    formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, complexDriverId);
                } catch (KDBizException e) {
                    // Expansion errors are logged with the raw formula and rethrown, so the caller
                    // fails.
                    logger.error("getCompleteFormula error, formula is:{}", formula);
                    throw e;
                }

                if (formula.contains(String.valueOf(CostDriverIdConstant.MFT_STOCK_SCA)) ||
                        formula.contains(String.valueOf(CostDriverIdConstant.MFT_STOCK_ACA))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 查询材料分配数据，组装分配参数及组织物料映射
     */
    private static Tuple<Map<Long, Map<Long, Set<String>>>, Map<Long, Map<Long, Long[]>>>
        getCollData(Set<Long> allocIds,
                    Map<Long, Map<String, Object>> allocMap,
                    Set<Long> productGroups,
                    AllocReport report) {

        // No ids gives null, and the batch wrapParam then leaves both maps null.
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(allocIds)) {
            return null;
        }
        final String algoKey = "kd.macc.aca.algox.alloc.AcaMatAllocHelper.getCollData";
        QFilter allocFilter = new QFilter("id", "in", allocIds);

        // One row per allocation bill, with the driver number joined in as stdnumber.
        try (DataSet allocDataSet = QueryServiceHelper.queryDataSet(algoKey + "1", "aca_matalloc",
                  "id,org,manuorg,material,matversion,auxpty,material.group materialgroup," +
                        "period.id periodId," +
                        "period.begindate begindate," +
                        "period.enddate enddate," +
                        "costcenter,costobject,costdriver,costdriver.number stdnumber," +
                        "allocdim,productgroup,productnum,costaccount",
                  new QFilter[]{allocFilter},
                  null)) {
            Iterator<Row> it = allocDataSet.iterator();
            Map<Long, Map<Long, Set<String>>> dataMap = new HashMap<>();
            Map<Long, Set<Long>> orgMaterialMap = new HashMap<>(10);
            while ( it.hasNext() ) {
                Row row = it.next();
                //初始算法报告数据
                if (report != null && CadEmptyUtils.isEmpty(report.getOrgId())) {
                    report.setOrgId(row.getLong("org"));
                    report.setCostaccountId(row.getLong("costaccount"));
                    report.setPeriodId(row.getLong("periodId"));
                    report.setCurrencyId(CurrencyHelper.getCurrency(report.getCostaccountId()));
                }

                Long orgId = row.getLong("org");
                Long manuorg = row.getLong("manuorg");
                Long material = row.getLong("material");
                Long matversion = row.getLong("matversion");
                Long auxpty = row.getLong("auxpty");
                Long costdriverId = row.getLong("costdriver");
                Long id = row.getLong("id");
                // Field map for the bill; the keys written here are the ones the collectors and
                // wrapParam read.
                Map<String, Object> itemMap = allocMap.computeIfAbsent(row.getLong("id"),
                                                                       s -> new HashMap<>());
                itemMap.put("id", id);
                itemMap.put("org", orgId);
                itemMap.put("manuorg", manuorg);
                itemMap.put("costcenter", row.getLong("costcenter"));
                itemMap.put("begindate", row.getDate("begindate"));
                itemMap.put("enddate", row.getDate("enddate"));
                itemMap.put("periodId", row.getLong("periodId"));
                itemMap.put("stdnumber", row.getString("stdnumber"));
                itemMap.put("costdriver", costdriverId);
                itemMap.put("allocdim", row.getString("allocdim"));
                itemMap.put("material", material);
                itemMap.put("matversion", matversion);
                itemMap.put("auxpty", auxpty);
                itemMap.put("materialgroup", row.getLong("materialgroup"));
                itemMap.put("productnum", row.getString("productnum"));
                Long productGroup = row.getLong("productgroup");
                itemMap.put("productgroup", productGroup);

                // Out-parameter: non-empty product groups are collected for one member query
                // afterwards.
                if (!CadEmptyUtils.isEmpty(productGroup)) {
                    productGroups.add(productGroup);
                }
                itemMap.put("costaccount", row.getLong("costaccount"));

                // bill id -> driver id -> empty set; the processor receives the shape with no
                // strings added here.
                dataMap.computeIfAbsent(id, s -> new HashMap<>()).computeIfAbsent(costdriverId,
                        s -> new HashSet<>());
                // Materials grouped by org, so the sub-element service is called once per org.
                orgMaterialMap.computeIfAbsent(orgId, t -> new HashSet<>(10)).add(material);
            }
            Map<Long, Map<Long, Long[]>> orgMaterialSubementMap = new HashMap<>(10);
            Date createTime = new Date();

            // One service call per org gives org -> (material -> [element, sub-element]).
            for (Map.Entry<Long, Set<Long>> entry : orgMaterialMap.entrySet()) {
                orgMaterialSubementMap.put(entry.getKey(),
                        getStringPairMap(entry.getValue(), createTime, entry.getKey()));
            }

            return new Tuple<>(dataMap, orgMaterialSubementMap);
        }
    }

    /**
     * 采集计划产量
     */
    private static DataSet getPlanBillDataBy(Map<String, Object> allocMap, String qtyFields) {
        // Planned-output rows; the value column is the field passed in ("qty" or "wipqty").
        String selectFields =
            "id,accountorg org,costcenter,costobject,costobject.material material," +
                qtyFields + " value";
        QFilter filter =
            QFilter.of("billstatus = 'C' and accountorg = ? and costcenter = ? ",
                allocMap.get("org"), allocMap.get("costcenter"));
        // ACA 参数，追加成本科目 参数
        andCostaccountFilter(filter, (Long) allocMap.get("costaccount"), "cad_plannedoutputbill");

        // "qty" limits orders to bizdate inside the period; any other field takes every order
        // dated up to the period end.
        if ("qty".equals(qtyFields)) {
            filter.and(QFilter.of("bizdate >= ? and bizdate <= ?",
                allocMap.get("begindate"), allocMap.get("enddate")));
        } else {
            filter.and(QFilter.of("bizdate <= ?", allocMap.get("enddate")));
        }
        // Only cost objects in status "A" and of main product type "C".
        filter.and(new QFilter("costobject.bizstatus", "=", "A"));
        filter.and("costobject.producttype", "=", Character.valueOf('C'));
        filter.and(new QFilter("appnum", "=", "aca"));

        return queryStdValDataBy("cad_plannedoutputbill", selectFields, filter, allocMap);
    }

    /**
     * 采集主产品完工入库产量
     */
    private static DataSet getCompeteBillDataBy(Map<String, Object> allocMap, boolean isOutSource) {
        // Completed output from completion bills inside the period, main products only, split by
        // the outsourcing flag given.
        String selectFields =
            "id,org,costcenter,entryentity.costobject costobject,material,entryentity.qty value";
        QFilter filter =
            QFilter.of("billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?",
                allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"),
                allocMap.get("enddate"));
        // ACA 参数，追加成本科目 参数
        andCostaccountFilter(filter, (Long) allocMap.get("costaccount"), "cad_factnedoutputbill");
        filter.and(new QFilter("entryentity.costobject.bizstatus", "=", "A"));
        filter.and("entryentity.costobject.producttype", "=", Character.valueOf('C'));
        filter.and(new QFilter("appnum", "=", "aca"));
        filter.and("entryentity.costobject.isoutsource", "=", isOutSource);
        return queryStdValDataBy("cad_factnedoutputbill", selectFields, filter, allocMap);
    }

    /**
     * 按产品类型采集完工入库产量
     */
    private static DataSet getJoinSideCompeteBillDataBy(Map<String, Object> allocMap, String productType) {
        // Like getCompeteBillDataBy, but the product type is the given one and only in-house cost
        // objects count.
        String selectFields =
                "id,org,costcenter,entryentity.costobject costobject,material,entryentity.qty value";
        QFilter filter =
                QFilter.of("billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?",
                        allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"),
                        allocMap.get("enddate"));
        // ACA 参数，追加成本科目 参数
        andCostaccountFilter(filter, (Long) allocMap.get("costaccount"), "cad_factnedoutputbill");
        filter.and(new QFilter("entryentity.costobject.bizstatus", "=", "A"));
        filter.and("entryentity.costobject.producttype", "=", productType);
        filter.and(new QFilter("appnum", "=", "aca"));
        filter.and("entryentity.costobject.isoutsource", "=", false);
        return queryStdValDataBy("cad_factnedoutputbill", selectFields, filter, allocMap);
    }

    /**
     * 追加成本科目 参数
     */
    private static void andCostaccountFilter(QFilter filter, Long costaccountId, String entity) {
        // Adds the cost-account condition in place; rows with account 0 also match.
        filter.and(getCostaccountFilter(costaccountId, entity));
    }

    /**
     * 成本科目 过滤器
     */
    private static QFilter getCostaccountFilter(Long costaccountId, String entity) {
        // Completion bills keep the account in collcostaccount; the other entities use
        // costaccount.
        String field = "costaccount";
        if ("cad_factnedoutputbill".equals(entity)) {
            field = "collcostaccount";
        }
        return new QFilter(field, "in", new Long[] {costaccountId,0L});
    }

    /**
     * 获取重工入库数量
     */
    private static DataSet getIsreworkCompeteBillDataBy(Map<String, Object> allocMap) {
        // Completed output of rework main products inside the period.
        String selectFields =
            "id,org,costcenter,entryentity.costobject costobject,material,entryentity.qty value";
        QFilter filter =
            QFilter.of("billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?",
                allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"),
                allocMap.get("enddate"));
        // ACA 参数，追加成本科目 参数
        andCostaccountFilter(filter, (Long) allocMap.get("costaccount"), "cad_factnedoutputbill");
        filter.and(new QFilter("entryentity.costobject.bizstatus", "=", "A"));
        filter.and(new QFilter("entryentity.costobject.producttype", "=",
            Character.valueOf('C')));
        filter.and(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
        filter.and(new QFilter("appnum", "=", "aca"));
        return queryStdValDataBy("cad_factnedoutputbill", selectFields, filter, allocMap);
    }

    /**
     * 获取完工入库对应源单的辅助数量
     */
    private static DataSet getAssistFinishCompeteBillDataBy(Map<String, Object> allocMap) {
        // Completed main products of in-house work, keeping the source entry id so their auxiliary
        // quantities can be fetched.
        String selectFields =
            "id,org,costcenter,entryentity.costobject costobject,material,entryentity.qty," +
                "sourcebillentry";
        QFilter filter =
            QFilter.of("billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?",
                allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"),
                allocMap.get("enddate"));
        filter.and(new QFilter("entryentity.costobject.bizstatus", "=", "A"));
        // ACA 参数，追加成本科目 参数
        andCostaccountFilter(filter, (Long) allocMap.get("costaccount"), "cad_factnedoutputbill");
        filter.and(new QFilter("entryentity.costobject.producttype", "=",
            Character.valueOf('C')));
        filter.and("entryentity.costobject.isoutsource", "=", Boolean.FALSE);
        filter.and(new QFilter("appnum", "=", "aca"));
        DataSet finishInput =
            QueryServiceHelper.queryDataSet(AcaMatAllocHelper.class.getSimpleName()
                    + ".queryStdValDataBy",
                "cad_factnedoutputbill", selectFields, new QFilter[] {filter}, null);

        Set<Long> finishBillEntryIds = new HashSet<>(16);
        // Iterates a copy, so finishInput can still be joined below.
        for (Row row : finishInput.copy()) {
            finishBillEntryIds.add(row.getLong("sourcebillentry"));
        }
        {
            // 查询生产入库单
            DataSet finiBillData = QueryServiceHelper.queryDataSet("ll",
                "im_mdc_mftmanuinbill", "billentry.id entryId,billentry.qtyunit2nd value",
                new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
            // 查询产成品入库单
            DataSet prodBillData = QueryServiceHelper.queryDataSet("ll",
                "im_productinbill", "billentry.id entryId,billentry.qtyunit2nd value",
                new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
            // Manufacturing receipts and product receipts are combined, because a completion entry
            // may come from either.
            DataSet srcBillData = finiBillData.union(prodBillData);

            // 连接
            DataSet joinData = finishInput.join(srcBillData, JoinType.INNER)
                .on("sourcebillentry", "entryId")
                .select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"})
                .finish();

            // The value is the sum of the source bills' auxiliary quantity, not the completed qty;
            // completions whose source entry is in neither bill drop out at the inner join.
            joinData = joinData.groupBy(new String[] {"org", "costcenter", "costobject", "material"})
                .sum("value").finish();
            return joinData;
        }
    }

	/**
	 * Outsourced counterpart of the auxiliary-quantity collector: the source entries are read from
	 * outsourced completion receipts only.
	 */
	private static DataSet getOutAssistFinishCompeteBillDataBy(Map<String, Object> allocMap) {
		String selectFields = "id,org,costcenter,entryentity.costobject costobject,material,"
				+ "entryentity.qty,sourcebillentry";
		QFilter filter = QFilter.of("billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?", new Object[] {
				allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"), allocMap.get("enddate")});
		filter.and(new QFilter("entryentity.costobject.bizstatus", "=", "A"));
		andCostaccountFilter(filter, (Long)allocMap.get("costaccount"), "cad_factnedoutputbill");
		filter.and(new QFilter("entryentity.costobject.producttype", "=", 'C'));
		filter.and("entryentity.costobject.isoutsource", "=", true);
		filter.and(new QFilter("appnum", "=", "aca"));
		DataSet finishInput = QueryServiceHelper.queryDataSet("AcaMatAllocHelper.queryStdValDataBy", "cad_factnedoutputbill",
				selectFields, new QFilter[] { filter }, null);
		Set<Long> finishBillEntryIds = new HashSet<>(16);
		for (Row row : finishInput.copy()) {
			finishBillEntryIds.add(row.getLong("sourcebillentry"));
		}
		DataSet finiBillData = QueryServiceHelper.queryDataSet("ll", "im_mdc_omcmplinbill",
				"billentry.id entryId,billentry.qtyunit2nd value",
				new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
		DataSet joinData = finishInput
				.join(finiBillData, JoinType.INNER)
				.on("sourcebillentry", "entryId")
				.select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"})
				.finish();
		joinData = joinData.groupBy(new String[] {"org","costcenter","costobject","material"})
				.sum("value").finish();
		return joinData;
	}
	
	/**
	 * Rework counterpart of the auxiliary-quantity collector, reading both receipt kinds like the
	 * in-house version.
	 */
	private static DataSet getReWorkAssistFinishCompeteBillDataBy(Map<String, Object> allocMap) {
		String selectFields = "id,org,costcenter,entryentity.costobject costobject,material,"
				+ "entryentity.qty,sourcebillentry";
		QFilter filter = QFilter.of("billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?", new Object[] {
				allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"), allocMap.get("enddate")});
		filter.and(new QFilter("entryentity.costobject.bizstatus", "=", "A"));
		andCostaccountFilter(filter, (Long)allocMap.get("costaccount"), "cad_factnedoutputbill");
		filter.and(new QFilter("entryentity.costobject.producttype", "=", 'C'));
		filter.and(new QFilter("entryentity.costobject.isrework", "=", true));
		filter.and(new QFilter("appnum", "=", "aca"));
		DataSet finishInput = QueryServiceHelper.queryDataSet("AcaMatAllocHelper.queryStdValDataBy", "cad_factnedoutputbill",
				selectFields, new QFilter[] { filter }, null);
		Set<Long> finishBillEntryIds = new HashSet<>(16);
		for (Row row : finishInput.copy()) {
			finishBillEntryIds.add(row.getLong("sourcebillentry"));
		}
		DataSet finiBillData = QueryServiceHelper.queryDataSet("ll", "im_mdc_mftmanuinbill",
				"billentry.id entryId,billentry.qtyunit2nd value",
				new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
		DataSet prodBillData = QueryServiceHelper.queryDataSet("ll", "im_productinbill",
				"billentry.id entryId,billentry.qtyunit2nd value",
				new QFilter("billentry.id", "in", finishBillEntryIds).toArray(), null);
		DataSet srcBillData = finiBillData.union(prodBillData);
		DataSet joinData = finishInput
				.join(srcBillData, JoinType.INNER)
				.on("sourcebillentry", "entryId")
				.select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"})
				.finish();
		joinData = joinData.groupBy(new String[] {"org","costcenter","costobject","material"})
				.sum("value").finish();
		return joinData;
	}
	
	/**
	 * Ending work in process per org, manuorg, cost center, cost object and material from the WIP
	 * check service, renamed value, with a fixed driver id literal column added.
	 */
	private static DataSet getEndInProduceQtyOnCostObject(Map<String, Object> allocMap) {
        WipCostCheckService wcService = new WipCostCheckService();
        DataSet endOnProduct = wcService.loadWipCostCheckDataSet((Long)allocMap.get("org"),0L,(Long)allocMap.get("costaccount"),
    			Sets.newHashSet(Long.parseLong(String.valueOf(allocMap.get("costcenter")))),
    			(Long)allocMap.get("periodId"));
		endOnProduct = endOnProduct
				.groupBy(new String[] {"org", "manuorg", "costcenter", "costobject", "material"})
				.sum("endproducting").finish();
		return endOnProduct.select("844090490004888586L as costdriver,org,manuorg,costcenter,costobject,material,"
				+ "endproducting value");
	}

	/**
	 * Finds the cost objects and their production-order entries (probill) for the stock drivers,
	 * and sorts the entries into the three out-sets: sotype "PPB" goes to propBillIds, outsourced
	 * to omBillIds, the rest to pomBillIds. The org's "mftStockCbRange" picks between two ways of
	 * finding the cost objects.
	 */
	private static DataSet getMftStockFactCostobjectDs(Map<String, Object> allocMap, Set<Long> pomBillIds,
			Set<Long> omBillIds, Set<Long> propBillIds) {
		Long orgId = (Long) allocMap.get("org");
		Long costaccountId = (Long) allocMap.get("costaccount");
		String mftStockCbRange  = CadBgParamUtils.getCadBgParamForString(orgId, "mftStockCbRange","0");
		Long periodId = (Long) allocMap.get("periodId");
		DynamicObject period = 
				 BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "begindate,enddate");
		// Without a period nothing can be dated, so null is returned and the callers return null
		// too.
		if(period == null) {
			return null;
		}
		DataSet mftStockBillInfo = null;
		DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(periodId);
		// Mode "1": cost objects with a positive ending quantity in the previous period's final
		// calculation result, plus this period's planned and completed main products.
		if("1".equals(mftStockCbRange)) {
			QFilter filter = new QFilter("org","=", orgId);
			filter.and("costaccount","=",costaccountId);
			// Period 0 is used when there is no previous period, so that query finds no results.
			filter.and("period","=",prePeriod == null?0:prePeriod.getLong("id"));
			filter.and("entryentity.type","=","finalResult");
			filter.and("entryentity.relaproducttype","=","C");
			DataSet calcresultDs = QueryServiceHelper.queryDataSet("getProBillInfo", "aca_calcresult",
					"entryentity.relacostobject costobject,entryentity.pdendqty pdendqty,entryentity.endadjqty endadjqty",
					filter.toArray(), null);
			// The sum of pdendqty and endadjqty must be positive; 3 and -3 give 0 and the cost
			// object drops out.
			calcresultDs = calcresultDs.filter("pdendqty+endadjqty>0").select("costobject");
			
			filter = new QFilter("bizdate",">=",period.getDate("begindate"));
			filter.and("bizdate","<=",period.getDate("enddate"));
			filter.and("billstatus","=","C");
			filter.and(GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, "cad_plannedoutputbill"));
			filter.and("costobject.producttype","=","C");
			DataSet planDs = QueryServiceHelper.queryDataSet("mftstock_plan", "cad_plannedoutputbill",
					"costobject", filter.toArray(), null);
			
			filter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId,"cad_factnedoutputbill");
			filter.and("billstatus","=","C");
			filter.and("entryentity.costobject.producttype","=",'C');
			filter.and("appnum","=","aca");
			filter.and("bookdate",">=",period.getDate("begindate"));
			filter.and("bookdate","<=",period.getDate("enddate"));
			DataSet factDs = QueryServiceHelper.queryDataSet("mftstock_fact", "cad_factnedoutputbill", "entryentity.costobject costobject",
					filter.toArray(), null);
			// The three sources are combined before the ids are collected.
			calcresultDs = calcresultDs.union(planDs,factDs);
			Set<Long> costobjectIds = ActCalcHelper.getLongIdSetFromDs(calcresultDs, "costobject",false);
			
			DataSet cbResultDs = QueryServiceHelper.queryDataSet("getProBillInfo", "cad_costobject",
					"org,id costobject,probill,material,isoutsource,sotype",
					new QFilter("id","in",costobjectIds).toArray(), null);
			// Iterates a copy, so the dataset can still be returned below.
			cbResultDs.copy().forEach(s ->{
				if("PPB".equals(s.getString("sotype"))) {
					propBillIds.add(s.getLong("probill"));
				}else if(s.getBoolean("isoutsource")) {
					omBillIds.add(s.getLong("probill"));
				}else {
					pomBillIds.add(s.getLong("probill"));
				} 
			});
			// The cost center column is added as the bill's cost center, or 0 when absent, because
			// calculation results carry none.
			return cbResultDs
					.addField(allocMap.get("costcenter") == null?"0":allocMap.get("costcenter").toString(), "costcenter");
		}
		// Default mode: cost objects of this org, cost center and cost account from audited aca
		// completion bills inside the period.
		List<QFilter> filters = new ArrayList<>();
		QFilter orgFilter = new QFilter("org", "=", orgId);
		orgFilter.and("costcenter", "=", allocMap.get("costcenter"));
		orgFilter.and(getCostaccountFilter(costaccountId, "cad_factnedoutputbill"));
		QFilter baseFilter = new QFilter("billstatus", "=", "C");
		baseFilter.and("appnum", "=", "aca");
		QFilter bookDateFilter = new QFilter("bookdate", ">=", period.getDate("begindate"));
		bookDateFilter.and("bookdate", "<=", period.getDate("enddate"));
		filters.add(orgFilter);
		filters.add(bookDateFilter);
		filters.add(baseFilter);
		mftStockBillInfo = QueryServiceHelper.queryDataSet("getProBillInfo", "cad_factnedoutputbill",
				"org,costcenter,entryentity.costobject costobject,entryentity.costobject.material material,"
				+ "entryentity.costobject.probill as probill,entryentity.costobject.mainproobj mainproobj,"
				+ "entryentity.costobject.isoutsource as isoutsource,entryentity.costobject.sotype sotype",
				filters.toArray(new QFilter[0]), null).distinct();
		Set<Long> mainproobjIds = new HashSet<>(1024);
		// Rows pointing to a main product (mainproobj) are held back; the main product's order
		// entry is sorted into the sets instead.
		mftStockBillInfo.copy().forEach(s ->{
			Long mainproobj = s.getLong("mainproobj");
			if(!CadEmptyUtils.isEmpty(mainproobj)) {
				mainproobjIds.add(mainproobj);
			}else {
				if("PPB".equals(s.getString("sotype"))) {
					propBillIds.add(s.getLong("probill"));
				}else if(s.getBoolean("isoutsource")) {
					omBillIds.add(s.getLong("probill"));
				}else {
					pomBillIds.add(s.getLong("probill"));
				} 
			}
		});
		// Joint or by-products are then rewritten to their main product: cost object 7 with
		// mainproobj 5 becomes a row for cost object 5, with 5's material and order entry.
		if(!mainproobjIds.isEmpty()) {
			QFilter cbFilter = new QFilter("id","in",mainproobjIds);
			DataSet cbResultDs = QueryServiceHelper.queryDataSet("getProBillInfo", "cad_costobject",
					"id,probill as mainprobill,material mainmaterial,isoutsource,sotype",cbFilter.toArray(), null);
			cbResultDs.copy().forEach(s -> {
				if("PPB".equals(s.getString("sotype"))) {
					propBillIds.add(s.getLong("mainprobill"));
				}else if(s.getBoolean("isoutsource")) {
					omBillIds.add(s.getLong("mainprobill"));
				}else {
					pomBillIds.add(s.getLong("mainprobill"));
				} 
			});
			mftStockBillInfo = mftStockBillInfo.select("org,costcenter,costobject,material,probill,mainproobj");
			// A left join keeps rows without a main product; for them id is null, and the case
			// expressions keep their own values.
			mftStockBillInfo = mftStockBillInfo.leftJoin(cbResultDs).on("mainproobj", "id")
					.select(new String[] {"org", "costcenter", "costobject", "material", "probill"},
							new String[] {"id", "mainmaterial", "mainprobill"}).finish();
			mftStockBillInfo = mftStockBillInfo
					.select("org,costcenter,case when id is not null then id else costobject end costobject,"
							+ "case when id is not null then mainmaterial else material end material,"
							+ "case when id is not null then mainprobill else probill end probill").distinct();
		}
		return mftStockBillInfo;
	}
	
	/**
	 * Metadata check of whether the entity declares the property, so the stock queries only select
	 * iscannegative where it exists.
	 */
	private static boolean isContainsProperty(String meta,String property) {
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(meta);
		IDataEntityProperty per = mainEntityType.findProperty(property);
		return per != null;
	}
	
	/**
	 * Negates value on rows flagged iscannegative and drops the flag column; value 4 flagged true
	 * becomes -4.
	 */
	private static DataSet dealNegativeQty(DataSet ds) {
		List<String> fieldNames = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
		fieldNames.remove("value");
		fieldNames.remove("iscannegative");
		fieldNames.add("case when iscannegative=true then -value else value end as value");
		return ds.select(fieldNames.toArray(new String[0]));
	}
	
	/**
	 * Component lines of the given material (by master id), and of the auxiliary property when one
	 * is given, from audited manufacturing, outsourced and planned stock bills whose order entries
	 * are in the respective sets. Returns null when all three sets are empty.
	 */
	private static DataSet getMftStockAssemblyDataSet(Long materialId, Long auxptyId, Set<Long> pomBillIds,
			Set<Long> omBillIds, Set<Long> propBillIds, String key) {
		QFilter materialFilter =
				new QFilter("stockentry.materialid.masterid", "=", materialId);
		materialFilter.and(new QFilter("billstatus", "=", 'C'));
		if(!CadEmptyUtils.isEmpty(auxptyId)) {
			materialFilter.and(new QFilter("stockentry.childauxpropertyid", "=", auxptyId));
		}
		DataSet assemblyDataSet = null;
		if(!CadEmptyUtils.isEmpty(pomBillIds)) {
			// The value column comes from background parameter "mftstockfield" plus key, with
			// "stockentry.demandqty" when unset or empty; key "" serves the quantity driver and
			// "bq" the base-quantity driver.
			String mftValueField = CadBgParamUtils.getCadBgParamForString("mftstockfield"+key, "stockentry.demandqty");
			if(CadEmptyUtils.isEmpty(mftValueField)) {
				mftValueField = "stockentry.demandqty";
			}
			String selectSql = "stockentry.materialid.masterid as material,"
					+ mftValueField +" AS value,orderentryid";
			boolean ne = isContainsProperty("pom_mftstock", "iscannegative");
			if(ne) {
				selectSql += ",stockentry.iscannegative iscannegative";
			}
			QFilter orderEntryQf = new QFilter("orderentryid", "in", pomBillIds);
			assemblyDataSet = QueryServiceHelper.queryDataSet("getmftStock", "pom_mftstock", selectSql,
					new QFilter[] { orderEntryQf, materialFilter }, null);
			// Negative-capable lines are turned negative before the sets are combined.
			if(ne) {
				assemblyDataSet = dealNegativeQty(assemblyDataSet);
			}
		}
		if(!CadEmptyUtils.isEmpty(omBillIds)) {
			// Outsourced stock bills read their own parameter "ommftstockfield" plus key, with the
			// same default.
			String omMftValueField = CadBgParamUtils.getCadBgParamForString("ommftstockfield"+key,"stockentry.demandqty");
			if(CadEmptyUtils.isEmpty(omMftValueField)) {
				omMftValueField = "stockentry.demandqty";
			}
			String selectSql = "stockentry.materialid.masterid as material,"+omMftValueField+" AS value,orderentryid";
			boolean ne = isContainsProperty("om_mftstock", "iscannegative");
			if(ne) {
				selectSql += ",stockentry.iscannegative iscannegative";
			}
			QFilter omOrderEntryQf = new QFilter("orderentryid", "in", omBillIds);
			DataSet omAssemblyDataSet = QueryServiceHelper.queryDataSet("getommftStock", "om_mftstock", selectSql,new QFilter[] { omOrderEntryQf,materialFilter},null);
			if(ne) {
				omAssemblyDataSet = dealNegativeQty(omAssemblyDataSet);
			}
			if(assemblyDataSet == null) {
				assemblyDataSet = omAssemblyDataSet;
			}else {
				assemblyDataSet = DataSetUtils.union(assemblyDataSet, omAssemblyDataSet);
			}
		}
		if(!CadEmptyUtils.isEmpty(propBillIds)) {
			// Planned-order stock bills read "propmftstockfield" plus key, with the same default.
			String propMftValueField = CadBgParamUtils.getCadBgParamForString("propmftstockfield"+key,"stockentry.demandqty");
			if(CadEmptyUtils.isEmpty(propMftValueField)) {
				propMftValueField = "stockentry.demandqty";
			}
			String selectSql = "stockentry.materialid.masterid as material,"+propMftValueField+" AS value,orderentryid";
			boolean ne = isContainsProperty("prop_mftstock", "iscannegative");
			if(ne) {
				selectSql += ",stockentry.iscannegative iscannegative";
			}
			QFilter propOrderEntryQf = new QFilter("orderentryid", "in", propBillIds);
			DataSet propAssemblyDataSet = QueryServiceHelper.queryDataSet("getpropmftStock", "prop_mftstock", selectSql,
					new QFilter[] { propOrderEntryQf, materialFilter }, null);
			if(ne) {
				propAssemblyDataSet = dealNegativeQty(propAssemblyDataSet);
			}
			if(assemblyDataSet == null) {
				assemblyDataSet = propAssemblyDataSet;
			}else {
				assemblyDataSet = assemblyDataSet.union(propAssemblyDataSet);
			}
		}
		return assemblyDataSet;
	}
	
	/**
	 * Joins cost objects to component lines on order entry (probill = orderentryid) and sums the
	 * component value per org, cost center, cost object and material.
	 */
	private static DataSet getMftStockOnCostObject(Map<String, Object> allocMap, boolean isComplex){
		Set<Long> pomBillIds = new HashSet<>(1024);
		Set<Long> omBillIds = new HashSet<>(1024);
		Set<Long> propBillIds = new HashSet<>(1024);
		DataSet mftStockBillInfo = getMftStockFactCostobjectDs(allocMap, pomBillIds, omBillIds, propBillIds);
		if(mftStockBillInfo == null) {
			return null;
		}
		Long materialId = (Long) allocMap.get("material");
		Long auxptyId = (Long) allocMap.get("auxpty");
		DataSet assemblyDataSet = getMftStockAssemblyDataSet(materialId, auxptyId, pomBillIds, omBillIds, propBillIds, "");
		// The bill dataset is closed before returning null, since it will not be used.
		if(assemblyDataSet == null) {
			mftStockBillInfo.close();
			return null;
		}
		mftStockBillInfo = mftStockBillInfo
				.join(assemblyDataSet, JoinType.INNER)
				.on("probill", "orderentryid")
				.select(new String[]{"org","costcenter","costobject","material"},new String[] {"value"})
				.finish();
		mftStockBillInfo = mftStockBillInfo
				.groupBy(new String[] {"org","costcenter","costobject","material"})
				.sum("value").finish();
		return mftStockBillInfo;
	}
	
	/**
	 * Like the quantity driver, but each order entry's component total is divided by the order's
	 * base quantity, giving a per-unit value.
	 */
	private static DataSet getMftStockBaseQtyDs(Map<String, Object> allocMap){
		Set<Long> pomBillIds = new HashSet<>(1024);
		Set<Long> omBillIds = new HashSet<>(1024);
		Set<Long> propBillIds = new HashSet<>(1024);
		DataSet mftStockBillInfo = getMftStockFactCostobjectDs(allocMap, pomBillIds, omBillIds, propBillIds);
		if(mftStockBillInfo == null) {
			return null;
		}
		// Order base quantities are fetched first; without any orders there is nothing to divide
		// by, so null.
		DataSet stockDs = buildComAssemblyDataSet(pomBillIds, omBillIds, propBillIds);
		if(stockDs == null) {
			mftStockBillInfo.close();
			return null;
		}
		Long materialId = (Long) allocMap.get("material");
		Long auxptyId = (Long) allocMap.get("auxpty");
		DataSet assemblyDataSet = getMftStockAssemblyDataSet(materialId, auxptyId, pomBillIds, omBillIds,
				propBillIds, "bq");
		if(assemblyDataSet == null) {
			mftStockBillInfo.close();
			return null;
		}
		// Components are summed per order entry before dividing.
		assemblyDataSet = assemblyDataSet.groupBy(new String[] {"orderentryid"}).sum("value").finish();
		assemblyDataSet = assemblyDataSet.join(stockDs)
				.on("orderentryid", "entryid")
				.select(new String[] {"orderentryid", "value"}, new String[] {"stockqty"})
				.finish();
		// Demand 20 on an order with base quantity 4 gives 5; a base quantity of 0 or less gives 0
		// instead of dividing.
		assemblyDataSet = assemblyDataSet.select("orderentryid,case when stockqty>0 then value/stockqty else 0 end value");
		
		mftStockBillInfo = mftStockBillInfo
				.join(assemblyDataSet, JoinType.INNER)
				.on("probill", "orderentryid")
				.select(new String[]{"org","costcenter","costobject","material"},new String[] {"value"})
				.finish();

		return mftStockBillInfo;
	}


	/**
	 * Base quantities of the order tree entries from manufacturing, outsourced and planned orders,
	 * each queried only when its id set is non-empty and then combined; null when all three are
	 * empty.
	 */
	public static DataSet buildComAssemblyDataSet(Set<Long> proBillEntrySet, Set<Long> proOmBillEntrySet, Set<Long> pProBillEntrySet) {
    	DataSet mftStockDs = null;
        DataSet mftOmStockDs = null;
        DataSet pMftOmStockDs = null;
        DataSet stockDs = null;
        if (!proBillEntrySet.isEmpty()) {
            QFilter entryIdQf = new QFilter("treeentryentity.id", "in", proBillEntrySet);
            mftStockDs = QueryServiceHelper.queryDataSet("mftOrder", "pom_mftorder",
                "treeentryentity.id entryid,treeentryentity.baseqty AS stockqty", new QFilter[] {entryIdQf}, null);
        }
        if (!proOmBillEntrySet.isEmpty()) {
            QFilter entryIdQf = new QFilter("treeentryentity.id", "in", proOmBillEntrySet);
            mftOmStockDs = QueryServiceHelper.queryDataSet("mftOrder", "om_mftorder",
                "treeentryentity.id entryid,treeentryentity.baseqty AS stockqty", new QFilter[] {entryIdQf}, null);
        }
        if (!pProBillEntrySet.isEmpty()) {
            QFilter entryIdQf = new QFilter("treeentryentity.id", "in", pProBillEntrySet);
            pMftOmStockDs = QueryServiceHelper.queryDataSet("mftOrder", "prop_mftorder",
                "treeentryentity.id entryid,treeentryentity.baseqty AS stockqty", new QFilter[] {entryIdQf}, null);
        }
        if (mftStockDs != null) {
            stockDs = mftStockDs;
        }
        if (mftOmStockDs != null) {
            stockDs = unionOrAssign(stockDs, mftOmStockDs);
        }
        if (pMftOmStockDs != null) {
            stockDs = unionOrAssign(stockDs, pMftOmStockDs);
        }
        return stockDs;
    }

    /**
     * Returns newDs when nothing has been collected yet, otherwise the union of both.
     */
    private static DataSet unionOrAssign(DataSet currentDs, DataSet newDs) {
        if (currentDs == null) {
            return newDs;
        }
        return DataSetHelper.union(currentDs, newDs);
    }

    /**
     * Equivalent units of this org, cost account and period, for this cost center or for cost
     * center 0, which holds org-level values.
     */
    private static DataSet getEquivalentOnCostObject(Map<String, Object> allocMap) {
        QFilter orgQF = new QFilter("org", "=", allocMap.get("org"));
        QFilter costaccountQF = new QFilter("costaccount", "=", allocMap.get("costaccount"));
        QFilter costCenterQf = new QFilter("entryentity.costcenter", "=", allocMap.get("costcenter"));
        costCenterQf.or("entryentity.costcenter", "=", 0L);
        QFilter periodQF = new QFilter("period", "=", allocMap.get("periodId"));
        DataSet equivalentData = QueryServiceHelper.queryDataSet("", "aca_equivalent",
                "org,manuorg,costaccount,entryentity.costcenter costcenter,entryentity.costobject costobject,entryentity.material material,entryentity.totalvalen value",
                new QFilter[] {orgQF, costaccountQF, costCenterQf, periodQF}, null);
        // Org-level rows exist only when equivalent units were entered without a cost center.
        DataSet orgEquivalentDataSet = equivalentData.copy().filter("costcenter == 0L");
        if (!orgEquivalentDataSet.isEmpty()) {
            // cost objects without an equivalent of their own take the org-level value
            Set<Long> equivalentObjects = new HashSet<>(16);
            // Cost objects that already have a row of their own are excluded from the org-level
            // spread.
            for (Row row : equivalentData.copy()) {
                Long costObjectId = row.getLong("costobject");
                if (!CadEmptyUtils.isEmpty(costObjectId)) {
                    equivalentObjects.add(costObjectId);
                }
            }
            Long orgId = Long.parseLong(String.valueOf(allocMap.get("org")));
            Long manuOrgId = Long.parseLong(String.valueOf(allocMap.get("manuorg") == null ? 0L : allocMap.get("manuorg")));
            Long costAccountId = Long.parseLong(String.valueOf(allocMap.get("costaccount")));
            Long costCenterId = Long.parseLong(String.valueOf(allocMap.get("costcenter")));
            Long periodId = Long.parseLong(String.valueOf(allocMap.get("periodId")));
            DataSet costObjectDs = new WipCostCheckService().loadWipCostCheckDataSet(orgId, manuOrgId, costAccountId,
                Sets.newHashSet(costCenterId), periodId);
            // totalValen ends up as the value of the last org-level row.
            BigDecimal totalValen = BigDecimal.ZERO;
            for (Row row : orgEquivalentDataSet) {
                totalValen = row.getBigDecimal("value");
            }
            // Every WIP cost object without its own row receives the org-level value and the cost
            // account id as literal columns.
            DataSet otherCostObjDs = costObjectDs.filter(new FilterFunction() {
                @Override
                public boolean test(Row row) {
                    return !equivalentObjects.contains(row.getLong("costobject"));
                }
            }).select("org,manuorg,costcenter,costobject,material," + totalValen.toString() + " as value," + costAccountId.toString() + " as costaccount");
            equivalentData = DataSetHelper.union(equivalentData, otherCostObjDs);
        }
        // Summed per org, manuorg, cost center, cost object and material, then tagged with a fixed
        // driver id literal column.
        equivalentData =
            equivalentData.groupBy(new String[] {"org", "manuorg", "costcenter", "costobject", "material"}).sum("value")
                .finish();
        return equivalentData.select("844090490004888587L as costdriver,org,manuorg,costcenter,costobject,material,value");
    }

    /**
     * Shared tail of the collectors: runs the query, keeps the five standard columns and sums
     * value per org, cost center, cost object and material; every select list passed in must alias
     * its fields to those names.
     */
    private static DataSet queryStdValDataBy(String entity, String selectFields, QFilter filter, Map<String, Object> allocMap) {
        DataSet allocstdValueDataSet = QueryServiceHelper.queryDataSet("AcaMatAllocHelper.queryStdValDataBy", entity,
            selectFields, new QFilter[] {filter}, null);
        GroupbyDataSet groupDataSet =
            allocstdValueDataSet.select("org,costcenter,costobject,material,value")
                .groupBy(new String[] {"org", "costcenter", "costobject", "material"});
        groupDataSet.sum("value");
        return groupDataSet.finish();
    }

    /**
     * Ids of audited resources with at least one entry whose item class is among the given entity
     * types; the DataSet is closed by try-with-resources.
     */
    private static Set<Long> getResourceFromType(Set<String> types) {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("resourcesentryentity.itemclasstype", "in", types);
        DataSet ds = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.alloc.AcaMatAllocHelper.getRourceDs",
            "mpdm_resources", "id", new QFilter[] {filter}, null);

        try (DataSet ignored = ds) {
            Set<Long> resourceIds = new HashSet<>(32);
            while (ds.hasNext()) {
                resourceIds.add(ds.next().getLong("id"));
            }
            return resourceIds;
        }
    }

    /**
     * Resource usage from audited aca resource-use bills inside the period. isOutSource "" leaves
     * out the outsourcing filter, "1" keeps outsourced cost objects and any other non-blank value
     * in-house ones.
     */
    private static DataSet getResourceBillQtyBy(Map<String, Object> allocMap, Set<Long> resourceIds, String valueField, String isOutSource) {
        String algoKey = "kd.macc.sca.algox.alloc.MatAllocHelper.getResourceBillQtyBy2";
        String selectFields = "id,org,costcenter,resource,entryentity.costobject costobject,entryentity.material material,"
                + "entryentity.workhour as workhour," + "entryentity." + valueField + " facthour";
        QFilter filter = QFilter.of(
            "billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?", allocMap.get("org"),
            allocMap.get("costcenter"), allocMap.get("begindate"), allocMap.get("enddate"));
        filter.and(new QFilter("appnum", "=", "aca"));
        andCostaccountFilter(filter, (Long)allocMap.get("costaccount"), "sca_resourceuse");
        if (!CollectionUtils.isEmpty(resourceIds)) {
            filter.and("resource", "in", resourceIds);
        }
        if (StringUtils.isNotBlank(isOutSource)) {
            boolean isOut = isOutSource.equals("1")? true : false;
            filter.and("entryentity.costobject.isoutsource", "=", isOut);
        }
        DataSet allocstdValueDataSet = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse",
            selectFields, new QFilter[] {filter}, null);
        // No usage gives null rather than an empty set.
        if (allocstdValueDataSet.isEmpty()) {
            return null;
        }
        // converts the fact hours according to the work hour unit
        DataSet groupbyValueDataSet = allocstdValueDataSet.select(
            "id,resource,org,costcenter,costobject,material,case when workhour=10 then facthour*60 "
                + "when workhour=8 then facthour/60 else facthour end facthour")
            .groupBy(new String[]{"org", "costcenter", "costobject", "material"}).sum("facthour", "value").finish();
        return groupbyValueDataSet;
    }

    /**
     * 导入数据
     * @param paramMap
     */
    public static void importAllocData(Map<Long, List<Long>> paramMap) {
        // Builds one import context per cost account and hands them all to toAlloc, without a
        // progress id or collect parameters.
        String selectFields = "id AS costaccount,number AS costaccountnum,calorg AS org,costtype AS costtype,calpolicy.currency.id AS currency";
        Set<Long> costaccountIdSet = paramMap.keySet();
        QFilter idQF = new QFilter("id", "in", costaccountIdSet);
        DynamicObjectCollection costaccountColl = QueryServiceHelper.query("cal_bd_costaccount", selectFields, new QFilter[]{idQF});
        List<Map<String, Object>> costaccountList = new ArrayList<>();
        for (DynamicObject data : costaccountColl) {
            Long costaccountId = data.getLong("costaccount");
            Long orgId = data.getLong("org");
            Map<String, Object> costaccountMap = new HashMap<>();
            costaccountMap.put("org", orgId);
            costaccountMap.put("appnum", "aca");
            costaccountMap.put("costaccountnum", data.getString("costaccountnum"));
            costaccountMap.put("costaccountId", costaccountId);
            costaccountMap.put("currencyId", data.getLong("currency"));
            // A cost type of 0 is replaced by the default cost type constant.
            costaccountMap.put("costtypeId", data.getLong("costtype") == 0L ? ACA_COST_TYPE_ID : data.getLong("costtype"));
            costaccountMap.put("currentperiodId", getPeriod(orgId, costaccountId));
            // A null list means all cost objects; getImportDataBillEntryId adds a cost-object
            // filter only for a non-empty list.
            costaccountMap.put("costObjectList", paramMap.get(costaccountId));
            costaccountList.add(costaccountMap);
        }
        toAlloc(costaccountList, null, null);
    }

    /**
     * 导入数据
     * @param costaccountIdList
     */
    public static void importAllocData(List<Long> costaccountIdList) {
        // Every cost account is imported without a cost-object restriction.
        Map<Long, List<Long>> paramMap = new HashMap<>(16);
        for (Long costaccountId : costaccountIdList) {
            paramMap.put(costaccountId, null);
        }
        importAllocData(paramMap);
    }

    /**
     * 查询当前期间
     * @param orgId 财务组织
     * @param costaccountId 成本账簿
     * @return
     */
    private static Long getPeriod(Long orgId, Long costaccountId) {
        // Null org or cost account, or no control row, gives null; otherwise the current period of
        // the first row.
        if (orgId == null || costaccountId == null) {
            return null;
        }
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
        DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity","id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costaccountQF});
        if (res == null || res.size() == 0) {
            return null;
        }
        return res.get(0).getLong("currentperiod");
    }


    /**
     * Imports collection entries as allocation bills for each cost account and then allocates the
     * shared ones. For each account it builds the select list, splits the unimported entry ids
     * into batches and validates every line against its cost record or adjustment. It then creates
     * bills (merged by key in merge mode), saves them and calls coAlloc; a second loop does the
     * same for cost-center allocation bills. Each account's report is saved in finally, and the
     * result collects reasons and the saved count.
     */
    public static AllocResult toAlloc(List<Map<String, Object>> costaccountList, String progressId, Map<String, Object> collectParamMap) {

        logger.info("材料耗用分配引入开始：{}", costaccountList);
        // Merge mode ("acaMatAllocImportMergeBill" = 1) folds shared lines that share a merge key
        // into one allocation bill.
        boolean mergeBill = CadBgParamUtils.getCadParamForInt("acaMatAllocImportMergeBill", 0) == 1;
        long billSize = 0;
        AllocResult res = new AllocResult();
        res.setReasonMap(new HashMap<>());
        // A single map shared through every account context.
        Map<String, String> cachaEleInfo = new HashMap<>();
        if (!StringUtils.isEmpty(progressId)) {
            kd.macc.aca.algox.utils.ProgressHelper.setProgress(progressId, ResManager.loadKDString("处理中", "AcaMatAllocHelper_6", "macc-aca-algox", new Object[0]), 0, 100, "%");
        }
        /*
         * 默认处理公共成本
         * */
        boolean isDealPublic = true;
        // Collect parameter matCostType "D" turns off public-cost handling, so only lines with a
        // cost object are imported.
        if (!CadEmptyUtils.isEmpty(collectParamMap)) {
            String matCostType = (String) collectParamMap.get("matCostType");
            if ("D".equals(matCostType)) {
                isDealPublic = false;
            }
        }
        // Batch size defaults to 20000 entry ids per query.
        int batchSize = CadBgParamUtils.getCadParamForInt("acaMatAllocCollBatch", 20000);
        // Each account's share of the 100 progress units, in integers; 3 accounts give 33 each.
        int unitMapProcess = 100 / costaccountList.size();
        // The extension field map is computed once and reused for every account.
        Map<String, IDataEntityProperty> allMatAllocField = getExtFieldMap();
        for (Map<String, Object> costAccountMap : costaccountList) {
            // Business-type numbers whose cost-record amounts and quantities are negated on
            // import.
            Set<String> bizTypeNumberSet = CostCenterAllocHelper.getNegateBizTypeNumberSetByCostAccount((Long) costAccountMap.get("costaccountId"));
            costAccountMap.put("cachaEleInfo", cachaEleInfo);
            // 初始化分配报告
            String errorMsg = null;
            // One report per account, created before the try so the finally block can always save
            // it.
            AllocReport allocReport = AllocReportHelper.initReport(
                    (Long) costAccountMap.get("org"), (Long) costAccountMap.get("costaccountId"),
                    (Long) costAccountMap.get("currentperiodId"), (Long) costAccountMap.get("currencyId"), "8",
                    (String) costAccountMap.get("appnum"));
            try {
                // 获取成本账册核算要素
                Set<String> calcKeys = CalcKeycolHelper.getCostaccountKeyCols((Long) costAccountMap.get("org"),
                        (Long) costAccountMap.get("costaccountId"), "aca");
                // Extended key columns beyond the standard ones are appended to the select list.
                List<String> extCalcKeys = CalcKeycolHelper.getExtendKeyCol(calcKeys);
                StringBuilder extSelFields = new StringBuilder();
                // Same aliases as the fields constant; extension and key-column fragments are
                // appended after it.
                extSelFields.append(
                        "id, billno,bookdate as bizdate, org, manuorg, costcenter, biztype,srcbiztype,appnum,sourcebillid," +
                                "srcbilltype,costaccount,processentryid,collconfig,entryentity.id As entryid, entryentity.seq As seq, entryentity.material As material, entryentity.material.baseunit As baseunit, entryentity.material.isenablematerialversion AS isusematver, entryentity.material.isuseauxpty AS isuseauxpty, entryentity.material.group As materialgroup, entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,"
                                + "entryentity.productnum AS productnum,entryentity.subproductnum AS subproductnum,entryentity.lotcoderule AS lotcoderule,entryentity.configuredcode AS configuredcode,entryentity.tracknumber AS tracknumber,entryentity.project AS project,entryentity.wbs AS wbs,entryentity.qty AS qty, entryentity.warehouse AS warehouse, entryentity.location AS location," +
                                "entryentity.costobject AS costobject, entryentity.costobject.material.id AS promaterial," +
                                "entryentity.unit AS unit,entryentity.productgroup AS productgroup,entryentity.sourcebillentryid AS sourcebillentryid,entryentity.isrework AS isrework," +
                                "entryentity.product AS product,entryentity.profitcenter AS profitcenter,entryentity.keycolid AS keycolid,entryentity.keycol AS keycol");

                MainEntityType entityType = MetadataServiceHelper.getDataEntityType("aca_matusecollect");
                // Each extended key column contributes the fields that CalcKeycolHelper resolves
                // on the collection entity.
                if (!CadEmptyUtils.isEmpty(extCalcKeys)) {
                    // 查询自定义核算要素字段并追加到查询语句中
                    for (String extKey : extCalcKeys) {
                        extSelFields.append(CalcKeycolHelper.getEntityUseFields(entityType, extKey));
                    }
                }

                // 追加需额外引入的物料耗用归集字段（已作为核算要素追加的除外）
                if (!CadEmptyUtils.isEmpty(allMatAllocField)) {
                    // Extension fields already appended as key columns are skipped so they are not
                    // selected twice.
                    for (Map.Entry<String, IDataEntityProperty> entry : allMatAllocField.entrySet()) {
                        if (!extCalcKeys.contains(entry.getKey())) {
                            extSelFields.append(CalcKeycolHelper.getEntityUseFields(entityType, entry.getKey()));
                        }
                    }
                }

                // The check item is registered before any detail is added under type "1".
                AllocReportHelper.addCheckItem(allocReport, "1",
                        ResManager.loadKDString("材料耗用归集单对应的源业务单据存在核算成本记录。", "AcaMatAllocHelper_9",
                                "macc-aca-algox", new Object[0]));
                long time = System.currentTimeMillis();

                List<List<Long>> partArrIds = Collections.emptyList();
                List<List<Long>> partitionIdsFromCostCenterMatAlloc = Collections.emptyList();
                // Merge mode groups ids by merge key before partitioning; otherwise the flat id
                // set is cut into batches of batchSize.
                if (mergeBill) {
                    partArrIds = CostCenterAllocHelper.partition(
                            getImportDataBillEntryId(costAccountMap, isDealPublic, true), batchSize);
                } else {
                    partArrIds = Lists.partition(
                            new ArrayList<>(getImportDataBillEntryId(costAccountMap, isDealPublic)), batchSize);
                }
                // Cost-center allocation sources are read only when public costs are handled.
                if (isDealPublic) {
                    // 按批次获取成本中心材料耗用分配单的源单分录ID
                    partitionIdsFromCostCenterMatAlloc = Lists.partition(
                            CostCenterAllocHelper.getImportDataEntryId(costAccountMap), batchSize);
                }
                // With nothing to import, progress moves on and the loop continues; the finally
                // block still saves the account's report.
                if (partArrIds.isEmpty() && partitionIdsFromCostCenterMatAlloc.isEmpty()) {
                    if (!StringUtils.isEmpty(progressId)) {
                        kd.macc.aca.algox.utils.ProgressHelper.setProgress(progressId, ResManager
                                        .loadKDString("处理中", "AcaMatAllocHelper_6", "macc-aca-algox", new Object[0]),
                                unitMapProcess, "%");
                    }
                    continue;
                }
                // Per-batch progress; 50 units over 3 batches gives 16 each.
                int unitPartProcess = unitMapProcess / (partArrIds.size() + partitionIdsFromCostCenterMatAlloc.size());
                long batch = 0;
                Long orgId = (Long) costAccountMap.get("org"), costAccountId = (Long) costAccountMap.get("costaccountId");
                Map<String, Tuple<String, String>> conflict = new HashMap<>(16);
                Set<String> allocDimSet = new HashSet<>(16);
                // The standard map for the account, which also fills the conflict map and the set
                // of dimension fields used in merge keys.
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
                    // Collection bills of this batch, in billno order.
                    DynamicObjectCollection bills = QueryServiceHelper.query("aca_matusecollect",
                            extSelFields.toString(), entityIdFilter.toArray(), "billno asc");
                    logger.info("材料耗用分配引入-批次：{}获取源单数量：{},耗时：{}ms", batch, bills == null ? 0 : bills.size(),
                            System.currentTimeMillis() - time);
                    if (bills == null || bills.isEmpty()) {
                        continue;
                    }
                    time = System.currentTimeMillis();
                    // Cost records are looked up by all source bill ids; adjustments only by those
                    // whose source type is cost adjustment.
                    List<Long> sourceBillIds = bills.stream().map(bill -> bill.getLong("sourcebillid"))
                            .collect(Collectors.toList());
                    List<Long> sourceAdjBillIds = bills.stream()
                            .filter(t -> "cal_costadjust_subentity".equals(t.getString("srcbilltype")))
                            .map(bill -> bill.getLong("sourcebillid")).collect(Collectors.toList());
                    // Both maps are keyed by entry id and are matched against each line's
                    // sourcebillentryid.
                    Map<Long, DynamicObject> costRecords = getCalCostRecord(costAccountId, sourceBillIds);
                    Map<Long, DynamicObject> costAdjusts = getCalCostAdjust(costAccountId, sourceAdjBillIds);
                    logger.info("材料耗用分配引入--批次：{}获取源单对应的核算成本记录单据数：{},耗时：{}ms", batch,
                            costRecords == null ? 0 : costRecords.size(), System.currentTimeMillis() - time);
                    Date createTime = new Date();
                    // Element and sub-element per material of this batch, used for direct lines.
                    Map<Long, Long[]> matIdToPairMap = getStringPairMap(bills, createTime, orgId);

                    String costrecordMsg = ResManager.loadKDString("未找到关联的核算成本记录。", "AcaMatAllocHelper_2",
                            "macc-aca-algox", new Object[0]);
                    String costAdjustMsg = ResManager.loadKDString("未找到关联的成本调整单。", "AcaMatAllocHelper_12",
                            "macc-aca-algox", new Object[0]);
                    // 是否启用工序成本
                    Set<Long> costAccounts = bills.stream().map(bill -> bill.getLong("costaccount"))
                            .collect(Collectors.toSet());
                    // Process costing applies to the batch when any of its cost accounts enables
                    // it.
                    Set<Long> costAccountEnableProcessCost = getEnableProcessCostAccount(costAccounts);
                    logger.info("配置的共耗材料分配标准：{}", SerializationUtils.toJsonString(matAllocStdMap));
                    Map<Long, Set<String>> materialGroupErrorMessage = new HashMap<>(16);
                    List<DynamicObject> billList = new ArrayList<>();
                    // Merge groups by key; each group becomes one allocation bill.
                    Map<String, DynamicObject> allocBillMap = new HashMap<>(partIds.size());
                    for (DynamicObject bill : bills) {
                        Long sourcebillentryid = bill.getLong("sourcebillentryid");
                        String srcbilltype = bill.getString("srcbilltype");
                        // Lines that are not adjustments need a cost record, and adjustment lines
                        // need the adjustment entry; a missing one records a reason under the
                        // billno, marks the result failed, adds a report detail and skips the
                        // line.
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
                            res.setSuccess(false);
                            AllocReportHelper.addCheckDatail(allocReport, "1", bill.getLong("costcenter"),
                                    billno + costAdjustMsg);
                            continue;
                        }
                        // 校验领料数量是否有效
                        Boolean qtyImportFlag = Boolean.TRUE;
                        // Adjustment lines may have zero quantity; all other lines with qty 0 are
                        // rejected with a reason.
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
                        // Without public-cost handling, shared lines (no cost object) are skipped.
                        if (!isDealPublic && CadEmptyUtils.isEmpty(costobject)) {
                            continue;
                        }
                        DynamicObject allocBill = null;
                        DynamicObject srcInfoEntry = null;
                        // A merge key is built from cost center, source bill type, key column,
                        // product group, rework flag, collect config, product, auxiliary property
                        // and source business type, plus each configured dimension the bill
                        // carries.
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

                            // The first line of a group creates the bill; source links are cleared
                            // and merge is set, since the bill stands for many lines.
                            if (allocBill == null) {
                                allocBill = BusinessDataServiceHelper.newDynamicObject("aca_matalloc");
                                setBillData(allocBill, bill, costAccountMap, createTime, matAllocStdMap,
                                        allMatAllocField, conflict, materialGroupErrorMessage);
                                allocBill.set("merge", true);
                                allocBill.set("matcollect", null);
                                allocBill.set("matusesrcbillentryid", null);
                                allocBill.set("sourcebillid", null);
                                allocBillMap.put(mergeKey.toString(), allocBill);
                            }
                            // Every merged line is recorded as a row in srcmergeentry.
                            srcInfoEntry = allocBill.getDynamicObjectCollection("srcmergeentry").addNew();
                        } else {
                            allocBill = BusinessDataServiceHelper.newDynamicObject("aca_matalloc");
                            setBillData(allocBill, bill, costAccountMap, createTime, matAllocStdMap,
                                    allMatAllocField, conflict, materialGroupErrorMessage);
                        }
                        List<DynamicObject> calCostRecList = new ArrayList<>(16);

                        // The amount comes from the adjustment's adjustamt (selected as
                        // actualcost) or from the cost record's actualcost.
                        BigDecimal useamount = BigDecimal.ZERO;
                        BigDecimal qty = CostCenterAllocHelper.getBigDecimalValue(bill, "qty");
                        if (costadjustEntryDyn != null) {
                            useamount = CostCenterAllocHelper.getBigDecimalValue(costadjustEntryDyn, "actualcost");

                        } else if (costrecordEntryDyn != null) {
                            useamount = CostCenterAllocHelper.getBigDecimalValue(costrecordEntryDyn, "actualcost");
                            String biztypenum = costrecordEntryDyn.getString("biztypenum");
                            // For negated business types both amount and quantity flip; actualcost
                            // 100 and qty 5 become -100 and -5.
                            if (bizTypeNumberSet.contains(biztypenum)) {
                                useamount = useamount.negate();
                                qty = qty.negate();
                            }
                        }
                        // Amounts and quantities accumulate, so a merged bill carries the total of
                        // its lines.
                        allocBill.set("useamount",
                                CostCenterAllocHelper.getBigDecimalValue(allocBill, "useamount").add(useamount));
                        allocBill.set("useqty", CostCenterAllocHelper.getBigDecimalValue(allocBill, "useqty").add(qty));
                        if (mergeBill && srcInfoEntry != null) {
                            srcInfoEntry.set("srcmermatcollid", bill.get("entryid"));
                            srcInfoEntry.set("srcmerbizentryid", bill.get("sourcebillentryid"));
                            srcInfoEntry.set("mergeallocamt", useamount);
                        }
                        // Lines with a cost object get one detail row and are confirmed at once,
                        // so coAlloc leaves them alone.
                        if (costobject != null && costobject != 0) {
                            setAllocDetail(allocBill, bill, matIdToPairMap, costAccountMap, calCostRecList);
                        }
                        allocBill.set("srcauxpty", calCostRecList != null && !calCostRecList.isEmpty()
                                ? calCostRecList.get(0).getLong("assist")
                                : null);
                        // Merged bills are added once after the loop, from allocBillMap, not line
                        // by line.
                        if (mergeBill && CadEmptyUtils.isEmpty(costobject)) {
                            continue;
                        }
                        billList.add(allocBill);
                    }
                    if (!CadEmptyUtils.isEmpty(allocBillMap)) {
                        billList.addAll(allocBillMap.values());
                    }
                    // Standard mismatches are reported per cost center under check item "2".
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
                        // Bills are saved first, because coAlloc passes their ids to doAlloc,
                        // which reads them back from the database.
                        SaveServiceHelper.save(mainEntityType, saveAllocBill);
                        billSize += saveAllocBill.length;

                        logger.info("材料耗用分配引入-批次：{}保存单据数：{},耗时：{}ms", batch, billList.size(),
                                System.currentTimeMillis() - time);
                        time = System.currentTimeMillis();
                        // 分配分析单分表设置，按计算成本期间来分片
                        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_matalloc",
                                new HintCondition[]{new HintCondition("fperiodid", "=",
                                        costAccountMap.get("currentperiodId"))})) {
                            // Runs under a sharding hint on t_sca_matalloc for the current period;
                            // bills without a cost object are allocated, and in process mode first
                            // left unallocated and then given to the process pass.
                            coAlloc(billList, allocReport, !CadEmptyUtils.isEmpty(costAccountEnableProcessCost));
                        }
                        logger.info("材料耗用分配引入-批次：{}引入时对共耗材料进行自动分配和确认,耗时：{}ms", batch,
                                System.currentTimeMillis() - time);

                    }
                    if (!billList.isEmpty()) {
                        // Checks the saved bills for multiple part cost centers.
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
                // Select list for cost-center allocation bills, including key columns and extra
                // fields.
                String selectFields = CostCenterAllocHelper.getMatUseAllocImportFields(extraFieldMap, calcKeys);

                for (List<Long> srcEntryIds : partitionIdsFromCostCenterMatAlloc) {
                    Date createTime = new Date();
                    ++batch;
                    if (!StringUtils.isEmpty(progressId)) {
                        kd.macc.aca.algox.utils.ProgressHelper.setProgress(progressId, ResManager
                                .loadKDString("处理中", "AcaMatAllocHelper_6", "macc-aca-algox", new Object[0]), 1, "%");
                    }
                    time = System.currentTimeMillis();
                    // Cost-center allocation lines whose source entries are in this batch and
                    // whose beneficiary cost center has orgduty "4".
                    QFilter qFilterDetail = new QFilter("srcbillentryentity.srcbillentryid", "in", srcEntryIds);
                    qFilterDetail = qFilterDetail.and("entryentity.benefcostcenter.orgduty.number", "=", "4");
                    DynamicObjectCollection bills = QueryServiceHelper.query("cad_costcenteralloc", selectFields,
                            qFilterDetail.toArray());
                    // One allocation bill per cost-center allocation entry, collecting each source
                    // line in srcmergeentry.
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
                            // Matched without conflict tracking and with material group 0;
                            // "driver@dim" is split into driver and allocation dimension.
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
                        // Each source line's collection entry, business entry and allocated value
                        // are recorded on the bill.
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
                // The exception is rethrown after its message is noted; the finally block writes
                // the message to the report and saves it.
                errorMsg = ex.getMessage();
                throw ex;
            } finally {
                if (allocReport != null) {
                    if (!StringUtils.isEmpty(errorMsg)) {
                        AllocReportHelper.addCheckDatail(allocReport, null, 0L, errorMsg);
                    }
                    AllocReportHelper.saveReport(allocReport);
                    res.getReportIds().add(allocReport.getReportId());
                    res.setReportContainError(!"1".equals(allocReport.getStatus()));
                }
            }
        }
        List<String[]> errorList = Lists.newArrayList();
        Map<String, String> reasonMap = res.getReasonMap();
        // On success the reason map gets one success message; otherwise every reason becomes an
        // error-list row and the map is cleared.
        if (res.isSuccess()) {
            reasonMap.put("success", ResManager.loadKDString("导入材料耗用归集单数据成功。", "AcaMatAllocHelper_4",
                    "macc-aca-algox", new Object[0]));
        } else {
            String titleMsg = ResManager.loadKDString("材料耗用分配导入数据", "AcaMatAllocHelper_7", "macc-aca-algox",
                    new Object[0]);
            for (Map.Entry<String, String> entry : reasonMap.entrySet()) {
                String key = entry.getKey();
                // Each row reads "key: reason", where the key is the billno or label under which
                // the reason was recorded.
                String msg = String.format(
                        ResManager.loadKDString("%s: " + entry.getValue(), "AcaMatAllocHelper_5",
                                "macc-aca-algox", new Object[0]),
                        key);
                errorList.add(new String[]{titleMsg, "Error", msg});
            }
            reasonMap.clear();
            res.setErrorList(errorList);
        }
        // successQty counts bills saved across all accounts and is added after any clear.
        res.getReasonMap().put("successQty", String.valueOf(billSize));
        logger.info("材料耗用分配引入结束");
        return res;
    }


	
	/**
	 * 获取启用按工序归集的成本账簿
	 */
	protected static Set<Long> getEnableProcessCostAccount(Set<Long> costAccounts){
		// Cost accounts whose cad_sysparam has processcost set; an empty result gives an empty
		// set.
		Set<Long> set = new HashSet<>(costAccounts.size());

		QFilter enableProcessCost = new QFilter("processcost", "=", true);
		QFilter costAccountFilter = new QFilter("costaccount", "in", costAccounts);
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("cad_sysparam", "costaccount", new QFilter[] { enableProcessCost,costAccountFilter});

		if(CadEmptyUtils.isEmpty(dynamicObjectCollection)) {
			return set;
		}
		for(DynamicObject dynamicObject : dynamicObjectCollection) {
			set.add(dynamicObject.getLong("costaccount"));
		}
		return set;
	}

	/**
	 * 获取扩展字段map
	 */
	private static Map<String, IDataEntityProperty> getExtFieldMap() {
		// Extension fields copied from collection bills to allocation bills: names containing "_"
		// that exist on both entities, declared on the aca_matalloc header, with the same property
		// type on both sides.
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("aca_matusecollect");
		Map<String, IDataEntityProperty> allMatCollectField = entityType.getAllFields();
		allMatCollectField.entrySet()
				.removeIf(entry -> !CadEmptyUtils.equals(entry.getValue().getParent().toString(), "aca_matusecollect"));

		MainEntityType matAllocEntityType = MetadataServiceHelper.getDataEntityType("aca_matalloc");
		Map<String, IDataEntityProperty> allMatAllocField = matAllocEntityType.getAllFields();
		allMatAllocField.entrySet().removeIf(entry -> {
			if (!entry.getKey().contains("_")) {
				return true;
			} else if (!allMatCollectField.containsKey(entry.getKey())
					|| !CadEmptyUtils.equals(entry.getValue().getParent().toString(), "aca_matalloc")) {
				return true;
			} else {
				// 字段类型不同的
				if (allMatCollectField.containsKey(entry.getKey())
						&& allMatCollectField.get(entry.getKey()).getPropertyType() != entry.getValue().getPropertyType()) {
					return true;
				}
				return false;
			}
		});
		return allMatAllocField ;
	}
	
	/**
	 * 获取成本要素数据
	 */
	private static Map<Long,Long[]> getStringPairMap(DynamicObjectCollection bills, Date createTime, Long orgId) {
		// Distinct materials of the bills; none gives an empty map without calling the service.
		Set<Long> materialIds = new HashSet<>(10);
		for (DynamicObject dyn : bills) {
			materialIds.add(dyn.getLong("material"));
		}
		if(materialIds.isEmpty()) {
			return new HashMap<>(16);
		}
		return getStringPairMap(materialIds, createTime, orgId);
	}
	
	/**
	 * 获取成本要素数据
	 */
	private static Map<Long,Long[]> getStringPairMap(Set<Long> materialIds, Date createTime,Long orgId) {
		// Calls the cad SubElementAndMatService with the org, the materials and the current date;
		// setAllocDetail reads index 0 of each array as the element and index 1 as the
		// sub-element.
		return  (Map<Long, Long[]>) DispatchServiceHelper.invokeBizService("macc", "cad", "SubElementAndMatService", "getSubElementByOrg",new Object[] { orgId, materialIds, new Date(), true });

	}

	/**
	 * 物料标准分配
	 */
	public static void coAlloc(List<DynamicObject> dyns,AllocReport report){
		// Allocation without process costing.
		coAlloc(dyns,report,false);
	}

	/**
	 * Allocates only bills without a cost object. Those that also lack a driver get a report
	 * detail instead; status "2" is used normally and "0" when process costing is on, after which
	 * the process pass allocates them with "2".
	 */
	public static void coAlloc(List<DynamicObject> dyns,AllocReport report, boolean enableProcessCost){
		AllocReportHelper.addCheckItem(report, "2", ResManager
				.loadKDString("物料未找到分配标准。", "AcaMatAllocHelper_10", "macc-aca-algox", new Object[0]));
		Set<Long> toAllocBills = new HashSet<>();
		String costdriverMsg = ResManager.loadKDString("未匹配到分配标准，请检查。", "AcaMatAllocHelper_11", "macc-aca-algox", new Object[0]);
		dyns.forEach(t -> {
            // 已有成本对象的,不再设置标准
            long costObjectId = t.getLong("costobject");
			// No cost object and no driver: reported and left unallocated.
			if(costObjectId == 0L && CadEmptyUtils.isEmpty(t.getLong("costdriver"))) {
				AllocReportHelper.addCheckDatail(report, "2", t.getLong("costcenter"), t.getString("billno")+costdriverMsg);
			}else if(costObjectId == 0L) {
                toAllocBills.add(t.getLong("id"));
            }
        });
		// Nothing to allocate means no algo context is opened.
		if (toAllocBills.isEmpty()) {
            return;
        }
		String allocStatus = "2";
		// 启用按工序归集时,分配状态为未分配
		if (enableProcessCost) {
		    allocStatus = "0";
        }

		// The context is closed after both the main and the process passes.
		try (AlgoContext context = Algo.newContext()) {

		    // 分配
		    doAlloc(toAllocBills, allocStatus, report);
			// 启用按工序归集
			if (enableProcessCost) {
			    ProcessMatAllocProcessor.doProcessAlloc(toAllocBills, "2",
                        report, "aca");
            }
        }
	}

	/**
	 * Copies collection fields onto a new allocation bill. For lines without a cost object it
	 * matches the standard with conflict reporting; a key such as "500@project,lot" sets driver
	 * 500 and allocation dimension "project,lot". Extension fields are copied by name.
	 */
	private static void setBillData(DynamicObject allocBill, DynamicObject bill, Map<String, Object> costaccountMap,
									Date createTime, Map<String, String> matAllocStdMap, Map<String, IDataEntityProperty> matAllocExtFieldMap,
									Map<String, Tuple<String, String>> conflict, Map<Long, Set<String>> materialGroupErrorMessage) {
		allocBill.set("manuorg", bill.getLong("manuorg"));
		allocBill.set("org", bill.getLong("org"));
		allocBill.set("costcenter", bill.getLong("costcenter"));
		allocBill.set("biztype", bill.getString("biztype"));
		allocBill.set("srcbiztype", bill.getString("srcbiztype"));
		allocBill.set("bizdate", bill.getDate("bizdate"));
		allocBill.set("srcbilltype", bill.getString("srcbilltype"));
		Long costobjectId = bill.getLong("costobject");
		// Only shared lines need a standard; direct lines are detailed by setAllocDetail.
		if (costobjectId == null || costobjectId == 0) {
			String costdriverKey = getMatAllocStdCostDriver(bill.getLong("org"), bill.getLong("manuorg"),
					bill.getLong("costcenter"), bill.getLong("material"), bill.getLong("matversion"),
					bill.getLong("auxpty"), bill.getLong("materialgroup"),matAllocStdMap, conflict, materialGroupErrorMessage);
			if(!StringUtils.isEmpty(costdriverKey)){
				String[] costdriverArr = costdriverKey.split("@");
				allocBill.set("costdriver", Long.parseLong(costdriverArr[0]));
				if(costdriverArr.length > 1){
					allocBill.set("allocdim", costdriverArr[1]);
				}
			}
		}
		allocBill.set("material", bill.getLong("material"));
		allocBill.set("matversion", bill.getLong("matversion"));
		allocBill.set("auxpty", bill.getLong("auxpty"));
		allocBill.set("warehouse", bill.getLong("warehouse"));
		allocBill.set("location", bill.getLong("location"));
		allocBill.set("costobject", bill.getLong("costobject"));
		allocBill.set("lotcoderule", bill.get("lotcoderule"));
		allocBill.set("unit", bill.getLong("unit"));
		allocBill.set("baseunit", bill.getLong("baseunit"));
		allocBill.set("appnum", bill.getString("appnum"));
		allocBill.set("productgroup", bill.getLong("productgroup"));
		allocBill.set("costaccount", costaccountMap.get("costaccountId"));
		allocBill.set("period", costaccountMap.get("currentperiodId"));
		allocBill.set("currency", costaccountMap.get("currencyId"));
		// New bills start as draft "A", automatic, unallocated and public; setAllocDetail
		// overrides status and use type for direct lines.
		allocBill.set("billstatus", "A");
		// 分配类型
		allocBill.set("alloctype", AcaAllocEnum.ALLOCTYP_AUTO.getValue());
		// 分配状态
		allocBill.set("allocstatus", AcaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
		// 单据编号，来源单据编号+分录行号+成本账簿编码
        String rowIndex = bill.getString("seq");
        // Source billno, row seq and cost account number give, for example, "MC001_3_CA01".
        String billno = bill.getString("billno") + "_" + rowIndex + "_" + costaccountMap.get("costaccountnum");
        allocBill.set("billno", billno);
		// Links the bill to its collection entry and business entry, which
		// getImportDataBillEntryId uses to skip lines already imported.
		allocBill.set("matcollect", bill.getLong("entryid"));
		allocBill.set("matusesrcbillentryid", bill.getLong("sourcebillentryid"));
		allocBill.set("usetype", AcaAllocEnum.USETYPE_PUBLIC.getValue());
		allocBill.set("creator", RequestContext.get().getCurrUserId());
		allocBill.set("createtime", createTime);
		allocBill.set("modifier", RequestContext.get().getCurrUserId());
		allocBill.set("modifytime", createTime);
		allocBill.set("isreturnitem", bill.get("isrework"));
		allocBill.set("productnum", bill.get("productnum"));
		allocBill.set("subproductnum", bill.get("subproductnum"));
		allocBill.set("product", bill.get("product"));
		allocBill.set("sourcebillid", bill.get("sourcebillid"));
		allocBill.set("project", bill.get("project"));
		allocBill.set("configuredcode", bill.get("configuredcode"));
		allocBill.set("tracknumber", bill.get("tracknumber"));
		allocBill.set("wbs", bill.get("wbs"));
		allocBill.set("profitcenter", bill.get("profitcenter"));
		allocBill.set("collconfig", bill.get("collconfig"));
		allocBill.set("calckeycol", bill.get("keycolid"));
		allocBill.set("keycolfield", bill.get("keycol"));

		// 扩展字段
		if (!CadEmptyUtils.isEmpty(matAllocExtFieldMap)) {
			// Each extension field is copied from the same-named alias on the collection row.
			for (Map.Entry<String, IDataEntityProperty> entry : matAllocExtFieldMap.entrySet()) {
				allocBill.set(entry.getKey(), bill.get(entry.getKey()));
			}
		}
	}

	/**
	 * 获取需要引入的材料耗用归集分录id
	 */
	private static Set<Long> getImportDataBillEntryId(Map<String, Object> costaccountMap, boolean isDealPublic) {
		// Non-merge variant: the three-argument call returns a single entry under "0", whose value
		// is the id set, or an empty set.
		Map<String, Set<Long>> importDataBillEntryId = getImportDataBillEntryId(costaccountMap, isDealPublic, false);
		Set<Long> result = Collections.emptySet();
		if (!CadEmptyUtils.isEmpty(importDataBillEntryId)) {
			result = importDataBillEntryId.entrySet().iterator().next().getValue();
		}
		return result;
	}

	/**
	 * 获取需要引入的材料耗用归集分录id，merge为true时按合并维度分组
	 */
	private static Map<String, Set<Long>> getImportDataBillEntryId(Map<String, Object> costaccountMap, boolean isDealPublic, boolean merge) {

		// 首先找已经分配过的单据，已经分配过不需要再分配
		Long orgId = (Long) costaccountMap.get("org");
		// Returns entry ids of audited collection bills in the period that have no allocation bill
		// yet. In merge mode they are grouped by a key of cost center, source type, key column,
		// product group, rework flag, collect config and product.
		QFilter orgIdQF = new QFilter("org", "=", orgId);
		Object currentperiodId = costaccountMap.get("currentperiodId");
		QFilter periodQF = new QFilter("id", "=", currentperiodId);
		DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "begindate, enddate",
				new QFilter[] { periodQF });
		// An unknown period gives an empty map.
		if (periods.isEmpty()) {
			return Collections.emptyMap();
		}
		DynamicObject period = periods.get(0);
		QFilter begindateQF = new QFilter("bookdate", ">=", period.getDate("begindate"));
		QFilter enddateQF = new QFilter("bookdate", "<=", period.getDate("enddate"));
		QFilter costaccountQF = new QFilter("costaccount", "=", costaccountMap.get("costaccountId"));
		costaccountQF.and("period", "=", currentperiodId);
		QFilter appNumQf = new QFilter("appnum", "=", costaccountMap.get("appnum"));
        // matcollect 分配单来源单据相关 ， srcentryid-- 合并分配单来源
		List<Long> existAllocIds = new ArrayList<>();
		// Both direct sources (matcollect) and merged sources (srcentryid) of existing bills count
		// as already imported.
		try (DataSet existAllocBills = QueryServiceHelper.queryDataSet("AcaMatAllocHelper.getImportDataId1",
				"aca_matalloc",
				"matcollect, srcmergeentry.srcmermatcollid srcentryid",
				new QFilter[] { orgIdQF, costaccountQF, appNumQf }, null)) {
			for (Row row : existAllocBills) {
				existAllocIds.add(row.getLong("matcollect"));
				existAllocIds.add(row.getLong("srcentryid"));
			}
		}

		QFilter billstatusQF = new QFilter("billstatus", "=", "C");
		// A given cost-object list restricts the import to those cost objects.
		List<Long> costObjectList = (List<Long>) costaccountMap.get("costObjectList");
		// 成本对象来源
		QFilter costObjectQF = null;
		// 有传入成本对象，取传入的成本对象
		if (costObjectList != null && !costObjectList.isEmpty()) {
			costObjectQF = new QFilter("entryentity.costobject", "in", costObjectList);
		}
		// 不是处理公共费用的情况下，默认取成本对象不是0（分开费用）的
		if (!isDealPublic && costObjectQF == null) {
			// Without public costs and without a list, only lines with a cost object are read.
			costObjectQF = new QFilter("entryentity.costobject", "!=", 0L);
		}

		// Bills of this cost account or of account 0.
		QFilter costAccountQF = new QFilter("costaccount", "in",
				new Object[] { costaccountMap.get("costaccountId"), 0L });

		// 找到成本中心数据
		Set<Long> costCenterIds = null;
		// Only cost centers with orgduty 4, optionally narrowed to a costCenterId set in the
		// context; a value of another type is logged and ignored.
		QFilter costCenterQF = new QFilter("costcenter.orgduty", "=", 4L);
		try {
			costCenterIds = (Set<Long>) costaccountMap.get("costCenterId");
			if (!CadEmptyUtils.isEmpty(costCenterIds)) {
				costCenterQF = costCenterQF.and("costcenter", "in", costCenterIds);
			}
		} catch (Exception e1) {
			logger.error("材料耗用分配引入-获取成本中心失败");
		}
		QFilter[] qfilterArr = new QFilter[] { billstatusQF, orgIdQF, begindateQF, enddateQF,
				appNumQf, costObjectQF, costAccountQF, costCenterQF };
		// Non-null conditions are logged as text.
		StringBuilder filterSb = new StringBuilder();
		for (QFilter qf : qfilterArr) {
			if (qf != null) {
				filterSb.append(qf.toString()).append(" ");
			}
		}
		logger.info("材料耗用分配引入-获取需要引入的数据条件：{}", filterSb);

		Set<Long> totalIds = Sets.newHashSetWithExpectedSize(1024);
		Map<String, Set<Long>> idMap = new HashMap<>(1024);

		try (DataSet importDataIdDataSet = QueryServiceHelper.queryDataSet("AcaMatAllocHelper.getImportDataId",
				"aca_matusecollect",
				"org, costaccount, costcenter, srcbilltype, collconfig,entryentity.id AS entryid, entryentity.keycolid AS calckeycol, entryentity.productgroup AS productgroup, entryentity.isrework AS isrework, entryentity.product AS product",
				qfilterArr, null)) {
			int size = 0;
			for (Row row : importDataIdDataSet) {
				Long entryId = row.getLong("entryid");
				// Non-merge mode collects every id and removes existing ones after the loop; merge
				// mode skips existing ids as it goes.
				if (!merge) {
					totalIds.add(entryId);
					continue;
				}
				if (existAllocIds.contains(entryId)) {
					continue;
				}
				String mergeKey = String.format("%s@%s@%s@%s@%s@%s@%s", CostCenterAllocHelper.getLongValue(row, "costcenter"),
						row.getString("srcbilltype"), CostCenterAllocHelper.getLongValue(row, "calckeycol"), CostCenterAllocHelper.getLongValue(row, "productgroup"),
						row.getBoolean("isrework"), CostCenterAllocHelper.getLongValue(row, "collconfig"), CostCenterAllocHelper.getLongValue(row, "product"));
				// Ids are grouped under their merge key, so each group can be handled together.
				idMap.computeIfAbsent(mergeKey, k -> new HashSet<>(16))
						.add(entryId);
				size++;
			}

			if (!merge) {
				totalIds.removeAll(existAllocIds);
			}
			logger.info("材料耗用分配引入-需要引入的单据id数：{}", size);
		}

		if (!merge) {
			return Collections.singletonMap("0", totalIds);
		}
		return idMap;
	}


	/**
	 * 为未分配且成本动因为空的分配单重新匹配分配标准
	 */
	public static void setMatAllocStdNull(Set<Long> ids){
	    // Re-matches standards for unallocated bills (status "0") that have no driver, and saves
	    // only the bills that got one.
	    QFilter idFilter = new QFilter("id", "in", ids);
	    idFilter.and("allocstatus", "=", "0");
		idFilter.and("costdriver", "=", 0);
		DynamicObject[] dynObjs = BusinessDataServiceHelper.load(
		        "aca_matalloc",
				"id,org,costaccount,costcenter,costdriver,manuorg, material,matversion,auxpty,allocdim",
				new QFilter[] { idFilter });
		if (dynObjs.length == 0) {
			return;
		}
		Long orgId = 0L, costAccountId = 0L;
		Map<Long, List<DynamicObject>> costcenterInIdMap = new HashMap<>(16);
		// The org comes from the last bill and the cost account from the first non-empty one; a
		// single standard map is built for that pair.
		for (DynamicObject dynObj : dynObjs) {
			orgId = dynObj.getLong("org.id");
			if (CadEmptyUtils.isEmpty(costAccountId)) {
				costAccountId = dynObj.getLong("costaccount.id");
			}
			Long costcenterId = dynObj.getLong("costcenter.id");
			costcenterInIdMap.computeIfAbsent(costcenterId, t -> new ArrayList<>()).add(dynObj);
		}
		// 获取标准
		Map<String, String> matAllocStdMap = getMatAllocStdMap(orgId, costAccountId, "aca");

		List<DynamicObject> saveObjs = new ArrayList<>();
		// Matched with the material's group and without conflict reporting.
		for (DynamicObject dynObj : dynObjs) {
			// 匹配到标准时才更新保存
			String costdriverKey = getMatAllocStdCostDriver(dynObj.getLong("org.id"), dynObj.getLong("manuorg.id"),
                    dynObj.getLong("costcenter.id"), dynObj.getLong("material.id"),
					dynObj.getLong("matversion.id"), dynObj.getLong("auxpty.id"),
					dynObj.getLong("material.group.id"),
					matAllocStdMap);
			if (!StringUtils.isEmpty(costdriverKey)) {
				String[] costdriverArr = costdriverKey.split("@");
				dynObj.set("costdriver", Long.parseLong(costdriverArr[0]));
				if(costdriverArr.length > 1){
					dynObj.set("allocdim", costdriverArr[1]);
				}
				saveObjs.add(dynObj);
			}
		}
		if (saveObjs.size() == 0) {
			return;
		}
		SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
	}


	/**
	 * Values for non-system drivers. A complex driver evaluates its formula, a work-activity
	 * driver reads work quantities, a resource-linked driver reads resource usage and the rest
	 * read custom driver records; an unknown id gives null.
	 */
	public static DataSet getAllocDataByDiyCostDrive(Map<String, Object> itemMap, boolean isMaterialGroup) {


		QFilter filter = new QFilter("id", "=", itemMap.get("costdriver"));
		DynamicObjectCollection costDrivers = QueryServiceHelper.query("cad_costdriver", "id,iscomplexcd,formula,number,name,isrelatedwork,workactivity,islinkresource,matchpattern,resource.fbasedataid resource,resourcetype,matchreport,costtype",
				new QFilter[]{filter});
		DataSet complexCostDriverValue;
		if (costDrivers.isEmpty()) {
			return null;
		} else if (costDrivers.get(0).getBoolean("iscomplexcd")) {
			// 复合成本动因  - 先获取最底层基础动因
			// complexCostDriverValue 依次为 org,costcenter,costobject,materialgroup,material,submaterial,value
			complexCostDriverValue = getComplexCostDriverValue(costDrivers.get(0), itemMap, isMaterialGroup);
			if (complexCostDriverValue == null) {
				return null;
			}
			// complexCostDriverValue is non-null at this point.
			long costDriverId = costDrivers.get(0) == null ? 0 : costDrivers.get(0).getLong("id");
			// 如有MFT系统库存动因， 则根据成本对象过滤物料为生产订单获取时填充物料的物料, 目的是使成本对象的物料即物料为业务的物料
			if (isContainMtfStockDriver(costDriverId)) {
				// 收集成本对象
				Set<Long> costObjectIds = new HashSet<>(256);
				// For stock-based formulas, each cost object's material replaces the row material,
				// so that rows carry the cost object's material.
				complexCostDriverValue.copy().forEach(s -> costObjectIds.add(s.getLong("costobject")));

				if (!CadEmptyUtils.isEmpty(costObjectIds)) {
					// [ qFilter: id in 成本对象id集合 ]
					QFilter idQFilter = new QFilter("id", "in", costObjectIds);
					//  [ costObjectMatDs: id, material ]
					DataSet costObjectMatDs = QueryServiceHelper.queryDataSet("getcostobjectmat",
							"cad_costobject", "id,material", idQFilter.toArray(), null);

					// 移除原有material字段 使用生产订单成本对象的material字段
					complexCostDriverValue = complexCostDriverValue.removeFields(new String[] {"material"});
					// The inner join drops rows whose cost object is not found.
					complexCostDriverValue = complexCostDriverValue.join(costObjectMatDs, JoinType.INNER)
							.on("costobject", "id")
							.select(complexCostDriverValue.getRowMeta().getFieldNames(), new String[] {"material"}).finish();
				}
			}
			// Summed per org, cost center, cost object, material group, material and sub-material.
			complexCostDriverValue = complexCostDriverValue
					.groupBy(new String[]{"org", "costcenter", "costobject", "materialgroup", "material", "submaterial"})
					.sum("value").finish();
		} else if (costDrivers.get(0).getBoolean("isrelatedwork")) {
			//作业动因 - 依次为 org,costcenter,costobject,material,value
			complexCostDriverValue = getWorkActiveData(itemMap, costDrivers.get(0).get("workactivity"));
		} else if (costDrivers.get(0).getBoolean("islinkresource")) {
			//关联资源

			String valueField = "facthour";
			// matchreport "much" reads factuse; anything else reads facthour.
			if ("much".equals(costDrivers.get(0).getString("matchreport"))) {
				valueField = "factuse";
			}
			Set<Long> resourceIds = null;
			String matchpattern = costDrivers.get(0).getString("matchpattern");
			// Pattern "resource" takes the resources listed on the driver, one query row per
			// resource; otherwise resource types are decoded.
			if ("resource".equals(matchpattern)) {
				resourceIds = new HashSet<>(32);
				for (DynamicObject costDriver : costDrivers) {
					resourceIds.add(costDriver.getLong("resource"));
				}
			} else {
				Set<String> resTypeSet = new HashSet<>(32);
				String resTypes = costDrivers.get(0).getString("resourcetype");
				if (!StringUtils.isEmpty(resTypes)) {
					String[] resTypsArr = resTypes.split(",");
					for (String restype : resTypsArr) {
						// Codes A to E map to equipment, tools, tool equipment, mould and manpower
						// resource types; unknown codes are ignored.
						if ("A".equals(restype)) {
							resTypeSet.add("mpdm_equipment");
						} else if ("B".equals(restype)) {
							resTypeSet.add("mpdm_toolsresource");
						} else if ("C".equals(restype)) {
							resTypeSet.add("mpdm_toolequip");
						} else if ("D".equals(restype)) {
							resTypeSet.add("mpdm_mould");
						} else if ("E".equals(restype)) {
							resTypeSet.add("mpdm_manuperson");
						}
					}
				}
				resourceIds = getResourceFromType(resTypeSet);
			}
			// No resources gives null; no outsourcing filter is applied to usage.
			if (resourceIds.isEmpty()) {
				return null;
			} else {
				complexCostDriverValue = getResourceBillQtyBy(itemMap, resourceIds, valueField, "");
			}
		} else {
			// 自定义动因 - 依次为 org,costcenter,costobject,material,value
			complexCostDriverValue = getDiyData(itemMap);
		}

		return complexCostDriverValue;
	}

	/**
	 * A null work activity gives null; otherwise the audited work-quantity rows of the driver and
	 * activity inside the period, main products only.
	 */
	private static DataSet getWorkActiveData(Map<String, Object> allocMap, Object workactId) {
		if (workactId == null) {
			return null;
		}
		String selectFields = "org,costcenter,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.entryqty value";
		QFilter filter = QFilter.of("billstatus = 'C' and org = ? and costcenter = ? ", allocMap.get("org"),
				allocMap.get("costcenter"));

		andCostaccountFilter(filter, (Long) allocMap.get("costaccount"), "sca_workqtycollec");

		filter.and(new QFilter("costdriver", "=", allocMap.get("costdriver")) );
		filter.and(new QFilter("workactivity", "=", workactId) );
		filter.and(QFilter.of("bizdate >= ? and bizdate <= ?", allocMap.get("begindate"), allocMap.get("enddate")));
		filter.and(new QFilter("entryentity.costobject.bizstatus", "=", "A"));
		filter.and("entryentity.costobject.producttype", "=", "C");

		return queryStdValDataBy("sca_workqtycollec", selectFields, filter, allocMap);
	}

	/**
	 * Custom driver values. Rows may target a cost center, a cost-center group (expanded to its
	 * members) or neither; all are filtered to the bill's cost center and summed per org, cost
	 * center, cost object and material.
	 */
	private static DataSet getDiyData(Map<String, Object> allocMap) {
		// org,costcenter,costobject,material,value
		String selectFields = "org,costcenter,costcentergroup,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.entryqty value";
		// Unboxing needs org in the map; a missing periodId becomes 0.
		long orgId = (long) allocMap.get("org");
		QFilter filter = QFilter.of("org = ?", allocMap.get("org"));
		filter.and(new QFilter("costdriver", "=", allocMap.get("costdriver")));
		long periodId = allocMap.get("periodId") == null ? 0L : (Long) allocMap.get("periodId");
		filter.and("entryentity.costobject.producttype", "=", "C");

		if (allocMap.get("costaccount") != null) {
			filter.and(new QFilter("costaccount", "=", allocMap.get("costaccount")));
		}
		// Records need a non-zero effective period, and their effective window must contain the
		// period end.
		filter.and(new QFilter("effectperiod", "!=", 0L));
		filter.and(AcaMatAllocHelper.getEffectDateFilter(periodId));

		DataSet allDiyCostDriverDs = QueryServiceHelper.queryDataSet(
				"AcaMatAllocHelper.getDiyData",
				"sca_diycostdriver",
				selectFields,
				filter.toArray(),
				null);

		DataSet centerDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter != 0");

		DataSet noCenterDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup == 0");

		DataSet groupDiyCostDriverDs = allDiyCostDriverDs
				.filter("costcenter == 0 and costcentergroup != 0")
				.removeFields(new String[]{"costcenter"});
		DataSet costCenterGroupDs = FormulaUtil.getCostCenterGroupDs(orgId, periodId);
		Set<Long> costCenterIds = new HashSet<>(16);
		centerDiyCostDriverDs.copy().forEach(s -> costCenterIds.add(s.getLong("costcenter")));
		if (!CadEmptyUtils.isEmpty(costCenterIds)) {
			// Centers with rows of their own are removed from the group expansion, so a
			// center-level row wins: group G with centers 1 and 2, center 1 having its own row,
			// applies the group row only to 2.
			costCenterGroupDs = costCenterGroupDs.filter("costcenter not in " + CadUtils.setToSql(costCenterIds));
		}

		//成本中心组转换为成本中心维度的动因数据
		//costcenter,costcentergroup,org,costobject,material,value
		groupDiyCostDriverDs = groupDiyCostDriverDs.join(costCenterGroupDs, JoinType.INNER)
				.on("costcentergroup", "id")
				.select(groupDiyCostDriverDs.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();

		//costcenter,costcentergroup,org,costobject,material,value
		DataSet diyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, groupDiyCostDriverDs).union(noCenterDs);

		//将单据上的costcenter作其他成本中心的过滤条件
		diyCostDriverDs = diyCostDriverDs.filter("costcenter = " + allocMap.get("costcenter"));

		// Summed per org, cost center, cost object and material.
		diyCostDriverDs = diyCostDriverDs.executeSql("select org,costcenter,costobject,material,sum(value) value group by org,costcenter,costobject,material");
		return diyCostDriverDs;
	}

	/**
	 * A record is valid when effectdate <= period end < expdate; for a period ending on day 31, a
	 * record that expires on day 31 is excluded.
	 */
	public static QFilter getEffectDateFilter(Long periodId) {

		// 获取期末时间
		Date date = getEndDateByPeriod(periodId);
		QFilter dateFilter = new QFilter("effectdate", "<=", date);
		dateFilter.and("expdate", ">", date);
		return dateFilter;
	}

	/**
	 * 获取期间结束日
	 */
	private static Date getEndDateByPeriod(Long periodId){
		// A missing period falls back to the current date.
		QFilter qFilter = new QFilter("id", "=", periodId);
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,enddate", qFilter.toArray());
		if(period == null){
			return new Date();
		}
		return period.getDate("enddate");
	}

	/**
	 * 获取计算成本记录行数据
	 *
	 * @return resultMap key:bizbillentryid,value:datas
	 */
	private static Map<Long, DynamicObject> getCalCostRecord(Long costAccountId, List<Long> sourceBillIds) {
		// Keyed by business entry id; when two records share one, the later row wins.
		DynamicObjectCollection costRecords = getCalCostRecordData(costAccountId, sourceBillIds);
		Map<Long, DynamicObject> resultMap = new HashMap<>();
		costRecords.forEach(e -> {
			long bizbillentryid = e.getLong("bizbillentryid");
			resultMap.put(bizbillentryid, e);
		});
		return resultMap;
	}


	/**
	 * 获取成本调整单行数据
	 *
	 * @return resultMap key:entryid,value:datas
	 */
	private static Map<Long, DynamicObject> getCalCostAdjust(Long costAccountId, List<Long> sourceBillIds) {
		// Keyed by adjustment entry id, which toAlloc matches against sourcebillentryid.
		DynamicObjectCollection costRecords = getCalCostAdjustData(costAccountId, sourceBillIds);
		Map<Long, DynamicObject> resultMap = new HashMap<>();
		costRecords.forEach(e -> {
			long bizbillentryid = e.getLong("entryid");
			resultMap.put(bizbillentryid, e);
		});
		return resultMap;
	}


	/**
	 * 获取计算成本记录行数据
	 */
	private static DynamicObjectCollection getCalCostRecordData(Long costAccountId, List<Long> sourceBillIds) {
		// Audited cost records of the given business bills in this cost account, excluding
		// datatype 'A'.
		String fields = "biztype.number biztypenum,bizbillid,entry.bizbillentryid bizbillentryid,entry.actualcost actualcost,entry.material material,"
				+ "entry.assist assist,entry.caldimension.caldimension caldimension,entry.noupdatecalfields noupdatecalfields";
		DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costrecord_subentity", fields, new QFilter[]{
				new QFilter("bizbillid", "in", sourceBillIds),
				new QFilter("costaccount", "=", costAccountId),
				new QFilter("billstatus", "=", "C"),
				new QFilter("datatype", "!=", 'A')
		});
		return costRecords;
	}

	/**
	 * 获取成本调整单行数据
	 */
	private static DynamicObjectCollection getCalCostAdjustData(Long costAccountId, List<Long> sourceBillIds) {
		// adjustamt is aliased actualcost, so toAlloc reads records and adjustments the same way.
		String fields = "id,entryentity.id entryid,entryentity.adjustamt actualcost,entryentity.material material,"
				+ "entryentity.assist assist,entryentity.caldimension.caldimension caldimension,entryentity.noupdatecalfields noupdatecalfields";
		DynamicObjectCollection costRecords = QueryServiceHelper.query("cal_costadjust_subentity", fields, new QFilter[]{
				new QFilter("id", "in", sourceBillIds),
				new QFilter("costaccount", "=", costAccountId),
				new QFilter("billstatus", "=", "C")
		});
		return costRecords;
	}

	/**
	 * 设置材料分配单明细以及单头信息
	 */
	private static void setAllocDetail(DynamicObject allocBill, DynamicObject bill, Map<Long, Long[]> matIdToPairMap, Map<String, Object> costaccountMap, List<DynamicObject> calCostRecList) {
		// Adds one detail row for the line's cost object with the bill's total qty and amount, and
		// marks the bill confirmed, audited and direct.
		DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
		Long materialId = allocBill.getLong("material");
		// When the material has no element pair, the element fields stay empty.
		Long[] eleSubElePair = matIdToPairMap.get(materialId);
		DynamicObject entry = entryentity.addNew();
		BigDecimal price = BigDecimal.ZERO;
		// Price is the accumulated amount over the line qty, 10 decimals, HALF_UP: 100 over 3
		// gives 33.3333333333; qty 0 leaves price 0.
		if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("qty")) != 0) {
			price = allocBill.getBigDecimal("useamount").divide(bill.getBigDecimal("qty"), 10, RoundingMode.HALF_UP);
		}
		long costObjectId = bill.getLong("costobject");
		entry.set("costobejctentry", costObjectId);
		entry.set("qty", allocBill.getBigDecimal("useqty"));
		entry.set("amount", allocBill.get("useamount"));
		entry.set("price", price);
		if (eleSubElePair != null) {
			entry.set("subelemententry", eleSubElePair[1]);
			entry.set("elemententry", eleSubElePair[0]);
		}
		entry.set("processentryid", bill.getLong("processentryid"));
		allocBill.set("allocstatus", AcaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
		allocBill.set("billstatus", "C");
		allocBill.set("alloctor", RequestContext.get().getCurrUserId());
		allocBill.set("allocatedate", new Date());
		allocBill.set("usetype", AcaAllocEnum.USETYPE_DRIECT.getValue());
	}

	/**
	 * Reads the cost type's element type master id and resolves the element that owns the
	 * sub-element.
	 */
	public static Long getEleInfo(Object costtypeId, Long subEle) {
		DynamicObject costtype = BusinessDataServiceHelper.loadSingle(costtypeId, "cad_costtype");
		Long eletype = costtype.getLong("elementtype.masterid");
		Long element = AcaAlgoxElementHelper.getElementBySubele(Long.valueOf(subEle.toString()), eletype);
		return element;
	}

	/**
	 * Expands and tokenizes a complex formula and loads each base driver's values by its
	 * allocation class. Cost-center drivers come from FormulaUtil, cost-object drivers from the
	 * system collectors, material-group drivers from classified materials, and the rest are passed
	 * as material drivers; FormulaUtil.startCostObjectCalculate then evaluates the expression.
	 */
	private static DataSet getComplexCostDriverValue(DynamicObject complexCostDriver, Map<String, Object> itemMap, boolean isMaterialGroup) {
		String formula = complexCostDriver.getString("formula");
		String currentNumber = complexCostDriver.getString("number");
		String currentName = complexCostDriver.getString("name");
		long costDriverId = complexCostDriver.getLong("id");
		try {
			// An expansion error is logged and gives null here, where isContainMtfStockDriver
			// rethrows it.
			formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, costDriverId);
		} catch (Exception e) {
			logger.error("复合成本动因公式出现嵌套异常", e);
			logger.error("getCompleteFormula error, formula is:{}", formula);
			return null;
		}
		List<String> suffixList = FormulaUtil.analyticFormula(formula);
		//获取公式中所有的基础成本动因，并多基础成本动因合并后，进行四则运算
		DataSet opResultDs = null;
		DataSet totalDriverDs = null;
		// Unboxing requires periodId, org and costaccount in the map.
		long periodId = (long) itemMap.get("periodId");
		long orgId = (long) itemMap.get("org");
		long costAccountId = (long) itemMap.get("costaccount");
		List<String> materials = new ArrayList<>();
		List<String> materialGroups = new ArrayList<>();
		DataSet classifiedMaterialDataSet = null;
		Map<String, Object> paramMap = new HashMap<>();
		if (suffixList == null || suffixList.isEmpty()) {
			return null;
		}

		for (String number : suffixList) {
			// Tokens that are not operators and consist only of digits are read as driver ids.
			if ("+-*/()".indexOf(number) < 0 && isInteger(number)) {
				QFilter qFilter = new QFilter("id", "=", Long.valueOf(number));
				DynamicObject costDriver = QueryServiceHelper.queryOne("cad_costdriver", "id,number,allocclass,ismatgroupcal", qFilter.toArray());
				if (costDriver != null) {
					DataSet diyCostDriverDs;
					costDriverId = costDriver.getLong("id");

					// The shared map is overwritten with the base driver, so getCostDriverValue
					// dispatches on it; afterwards the map holds the last base driver's id and
					// number.
					itemMap.put("costdriver", costDriverId);
					itemMap.put("stdnumber", costDriver.getString("number"));

					String allocClass = costDriver.getString("allocclass");
					if ("COSTCENTER".equals(allocClass)) {
						// Cost-center rows carry cost object 0 and material 0, summed per org,
						// cost center and beneficiary cost center.
						diyCostDriverDs = FormulaUtil.getDiyDsOnCostCenter(costDriverId,orgId,costAccountId,periodId,"aca");
						//获取数据源中的成本中心所有字段，再增加costdriver字段
						diyCostDriverDs = diyCostDriverDs.executeSql("select " + costDriverId + " as costdriver,org,costcenter,benefcostcenter,0 as costobject,0 as material,sum(value) value group by costdriver,org,costcenter,benefcostcenter");
						totalDriverDs = union(totalDriverDs, diyCostDriverDs);
					} else if ("COSTOBJECT".equals(allocClass)) {
						// 成本对象，需返回material字段
						paramMap.put("itemmap",itemMap);
						DataSet costDriverValue = getCostDriverValue(itemMap,isMaterialGroup);
						if(costDriverValue != null){
							// The beneficiary cost center is set equal to the cost center, so
							// cost-object rows have the same columns as cost-center rows for the
							// union.
							costDriverValue = costDriverValue.executeSql("select " + costDriverId + " as costdriver,org,costcenter,costobject,material,sum(value) value group by org,costcenter,costobject,material");
							costDriverValue = costDriverValue.executeSql("select costdriver,org,costcenter,costcenter as benefcostcenter,costobject,material,value");
						}
						totalDriverDs = union(totalDriverDs,costDriverValue);
					} else if ("MATERIALGROUP".equals(allocClass)) {
						QFilter filters = new QFilter("org", "=",orgId);
						filters.and(new QFilter("appnum", "=","aca"));
						filters.and(new QFilter("costdriver.id", "=",costDriverId));
						filters.and(new QFilter("effectperiod", "!=",0L));
						filters.and(new QFilter("costaccount", "=",costAccountId));
						filters.and(getEffectDateFilter(periodId));
						// Effective custom records of a material-group driver, whose groups are
						// expanded to materials under the record's standard.
						DynamicObject[] diyCostDriverDys = BusinessDataServiceHelper.load("sca_diycostdriver","costdriver,org,materialgroupstd,entryentity,entryentity.materialgroup",filters.toArray());
						for (DynamicObject diyCostDriverDy : diyCostDriverDys){
							DynamicObject materialGroupStandard = diyCostDriverDy.getDynamicObject("materialgroupstd");
							DynamicObjectCollection entryEntity = diyCostDriverDy.getDynamicObjectCollection("entryentity");

							Set<DynamicObject> materialGroupSet = new HashSet<>(16);
							entryEntity.forEach(s -> materialGroupSet.add(s.getDynamicObject("materialgroup")));

							DataSet materialDataSet = getClassifiedMaterialDataSet(materialGroupSet, materialGroupStandard);
							if(classifiedMaterialDataSet == null){
								classifiedMaterialDataSet = materialDataSet;
							}else{
								// Repeated material-group pairs from several records are dropped.
								classifiedMaterialDataSet = classifiedMaterialDataSet.union(materialDataSet).distinct();
							}
						}
						// The driver is listed with its ismatgroupcal flag for the calculation.
						materialGroups.add(String.valueOf(costDriverId));
						paramMap.put(String.valueOf(costDriverId),costDriver.getBoolean("ismatgroupcal"));
					} else {
						materials.add(String.valueOf(costDriverId));
					}
				}
			}

		}

		paramMap.put("exp",suffixList);
		paramMap.put("isMaterialGroup",isMaterialGroup);
		paramMap.put("materialGroup",materialGroups);
		paramMap.put("simulCostTypeId",complexCostDriver.getLong("costtype"));
		paramMap.put("material",materials);
		paramMap.put("costtype",itemMap.get("costtype"));
		paramMap.put("orgId",orgId);
		paramMap.put("costAccountId",costAccountId);
		paramMap.put("periodId",periodId);
		paramMap.put("appId","aca");
		paramMap.put("subMat",itemMap.get("material"));
		paramMap.put("subAuxpty",itemMap.get("auxpty"));
		//后续四则运算需要全字段进行计算，因此，不能在汇总前做数据安成本对象过滤

		if(totalDriverDs != null && !totalDriverDs.isEmpty()){
			// Evaluation runs only when some base driver returned rows.
			boolean isConSiAux = false;
			// isConSiAux is true when any custom record of a material driver specifies an
			// auxiliary property.
			if(!CadEmptyUtils.isEmpty(materials)){
				QFilter qFilter = new QFilter("org", "=",orgId);
				qFilter.and(new QFilter("costaccount", "=", costAccountId));
				qFilter.and(new QFilter("appnum", "=", "aca"));
				Set<Long> costDriverIds = new HashSet<>(16);
				materials.forEach(s ->costDriverIds.add(Long.parseLong(s)));
				qFilter.and(new QFilter("costdriver", "in", costDriverIds));
				qFilter.and(new QFilter("entryentity.matauxpty", "!=", 0L));
				isConSiAux = QueryServiceHelper.exists("sca_diycostdriver", qFilter.toArray());
			}
			paramMap.put("isConSiAux",isConSiAux);
			opResultDs = FormulaUtil.startCostObjectCalculate(paramMap, totalDriverDs,classifiedMaterialDataSet,isConSiAux);
		}
		if(opResultDs != null){
			// The caller expects exactly these columns in this order.
			return opResultDs.select("org,costcenter,costobject,materialgroup,material,submaterial,value");
		}
		return null;
	}



    /**
     * Maps materials to the selected group they fall under: groups and their descendants under the
     * standard are listed and each material's group is replaced by its selected ancestor. With
     * selected "01" and child "01.02", a material in "01.02" comes out under "01".
     */
    public static DataSet getClassifiedMaterialDataSet(Set<DynamicObject> materialGroupSet, DynamicObject materialGroupStandard) {
        // default material group standard when none is given
        Object pkValue = 730148448254487552L;
        // Without a standard, the fixed default standard id is used.
        if (materialGroupStandard != null) {
            pkValue = materialGroupStandard.getPkValue();
        }
        DataSet classifiedMaterialDataSet = null;
        if (materialGroupSet != null && materialGroupSet.size() > 0) {
            Set<Long> groupIds = new HashSet(10);
            for (DynamicObject materialGroup : materialGroupSet) {
                long materialGroupId = materialGroup.getLong("id");
                groupIds.add(materialGroupId);
            }
            QFilter filter = new QFilter("standard", "=", pkValue);
            QFilter groupFilter = new QFilter("id", "in", groupIds);
            DynamicObjectCollection materialgroup = QueryServiceHelper.query("bd_materialgroup", "id,parent,longnumber", groupFilter.toArray());
            // Keeps groups of the standard whose longnumber equals a selected one or starts with
            // it plus the delimiter.
            filter.and(getGroupFilter(materialgroup, true, "longnumber"));
            Set<Long> allGroupIds = new HashSet(16);
            List<Tuple2<Long, String>> materialGroupIdAndLongNumberList = new ArrayList();
            DataSet groupDataSet = QueryServiceHelper.queryDataSet("FormulaUtil.getClassifiedMaterialDataSet", "bd_materialgroup", "id,longnumber", filter.toArray(), (String)null);
            // The DataSet is closed in finally; a close error is attached to a primary error
            // instead of replacing it.
            Throwable primaryError = null;
            try {
                for (Row row : groupDataSet) {
                    allGroupIds.add(row.getLong("id"));
                    materialGroupIdAndLongNumberList.add(new Tuple2<>(row.getLong("id"), row.getString("longnumber")));
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (groupDataSet != null) {
                    if (primaryError != null) {
                        try {
                            groupDataSet.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        groupDataSet.close();
                    }
                }
            }
            Map<Long, List<Long>> groupToSubGroupMap = new HashMap(10);
            // Pairs every selected group with each listed group whose longnumber starts with its
            // own, itself included.
            for (int i = 0; i < materialGroupIdAndLongNumberList.size(); i++) {
                Tuple2<Long, String> groupTuple = materialGroupIdAndLongNumberList.get(i);
                String groupNum = (String)groupTuple.t2;
                if (groupNum != null && groupIds.contains(groupTuple.t1)) {
                    for (int j = 0; j < materialGroupIdAndLongNumberList.size(); j++) {
                        Tuple2<Long, String> subgroupTuple = materialGroupIdAndLongNumberList.get(j);
                        String subGroupNum = (String)subgroupTuple.t2;
                        if (subGroupNum != null && subGroupNum.startsWith(groupNum)) {
                            groupToSubGroupMap.computeIfAbsent(groupTuple.t1, t -> new ArrayList<>()).add(subgroupTuple.t1);
                        }
                    }
                }
            }
            // In-memory maingroup -> subgroup table built from those pairs.
            RowMeta mainRowMeta = new RowMeta(new Field[] { new Field("maingroup", DataType.LongType), new Field("subgroup", DataType.LongType) });
            DataSetBuilder builder = Algo.create("maingrouptosub").createDataSetBuilder(mainRowMeta);
            for (Map.Entry<Long, List<Long>> entry : groupToSubGroupMap.entrySet()) {
                for (Long subGroupId : entry.getValue()) {
                    builder.append(new Object[] { entry.getKey(), subGroupId });
                }
            }
            DataSet mainGroupDataSet = builder.build();
            QFilter groupfilter = new QFilter("group", "in", allGroupIds);
            DataSet materialGroupDataSet = QueryServiceHelper.queryDataSet("FormulaUtil.getClassifiedMaterialDataSet", "bd_materialgroupdetail", "group as materialgroup,material", groupfilter.toArray(), (String)null);
            // A left join, so materials whose group has no main group keep their own group.
            materialGroupDataSet = materialGroupDataSet.leftJoin(mainGroupDataSet).on("materialgroup", "subgroup").select(new String[] { "materialgroup", "material" }, new String[] { "maingroup" }).finish();
            classifiedMaterialDataSet = materialGroupDataSet.select("material,case when maingroup is not null then maingroup else materialgroup end as materialgroup");
        }
        return classifiedMaterialDataSet;
    }
    /**
     * ORs "longnumber like <number><delimiter>%" and "longnumber in <numbers>" over the given
     * groups, starting from the false "1 != 1"; an empty collection gives "1=1", which matches
     * everything.
     */
    public static QFilter getGroupFilter(DynamicObjectCollection materialgroupColl, boolean isFromFilteInfo, String fieldName) {
        if (materialgroupColl != null && materialgroupColl.size() > 0) {
            DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
            GroupProp group = (GroupProp)(Object)property;
            String longNumberDLM = "";
            // The delimiter comes from the parent property when it is a ParentBasedataProp,
            // otherwise it is empty.
            if ((Object)group instanceof ParentBasedataProp) {
                longNumberDLM = ((ParentBasedataProp)(Object)group).getLongNumberDLM();
            }
            QFilter groupFilter = QFilter.of("1 != 1", new Object[0]);
            Set<String> groupNumSet = new HashSet(16);
            for (DynamicObject matgroup : materialgroupColl) {
                String longnumber;
                // longnumber is read directly, or from fbasedataid on multi-basedata rows.
                if (isFromFilteInfo) {
                    longnumber = matgroup.getString("longnumber");
                } else if (matgroup.getDataEntityType().getProperties().get("fbasedataid") == null) {
                    longnumber = matgroup.getString("longnumber");
                } else {
                    longnumber = matgroup.getDynamicObject("fbasedataid").getString("longnumber");
                }
                groupFilter.or(new QFilter(fieldName, "like", longnumber + longNumberDLM + "%"));
                groupNumSet.add(longnumber);
            }
            if (!groupNumSet.isEmpty()) {
                groupFilter.or(new QFilter(fieldName, "in", groupNumSet));
            }
            return groupFilter;
        } else {
            return QFilter.of("1=1", new Object[0]);
        }
    }
    /**
     * True only for non-blank text made of digits; "-5" and "1.0" are false.
     */
    public static boolean isInteger(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(text).matches();
    }
    /**
     * Dispatches on the map's stdnumber with isComplex true; a missing number becomes "null" and
     * goes to the custom-driver path.
     */
    public static DataSet getCostDriverValue(Map<String, Object> itemMap, boolean isMaterialGroup) {
        String stdNumber = String.valueOf(itemMap.get("stdnumber"));
        return getCostCenterValues(stdNumber, itemMap, isMaterialGroup, true);
    }
    /**
     * Returns the non-null side, or the distinct union; two identical rows with value 5 collapse
     * into one.
     */
    private static DataSet union(DataSet dataSet1, DataSet dataSet2) {
        if (dataSet1 == null && dataSet2 == null) {
            return null;
        } else if (dataSet1 == null) {
            return dataSet2;
        } else if (dataSet2 == null) {
            return dataSet1;
        } else {
            DataSet result = dataSet1.union(dataSet2).distinct();
            return result;
        }
    }
    /**
     * Builds "material@version@aux@manuorg", with 0 for empty parts and the time in milliseconds
     * appended when a date is given; ("300", null, 7, 2, null) gives "300@0@7@2".
     */
    public static String getStrKey(String materialId, Long matVersionId, Long auxptyId, Long manuorg, Date createDate) {
        materialId = AcaAlgoxEmptyOrZeroUtils.isEmpty(matVersionId) ? materialId + "@0" : materialId + "@" + matVersionId;
        materialId = AcaAlgoxEmptyOrZeroUtils.isEmpty(auxptyId) ? materialId + "@0" : materialId + "@" + auxptyId;
        materialId = AcaAlgoxEmptyOrZeroUtils.isEmpty(manuorg) ? materialId + "@0" : materialId + "@" + manuorg;
        if (createDate != null) {
            materialId = materialId + "@" + createDate.getTime();
        }
        return materialId;
    }

    /**
     * Standards of the org, account and app turned into match keys; conflict and allocDimSet are
     * optional out-parameters.
     */
    public static Map<String, String> getMatAllocStdMap(Long orgId, Long costAccount, String appnum, Map<String, Tuple<String, String>> conflict, Set<String> allocDimSet) {
        DataSet stdDataSet = getAllMaterialAllocStdandard(orgId, costAccount, appnum);

        Map<String, String> map = matchMaterialGroup(stdDataSet, conflict, allocDimSet);
        return map;
    }

    public static Map<String, String> getMatAllocStdMap(Long orgId, Long costAccount, String appnum) {
        return getMatAllocStdMap(orgId, costAccount, appnum, null, null);
    }


    /**
     * Turns standard rows into key -> "driver@allocdim". A row without a group gives one key with
     * group 0; a row with a group gives one key per material of the group and its descendants,
     * with the material id in the last slot. The "lot" dimension is recorded as the lotcoderule
     * field.
     */
    protected static Map<String, String> matchMaterialGroup(DataSet stdDataSet, Map<String, Tuple<String, String>> conflict, Set<String> allocDimSet) {
        Map<String, String> map = new HashMap(32);
        if (stdDataSet.isEmpty()) {
            return map;
        }
        // Consumes the DataSet by hasNext/next.
        while (stdDataSet.hasNext()) {
            Row row = (Row)stdDataSet.next();
            // 成本动因
            Long costdriverId = row.getLong("costdriver");
            // 分配维度
            String allocdim = row.getString("allocdim");
            if(!CadEmptyUtils.isEmpty(allocdim)){
                String[] split = allocdim.split(",");
                for (String dim : split){
                    String field = dim;
                    if(!CadEmptyUtils.isEmpty(dim)){
                        if("lot".equals(dim)){
                            field = "lotcoderule";
                        }
                        if(allocDimSet!=null)
                            allocDimSet.add(field);
                    }
                }
            }
            // Driver 500 with dimension "project" gives "500@project"; a null dimension is
            // formatted as "null".
            String costdriverKey = String.format("%s@%s", costdriverId,allocdim);

            Long materialgroup = getRowLongVal(row, "materialgroup");
            if (CadEmptyUtils.isEmpty(materialgroup)) {
                String uniqKey = String.format("%s@%s@%s@%s@%s@%s@%s", getRowLongVal(row, "org"),
                        getRowLongVal(row, "manuorg") ,
                        getRowLongVal(row, "costcenter"),
                        getRowLongVal(row, "bmaterial"),
                        getRowLongVal(row, "matversion"),
                        getRowLongVal(row, "auxpty"),
                        materialgroup);
                // When several rows produce the same key, the later row's driver wins.
                map.put(uniqKey, costdriverKey);
            }else {
                String billNo = row.getString("billno");
                //主界面物料组标准
                Long materialGroupStandard = getRowLongVal(row, "standard");
                if (CadEmptyUtils.isEmpty(materialGroupStandard)) {
                    // An empty header standard falls back to the default standard id.
                    materialGroupStandard = 730148448254487552L;
                }
                //单据分录物料组标准
                Long entryStandard = getRowLongVal(row, "entrystandard");
                String materialGroupNumber = row.getString("materialgrouplongnumber");
                // Materials of the entry group and its descendants under the entry's own standard.
                Set<Long> materialIds = getGroupMaterial(materialgroup, entryStandard, materialGroupNumber);
                for (Long id : materialIds) {
                    String uniqKey = String.format("%s@%s@%s@%s@%s@%s@%s", getRowLongVal(row, "org"),
                            getRowLongVal(row, "manuorg"),
                            getRowLongVal(row, "costcenter"),
                            getRowLongVal(row, "bmaterial"),
                            getRowLongVal(row, "matversion"),
                            getRowLongVal(row, "auxpty"),
                            id);

                    map.put(uniqKey, costdriverKey);
                    // 分录物料组标准与主界面物料组标准不一致
                    if (!materialGroupStandard.equals(entryStandard) && conflict != null) {
                        // Keys whose entry standard differs from the header standard are recorded
                        // as conflicts with the bill number and group number.
                        conflict.put(uniqKey, new Tuple<>(billNo, materialGroupNumber));
                    }
                }
            }
        }
        return map;
    }

    /**
     * Audited standards of the org and app that have not expired, for this account or account 0;
     * if any account-specific row exists, the account-0 rows are ignored.
     */
    private static DataSet getAllMaterialAllocStdandard(Long orgId, Long costAccount, String appnum) {
        QFilter stdFilter = QFilter.of("billstatus =?", new Object[] { "C" });
        stdFilter = stdFilter.and(new QFilter("org", "=", orgId));
        stdFilter = stdFilter.and(new QFilter("costaccount", "in", new Long[] { costAccount, Long.valueOf(0L) }));
        stdFilter = stdFilter.and("appnum", "=", appnum);
        stdFilter = stdFilter.and("expdate", ">=", new Date());
        DataSet resultDataSet = QueryServiceHelper.queryDataSet("MatAllocHelper.getMatAllocStdMap", "sca_matallocstd", "id,billno,org,costaccount,manuorg,allocentry.costcenter costcenter,allocentry.bmaterial bmaterial,allocentry.matversion matversion,allocentry.auxpty auxpty,allocentry.materialgroup materialgroup,allocentry.materialgroup.longnumber materialgrouplongnumber,allocentry.materialgroup.standard entrystandard,allocentry.costdriver costdriver,allocentry.allocdim allocdim,materialgroupstandard standard", new QFilter[] { stdFilter }, null);
        DataSet stdDataSet = resultDataSet.copy().filter("costaccount > 0");
        if (stdDataSet.isEmpty()) {
            stdDataSet = resultDataSet.filter("costaccount = 0");
        }
        return stdDataSet;
    }

    /**
     * Materials in the group and, when a long number is given, in every group under the standard
     * whose longnumber starts with it plus the delimiter ("!" unless the parent property supplies
     * one).
     */
    public static Set<Long> getGroupMaterial(Long groupId, Long standardId, String groupLongNum) {
        Set<Long> groupIds = Sets.newHashSet();
        groupIds.add(groupId);
        if (StringUtils.isNotEmpty(groupLongNum)) {
            DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
            GroupProp group = (GroupProp)(Object)property;
            String longNumberDLM = "!";
            if ((Object)group instanceof ParentBasedataProp) {
                longNumberDLM = ((ParentBasedataProp)(Object)group).getLongNumberDLM();
            }
            QFilter groupFilter = new QFilter("standard", "=", standardId);
            groupFilter.and("longnumber", "like", groupLongNum + longNumberDLM + "%");
            DataSet groupDs = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroup", "id,number,standard", groupFilter.toArray(), null);
            Throwable groupError = null;
            try {
                for (Row row : groupDs) {
                    groupIds.add(row.getLong("id"));
                }
            } catch (Throwable error) {
                groupError = error;
                throw error;
            } finally {
                if (groupDs != null) {
                    if (groupError != null) {
                        try {
                            groupDs.close();
                        } catch (Throwable closeError) {
                            groupError.addSuppressed(closeError);
                        }
                    } else {
                        groupDs.close();
                    }
                }
            }
        }
        Set<Long> materialIds = Sets.newHashSet();
        QFilter filter = new QFilter("group", "in", groupIds);
        DataSet classifiedMaterialDataSet = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroupdetail", "material", filter.toArray(), null);
        Throwable materialError = null;
        try {
            for (Row row : classifiedMaterialDataSet) {
                materialIds.add(row.getLong("material"));
            }
        } catch (Throwable error) {
            materialError = error;
            throw error;
        } finally {
            if (classifiedMaterialDataSet != null) {
                if (materialError != null) {
                    try {
                        classifiedMaterialDataSet.close();
                    } catch (Throwable closeError) {
                        materialError.addSuppressed(closeError);
                    }
                } else {
                    classifiedMaterialDataSet.close();
                }
            }
        }
        return materialIds;
    }
    /**
     * A missing value reads as 0, so keys always use "0".
     */
    private static Long getRowLongVal(Row row, String key) {
        return getLongVal(row.getLong(key));
    }

    /**
     * Null becomes 0; any other value is returned unchanged.
     */
    private static Long getLongVal(Long val) {
        if (val == null) {
            return 0L;
        }
        return val;
    }

    /**
     * Matching without conflict reporting.
     */
    public static String getMatAllocStdCostDriver(Long orgId, Long manuOrg, Long costcenter, Long material, Long matversion, Long auxpty, Long materialgroup, Map<String, String> stdMap) {
        return getMatAllocStdCostDriver(orgId, manuOrg, costcenter, material, matversion, auxpty, materialgroup, stdMap, null, null);
    }


  /**
   * 获取共耗物料分配标准值
   * 按匹配串从精确到宽泛依次查找，命中即返回；命中的标准存在物料分类冲突时记录错误信息并返回空串，
   * 全部未命中时返回空串。
   */
  public static String getMatAllocStdCostDriver(Long orgId, Long manuOrg, Long costcenter,
      Long material, Long matversion, Long auxpty, Long materialgroup,
      Map<String, String> stdMap, Map<String, Tuple<String, String>> conflict,
      Map<Long, Set<String>> materialGroupErrorMessage) {
    // Nulls become 0 so that keys match matchMaterialGroup's format; orgId is used as given.
    manuOrg = getLongVal(manuOrg);
    costcenter = getLongVal(costcenter);
    material = getLongVal(material);
    matversion = getLongVal(matversion);
    auxpty = getLongVal(auxpty);
    // 拼接匹配串（注意需要按规则顺序（不同的标准具体明细的顺序也是按此顺序）
    String keyFormat = "%s@%s@%s@%s@%s@%s@%s";
    // Probes run from the most specific key to the broadest and return on the first hit. A hit
    // that is in conflict adds a message under the cost center and returns "".
    logger.info("获取分配标准完整的匹配串:核算组织：{}生产组织：{}，成本中心：{}，物料：{}，物料版本：{}，辅助属性：{}", orgId, manuOrg,
        costcenter, material, matversion, auxpty);
    String key;
    // 匹配串：核算组织+生产组织+成本中心+物料+物料版本+辅助属性+物料分组
    logger.info("匹配串：{}",
        String.format(keyFormat, orgId, manuOrg, costcenter, material, matversion, auxpty, 0));
    // With org 1, manuorg 2, cost center 3, material 4, version 5 and aux 6, the first key probed
    // is "1@2@3@4@5@6@0".
    if (manuOrg != 0L) {
      key = String.format(keyFormat, orgId, manuOrg, costcenter, material, matversion, auxpty, 0);
      // A conflict is recorded only when both out-maps are given; the caller then sees "" and
      // leaves the driver empty.
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+生产组织+成本中心+****+成本材料分组
      key = String.format(keyFormat, orgId, manuOrg, costcenter, 0, 0, 0, material);
      // "1@2@3@0@0@0@4": the material sits in the group slot, where matchMaterialGroup put each
      // material expanded from a group.
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+成本中心+物料+物料版本+辅助属性+物料分组
      key = String.format(keyFormat, orgId, 0, costcenter, material, matversion, auxpty, 0);
      // "1@0@3@4@5@6@0": any production org, this cost center, exact material.
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+成本中心+****+成本材料分组
      key = String.format(keyFormat, orgId, 0, costcenter, 0, 0, 0, material);
      // "1@0@3@0@0@0@4": any production org, this cost center, group entry covering material 4.
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+生产组织+成本中心+****+****
      key = String.format(keyFormat, orgId, manuOrg, costcenter, 0, 0, 0, 0);
      // "1@2@3@0@0@0@0": production org and cost center with no material or group.
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+成本中心+****+****
      key = String.format(keyFormat, orgId, 0, costcenter, 0, 0, 0, 0);
      // "1@0@3@0@0@0@0": cost center only.
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+生产组织+****+物料+物料版本+辅助属性+物料分组
      key = String.format(keyFormat, orgId, manuOrg, 0, material, matversion, auxpty, 0);
      // "1@2@0@4@5@6@0": production org and exact material, any cost center.
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+****+物料+物料版本+辅助属性+物料分组
      key = String.format(keyFormat, orgId, 0, 0, material, matversion, auxpty, 0);
      // "1@0@0@4@5@6@0": exact material at org level.
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+生产组织+****+****+物料分组
      key = String.format(keyFormat, orgId, manuOrg, 0, 0, 0, 0, material);
      // "1@2@0@0@0@0@4": production org with a group entry covering the material.
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+****+****+物料分组
      key = String.format(keyFormat, orgId, 0, 0, 0, 0, 0, material);
      // "1@0@0@0@0@0@4": group entry covering the material at org level.
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+生产组织+****+****+****
      key = String.format(keyFormat, orgId, manuOrg, 0, 0, 0, 0, 0);
      // "1@2@0@0@0@0@0": production org only.
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+****+****+****
      key = String.format(keyFormat, orgId, 0, 0, 0, 0, 0, 0);
      // "1@0@0@0@0@0@0": the broadest, org-only key.
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
    } else {
      // With manuorg 0, the probes that would repeat the manuorg-0 keys are left out, leaving six;
      // cost center 3 and material 4 start with "1@0@3@4@5@6@0".
      key = String.format(keyFormat, orgId, 0, costcenter, material, matversion, auxpty, 0);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+成本中心+****+成本材料分组
      key = String.format(keyFormat, orgId, 0, costcenter, 0, 0, 0, material);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+成本中心+****+****
      key = String.format(keyFormat, orgId, 0, costcenter, 0, 0, 0, 0);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+****+物料+物料版本+辅助属性+物料分组
      key = String.format(keyFormat, orgId, 0, 0, material, matversion, auxpty, 0);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+****+****+成本材料分组
      key = String.format(keyFormat, orgId, 0, 0, 0, 0, 0, material);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
      // 匹配串：核算组织+****+****+****+****
      key = String.format(keyFormat, orgId, 0, 0, 0, 0, 0, 0);
      if (stdMap.containsKey(key)) {
        if (materialGroupErrorMessage != null && conflict != null && conflict.containsKey(key)) {
          final Tuple<String, String> billNumberAndMaterialGroup = conflict.get(key);
          materialGroupErrorMessage.computeIfAbsent(costcenter, k -> new HashSet<>(16))
              .add(String.format(
                  ResManager.loadKDString("共耗材料分配标准%1$s物料分类%2$s与物料分类标准不匹配。",
                      "AcaMatAllocHelper_16", "macc-aca-algox"),
                  billNumberAndMaterialGroup.item1, billNumberAndMaterialGroup.item2));
          return "";
        }
        return stdMap.get(key);
      }
    }
    // No key matched; "" tells callers to leave the driver unset.
    return "";
  }
}
