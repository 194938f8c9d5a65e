/*
 * Flags cost objects whose total input for the period is zero, including cost objects with no
 * input rows at all. doCheck collects cost objects from completion bills with status C booked in
 * the period and maps them to their main cost objects. It then gathers material allocation
 * quantities, manufacturing fee allocation amounts and calculation result carryovers as
 * costobject, qty, allocamt rows. An in-memory dataset of every main cost object id is left-joined
 * to those rows and summed per id. Rows where both sums test empty get a detail entry with their
 * cost center, and any entry fails the check with a count.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.CostObjectHelper;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostObjectAllFeeEqlZeroCheckAction extends AbstractSingleCalcCheckAction {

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
    // Only the costobject column is read, so ids that repeat across bill entries collapse in the
    // set below.
    DataSet completionCollection = QueryServiceHelper.queryDataSet(
        this.getAlgoKey("doCheck"),
        "cad_factnedoutputbill",
        "id,entryentity.costobject costobject,entryentity.costobject.billno costobjectbillno,entryentity.costobject.name costobjectname,entryentity.costobject.costcenter costcenter",
        new QFilter[]{qfOrg, qfStartDate, qfEndDate, qfBillStatus, qfManuOrg}, null);
    Set<Long> costObjectIds = Sets.newHashSet();
    for (Row row : completionCollection) {
      costObjectIds.add(row.getLong("costobject"));
    }
    // The map keys become the ids checked, and each value packs "billno/name@costcenter" for
    // splitting later.
    DataSet mainCostObjectDs = CostObjectHelper.getMainCostObject(costObjectIds,
        context.getOrgId(), context.getCostAccountId(), context.isExtMarkup(), context.getGroupAccountType());
    for (Row row : mainCostObjectDs) {
      costObjectInfoMap.put(row.getLong("id"),
          row.getString("billno") + "/" + row.getString("name") + "@" + row.getString("costcenter"));
    }
    // An empty map ends the check before any query, leaving the context untouched.
    if (AcaAlgoxEmptyOrZeroUtils.isEmpty(costObjectInfoMap)) {
      return;
    }
    // The join's left side is built from the same keys that feed the input queries, so it holds
    // exactly the ids being checked.
    DataSet costObjectDataSet = getCostObjectDataSet(costObjectInfoMap.keySet());
    String detailDesc = ResManager.loadKDString(
        "成本核算对象“%1$s”总投入费用等于0，本期完工成本可能存在异常。",
        "CostObjectAllFeeEqlZeroCheckAction_6",
        "macc-aca-algox");
    // 符合总分摊量、总分摊金额都为 0 的条件
    Set<Long> costObjectForFeeLessZero = new HashSet<>(200);
    // 材料生产投入
    DataSet matDs = getMatAlloc(costObjectInfoMap.keySet());
    // 制造费用
    DataSet mfgDs = getMfgAlloc(costObjectInfoMap.keySet());
    // 上期结转、本期结转
    DataSet preDs = getPreAlloc(costObjectInfoMap.keySet());
    // The union matches columns by position, so each source selects costobject, qty and allocamt
    // in that order, with a literal 0 for the column it lacks.
    DataSet resultDataSet = matDs.union(mfgDs).union(preDs);
    // 左连接，没有任何投入的成本核算对象也参与校验
    resultDataSet = costObjectDataSet.join(resultDataSet, JoinType.LEFT).on(
        "costobject", "costobject")
        .select(costObjectDataSet.getRowMeta().getFieldNames(),
            new String[]{"qty", "allocamt"}).finish();
    // The join yields one row per matching input row, keeping costobject from the left and qty and
    // allocamt from the right; an id with no inputs still gets one row, without right-side values.
    // Grouping then gives one row per id. For example, material qty 0, manufacturing 50 and
    // carryover -50 sum to 0 and 0 and are flagged, while material qty 3 alone is not.
    resultDataSet = resultDataSet.groupBy(new String[]{"costobject"}).sum("qty").sum("allocamt").finish();
    if (!resultDataSet.isEmpty()) {
      while (resultDataSet.hasNext()) {
        Row row = resultDataSet.next();
        Long costobjectId = row.getLong("costobject");
        // Both sums must pass CadEmptyUtils.isEmpty, so a nonzero quantity or a nonzero amount on
        // its own clears the cost object.
        if (CadEmptyUtils.isEmpty(row.getBigDecimal("qty")) &&
            CadEmptyUtils.isEmpty(row.getBigDecimal("allocamt"))) {
          String costobject = costObjectInfoMap.get(costobjectId);
          // An id absent from the map adds no entry.
          if (costobject != null) {
            // Splitting at "@" and then "/" yields the bill number and name, plus the cost center
            // id, which must parse as a long.
            String[] coStr = costobject.split("@");
            String[] split = coStr[0].split("/");
            String costcenter = coStr[1];
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(Long.parseLong(costcenter));
            // 成本核算对象“XXXXXX”总投入费用等于0，本期完工成本可能存在异常。
            info.setCheckDetailResult(String.format(
                detailDesc, split[0], split[1]));
            this.getSingleCheckContext().getCheckDetailResult().add(info);
            costObjectForFeeLessZero.add(costobjectId);
          }
        }
      }
    }
    // The count is the number of distinct flagged cost objects.
    String checkDesc = String.format(
        ResManager.loadKDString(
            "%s个成本核算对象的总投入费用等于0。",
            "CostObjectAllFeeEqlZeroCheckAction_3",
            "macc-aca-algox"),
        costObjectForFeeLessZero.size());
    // The check is set to fail, with the summary, only when detail entries exist.
    if (CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
      return;
    }
    this.getSingleCheckContext().setPass(false);
    this.getSingleCheckContext().setCheckResult(checkDesc);
  }

  /**
   * Reads quantities from material allocation bills with allocstatus 2 for this org, cost account
   * and period. Amount is fixed at 0, and the bill's manuorg is filtered only when set.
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
    if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(this.getContext().getManuOrgId())) {
      filter.and("manuorg","=",this.getContext().getManuOrgId());
    }
    // select: entryentity.costobejctentry costobject,entryentity.qty qty,0 allocamt
    return QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"),
        "sca_matalloc",
        "entryentity.costobejctentry as costobject,entryentity.qty qty,0 allocamt", filter.toArray(), null);
  }

  /**
   * Reads amounts from manufacturing fee allocations with allocstatus 2 for the period. Qty is
   * fixed at 0, and the manufacturing org is matched through the cost object.
   */
  private DataSet getMfgAlloc(Set<Long> costobjectIds) {
    // 制造费用
    QFilter filter = new QFilter("org", "=", this.getContext().getOrgId());
    filter.and("allocstatus", "=", "2");
    filter.and("entryentity.costobject", "in", costobjectIds);
    filter.and("costaccount", "=", this.getContext().getCostAccountId());
    filter.and("period", "=", this.getContext().getPeriodId());
    if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(this.getContext().getManuOrgId())) {
      filter.and("entryentity.costobject.manuorg","=",this.getContext().getManuOrgId());
    }
    // select: entryentity.costobject costobject,0 qty,entryentity.allocamt allocamt
    return QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"),
        "cad_mfgfeeallocco",
        "entryentity.costobject AS costobject,0 qty," +
            "entryentity.allocamt allocamt", filter.toArray(), null);
  }

  /**
   * Sums calculation-result entries of type finalResult: the previous period's pdendamount plus
   * endadjamt, and the current period's startadjamt. For example, 100 + (-10) + 5 gives 95.
   */
  private DataSet getPreAlloc(Set<Long> costobjectIds) {

    //公共过滤条件
    QFilter baseFilter = new QFilter("org", "=", this.getContext().getOrgId());
    baseFilter.and("costobject", "in", costobjectIds);
    baseFilter.and("costaccount", "=", this.getContext().getCostAccountId());
    //分摊类型
    QFilter TYPE = new QFilter("entryentity.type", "=",
        "finalResult");
    baseFilter.and(TYPE);
    if (this.getContext().getManuOrgId() != null && this.getContext().getManuOrgId() > 0) {
      baseFilter.and("costobject.manuorg.id", "=", this.getContext().getManuOrgId());
    }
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
    DataSet curDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"),
        "aca_calcresult",
        "costobject,0 qty,entryentity.startadjamt AS allocamt",
        curFilter.toArray(), null);
    return preDs.union(curDs);
  }

  /**
   * Wraps each id in a one-element row to match the single LongType column. A set of three ids
   * gives a three-row dataset.
   */
  private DataSet getCostObjectDataSet(Set<Long> costObjects) {
    List<Object[]> objectList = new ArrayList<>(10);
    for (Long costObject : costObjects) {
      Object[] object = new Object[1];
      object[0] = costObject;
      objectList.add(object);
    }
    return Algo.create("macc-cad-rpt").createDataSet(objectList.iterator(), getProAndInvOrgRowMeta());
  }

  /**
   * Declares one LongType field named costobject, so the join key and the selected left-side field
   * names line up with the input rows.
   */
  private RowMeta getProAndInvOrgRowMeta() {
    List<Field> field = new ArrayList<>(10);
    field.add(new Field("costobject", DataType.LongType));
    return new RowMeta(field.toArray(new Field[0]));
  }
}
