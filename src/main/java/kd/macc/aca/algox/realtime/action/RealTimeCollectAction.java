/*
 * Runs the collection step of a real-time cost calculation. It first fixes the collection window
 * and the calculation window on the shared args. It then calls the cad services to import cost
 * objects, planned output, completions, resource use, material use and material allocation. Next
 * it picks the cost objects that take part and writes planned manufacturing fee results. doExecute
 * drives everything and stores args in a field that every helper reads; the fee path first flags
 * or collects earlier results, then matches source lines to cost-center rates, falls back to
 * org-level rates and saves one result per matched rate entry with a nonzero amount.
 */
package kd.macc.aca.algox.realtime.action;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.constants.TerminalCalcCheck;
import kd.macc.aca.algox.costcalc.action.AbstractActCalcAction;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.costcalc.function.ActCalcFunctionHelper;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.aca.algox.utils.MatAllocImportHelper;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DateUtils;

import net.sf.json.JSONSerializer;

/**
 * 实时成本归集Action
 */
public class RealTimeCollectAction extends AbstractActCalcAction {

  private static final Log logger = LogFactory.getLog(RealTimeCollectAction.class);

  /**
   * Assigned at the start of doExecute from the context and changed there; every private helper
   * reads it, so no helper may run before doExecute has set it.
   */
  private RealTimeCostCalcArgs args;

