package kd.macc.aca.algox.alloc;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.helper.AllocReportHelper;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class AcaMatAllocHelper{

	private static final Log logger = LogFactory.getLog(AcaMatAllocHelper.class);
	
	/**
	 * 获取启用按工序归集的成本账簿
	 */
	protected static Set<Long> getEnableProcessCostAccount(Set<Long> costAccounts){
		// Returns the subset of the given cost accounts whose cost parameter has process-based
		// collection switched on. The result is empty when none match.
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
		Set<Long> materialIds = new HashSet<>(10);
		for (DynamicObject dyn : bills) {
			materialIds.add(dyn.getLong("material"));
		}
		// With no materials, an empty map is returned and the remote service is not called.
		if(materialIds.isEmpty()) {
			return new HashMap<>(16);
		}
		return getStringPairMap(materialIds, createTime, orgId);
	}
	
	/**
	 * 获取成本要素数据
	 */
	private static Map<Long,Long[]> getStringPairMap(Set<Long> materialIds, Date createTime,Long orgId) {
		return  (Map<Long, Long[]>) DispatchServiceHelper.invokeBizService("macc", "cad", "SubElementAndMatService", "getSubElementByOrg",new Object[] { orgId, materialIds, new Date(), true });

	}

	/**
	 * 物料标准分配
	 */
	public static void coAlloc(List<DynamicObject> dyns,AllocReport report){
		coAlloc(dyns,report,false);
	}

	public static void coAlloc(List<DynamicObject> dyns,AllocReport report, boolean enableProcessCost){
		AllocReportHelper.addCheckItem(report, "2", ResManager
				.loadKDString("物料未找到分配标准。", "AcaMatAllocHelper_10", "macc-aca-algox", new Object[0]));
		Set<Long> toAllocBills = new HashSet<>();
		String costdriverMsg = ResManager.loadKDString("未匹配到分配标准，请检查。", "AcaMatAllocHelper_11", "macc-aca-algox", new Object[0]);
		// Lines that already have a cost object are skipped. Lines without one need a cost driver
		// to be allocated, otherwise they are only reported as a check detail.
		dyns.forEach(t -> {
            // 已有成本对象的,不再设置标准
            long costObjectId = t.getLong("costobject");
			if(costObjectId == 0L && CadEmptyUtils.isEmpty(t.getLong("costdriver"))) {
				AllocReportHelper.addCheckDatail(report, "2", t.getLong("costcenter"), t.getString("billno")+costdriverMsg);
			}else if(costObjectId == 0L) {
                toAllocBills.add(t.getLong("id"));
            }
        });
		if (toAllocBills.isEmpty()) {
            return;
        }
		String allocStatus = "2";
		// 启用按工序归集时,分配状态为未分配
		if (enableProcessCost) {
		    allocStatus = "0";
        }

		// One algo context covers both steps, and it is closed even if either step throws.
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
		if (costobjectId == null || costobjectId == 0) {
			String costdriverKey = getMatAllocStdCostDriver(bill.getLong("org"), bill.getLong("manuorg"),
					bill.getLong("costcenter"), bill.getLong("material"), bill.getLong("matversion"),
					bill.getLong("auxpty"), bill.getLong("materialgroup"),matAllocStdMap, conflict, materialGroupErrorMessage);
			if(!StringUtils.isEmpty(costdriverKey)){
				// The key has the form "driverId@allocdim", and the part after "@" is optional. A
				// non-numeric first part makes Long.parseLong throw.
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
		allocBill.set("billstatus", "A");
		// 分配类型
		allocBill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
		// 分配状态
		allocBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
		// 单据编号，来源单据编号+分录行号+成本账簿编码
        String rowIndex = bill.getString("seq");
        String billno = bill.getString("billno") + "_" + rowIndex + "_" + costaccountMap.get("costaccountnum");
        allocBill.set("billno", billno);
		allocBill.set("matcollect", bill.getLong("entryid"));
		allocBill.set("matusesrcbillentryid", bill.getLong("sourcebillentryid"));
		allocBill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
		allocBill.set("creator", RequestContext.get().getCurrUserId());
		// The same timestamp is used for both create and modify time.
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
			for (Map.Entry<String, IDataEntityProperty> entry : matAllocExtFieldMap.entrySet()) {
				allocBill.set(entry.getKey(), bill.get(entry.getKey()));
			}
		}
	}

	/**
	 * 获取需要引入的材料耗用归集分录id
	 */
	private static Set<Long> getImportDataBillEntryId(Map<String, Object> costaccountMap, boolean isDealPublic) {
		// In non-merge mode the map has at most the single key "0". An empty map becomes an empty
		// immutable set.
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
		QFilter orgIdQF = new QFilter("org", "=", orgId);
		Object currentperiodId = costaccountMap.get("currentperiodId");
		QFilter periodQF = new QFilter("id", "=", currentperiodId);
		DynamicObjectCollection periods = QueryServiceHelper.query("bd_period", "begindate, enddate",
				new QFilter[] { periodQF });
		// If the current period cannot be found, nothing is imported.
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
		try (DataSet existAllocBills = QueryServiceHelper.queryDataSet("AcaMatAllocHelper.getImportDataId1",
				"aca_matalloc",
				"matcollect, srcmergeentry.srcmermatcollid srcentryid",
				new QFilter[] { orgIdQF, costaccountQF, appNumQf }, null)) {
			// Both the direct source entry and the source entries of merged alloc bills are
			// collected. An entry already used in either way is never imported again.
			for (Row row : existAllocBills) {
				existAllocIds.add(row.getLong("matcollect"));
				existAllocIds.add(row.getLong("srcentryid"));
			}
		}

		QFilter billstatusQF = new QFilter("billstatus", "=", "C");
		List<Long> costObjectList = (List<Long>) costaccountMap.get("costObjectList");
		// 成本对象来源
		QFilter costObjectQF = null;
		// 有传入成本对象，取传入的成本对象
		if (costObjectList != null && !costObjectList.isEmpty()) {
			// A cost object list passed in takes priority. Without one, only entries with a cost
			// object are taken unless public costs are being handled. In the public case no cost
			// object filter is applied.
			costObjectQF = new QFilter("entryentity.costobject", "in", costObjectList);
		}
		// 不是处理公共费用的情况下，默认取成本对象不是0（分开费用）的
		if (!isDealPublic && costObjectQF == null) {
			costObjectQF = new QFilter("entryentity.costobject", "!=", 0L);
		}

		// Collections with cost account 0 are included alongside the current account.
		QFilter costAccountQF = new QFilter("costaccount", "in",
				new Object[] { costaccountMap.get("costaccountId"), 0L });

		// 找到成本中心数据
		Set<Long> costCenterIds = null;
		// Only cost centers with orgduty 4 are taken. The cost center list is optional, and a
		// failure to read it is only logged, not rethrown.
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
				// Non-merge mode collects every entry first and removes the already allocated ones
				// after the loop. Merge mode skips them row by row.
				if (!merge) {
					totalIds.add(entryId);
					continue;
				}
				if (existAllocIds.contains(entryId)) {
					continue;
				}
				// Entries are grouped when they share cost center, source bill type, key column,
				// product group, rework flag, collection config and product.
				String mergeKey = String.format("%s@%s@%s@%s@%s@%s@%s", CostCenterAllocHelper.getLongValue(row, "costcenter"),
						row.getString("srcbilltype"), CostCenterAllocHelper.getLongValue(row, "calckeycol"), CostCenterAllocHelper.getLongValue(row, "productgroup"),
						row.getBoolean("isrework"), CostCenterAllocHelper.getLongValue(row, "collconfig"), CostCenterAllocHelper.getLongValue(row, "product"));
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
	    // Only unallocated bills whose cost driver is still 0 are rematched.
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
		// The org comes from the last bill and the cost account from the first non-empty one. The
		// standard map is therefore built for a single org and account, and the ids are expected
		// to share them.
		Long orgId = 0L, costAccountId = 0L;
		Map<Long, List<DynamicObject>> costcenterInIdMap = new HashMap<>(16);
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
		for (DynamicObject dynObj : dynObjs) {
			// 匹配到标准时才更新保存
			String costdriverKey = getMatAllocStdCostDriver(dynObj.getLong("org.id"), dynObj.getLong("manuorg.id"),
                    dynObj.getLong("costcenter.id"), dynObj.getLong("material.id"),
					dynObj.getLong("matversion.id"), dynObj.getLong("auxpty.id"),
					dynObj.getLong("material.group.id"),
					matAllocStdMap);
			// Bills that still match no standard are left unchanged and are not saved.
			if (!StringUtils.isEmpty(costdriverKey)) {
				String[] costdriverArr = costdriverKey.split("@");
				dynObj.set("costdriver", Long.parseLong(costdriverArr[0]));
				if(costdriverArr.length > 1){
					dynObj.set("allocdim", costdriverArr[1]);
				}
				saveObjs.add(dynObj);
			}
		}
		// Nothing is saved when no bill was matched.
		if (saveObjs.size() == 0) {
			return;
		}
		SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
	}
}
