/*
 * Finds cycles ("nesting") in the material consumption graph of one org, cost account and period,
 * breaks them, and flags the bills on the broken edges as rework. Rows of aca_matalloc become
 * edges from the cost object's product material to the consumed material. Group-relation edges can
 * be added, and main/joint product groups widen the edge set; buildMatGroupData stores the edges
 * in a map keyed "parent@child". nestPathCheck lists cycle paths and loopBreakNestMat removes one
 * edge per round until none remain. The collected bill ids, plus merged bills sharing their source
 * entries, are written to matalloc and cost-record tables in one new transaction, after
 * calAndMaccReworkDeal has first realigned the two tables' rework flags.
 */
package kd.macc.aca.algox.costcalc.action;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.MatNestModel;
import kd.macc.aca.algox.costcalc.function.ActNestDealGroupFunction;
import kd.macc.aca.algox.utils.DataSetHelper;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 实际成本计算-嵌套物料自动返工Action
 * 
 */
public class ActNestMatAutoReworkAction extends AbstractActCalcAction {
	private static final Log logger = LogFactory.getLog(ActNestMatAutoReworkAction.class);

	/**
	 * Selects the cycle finder used by nestPathCheck: "1" runs the Tarjan-based search, any other
	 * value runs recursive path concatenation. doExecute reloads it from the background parameter
	 * before the first nestPathCheck call, and loopBreakNestMat reuses it, so that order must be
	 * kept.
	 */
	private String nestPathCheckType = "0";

