/*
 * Splits one source row's consumed material quantity and amount over cost objects in proportion to
 * allocation standard values, and writes the result into an aca_matalloc bill. doAlloc passes each
 * row to doMatAlloc. doMatAlloc reads the cost driver and material scope from para and filters the
 * standard values entry by entry. Values filtered out are banked per material group through
 * setFilterMaterialMap, and dealMaterialGroupStdValue moves them back onto surviving entries of
 * the same group. getAllocMap then splits quantity and amount by ratio, pushing rounding
 * remainders onto the largest-value cost object, before the bill's entries are rebuilt, amounts
 * recomputed and the bill saved. Most failed checks are emitted through the Collector as (cost
 * center, check type, message) rows rather than thrown; a missing cost element pair raises
 * KDBizException.
 */
package kd.macc.aca.algox.alloc.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 材料耗用分配
 *
 */
public class MatAllocFunction extends AllocFunction {

    private static final Log logger = LogFactory.getLog(MatAllocFunction.class);
    private static final long serialVersionUID = -547462364191130911L;
    /**
     * Initial capacity for the working hash maps and sets; it only sizes them and has no effect on
     * results.
     */
    private static final int MAP_INITIAL_CAPACITY = 16;

    /**
     * Entry point per source row; all work is done in doMatAlloc, which emits error rows to the
     * collector and returns without saving when a check fails.
     */
    @Override
    public void doAlloc(RowX rowX, Collector collector) {
        doMatAlloc(rowX, collector);
    }

    /**
     * Emits a three-column error row: cost center id, a check type code, and the localized
     * message. This class uses "3" for missing scope or standard values, "4" for a zero or
     * negative total, and "5" for no valid values or no entries.
     */
    private void colErrorMsg(Long costcenter, String checktype, String msg, Collector collector) {
        RowX row = new RowX(3);
        row.set(0, costcenter);
        row.set(1, checktype);
        row.set(2, msg);
        collector.collect(row);
    }

