/*
 * Imports completed-cost transfer bills for one org, cost account and period from cost-calculation
 * results. The main entry takes a mutex on the cost account and soft-deletes the period's bills
 * that have no voucher. It then builds the other-profit-center bills and reads the current
 * calculation results. These are merged with the bills that remain, stored with negated amounts,
 * so only the net difference is saved. Reversal rows are added for sources that dropped out of the
 * results. Rows are enriched with cost records, output bills and optional sub-material detail,
 * then saved by reduce functions inside AlgoX jobs. queryExistBill fills caller-owned sets and
 * maps that dealBillNo turns into new "-BC" bill numbers, and genInfoMsg counts the saved rows of
 * both jobs into the message.
 */
package kd.macc.aca.algox.costtranfer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.JobSession;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.macc.aca.algox.enums.AcaMutexEnum;
import kd.macc.aca.algox.utils.AcaMutexHelper;
import kd.macc.aca.algox.utils.CostaccountHelper;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.helper.BatchExcuteHelper;
import kd.macc.cad.common.helper.CurrencyHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless holder of static helpers; every call works only on its arguments, the database and the
 * AlgoX sessions it creates.
 */
public class FinishCostTranFerImportHelper {

	private static final Log logger = LogFactory.getLog(FinishCostTranFerImportHelper.class);
	/**
	 * Separator placed between a source bill number and a three-digit sequence when a repeat bill
	 * is numbered, e.g. "CB01" becomes "CB01-BC001".
	 */
	private static final String REPAIR_NO = "-BC";