	/**
	 * Runs the flag realignment, then, only when the nesting auto-rework switch is on, builds the
	 * edge map, lists cycles, cuts them one by one and writes the rework flags; it returns early
	 * when no bill needs flagging.
	 */
	@Override
	protected void doExecute() {
		// This realignment runs even when nestmatautorework is off; without the switch it is the
		// only work done.
		calAndMaccReworkDeal();
		
		if (!getContext().getInputArgs().isNestmatautorework()) {
			return;
		}
		nestPathCheckType = CadBgParamUtils.getCadBgParamForString("actNestPathCheckType", "0");
		ActCostCalcArgs args = getContext().getInputArgs();
		DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(args.getTaskRecordId(), 1);
		logger.info("实际成本计算-嵌套物料自动返工：开始!");
		msgHander.dealInfoMsg(String.format(ResManager.loadKDString("嵌套物料自动返工处理开始：%s", "ActNestMatAutoReworkAction_0", "macc-aca-algox", new Object[0]),
				DateUtils.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss")));
		// 查询领料实体aca_matalloc中isreturnitem = false的数据
		DataSet cacheMatallocDataSet = getMatAllocDs(args);		
		// 迭代嵌套计算时并入成组关系
		if (args.isIterativeNestCalc()) {
			// Group-relation edges are appended to the matalloc rows so that cycles passing
			// through cost groups are found as well; an empty or null result leaves the rows
			// unchanged.
			DataSet groupRelationDs = buildGroupRelationEdgesForNest(args);
			if (groupRelationDs != null && !groupRelationDs.isEmpty()) {
				cacheMatallocDataSet = DataSetHelper.union(cacheMatallocDataSet, groupRelationDs);
			}
		}
		
		Map<Long, List<Long>> mainToJoinMatsMap = new HashMap<>(10);
		// Filtering a copy leaves cacheMatallocDataSet itself for buildMatGroupData below; only
		// rows whose cost object has a product group take part in main/joint grouping.
		List<Set<Long>> mainSideGroups = getMainJoinGroupfromDs(
				cacheMatallocDataSet.copy().filter("productgroup>0"),mainToJoinMatsMap);
		logger.info("实际成本计算-嵌套物料自动返工-主联产品组：{}", mainSideGroups);
		// 需打断的单据id集合
		Set<Long> billIds = Sets.newHashSetWithExpectedSize(10);
		Map<String, MatNestModel> matMap = Maps.newHashMapWithExpectedSize(10);
		// Self-consumption rows and rows whose two materials share a merged group go straight into
		// billIds; every other row becomes an edge in matMap.
		buildMatGroupData(cacheMatallocDataSet, matMap, mainSideGroups, billIds,mainToJoinMatsMap);
		// Neither structure is read after buildMatGroupData.
		mainToJoinMatsMap = null;
		mainSideGroups = null;

		logger.info("领料实体节点数：{}", matMap.size());
		// 检查嵌套物料
		Map<String, String> nestMatTreePaths = nestPathCheck(matMap);
		StringBuilder pathStrSb = new StringBuilder();
		pathStrSb.append(String.format(ResManager.loadKDString("嵌套路径：%s", "ActNestMatAutoReworkAction_1", "macc-aca-algox", new Object[0]),
				DateUtils.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss"))).append("\n");
		for (String path : nestMatTreePaths.values()) {
			pathStrSb.append(path).append("\n");
		}
		msgHander.dealInfoMsg(pathStrSb.toString());
		logger.info("嵌套路径：{}", nestMatTreePaths.keySet());

		long start = System.currentTimeMillis();
		// 逐条打断嵌套路径，直到不存在嵌套
		Set<String> nextTreePath = nestMatTreePaths.keySet();
		// Each round cuts one edge from matMap and recomputes all cycles from scratch, so the loop
		// ends once the cuts leave no cycle; index 0 makes each round cut the last edge of the
		// first listed path.
		while (nextTreePath != null && !nextTreePath.isEmpty()) {
			nextTreePath = loopBreakNestMat(nextTreePath, matMap, billIds, 0);
		}
		logger.info("嵌套打断耗时：{}，总单据数：{}", (System.currentTimeMillis() - start)/1000, billIds.size());

		// An empty set means no cycle, no self-consumption and no same-group consumption, so
		// nothing is written.
		if (billIds.isEmpty()) {
			return;
		}
		LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger,
			ResManager.loadKDString("嵌套打断的单据", "ActNestMatAutoReworkAction_3", "macc-aca-algox", new Object[0]), billIds);
		updateBillRework(args, billIds, msgHander);
	}
	
	
	/**
	 * Compares source entry ids of allocated matalloc bills marked as return items with source
	 * entries of OUT cost records marked rework in the period, and rewrites the cost record flag
	 * only for the symmetric difference. For example matalloc {1,2} and cost records {2,3} give
	 * maccDiff {1} and calDiff {3}: entries of 3 get fisrework "0", entries of 1 get "1", and 2 is
	 * left alone.
	 */
	private void calAndMaccReworkDeal() {
		ActCostCalcArgs args = getContext().getInputArgs();
		// 存储macc分配引擎标识的数据源单据id
		QFilter filter = new QFilter("allocstatus", "=", "2");
		filter.and("org", "=", args.getOrgId());
		filter.and("costaccount", "=", args.getCostAccountId());
		filter.and("period", "=", args.getPeriodId());
		// Matalloc side: source entries of allocated bills already marked as return items.
		filter.and("isreturnitem", "=", true);
		String selectField = "matusesrcbillentryid as srcEntryId";
		DataSet allocDs = QueryServiceHelper.queryDataSet("aca_matalloc", "aca_matalloc", selectField, filter.toArray(), null);
		Set<Long> maccSoruceEntryIds = ActCalcHelper.getLongIdSetFromDs(allocDs, "srcEntryId", false);
		
		// 在cal中存储是否代入引擎标识的源单据id
		filter = new QFilter("costaccount", "=", args.getCostAccountId());
		filter.and("bookdate", ">=", args.getStartDate());
		filter.and("bookdate", "<=", args.getEndDate());
		// Cost record side: source entries of OUT records in the period's bookdate range flagged
		// rework; datatype 'A' is excluded here and in getCalCostRecordDs.
		filter.and("entry.isrework", "=", true);
		filter.and("calbilltype", "=", "OUT");
		filter.and("datatype", "!=", 'A');
		String selectFields = "entry.bizbillentryid bizbillentryid";
		DataSet costRecordDs = QueryServiceHelper.queryDataSet("calCostRecord", "cal_costrecord_subentity", selectFields, filter.toArray(), null);
		Set<Long> calSoruceEntryIds = ActCalcHelper.getLongIdSetFromDs(costRecordDs, "bizbillentryid", false);
		Set<Long> maccDiff = new HashSet<>(maccSoruceEntryIds);
		maccDiff.removeAll(calSoruceEntryIds);
		
		Set<Long> calDiff =  new HashSet<>(calSoruceEntryIds);
		calDiff.removeAll(maccSoruceEntryIds);
		//都相同不做处理
		if (calDiff.isEmpty() && maccDiff.isEmpty()) {
			return;
		}
		Set<Long> sourceEntryIds = new HashSet<>(calDiff);
		sourceEntryIds.addAll(maccDiff);
		
		// This query has no isrework condition, so it returns entries of both differing
		// directions, whatever their current flag.
		filter = new QFilter("costaccount", "=", args.getCostAccountId());
		filter.and("entry.bizbillentryid", "in", sourceEntryIds);
		filter.and("bookdate", ">=", args.getStartDate());
		filter.and("bookdate", "<=", args.getEndDate());
		filter.and("calbilltype", "=", "OUT");
		filter.and("datatype", "!=", 'A');
		selectFields = "entry.id billentryId,entry.bizbillentryid bizbillentryid";
		costRecordDs = QueryServiceHelper.queryDataSet("calCostRecord", "cal_costrecord_subentity", selectFields, filter.toArray(), null);
		List<Object[]> paramObjs = new ArrayList<>();
		for (Row row : costRecordDs) {
			Long srcEntryId = row.getLong("bizbillentryid");
			// calDiff entries are rework in cost records but not return items in matalloc, so they
			// are reset to "0"; maccDiff entries are set to "1".
			if (calDiff.contains(srcEntryId)) {
				paramObjs.add(new Object[] {"0", row.getLong("billentryId")});
			} else if (maccDiff.contains(srcEntryId)) {
				paramObjs.add(new Object[] {"1", row.getLong("billentryId")});
			}
		}
		if (paramObjs.isEmpty()) {
			return;
		}
		logger.info("存在返工对不上的业务数据-修复返工标识：{}", sourceEntryIds);
		DBRoute route = new DBRoute("cal");
		// The sharding hint carries the period's bookdate range so the batch update is routed to
		// the matching cost record shards.
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cal_calcostrecord",
				new HintCondition[] {new HintCondition("fbookdate", FilterType.ge, args.getStartDate()),
				new HintCondition("fbookdate", FilterType.le, args.getEndDate())})) {
			String updateCostRecordSql = "update t_cal_calcostrecordentry set fisrework=?  where fentryid =?";
			DB.executeBatch(route, updateCostRecordSql, paramObjs);
		}
	}

	/**
	 * Builds the material set of each production cost group and a main-to-joint product map,
	 * filling mainToJoinMatsMap, and returns the sets merged so none overlap. The
	 * acaNestMatGroupAll parameter picks the source: "0" uses the rows' own groups plus related
	 * type-A cost objects, "2" looks up every group where a row's material is a main product, and
	 * any other value reads the rows' groups from cad_productintogroup. On an empty data set it
	 * returns null and leaves the map empty.
	 */
	private List<Set<Long>> getMainJoinGroupfromDs(DataSet cacheMatallocDataSet,Map<Long, List<Long>> mainToJoinMatsMap) {
		Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(10);
		// 成组数据：联产品数据
		List<Set<Long>> mainSideGroups = null;
		if (cacheMatallocDataSet.isEmpty()) {
			return mainSideGroups;
		}
		// <主产品ID，(副产品ID列表)>
		Map<Long, Set<Long>> mainToJoinMatSetsMap = new HashMap<>(10);
		// <成本组ID，主产品ID>
		Map<Long, Long> groupMainMap = new HashMap<>();
		// <成本组ID，(物料ID列表)>
		Map<Long, Set<Long>> productgroupMatMap = Maps.newHashMapWithExpectedSize(10);
		// 然后根据物料去找这些物料在那些物料的成本组里面
		String groupType = CadBgParamUtils.getCadBgParamForString("acaNestMatGroupAll", "0");
		// Mode "0" takes the first material seen in each group as its main product; rows from the
		// related cost objects only add members, never a main.
		if ("0".equals(groupType)) {
			for (Row row : cacheMatallocDataSet) {
				Long groupId = row.getLong("productgroup");
				Long materialId = row.getLong("material");
				productgroupMatMap.computeIfAbsent(groupId, t -> Sets.newHashSetWithExpectedSize(10)).add(materialId);
				costobjectIds.add(row.getLong("costobject"));
				groupMainMap.putIfAbsent(groupId, materialId);
			}
			ActCostCalcDataInputFactory datainputFactory = new ActCostCalcDataInputFactory();
			DataSet relaCostobjectDs = datainputFactory.getMainJoinSideCostobjDsFromMainId(getContext().getInputArgs(),
					costobjectIds, new String[] {"A"});
			for (Row row : relaCostobjectDs) {
				Long groupId = row.getLong("productgroup");
				Long materialId = row.getLong("material");
				productgroupMatMap.computeIfAbsent(groupId, t -> Sets.newHashSetWithExpectedSize(10)).add(materialId);
			}
			dealMainJoinGroup(groupMainMap, productgroupMatMap, mainToJoinMatSetsMap);
		} else if ("2".equals(groupType)) {
			List<Long> materialIds = new ArrayList<>(10);
			// Grouping by material gives each material id once for the IN filter.
			cacheMatallocDataSet = cacheMatallocDataSet.groupBy(new String[] { "material" }).finish();
			for (Row row : cacheMatallocDataSet) {
				materialIds.add(row.getLong("material"));
			}
			QFilter filter = new QFilter("entryentity.material", "in", materialIds);
			filter.and("entryentity.producttype", "=", "C");// 主产品
			filter.and("grouptype", "=", "1");
			filter.and("org", "in", GroupCostHelper.getGroupCropOrgIds(getContext().getInputArgs().getOrgId(), getContext().getInputArgs().getCostAccountId()));
			DataSet pgDs = QueryServiceHelper.queryDataSet("AcaMatAllocHelper", "cad_productintogroup", "id productgroup",
					filter.toArray(), null);
			List<Long> groupIds = new ArrayList<>(10);
			for (Row row : pgDs) {
				groupIds.add(row.getLong("productgroup"));
			}

			// Groups found above are reloaded with their non-scrap members; a type C member
			// becomes the main, and putIfAbsent keeps the first if a group lists several.
			filter = new QFilter("id", "in", groupIds);
			filter.and("entryentity.producttype", "!=", "B");// 非边角料
			filter.and("grouptype", "=", "1");// 生产成组
			pgDs = QueryServiceHelper.queryDataSet("AcaMatAllocHelper", "cad_productintogroup",
					"id productgroup,entryentity.material material,entryentity.producttype producttype", filter.toArray(),
					null);
			for (Row row : pgDs) {
				Long groupId = row.getLong("productgroup");
				Long materialId = row.getLong("material");
				productgroupMatMap.computeIfAbsent(groupId, t -> Sets.newHashSetWithExpectedSize(10)).add(materialId);
				String productType = row.getString("producttype");
				if ("C".equals(productType)) {
					groupMainMap.putIfAbsent(groupId, materialId);
				}
			}
			dealMainJoinGroup(groupMainMap, productgroupMatMap, mainToJoinMatSetsMap);
		} else {
			List<Long> groupIds = new ArrayList<>(10);
			// Grouping by productgroup gives each group id once for the IN filter.
			cacheMatallocDataSet = cacheMatallocDataSet.groupBy(new String[] { "productgroup" }).finish();
			for (Row row : cacheMatallocDataSet) {
				groupIds.add(row.getLong("productgroup"));
			}
			QFilter filter = new QFilter("id", "in", groupIds);
			filter.and("entryentity.producttype", "!=", "B");// 非边角料
			filter.and("grouptype", "=", "1");// 生产成组
			DataSet pgDs = QueryServiceHelper.queryDataSet("AcaMatAllocHelper", "cad_productintogroup",
					"id productgroup,entryentity.material material,entryentity.producttype producttype", filter.toArray(),
					null);
			// With no group rows, both maps stay empty and the returned list is empty.
			if (pgDs != null && !pgDs.isEmpty()) {
				for (Row row : pgDs) {
					Long productgroup = row.getLong("productgroup");
					Long material = row.getLong("material");
					productgroupMatMap.computeIfAbsent(productgroup, t -> Sets.newHashSetWithExpectedSize(10)).add(material);
					String productType = row.getString("producttype");
					if ("C".equals(productType)) {
						groupMainMap.putIfAbsent(productgroup, material);
					}
				}
				dealMainJoinGroup(groupMainMap, productgroupMatMap, mainToJoinMatSetsMap);
			}
		}
		for (Map.Entry<Long, Set<Long>> entry : mainToJoinMatSetsMap.entrySet()) {
			mainToJoinMatsMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
		}
		mainToJoinMatSetsMap = null;
		logger.info("实际成本计算-嵌套物料自动返工-groupIds：{}", productgroupMatMap.keySet());
		// Each group's member set becomes one list entry; netGroupMerge then joins entries that
		// share a material, so each material ends up in at most one set.
		mainSideGroups = new ArrayList<>(productgroupMatMap.values());
		logger.info("实际成本计算-嵌套物料自动返工-materialIds：{}", mainSideGroups);
		netGroupMerge(mainSideGroups);
		return mainSideGroups;
	}

	/**
	 * Inverts main→joints into joint→mains; a joint product under two mains gets both. E.g.
	 * {10:[11,12], 20:[11]} gives {11:[10,20], 12:[10]}.
	 */
	private Map<Long, List<Long>> dealJoinToMainMap(Map<Long, List<Long>> mainToJoinMatsMap) {
		// 副产品ID，(主产品ID列表)
		Map<Long, List<Long>> joinToMainMatMap = new HashMap<>(10);
		for (Map.Entry<Long, List<Long>> entry : mainToJoinMatsMap.entrySet()) {
			for (Long materialId : entry.getValue()) {
				joinToMainMatMap.computeIfAbsent(materialId, t ->  new ArrayList<>()).add(entry.getKey());
			}
		}
		return joinToMainMatMap;
	}
	
	/**
	 * For each group with a known main product, adds every other member of that group to the
	 * main's joint set; groups with no main are absent from groupMainMap and add nothing. A main
	 * heading two groups collects the members of both.
	 */
	private void dealMainJoinGroup(Map<Long, Long> groupMainMap, Map<Long, Set<Long>> productgroupMatMap, Map<Long, Set<Long>> mainToJoinMatsMap) {
		for (Map.Entry<Long, Long> entry : groupMainMap.entrySet()) {
			Set<Long> matIds = productgroupMatMap.get(entry.getKey());
			if (matIds == null) {
				continue;
			}
			Set<Long> joinIds = mainToJoinMatsMap.computeIfAbsent(entry.getValue(), t -> new HashSet<>(10));
			for (Long mat : matIds) {
				if (!mat.equals(entry.getValue())) {
					joinIds.add(mat);
				}
			}
		}
	}

	// 合并存在相同物料的分组，直到各分组互不相交
	private void netGroupMerge(List<Set<Long>> mainSideGroups) {
		// Each pass finds the first pair of distinct sets sharing a material, folds the second
		// into the first, removes the second from the list, and starts over; a pass with no
		// overlap ends the loop. E.g. {1,2},{2,3},{4} becomes {1,2,3},{4} after one merge. The
		// list is changed in place, so it must be mutable.
		boolean isContains = true;
		Set<Long> firstGroup;
		Set<Long> secondGroup;
		while (isContains) {
			firstGroup = null;
			secondGroup = null;
			isContains = false;
			for (Set<Long> netGroup : mainSideGroups) {
				firstGroup = netGroup;
				for (Set<Long> netGroup1 : mainSideGroups) {
					// Reference comparison skips checking a set against itself.
					if (netGroup == netGroup1) {
						continue;
					}
					for (Long mat : netGroup1) {
						if (netGroup.contains(mat)) {
							isContains = true;
							secondGroup = netGroup1;
							break;
						}
					}
					if (isContains) {
						break;
					}
				}
				if (isContains) {
					break;
				}
			}
			if (isContains && secondGroup != null && firstGroup != null) {
				firstGroup.addAll(secondGroup);
				mainSideGroups.remove(secondGroup);
			}
		}
	}

	/**
	 * Widens the broken bill ids to every merged matalloc bill of the period built from the same
	 * source entries. In one new transaction it then marks those bills as return items and marks
	 * the matching not-yet-rework cost record entries as rework. A failure in either update marks
	 * the transaction for rollback and is rethrown.
	 */
	private void updateBillRework(ActCostCalcArgs args, Set<Long> billIds,DebugInfoMsgHandler msgHander) {
		// 领料集合，即源单据到引擎之前已经合并的单据
		DataSet allocDs = getMatAllocCollectDs(args, billIds);

		List<Long> sourceBillEntryIds = new ArrayList<>(billIds.size());
		List<String> matAllocBillNos = new ArrayList<>(billIds.size());
		for (Row row : allocDs) {
			sourceBillEntryIds.add(row.getLong("matusesrcbillentryid"));
			matAllocBillNos.add(row.getString("billno"));
		}
		msgHander.dealInfoMsg(String.format(ResManager.loadKDString("需要更新的单据列表：%s", "ActNestMatAutoReworkAction_2", "macc-aca-algox", new Object[0]),
				DateUtils.formatDate(new Date(),"yyyy-MM-dd HH:mm:ss")) + "\n" + matAllocBillNos);
		QFilter filter = new QFilter("org", "=", args.getOrgId());
		filter.and("costaccount", "=", args.getCostAccountId());
		filter.and("period", "=", args.getPeriodId());
		filter.and("merge", "=", '1');
		filter.and("id", "in", billIds);
		
		// For broken bills that are merged bills, srcmergeentry gives the source entries they were
		// merged from.
		DataSet mergeDs = QueryServiceHelper.queryDataSet("matUseCollect", "aca_matalloc", "id,srcmergeentry.srcmerbizentryid as matusesrcbillentryid", filter.toArray(), null);
		Set<Long> mergeBillSrcEntryIds = Sets.newHashSetWithExpectedSize(16);
		for (Row row : mergeDs) {
			mergeBillSrcEntryIds.add(row.getLong("matusesrcbillentryid"));
		}	
		
		filter = new QFilter("org", "=", args.getOrgId());
		filter.and("costaccount", "=", args.getCostAccountId());
		filter.and("period", "=", args.getPeriodId());
		filter.and("merge", "=", '1');
		// Other merged bills built from those source entries are pulled in too, so all merged
		// bills of the period sharing a source entry are flagged together.
		filter.and("srcmergeentry.srcmerbizentryid", "in", mergeBillSrcEntryIds);
	
		DataSet mergeDsToAllDs = QueryServiceHelper.queryDataSet("matUseCollect", "aca_matalloc", "id", filter.toArray(), null);
		Set<Long> mergeAllocIds = Sets.newHashSetWithExpectedSize(16);
		for (Row row : mergeDsToAllDs) {
			mergeAllocIds.add(row.getLong("id"));
		}
		// The cost record lookup goes by source entry id and the matalloc update by bill id, so
		// each set gets both the merged and the directly broken members.
		mergeBillSrcEntryIds.addAll(sourceBillEntryIds);
		mergeAllocIds.addAll(billIds);
		
		DataSet costRecordDs = getCalCostRecordDs(args, mergeBillSrcEntryIds);
		Set<Long> costRecordEntryIds = getLongIdSetFromDs(costRecordDs, "billentryId", false);
		DBRoute route = new DBRoute("cal");
		// requiresNew runs both updates in their own transaction, separate from any transaction of
		// the caller.
		try (TXHandle handle = TX.requiresNew()) {
			try {
				String updateSql = "update t_sca_matalloc set fisreturnitem='1'  where fid in(%s) ";
				try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_matalloc",
						new HintCondition[] {new HintCondition("forgid", "=", args.getOrgId()), new HintCondition("fperiodid", "=", args.getPeriodId())})) {
					updateData(updateSql, new ArrayList<>(mergeAllocIds), route);
				}
				try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_cal_calcostrecord", new HintCondition[] {new HintCondition("fbookdate", FilterType.ge, args.getStartDate()), new HintCondition("fbookdate", FilterType.le, args.getEndDate())})) {
					String updateCostRecordSql = "update t_cal_calcostrecordentry set fisrework='1'  where fentryid in(%s) ";
					updateData(updateCostRecordSql, new ArrayList<>(costRecordEntryIds), route);
				}
			} catch (Throwable t) {
				handle.markRollback();
				throw t;
			}
		}
		logger.info("[Rework Mark] candidate break matalloc count={}, actual update aca_matalloc.isreturnitem='1' count={}, actual update cal_costrecord_subentity.fisrework='1' count={}; tip: when A/B differ significantly, check whether calbilltype='OUT' cost records are complete",
				billIds.size(), mergeAllocIds.size(), costRecordEntryIds.size());
	}
	
	/**
	 * Collects one column as a set of Long, so duplicates collapse; with isCopy true the loop
	 * reads a copy and ds itself is not iterated.
	 */
	public Set<Long> getLongIdSetFromDs(DataSet ds, String colField, boolean isCopy) {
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
	 * Splits the ids into chunks of 2000 and runs one statement per chunk with the ids in place of
	 * %s, keeping each IN list bounded. E.g. 4500 ids give statements with 2000, 2000 and 500 ids.
	 */
	private void updateData(String sqlFmt, List<Long> billIds, DBRoute route) {
		List<List<Long>> splitLists = Lists.partition(new ArrayList<>(billIds), 2000);
		for (List<Long> ids : splitLists) {
			String sql = String.format(sqlFmt, getUpdateInSql(ids));
			executeBatch(sql, route);
		}
	}

	/**
	 * Runs one plain statement per call; being protected, a subclass can change how each chunk is
	 * executed.
	 */
	protected void executeBatch(String sql, DBRoute route) {
		DB.execute(route, sql);
	}

	/**
	 * Joins ids with commas by prefixing each and dropping the first character: [5,7] builds
	 * ",5,7" and returns "5,7". A null or empty list returns "0" so the formatted IN clause stays
	 * syntactically complete.
	 */
	private String getUpdateInSql(List<Long> ids) {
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
	 * Turns cost-group records of the period into consumption edges for nesting detection. Group
	 * records come from cal_account_grouprecord or, in biz-group mode, from a cached data set
	 * returned by the cal group record service; both are shaped to type, bizgrouprecordid,
	 * billentryid, materialid and materialnumber. They are joined to type-A cost record entries
	 * that are neither initial nor split-created, and each group is reduced by
	 * ActNestDealGroupFunction.
	 */
	private DataSet buildGroupRelationEdgesForNest(ActCostCalcArgs args) {
		
		DataSet acctGrpRecordData = null;
		OrmInput acctGrpRecordOrmInput = null;
		if (!isBizGroupModel()) {
			QFilter acctGrpRecordFilter = new QFilter("entryentity.costaccount.id", "=", args.getCostAccountId());
			acctGrpRecordFilter.and("entryentity.period", "=", args.getPeriodId());
			acctGrpRecordOrmInput = new OrmInput("ActNestRework_CalMatGroup", "cal_account_grouprecord", "entryentity.type as type,bizgrouprecordid,entryentity.costrecordentryid as billentryid,entryentity.material.id as materialid,entryentity.material.number as materialnumber", new QFilter[] { acctGrpRecordFilter });
		} else {
			Map<Long, Set<Object>> costAccount2MaterialidMap = new HashMap<>(4);
			costAccount2MaterialidMap.put(args.getCostAccountId(), null);
			String selectFields = "type,period,groupid as bizgrouprecordid,costrecordentryid as billentryid,material as materialid";
			String cacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupRecordService", "getGroupRecordDS", new Object[] {costAccount2MaterialidMap, selectFields});
			acctGrpRecordData = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("ActNestRework_BizGroup"), true);
			acctGrpRecordData = acctGrpRecordData.filter("period =" + args.getPeriodId());
			// The service data has no material number, so a blank column gives the same column
			// list as the ORM branch.
			acctGrpRecordData = acctGrpRecordData.select(new String[] {"type","bizgrouprecordid", "billentryid", "materialid", "' ' as materialnumber"});
		}
		QFilter filter = new QFilter("period.id", "=", args.getPeriodId());
		filter.and("costaccount.id", "=", args.getCostAccountId());
		filter.and("isinitbill", "=", Boolean.FALSE);
		filter.and("issplitcreate", "=", Boolean.FALSE);
		QFilter exFilter = new QFilter("entry.accounttype", "=", "A");
		OrmInput billOrmInput = new OrmInput("ActNestRework_costrecord", "cal_costrecord_subentity","entry.id as costrecordentryid,entry.assist auxpty",  new QFilter[] {filter, exFilter});
		JobSession session = AlgoX.createSession("ActNestRework_CalcGroup");
		DataSetX acctGrpRecordDataX;
		if (acctGrpRecordOrmInput != null) {
			acctGrpRecordDataX = session.fromInput(acctGrpRecordOrmInput);
		} else {
			acctGrpRecordDataX = session.fromInput(new DataSetInput(acctGrpRecordData));
		}
		DataSetX billDataX = session.fromInput(billOrmInput);
		DataSetX resultX = acctGrpRecordDataX.leftJoin(billDataX).on("billentryid", "costrecordentryid").select(new String[]{"bizgrouprecordid","type", "materialid", "materialnumber"}, new String[]{"costrecordentryid", "auxpty"});
		// Together with the left join, this keeps only group records whose cost record entry
		// passes billOrmInput's filter.
		resultX = resultX.filter("costrecordentryid is not null");
		resultX = resultX.groupBy(new String[]{"bizgrouprecordid"}).reduceGroup(new ActNestDealGroupFunction());
		// Keeps one row per submaterial and material pair.
		resultX = resultX.distinct(new String[]{"submaterial", "material"});
		DataSetOutput resultSet = new DataSetOutput(resultX.getRowMeta());
		resultX.output(resultSet);
		// The commit waits up to 20 minutes; a failure is logged and rethrown, so no result is
		// read from a failed session.
		try {
			session.commit(20, TimeUnit.MINUTES);
		} catch (Exception e) {
			logger.error("嵌套检测-成组关系转换出错：",e);
			throw e;
		}
		return session.readDataSet(resultSet.getId());
	}
	
	/**
	 * Reads the enable_bizgroup_model row of cal_dbparam from cache, taking the first row if
	 * several exist; a missing map or row, or a value other than "true" in any case, gives false.
	 */
	private boolean isBizGroupModel() {
		QFilter filter = new QFilter("key", "=", "enable_bizgroup_model");
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("cal_dbparam", filter.toArray());
		if (map == null || map.isEmpty()) {
			return false;
		}
		DynamicObject paramInfo = map.values().iterator().next();
		if (paramInfo == null) {
			return false;
		}
		return Boolean.parseBoolean(paramInfo.getString("value"));
	}

	/**
	 * Each returned row is one edge: material is the product of the cost object that received the
	 * allocation, submaterial is the allocated material, and id is the matalloc bill. Only
	 * allocated rows (allocstatus 2) not yet marked as return items are read, so bills flagged in
	 * earlier runs drop out of the graph.
	 */
	private DataSet getMatAllocDs(ActCostCalcArgs args) {
		QFilter filter = new QFilter("allocstatus", "=", "2");
		filter.and("org", "=", args.getOrgId());
		filter.and("costaccount", "=", args.getCostAccountId());
		filter.and("period", "=", args.getPeriodId());
		filter.and("isreturnitem", "=", false);
		StringBuilder selectFields = new StringBuilder();
		selectFields.append("material.id AS submaterial,material.number AS submaterialnumber");
		selectFields.append(",entryentity.costobejctentry.material AS material");
		selectFields.append(",entryentity.costobejctentry.material.number AS materialnumber");
		selectFields.append(",id");
		selectFields.append(",entryentity.costobejctentry costobject");
		selectFields.append(",entryentity.costobejctentry.productgroup productgroup");
		return QueryServiceHelper.queryDataSet("aca_matalloc-all", "aca_matalloc", selectFields.toString(), filter.toArray(), null);
	}

	/**
	 * Supplies each broken bill's number for the message and its source entry for the cost record
	 * lookup.
	 */
	private DataSet getMatAllocCollectDs(ActCostCalcArgs args, Set<Long> billIds) {
		QFilter filter = new QFilter("org", "=", args.getOrgId());
		filter.and("costaccount", "=", args.getCostAccountId());
		filter.and("period", "=", args.getPeriodId());
		filter.and("id", "in", billIds);
		String selectFields = "id,billno,matusesrcbillentryid";
		return QueryServiceHelper.queryDataSet("matAlloc", "aca_matalloc", selectFields, filter.toArray(), null);
	}

	/**
	 * Only entries not yet flagged rework are returned, so the update and its logged count cover
	 * entries whose flag actually changes.
	 */
	private DataSet getCalCostRecordDs(ActCostCalcArgs args, Set<Long> sourceBillEntryIds) {
		QFilter filter = new QFilter("costaccount", "=", args.getCostAccountId());
		filter.and("entry.bizbillentryid", "in", sourceBillEntryIds);
		filter.and("entry.isrework", "=", false);
		filter.and("datatype", "!=", 'A');
		filter.and("bookdate", ">=", args.getStartDate());
		filter.and("bookdate", "<=", args.getEndDate());
		String selectFields = "entry.id billentryId";
		return QueryServiceHelper.queryDataSet("calCostRecord", "cal_costrecord_subentity", selectFields, filter.toArray(),
				null);
	}

	// 取第一条嵌套路径，按index选择打断节点，返回打断后剩余的嵌套路径
	private Set<String> loopBreakNestMat(Set<String> nestMatTreePaths, Map<String, MatNestModel> matMap, Set<Long> billNos, int index) {
		String needPath = null;
		logger.info("本次嵌套路径：嵌套数{}", nestMatTreePaths.size());
		long start = System.currentTimeMillis();
		for (String path : nestMatTreePaths) {
			if (needPath == null) {
				needPath = path;
				break;
			}
		}

		// An empty set returns null, which also ends the caller's loop.
		if (needPath == null) {
			return null;
		}
		String[] pathArr = needPath.split("-");
		List<MatNestModel> nestModels = new ArrayList<>(10);
		for (int i = 1; i < pathArr.length; i++) {
			String key = String.format("%s@%s", pathArr[i - 1], pathArr[i]);
			MatNestModel model = matMap.get(key);
			if (model != null) {
				nestModels.add(model);
			}
		}
		MatNestModel opMatModel = null;
		Set<String> nextTreePath = null;
		if (index == 1) {
			int size = Integer.MAX_VALUE;
			MatNestModel lastMatModel = null;
			// Each candidate is taken out of matMap before nestPathCheck and the previous one is
			// put back, so at most one edge is missing at a time; the last candidate is restored
			// after the loop.
			for (MatNestModel model : nestModels) {
				if (lastMatModel != null) {
					matMap.put(lastMatModel.getMaterialKey(), lastMatModel);
				}
				lastMatModel = matMap.remove(model.getMaterialKey());
				nestMatTreePaths = nestPathCheck(matMap).keySet();
				// Strict less-than keeps the earliest edge of the path on a tie.
				if (size > nestMatTreePaths.size()) {
					size = nestMatTreePaths.size();
					opMatModel = model;
					nextTreePath = nestMatTreePaths;
				}
			}

			if (lastMatModel != null) {
				matMap.put(lastMatModel.getMaterialKey(), lastMatModel);
			}
		} else if (index == 2) {
			for (MatNestModel model : nestModels) {
				// Mode 2 keeps the first edge with the smallest bill count.
				if (opMatModel == null || opMatModel.getBillNos().size() > model.getBillNos().size()) {
					opMatModel = model;
				}
			}
			if (opMatModel != null) {
				matMap.remove(opMatModel.getMaterialKey());
			}

			nextTreePath = nestPathCheck(matMap).keySet();
		} else { // 路径中最后一个节点为打断节点
			// The last edge of a closed path leads back to its start, e.g. 3@1 for "-1-2-3-1-".
			opMatModel = nestModels.get(nestModels.size() - 1);
			matMap.remove(opMatModel.getMaterialKey());
			nextTreePath = nestPathCheck(matMap).keySet();
		}
		// For mode 1 this is the only removal that stays, since every trial removal was undone.
		if (opMatModel != null) {
			matMap.remove(opMatModel.getMaterialKey());
			billNos.addAll(opMatModel.getBillNos());
			logger.info(String.format("处理路径：%s，打断节点：%s，总节点数：%s，当前处理耗时：%s", needPath, opMatModel.getMaterialKey(),
					matMap.size(), (System.currentTimeMillis() - start)/1000));
		}
		return nextTreePath;
	}

	/**
	 * Adjacency list: parent material id to its outgoing edges, each edge's target being its
	 * getMaterialId().
	 */
	private Map<Long, List<MatNestModel>> getKeyParentValSubListMap(Collection<MatNestModel> matModels) {
		Map<Long, List<MatNestModel>> keyParentValSubListMap = Maps.newHashMapWithExpectedSize(10);
		for (MatNestModel matModel : matModels) {
			keyParentValSubListMap.computeIfAbsent(matModel.getParentId(), p -> Lists.newArrayList()).add(matModel);
		}
		return keyParentValSubListMap;
	}

	/**
	 * Lists the cycles in the current matMap as id-path key to number-path value; an empty result
	 * means the graph has no cycle. In mode "1" a path is searched from each member of a
	 * component, so one cycle can appear in several rotations under different keys.
	 */
	private Map<String, String> nestPathCheck(Map<String, MatNestModel> matMap) {
		Map<String, String> nestMatTreePaths = Maps.newHashMapWithExpectedSize(10);
		Set<Long> nestMatIds = Sets.newHashSetWithExpectedSize(10);
		Set<Long> checkMatIds = Sets.newHashSetWithExpectedSize(10);
		Map<Long, List<MatNestModel>> keyParentValSubListMap = getKeyParentValSubListMap(matMap.values());

		// Mode "1": find strongly connected components, then search one cycle per start member
		// inside each component, and add self-loops separately.
		if ("1".equals(nestPathCheckType)) {
			Map<Long, Integer> dfn = new HashMap<>();
			Map<Long, Integer> low = new HashMap<>();
			Deque<Long> traceId = new ArrayDeque<>();
			Deque<MatNestModel> stack = new ArrayDeque<>();
			Set<Long> singleLoop = new HashSet<>(1024);
			Map<Long, String> matIdNumberMap = new HashMap<>(matMap.size());
			List<List<Long>> nestMatGroupList = new ArrayList<>(1024);
			int index = 0;
			for (MatNestModel mat : matMap.values()) {
				if (!dfn.containsKey(mat.getMaterialId())) {
					// index carries the visit counter across calls so dfn values stay unique over
					// all components.
					index = grouping(matIdNumberMap, nestMatGroupList, singleLoop, mat, keyParentValSubListMap, dfn, low, traceId,
							stack, index);
				}
			}
			for (List<Long> materialIdList : nestMatGroupList) {
				for (Long startMaterial : materialIdList) {
					List<Long> cyclePath = findCyclePath(startMaterial, materialIdList, keyParentValSubListMap);
					if (!cyclePath.isEmpty()) {
						// The key starts and separates ids with dashes so loopBreakNestMat can
						// split it back into edges.
						StringBuilder key = new StringBuilder("-");
						StringBuilder value = new StringBuilder();
						for (int i = 0; i < cyclePath.size(); i++) {
							Long material = cyclePath.get(i);
							key.append(material).append("-");
							value.append(matIdNumberMap.get(material));
							if (i < cyclePath.size() -1) {
								value.append("---");
							}
						}
						nestMatTreePaths.put(key.toString(), value.toString());
					}
				}

				// Self-loops get keys like "-5-5-", since findCyclePath returns no cycle of a
				// single member.
				if (!CadEmptyUtils.isEmpty(singleLoop)) {
					for (Long material : singleLoop) {
						String number = matIdNumberMap.get(material);
						nestMatTreePaths.put("-" + material + "-" + material + "-", number + "---" + number);
					}
				}
			}
		} else {
			// Starts a path at each edge whose target has outgoing edges, skipping self-loop
			// edges; once a start is explored its target joins checkMatIds and concatPath does not
			// descend into it afterwards.
			for (MatNestModel calcMat : matMap.values()) {
				if (!keyParentValSubListMap.containsKey(calcMat.getMaterialId())) {
					continue;
				}
				calcMat.setPath(String.format("-%s-%s-", calcMat.getParentId(), calcMat.getMaterialId()));
				calcMat.setNumberPath(String.format("%s---%s", calcMat.getParentNum(), calcMat.getMaterinalNum()));
				if (calcMat.getMaterialId().equals(calcMat.getParentId())) {
					continue;
				}
				concatPath(calcMat, keyParentValSubListMap, nestMatTreePaths, nestMatIds, checkMatIds);
				checkMatIds.add(calcMat.getMaterialId());
				calcMat.setPath(null);
			}
		}

		return nestMatTreePaths;
	}

	/**
	 * Iterative Tarjan search from mat. stack is the DFS stack, traceId holds visited ids until
	 * their component is closed, and parent maps each node to the node that reached it so low
	 * values flow back when it is popped. A node is popped once all its children are in dfn; if
	 * its low equals its dfn, ids are polled from traceId back to it to form one component.
	 * Components of one node are dropped, and found self-loops are appended as singleton lists.
	 */
	private int grouping(Map<Long, String> matIdNumberMap, List<List<Long>> nestMatGroupList, Set<Long> singleLoop, MatNestModel mat, Map<Long, List<MatNestModel>> keyParentValSubListMap, Map<Long, Integer> dfn, Map<Long, Integer> low, Deque<Long> traceId, Deque<MatNestModel> stack, int index) {
		// Tarjan分组
		stack.push(mat);
		Map<Long, Long> parent = new HashMap<>(1024);
		parent.put(mat.getMaterialId(), mat.getMaterialId());
		while (!stack.isEmpty()) {
			MatNestModel material = stack.peek();
			// 首次访问的节点记录访问序号
			if (!dfn.containsKey(material.getMaterialId())) {
				traceId.addLast(material.getMaterialId());
				// 记录物料编码，用于输出嵌套路径
				matIdNumberMap.put(material.getMaterialId(), material.getMaterinalNum());
				dfn.put(material.getMaterialId(), index);
				low.put(material.getMaterialId(), index);
				index++;
			}

			// 为true说明当前节点下的孩子都已经遍历完了
			boolean checkLoop = true;
			List<MatNestModel> subMaterialList = keyParentValSubListMap.get(material.getMaterialId());
			if (!CadEmptyUtils.isEmpty(subMaterialList)) {
				for (MatNestModel subMaterial : subMaterialList) {
					parent.put(subMaterial.getMaterialId(), material.getMaterialId());
					if (!dfn.containsKey(subMaterial.getMaterialId())) {
						stack.push(subMaterial);
						checkLoop = false;
					} else {
						// Ids of closed components were given low MAX_VALUE, so an edge into such
						// a component leaves the current low unchanged.
						low.put(material.getMaterialId(), Math.min(low.get(material.getMaterialId()), low.get(subMaterial.getMaterialId())));
						if (subMaterial.getMaterialId().equals(material.getMaterialId())) {
							singleLoop.add(material.getMaterialId());
						}
					}
				}
			}

			if (checkLoop) {
				// 当前节点遍历完后，从堆栈弹出
				Long materialId = stack.pop().getMaterialId();
				Long parentMaterial = parent.get(materialId);
				// The root maps to itself in parent, so for it this step changes nothing.
				low.put(parentMaterial, Math.min(low.get(parentMaterial), low.get(materialId)));
				if (low.get(materialId).equals(dfn.get(materialId))) {
					List<Long> nestMatGroup = new ArrayList<>(traceId.size());
					Long curMaterial;
					do {
						curMaterial = traceId.pollLast();
						nestMatGroup.add(curMaterial);
						// Setting MAX_VALUE marks the id as belonging to a closed component.
						low.put(curMaterial, Integer.MAX_VALUE);
					} while (!materialId.equals(curMaterial));
					if (nestMatGroup.size() > 1) {
						nestMatGroupList.add(nestMatGroup);
					}
				}
			}
		}
		for (Long material : singleLoop) {
			nestMatGroupList.add(Collections.singletonList(material));
		}
		return index;
	}

	/**
	 * Searches for a simple cycle that starts and ends at startMaterial using only members of
	 * materialIdList; returns it closed with the start, e.g. [1,2,3,1], or an empty list.
	 */
	private List<Long> findCyclePath(Long startMaterial, List<Long> materialIdList, Map<Long, List<MatNestModel> > keyParentValSubListMap) {
		Set<Long> visited = new HashSet<>();        // 记录已访问节点
		List<Long> path = new ArrayList<>();        // 当前遍历路径

		// 从起点开始 DFS
		return dfsFindCycle(startMaterial, startMaterial, materialIdList, keyParentValSubListMap, visited, path);
	}

	/**
	 * Depth-first search with backtracking: when a branch fails, current is removed from both path
	 * and visited, so other routes can pass through it again. The path.size() > 1 test keeps a
	 * self-loop on start from counting as a cycle, and the first cycle found is returned up the
	 * recursion as is.
	 */
	private List<Long> dfsFindCycle(Long current, Long start, List<Long> materialIdList, Map<Long, List<MatNestModel> > keyParentValSubListMap, Set<Long> visited, List<Long> path) {
		visited.add(current);
		path.add(current);

		List<MatNestModel> children = keyParentValSubListMap.get(current);
		if (CadEmptyUtils.isEmpty(children)) {
			// 回溯
			path.remove(path.size() - 1);
			visited.remove(current);
			return Collections.emptyList();
		}

		for (MatNestModel child : children) {
			Long childId = child.getMaterialId();
			// 仅考虑当前 materialIdList 中的节点
			if (!materialIdList.contains(childId)) {
				continue;
			}

			if (childId.equals(start) && path.size() > 1) {
				// 找到回路，返回完整路径
				List<Long> cycle = new ArrayList<>(path);
				cycle.add(childId); // 闭合到起点
				return cycle;
			}

			if (!visited.contains(childId)) {
				List<Long> result = dfsFindCycle(childId, start, materialIdList, keyParentValSubListMap, visited, path);
				if (!result.isEmpty()) {
					return result; // 一旦找到回路直接返回
				}
			}
		}

		// 回溯
		path.remove(path.size() - 1);
		visited.remove(current);
		return Collections.emptyList();
	}

	/**
	 * Turns each row into an edge parent material → consumed material keyed "pid@mid" and collects
	 * the bill ids carrying each edge. Joint products inherit their main product's consumption,
	 * and consuming a joint product also counts as consuming its mains. E.g. with main 10 and
	 * joint 11, a row 10→20 adds edges 10@20 and 11@20, and a row 30→11 adds 30@11 and 30@10.
	 */
	private void buildMatGroupData(DataSet cacheMatallocDataSet, Map<String, MatNestModel> matMap, List<Set<Long>> mainSideGroups, Set<Long> billIds, Map<Long, List<Long>> mainToJoinMatsMap) {
		Map<Long, List<Long>> joinToMainMatMap = dealJoinToMainMap(mainToJoinMatsMap);
		for (Row row : cacheMatallocDataSet) {
			Long pid = row.getLong("material");
			Long mid = row.getLong("submaterial");
			Long id = row.getLong("id");
			
			// A material consuming itself is flagged directly without entering the graph.
			if (pid.equals(mid)) {
				billIds.add(id);
				continue;
			}
			if (!CadEmptyUtils.isEmpty(mainSideGroups)) {
				boolean isContains = false;
				for (Set<Long> netGroup : mainSideGroups) {
					if (netGroup.contains(pid) && netGroup.contains(mid)) {
						isContains = true;
						break;
					}
				}
				// Consumption inside one merged main/joint group is flagged directly the same way.
				if (isContains) {
					billIds.add(id);
					continue;
				}
			}
			String pnum = row.getString("materialnumber");
			String mnum = row.getString("submaterialnumber");
			String key = String.format("%s@%s", pid, mid);
			// A bill already flagged through another of its rows adds no edge from this row.
			if (billIds.contains(id)) {
				continue;
			}
			
			matMap.computeIfAbsent(key, t -> {
				MatNestModel model = new MatNestModel();
				model.setMaterialId(mid);
				model.setMaterinalNum(mnum);
				model.setParentId(pid);
				model.setParentNum(pnum);
				return model;
			}).getBillNos().add(id);
			
			// A main product's consumption is copied to each of its joint products as parent.
			List<Long> joinIds = mainToJoinMatsMap.get(pid);
			if (joinIds != null) {
				for (Long joinId : joinIds) {
					key = String.format("%s@%s", joinId, mid);
					matMap.computeIfAbsent(key, t -> {
						MatNestModel model = new MatNestModel();
						model.setMaterialId(mid);
						model.setMaterinalNum(mnum);
						model.setParentId(joinId);
						model.setParentNum(pnum);
						return model;
					}).getBillNos().add(id);
				}
			}
			
			// Consuming a joint product adds an edge to each of its main products.
			List<Long> mainIds = joinToMainMatMap.get(mid);
			if (mainIds != null) {
				for (Long mainId : mainIds) {
					key = String.format("%s@%s", pid, mainId);
					matMap.computeIfAbsent(key, t -> {
						MatNestModel model = new MatNestModel();
						model.setMaterialId(mainId);
						model.setMaterinalNum(mnum);
						model.setParentId(pid);
						model.setParentNum(pnum);
						return model;
					}).getBillNos().add(id);
				}
			}
		}
	}

	/**
	 * Extends parentMat's path to each child edge recursively. When a child id already appears in
	 * the parent's path, the loop from that occurrence is stored: parent path "-1-2-3-" and child
	 * 2 give child path "-1-2-3-2-" and key "--2-3-2-". Such a child id joins nestMatIds, and
	 * meeting a child already in nestMatIds stops the scan of the remaining siblings. Children in
	 * checkMatIds are not descended into.
	 */
	private void concatPath(MatNestModel parentMat, Map<Long, List<MatNestModel>> materialsMap,
			Map<String, String> errorMatMap, Set<Long> nestMatIds, Set<Long> checkMatIds) {
		List<MatNestModel> subMatList = materialsMap.get(parentMat.getMaterialId());
		if (subMatList == null) {
			return;
		}
		for (MatNestModel curMat : subMatList) {
			if (nestMatIds.contains(curMat.getMaterialId())) {
				break;
			}
			curMat.setPath(parentMat.getPath() + curMat.getMaterialId() + "-");
			curMat.setNumberPath(parentMat.getNumberPath() + "---" + curMat.getMaterinalNum());
			int index = parentMat.getPath().indexOf("-" + curMat.getMaterialId() + "-");
			if (index > -1) {
				String epath = "-" + curMat.getPath().substring(index);
				errorMatMap.putIfAbsent(epath, curMat.getNumberPath());
				nestMatIds.add(curMat.getMaterialId());
			} else {
				if (curMat.getMaterialId().equals(parentMat.getParentId())
						&& parentMat.getParentId().equals(curMat.getMaterialId())
						|| checkMatIds.contains(curMat.getMaterialId())) {
					continue;
				}
				concatPath(curMat, materialsMap, errorMatMap, nestMatIds, checkMatIds);
			}
		}
		// Paths are cleared on the way back because the same models are reused by later searches.
		parentMat.setPath(null);
		parentMat.setNumberPath(null);
	}

}
