package kd.macc.aca.algox.alloc;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.FormulaUtil;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.constants.CostDriverIdConstant;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 材料分配算法帮助类
 */
public class AcaMatAllocHelper {

    private static final Log logger = LogFactory.getLog(AcaMatAllocHelper.class);

    /**
     * 获取联产品、副产品及主产品的完工产量数据
     */
    public static DataSet getJoinAndSecOnCostObject(Map<String, Object> allocMap) {
        DataSet finalFinishInput = null;

        //获取来源为完工产量的成本动因
        QFilter qFilter = new QFilter("id", "=", (Long) allocMap.get("costdriver"));
        // Only drivers sourced from completed output qualify. For any other driver, costDriverInfo
        // is empty and the method returns null.
        qFilter.and("srccostdriver", "=", CommonConstant.FINISH_INPUT_ACA);
        try (DataSet costDriverInfo = QueryServiceHelper.queryDataSet("getCostDriverInfo",
                "cad_costdriver", "id,isjoin,isweight,issecond,srccostdriver", qFilter.toArray(), null)) {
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
                // This is an inner join, so joint and by-product rows with no main cost object of
                // the same cost center, source bill number and product group are dropped. Matched
                // rows get the main product's id as costobject, its material, and its weight as
                // mainweight, so their output counts toward the main cost object.
                allFinishInput = allFinishInput.join(mainCostObjectDs, JoinType.INNER)
                        .on("costcenter", "costcenter")
                        .on("srcbillnumber", "srcbillnumber")
                        .on("productgroup", "productgroup")
                        .select(allFinishInput.getRowMeta()
                                .getFieldNames(),
                                new String[]{"id as costobject", "material", "weight as mainweight"}).finish();

                //联产品的数据
                DataSet joinFinishInput = allFinishInput.filter("producttype == 'A'");
                // The weight ratio scales joint output into main-product terms. For example,
                // mainweight 2 and weight 4 give allocweight 0.5, and a value of 100 becomes
                // allocvalue 50.
                joinFinishInput = joinFinishInput.addField("mainweight / weight", "allocweight");
                joinFinishInput = joinFinishInput.addField("allocweight * value", "allocvalue");

                //副产品的数据
                DataSet secFinishInput = allFinishInput.filter("producttype == 'B'");

                // The query filters on a single id, so there is at most one row. The reassignment
                // of mainFinishInput inside the loop therefore runs at most once.
                for (Row row : costDriverInfo) {
                    //来源动因为完工产量时，按动因设置组装各类产品的数据
                    long srcCostDriver = row.getLong("srccostdriver");
                    long costDriverId = row.getLong("id");
                    if (CommonConstant.FINISH_INPUT_ACA.longValue() == srcCostDriver) {
                        boolean isJoin = row.getBoolean("isjoin");
                        boolean isWeight = row.getBoolean("isweight");
                        boolean isSecond = row.getBoolean("issecond");

                        if (isSecond) {
                            // In the result the org column holds the cost driver id, not the
                            // organization, so every row is tagged with the driver it was
                            // collected for.
                            DataSet tempDs = secFinishInput.select(costDriverId + " org," +
                                    "costcenter,costobject,material,value");
                            // Each branch selects the same five columns in the same order, which
                            // the union depends on.
                            finalFinishInput = finalFinishInput == null ? tempDs : finalFinishInput.union(tempDs);
                        }
                        if (isJoin) {
                            DataSet tempDs;
                            // isWeight applies only to joint products. By-products always keep
                            // their raw completed quantity.
                            if (isWeight) {
                                tempDs = joinFinishInput.select(costDriverId + " org,costcenter,costobject," +
                                        "material,allocvalue as value");
                            } else {
                                tempDs = joinFinishInput.select(costDriverId + " org,costcenter,costobject," +
                                        "material,value");
                            }
                            finalFinishInput = finalFinishInput == null ? tempDs : finalFinishInput.union(tempDs);
                        }
                        // mainFinishInput is never null here, so a qualifying driver always adds
                        // the main product rows.
                        if (mainFinishInput != null) {
                            mainFinishInput = mainFinishInput.select(costDriverId + " org,costcenter,costobject," +
                                    "material,value");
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
        // Either argument may be null, and null is returned only when both are.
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
        // The two stock drivers match directly. Any other driver matches only if it is a complex
        // driver whose formula refers to them; a non-complex driver returns false.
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
                    // The formula is expanded before it is searched, so drivers referenced inside
                    // nested formulas are found too.
                    formula = FormulaUtil.getCompleteFormula(formula, currentNumber, currentName, complexDriverId);
                } catch (KDBizException e) {
                    // The formula is logged before the exception is rethrown, so the failing text
                    // can be found; the caller still receives the exception.
                    logger.error("getCompleteFormula error, formula is:{}", formula);
                    throw e;
                }

                // This is a plain text search for the two manufacturing stock driver ids in the
                // expanded formula.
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

        // Callers must handle a null result when no allocation ids are given.
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(allocIds)) {
            return null;
        }
        final String algoKey = "kd.macc.aca.algox.alloc.AcaMatAllocHelper.getCollData";
        QFilter allocFilter = new QFilter("id", "in", allocIds);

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
                // The caller's allocMap is filled in place, one entry per allocation id. Keys
                // already present in an entry are overwritten.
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

                // productGroups is an output collection, and empty or zero groups are not added to
                // it.
                if (!CadEmptyUtils.isEmpty(productGroup)) {
                    productGroups.add(productGroup);
                }
                itemMap.put("costaccount", row.getLong("costaccount"));

                // Each allocation id maps to its cost driver with an empty set. Nothing is added
                // to these sets here.
                dataMap.computeIfAbsent(id, s -> new HashMap<>()).computeIfAbsent(costdriverId,
                        s -> new HashSet<>());
                orgMaterialMap.computeIfAbsent(orgId, t -> new HashSet<>(10)).add(material);
            }
            Map<Long, Map<Long, Long[]>> orgMaterialSubementMap = new HashMap<>(10);
            // All organizations share one timestamp, so every lookup below uses the same time.
            Date createTime = new Date();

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
        // qtyFields is spliced into the select list and exposed as value.
        String selectFields =
            "id,accountorg org,costcenter,costobject,costobject.material material," +
                qtyFields + " value";
        QFilter filter =
            QFilter.of("billstatus = 'C' and accountorg = ? and costcenter = ? ",
                allocMap.get("org"), allocMap.get("costcenter"));
        // ACA 参数，追加成本科目 参数
        andCostaccountFilter(filter, (Long) allocMap.get("costaccount"), "cad_plannedoutputbill");

        // "qty" restricts planned bills to the period. Any other field is taken cumulatively up to
        // the period end.
        if ("qty".equals(qtyFields)) {
            filter.and(QFilter.of("bizdate >= ? and bizdate <= ?",
                allocMap.get("begindate"), allocMap.get("enddate")));
        } else {
            filter.and(QFilter.of("bizdate <= ?", allocMap.get("enddate")));
        }
        filter.and(new QFilter("costobject.bizstatus", "=", "A"));
        // Only main products (type C) are collected.
        filter.and("costobject.producttype", "=", Character.valueOf('C'));
        filter.and(new QFilter("appnum", "=", "aca"));

        return queryStdValDataBy("cad_plannedoutputbill", selectFields, filter, allocMap);
    }

    /**
     * 采集主产品完工入库产量
     */
    private static DataSet getCompeteBillDataBy(Map<String, Object> allocMap, boolean isOutSource) {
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
        // The flag selects either outsourced or in-house cost objects.
        filter.and("entryentity.costobject.isoutsource", "=", isOutSource);
        return queryStdValDataBy("cad_factnedoutputbill", selectFields, filter, allocMap);
    }

    /**
     * 按产品类型采集完工入库产量
     */
    private static DataSet getJoinSideCompeteBillDataBy(Map<String, Object> allocMap, String productType) {
        String selectFields =
                "id,org,costcenter,entryentity.costobject costobject,material,entryentity.qty value";
        QFilter filter =
                QFilter.of("billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?",
                        allocMap.get("org"), allocMap.get("costcenter"), allocMap.get("begindate"),
                        allocMap.get("enddate"));
        // ACA 参数，追加成本科目 参数
        andCostaccountFilter(filter, (Long) allocMap.get("costaccount"), "cad_factnedoutputbill");
        filter.and(new QFilter("entryentity.costobject.bizstatus", "=", "A"));
        // productType selects which product type is collected; only in-house cost objects are
        // included.
        filter.and("entryentity.costobject.producttype", "=", productType);
        filter.and(new QFilter("appnum", "=", "aca"));
        filter.and("entryentity.costobject.isoutsource", "=", false);
        return queryStdValDataBy("cad_factnedoutputbill", selectFields, filter, allocMap);
    }

    /**
     * 追加成本科目 参数
     */
    private static void andCostaccountFilter(QFilter filter, Long costaccountId, String entity) {
        filter.and(getCostaccountFilter(costaccountId, entity));
    }

    /**
     * 成本科目 过滤器
     */
    private static QFilter getCostaccountFilter(Long costaccountId, String entity) {
        String field = "costaccount";
        if ("cad_factnedoutputbill".equals(entity)) {
            field = "collcostaccount";
        }
        // Bills with cost account 0 are accepted alongside the given account. Completion bills
        // store the account in collcostaccount instead of costaccount.
        return new QFilter(field, "in", new Long[] {costaccountId,0L});
    }

    /**
     * 获取重工入库数量
     */
    private static DataSet getIsreworkCompeteBillDataBy(Map<String, Object> allocMap) {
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
        // Only rework cost objects are counted, and this query applies no outsourcing filter.
        filter.and(new QFilter("entryentity.costobject.isrework", "=", Boolean.TRUE));
        filter.and(new QFilter("appnum", "=", "aca"));
        return queryStdValDataBy("cad_factnedoutputbill", selectFields, filter, allocMap);
    }

    /**
     * 获取完工入库对应源单的辅助数量
     */
    private static DataSet getAssistFinishCompeteBillDataBy(Map<String, Object> allocMap) {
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
        // The loop runs over a copy so that finishInput is still usable for the join below.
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
            // Source entries are looked up in both inbound bill types. The inner join below drops
            // completion rows whose source entry is in neither, and the value column is replaced
            // by the secondary-unit quantity.
            DataSet srcBillData = finiBillData.union(prodBillData);

            // 连接
            DataSet joinData = finishInput.join(srcBillData, JoinType.INNER)
                .on("sourcebillentry", "entryId")
                .select(finishInput.getRowMeta().getFieldNames(), new String[] {"value"})
                .finish();

            // Secondary-unit quantities are summed per org, cost center, cost object and material,
            // and the bill id and entry qty columns are dropped.
            joinData = joinData.groupBy(new String[] {"org", "costcenter", "costobject", "material"})
                .sum("value").finish();
            return joinData;
        }
    }
}