  @Override
  protected void doExecute() {
    args = getContext().getRealTimeInputArgs();
    String type = args.getType();
    Map<String, Object> collectParamMap = new HashMap<>();// 组装归集参数map

    // 处理归集要用到的开始时间和结束时间
    Date startDate = null;
    // Without a period no window can be clamped, so the run ends here with only a log line,
    // leaving args untouched and setting no error tip.
    DynamicObject period = PeriodHelper.getPeriod(args.getPeriodId());
    if (period == null) {
      logger.error("找不到期间信息");
      return;
    }
    Date periodBeginDate = period.getDate("begindate");
    Date periodEndDate = period.getDate("enddate");

    // Seeds the collection window with the caller's dates; type "0" replaces them, type "1" clamps
    // them to the period, and any other type keeps them exactly as given.
    args.setColStartDate(args.getStartDate());
    args.setColEndDate(args.getEndDate());

    if ("0".equals(type)) {
      // 归集截止时间默认取当前时间
      Date endDate = new Date();
      // A recalculation ignores earlier runs and collects the whole period, from period begin to
      // period end.
      if (args.getReCalc()) {
        startDate = periodBeginDate;
        endDate = periodEndDate;
      } else {
        // 取自动执行成功方案最后一次执行时间作为本次归集的开始时间
        QFilter schemeFilter = new QFilter("orgentry.org", "=", args.getOrgId());
        schemeFilter.and("entryentity.autoexecoper", "=", TerminalCalcCheck.REALTIMECALC);
        List<Object> schemeIds = QueryServiceHelper.queryPrimaryKeys("sca_autoexecsheme",
            schemeFilter.toArray(), null, -1);
        // The scheme ids feed this log query, which keeps only runs with executeresult "1" whose
        // sub-entries name this org and cost account.
        QFilter logFilter = new QFilter("executeresult", "=", "1");
        logFilter.and("scheme", "in", schemeIds);
        logFilter.and("entryentity.subentryentity.org", "=", args.getOrgId());
        logFilter.and("entryentity.subentryentity.costaccount", "=", args.getCostAccountId());
        DataSet rows = QueryServiceHelper.queryDataSet("getschemelog", "sca_schemelog",
            "id,starttime", logFilter.toArray(), "starttime desc", 1);
        // The query is sorted by starttime descending and limited to one row, so this loop sets
        // startDate at most once, to the latest matching start; with no row it stays null.
        for (Row row : rows) {
          startDate = row.getDate("starttime");
        }
        // A missing start, or one outside the period, falls back to period begin; for example, a
        // last run that started in the previous period would otherwise pull that period's
        // documents into this collection.
        if (startDate == null || startDate.getTime() > periodEndDate.getTime()
            || startDate.getTime() < periodBeginDate.getTime()) {
          startDate = periodBeginDate;
        }
        // The end is the current time unless the period has already ended, in which case it is
        // capped at period end.
        if (endDate.getTime() > periodEndDate.getTime()) {
          endDate = periodEndDate;
        }
      }
      // Only the start passes through DateUtils.getDayStartTime; the end keeps its exact time of
      // day.
      args.setColStartDate(DateUtils.getDayStartTime(startDate));
      args.setColEndDate(endDate);
    } else if ("1".equals(type)) {
      // A null start, or one outside the period, is replaced by period begin; a start inside the
      // period is kept.
      if (args.getColStartDate() == null
          || args.getColStartDate().getTime() > periodEndDate.getTime()
          || args.getColStartDate().getTime() < periodBeginDate.getTime()) {
        // 考虑会计月的期间边界，这里归集的开始时间要大于期间开始
        args.setColStartDate(periodBeginDate);
      }
      // Only the upper bound is checked here, so an end earlier than period begin is kept as
      // given.
      if (args.getColEndDate() == null || args.getColEndDate().getTime() > periodEndDate.getTime()) {
        //   考虑会计月的期间边界这里归集的结束时间要小于期间结束日期
        args.setColEndDate(periodEndDate);
      }
    }

    // 计算范围从期间开始日期到归集截止日期
    args.setStartDate(periodBeginDate);
    // From here on, startDate and endDate hold the calculation range, which always begins at
    // period begin even when collection starts later; both the fee cleanup and the fee queries
    // below use this range.
    args.setEndDate(args.getColEndDate());

    logger.info("实时成本时间范围，归集范围：{}-{}，计算范围：{}-{}",
        DateUtils.formatDate(args.getColStartDate(), "yyyy-MM-dd HH:mm:ss"),
        DateUtils.formatDate(args.getColEndDate(), "yyyy-MM-dd HH:mm:ss"),
        DateUtils.formatDate(args.getStartDate(), "yyyy-MM-dd HH:mm:ss"),
        DateUtils.formatDate(args.getEndDate(), "yyyy-MM-dd HH:mm:ss"));

    // The same map object is handed to every cad import service below, so they all see one
    // collection window and material cost type.
    collectParamMap.put("startDate", args.getColStartDate());
    collectParamMap.put("endDate", args.getColEndDate());
    collectParamMap.put("matCostType", args.getMatCostType());
    // 所有要参与计算的成本对象
    Set<Long> costObjectIds = new HashSet<>(16);
    long orgId = args.getOrgId();
    // These cost centers go only to costObjectImport; orderEntryImport queries them again for its
    // own calls.
    List<Long> orgCostcenters = getOrgCostcenter(orgId);
    // 需要归集的生产订单行
    List<Long> costObjectProBillIds = Lists.newArrayList();
    // 第一组数据归集:成本对象
    costObjectImport(collectParamMap, orgId, args.getCostAccountId(), orgCostcenters);

    // 按已关闭的生产订单行获取成本核算对象
    if ("C".equals(args.getCalcType())) {
      // Only calcType "C" fills both lists here; for any other type orderEntryImport receives an
      // empty order-line list.
      buildCostObjectAndProBill(costObjectProBillIds, costObjectIds);
    }

    // 按生产订单行归集
    orderEntryImport(collectParamMap, costObjectProBillIds, orgId, args.getCostAccountId());

    // 从已审核的完工入库单获取成本核算对象
    if ("R".equals(args.getCalcType())) {
      // For calcType "R", cost objects come from audited completion bills of this org with appnum
      // aca, account 0 or the current account, booked in the half-open window [colStart, colEnd).
      QFilter filter = new QFilter("org", "=", args.getOrgId());
      filter.and("collcostaccount", "in", new Long[]{0L, args.getCostAccountId()});
      filter.and("appnum", "=", "aca");
      filter.and("bookdate", ">=", args.getColStartDate());
      filter.and("bookdate", "<", args.getColEndDate());
      QFilter auditQFilter = new QFilter("billstatus", "=", "C");
      DataSet factOutBillDs = QueryServiceHelper.queryDataSet("getCostObject",
          "cad_factnedoutputbill", "entryentity.costobject costobject",
          new QFilter[]{filter, auditQFilter}, null);
      // Adding to a set collapses a cost object that appears on several bill entries into one id.
      factOutBillDs.forEach(s -> costObjectIds.add(s.getLong("costobject")));
    }

    // 当前核算范围找不到成本核算对象，系统报错提示并中止计算；
    if (CadEmptyUtils.isEmpty(costObjectIds)) {
      // Only calcType "C" or "R" add ids, so any other type, or a window with no match, ends here:
      // an error row is written with id 0, args is marked not to calculate, the tip goes to the
      // real-time result and no fee is computed.
      String errorTip = ResManager.loadKDString("本次计算范围内未找到符合条件的成本核算对象。",
          "RealTimeCollectAction_2", "macc-aca-algox");
      ActCalcFunctionHelper.insertCalcErrorInfo(args.getCalcLogId(),
          Long.valueOf(0), errorTip, "2");
      args.setCalc(false);
      getResultManager().getRealTimeResult().setErrorTip(errorTip);
      return;
    }
    // 只有主产品的成本对象需要执行制造费用分摊
    Map<Long, Long> sideJoinToMainMap = new HashMap<>(16);
    QFilter qFilter = new QFilter("id", "in", costObjectIds);
    qFilter.and("costaccount", "in", new Long[]{0L, args.getCostAccountId()});
    DataSet mainCostObjectDs = QueryServiceHelper.queryDataSet("getmaincostobject",
        "cad_costobject", "id,producttype,mainproobj", qFilter.toArray(), null);
    Set<Long> mainCostObjectIds = new HashSet<>(16);
    // Example: ids 11 (producttype C) and 12 (another type, mainproobj 11) give mainCostObjectIds
    // {11} and sideJoinToMainMap {12=11}; a non-C object with an empty mainproobj adds nothing to
    // either.
    for (Row row : mainCostObjectDs) {
      long costObjectId = row.getLong("id");
      long mainCostObjectId = row.getLong("mainproobj");
      if ("C".equals(row.getString("producttype"))) {
        mainCostObjectIds.add(costObjectId);
      } else {
        if (!CadEmptyUtils.isEmpty(Long.valueOf(mainCostObjectId))) {
          mainCostObjectIds.add(mainCostObjectId);
          sideJoinToMainMap.put(costObjectId, mainCostObjectId);
        }
      }
    }
    //将参与计算的主产成本对象，添加到入参中
    args.setCalcCostObjectSet(mainCostObjectIds);
    // All ids, side products included, go to the fee calculation; the map later moves each side
    // product's fee onto its main product.
    calcMfgPlanCost(costObjectIds, sideJoinToMainMap);
  }

