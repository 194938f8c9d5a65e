package kd.macc.aca.algox.alloc;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.DataSetHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class AcaMatAllocHelper {

    private static final Long ACA_COST_TYPE_ID = 957770985921275904L;

	/**
	 * Each non-empty entry-id set queries its own order entity, and the rows are concatenated.
	 * Returns null when all three sets are empty.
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
     * Lets the first non-null DataSet start the union chain.
     */
    private static DataSet unionOrAssign(DataSet currentDs, DataSet newDs) {
        if (currentDs == null) {
            return newDs;
        }
        return DataSetHelper.union(currentDs, newDs);
    }

    private static DataSet getEquivalentOnCostObject(Map<String, Object> allocMap) {
        QFilter orgQF = new QFilter("org", "=", allocMap.get("org"));
        QFilter costaccountQF = new QFilter("costaccount", "=", allocMap.get("costaccount"));
        QFilter costCenterQf = new QFilter("entryentity.costcenter", "=", allocMap.get("costcenter"));
        // Also matches org-level rows stored with cost center 0, so one query returns both levels.
        costCenterQf.or("entryentity.costcenter", "=", 0L);
        QFilter periodQF = new QFilter("period", "=", allocMap.get("periodId"));
        DataSet equivalentData = QueryServiceHelper.queryDataSet("", "aca_equivalent",
                "org,manuorg,costaccount,entryentity.costcenter costcenter,entryentity.costobject costobject,entryentity.material material,entryentity.totalvalen value",
                new QFilter[] {orgQF, costaccountQF, costCenterQf, periodQF}, null);
        // Rows with cost center 0 are the org-level equivalents that the OR filter above pulled in
        // alongside the requested center's rows.
        DataSet orgEquivalentDataSet = equivalentData.copy().filter("costcenter == 0L");
        if (!orgEquivalentDataSet.isEmpty()) {
            // cost objects without an equivalent of their own take the org-level value
            Set<Long> equivalentObjects = new HashSet<>(16);
            // Iterates a copy so equivalentData itself stays unread for the union below.
            for (Row row : equivalentData.copy()) {
                Long costObjectId = row.getLong("costobject");
                if (!CadEmptyUtils.isEmpty(costObjectId)) {
                    equivalentObjects.add(costObjectId);
                }
            }
            Long orgId = Long.parseLong(String.valueOf(allocMap.get("org")));
            // A missing manuorg is passed on as 0.
            Long manuOrgId = Long.parseLong(String.valueOf(allocMap.get("manuorg") == null ? 0L : allocMap.get("manuorg")));
            Long costAccountId = Long.parseLong(String.valueOf(allocMap.get("costaccount")));
            Long costCenterId = Long.parseLong(String.valueOf(allocMap.get("costcenter")));
            Long periodId = Long.parseLong(String.valueOf(allocMap.get("periodId")));
            DataSet costObjectDs = new WipCostCheckService().loadWipCostCheckDataSet(orgId, manuOrgId, costAccountId,
                Sets.newHashSet(costCenterId), periodId);
            BigDecimal totalValen = BigDecimal.ZERO;
            // If several org-level rows exist, the value of the last one read is used for every
            // uncovered cost object.
            for (Row row : orgEquivalentDataSet) {
                totalValen = row.getBigDecimal("value");
            }
            DataSet otherCostObjDs = costObjectDs.filter(new FilterFunction() {
                @Override
                public boolean test(Row row) {
                    // Cost objects already present in the equivalent rows keep their own value and
                    // are excluded here.
                    return !equivalentObjects.contains(row.getLong("costobject"));
                }
            }).select("org,manuorg,costcenter,costobject,material," + totalValen.toString() + " as value," + costAccountId.toString() + " as costaccount");
            equivalentData = DataSetHelper.union(equivalentData, otherCostObjDs);
        }
        // Rows for the same org, manuorg, cost center, cost object and material are summed into
        // one value.
        equivalentData =
            equivalentData.groupBy(new String[] {"org", "manuorg", "costcenter", "costobject", "material"}).sum("value")
                .finish();
        // Every returned row carries the same fixed costdriver id.
        return equivalentData.select("844090490004888587L as costdriver,org,manuorg,costcenter,costobject,material,value");
    }

    private static DataSet queryStdValDataBy(String entity, String selectFields, QFilter filter, Map<String, Object> allocMap) {
        DataSet allocstdValueDataSet = QueryServiceHelper.queryDataSet("AcaMatAllocHelper.queryStdValDataBy", entity,
            selectFields, new QFilter[] {filter}, null);
        GroupbyDataSet groupDataSet =
            allocstdValueDataSet.select("org,costcenter,costobject,material,value")
                .groupBy(new String[] {"org", "costcenter", "costobject", "material"});
        groupDataSet.sum("value");
        return groupDataSet.finish();
    }

    private static Set<Long> getResourceFromType(Set<String> types) {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("resourcesentryentity.itemclasstype", "in", types);
        DataSet ds = QueryServiceHelper.queryDataSet("kd.macc.cad.algox.alloc.AcaMatAllocHelper.getRourceDs",
            "mpdm_resources", "id", new QFilter[] {filter}, null);

        // Closes the query DataSet once its ids have been read, including when reading fails.
        try (DataSet ignored = ds) {
            Set<Long> resourceIds = new HashSet<>(32);
            while (ds.hasNext()) {
                resourceIds.add(ds.next().getLong("id"));
            }
            return resourceIds;
        }
    }

    private static DataSet getResourceBillQtyBy(Map<String, Object> allocMap, Set<Long> resourceIds, String valueField, String isOutSource) {
        String algoKey = "kd.macc.sca.algox.alloc.MatAllocHelper.getResourceBillQtyBy2";
        String selectFields = "id,org,costcenter,resource,entryentity.costobject costobject,entryentity.material material,"
                + "entryentity.workhour as workhour," + "entryentity." + valueField + " facthour";
        QFilter filter = QFilter.of(
            "billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?", allocMap.get("org"),
            allocMap.get("costcenter"), allocMap.get("begindate"), allocMap.get("enddate"));
        filter.and(new QFilter("appnum", "=", "aca"));
        andCostaccountFilter(filter, (Long)allocMap.get("costaccount"), "sca_resourceuse");
        // A null or empty resource set adds no resource condition, so every resource is included.
        if (!CollectionUtils.isEmpty(resourceIds)) {
            filter.and("resource", "in", resourceIds);
        }
        // A blank flag adds no outsourcing condition; "1" selects outsourced cost objects, and any
        // other non-blank value selects the rest.
        if (StringUtils.isNotBlank(isOutSource)) {
            boolean isOut = isOutSource.equals("1")? true : false;
            filter.and("entryentity.costobject.isoutsource", "=", isOut);
        }
        DataSet allocstdValueDataSet = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse",
            selectFields, new QFilter[] {filter}, null);
        // Returns null rather than an empty DataSet when nothing matches, so callers must check
        // for null.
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
            // A cost account whose cost type is 0 falls back to ACA_COST_TYPE_ID.
            costaccountMap.put("costtypeId", data.getLong("costtype") == 0L ? ACA_COST_TYPE_ID : data.getLong("costtype"));
            // May be null when no control entry exists for the org and cost account.
            costaccountMap.put("currentperiodId", getPeriod(orgId, costaccountId));
            // Null for accounts passed through the list overload.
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
        // Each account is mapped to a null cost object list; a duplicate id in the list yields one
        // entry.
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
        if (orgId == null || costaccountId == null) {
            return null;
        }
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
        DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity","id, entry.currentperiod AS currentperiod", new QFilter[]{orgQF, costaccountQF});
        // Returns null when the org has no control entry for this cost account.
        if (res == null || res.size() == 0) {
            return null;
        }
        // If several entries match, the first row's current period is used.
        return res.get(0).getLong("currentperiod");
    }

}
