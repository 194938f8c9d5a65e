package kd.macc.aca.algox.alloc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.aca.algox.utils.AcaAlgoxElementHelper;
import kd.macc.aca.algox.utils.FormulaUtil;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.DataSetUtils;

public class AcaMatAllocHelper {

	private static final Log logger = LogFactory.getLog(AcaMatAllocHelper.class);

	/**
	 * Reads only the first cost driver row, except that the resource branch uses every row. Flags
	 * are tested in order: complex, then work activity, then linked resource, then the custom
	 * driver. Returns null when the driver is missing, the formula cannot be expanded, or no
	 * resource is found.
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
			long costDriverId = costDrivers.get(0) == null ? 0 : costDrivers.get(0).getLong("id");
			// 如有MFT系统库存动因， 则根据成本对象过滤物料为生产订单获取时填充物料的物料, 目的是使成本对象的物料即物料为业务的物料
			if (isContainMtfStockDriver(costDriverId)) {
				// 收集成本对象
				Set<Long> costObjectIds = new HashSet<>(256);
				// Iterates a copy so that complexCostDriverValue stays usable for the removeFields
				// and join below.
				complexCostDriverValue.copy().forEach(s -> costObjectIds.add(s.getLong("costobject")));

				if (!CadEmptyUtils.isEmpty(costObjectIds)) {
					// [ qFilter: id in 成本对象id集合 ]
					QFilter idQFilter = new QFilter("id", "in", costObjectIds);
					//  [ costObjectMatDs: id, material ]
					DataSet costObjectMatDs = QueryServiceHelper.queryDataSet("getcostobjectmat",
							"cad_costobject", "id,material", idQFilter.toArray(), null);

					// 移除原有material字段 使用生产订单成本对象的material字段
					complexCostDriverValue = complexCostDriverValue.removeFields(new String[] {"material"});
					// The inner join drops rows whose cost object is not found. Every surviving
					// row takes the cost object's material instead of its own.
					complexCostDriverValue = complexCostDriverValue.join(costObjectMatDs, JoinType.INNER)
							.on("costobject", "id")
							.select(complexCostDriverValue.getRowMeta().getFieldNames(), new String[] {"material"}).finish();
				}
			}
			// After the material swap, several rows can share a key, so value is summed per key.
			complexCostDriverValue = complexCostDriverValue
					.groupBy(new String[]{"org", "costcenter", "costobject", "materialgroup", "material", "submaterial"})
					.sum("value").finish();
		} else if (costDrivers.get(0).getBoolean("isrelatedwork")) {
			//作业动因 - 依次为 org,costcenter,costobject,material,value
			complexCostDriverValue = getWorkActiveData(itemMap, costDrivers.get(0).get("workactivity"));
		} else if (costDrivers.get(0).getBoolean("islinkresource")) {
			//关联资源

			String valueField = "facthour";
			// The "much" report takes quantities from factuse. Every other report uses facthour.
			if ("much".equals(costDrivers.get(0).getString("matchreport"))) {
				valueField = "factuse";
			}
			Set<Long> resourceIds = null;
			String matchpattern = costDrivers.get(0).getString("matchpattern");
			if ("resource".equals(matchpattern)) {
				resourceIds = new HashSet<>(32);
				// The resource multi-select makes the query return one row per resource, so all
				// rows are read here.
				for (DynamicObject costDriver : costDrivers) {
					resourceIds.add(costDriver.getLong("resource"));
				}
			} else {
				// Codes A to E map to resource entities. Unknown codes are ignored. An empty
				// resourcetype leaves the set empty, which then leads to null below.
				Set<String> resTypeSet = new HashSet<>(32);
				String resTypes = costDrivers.get(0).getString("resourcetype");
				if (!StringUtils.isEmpty(resTypes)) {
					String[] resTypsArr = resTypes.split(",");
					for (String restype : resTypsArr) {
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

	private static DataSet getWorkActiveData(Map<String, Object> allocMap, Object workactId) {
		// Without a work activity there is nothing to query.
		if (workactId == null) {
			return null;
		}
		String selectFields = "org,costcenter,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.entryqty value";
		// Only bills with status C for this org and cost center count, with bizdate inclusive on
		// both ends. Cost objects must be bizstatus A and producttype C.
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

	private static DataSet getDiyData(Map<String, Object> allocMap) {
		// org,costcenter,costobject,material,value
		String selectFields = "org,costcenter,costcentergroup,entryentity.costobject costobject,entryentity.costobject.material material,entryentity.entryqty value";
		// itemMap must hold a non-null org, or unboxing throws.
		long orgId = (long) allocMap.get("org");
		QFilter filter = QFilter.of("org = ?", allocMap.get("org"));
		filter.and(new QFilter("costdriver", "=", allocMap.get("costdriver")));
		// A missing periodId becomes 0. The effect-date filter then falls back to the current
		// time.
		long periodId = allocMap.get("periodId") == null ? 0L : (Long) allocMap.get("periodId");
		filter.and("entryentity.costobject.producttype", "=", "C");

		if (allocMap.get("costaccount") != null) {
			filter.and(new QFilter("costaccount", "=", allocMap.get("costaccount")));
		}
		filter.and(new QFilter("effectperiod", "!=", 0L));
		filter.and(AcaMatAllocHelper.getEffectDateFilter(periodId));

		DataSet allDiyCostDriverDs = QueryServiceHelper.queryDataSet(
				"AcaMatAllocHelper.getDiyData",
				"sca_diycostdriver",
				selectFields,
				filter.toArray(),
				null);

		// The three filters split the rows into disjoint sets: those with a cost center, those
		// with neither a center nor a group, and those with only a group, which are expanded to
		// centers.
		DataSet centerDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter != 0");

		DataSet noCenterDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup == 0");

		DataSet groupDiyCostDriverDs = allDiyCostDriverDs
				.filter("costcenter == 0 and costcentergroup != 0")
				.removeFields(new String[]{"costcenter"});
		DataSet costCenterGroupDs = FormulaUtil.getCostCenterGroupDs(orgId, periodId);
		Set<Long> costCenterIds = new HashSet<>(16);
		centerDiyCostDriverDs.copy().forEach(s -> costCenterIds.add(s.getLong("costcenter")));
		if (!CadEmptyUtils.isEmpty(costCenterIds)) {
			// Cost centers that already have their own rows are removed from the group expansion,
			// so a direct row wins over a group row. For example, with centers 10 and 11 in group
			// G and a direct row on 10, the G rows expand only to 11.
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

		// Drops costcentergroup and sums value per org, cost center, cost object and material.
		diyCostDriverDs = diyCostDriverDs.executeSql("select org,costcenter,costobject,material,sum(value) value group by org,costcenter,costobject,material");
		return diyCostDriverDs;
	}

	/**
	 * Matches records where effectdate <= period end < expdate. For a period ending on the 31st, a
	 * record expiring on the 31st is excluded, while one expiring the next day is included.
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
		QFilter qFilter = new QFilter("id", "=", periodId);
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,enddate", qFilter.toArray());
		// An unknown period uses the current time as its end date.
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
		DynamicObjectCollection costRecords = getCalCostRecordData(costAccountId, sourceBillIds);
		Map<Long, DynamicObject> resultMap = new HashMap<>();
		costRecords.forEach(e -> {
			long bizbillentryid = e.getLong("bizbillentryid");
			// If bizbillentryid repeats, the later row replaces the earlier one.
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
		DynamicObjectCollection costRecords = getCalCostAdjustData(costAccountId, sourceBillIds);
		Map<Long, DynamicObject> resultMap = new HashMap<>();
		costRecords.forEach(e -> {
			// If entryid repeats, the later row replaces the earlier one.
			long bizbillentryid = e.getLong("entryid");
			resultMap.put(bizbillentryid, e);
		});
		return resultMap;
	}


	/**
	 * 获取计算成本记录行数据
	 */
	private static DynamicObjectCollection getCalCostRecordData(Long costAccountId, List<Long> sourceBillIds) {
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
		DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
		Long materialId = allocBill.getLong("material");
		Long[] eleSubElePair = matIdToPairMap.get(materialId);
		DynamicObject entry = entryentity.addNew();
		BigDecimal price = BigDecimal.ZERO;
		// Price is useamount divided by the bill's qty, not by useqty, rounded half-up to 10
		// places. For example, 100 / 3 gives 33.3333333333. A zero qty leaves the price at 0.
		if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("qty")) != 0) {
			price = allocBill.getBigDecimal("useamount").divide(bill.getBigDecimal("qty"), 10, RoundingMode.HALF_UP);
		}
		long costObjectId = bill.getLong("costobject");
		entry.set("costobejctentry", costObjectId);
		entry.set("qty", allocBill.getBigDecimal("useqty"));
		entry.set("amount", allocBill.get("useamount"));
		entry.set("price", price);
		// Index 0 holds the element and index 1 the sub-element. With no pair for the material,
		// both fields stay unset.
		if (eleSubElePair != null) {
			entry.set("subelemententry", eleSubElePair[1]);
			entry.set("elemententry", eleSubElePair[0]);
		}
		entry.set("processentryid", bill.getLong("processentryid"));
		// Setting these fields marks the bill confirmed with status C, stamped with the current
		// user and time, as direct usage.
		allocBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
		allocBill.set("billstatus", "C");
		allocBill.set("alloctor", RequestContext.get().getCurrUserId());
		allocBill.set("allocatedate", new Date());
		allocBill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
	}

	public static Long getEleInfo(Object costtypeId, Long subEle) {
		DynamicObject costtype = BusinessDataServiceHelper.loadSingle(costtypeId, "cad_costtype");
		Long eletype = costtype.getLong("elementtype.masterid");
		// The element is looked up under the cost type's element type master id.
		Long element = AcaAlgoxElementHelper.getElementBySubele(Long.valueOf(subEle.toString()), eletype);
		return element;
	}

	private static DataSet getComplexCostDriverValue(DynamicObject complexCostDriver, Map<String, Object> itemMap, boolean isMaterialGroup) {
		String formula = complexCostDriver.getString("formula");
		String currentNumber = complexCostDriver.getString("number");
		String currentName = complexCostDriver.getString("name");
		long costDriverId = complexCostDriver.getLong("id");
		try {
			// A failed nested expansion is logged and yields null, which the caller treats as no
			// data.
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
		// periodId, org and costaccount must be present in itemMap, or unboxing throws.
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
			// Operator tokens are skipped. Numeric tokens are taken as cost driver ids, and ids
			// with no matching driver are ignored.
			if ("+-*/()".indexOf(number) < 0 && isInteger(number)) {
				QFilter qFilter = new QFilter("id", "=", Long.valueOf(number));
				DynamicObject costDriver = QueryServiceHelper.queryOne("cad_costdriver", "id,number,allocclass,ismatgroupcal", qFilter.toArray());
				if (costDriver != null) {
					DataSet diyCostDriverDs;
					costDriverId = costDriver.getLong("id");

					// This overwrites the caller's itemMap for each base driver in the formula.
					// After the loop, "costdriver" and "stdnumber" hold the last base driver
					// rather than the complex one. getCostDriverValue below receives itemMap with
					// these values.
					itemMap.put("costdriver", costDriverId);
					itemMap.put("stdnumber", costDriver.getString("number"));

					String allocClass = costDriver.getString("allocclass");
					if ("COSTCENTER".equals(allocClass)) {
						diyCostDriverDs = FormulaUtil.getDiyDsOnCostCenter(costDriverId,orgId,costAccountId,periodId,"aca");
						//获取数据源中的成本中心所有字段，再增加costdriver字段
						diyCostDriverDs = diyCostDriverDs.executeSql("select " + costDriverId + " as costdriver,org,costcenter,benefcostcenter,0 as costobject,0 as material,sum(value) value group by costdriver,org,costcenter,benefcostcenter");
						totalDriverDs = union(totalDriverDs, diyCostDriverDs);
					} else if ("COSTOBJECT".equals(allocClass)) {
						// 成本对象，需返回material字段
						paramMap.put("itemmap",itemMap);
						DataSet costDriverValue = getCostDriverValue(itemMap,isMaterialGroup);
						if(costDriverValue != null){
							costDriverValue = costDriverValue.executeSql("select " + costDriverId + " as costdriver,org,costcenter,costobject,material,sum(value) value group by org,costcenter,costobject,material");
							// Copies costcenter into benefcostcenter so that these rows have the
							// same columns as cost center rows.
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
								// Material data from all matching records is merged without
								// duplicates.
								classifiedMaterialDataSet = classifiedMaterialDataSet.union(materialDataSet).distinct();
							}
						}
						materialGroups.add(String.valueOf(costDriverId));
						paramMap.put(String.valueOf(costDriverId),costDriver.getBoolean("ismatgroupcal"));
					} else {
						// Any other alloc class is passed on as a material driver id.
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
			boolean isConSiAux = false;
			if(!CadEmptyUtils.isEmpty(materials)){
				QFilter qFilter = new QFilter("org", "=",orgId);
				qFilter.and(new QFilter("costaccount", "=", costAccountId));
				qFilter.and(new QFilter("appnum", "=", "aca"));
				Set<Long> costDriverIds = new HashSet<>(16);
				materials.forEach(s ->costDriverIds.add(Long.parseLong(s)));
				qFilter.and(new QFilter("costdriver", "in", costDriverIds));
				// isConSiAux is true when any material driver has an entry with a non-zero
				// matauxpty.
				qFilter.and(new QFilter("entryentity.matauxpty", "!=", 0L));
				isConSiAux = QueryServiceHelper.exists("sca_diycostdriver", qFilter.toArray());
			}
			paramMap.put("isConSiAux",isConSiAux);
			opResultDs = FormulaUtil.startCostObjectCalculate(paramMap, totalDriverDs,classifiedMaterialDataSet,isConSiAux);
		}
		if(opResultDs != null){
			// Fixes the column order that the caller relies on for grouping.
			return opResultDs.select("org,costcenter,costobject,materialgroup,material,submaterial,value");
		}
		return null;
	}



}