  /**
   * 获取生产订单行和成本核算对象
   *
   * @param costObjectProBillIds 生产订单行
   * @param costObjectIds        成本核算对象
   */
  private void buildCostObjectAndProBill(List<Long> costObjectProBillIds, Set<Long> costObjectIds) {
    // A closed line has bizstatus C and a close book date in [colStart, colEnd); the same filter
    // is run against three order entities and the results are unioned.
    QFilter closeFilter = new QFilter("treeentryentity.bizstatus", "=", "C");
    closeFilter.and("treeentryentity.closebookdate", ">=", args.getColStartDate());
    closeFilter.and("treeentryentity.closebookdate", "<", args.getColEndDate());
    DataSet closePomDs = QueryServiceHelper.queryDataSet("getMftOrder",
        "pom_mftorder", "treeentryentity.id as probill", new QFilter[]{closeFilter}, null);
    DataSet closeOmDs = QueryServiceHelper.queryDataSet("getOmMftOrder",
        "om_mftorder", "treeentryentity.id as probill", new QFilter[]{closeFilter}, null);
    DataSet closePropDs = QueryServiceHelper.queryDataSet("getpropmftStock",
        "prop_mftorder", "treeentryentity.id as probill", new QFilter[]{closeFilter}, null);
    closePomDs = closePomDs.union(closeOmDs, closePropDs);
    List<Long> proBillIds = Lists.newArrayList();
    for (Row row : closePomDs) {
      proBillIds.add(row.getLong("probill"));
    }

    // Cost objects must pass the group org/account filter, have biztype RO, be audited and point
    // at one of the closed lines; each match adds its order line and its own id, so a line shared
    // by two cost objects is listed twice.
    QFilter filter2 = GroupCostHelper.getGroupOrgCostaccountQFilter(args.getOrgId(),
        args.getCostAccountId(), "cad_costobject");
    filter2.and("biztype", "=", "RO");
    // 订单行归集时的成本对象是已审核过滤
    filter2.and(new QFilter("billstatus", "=", "C"));
    filter2.and(new QFilter("probill", "in", proBillIds.toArray()));
    DataSet costObjectResult = QueryServiceHelper.queryDataSet("getCostObjectInfo",
        "cad_costobject", "id,probill", filter2.toArray(), null);
    for (Row row : costObjectResult) {
      costObjectProBillIds.add(row.getLong("probill"));
      costObjectIds.add(row.getLong("id"));
    }
  }

