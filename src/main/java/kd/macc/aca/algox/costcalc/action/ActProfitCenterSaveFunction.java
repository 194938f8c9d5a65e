/*
 * Group reduce function that turns each group of summed fee rows for one cost center, cost object
 * and profit center into a single aca_calcresult bill and saves it at once. Header values come
 * from the copied args Vo and the group's first row. Each row becomes a detail entry, and a
 * closing finalResult entry holds their total. Nothing is written to the collector.
 */
package kd.macc.aca.algox.costcalc.action;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.utils.BigDecimalUtil;

/**
 * 对方利润中心计算结果单-保存
 */
public class ActProfitCenterSaveFunction extends GroupReduceFunction {

  private ActCostCalcArgsVo args;

  public ActProfitCenterSaveFunction(ActCostCalcArgsVo args) {
    this.args = args;
  }

  @Override
  public void reduce(Iterable<RowX> iterable, Collector collector) {
    List<RowX> rowList = Lists.newArrayList();
    for (RowX row : iterable) {
      rowList.add(row);
    }
    if (rowList.isEmpty()){
      return;
    }
    // All rows in a group share these key values, so the first row supplies them.
    Long costCenterId = rowList.get(0).getLong(this.getSourceRowMeta().getFieldIndex("costcenterId"));
    Long costobjectId = rowList.get(0).getLong(this.getSourceRowMeta().getFieldIndex("costobjectId"));
    Long profitcenterId = rowList.get(0).getLong(this.getSourceRowMeta().getFieldIndex("profitcenterId"));

    DynamicObject bill = createCalcResultBill(costCenterId, costobjectId);
    bill.set("profitcenter_id", profitcenterId);//利润中心
    bill.set("isotherprofitcenter","1");
    DynamicObjectCollection entryEntity=bill.getDynamicObjectCollection("entryentity");
    // Detail entries get sequence numbers 0 to n-1 and the summary gets n; three rows give details
    // 0, 1, 2 and summary 3.
    int seq=0;
    BigDecimal totalAmount = BigDecimal.ZERO;
    for (RowX row : rowList){
      Long elementId = row.getLong(sourceRowMeta.getFieldIndex("elementId"));
      Long subElementId = row.getLong(sourceRowMeta.getFieldIndex("subElementId"));
      // A null amount counts as zero, so amounts 10, null and 5 give a total of 15.
      BigDecimal amount = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("amount")));
      totalAmount = totalAmount.add(amount);
      DynamicObject entry=entryEntity.addNew();
      entry.set("seq",seq++);
      entry.set("type", "detail");
      entry.set("feetype","mfgFee");
      entry.set("relacostobject",costobjectId);//相关成本对象
      entry.set("material",row.getLong(sourceRowMeta.getFieldIndex("material")));
      entry.set("relaproducttype","C");//相关产品类型
      entry.set("outsourcetype","A");//委外类型
      // The row's outsourcing type replaces the "A" set on the line above.
      entry.set("outsourcetype",row.get(sourceRowMeta.getFieldIndex("outsourcetype")));//委外类型
      entry.set("element",elementId);
      entry.set("subelement",subElementId);
      // The same amount goes into both the current-period and the completed-product columns.
      entry.set("pdcurramount",amount);// 期末当前期间金额
      entry.set("currcomamount",amount);// 当期完工产品金额
    }
    // The summary entry carries only the cost object, product type and total; it has no element or
    // material.
    DynamicObject sumEntry=entryEntity.addNew();
    sumEntry.set("seq",seq++);
    sumEntry.set("type", "finalResult");
    sumEntry.set("relacostobject",costobjectId);//相关成本对象
    sumEntry.set("relaproducttype","C");//相关产品类型
    sumEntry.set("pdcurramount",totalAmount);// 期末当前期间费用
    sumEntry.set("currcomamount",totalAmount);// 当期完工产品金额
    // Each group's bill is saved in its own call, inside this reduce.
    SaveServiceHelper.save(new DynamicObject[] {bill});
  }

  /**
   * Builds the bill header with a generated bill number and the args' org, account, currency,
   * period and calc report. The bill ends in status "C", with the current user and time as
   * creator, modifier and auditor.
   */
  private DynamicObject createCalcResultBill(Long costCenterId,Long mainCostObjectId){
    DynamicObject calcResult = BusinessDataServiceHelper.newDynamicObject("aca_calcresult");
    calcResult.set("calcreport", this.args.getCalcReportId());// 成本计算报告
    calcResult.set("billno", ID.genStringId());// 单据编号
    calcResult.set("billstatus", "A");
    calcResult.set("org", this.args.getOrgId());
    calcResult.set("costaccount", this.args.getCostAccountId());
    calcResult.set("currency", this.args.getCurrencyId());// 币别
    calcResult.set("bizdate", TimeServiceHelper.now());
    calcResult.set("period", this.args.getPeriodId());//期间
    calcResult.set("costcenter", costCenterId);//成本中心
    calcResult.set("costobject", mainCostObjectId);//计算成本对象

    // One timestamp is shared by create, audit and modify; bizdate used an earlier call to now().
    Date date = TimeServiceHelper.now();
    Long userId = RequestContext.get().getCurrUserId();

    //数据直接到审核状态
    calcResult.set("billstatus", "C");
    calcResult.set("createtime", date);
    calcResult.set("auditdate", date);
    calcResult.set("modifytime", date);
    calcResult.set("creator_id", userId);
    calcResult.set("modifier_id", userId);
    calcResult.set("auditor_id", userId);
    return calcResult;
  }

  @Override
  public RowMeta getResultRowMeta() {
    return this.sourceRowMeta;
  }


}
