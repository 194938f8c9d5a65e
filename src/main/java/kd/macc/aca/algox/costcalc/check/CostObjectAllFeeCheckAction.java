/*
 * Flags cost objects whose total input for the period is negative. doCheck collects cost objects
 * from completion bills with status C booked in the period and maps them to their main cost
 * objects. It then unions rows from three sources, each shaped as costobject, qty, allocamt:
 * material allocation quantities, manufacturing fee allocation amounts, and previous- and
 * current-period calculation result carryovers. After summing per cost object, a cost object is
 * flagged when one total is negative and the other is zero or negative. Each flag adds a detail
 * entry with its cost center, and any entry fails the check with a count summary.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.CostObjectHelper;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostObjectAllFeeCheckAction extends AbstractSingleCalcCheckAction {

  @Override
  protected void doCheck() {
    CalcCheckContext context = getContext();
    Long manuOrgId = context.getManuOrgId();
    //完工产品入库单所有核算组织
    QFilter qfOrg = GroupCostHelper.getGroupOrgCostaccountQFilter(context.getOrgId(),
        context.getCostAccountId(), "cad_factnedoutputbill", context.isExtMarkup(), context.getGroupAccountType());
    //期间筛选
    QFilter qfStartDate = new QFilter("bookdate", ">=",
        context.getPeriodStartDate());
    QFilter qfEndDate = new QFilter("bookdate", "<=",
        context.getPeriodEndDate());
    //单据状态
    QFilter qfBillStatus = new QFilter("billstatus", "=",
        "C");
    QFilter qfManuOrg = null;
    if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(manuOrgId)) {
      qfManuOrg = new QFilter("manuorg", "=", manuOrgId);
    }
    Map<Long, String> costObjectInfoMap = new HashMap<>(16);
    // Only the costobject column is read below, and it is read from every bill entry, so ids that
    // repeat across bills collapse in the set.
    DataSet completionCollection = QueryServiceHelper.queryDataSet(
        this.getAlgoKey("doCheck"),
        "cad_factnedoutputbill",
        "id,entryentity.costobject costobject,entryentity.costobject.billno costobjectbillno,entryentity.costobject.name costobjectname,entryentity.costobject.costcenter costcenter",
        new QFilter[]{qfOrg, qfStartDate, qfEndDate, qfBillStatus, qfManuOrg}, null);
    Set<Long> costObjectIds = Sets.newHashSet();
    for (Row row : completionCollection) {
      costObjectIds.add(row.getLong("costobject"));
    }
    // Bill cost objects are replaced by their main cost objects. The map keys, not the bill ids,
    // drive all three input queries, and each value packs "billno/name@costcenter" for splitting
    // later.
    DataSet mainCostObjectDs = CostObjectHelper.getMainCostObject(costObjectIds,
        context.getOrgId(),context.getCostAccountId(), context.isExtMarkup(), context.getGroupAccountType());
    for (Row row : mainCostObjectDs) {
      costObjectInfoMap.put(row.getLong("id"),
          row.getString("billno") + "/" + row.getString("name") + "@" + row.getString("costcenter"));
    }
    // With no main cost objects there is nothing to query, so the method returns before touching
    // the check context.
    if (AcaAlgoxEmptyOrZeroUtils.isEmpty(costObjectInfoMap)) {
      return;
    }

    String detailDesc = ResManager.loadKDString(
        "成本核算对象“%1$s”总投入费用小于0，本期完工成本可能存在异常。",
        "CostObjectAllFeeCheckAction_6",
        "macc-aca-algox");
    // 符合总分摊量、总分摊金额都为 0、总投入费用小于0的条件
    Set<Long> costObjectForFeeLessZero = new HashSet<>(200);
    // 材料生产投入
    DataSet matDs = getMatAlloc(costObjectInfoMap.keySet());
    // 制造费用
    DataSet mfgDs = getMfgAlloc(costObjectInfoMap.keySet());
    // 上期结转、本期结转
    DataSet preDs = getPreAlloc(costObjectInfoMap.keySet());
    // Union lines columns up by position, which is why every source selects costobject, qty and
    // allocamt in that order, with a literal 0 for the column it lacks.
    DataSet resultDataSet = matDs.union(mfgDs).union(preDs);
    // Summing per cost object merges all sources into one row per id. For example, material qty 0,
    // manufacturing allocamt -30 and carryover 0 give qty 0 and allocamt -30.
    resultDataSet = resultDataSet.groupBy(new String[]{"costobject"}).sum("qty").sum("allocamt").finish();
    if (!resultDataSet.isEmpty()) {
      while (resultDataSet.hasNext()) {
        Row row = resultDataSet.next();
        // Null sums are read as zero, so the comparisons below always have a value to compare.
        BigDecimal qty = BigDecimalUtil.getOrZero(row.getBigDecimal("qty"));
        BigDecimal amt = BigDecimalUtil.getOrZero(row.getBigDecimal("allocamt"));
        boolean qtyZero = (qty.compareTo(BigDecimal.ZERO) == 0);
        boolean amtZero = (amt.compareTo(BigDecimal.ZERO) == 0);
        boolean qtyLqZero = (qty.compareTo(BigDecimal.ZERO) < 0);
        // Traced through the condition below: qty 0 with amt -30 fails by the first clause, qty -2
        // with amt 0 by the second, and qty -2 with amt -5 by the third. Qty -2 with amt 30, or
        // qty 0 with amt 0, passes, so a positive total on either side clears the cost object.
        boolean amtLqZero = (amt.compareTo(BigDecimal.ZERO) < 0);
        // false表示不通过校验
        boolean isFail = true;
        // 符合总分摊量、总分摊金额都为 0、总投入费用小于0的条件
        if ((qtyZero && amtLqZero)
            || (amtZero && qtyLqZero)
            || (qtyLqZero && amtLqZero)) {
          // 当前行数据不通过校验
          isFail = false;
        }
        // 不通过校验，不为0，是负数
        if (!isFail) {
          Long costobjectId = row.getLong("costobject");
          String costobject = costObjectInfoMap.get(costobjectId);
          // A summed id absent from the map adds no entry.
          if (costobject != null) {
            // The packed value splits at "@" into "billno/name" and the cost center id, and the
            // cost center must parse as a long for setCostCenter.
            String[] coStr = costobject.split("@");
            String[] split = coStr[0].split("/");
            String costcenter = coStr[1];
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(Long.parseLong(costcenter));
            // 成本核算对象“XXXXXX”总投入费用小于0，本期完工成本可能存在异常。
            info.setCheckDetailResult(String.format(
                detailDesc, split[0], split[1]));
            this.getSingleCheckContext().getCheckDetailResult().add(info);
            costObjectForFeeLessZero.add(costobjectId);
          }
        }
      }
    }
    // The summary is built before knowing whether anything failed. Its number is the count of
    // distinct flagged cost objects.
    String checkDesc = String.format(
        ResManager.loadKDString(
            "%s个成本核算对象的总投入费用小于0。",
            "CostObjectAllFeeCheckAction_2",
            "macc-aca-algox"),
        costObjectForFeeLessZero.size());
    // The check is marked failed and given the summary only when the context's detail list holds
    // entries; otherwise the summary goes unused.
    if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
      return;
    }
    this.getSingleCheckContext().setPass(false);
    this.getSingleCheckContext().setCheckResult(checkDesc);
  }


  /**
   * 获取材料生产投入分摊结果
   */
  private DataSet getMatAlloc(Set<Long> costobjectIds) {
    // 材料生产投入分摊结果
    QFilter filter = new QFilter("org", "=", this.getContext().getOrgId());
    // allocstatus = '2'
    filter.and("allocstatus", "=", "2");
    // costobejctentry:entryentity.costobejctentry
    filter.and("entryentity.costobejctentry", "in", costobjectIds);
    // costaccount
    filter.and("costaccount", "=", this.getContext().getCostAccountId());
    //period
    filter.and("period", "=", this.getContext().getPeriodId());
    // Only allocation bills with allocstatus 2 for this org, cost account and period count, and
    // this source supplies quantity only. The manufacturing org is matched against the bill's own
    // manuorg field, and only when an id is set.
    if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(this.getContext().getManuOrgId())) {
      filter.and("manuorg","=",this.getContext().getManuOrgId());
    }
    // select: entryentity.costobejctentry costobject,entryentity.qty qty,0 allocamt
    return QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"),
        "sca_matalloc",
        "entryentity.costobejctentry as costobject,entryentity.qty qty,0 allocamt",
        filter.toArray(), null);
  }

  /**
   * 获取分配制造费用结果
   */
  private DataSet getMfgAlloc(Set<Long> costobjectIds) {
    // 制造费用
    QFilter filter = new QFilter("org", "=", this.getContext().getOrgId());
    // Manufacturing fee allocations with allocstatus 2 for the current period supply amount only,
    // with qty fixed at 0.
    filter.and("allocstatus", "=", "2");
    filter.and("entryentity.costobject", "in", costobjectIds);
    filter.and("costaccount", "=", this.getContext().getCostAccountId());
    filter.and("period", "=", this.getContext().getPeriodId());
    if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(this.getContext().getManuOrgId())) {
      // Here the manufacturing org is matched through the cost object's manuorg rather than a bill
      // field.
      filter.and("entryentity.costobject.manuorg","=",this.getContext().getManuOrgId());
    }
    // select: entryentity.costobject costobject,0 qty,entryentity.allocamt allocamt
    return QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"),
        "cad_mfgfeeallocco",
        "entryentity.costobject AS costobject,0 qty,"
            + "entryentity.allocamt allocamt", filter.toArray(), null);
  }

  /**
   * 获取上期结转、本期结转的结果
   */
  private DataSet getPreAlloc(Set<Long> costobjectIds) {

    //公共过滤条件
    QFilter baseFilter = new QFilter("org", "=", this.getContext().getOrgId());
    // These conditions are shared by both period queries below.
    baseFilter.and("costobject", "in", costobjectIds);
    baseFilter.and("costaccount", "=", this.getContext().getCostAccountId());
    //分摊类型
    QFilter TYPE = new QFilter("entryentity.type", "=",
        "finalResult");
    // Only entries of type finalResult are summed from the calculation results.
    baseFilter.and(TYPE);
    // This source tests for a non-null, positive id directly instead of calling
    // AcaAlgoxEmptyOrZeroUtils.
    if (this.getContext().getManuOrgId() != null && this.getContext().getManuOrgId() > 0) {
      baseFilter.and("costobject.manuorg.id", "=", this.getContext().getManuOrgId());
    }
    // The previous period contributes pdendamount plus endadjamt per entry. For example, 100 +
    // (-10) = 90.
    QFilter preFilter = new QFilter("period", "=",
        PeriodHelper.getPrePeriodId(this.getContext().getPeriodId()));
    preFilter.and(baseFilter);
    preFilter.and(new QFilter("isotherprofitcenter", "=", "0"));

    //上期间金额和
    DataSet preDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"),
        "aca_calcresult",
        "costobject,0 qty,entryentity.pdendamount + entryentity.endadjamt AS allocamt",
        preFilter.toArray(), null);

    //本期间金额和
    QFilter curFilter = new QFilter("period", "=",
        this.getContext().getPeriodId());
    curFilter.and(baseFilter);
    curFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
    // The current period adds only its startadjamt. Continuing the example, 90 from the previous
    // period plus an adjustment of 5 gives 95 toward the total.
    DataSet curDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"),
        "aca_calcresult",
        "costobject,0 qty,entryentity.startadjamt AS allocamt", curFilter.toArray(), null);
    // Both parts carry qty 0, so carryovers affect only the amount total.
    return preDs.union(curDs);
  }
}