  /**
   * 计算计划制造费用
   *
   * @param costObjectIds    成本对象Id
   * @param sideJoinToMainMap 联产品成本对象以及联合主产品对应关系
   */
  private void calcMfgPlanCost(Set<Long> costObjectIds, Map<Long, Long> sideJoinToMainMap) {
    // 重算时标识历史结果,否则收集已生成结果的来源单据
    Set<String> sourceBillKey = new HashSet<>();
    // Must run before fee rows are built: on a normal run it fills sourceBillKey so that lines
    // which already have results are skipped; on a recalculation it flags the old results and
    // leaves the set empty.
    clearExpiredMfgRateResult(sourceBillKey, costObjectIds);

    QFilter qFilter = new QFilter("org", "=", args.getOrgId());
    QFilter costaccountFilter = new QFilter("collcostaccount", "in", new Long[]{0L, args.getCostAccountId()});
    Date nowDate = new Date();
    // Rates are picked by org, calc type and validity at this moment: effective date not after
    // now, expiry strictly after now, status E.
    QFilter dateFilter = new QFilter("effectdate", "<=", nowDate);
    dateFilter.and("expdate", ">", nowDate);
    dateFilter.and("effectstatus", "=", "E");
    String mfgCostCalcType = args.getMfgCostCalcType();
    QFilter typeQFilter = new QFilter("calctype", "=", mfgCostCalcType);
    DataSet allMfgFeeRateDs = QueryServiceHelper.queryDataSet("getMfgFeeRate", "aca_mfgplanfeerate",
        "id,org,costaccount,currency,costcenter,calctype,entryentity.resource resource,entryentity.material material,entryentity.expenseitem expenseitem,entryentity.element element,"
            + "entryentity.subelement subelement,entryentity.rate rate",
        new QFilter[]{qFilter, typeQFilter, dateFilter}, null);
    // Reads the same rate bills again but takes element, subelement and rate from the attached
    // entry under the same aliases, so both sets share column names and order and can be unioned.
    DataSet attMfgFeeRateDs = QueryServiceHelper.queryDataSet("getMfgFeeRate", "aca_mfgplanfeerate",
        "id,org,costaccount,currency,costcenter,calctype,entryentity.resource resource,entryentity.material material,entryentity.expenseitem expenseitem,"
            + "attentryentity.attelement element,attentryentity.attsubelement subelement,attentryentity.attrate rate",
        new QFilter[]{qFilter, typeQFilter, dateFilter}, null);
    // 去掉未设置费率的附表行
    attMfgFeeRateDs = attMfgFeeRateDs.filter("rate is not null");
    allMfgFeeRateDs = allMfgFeeRateDs.union(attMfgFeeRateDs);
    // Rows with a cost center are the preferred match; rows with cost center 0 act as the
    // org-level fallback, matched by material or resource only.
    DataSet csMfgFeeRateDs = allMfgFeeRateDs.filter("costcenter>0");
    DataSet matResMfgFeeRateDs = allMfgFeeRateDs.filter("costcenter=0");
    List<DynamicObject> feeResultList = new ArrayList<>();
    DataSet planMfgFeeRateDs = null;
    // The same qFilter object is extended after the rate queries, limiting source bills to
    // bookdate in [startDate, endDate) and to the given cost objects.
    qFilter.and("bookdate", ">=", args.getStartDate());
    qFilter.and("bookdate", "<", args.getEndDate());
    if (!CadEmptyUtils.isEmpty(costObjectIds)) {
      qFilter.and("entryentity.costobject", "in", costObjectIds);
    }
    // 完工
    if ("F".equals(mfgCostCalcType)) {
      DataSet factnedOutputDs = QueryServiceHelper.queryDataSet("getfactnedoutputbill",
          "cad_factnedoutputbill",
          "sourcebill billid,sourcebillentry billentryid,srcbilltype,org,costcenter,bookdate,material,entryentity.costobject costobject,entryentity.qty qty",
          new QFilter[]{qFilter, costaccountFilter}, null);

      // 根据完工入库单关联的单据行id查询核算记录
      Set<Long> entryIds = new HashSet<>(128);
      // Iterates a copy so factnedOutputDs can still be joined below; the collected entry ids
      // select the cost records.
      factnedOutputDs.copy()
          .forEach(s -> entryIds.add(s.getLong("billentryid")));
      QFilter recordQFilter = new QFilter("costaccount", "=", args.getCostAccountId());
      recordQFilter.and("entry.bizbillentryid", "in", entryIds);
      recordQFilter.and("datatype", "!=", 'A');
      // Cost records with datatype A are left out; the rest supply audit date and bill number,
      // joined back on both bill id and entry id.
      DataSet costRecordDs = QueryServiceHelper.queryDataSet("calCostRecord",
          "cal_costrecord_subentity", "auditdate,billno,bizbillid as srcBillId,entry.bizbillentryid as srcEntryId",
          recordQFilter.toArray(), null);
      // 关联核算记录的审核日期和单据编号
      factnedOutputDs = factnedOutputDs.leftJoin(costRecordDs)
          .on("billid", "srcBillId").on("billentryid", "srcEntryId")
          .select(factnedOutputDs.getRowMeta().getFieldNames(), new String[]{"auditdate", "billno"})
          .finish();
      // Each bill line is matched on cost center and material, with amount = qty * rate; for
      // example, qty 4 at rate 2.5 gives 10. A line matching several rate entries, such as one per
      // element, yields one row per entry.
      DataSet factMfgFeeRate = factnedOutputDs.leftJoin(csMfgFeeRateDs)
          .on("costcenter", "costcenter").on("material", "material")
          .select(new String[]{"billid", "billentryid", "billno", "material as factmaterial", "costcenter as factcostcenter",
              "bookdate", "auditdate", "costobject", "qty", "qty * rate as amount"}, csMfgFeeRateDs.getRowMeta().getFieldNames()).finish();

      // A non-null id means a cost-center rate matched; other lines lose their rate columns and
      // are retried against org-level rates by material alone, so an org rate applies only where
      // no cost-center rate exists.
      DataSet factCostCenterMfgFeeRate = factMfgFeeRate.filter("id>0");
      DataSet factOrgMfgFeeRate = factMfgFeeRate.filter("id is null")
          .select(new String[]{"billid", "billentryid", "billno", "factmaterial", "factcostcenter", "bookdate", "auditdate", "costobject", "qty"});
      // 关联到组织级物料的资源费用
      factOrgMfgFeeRate = factOrgMfgFeeRate.leftJoin(matResMfgFeeRateDs)
          .on("factmaterial", "material")
          .select(new String[]{"billid", "billentryid", "billno", "factmaterial", "factcostcenter", "bookdate", "auditdate", "costobject", "qty",
              "qty * rate as amount"}, matResMfgFeeRateDs.getRowMeta().getFieldNames())
          .finish();
      // Lines with no rate at either level are dropped and produce no result.
      factOrgMfgFeeRate = factOrgMfgFeeRate.filter("id>0");
      planMfgFeeRateDs = DataSetUtils.union(factOrgMfgFeeRate, factCostCenterMfgFeeRate);
    } else if ("R".equals(mfgCostCalcType)) {// 工时
      DataSet resourceDs = QueryServiceHelper.queryDataSet("getresourcebill",
          "sca_resourceuse",
          "srcbillid billid,srcentryid billentryid,srcbilltype,org,costcenter,bookdate,resource,entryentity.costobject costobject,entryentity.workhour workhour,"
              + "entryentity.facthour facthour",
          new QFilter[]{qFilter, new QFilter("costaccount", "in", new Long[]{0L, args.getCostAccountId()})}, null);
      //按来源单据类型分组来源单据id
      Map<String, List<Object>> billEntryIdMap = new HashMap<>(16);
      // Bill ids are grouped by source bill type so each group can be looked up in its own entity
      // for bill number and audit date.
      resourceDs.copy()
          .forEach(s ->
              billEntryIdMap.computeIfAbsent(s.getString("srcbilltype"), p -> new ArrayList<>(10)).add(s.getLong("billid")));
      DataSet allSourceDs = null;
      for (Map.Entry<String, List<Object>> entry : billEntryIdMap.entrySet()) {
        QFilter idQFilter = new QFilter("id", "in", entry.getValue());
        String entityNumber = entry.getKey();
        DataSet sourceDs;
        // An empty type is resolved by querying four report entities with the same ids and uniting
        // their rows.
        if (CadEmptyUtils.isEmpty(entityNumber)) {
          DataSet reportBillDs = QueryServiceHelper.queryDataSet("getreportBill",
              "sfc_processreportbill", "id,billno,auditdate", idQFilter.toArray(), null);
          DataSet adjustDs = QueryServiceHelper.queryDataSet("getadjustBillNo",
              "sfc_reportresource_adjust", "id,billno,auditdate", idQFilter.toArray(), null);
          DataSet mftOrderDs = QueryServiceHelper.queryDataSet("getmftorderBillNo",
              "pom_mftorderreport", "id,billno,auditdate", idQFilter.toArray(), null);
          DataSet processDs = QueryServiceHelper.queryDataSet("getprocessBillNo",
              "om_processreport", "id,billno,auditdate", idQFilter.toArray(), null);
          sourceDs = reportBillDs.union(adjustDs).union(mftOrderDs).union(processDs);
        } else {
          // Otherwise the type string itself names the entity to query.
          sourceDs = QueryServiceHelper.queryDataSet("getSourceBillNo",
              entry.getKey(), "id,billno,auditdate", idQFilter.toArray(), null);
        }

        // The first group's rows are taken as they are; each later group is unioned in and the
        // result made distinct.
        if (allSourceDs == null) {
          allSourceDs = sourceDs;
        } else {
          allSourceDs = allSourceDs.union(sourceDs).distinct();
        }
      }
      // 关联审核日期和单据编号
      if (allSourceDs != null) {
        // A left join keeps resource rows whose source bill was not found, with null billno and
        // auditdate; when the map was empty, the two columns are added as nulls so the select
        // below still finds them.
        resourceDs = resourceDs.join(allSourceDs, JoinType.LEFT)
            .on("billid", "id")
            .select(resourceDs.getRowMeta().getFieldNames(), new String[]{"billno", "auditdate"})
            .finish();
      } else {
        resourceDs = resourceDs.addNullField(new String[]{"billno", "auditdate"});
      }
      // 折算工时
      resourceDs = resourceDs.select("billid,billentryid,billno,auditdate,org,costcenter,bookdate,resource,costobject,workhour,"
          + "case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end qty");
      // qty comes from the conversion above: workhour 10 multiplies facthour by 60 (2 becomes
      // 120), workhour 8 divides it by 60 (90 becomes 1.5), and any other value keeps facthour;
      // rows then match cost-center rates on cost center and resource.
      DataSet resourceMfgFeeRate = resourceDs.leftJoin(csMfgFeeRateDs)
          .on("costcenter", "costcenter").on("resource", "resource")
          .select(new String[]{"billid", "billentryid", "billno", "auditdate", "resource as factResource", "costcenter as factcostcenter"
              , "bookdate", "costobject", "qty", "qty * rate amount"}, csMfgFeeRateDs.getRowMeta().getFieldNames())
          .finish();
      DataSet resourceCostCenterMfgFeeRate = resourceMfgFeeRate.filter("id>0");
      // 按成本中心取不到费率的资源,再按组织级费率匹配
      DataSet resourceOrgMfgFeeRate = resourceMfgFeeRate.filter("id is null")
          .select(new String[]{"billid", "billentryid", "billno", "auditdate", "factResource", "factcostcenter", "bookdate", "costobject", "qty"});
      // Rows without a cost-center rate are retried against org-level rates by resource alone, and
      // rows still unmatched are dropped just below.
      resourceOrgMfgFeeRate = resourceOrgMfgFeeRate.leftJoin(matResMfgFeeRateDs)
          .on("factResource", "resource")
          .select(
              new String[]{"billid", "billentryid", "billno", "auditdate", "factResource", "factcostcenter", "bookdate", "costobject", "qty",
                  "qty * rate amount"}, matResMfgFeeRateDs.getRowMeta().getFieldNames()
          ).finish();
      resourceOrgMfgFeeRate = resourceOrgMfgFeeRate.filter("id>0");
      planMfgFeeRateDs = DataSetUtils.union(resourceOrgMfgFeeRate, resourceCostCenterMfgFeeRate);
    }
    // With a calc type other than F or R no rate set is built and null is passed, so nothing is
    // created or saved.
    createMfgFeeResult(planMfgFeeRateDs, mfgCostCalcType, feeResultList, nowDate, sourceBillKey, sideJoinToMainMap);
    // Results are saved in one call, and only when at least one row produced a nonzero amount.
    if (!CadEmptyUtils.isEmpty(feeResultList)) {
      SaveServiceHelper.save(feeResultList.toArray(new DynamicObject[0]));
    }
  }