	/**
	 * 完工成本结转单-引入数据
	 * 
	 * @param orgId         组织
	 * @param costaccountId 核算账簿
	 * @param periodId      期间
	 * @param infoMsg       信息
	 * @return 是否存在失败或互斥提示
	 */
	public static boolean finishCostTranFerImport(Long orgId, Long costaccountId, Long periodId, StringBuilder infoMsg) {
		logger.info("完工成本结转单-引入数据开始");
        // Stays null until the mutex call returns; the finally block releases the lock only while
        // this is empty, so a caller that was refused the lock never releases a lock held by
        // someone else.
        String lockErrStr = null;
		try {
			// A non-empty return means another import or conflicting task holds the IMP_TRANSFER
			// lock for this cost account; that text is passed on and true is returned, the same
			// signal as a failed import.
			lockErrStr = AcaMutexHelper.requireMutex(AcaMutexEnum.IMP_TRANSFER, costaccountId);
			if (StringUtils.isNotEmpty(lockErrStr)) {
				infoMsg.append(lockErrStr);
				return true;
			}
			// Start time for the duration log written after the job commits.
			long start = System.currentTimeMillis();
			// 是否引入子物料明细
			boolean addSubMaterial = finishCostTransferAddSubMaterial(costaccountId);
			// 删除未生成凭证的数据
            deleteBill(orgId, costaccountId, periodId);

			// 对方利润中心数据生单
			DataSet profitCenterDs = profitCenterBillGen(orgId, costaccountId, periodId, infoMsg, addSubMaterial);

			// 取计算结果表的数据 orgId、periodId、costaccountId
			DataSet calcResultDs = queryCalcResultData(orgId, costaccountId, periodId);
			// Currency precision of the cost account, handed to the save function for rounding the
			// amounts it writes.
			int pricePricise = CostaccountHelper.getCurrencyPriciseByCostaccountId(costaccountId);
			// Iterating a DataSet reads it through, so a copy is walked to collect the keys and
			// calcResultDs itself stays unread until it feeds the job.
			DataSet calResultCopy = calcResultDs.copy();
			// 存放对应计算结果表的分录的key
			Set<Long> subElementSet = new HashSet<>(64);
			// Source entry ids bound the cost-record query, so only records of these entries are
			// loaded.
			Set<Long> sourceEntryIdSet = new HashSet<>(64);
			// Source bill ids that still have calculation results. queryExistBill uses them to
			// split existing bills into ones to net against and ones to reverse, and the batching
			// step counts them.
			Set<Long> sourceIdSet = new HashSet<>(64);
			// Calculation result header ids, used only to fetch the matching detail entries when
			// sub-material detail is imported.
			Set<Long> calcResultIdSet = new HashSet<>(64);
			// 从计算结果中得到源单数据集合
			for (Row row : calResultCopy) {
				// 源单分录
				sourceEntryIdSet.add(row.getLong("sourcebillentry"));
				sourceIdSet.add(row.getLong("sourcebill"));
				subElementSet.add(row.getLong("subelement"));
				calcResultIdSet.add(row.getLong("id"));
			}
			// 完工引入子物料明细
			DataSet calcResultDetailDs = null;
			Set<Long> materialElementId = null;
			// The detail rows are read only for material and semi-finished element types ("001",
			// "002") on results that do not belong to the other profit center; those results are
			// handled by profitCenterBillGen.
			if (addSubMaterial) {
				QFilter idFilter = new QFilter("id", "in", calcResultIdSet);
				QFilter typeFilter = new QFilter("entryentity.type", "=", "detail");
				QFilter elementFilter = new QFilter("entryentity.element.type", "in", new String[] { "001", "002" });
				QFilter profitCenterFilter = new QFilter("isotherprofitcenter", "=", "0");
                calcResultDetailDs = QueryServiceHelper.queryDataSet("query_calc_result_detail",
						"aca_calcresult",
						"id,costcenter,"
								+ "entryentity.relacostobject AS detail_costobject,"
								+ "entryentity.element AS element,"
								+ "entryentity.subelement AS subelement,"
								+ "entryentity.submaterial AS submaterial,"
								+ "entryentity.currcomqty AS detail_qty,"
								+ "entryentity.currcomamount AS detail_amount", new QFilter[] {
								idFilter, typeFilter, elementFilter, profitCenterFilter }, null);

                Set<Long> materialIdSet = new HashSet<>(64);
                materialElementId = new HashSet<>(64);
                // The copy is walked so calcResultDetailDs can still be joined below; the
                // collected element ids tell the sub-material reduce function which elements carry
                // sub-material rows.
                for (Row detail : calcResultDetailDs.copy()) {
                    materialIdSet.add(detail.getLong("submaterial"));
                    materialElementId.add(detail.getLong("element"));
                }

                DataSet subMaterialUnitDs = QueryServiceHelper.queryDataSet("query_submaterial_unit",
						"bd_material", "id,baseunit AS submaterial_unit", new QFilter("id", "in",
						        materialIdSet).toArray(), null);
				// Adds each sub-material's base unit. A left join keeps detail rows whose material
				// has no bd_material match, with a null unit.
				calcResultDetailDs = calcResultDetailDs.leftJoin(subMaterialUnitDs)
						.on("submaterial", "id")
						.select(calcResultDetailDs.getRowMeta().getFieldNames(), new String[]{ "submaterial_unit" })
						.finish();
			}

			// 存放需要生成负数单的已有单据id集合
			Set<Long> needGenIds = Sets.newHashSetWithExpectedSize(10);
			// Filled by queryExistBill: for each source bill, the numbers of the bills already
			// stored for it. dealBillNo derives the next free number from this.
			Map<Long,Set<String>> sourceIdToSeq = Maps.newHashMapWithExpectedSize(10);
            // 已存在的完工成本结转单数据，与计算结果一起按源单-源单分录汇总
			DataSet existsCalcResultDs = queryExistBill(orgId, costaccountId, periodId, sourceIdSet, needGenIds,
					sourceIdToSeq, false);
			// 生成子单号
            Map<Long, String> sourceIdToSeqMap = dealBillNo(sourceIdToSeq);

            // 根据子要素获取成本要素
            OrmInput subEleToEleDs = getSubEleToEleDs(subElementSet);
			// Cost records are looked up by source entry, excluding data type 'A'. They supply the
			// header and inventory columns of the bills to be saved.
			OrmInput costRecordDs = getCalCostRecordSubEntity(costaccountId, periodId, sourceEntryIdSet);
			// 获取完工产出单的单位、成本中心及单号
			OrmInput factUnitDs = getFactDs(orgId, costaccountId, periodId);

			// 构建JobSession
			JobSession session = AlgoX.createSession("costTranFerImport");
			// Every input is registered in one session, so all the transformations below run as a
			// single job when it is committed.
			DataSetX calcResultDsX = session.fromInput(new DataSetInput(calcResultDs));
			DataSetX costRecordDsX = session.fromInput(costRecordDs);
			DataSetX subEleToEleDsX = session.fromInput(subEleToEleDs);
			DataSetX existsCalcResultDsX = session.fromInput(new DataSetInput(existsCalcResultDs));
			DataSetX factUnitDsX = session.fromInput(factUnitDs);
			DataSetX calcResultDetailDsX = null;
			if (addSubMaterial && Objects.nonNull(calcResultDetailDs)) {
				calcResultDetailDsX = session.fromInput(new DataSetInput(calcResultDetailDs));
			}

			// Reduces output bills to one row per source entry. An entry on several output bills
			// still yields one row in the join with the output bills below.
			factUnitDsX = factUnitDsX.groupBy(new String[] { "sourcebillentry" })
					.max("factbillno").max("colunit").max("srccostcenter");
			DataSetX calcReverseResultDsx = null;
			// needGenIds holds existing bills whose source bill is gone from the current results;
			// each needs a negative bill that offsets what was already imported.
			if (!needGenIds.isEmpty()) {
				OrmInput reverseCalcResultDs = getReverseCalcResult(orgId, costaccountId, periodId, needGenIds, false, addSubMaterial);
				OrmInput reverseCostRecordDs = getReverseCostrecordInfo(orgId, costaccountId, periodId, needGenIds);
				DataSetX reverseCalcResultDsX = session.fromInput(reverseCalcResultDs);
				DataSetX reverseCostRecordDsX = session.fromInput(reverseCostRecordDs);
				// The bill table has no voucher or status columns, so they are added with empty
				// defaults and status "C". This gives reversal rows the same cost-record columns
				// as costRecordDsX before both branches are unioned.
				reverseCostRecordDsX = reverseCostRecordDsX.addFields(new Field[] { new Field("isvoucher", DataType.BooleanType),
						new Field("fivoucherid", DataType.LongType), new Field("fivouchernum", DataType.StringType),
						new Field("tempvouchernum", DataType.StringType), new Field("dischargevouchernum", DataType.StringType),
						new Field("carryovervouchernum", DataType.StringType), new Field("feevouchernum", DataType.StringType),
						new Field("billstatus", DataType.StringType) }, new Object[] { Boolean.FALSE, 0L, "", "", "", "", "", "C" });
				// Same grouping keys as the main path. qty uses max so that several sub-element
				// rows of one entry do not add up their quantities, while amounts are summed.
				reverseCalcResultDsX = reverseCalcResultDsX.groupBy(new String[] { "costcenter", "sourcebill",
						"sourcebillentry", "costobject", "sub_material",
						"profitcenter", "subelement",
						"invoutsourcetype" })
						.max("qty")
						.sum("amount");
				// Grouped by source entry before the join, so each entry is matched against one
				// group of cost-record rows.
				reverseCostRecordDsX = reverseCostRecordDsX.groupBy(new String[] { "bizbillentryid" })
						.reduceGroup(new FinishCostTranFerColOneFunction());
				// Maps each sub-element to its cost element through cad_elementdetail.
				// Sub-elements with no mapping keep a null element.
				reverseCalcResultDsX = reverseCalcResultDsX.leftJoin(subEleToEleDsX).on("subelement", "subelement")
						.select(reverseCalcResultDsX.getRowMeta().getFieldNames(), new String[] {"element"});
				// Reversal rows are joined back to their cost-record data by the same source bill
				// and source entry keys as the main path, and the output column list matches that
				// path so the union lines up.
				calcReverseResultDsx = reverseCalcResultDsX.leftJoin(reverseCostRecordDsX).on("sourcebill", "bizbillid").on("sourcebillentry", "bizbillentryid")
						.select(new String[] { "costobject", "sub_material",
								"profitcenter", "subelement",
								"element", "qty", "amount",
								"invoutsourcetype", "sourcebill", "sourcebillentry", "costcenter"},
								reverseCostRecordDsX.getRowMeta().getFieldNames());
				// Reversals of a zero amount would produce empty bills, so they are dropped before
				// the amounts are negated.
				calcReverseResultDsx = calcReverseResultDsx.filter("amount!=0");
				calcReverseResultDsx = calcReverseResultDsx.map(new FinishCostTranFerNegAmountFunction());
			}

            // Existing bills of sources that vanished are kept out of the netting; the reversal
            // branch above handles them instead.
            existsCalcResultDsX = existsCalcResultDsX.filter(new FilterFunction() {
                @Override
                public boolean test(RowX row) {
                    Long sourcebill = row.getLong(sourceRowMeta.getFieldIndex( "sourcebill"));
                    return sourceIdSet.contains(sourcebill);
                }
            });
            // Existing bills arrive with negated amounts, so after the union and sum each key
            // holds only the change. For example, a current amount of 500 and 300 already imported
            // leave 200, while qty uses max and stays 10 instead of 20.
            calcResultDsX = DataSetXHelper.union(calcResultDsX, existsCalcResultDsX);
            // 按源单-源单分录等维度汇总
            calcResultDsX = calcResultDsX.groupBy(new String[] { "costcenter", "sourcebill", "sourcebillentry",
					"costobject", "sub_material",
					"profitcenter", "subelement",
					"invoutsourcetype" }).max("qty").sum("amount");
			// 根据子要素获取成本要素
			calcResultDsX = calcResultDsX.leftJoin(subEleToEleDsX).on("subelement", "subelement")
					.select(calcResultDsX.getRowMeta().getFieldNames(), new String[] {"element"});
            // 如果系统参数未开启，则进行金额为0的过滤
            if (!"1".equals(CadBgParamUtils.getCadBgParamForString("transferImpAmtZoGen", "0"))) {
                // With the parameter off, keys whose net change is zero produce no bill; with it
                // set to "1", zero-amount rows are also saved.
                calcResultDsX = calcResultDsX.filter("amount!=0");
            }
			// Left join, so rows with no matching cost record are kept and carry null cost-record
			// columns into the save function.
			calcResultDsX = calcResultDsX.leftJoin(costRecordDsX).on("sourcebill", "bizbillid").on("sourcebillentry", "bizbillentryid")
					.select(new String[] {
							"costobject", "sub_material",
							"profitcenter",
							"subelement", "element",
							"qty", "amount",
							"invoutsourcetype", "sourcebill",
							"sourcebillentry", "costcenter" },
							costRecordDsX.getRowMeta().getFieldNames());
			// Reversal rows join after the netting and zero filter. Their amounts therefore reach
			// the save step without being offset against anything.
			if (Objects.nonNull(calcReverseResultDsx)) {
				calcResultDsX = DataSetXHelper.union(calcResultDsX, calcReverseResultDsx);
			}

			// 原始单据号及源单分录
			calcResultDsX = calcResultDsX.leftJoin(factUnitDsX).on("sourcebillentry", "sourcebillentry")
					.select(calcResultDsX.getRowMeta().getFieldNames(), new String[] {
							"factbillno", "colunit", "srccostcenter"});
			if (addSubMaterial) {
				// Detail rows match by cost object, cost center and sub-element, so one
				// calculation row can expand into one row per sub-material before the reduce
				// steps.
				calcResultDsX = calcResultDsX.leftJoin(calcResultDetailDsX)
						.on("costobject", "detail_costobject")
						.on("costcenter", "costcenter")
						.on("subelement", "subelement")
						.select(calcResultDsX.getRowMeta().getFieldNames(),
								new String[] { "submaterial", "detail_qty", "detail_amount", "submaterial_unit"});

				// submaterial_qty starts at zero and is filled by the first reduce pass.
				calcResultDsX = calcResultDsX.addFields(new Field[] { new Field("submaterial_qty", DataType.BigDecimalType) },
						new Object[] {BigDecimal.ZERO});

				// Two passes of the same function over the same groups. The first is given
				// detail_qty and submaterial_qty, the second detail_amount and amount; they must
				// stay in this order, as the second pass reads the amount column that the first
				// pass left in place.
				calcResultDsX = calcResultDsX.groupBy(new String[] {"costobject", "element", "subelement", "submaterial"}).reduceGroup(new FinishCostTranFerSubMaterialCalcFunction(materialElementId, "amount", "detail_qty", "submaterial_qty"));

				calcResultDsX = calcResultDsX.groupBy(new String[] {"costobject", "element", "subelement", "submaterial"}).reduceGroup(new FinishCostTranFerSubMaterialCalcFunction(materialElementId, "amount", "detail_amount", "amount"));

			} else {
				// Without sub-material detail, the same columns are added with zero values, so the
				// save function always receives one schema.
				calcResultDsX = calcResultDsX.addFields(new Field[] { new Field("submaterial", DataType.LongType),
								new Field("detail_qty", DataType.BigDecimalType),new Field("detail_amount", DataType.BigDecimalType), new Field("submaterial_unit", DataType.LongType) },
						new Object[] {0L, BigDecimal.ZERO, BigDecimal.ZERO, 0L});
				calcResultDsX = calcResultDsX.addFields(new Field[] { new Field("submaterial_qty", DataType.BigDecimalType)},new Object[]{BigDecimal.ZERO});
			}

			// 是否校验引入金额
			boolean checkTransfer = "0".equals(CadBgParamUtils.getCadBgParamForString("checkTransferImpAmt", "1"));
            // 源单数量达到批次大小时按源单哈希分批保存，否则按源单保存
            String groupField = "batchGroupId";
            // Target number of source bills per save group; 0 switches batching off and saves per
            // source bill.
            int batchSize = CadBgParamUtils.getCadParamForInt("transferBillBSize", 100);
            if (batchSize == 0) {
                groupField = "sourcebill";
            } else {
                // Integer division gives the group count. For example, 250 sources with a size of
                // 100 give 2 hash groups, while 80 sources give 0 and fall back to one group per
                // source bill.
                int batch = sourceIdSet.size() / batchSize;
                if (batch >= 1) {
                    // Every source id gets a batchGroupId below batch. The join adds that id to
                    // every row of the source, so all rows of one source land in the same save
                    // group.
                    DataSetX sourceBatchDsx = session.fromInput(new DataSetInput(getSourceBatchDs(sourceIdSet, batch)));
                    calcResultDsX = calcResultDsX.leftJoin(sourceBatchDsx).on("sourcebill", "sourcebill")
                            .select(calcResultDsX.getRowMeta().getFieldNames(), new String[] {"batchGroupId"});
                } else {
                    groupField = "sourcebill";
                }
            }
            // Each group goes to FinishCostTranFerSaveFunction once, with the new bill numbers,
            // the precision and the check flag; its output rows carry the type and msg columns
            // that genInfoMsg reads.
            DataSetX resultDsx = calcResultDsX.groupBy(new String[] { groupField})
                    .reduceGroup(new FinishCostTranFerSaveFunction(sourceIdToSeqMap, pricePricise, checkTransfer));

			DataSetOutput calcInResultSet = new DataSetOutput(resultDsx.getRowMeta());
			resultDsx.output(calcInResultSet);
			try {
				// Nothing runs until the commit; the job may take up to two hours. Failures are
				// logged and rethrown, and the finally block still releases the lock.
				session.commit(2, TimeUnit.HOURS);
			} catch (Exception e) {
				logger.error("引入完工成本结转单出现报错：", e);
				throw e;
			}
			logger.info("完工成本结转单-引入数据结束，耗时：{}", System.currentTimeMillis() - start);
			// The saved rows are read back through the output id registered before the commit.
			DataSet resultDs = session.readDataSet(calcInResultSet.getId());
			// 合并对方利润中心结果
			if (profitCenterDs != null) {
				// Other-profit-center results are appended so a single message covers both jobs;
				// null means that part had nothing to do.
				resultDs = resultDs.union(profitCenterDs);
			}
			// Returns true when any row failed; infoMsg receives the counts and error texts.
			return genInfoMsg(resultDs, infoMsg);
		} finally {
            if (StringUtils.isEmpty(lockErrStr)) {
                AcaMutexHelper.releaseMutex(AcaMutexEnum.IMP_TRANSFER, costaccountId);
            }
        }
	}