    private void doMatAlloc(RowX rowX, Collector collector) {
        // Fixed positions in the source row: 6 is the total quantity, 7 the amount precision, 8
        // the quantity precision and 12 the total amount. Every other field is looked up by name
        // through sourceRowMeta.
        BigDecimal totalQty = rowX.getBigDecimal(6);
        int precision = rowX.getInteger(7);// 金额精度
        int qtyPrecision = rowX.getInteger(8);// 数量精度
        BigDecimal totalAmt = rowX.getBigDecimal(12);// 金额
        String materialIdStr = rowX.getString(sourceRowMeta.getFieldIndex("material"));// 物料
        String auxptyIdStr = rowX.getString(sourceRowMeta.getFieldIndex("auxpty"));// 辅助属性
        String allocDimStr = rowX.getString(sourceRowMeta.getFieldIndex("allocdim"));// 分配维度
        // A non-null allocdim page parameter replaces the dimension list carried on the row.
        if (para.getPageParamMap().containsKey("allocdim")) {
            if (para.getPageParamMap().get("allocdim") != null) {
                allocDimStr = para.getPageParamMap().get("allocdim").toString();
            }
        }
        // The comma-separated dimension names become a set with empty pieces dropped, so "a,,b"
        // yields {a, b}.
        Set<String> allocDims = new HashSet<>();
        if (!StringUtils.isEmpty(allocDimStr)) {
            String[] allocDimArr = allocDimStr.split(",");
            for (String dim : allocDimArr) {
                if (!StringUtils.isEmpty(dim)) {
                    allocDims.add(dim);
                }
            }
        }
        Long costdriverId = 0L;
        Long costcenterId = rowX.getLong(sourceRowMeta.getFieldIndex("costcenter"));// 成本中心
        String billno = rowX.getString(sourceRowMeta.getFieldIndex("billno"));// 单据编号
        Long productGroup = rowX.getLong(sourceRowMeta.getFieldIndex("productgroup"));

        Set<String> matScope = new HashSet<>(MAP_INITIAL_CAPACITY);
        // With no scope data at all, the row fails with a type 3 error. A missing entry for this
        // bill id (row column 0) ends the row silently instead.
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(para.getCollDataMap())) {
            colErrorMsg(costcenterId, "3",
                String.format(ResManager.loadKDString("单据编号“%1$s”分配标准上指定的分配范围为空。", "MatAllocFunction_24",
                    "macc-aca-algox", new Object[0]), billno),
                collector);
            logger.error("材料耗用分配-分配标准上指定的分配范围为空：{}", billno);
            return;
        }
        // para's scope data is keyed by the bill id in row column 0 and maps a cost driver id to
        // the set of material ids in scope.
        Map<Long, Set<String>> allocStdScopeMap = (Map<Long, Set<String>>) para.getCollDataMap().get(rowX.get(0));
        if (allocStdScopeMap == null) {
            return;
        }
        // Each entry overwrites costdriverId and matScope, so the values of the entry visited last
        // are the ones used.
        for (Map.Entry<Long, Set<String>> entry : allocStdScopeMap.entrySet()) {
            costdriverId = entry.getKey();// 成本动因
            matScope = entry.getValue();// 成本对象（物料范围）
        }
        // 计算分配标准值
        Map<String, BigDecimal> effectAllocStdValueMap = new HashMap<>(MAP_INITIAL_CAPACITY);
        BigDecimal totalValue = BigDecimal.ZERO;
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(para.getAllocStdValueColls())) {
            colErrorMsg(costcenterId, "3",
                String.format(ResManager.loadKDString("单据编号“%1$s”：%2$s分配标准值为空。", "MatAllocFunction_20",
                    "macc-aca-algox", new Object[0]), billno,
                    getCostcenterDriverMsg(costcenterId, costdriverId)),
                collector);
            logger.error("材料耗用分配-计算分配标准值为空：{}", billno);
            return;
        }
        // Standard values are stored per cost center and driver, keyed like "100@200" for cost
        // center 100 and driver 200.
        String costdriverKey = String.format("%s@%s", costcenterId, costdriverId);
        // 物料组总数分配值
        Map<String, BigDecimal> filterMaterialMap = new HashMap<>(MAP_INITIAL_CAPACITY);
        // When the product group has a material set, entries whose material@auxpty key is outside
        // it are dropped. An absent group leaves rangeMats empty, which disables that filter.
        Map<Long, Set<String>> productGroupMatSet = para.getProductGroupMatSet();
        Set<String> rangeMats = new HashSet<>(MAP_INITIAL_CAPACITY);
        if (productGroupMatSet.containsKey(productGroup)) {
            rangeMats = productGroupMatSet.get(productGroup);
        }
        // 计算标准值
        if (para.getAllocStdValueColls().containsKey(costdriverKey)) {
            Map<String, BigDecimal> allocStdValueMap =
                (Map<String, BigDecimal>) para.getAllocStdValueColls().get(costdriverKey);// 计算出来的分配标准值
            if (AcaAlgoxEmptyOrZeroUtils.isEmpty(allocStdValueMap)) {
                colErrorMsg(costcenterId, "3",
                    String.format(ResManager.loadKDString("单据编号“%1$s”：%2$s分配标准值为空。", "MatAllocFunction_20",
                        "macc-aca-algox", new Object[0]), billno,
                        getCostcenterDriverMsg(costcenterId, costdriverId)),
                    collector);
                logger.error("材料耗用分配-计算分配标准值为空：{}", billno);
                return;
            }
            Boolean isreturnitem = rowX.getBoolean(sourceRowMeta.getFieldIndex("isreturnitem"));// 退货物料
            String productnum = rowX.getString(sourceRowMeta.getFieldIndex("productnum"));// 生产订单
            Long product = rowX.getLong(sourceRowMeta.getFieldIndex("product"));// 生产订单物料
            // 实际分配标准值过滤处理
            for (Map.Entry<String, BigDecimal> entry : allocStdValueMap.entrySet()) {
                Map<String, String> costobjectFieldMap = getCostdriverValueKeyToMap(entry.getKey());
                String matId = costobjectFieldMap.get("material");// 物料
                String materialGroup = costobjectFieldMap.get("materialgroup");// 物料组
                String auxpty = costobjectFieldMap.get("auxpty");// 辅助属性
                String biztype = costobjectFieldMap.get("biztype");// 业务类型
                String isrework = costobjectFieldMap.get("isrework");
                String subMaterial = costobjectFieldMap.get("submaterial");
                String subauxpty = null;
                // A submaterial of "M1@A1" restricts the entry to source material M1 with
                // auxiliary property A1; "M1@" or "M1" checks the material only.
                if (!StringUtils.isEmpty(subMaterial)) {
                    // 格式为 物料@辅助属性
                    String[] subMaterialArr = subMaterial.split("@");
                    subMaterial = subMaterialArr[0];
                    if (subMaterialArr.length > 1) {
                        if (!CadEmptyUtils.isEmpty(subMaterialArr[1])) {
                            subauxpty = subMaterialArr[1];
                        }
                    }
                }
                String key = String.format("%s@%s", matId, auxpty);
                // Submaterial and product-group mismatches are discarded without banking their
                // value, unlike the filters that follow.
                if (!CadEmptyUtils.isEmpty(subMaterial)
                    && (!subMaterial.equals(materialIdStr)
                        || (subauxpty != null && !subauxpty.equals(auxptyIdStr)))) {
                    continue;
                }
                if (!CadEmptyUtils.isEmpty(rangeMats) && !rangeMats.contains(key)) {// 物料属性分组
                    continue;
                }
                // 不在指定分配范围内的物料按物料组累计后跳过
                if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(matScope)) {
                    // An empty scope admits every material. Matching uses the material id alone,
                    // not the auxiliary property.
                    if (!matScope.contains(matId)) {
                        setFilterMaterialMap(filterMaterialMap, materialGroup, entry.getValue());
                        continue;
                    }
                }
                // 按分配维度过滤
                if (!CadEmptyUtils.isEmpty(allocDims)) {
                    StringBuilder srcVal = new StringBuilder();
                    StringBuilder tarVal = new StringBuilder();
                    for (String dim : allocDims) {
                        String srcFieldVal = "null";
                        if (sourceRowMeta.getFieldIndex(dim, false) >= 0) {
                            srcFieldVal = rowX.getString(sourceRowMeta.getFieldIndex(dim));
                        }
                        if (!para.isFilterEmptyDim() && ("null".equals(srcFieldVal) || "".equals(srcFieldVal)
                            || "0".equals(srcFieldVal) || " ".equals(srcFieldVal))) {
                            // 不过滤空维度时，跳过源行上为空的维度
                            continue;
                        }
                        srcVal.append(srcFieldVal);
                        tarVal.append(costobjectFieldMap.get(dim));
                    }
                    if (!srcVal.toString().equals( tarVal.toString())) {
                        setFilterMaterialMap(filterMaterialMap, materialGroup, entry.getValue());
                        continue;
                    }
                }
                // 利润中心成本核算
                if (para.isProfitCenterCostAccount()
                    && sourceRowMeta.getFieldIndex("profitcenter", false) >= 0) {
                    String profitcenter = costobjectFieldMap.get("profitcenter");
                    String sourcePfcid = rowX.getString(sourceRowMeta.getFieldIndex("profitcenter"));
                    if (!CadEmptyUtils.isEmpty(sourcePfcid) && !sourcePfcid.equals(profitcenter)) {
                        setFilterMaterialMap(filterMaterialMap, materialGroup, entry.getValue());
                        continue;
                    }
                }
                // 需要匹配生产订单
                if ("SO".equals(biztype)) {
                    if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(product)
                        && !product.toString().equals(matId)) {
                        setFilterMaterialMap(filterMaterialMap, materialGroup, entry.getValue());
                        continue;
                    }
                    if (!StringUtils.isBlank(productnum)
                        && !productnum.equals(costobjectFieldMap.get("producenum"))) {
                        setFilterMaterialMap(filterMaterialMap, materialGroup, entry.getValue());
                        continue;
                    }
                }
                // A return item keeps every entry unless isReworkAllocSelf is set, in which case
                // only entries for its own material survive. A normal item never allocates onto an
                // entry for its own material.
                if (isreturnitem != null && isreturnitem) {// 退货材料
                    if (para.isReworkAllocSelf()) {
                        if (!matId.equals(materialIdStr)) {
                            setFilterMaterialMap(filterMaterialMap, materialGroup, entry.getValue());
                            continue;
                        }
                    }
                } else {
                    if (matId.equals(materialIdStr)) {
                        setFilterMaterialMap(filterMaterialMap, materialGroup, entry.getValue());
                        continue;
                    }
                }
                // 当前项为有效项
                totalValue = totalValue.add(entry.getValue());
                effectAllocStdValueMap.put(entry.getKey(), entry.getValue());
            }
        }
        // Spreads the banked group values over surviving entries of the same group, changing the
        // values held in effectAllocStdValueMap.
        dealMaterialGroupStdValue(filterMaterialMap, effectAllocStdValueMap);

        // These four are passed to getAllocMap by value, and reassignments there do not come back.
        // Each call therefore starts from ZERO, null and 0, and these locals keep those values.
        BigDecimal allocTotalQty = BigDecimal.ZERO;// 总分配
        BigDecimal allocTotalAmount = BigDecimal.ZERO;// 总分配
        BigDecimal maxAllocVlue = null;// 最大分配值
        Long maxCostObjectId = 0L;// 最大分配
        Map<Long, BigDecimal> allocMap = new HashMap<>(MAP_INITIAL_CAPACITY);
        Map<Long, BigDecimal> allocRsMap = new HashMap<>(MAP_INITIAL_CAPACITY);
        Map<Long, BigDecimal> allocRsAmountMap = new HashMap<>(MAP_INITIAL_CAPACITY);
        Map<Long, BigDecimal> allocValuesMap = new HashMap<>(MAP_INITIAL_CAPACITY);
        // With no surviving entry nothing can receive the amount, so the row ends here and the
        // bill is not saved.
        if (effectAllocStdValueMap.size() < 1) {
            colErrorMsg(costcenterId, "5",
                String.format(ResManager.loadKDString("单据编号“%1$s”：%2$s未找到有效的分配标准值。", "MatAllocFunction_25",
                    "macc-aca-algox", new Object[0]), billno,
                    getCostcenterDriverMsg(costcenterId, costdriverId)),
                collector);
            logger.error("材料耗用分配-有效计算分配标准值为空：{}", billno);
            return;
        }
        // After group redistribution, totalValue no longer matches the entry values, so it is
        // recomputed as the sum of the adjusted values.
        if (!CadEmptyUtils.isEmpty(filterMaterialMap)) {
            BigDecimal materialGroupTotalValue = BigDecimal.ZERO;
            for (Map.Entry<String, BigDecimal> entry : effectAllocStdValueMap.entrySet()) {
                materialGroupTotalValue = materialGroupTotalValue.add(entry.getValue());
            }
            // 重新设置有效标准值总值
            totalValue = materialGroupTotalValue;
        }
        // 获取分配状态
        String allocStatus = para.getAllocStatus();
        // A zero or negative total emits a type 4 error and forces status "0", but processing
        // continues. With a zero total, getAllocMap gives every cost object 0 and moves the whole
        // total onto the largest-value one.
        if (totalValue.compareTo(BigDecimal.ZERO) == 0) {
            colErrorMsg(costcenterId, "4",
                String.format(ResManager.loadKDString("单据编号“%1$s”：%2$s分配标准值总数为0。", "MatAllocFunction_21",
                    "macc-aca-algox", new Object[0]), billno,
                    getCostcenterDriverMsg(costcenterId, costdriverId)),
                collector);
            logger.error("材料耗用分配-分配标准值总数为0：{}", billno);
            allocStatus = "0";
        }
        if (totalValue.compareTo(BigDecimal.ZERO) < 0) {
            colErrorMsg(costcenterId, "4",
                String.format(ResManager.loadKDString("单据编号“%1$s”：%2$s分配标准值总数小于0。", "MatAllocFunction_22",
                    "macc-aca-algox", new Object[0]), billno,
                    getCostcenterDriverMsg(costcenterId, costdriverId)),
                collector);
            allocStatus = "0";
        }
        // Runs once for quantity at qtyPrecision and once for amount at precision. Both calls
        // write the same standard values into allocValuesMap.
        getAllocMap(effectAllocStdValueMap, maxAllocVlue, maxCostObjectId, totalValue, totalQty, qtyPrecision,
            allocTotalQty, allocRsMap, allocValuesMap);
        getAllocMap(effectAllocStdValueMap, maxAllocVlue, maxCostObjectId, totalValue, totalAmt, precision,
            allocTotalAmount, allocRsAmountMap, allocValuesMap);
        String qytOrAmount = "qty";
        // A total quantity that CadEmptyUtils judges non-empty selects the quantity split, written
        // to qty. Otherwise the amount split is used and written to amount.
        if (!CadEmptyUtils.isEmpty(totalQty)) {
            allocMap = allocRsMap;// 使用数量进行分配
        } else {
            allocMap = allocRsAmountMap;// 使用金额进行分配
            qytOrAmount = "amount";
        }
        logger.info("材料耗用分配-进行分配处理：{}", billno);
        // Column 0 of the row holds the id of the aca_matalloc bill. The bill is reloaded and its
        // entries are rebuilt from scratch.
        DynamicObject allocData = BusinessDataServiceHelper.loadSingle(rowX.getLong(0), "aca_matalloc");
        allocData.set("costdriver", costdriverId);
        // Unlike the override at the start, this copies the page parameter even when its value is
        // null.
        if (para.getPageParamMap().containsKey("allocdim")) {
            allocData.set("allocdim", para.getPageParamMap().get("allocdim"));
        }
        allocData.set("allocstatus", allocStatus);
        // Status "2" also sets billstatus to C and stamps the audit date.
        if ("2".equals(allocStatus)) {
            allocData.set("billstatus", "C");// 变更单据状态
            allocData.set("auditdate", TimeServiceHelper.now());// 设置审核日期
        }
        allocData.set("alloctype", 1); // 分配类型
        allocData.set("usetype", 1); // 使用类型
        allocData.set("allocatedate", new Date());
        allocData.set("alloctor", para.getAllocor());// 分配人

        DynamicObjectCollection entrys = allocData.getDynamicObjectCollection("entryentity");
        entrys.clear();
        int seq = 1;
        // Throws KDBizException when no element pair exists for the row's org and material, which
        // stops the row before anything is saved.
        Long[] elementAndSubElementPair = getMatIdToPairMap(rowX);
        BigDecimal allocTotalValue  = BigDecimal.ZERO;
        for (Map.Entry<Long, BigDecimal> allocRsMapEntry : allocMap.entrySet()) {
            BigDecimal qty = allocRsMapEntry.getValue();
            // Zero allocations are dropped only when isFilterQtyZero is set and the standard value
            // total is non-zero.
            if (totalValue.compareTo(BigDecimal.ZERO) == 0 || (!para.isFilterQtyZero()
                || qty.compareTo(BigDecimal.ZERO) != 0)) { // 标准值总数为0、不过滤零数量或数量不为0时保留

                DynamicObject entry = entrys.addNew();
                Long costObjectId = allocRsMapEntry.getKey();
                entry.set("seq", seq++);
                entry.set("costobejctentry", costObjectId);
                entry.set(qytOrAmount, qty);
                // The split is written to amount here as a first value; the loop below overwrites
                // it from standard-value shares.
                entry.set("amount", qty);
                entry.set("allocvalue", allocValuesMap.get(costObjectId));
                // allocTotalValue sums only the kept entries, so the amount shares below are taken
                // over the cost objects actually written.
                allocTotalValue = allocTotalValue.add(allocValuesMap.get(costObjectId));

                // The element is written only when the sub-element id is positive.
                entry.set("subelemententry", elementAndSubElementPair[1]);
                if (entry.getLong("subelemententry") > 0) {
                    entry.set("elemententry", elementAndSubElementPair[0]);
                }
            }
        }
        // If every entry was dropped as zero, the row fails with a type 5 error and nothing is
        // saved.
        if (entrys.isEmpty()) {
            colErrorMsg(costcenterId, "5",
                String.format(ResManager.loadKDString("单据编号“%1$s”：%2$s无分配明细。", "MatAllocFunction_23",
                    "macc-aca-algox", new Object[0]), billno,
                    getCostcenterDriverMsg(costcenterId, costdriverId)),
                collector);
            logger.error("材料耗用分配-无分配明细：{}", billno);
            return;
        }

        BigDecimal allocTotalAmt  = BigDecimal.ZERO;
        DynamicObject maxEntry = null;
        // Amounts are recomputed from standard-value shares, whichever split filled the entries.
        // For example, a total of 100 at precision 2 over values 1, 1, 1 gives 0.3333333333 × 100,
        // rounded to 33.33 each.
        for (DynamicObject entry : entrys) {
            // 计算完数量，计算金额
            BigDecimal allocValue = entry.getBigDecimal("allocvalue");
            // maxEntry is the first entry with the largest allocvalue, because the strict > keeps
            // the earliest one on ties.
            if (maxEntry == null || allocValue.compareTo(maxEntry.getBigDecimal("allocvalue")) > 0) {
                maxEntry = entry;
            }
            // With a zero value total every amount is 0, and the step below then places the whole
            // total amount on maxEntry.
            if (allocTotalValue.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal amt = (allocValue.divide(allocTotalValue, 10
                        , RoundingMode.HALF_UP).multiply(totalAmt)).setScale(precision, RoundingMode.HALF_UP);
                entry.set("amount", amt);
                allocTotalAmt = allocTotalAmt.add(amt);
            } else {
                entry.set("amount", BigDecimal.ZERO);
            }
        }
        // The rounding remainder (0.01 in the 33.33 example) goes to maxEntry, making it 33.34, so
        // entry amounts sum exactly to totalAmt.
        BigDecimal diffAmt = totalAmt.subtract(allocTotalAmt);
        if (diffAmt.compareTo(BigDecimal.ZERO) != 0 && maxEntry != null) {
            maxEntry.set("amount", maxEntry.getBigDecimal("amount").add(diffAmt)); // 分配标准值最大那个加上差值
        }
        // The map is keyed by bill id; a bill with no mapping keeps its current processcostdriver.
        Map<Long, Long> processCostDriverMap = para.getProcessCostDriverMap();
        if (!CadEmptyUtils.isEmpty(processCostDriverMap) && processCostDriverMap.containsKey(allocData.getLong("id"))) {
            allocData.set("processcostdriver", processCostDriverMap.get(allocData.getLong("id")));
        }
        SaveServiceHelper.save(new DynamicObject[] {allocData});
    }

    /**
     * 
     * 按成本对象分配标准值分类计算qty&allocvalue
     * 
     * @param effectAllocStdValueMap 有效的分配标准值
     * @param maxAllocVlue 最大分配标准值
     * @param maxCostObjectId 最大分配标准值的成本对象ID
     * @param totalValue 总的标准值
     * @param totalQty 总的分配数量
     * @param qtyPrecision 数量精度
     * @param allocTotalQty 分配的总数量
     * @param allocRsMap 分配的数量
     * @param allocValuesMap 分配的标准值
     * 
     */
    private void getAllocMap(Map<String, BigDecimal> effectAllocStdValueMap, BigDecimal maxAllocVlue, Long maxCostObjectId,
            BigDecimal totalValue, BigDecimal totalQty, int qtyPrecision, BigDecimal allocTotalQty,
            Map<Long, BigDecimal> allocRsMap, Map<Long, BigDecimal> allocValuesMap) {
        // Each surviving entry's share is totalQty × value / totalValue, rounded to qtyPrecision
        // with mode 4 (HALF_UP). It is keyed by the costobject field parsed from the entry key.
        for (Map.Entry<String, BigDecimal> entry : effectAllocStdValueMap.entrySet()) {
            Map<String, String> costobjectFieldMap = getCostdriverValueKeyToMap(entry.getKey());
            String costobject = costobjectFieldMap.get("costobject");// 成本对象
            // The strict < keeps the first entry visited with the largest value as the target for
            // the remainder.
            if (maxAllocVlue == null || maxAllocVlue.compareTo(entry.getValue()) < 0) {
                maxAllocVlue = entry.getValue();
                maxCostObjectId = Long.valueOf(costobject);
            }
            BigDecimal allocQty = BigDecimal.ZERO;
            if (totalValue.compareTo(BigDecimal.ZERO) != 0) {
                // For example, totalQty 10 over values 1, 1, 1 (total 3) at precision 2 gives 3.33
                // each.
                allocQty = totalQty.multiply(entry.getValue()).divide(totalValue, qtyPrecision, 4);
            }
            // allocTotalQty is a parameter, so this running sum stays local to the call.
            allocTotalQty = allocTotalQty.add(allocQty);
            allocRsMap.put(Long.valueOf(costobject), allocQty);// 当前成本对象的分配数量
            allocValuesMap.put(Long.valueOf(costobject), entry.getValue());// 当前成本对象的分配标准值
        }
        // 差值放到分配标准值最大的成本对象上
        BigDecimal diffQty = totalQty.subtract(allocTotalQty);
        if (diffQty.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal currAllocQty = allocRsMap.get(maxCostObjectId);
            allocRsMap.put(maxCostObjectId, currAllocQty.add(diffQty));
        }
    }

    /**
     * 
     * 获取成本中心动因提示信息
     * 
     * @param costcenter 成本中心ID
     * @param costdriver 成本动因ID
     * @return 提示信息
     * 
     */
    private String getCostcenterDriverMsg(long costcenter, long costdriver) {
        // Names come from the cached cost center and driver records. A record that cannot be
        // loaded contributes an empty name instead of failing.
        String infoMsg = ResManager.loadKDString("成本中心【%1$s】，成本动因【%2$s】", "MatAllocFunction_26",
            "macc-aca-algox", new Object[0]);
        DynamicObject costcenterDyn = BusinessDataServiceHelper.loadSingleFromCache(costcenter, "bos_costcenter");
        DynamicObject costdriverDyn = BusinessDataServiceHelper.loadSingleFromCache(costdriver, "cad_costdriver");
        return String.format(infoMsg, costcenterDyn == null ? "" : costcenterDyn.getString("name"),
            costdriverDyn == null ? "" : costdriverDyn.getString("name"));
    }

    /**
     * 
     * 如果物料组是有效的，需要按照物料组进行处理
     *
     */
    private void dealMaterialGroupStdValue(Map<String, BigDecimal> filterMaterialMap,
        Map<String, BigDecimal> effectAllocStdValueMap) {
        // 如果物料组是有效的需要按照物料组比例分配标准值
        if (filterMaterialMap == null || filterMaterialMap.size() == 0) {
            // Nothing was banked, so the standard values stay as filtered.
            return;
        }
        // First pass: sums the surviving values of each banked material group, which become the
        // denominators for the group's proportions.
        Map<String, BigDecimal> materialGroupMap = new HashMap<>();
        for (Map.Entry<String, BigDecimal> entry : filterMaterialMap.entrySet()) {
            String materialGroup = entry.getKey();
            for (Map.Entry<String, BigDecimal> allocEntry : effectAllocStdValueMap.entrySet()) {
                BigDecimal sumValue = allocEntry.getValue();
                Map<String, String> costobjectFieldMap = getCostdriverValueKeyToMap(allocEntry.getKey());
                String allocMaterialGroup = costobjectFieldMap.get("materialgroup");// 物料组
                if (materialGroup.equals(allocMaterialGroup)) {
                    if (materialGroupMap.get(allocMaterialGroup) != null) {
                        sumValue = sumValue.add(materialGroupMap.get(allocMaterialGroup));
                    }
                    materialGroupMap.put(allocMaterialGroup, sumValue);
                }
            }
        }
        // 重新计算各物料组的有效标准值
        Map<String, BigDecimal> materialRatioTotalValue = new HashMap<String, BigDecimal>(MAP_INITIAL_CAPACITY);
        // Per group, this records the entry key with the largest adjusted value, which receives
        // the rounding remainder.
        Map<String, String> materialGroupMaxKey = new HashMap<String, String>(MAP_INITIAL_CAPACITY);
        Map<String, BigDecimal> materialGroupMaxValue = new HashMap<String, BigDecimal>(MAP_INITIAL_CAPACITY);
        // Second pass: each surviving entry of a banked group receives banked × value / groupSum
        // at scale 10, HALF_UP, added to its own value. For example, banked 6 over survivors 1 and
        // 2 (sum 3) adds 2 and 4, giving 3 and 6.
        for (Map.Entry<String, BigDecimal> entry : filterMaterialMap.entrySet()) {
            for (Map.Entry<String, BigDecimal> allocEntry : effectAllocStdValueMap.entrySet()) {
                Map<String, String> costobjectFieldMap = getCostdriverValueKeyToMap(allocEntry.getKey());
                String allocMaterialGroup = costobjectFieldMap.get("materialgroup");// 物料组
                BigDecimal sumValue = entry.getKey().equals(allocMaterialGroup) ? materialGroupMap.get(allocMaterialGroup) : null;
                // Entries of other groups, and groups with no surviving sum or a zero sum, are left
                // unchanged, which also avoids dividing by zero.
                if (sumValue == null || sumValue.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // 重新计算比例值 sum * 材料组标准值 / 材料组标准值有效值累加值
                BigDecimal ratioValue = entry.getValue().multiply(allocEntry.getValue()).divide(sumValue,
                    10, 4);
                // Running total of what each group handed out, compared with the banked value
                // afterwards.
                if (materialRatioTotalValue.get(allocMaterialGroup) != null) {
                    materialRatioTotalValue.put(allocMaterialGroup,
                        ratioValue.add(materialRatioTotalValue.get(allocMaterialGroup)));
                } else {
                    materialRatioTotalValue.put(allocMaterialGroup, ratioValue);
                }
                ratioValue = ratioValue.add(allocEntry.getValue());
                effectAllocStdValueMap.put(allocEntry.getKey(), ratioValue);// 重新设置分配的比例值
                if (materialGroupMaxValue.get(allocMaterialGroup) == null
                    || ratioValue.compareTo(materialGroupMaxValue.get(allocMaterialGroup)) > 0) {
                    // 记录物料组内最大值的成本对象，差值放到该项上
                    materialGroupMaxValue.put(allocMaterialGroup, ratioValue);
                    materialGroupMaxKey.put(allocMaterialGroup, allocEntry.getKey());
                }
            }
        }
        // Third pass: any remainder left by scale-10 rounding goes to the group's largest adjusted
        // entry. For example, banked 1 over three equal survivors hands out 0.3333333333 each,
        // leaving 0.0000000001.
        for (Map.Entry<String, BigDecimal> entry : filterMaterialMap.entrySet()) {
            String materialGroup = entry.getKey();
            // A banked group with no surviving entries never gets a ratio total. Its value is not
            // redistributed and drops out of the total.
            if (materialRatioTotalValue.get(materialGroup) != null) {
                // 差值放到物料组内最大值上
                BigDecimal diffValue = entry.getValue().subtract(materialRatioTotalValue.get(materialGroup));
                if (diffValue.compareTo(BigDecimal.ZERO) != 0) {
                    String maxKey = materialGroupMaxKey.get(materialGroup);
                    BigDecimal currAllocValue = effectAllocStdValueMap.get(maxKey);
                    if (currAllocValue != null) {
                        effectAllocStdValueMap.put(maxKey, currAllocValue.add(diffValue));
                    }
                }
            }
        }

    }

    /**
     * 
     * 将当前有效标准值存放到过滤映射中，便于后续批量按照物料组处理标准值
     * 
     * @param filterMaterialMap 物料组-存在范围外的标准值
     * @param materialGroup 物料组
     * @param value 标准值
     * 
     */
    private void setFilterMaterialMap(Map<String, BigDecimal> filterMaterialMap, String materialGroup,
        BigDecimal value) {
        // Values with no material group, or with group "0", are not banked and drop out of the
        // allocation. All other values accumulate per group.
        if (StringUtils.isNotEmpty(materialGroup) && !materialGroup.equals("0")) {
            if (filterMaterialMap.get(materialGroup) != null) {
                value = value.add(filterMaterialMap.get(materialGroup));
            }
            filterMaterialMap.put(materialGroup, value);
        }
    }

    /**
     * 
     * 解析成本动因值
     * 
     * @param costdriverValueKey 成本动因值主键 （如：costobjec=1029&&amount=0）
     * @return 各维度上的值 （如key-value：costobjec-1029, amount-0）
     * 
     */
    private Map<String, String> getCostdriverValueKeyToMap(String costdriverValueKey) {
        // For example, "costobject=1029&&materialgroup=" gives {costobject=1029,
        // materialgroup=""}. The split is at the first '=', so later '=' signs stay in the value,
        // and a field with no '=' makes substring throw StringIndexOutOfBoundsException.
        String[] arr = costdriverValueKey.split("&&");
        Map<String, String> map = new HashMap<>(10);
        for (String field : arr) {
            if (!StringUtils.isEmpty(field)) {
                int i = field.indexOf('=');
                String key = field.substring(0, i);
                String val = "";
                if (field.length() > i + 1) {
                    val = field.substring(i + 1);
                }
                map.put(key, val);
            }
        }
        return map;
    }

    /**
     * 
     * 获取物料的成本要素和成本子要素
     * 
     * @param rowX 数据列
     * @return 成本要素+成本子要素：[0]元素 [1]子要素
     * 
     */
    private Long[] getMatIdToPairMap(RowX rowX) {
        // para holds the pairs per accounting org, then per material; index 0 is the element and
        // index 1 the sub-element.
        Map<Long, Map<Long, Long[]>> matIdToPairMap = para.getMatIdToPairMap();
        Long org = rowX.getLong(sourceRowMeta.getFieldIndex("org"));// 核算组织
        Long material = rowX.getLong(sourceRowMeta.getFieldIndex("material"));// 物料
        Map<Long, Long[]> eleMap = matIdToPairMap.get(org);
        Long[] elementArr = null;
        if (eleMap != null) {
            elementArr = eleMap.get(material);
        }
        // A missing org and a missing material both end here, and the exception message carries
        // the bill number and the materialNo field.
        if (elementArr == null) {
            logger.info("获取成本子要素的key" + material);
            String msg = String.format(
                ResManager.loadKDString("未获取到单据“%1$s”下物料“%2$s”对应的成本要素和子要素。", "MatAllocFunction_1",
                    "macc-aca-algox", new Object[0]),
                rowX.get(sourceRowMeta.getFieldIndex("billno")),
                rowX.get(sourceRowMeta.getFieldIndex("materialNo")));
            throw new KDBizException(msg);
        }
        return elementArr;
    }

}