  /**
   * 清除无效的制造费用分摊结果,重算要把原来的结果点标识
   *
   * @param sourceBillKey 不参与计算的单据
   * @param costObjectIds 成本对象
   * */
  private void clearExpiredMfgRateResult(Set<String> sourceBillKey, Set<Long> costObjectIds) {
    // Without an org or cost account nothing is flagged or collected, so sourceBillKey stays empty
    // and every matched line gets a new result.
    if (args.getOrgId() != 0 && !AcaAlgoxEmptyOrZeroUtils.isEmpty(args.getCostAccountId())) {
      boolean isReCalc = args.getReCalc();
      QFilter filter = new QFilter("org", "=", args.getOrgId());
      filter.and("costaccount", "=", args.getCostAccountId());
      filter.and("period", "=", args.getPeriodId());
      filter.and("costobject", "in", costObjectIds);
      filter.and("bookdate", ">=", args.getStartDate());
      // Book date bounds here include both ends, and only results of the given cost objects in
      // this period are read.
      filter.and("bookdate", "<=", args.getEndDate());
      Set<Long> ids = new HashSet<>();
      try (DataSet dataSet = QueryServiceHelper.queryDataSet("rateresult",
          "aca_mfgplanfeeresult",
          "id,sourcebillid,sourcebillentryid",
          new QFilter[]{filter}, null)) {
        StringBuilder sb = new StringBuilder();
        while (dataSet.hasNext()) {
          Row row = dataSet.next();
          ids.add(row.getLong("id"));
          // The key format is billid@entryid, for example 1001@2002, the same string
          // createMfgFeeResult builds, so a line that already has a result is not created twice.
          if (!isReCalc) {
            sb.append(row.getLong("sourcebillid"))
                .append("@").append(row.getLong("sourcebillentryid"));
            sourceBillKey.add(sb.toString());
            // Resets the builder so each key holds only one row's ids.
            sb.setLength(0);
          }
        }
      }
      // A normal run keeps old results untouched and only uses their keys.
      if (!isReCalc) {
        return;
      }

      LogUtils.logInfo(getContext().getRealTimeInputArgs().getGetLogUniqueKey(),
          logger,
          String.format(ResManager.loadKDString("标识历史制造费用计划结果单，共取出单据%1$s张，"
                  + "取数条件：%2$s",
              "RealTimeCollectAction_1", "macc-aca-algox"), ids.size(), filter.toString()));
      // One parameter array is built per result id; each update rewrites that row's forgid to
      // 999999L, so it no longer matches the org filter used above.
      if (!ids.isEmpty()) {
        List<Object[]> paramsList = new ArrayList<>(ids.size());
        for (Long id : ids) {
          SqlParameter[] params = new SqlParameter[2];
          params[0] = new SqlParameter("org", Types.BIGINT, 999999L);
          params[1] = new SqlParameter("id", Types.BIGINT, id);
          paramsList.add(params);
        }
        // Runs as one batch on the cal route, after try-with-resources has closed the query's
        // DataSet.
        DB.executeBatch(new DBRoute("cal"),
            "update t_aca_mfgplanfeeresult set forgid = ? where fid = ?",
            paramsList);
      }
    }
  }