	// 计算单据是否引入附带子物料明细
	public static boolean finishCostTransferAddSubMaterial(Long costAccountId) {
		// 核算政策按成本要素核算且参数comTransferImporter为1时不引入子物料明细
		if(!CadEmptyUtils.isEmpty(costAccountId)) {
			// The check needs a cost account whose calculation policy is found and non-empty;
			// otherwise the decision is left to the user's query schemes.
			DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy",
					new QFilter("id", "=", costAccountId).toArray());
			if(Objects.nonNull(costAccount) && !CadEmptyUtils.isEmpty(costAccount.getLong("calpolicy"))) {
				DynamicObject calPolicy = QueryServiceHelper.queryOne("cal_bd_calpolicy", "calbycostelement",
						new QFilter("id", "=", costAccount.getLong("calpolicy")).toArray());
				if (Objects.nonNull(calPolicy) && calPolicy.getBoolean("calbycostelement")) {
					// Calculating by cost element together with comTransferImporter = 1 always
					// disables sub-material detail, whatever the user's schemes say.
					if (CadBgParamUtils.getCadParamForInt("comTransferImporter", 0) == 1) {
						return false;
					}
				}
			}

		}
		// 当前用户的查询方案中勾选了附带子物料时引入子物料明细
		boolean addSubMaterial = false;
		// Only query schemes created by the current user are considered, so two users can get
		// different import results for the same data.
		QFilter userFilter = new QFilter(
				"creator",
				"=",
				RequestContext.get().getCurrUserId()
		);

