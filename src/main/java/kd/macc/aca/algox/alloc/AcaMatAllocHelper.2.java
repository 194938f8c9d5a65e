package kd.macc.aca.algox.alloc;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.alloc.input.AllocDataParameter;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.AcaCalcRangeHelper;
import kd.macc.aca.algox.utils.FormulaUtil;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Builds the allocation parameter for material allocation, including per cost center and driver
 * standard values keyed by cost object dimensions.
 */
public class AcaMatAllocHelper {

    // 材料用量定额Id
    private static final  Long MAT_QUOTA_Id = 1554353182669544448L;

    /**
     * Items without a cost driver are ignored. Standard data is keyed by cost center and driver in
     * "costcenter@driver" form, for example "100@200".
     */
    private static AllocDataParameter wrapParam(Map<Long, Map<String, Object>> allocMap,
        Map<Long, Map<Long, Set<String>>> collDataMap, Map<Long, Map<Long, Long[]>> matIdToPiarMap,
        Map<Long, Set<String>> otherPgMap, Map<String, Object> pageParamMap) {

        AllocDataParameter param = new AllocDataParameter();
        param.setCollDataMap(collDataMap);
        param.setMatIdToPairMap(matIdToPiarMap);

        // Loaded lazily, only when an SO cost object is met.
        Set<Long> currentCalcCostobjectRange = null;
        Map<Long, Long> driverCostTypeMap = new HashMap<>();
        Set<Long> costDriverIds = new HashSet<>(16);
        Set<String> allocDimStrs = new HashSet<>(10);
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
        // Built from the distinct allocdim strings of all items.
        Set<String> allocDims = getAllocDims(allocDimStrs);
        if (!costDriverIds.isEmpty()) {
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and("status", "=", "C");
            qFilter.and("appnum", "=", "aca");
            qFilter.and("id", "in", costDriverIds);
            // Drivers with cost type 0 get no entry, so their cost type is later null.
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
        ThreeTuple<Set<Long>, Set<Long>, Set<Long>> matQuotaTuple = getCostdriverMatQuate(costDriverIds);
        for (Map.Entry<Long, Map<String, Object>> entry : allocMap.entrySet()) {
            Map<String, Object> itemMap = entry.getValue();
            Long costDriverId = (Long)itemMap.get("costdriver");
            Long costcenterId = (Long)itemMap.get("costcenter");
            Long materialId = (Long)itemMap.get("material");
            Long auxptyId = (Long)itemMap.get("auxpty");
            // These are overwritten on every item, so after the loop they hold the last item's
            // costaccount and org. Both fields must be present on every item, or toString throws.
            costaccountId = Long.valueOf(itemMap.get("costaccount").toString());
            orgId = Long.valueOf(itemMap.get("org").toString());

            String costDriverkey = String.format("%s@%s", costcenterId, costDriverId);
            String stdNumber = String.valueOf(itemMap.get("stdnumber"));
            if (!StringUtils.isEmpty(stdNumber) && !AcaAlgoxEmptyOrZeroUtils.isEmpty(costDriverId)) {
                // The auxiliary property goes into the key only for drivers in item2 or item3.
                // Those sets always contain the stock and base quantity drivers themselves.
                boolean isAddAuxpty = !CadEmptyUtils.isEmpty(auxptyId)
                    && (matQuotaTuple.item2.contains(costDriverId) || matQuotaTuple.item3.contains(costDriverId));
                // Example: cost center 100, driver 200, material 300, no auxiliary property gives
                // "100@200@300@0".
                String materialkey =
                    String.format("%s@%s@%s@%s", costcenterId, costDriverId, materialId, isAddAuxpty ? auxptyId : 0L);
                boolean materialGet = matQuataKeys.add(materialkey);
                Long costType = driverCostTypeMap.get(costDriverId);
                // Written back even when the item is skipped below. It is null for drivers
                // filtered out by the enable, status, app or nonzero cost type conditions.
                itemMap.put("costtype", costType);
                // Skip a cost center and driver pair already loaded unless the driver's formula
                // uses the material quota, stock quantity or base quantity and this material key
                // is new. Such drivers are loaded once per material; others are loaded once per
                // pair.
                if (allocstdValueDataSets.containsKey(costDriverkey)
                    && (!materialGet || (!matQuotaTuple.item1.contains(costDriverId)
                        && !matQuotaTuple.item2.contains(costDriverId)
                        && !matQuotaTuple.item3.contains(costDriverId)))) {
                    continue;
                }
                boolean isMaterialGroup = isMaterialGroupCostDriver(costDriverId);
                // 获取分配标准数据
                DataSet costCenterValues = getCostCenterValues(stdNumber, itemMap, isMaterialGroup, false);
                // Record the pair as loaded with no data, so later items of a non-quota driver
                // skip the query.
                if (costCenterValues == null) {
                    allocstdValueDataSets.put(costDriverkey, null);
                    continue;
                }
                Map<Long, Map<String, BigDecimal>> costObjectValueMaps = new HashMap<>(16);
                Map<Long, Long> materialGroupMap = new HashMap<>(16);
                List<String> fieldNames = Arrays.asList(costCenterValues.getRowMeta().getFieldNames());
                for (Row row : costCenterValues) {
                    Long costobjectId = row.getLong("costobject");
                    BigDecimal value = row.getBigDecimal("value");
                    if (value.compareTo(BigDecimal.ZERO) == 0) {
                        //排除值为0的
                        continue;
                    }
                    Long subMaterialId = 0L;
                    // 子物料来源定额的。就是定额的物料
                    if (matQuotaTuple.item2.contains(costDriverId) || matQuotaTuple.item3.contains(costDriverId)) {
                        // For stock or base quantity drivers the sub-material is the item's own
                        // material, not a column of the standard data.
                        subMaterialId = materialId;
                    } else {
                        // 子物料来源单据
                        if (fieldNames.contains("submaterial")) {
                            subMaterialId = row.getLong("submaterial");
                        }
                    }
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
                QFilter costObjFilter = new QFilter("id", "in", costObjectValueMaps.keySet());
                // 多维度
                StringBuilder selectFields =
                        new StringBuilder("id costobject,material,biztype,isrework,producenum,auxpty,profitcenter");
                for (String dim : allocDims) {
                    if ("project".equals(dim)) {
                        // The project number is read under the alias project, so key fields and
                        // dimension names still match.
                        selectFields.append(",projectnumber project");
                    } else {
                        selectFields.append(",").append(dim);
                    }
                }
                // Reuse the pair's existing map so quota-based drivers add each material's values
                // to the same map. A pair stored as null by an earlier empty result starts a fresh
                // map.
                Map<String, BigDecimal> costCenterValueMaps =
                    allocstdValueDataSets.get(costDriverkey) == null ? Maps.newHashMapWithExpectedSize(16) : allocstdValueDataSets.get(costDriverkey);
                try (
                    DataSet costObjectResult = QueryServiceHelper.queryDataSet("AcaMatAllocHelper-costobject",
                        "cad_costobject", selectFields.toString(), costObjFilter.toArray(), null)) {
                    for (Row row : costObjectResult) {
                        Long costobjectId = row.getLong("costobject");
                        // SO cost objects are kept only when in the current period's calculation
                        // range. The range is loaded once, on first need, using that item's
                        // periodId, and then reused for all later items.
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

                        if(!CadEmptyUtils.isEmpty(subMaterialValueMap)) {
                            String materialGroup = String.format("&&materialgroup=%s", materialGroupMap.get(costobjectId));
                            for (Map.Entry<String, BigDecimal> materialValue : subMaterialValueMap.entrySet()) {
                                String subMaterial = String.format("&&submaterial=%s", materialValue.getKey());
                                // Example key:
                                // "costobject=5&&material=300&&biztype=...&&profitcenter=9&&materialgroup=0&&submaterial=300@0".
                                // Field order follows selectFields, then the allocation
                                // dimensions.
                                String key = getRowStringKey(row, costObjectResult.getRowMeta(), materialGroup, subMaterial);
                                costCenterValueMaps.put(key, materialValue.getValue());
                            }
                        }
                    }
                }
                allocstdValueDataSets.put(costDriverkey, costCenterValueMaps);
            }
        }

        param.setReworkAllocSelf(getIsReworkAllocSelf());

        param.setProductGroupMatSet(otherPgMap);
        param.setAllocStdValueColls(allocstdValueDataSets);

        // 设置分录名称
        param.setProcessingAllocEntity("aca_matalloc");
        param.setAllocDims(allocDims);
        if (!CadEmptyUtils.isEmpty(pageParamMap)) {
            param.getPageParamMap().putAll(pageParamMap);
        }

        Object userId = RequestContext.get().getCurrUserId();
        // Falls back to 1 when the request has no current user.
        param.setAllocor(userId == null ? 1L : Long.parseLong(String.valueOf(userId)));
        // 设置参数是否过滤空维度
        param.setFilterEmptyDim("0".equals(CadBgParamUtils.getCadBgParamForString("allocFilterEmptyDim", "1")));
        // 设置参数是否过滤数量为0的产量
        param.setFilterQtyZero("1".equals(CadBgParamUtils.getCadBgParamForString(orgId, "allocFilterZeroQty", "1")));
        // Uses the last item's cost account.
        param.setProfitCenterCostAccount(ProfitCenterHelper.isProfitCenterCostAccount(costaccountId));
        return param;
    }

    /*查询复杂公式定额是否引用了材料用量定额、期间产量、基本量
    *
    */
    private static ThreeTuple<Set<Long>, Set<Long>, Set<Long>> getCostdriverMatQuate(Set<Long> costDriverIds) {
        // item1 holds formula drivers that reference MAT_QUOTA_Id, item2 those that reference
        // stock quantity, and item3 those that reference base quantity.
        ThreeTuple<Set<Long>, Set<Long>, Set<Long>> tuple = new ThreeTuple(Sets.newHashSet(), Sets.newHashSet(), Sets.newHashSet());
        QFilter qFilter = new QFilter("id", "in", costDriverIds);
        qFilter.and("iscomplexcd", "=", "1");

        DynamicObjectCollection costDrivers = QueryServiceHelper.query("cad_costdriver", "id,iscomplexcd,formula,number,name",
                new QFilter[] {qFilter});
        for (DynamicObject costDriver : costDrivers) {
            String formulaStr = costDriver.getString("formula");
            String completeFormula = FormulaUtil.getCompleteFormula(formulaStr, costDriver.getString("number"), costDriver.getString("name"), costDriver.getLong("id"));
            // Drivers whose completed formula is blank add nothing to any set.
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

        // Add the stock and base quantity drivers themselves, so a plain driver of either kind is
        // keyed and valued like a formula that references it.
        tuple.item2.add(CostDriverIdConstant.MFT_STOCK_ACA);
        tuple.item3.add(CostDriverIdConstant.MFT_STOCK_BASEQTY_ACA);

        return tuple;
    }

    /**
     * Joins "field=value" pairs with "&&". appd and subMaterial are appended as-is, so they must
     * carry their own leading "&&".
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
        String fkey = "aca_reworkacself";
        String strSql = "SELECT FVALUE FROM T_IM_INVDBPARAM WHERE FKEY = '" + fkey + "'";
        try (DataSet batSizeData = DB.queryDataSet("getparam", new DBRoute("scm"), strSql)) {
            // Only the first row counts. Any value other than "0" means true.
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
        DynamicObject costDriver =
            QueryServiceHelper.queryOne("cad_costdriver", "id,iscomplexcd,formula", idFilter.toArray());
        // 如果是复杂公式定额
        if (costDriver.getBoolean("iscomplexcd")) {
            String formulaStr = costDriver.getString("formula");
            if (!StringUtils.isNotBlank(formulaStr)) {
                // 公式是空，直接返回
                return false;
            }
            // Parses the stored formula as-is, and any referenced driver with allocclass
            // MATERIALGROUP is enough.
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
            case "CD_ACA000001_sys":
                // 自制的
                costCenterValues = getCompeteBillDataBy(itemMap, false);
                break;
            // 连接点A区
            case "CD_ACA000025_sys":
                costCenterValues = getJoinSideCompeteBillDataBy(itemMap, "A");
                break;
            // 连接点B区
            case "CD_ACA000026_sys":
                costCenterValues = getJoinSideCompeteBillDataBy(itemMap, "B");
                break;
            // 委外的
            case "CD_ACA000007_sys":
                costCenterValues = getCompeteBillDataBy(itemMap, true);
                break;
            // 计划数量
            case "CD_ACA000002_sys":
                costCenterValues = getPlanBillDataBy(itemMap, "qty");
                break;
            // 在制数量
            case "CD_ACA000003_sys":
                costCenterValues = getPlanBillDataBy(itemMap, "wipqty");
                break;
            // 机器类资源工时
            case "CD_ACA000004_sys":
                Set<String> resTypeSet = new HashSet<>(16);
                resTypeSet.add("mpdm_equipment");
                resTypeSet.add("mpdm_toolsresource");
                resTypeSet.add("mpdm_toolequip");
                resTypeSet.add("mpdm_mould");
                Set<Long> resourceIds = getResourceFromType(resTypeSet);
                // No resources of these types leaves the standard data null.
                if (resourceIds.isEmpty()) {
                    break;
                }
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
                costCenterValues = getIsreworkCompeteBillDataBy(itemMap);
                break;
            case "CD_ACA000013_sys":
                costCenterValues = getAssistFinishCompeteBillDataBy(itemMap);
                break;
            case "CD_ACA000014_sys":
                costCenterValues = getOutAssistFinishCompeteBillDataBy(itemMap);
                break;
            case "CD_ACA000015_sys":
                costCenterValues = getReWorkAssistFinishCompeteBillDataBy(itemMap);
                break;
            // 期末在制
            case "CD_ACA000016_sys":
                costCenterValues = getEndInProduceQtyOnCostObject(itemMap);
                break;
            // 约当产量
            case "CD_ACA000017_sys":
                costCenterValues = getEquivalentOnCostObject(itemMap);
                break;
            case "CD_ACA000019_sys":
                costCenterValues = getMftStockOnCostObject(itemMap, isComplex);
                break;
            // 基本数量
            case "CD_ACA000027_sys":
                costCenterValues = getMftStockBaseQtyDs(itemMap);
                break;
            // 自定义定额
            default:
                // Any standard number not listed here is handled as a custom driver.
                costCenterValues = getAllocDataByDiyCostDrive(itemMap, isMaterialGroup);
        }

        // 获取联副产品的系数
        DataSet joinAndSecOnCostObject = getJoinAndSecOnCostObject(itemMap);
        if (joinAndSecOnCostObject != null) {
            // Co-product and by-product rows are summed per org, cost center, cost object and
            // material before being combined with the standard data.
            joinAndSecOnCostObject =
                joinAndSecOnCostObject.groupBy(new String[] {"org", "costcenter", "costobject", "material"}).sum("value")
                    .finish();
            // 和标准独立算，最后合并结果
            costCenterValues = union(costCenterValues, joinAndSecOnCostObject);
        }
        return costCenterValues;
    }

}