  /**
   * 创建制造费用结果
   *
   * @param planMfgFeeRateDs  计划归集行
   * @param calcType          核算类型
   * @param feeResultList     结果集
   * @param nowDate           当前日期
   * @param sourceBillKey     不参与计算的单据
   * @param sideJoinToMainMap 联产品成本对象以及联合主产品对应关系
   */
  private void createMfgFeeResult(
      DataSet planMfgFeeRateDs,
      String calcType,
      List<DynamicObject> feeResultList,
      Date nowDate,
      final Set<String> sourceBillKey,
      final Map<Long, Long> sideJoinToMainMap) {
    // Null arrives when the calc type was neither F nor R.
    if (planMfgFeeRateDs == null) {
      return;
    }
    for (Row row : planMfgFeeRateDs) {
      Long costObjectId = row.getLong("costobject");
      // Rows without a cost object cannot be attributed, so they are skipped.
      if (CadEmptyUtils.isEmpty(costObjectId)) {
        continue;
      }
      Long srcBillId = row.getLong("billid");
      Long srcBillEntryId = row.getLong("billentryid");
      // An empty entry id falls back to the bill id, and that value is also stored as
      // sourcebillentryid, so the key read back later matches; for example, bill 1001 with no
      // entry gives key 1001@1001.
      if (CadEmptyUtils.isEmpty(srcBillEntryId)) {
        srcBillEntryId = srcBillId;
      }
      if (sourceBillKey.contains(srcBillId + "@" + srcBillEntryId)) {
        continue;
      }
      // 只有主产品才生分摊结果
      long mainCostObjectId = sideJoinToMainMap.containsKey(costObjectId)
          ? sideJoinToMainMap.get(costObjectId) : costObjectId;
      BigDecimal amount = row.getBigDecimal("amount");
      // compareTo treats 0 and 0.00 alike, so any zero amount, as well as a null one from a
      // missing qty or rate, creates no result.
      if (amount == null || BigDecimal.ZERO.compareTo(amount) == 0) {
        continue;
      }
      DynamicObject feeResult = BusinessDataServiceHelper.newDynamicObject("aca_mfgplanfeeresult");
      // org, costaccount, currency, expenseitem, element, subelement, resource and id come from
      // the matched rate row, while costcenter, bookdate, billno and auditdate come from the
      // source line.
      feeResult.set("org", row.getLong("org"));
      feeResult.set("costaccount", row.getLong("costaccount"));
      feeResult.set("period", args.getPeriodId());
      feeResult.set("currency", row.getLong("currency"));
      feeResult.set("costcenter", row.getLong("factcostcenter"));
      feeResult.set("bookdate", row.getDate("bookdate"));
      feeResult.set("expenseitem", row.getLong("expenseitem"));
      feeResult.set("element", row.getLong("element"));
      feeResult.set("subelement", row.getLong("subelement"));
      // Side products are stored under their main product, so in the earlier example a fee
      // computed for 12 is written to 11.
      feeResult.set("costobject", mainCostObjectId);
      // HALF_UP rounds an exact half up, so at scale 2 the value 1.125 becomes 1.13 and 1.124
      // becomes 1.12.
      feeResult.set("amount", amount.setScale(args.getAmtScale(), RoundingMode.HALF_UP));
      feeResult.set("planrateid", row.getLong("id"));
      feeResult.set("createtime", nowDate);
      feeResult.set("calctype", calcType);
      feeResult.set("sourcebillno", row.getString("billno"));
      feeResult.set("sourcebillid", srcBillId);
      feeResult.set("sourcebillentryid", srcBillEntryId);
      // Stays null when no cost record or source bill supplied an audit date.
      feeResult.set("syncauditdate", row.getDate("auditdate"));
      feeResult.set("resource", row.getLong("resource"));
      // Only appended here; the caller saves the whole list.
      feeResultList.add(feeResult);
    }
  }