		DynamicObjectCollection collection = QueryServiceHelper.query(
				"cad_query_scheme",
				"schemestr_tag",
				userFilter.toArray()
		);
		// The first scheme whose custom filters set facttransferaddsubmateria to true turns detail
		// on. Schemes with an empty scheme string or no custom filters are skipped.
		for (DynamicObject dynamicObject : collection) {
			String schemeJson = dynamicObject.getString("schemestr_tag");
			if (CadEmptyUtils.isEmpty(schemeJson))
				continue;

			// Each scheme string holds JSON whose custfilters entry is itself a JSON string, so it
			// is parsed twice.
			Map<String, Object> filterMap = SerializationUtils.fromJsonString(schemeJson, HashMap.class);
			String filters = (String)filterMap.get("custfilters");
			if (CadEmptyUtils.isEmpty(filters))
				continue;
			Map<String, Object> param = SerializationUtils.fromJsonString(filters, HashMap.class);
			if (param.get("facttransferaddsubmateria") != null
					&& (boolean) param.get("facttransferaddsubmateria")) {
				addSubMaterial = true;
				break;
			}
		}
		return addSubMaterial;
	}

    /**
     * Builds a sourcebill to batchGroupId lookup that spreads sources over batch groups by hash.
     */
    private static DataSet getSourceBatchDs(Set<Long> ids, long batch) {
        RowMeta mfgRowMeta = new RowMeta(new Field[]{new Field("sourcebill", DataType.LongType), new Field("batchGroupId", DataType.LongType)});
        DataSetBuilder mfgbuilder = Algo.create("getSourceBatchDs").createDataSetBuilder(mfgRowMeta);
        for (Long id : ids) {
            // For example, an id of 1005 hashes to 1005, and 1005 % 2 = 1. A negative hash gives a
            // negative or zero remainder, which Math.abs turns back into 0 to batch-1, e.g. -7 % 2
            // = -1 becomes 1.
            int hash = Long.hashCode(id);
            long batchGroupId = Math.abs(hash % batch);
            mfgbuilder.append(new Object[]{id, batchGroupId});
        }
        return mfgbuilder.build();
    }

	/**
	 * Overload without sub-material detail.
	 */
	public static DataSet profitCenterBillGen(Long orgId, Long costaccountId, Long periodId, StringBuilder infoMsg) {
		return profitCenterBillGen(orgId, costaccountId, periodId, infoMsg, false);
	}

    /**
     * @description: 对方利润中心信息汇总
     * @param orgId
     * @param costaccountId
     * @param periodId
     * @param infoMsg
     * @param addSubMaterial
     * @return
     */
    public static DataSet profitCenterBillGen(Long orgId, Long costaccountId, Long periodId, StringBuilder infoMsg, boolean addSubMaterial) {
        // Returns null when the cost account does not split by profit center; null tells the
        // caller there is nothing to merge.
        if (!ProfitCenterHelper.isProfitCenterCostAccount(costaccountId)) {
            return null;
        }
        // The cost account's currency and the period end date are written by the save function
        // onto every generated bill.
        Long currencyId = CurrencyHelper.getCurrency(costaccountId);
        // 取计算结果表的数据 orgId、periodId、costaccountId
        long start = System.currentTimeMillis();
        // In these rows the cost object id is put in the sourcebill column and the profit center
        // in sourcebillentry, so the bill-level logic below works per cost object.
        DataSet calcResultDs = queryProfitcenterCalcResultData(orgId, costaccountId, periodId, addSubMaterial);
        // 从计算结果中得到源单数据集合
        DataSet calResultCopy = calcResultDs.copy();
        // 所有源单
        Set<Long> sourceIdSet = new HashSet<>(64);
        for (Row row : calResultCopy) {
            // 源单
            sourceIdSet.add(row.getLong("sourcebill"));
        }
        // 记账日期取引入期间的最后一天
        Date bookdate = PeriodHelper.getPeriodEndDate(periodId);
        // 存放需要生成负数单的已有单据id集合
        Set<Long> needGenIds = Sets.newHashSetWithExpectedSize(10);
        // Filled by queryExistBill with the bill numbers already stored per cost object, which
        // dealBillNo continues.
        Map<Long, Set<String>> sourceIdToSeq = Maps.newHashMapWithExpectedSize(10);
        // 已存在的对方利润中心完工成本结转单数据，与计算结果一起按源单汇总
        DataSet existsCalcResultDs = queryExistBill(orgId, costaccountId, periodId, sourceIdSet, needGenIds,
                sourceIdToSeq, true);
        // With no current results and nothing to reverse, no session is created and null is
        // returned.
        if (sourceIdSet.isEmpty() && needGenIds.isEmpty()) {
            logger.info("完工成本结转单-对方利润中心数据为空，耗时：{}", System.currentTimeMillis() - start);
            return null;
        }
        // 生成子单号
        Map<Long, String> sourceIdToSeqMap = dealBillNo(sourceIdToSeq);

        // 构建JobSession
        JobSession session = AlgoX.createSession("costTranFerImport");
        DataSetX calcResultDsX = session.fromInput(new DataSetInput(calcResultDs));
        DataSetX existsCalcResultDsX = session.fromInput(new DataSetInput(existsCalcResultDs));
        DataSetX calcReverseResultDsx = null;
        if (!needGenIds.isEmpty()) {
            // 需要重新生成的负数单
            OrmInput reverseCalcResultDs = getReverseCalcResult(orgId, costaccountId, periodId, needGenIds,
                    true, addSubMaterial);
            DataSetX reverseCalcResultDsX = session.fromInput(reverseCalcResultDs);
            // The grouping keys also cover material, unit, version, assist, lot, element and
            // sub-material, because the profit-center bills carry these themselves instead of
            // taking them from cost records.
            reverseCalcResultDsX = reverseCalcResultDsX
                    .groupBy(new String[]{"costcenter", "sourcebill", "sourcebillentry",
                            "costobject", "material", "baseunit", "mversion",
                            "assist", "lot", "profitcenter", "subelement",
                            "element", "invoutsourcetype",
                            "submaterial", "submaterialbaseunit"})
                    .max("qty")
                    .sum("amount").max("submaterialbaseqty");
            // Zero-amount reversals are dropped before FinishCostTranFerNegAmountFunction is
            // applied.
            calcReverseResultDsx = reverseCalcResultDsX.filter("amount!=0");
            calcReverseResultDsx = calcReverseResultDsx.map(new FinishCostTranFerNegAmountFunction());
        }
        // As in the main path, existing bills of vanished cost objects are left to the reversal
        // branch and are not netted here.
        existsCalcResultDsX = existsCalcResultDsX.filter(new FilterFunction() {
            @Override
            public boolean test(RowX row) {
                Long sourcebill = row.getLong(sourceRowMeta.getFieldIndex("sourcebill"));
                return sourceIdSet.contains(sourcebill);
            }
        });
        // Negated stored amounts summed with current amounts leave only the change per key; qty
        // and submaterialbaseqty use max so that matched rows do not double them.
        calcResultDsX = DataSetXHelper.union(calcResultDsX, existsCalcResultDsX);
        // 按源单-源单分录等维度汇总
        calcResultDsX = calcResultDsX
                .groupBy(new String[]{"costcenter", "sourcebill", "sourcebillentry",
                        "costobject", "material", "baseunit", "mversion",
                        "assist", "lot", "profitcenter", "subelement",
                        "element", "invoutsourcetype",
                        "submaterial", "submaterialbaseunit"})
                .max("qty")
                .sum("amount").max("submaterialbaseqty");
        // 如果系统参数未开启，则进行金额为0的过滤
        if (!"1".equals(CadBgParamUtils.getCadBgParamForString("transferImpAmtZoGen", "0"))) {
            calcResultDsX = calcResultDsX.filter("amount!=0");
        }
        if (Objects.nonNull(calcReverseResultDsx)) {
            calcResultDsX = DataSetXHelper.union(calcResultDsX, calcReverseResultDsx);
        }
        // Rows are sorted and grouped per cost object, so each save call sees all rows of one bill
        // together.
        DataSetX resultDsx = calcResultDsX.orderBy(new String[] {"sourcebill"})
                .groupBy(new String[] {"sourcebill"})
                .reduceGroup(new FinishCostTranFerProfitSaveFunction(sourceIdToSeqMap, currencyId, orgId,
                        costaccountId, periodId, bookdate));
        DataSetOutput calcInResultSet = new DataSetOutput(resultDsx.getRowMeta());
        resultDsx.output(calcInResultSet);
        try {
            // Same two-hour limit as the main job; the error is logged and rethrown to the caller.
            session.commit(2, TimeUnit.HOURS);
        } catch (Exception e) {
            logger.error("对方利润中心引入完工成本结转单出现报错：", e);
            throw e;
        }
        logger.info("对方利润中心完工成本结转单-引入数据结束，耗时：{}", System.currentTimeMillis() - start);
        return session.readDataSet(calcInResultSet.getId());
    }

	/**
	 * Output bills are chosen by the group org and cost-account filter of cad_factnedoutputbill.
	 * The bookdate range is added only when the period is found; otherwise output bills from every
	 * period match.
	 */
	private static OrmInput getFactDs(Long orgId, Long costaccountId, Long periodId) {
        QFilter filter = GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId,
        		"cad_factnedoutputbill");

        DynamicObject periodDyn = PeriodHelper.getPeriod(periodId);
        if (periodDyn != null) {
            filter.and("bookdate", ">=", periodDyn.getDate("begindate"));
            filter.and("bookdate", "<=", periodDyn.getDate("enddate"));
        }
        return new OrmInput("fact", "cad_factnedoutputbill", "sourcebillentry" + "," +
                                                                     "baseunit " + "colunit"
                                                                     + "," + "costcenter.id " + "srccostcenter"
                                                                     + "," + "billno " + "factbillno",
                filter.toArray());
	}

    /**
     * @description: 从完工成本结转表中获取负数单信息
     * @param orgId
     * @param costaccountId
     * @param periodId
     * @param needGenIds
     * @param isProfitCenterData
     * @param addSubMaterial
     * @return
     */
    private static OrmInput getReverseCalcResult(Long orgId, Long costaccountId, Long periodId, Set<Long> needGenIds,
                                                 boolean isProfitCenterData, boolean addSubMaterial) {
        // Reads back the entries of the stored bills listed in needGenIds so negative bills can be
        // built from them.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        filter.and("id", "in", needGenIds);
        String selectField;
        if (addSubMaterial) {
			// With sub-material detail, the stored sub-material, unit and quantity are read from
			// the cost-element subentries.
			selectField = "entry.costcenter " + "costcenter" + "," +
					"entry.relacostobject " + "costobject" + "," +
					// 来源单据分录
					"entry.sourcebillentry " + "sourcebillentry" + "," +
					"sourcebill " + "sourcebill" + "," +
					"entry.material " + "sub_material" + "," +
					"entry.profitcenter " + "profitcenter" + "," +
					"entry.subentrycostelement.subelement " + "subelement" + "," +
					"entry.subentrycostelement.invoutsourcetype " + "invoutsourcetype" + "," +
					"entry.baseqty " + "qty" + "," +
					"entry.subentrycostelement.sub_actualcost " + "amount" + "," +
					"entry.subentrycostelement.submaterial " + "submaterial" + "," +
					"entry.subentrycostelement.submaterialbaseunit " + "submaterialbaseunit" + "," +
					"entry.subentrycostelement.submaterialbaseqty " + "submaterialbaseqty";
		}  else {
			// Without detail, the sub-material columns are constants, so reversal rows keep the
			// same columns as the netted rows.
			selectField = "entry.costcenter " + "costcenter" + "," +
					"entry.relacostobject " + "costobject" + "," +
					// 来源单据分录
					"entry.sourcebillentry " + "sourcebillentry" + "," +
					"sourcebill " + "sourcebill" + "," +
					"entry.material " + "sub_material" + "," +
					"entry.profitcenter " + "profitcenter" + "," +
					"entry.subentrycostelement.subelement " + "subelement" + "," +
					"entry.subentrycostelement.invoutsourcetype " + "invoutsourcetype" + "," +
					"entry.baseqty " + "qty" + "," +
					"entry.subentrycostelement.sub_actualcost " + "amount" + "," +
					"0L " + "submaterial" + "," +
					"0L " + "submaterialbaseunit" + "," +
					"0.0 " + "submaterialbaseqty";
		}
        // Profit-center bills need the extra material dimensions and element, matching the columns
        // and grouping keys of profitCenterBillGen.
        if (isProfitCenterData) {
			selectField += "," + "entry.subentrycostelement.element " + "element"
					+ "," + "entry.material " + "material"
					+ "," + "entry.material.baseunit " + "baseunit"
					+ "," + "entry.mversion " + "mversion"
					+ "," + "entry.auxpty " + "assist"
					+ "," + "entry.lot " + "lot";
        }
        return new OrmInput("FINISHCOSTTRANFER", "aca_finishcosttranfer", selectField, filter.toArray());
    }

    /**
     * @description: 从完工成本结转表获取负数单对应的成本记录信息
     * @param orgId
     * @param costaccountId
     * @param periodId
     * @param needGenIds
     * @return
     */
    private static OrmInput getReverseCostrecordInfo(Long orgId, Long costaccountId, Long periodId, Set<Long> needGenIds) {
        // Uses the same bill ids as getReverseCalcResult, so each reversal row can find its header
        // data.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        filter.and("id", "in", needGenIds);
        // Aliases the stored source fields as bizbillid and bizbillentryid, and sourcecalid as id,
        // so these rows join and union like rows from cal_costrecord_subentity.
        String selectField = "sourcecalid as id,org calorg," + "costaccount," + "billno," + "calbilltype," +
                                     "billtype," + "biztype," + "invscheme," + "localcurrency," + "period," +
                                     "bookdate," + "adminorg," + "bizdate," + "entry.material as " +
                                     "material" + "," + "entry.mversion as " + "mversion" + "," + "entry.auxpty as " +
                                     "assist" + "," + "entry.lot as " + "lot" + "," + "entry.baseunit as " + "baseunit"
                                     + "," + "entry.baseqty as " + "baseqty" + "," + "entry.actualcost as " +
                                     "actualcost" + "," + "entry.warehouse as " + "warehouse" + "," + "entry.location as " + "location" +
                                     "," + "entry.invtype as " + "invtype" + "," + "entry.invstatus as " +
                                     "invstatus" + "," + "entry.ownertype as " + "ownertype" + "," + "entry.owner as " + "owner" +
                                     "," + "entry.calrange as " + "calrange" + "," + "entry.accounttype as " +
                                     "accounttype" + "," + "sourcebill as " + "bizbillid"
                                     + " ," + "entry.sourcebillentry as " + "bizbillentryid" +
                                     "," + "entry.caldimension as " + "caldimension" + "," + "entry.unitactualcost as " +
									"unitactualcost";
        return new OrmInput("FINISHCOSTTRANFER", "aca_finishcosttranfer", selectField, filter.toArray());
    }

    /**
     * @description: 查询完工成本结转表中的信息，主要是查询已存储的引入信息
     * @param orgId
     * @param costaccountId
     * @param periodId
     * @param sourceIdSet
     * @param needGenIds
     * @param sourceIdToSeq
     * @param isProfitCenterData
     * @return
     */
    private static DataSet queryExistBill(Long orgId, Long costaccountId, Long periodId, Set<Long> sourceIdSet,
                                          Set<Long> needGenIds, Map<Long, Set<String>> sourceIdToSeq, boolean isProfitCenterData) {
        // Profit-center bills are stored with billtype 0, so this filter keeps the two import
        // paths from netting or reversing each other's bills.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        filter.and("billtype", isProfitCenterData ? "=" : "!=", 0L);
        String selectField = "id,billno,entry.costcenter " + "costcenter" + "," +
                                     "entry.relacostobject " + "costobject" + "," +
                                     // 来源单据分录
                                     "entry.sourcebillentry " + "sourcebillentry" + "," +
                                     "sourcebill " + "sourcebill" + "," +
                                     "entry.material " + "sub_material" + "," +
                                     "entry.profitcenter " + "profitcenter" + "," +
                                     "entry.subentrycostelement.subelement " + "subelement" + "," +
                                     "entry.subentrycostelement.invoutsourcetype " + "invoutsourcetype" + "," +
                                     "entry.baseqty " + "qty" + "," +
                                     // 金额取负，与新计算结果汇总后冲减已引入金额
                                     "0-entry.subentrycostelement.sub_actualcost " + "amount" + "," +
                                     "entry.subentrycostelement.submaterial " + "submaterial" + "," +
                                     "entry.subentrycostelement.submaterialbaseunit " + "submaterialbaseunit" + "," +
                                     "entry.subentrycostelement.submaterialbaseqty " + "submaterialbaseqty";
        if (isProfitCenterData) {
			selectField += "," + "entry.subentrycostelement.element " + "element"
					+ "," + "entry.material " + "material"
					+ "," + "entry.material.baseunit " + "baseunit"
					+ "," + "entry.mversion " + "mversion"
					+ "," + "entry.auxpty " + "assist"
					+ "," + "entry.lot " + "lot";
        }
        DataSet calcResult = QueryServiceHelper.queryDataSet("FINISHCOSTTRANFER",
                "aca_finishcosttranfer",
                selectField,
                filter.toArray(),
                null);
        // A copy is walked so calcResult is still unread when the caller feeds it to its job.
        DataSet dsCopy = calcResult.copy();
        for (Row row : dsCopy) {
            Long sourcebill = row.getLong("sourcebill");
            String billno = row.getString("billno");
            // A stored bill whose source has no current result is marked for a negative bill.
            // Bills whose source is still present are netted by the caller.
            if (!sourceIdSet.contains(sourcebill)) {
                needGenIds.add(row.getLong("id"));
            }
            // Every stored bill number is recorded per source, including bills that will be
            // reversed, so new numbers never clash with them.
            sourceIdToSeq.computeIfAbsent(sourcebill, t->new HashSet<>(10)).add(billno);
        }
        return calcResult;
    }

    /**
     * @description: 根据已生成的单据号生成各源单的新单号
     * @param sourceIdToSeq
     * @return 源单-新单号
     */
    private static Map<Long, String> dealBillNo(Map<Long, Set<String>> sourceIdToSeq) {
        Map<Long, String> sourceIdToSeqMap = Maps.newHashMapWithExpectedSize(10);
        for (Map.Entry<Long, Set<String>> entry : sourceIdToSeq.entrySet()) {
            Set<String> billNos = entry.getValue();
            String maxNo = null;
            for (String billNo : billNos) {
                // The highest number is chosen by string comparison. "CB01-BC010" sorts above
                // "CB01-BC009" because the sequence is zero-padded to three digits.
                if (maxNo == null || billNo.compareTo(maxNo) > 0) {
                    maxNo = billNo;
                }
            }
            int seq = 0;
            String srcBillNo = "";
            if (maxNo == null) {
                srcBillNo = "";
            } else if (!maxNo.contains(REPAIR_NO)){
                srcBillNo = maxNo;
            } else {
                // The text before the last "-BC" is the base, and the digits after it are the last
                // sequence; e.g. "CB01-BC002" gives base "CB01" and sequence 2, so the next number
                // is "CB01-BC003".
                srcBillNo = maxNo.substring(0, maxNo.lastIndexOf(REPAIR_NO));
                String seqStr = maxNo.substring(maxNo.lastIndexOf(REPAIR_NO), maxNo.length());
                seqStr = seqStr.replace(REPAIR_NO, "");
                seq = Integer.parseInt(seqStr);
            }
            // 单号超长时截断，留出拼接后缀的长度
            if (srcBillNo.length() > 74) {
                // Capping the base at 74 characters keeps the full number at 80 or fewer while the
                // sequence stays within three digits.
                srcBillNo = srcBillNo.substring(0, 74);
            }
            String newBillNo;
            // Increments until the number is unused among this source's bills, which skips gaps
            // caused by bills with higher numbers.
            do {
                seq++;
                newBillNo = String.format("%s%s%s", srcBillNo, REPAIR_NO, StringUtils.leftPad(String.valueOf(seq), 3, '0'));
            } while (billNos.contains(newBillNo));
            sourceIdToSeqMap.put(entry.getKey(), newBillNo);
        }
        return sourceIdToSeqMap;
    }

    /**
     * @description: 信息提示
     * @param resultDs
     * @param infoMsg
     * @return 是否存在失败数据
     */
    private static boolean genInfoMsg(DataSet resultDs, StringBuilder infoMsg) {
        // Every row with type "1" counts as saved; any other type counts as failed and its msg
        // text is collected.
        int sucSize = 0;
        int failSize = 0;
        StringBuilder errMsg = new StringBuilder();
        for (Row row : resultDs) {
            String type = row.getString("type");
            if ("1".equals(type)) {
                sucSize++;
            } else {
                failSize++;
                errMsg.append(row.getString("msg"));
            }
        }
        // The success line is also written when nothing was imported at all, so an empty run
        // reports zero successes instead of an empty message.
        if (sucSize > 0 || failSize == 0) {
            String info = String.format(ResManager.loadKDString("引入成功%s条数据。", "FinishCostTranFerImportHelper_0", "macc-aca-algox", new Object[0]), sucSize);
            infoMsg.append(info);
        }
        if (failSize > 0) {
            String info = String.format(ResManager.loadKDString("引入失败%s条数据。", "FinishCostTranFerImportHelper_1", "macc-aca-algox", new Object[0]), failSize);
            infoMsg.append(info);
            infoMsg.append(errMsg);
        }
        return failSize > 0;
    }

	/**
	 * Clears the period's bills that have not produced vouchers, so the import rebuilds them;
	 * bills with vouchers stay and are netted against.
	 */
	private static void deleteBill(Long orgId, Long costaccountId, Long periodId) {
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("costaccount", "=", costaccountId);
		filter.and("period", "=", periodId);
		filter.and("creatvoucher", "=", false);
		DataSet ds = QueryServiceHelper.queryDataSet("FINISHCOSTTRANFER1", "aca_finishcosttranfer", "id",
				filter.toArray(), null);

		List<Long> ids = Lists.newArrayList();
		for (Row row : ds) {
			ids.add(row.getLong("id"));
		}

		if (ids.isEmpty()) {
			return;
		}

        // 先将组织置为999999标记删除
        StringBuilder billIds = new StringBuilder();
		// Ids are written in chunks of 1000 per UPDATE, each in its own transaction. Moving the
		// bills to org 999999 hides them at once from every query below that filters by org.
		Lists.partition(ids,1000).forEach(list -> {
            billIds.setLength(0);
            for (Long billId : list) {
                billIds.append(",").append(billId);
            }
            String deleBillSql = String.format("update t_aca_finishcosttranfer set forgid=999999 where fid in (%s)",
                    billIds.substring(1));
            executeBatch(deleBillSql);
        });

		logger.info("完工成本结转单-覆盖引入，成功删除{}条数据。", ids.size());
        // 真正删除异步执行
        ThreadPools.executeOnce("ActDeleteExpiredCalcResultAction.deleteCalcResult", () -> {
			// 批量硬删除
			BatchExcuteHelper.batchDelete("aca_finishcosttranfer", new QFilter("org", "=", 999999L), 500, true);
		});
    }

    private static void executeBatch(String sql) {
        // requiresNew runs the update outside any transaction of the caller, on the "cal" route.
        try (TXHandle handle = TX.requiresNew();) {
            DB.execute(new DBRoute("cal"), sql);
        }
    }

    /**
     * Reads the stock carry-over entries of the period's calculation results, one row per source
     * entry and sub-element.
     */
    private static DataSet queryCalcResultData(Long orgId, Long costaccountId, Long periodId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);

        // Cost accounts that calculate by cost element use carry type "B", others "A".
        // comTransferImporter = "1" forces "A" even when calculating by element.
        boolean isElement = CostaccountHelper.getCostElementByCostAccount(costaccountId);
        if (isElement && "1".equals(CadBgParamUtils.getCadBgParamForString("comTransferImporter", "0"))) {
            isElement = !isElement;
        }
        filter.and("inventoryentryentity.carrytype", "=", isElement ? "B" : "A");

        // Rows with sourcebill 0 are removed after the query because they cannot be matched to a
        // source bill or a cost record.
        return QueryServiceHelper.queryDataSet("importDataByHand", "aca_calcresult", "id, costcenter,"
                        + "inventoryentryentity.sourcebill as sourcebill,"
                        + "inventoryentryentity.sourcebillentry as sourcebillentry,"
                        + "inventoryentryentity.invcostobject as costobject,"
                        + "inventoryentryentity.invcostobject.material as sub_material,"
                        + "inventoryentryentity.inventorysubelement as subelement,"
                        + "inventoryentryentity.inventoryqty as qty,"
                        + "inventoryentryentity.inventoryamount as amount,"
                        + "inventoryentryentity.invoutsourcetype as invoutsourcetype,"
                        + "inventoryentryentity.invcostobject.profitcenter profitcenter",
                filter.toArray(), null).filter("sourcebill" + " != 0");

    }

    /**
     * Reads detail entries of results flagged as belonging to the other profit center; zero
     * amounts are dropped before any netting.
     */
    private static DataSet queryProfitcenterCalcResultData(Long orgId, Long costaccountId, Long periodId, boolean addSubMaterial) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        filter.and("entryentity.type", "=", "detail");
        filter.and("isotherprofitcenter", "=", "1");
        DataSet dataSet = null;
        if (addSubMaterial) {
			// Quantity is the constant 0.0, and the sub-material quantity comes from the completed
			// quantity only when detail is imported.
			dataSet = QueryServiceHelper.queryDataSet("importDataByHand", "aca_calcresult",
					"costcenter,"
							+ "entryentity.relacostobject as sourcebill,"
							+ "profitcenter as sourcebillentry,"
							+ "entryentity.relacostobject as costobject," +
							"entryentity.relacostobject.material as material," +
							"entryentity.relacostobject.material.baseunit as baseunit," +
							"entryentity.relacostobject.auxpty as assist," +
							"entryentity.relacostobject.lot as lot," +
							"entryentity.relacostobject.bomversion as mversion," +
							"entryentity.element as element," +
							"entryentity.subelement as subelement,"
							+ "0.0 as qty,"
							+ "entryentity.currcomamount as amount,"
							+ "entryentity.outsourcetype as invoutsourcetype,"
							+ "profitcenter,"
							+ "entryentity.submaterial as submaterial,"
							+ " entryentity.currcomqty as submaterialbaseqty, 0L as submaterialbaseunit",
					filter.toArray(), null).filter("amount" + " != 0");
		} else {
			// Without detail, sub-material columns are constants, so both branches give rows of
			// the same shape.
			dataSet = QueryServiceHelper.queryDataSet("importDataByHand", "aca_calcresult",
					"costcenter,"
							+ "entryentity.relacostobject as sourcebill,"
							+ "profitcenter as sourcebillentry,"
							+ "entryentity.relacostobject as costobject," +
							"entryentity.relacostobject.material as material," +
							"entryentity.relacostobject.material.baseunit as baseunit," +
							"entryentity.relacostobject.auxpty as assist," +
							"entryentity.relacostobject.lot as lot," +
							"entryentity.relacostobject.bomversion as mversion," +
							"entryentity.element as element," +
							"entryentity.subelement as subelement,"
							+ "0.0 as qty,"
							+ "entryentity.currcomamount as amount,"
							+ "entryentity.outsourcetype as invoutsourcetype,"
							+ "profitcenter,"
							+ "0L as submaterial,"
							+ " 0.0 as submaterialbaseqty, 0L as submaterialbaseunit",
					filter.toArray(), null).filter("amount" + " != 0");
		}
        return dataSet;

    }

    /**
     * An OrmInput defines the query, which runs inside the job; rows of data type 'A' are
     * excluded.
     */
    private static OrmInput getCalCostRecordSubEntity(Long costaccountId, Long periodId, Set<Long> sourceEntryIdSet) {
        QFilter filter = new QFilter("costaccount", "=", costaccountId);
        filter.and("period", "=", periodId);
        filter.and("entry.bizbillentryid", "in", sourceEntryIdSet);
        filter.and("datatype", "!=", Character.valueOf('A'));

        String selectField = "id,calorg," + "costaccount," + "billno," + "calbilltype," + "billtype," + "biztype"
                                     + "," + "invscheme," + "localcurrency," + "period," + "bookdate," + "adminorg"
                                     + "," + "bizdate," + "isvoucher," + "fivoucherid," + "fivouchernum," +
                                     "tempvouchernum," + "dischargevouchernum," + "carryovervouchernum,"
                                     + "feevouchernum," + "billstatus," + "entry.material as " +
                                     "material" + "," + "entry.mversion as " + "mversion" + "," + "entry.assist as " +
                                     "assist" + "," + "entry.lot as " + "lot" + "," + "entry.baseunit as " + "baseunit"
                                     + "," + "entry.baseqty as " + "baseqty" + "," + "entry.actualcost as " +
                                     "actualcost" + "," + "entry.warehouse as " + "warehouse" + "," + "entry.location as " + "location" +
                                     "," + "entry.invtype as " + "invtype" + "," + "entry.invstatus as " +
                                     "invstatus" + "," + "entry.ownertype as " + "ownertype" + "," + "entry.owner as " + "owner" +
                                     "," + "entry.calrange as " + "calrange" + "," + "entry.accounttype as " +
                                     "accounttype" + "," + "bizbillid" + " ,"
                                     + "entry.bizbillentryid as " + "bizbillentryid" + "," +
                                     "entry.caldimension as " + "caldimension" + "," + "entry.unitactualcost as " +
                                     "unitactualcost";

        return new OrmInput("getCalCostRecordSubEntity",
                "cal_costrecord_subentity",
                selectField, filter.toArray());
    }

    /**
     * Lookup of the cost element for each sub-element seen in the calculation results, joined in
     * both the main and reversal paths.
     */
    private static OrmInput getSubEleToEleDs(Set<Long> subElementSet) {
        return new OrmInput("getMapToSubEleToEle","cad_elementdetail",
                "element,subelement",
                new QFilter[] {new QFilter("subelement", "in", subElementSet)});
    }
}