  /**
   * 生产订单行归集
   *
   * @param collectParamMap      归集参数
   * @param costobjectProbillIds 需要归集的生产订单行
   * @param orgId                生产组织
   * @param costaccountId        成本核算
   */
  private void orderEntryImport(Map<String, Object> collectParamMap, List<Long> costobjectProbillIds, Long orgId, Long costaccountId) {
    // Cost centers are queried afresh and a single manuOrgs list, empty at first, is passed to all
    // four import calls; they run in the order below, and the first one answering mutex throws, so
    // later groups and the rest of doExecute are skipped.
    List<Long> orgCostcenters = getOrgCostcenter(orgId);
    List<Long> manuOrgs = new ArrayList<>(10);
    // 第二组数据归集:计划生产数量
    plannAndImport(collectParamMap, costobjectProbillIds, orgId, costaccountId, orgCostcenters, manuOrgs);
    // 第三组数据归集:完工入库
    factnAndImport(collectParamMap, costobjectProbillIds, orgId, costaccountId, orgCostcenters, manuOrgs);
    // 第四组数据归集:实际工时
    resourceAndImport(collectParamMap, costobjectProbillIds, orgId, costaccountId, orgCostcenters, manuOrgs);
    // 第五组数据归集:材料消耗
    matUseAndImport(collectParamMap, costobjectProbillIds, orgId, costaccountId, orgCostcenters, manuOrgs);
    // 材料成本分摊单
    matAllocAuto(collectParamMap, costobjectProbillIds, orgId, Collections.singleton(costaccountId));
  }

  /**
   * 获取生产组织成本中心。
   *
   * @param orgId 生产组织Id
   * @return List<Long> 成本中心ID集合
   */
  private List<Long> getOrgCostcenter(Long orgId) {
    List<Long> costcenterIds = Lists.newArrayList();
    QFilter filter = new QFilter("accountorg", "=", orgId);
    // Selects cost centers whose accounting org is orgId and whose orgduty is 4; an org with none
    // yields an empty list that is still passed on.
    filter.and("orgduty", "=", 4L);
    DataSet costCenterDs = QueryServiceHelper.queryDataSet("costcenter",
        "bos_costcenter", "id",
        filter.toArray(), null);
    for (Row row : costCenterDs) {
      costcenterIds.add(row.getLong("id"));
    }
    return costcenterIds;
  }

  /**
   * 成本核算对象校验并归集
   *
   * @param collectParamMap 归集参数
   * @param orgId           生产组织
   * @param costaccountId   成本核算
   * @param costcenterIds   成本中心
   */

  private void costObjectImport(
      Map<String, Object> collectParamMap,
      Long orgId,
      Long costaccountId,
      List<Long> costcenterIds) {
    // Unlike the four imports called from orderEntryImport, this result is only logged; no mutex
    // check is made.
    Object result = DispatchServiceHelper.invokeBizService("macc",
        "cad",
        "costObjectService",
        "importCostObject",
        new Object[]{
            collectParamMap,
            null,
            orgId,
            costaccountId,
            costcenterIds,
            null,
            "aca",
            null
        }
    );
    logger.info("成本核算对象校验并做归集处理结果:" + result);
  }

  /**
   * 获取生产订单行
   *
   * @param costobjectIds 成本核算对象
   * @return 生产订单行
   */
  private List<Long> getCostObjectProbillIds(Set<Long> costobjectIds) {

    // Only audited cost objects with sotype PB count, and the set removes duplicate order lines
    // before a list is returned.
    QFilter filter = new QFilter("id", "in", costobjectIds);
    filter.and("sotype", "=", "PB");
    filter.and("billstatus", "=", "C");
    DynamicObjectCollection costobjects = QueryServiceHelper.query(
        "cad_costobject",
        "probill",
        filter.toArray());
    Set<Long> probillids = new HashSet<>(16);
    for (DynamicObject costobject : costobjects) {
      probillids.add(costobject.getLong("probill"));
    }
    return new ArrayList<>(probillids);
  }

  /**
   * 计划生产数量校验并归集
   *
   * @param collectParamMap 归集参数
   * @param mftorderentryids 生产订单行
   * @param orgId            生产组织
   * @param costaccountId    核算体系
   * @param costcenterIds    成本中心
   * @param manuOrgs         制造组织
   */

  private void plannAndImport(
      Map<String, Object> collectParamMap,
      List<Long> mftorderentryids,
      Long orgId,
      Long costaccountId,
      List<Long> costcenterIds,
      List<Long> manuOrgs) {

    // The order-line list is passed as a copy and placed after orgId, while the other import calls
    // pass the list itself before orgId.
    Object result = DispatchServiceHelper.invokeBizService("macc",
        "cad",
        "plannedOutputService",
        "importPlannedOut",
            new Object[] {collectParamMap, orgId, costaccountId,
                    costcenterIds, new ArrayList<>(mftorderentryids), manuOrgs, "aca", null});
    // The reply is read as a string map; type mutex marks args as not to calculate and aborts with
    // the service's own message.
    Map<String, String> map = (Map<String, String>) result;
    if ("mutex".equals(map.get("type"))) {
      args.setCalc(false);
      throw new KDBizException(map.get("msg"));
    }
    logger.info("计划生产数量校验并做归集处理结果:" + result);
  }

  /**
   * 完工入库数量校验并归集
   *
   * @param collectParamMap 归集参数
   * @param mftorderentryids 生产订单行
   * @param orgId            生产组织
   * @param costaccountId    核算体系
   * @param costcenterIds    成本中心
   */

  private void factnAndImport(
      Map<String, Object> collectParamMap,
      List<Long> mftorderentryids,
      Long orgId,
      Long costaccountId,
      List<Long> costcenterIds,
      List<Long> manuOrgs) {
    Object result = DispatchServiceHelper.invokeBizService("macc",
        "cad",
        "factnedOutPutService",
        "importCompletion",
            new Object[] {collectParamMap, mftorderentryids, orgId, costaccountId,
                    costcenterIds, manuOrgs, "aca", null});
    Map<String, String> map = (Map<String, String>) result;
    // Same mutex handling as the planned-output step; a throw here leaves resource and material
    // imports undone.
    if ("mutex".equals(map.get("type"))) {
      args.setCalc(false);
      throw new KDBizException(map.get("msg"));
    }
    logger.info("完工入库数量校验并做归集处理结果:" + result);
  }

  /**
   * 实际工时校验并归集
   *
   * @param collectParamMap  归集参数
   * @param mftorderentryids 生产订单行
   * @param orgId            生产组织
   * @param costaccountId    核算体系
   * @param costcenterIds    成本中心
   */

  private void resourceAndImport(
      Map<String, Object> collectParamMap,
      List<Long> mftorderentryids,
      Long orgId,
      Long costaccountId,
      List<Long> costcenterIds,
      List<Long> manuOrgs) {
    Object result = DispatchServiceHelper.invokeBizService("macc",
        "cad",
        "resourceUseService",
        "importResourceUse",
            new Object[] {collectParamMap, mftorderentryids, orgId, costaccountId,
                    costcenterIds, manuOrgs, "aca", null});
    Map<String, String> map = (Map<String, String>) result;
    // Same mutex handling; a throw here leaves material use and material allocation undone.
    if ("mutex".equals(map.get("type"))) {
      args.setCalc(false);
      throw new KDBizException(map.get("msg"));
    }
    logger.info("资源耗用量校验并做归集处理结果:" + result);
  }

  /**
   * 材料消耗校验并归集
   *
   * @param collectParamMap  归集参数
   * @param mftorderentryids 生产订单行
   * @param orgId            生产组织
   * @param costaccountId    核算体系
   * @param costcenterIds    成本中心
   */
  private void matUseAndImport(
      Map<String, Object> collectParamMap,
      List<Long> mftorderentryids,
      Long orgId,
      Long costaccountId,
      List<Long> costcenterIds,
      List<Long> manuOrgs) {
    // Besides the shared arguments, this call passes aca_matusecollect before the trailing null.
    Object result = DispatchServiceHelper.invokeBizService("macc",
        "cad",
        "matUseService",
        "importMatUse",
            new Object[] {collectParamMap, mftorderentryids, orgId, costaccountId,
                    costcenterIds, manuOrgs, "aca", "aca_matusecollect", null});
    Map<String, String> map = (Map<String, String>) result;
    if ("mutex".equals(map.get("type"))) {
      args.setCalc(false);
      throw new KDBizException(map.get("msg"));
    }
    logger.info("材料耗用校验并做归集处理结果:" + result);
  }

  /**
   * 材料成本分摊单
   *
   * @param collectParamMap  归集参数
   * @param mftorderentryids 生产订单行
   * @param orgId            生产组织
   * @param accounts         成本账簿
   */
  private void matAllocAuto(
      Map<String, Object> collectParamMap,
      List<Long> mftorderentryids,
      Long orgId,
      Set<Long> accounts) {
    OperateOption op = OperateOption.create();
    // Accounts travel as a JSON array string, so the set {123} becomes [123], and the org id as
    // its decimal string; both are operation variables handed to MatAllocImportHelper.importByWIP.
    op.setVariableValue("accounts", JSONSerializer.toJSON(accounts).toString());
    op.setVariableValue("orgId", String.valueOf(orgId));
    Object result = MatAllocImportHelper.importByWIP(collectParamMap, mftorderentryids, op);
    logger.info("材料耗用分配的自动引入处理结果:" + result);
  }
}
