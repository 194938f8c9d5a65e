/*
 * Moves the business date of planned output bills back to the start of the period being
 * calculated, so their planned quantities are collected again in this run. doExecute finds the
 * cost objects that have results in the previous period through buildLastCalcResultCostObject.
 * buildPlanCostObject then takes that set and asks getAllPlanBillIds for last period's approved
 * bills whose cost objects are not in it. It narrows those bills by product type and product
 * group, then saves the new bizdate and ismodifybizdate on the bills that remain. Nothing is done
 * for group calculation, or unless the org has exactly one enabled cost account.
 */
package kd.macc.aca.algox.costcalc.action;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.utils.AcaAlgoxCostAccountHelper;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 实际成本计算-计划生产数量的业务日期可自动修改
 */
public class ActUpPlanOutBizdateAction extends AbstractActCalcAction {

    private static final Log logger = LogFactory.getLog(ActUpPlanOutBizdateAction.class);

    /**
     * Algo key passed to every queryDataSet call in this class.
     */
    private static String ALGOKEY = "ActUpPlanOutBizdateAction";

    @Override
    protected void doExecute() {
            logger.info("实际成本计算计划生产数量的业务日期可自动修改：开始!");
            // Group calculation exits before any query or update.
            if (getContext().getInputArgs().isGroupCalc()) {
                return;
            }
            ActCostCalcArgs args = getContext().getInputArgs();
            Long orgId = args.getOrgId();
            // With zero or several enabled cost accounts the block below is skipped, so no bill is
            // changed.
            DynamicObjectCollection costAccounts = AcaAlgoxCostAccountHelper.getEnableCostAccountCollection(orgId);
            // 组织只有一个启用的成本核算体系
            if (costAccounts.size() == 1) {
                // 上一核算周期有结果的成本对象集合
                Set<Long> preCostObjectIds = buildLastCalcResultCostObject(args);
                //更新重新归集的计划生产单成本对象
                buildPlanCostObject(args, preCostObjectIds);
            }
            logger.info("实际成本计算计划生产数量的业务日期可自动修改：结束!");
    }

    public void buildPlanCostObject(ActCostCalcArgs args, Set<Long> preCostObjectIds) {
        Long periodId = args.getPeriodId();
        // The date comes from args.getPeriodId(), the period being calculated, not from the
        // previous period, so changed bills land on this period's first day.
        Date preBeginDate = PeriodHelper.getPeriodBeginDate(periodId);
        Set<Long> allPlanIds = getAllPlanBillIds(args, preCostObjectIds);
        // Empty when there is no previous period, or when every matching bill's cost object
        // already has a previous-period result.
        if(allPlanIds.isEmpty()){
            return;
        }
        QFilter qfPlanId = new QFilter("id", "in", allPlanIds);
        //获取未有上期归集结果的计划生产单
        DataSet allDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_plannedoutputbill", "id,costobject,costobject.productType productType,costobject.productgroup productgroup,costobject.srcbillnumber srcbillnumber", new QFilter[]{qfPlanId}, null);
        // Main products (type 'C') are split into those in a product group (productgroup > 0) and
        // those standing alone (productgroup = 0).
        DataSet mainPGDataSet = allDataSet.filter("productType = 'C'").filter("productgroup > 0");
        DataSet mainDataSet = allDataSet.filter("productType = 'C'").filter("productgroup = 0");
        //主产品所在产品组都未保有上期核算结果的计划生产单成本对象集合
        DataSet unClacDataSet = allDataSet
                .join(mainPGDataSet).on("productgroup", "productgroup").on("srcbillnumber", "srcbillnumber")
                .select(new String[] {"id" }, new String[] {  })
                .finish()
                .union(mainDataSet.select("id"));
        // The join emits a row for each matching main-product row, so the set collapses repeated
        // ids.
        Set<Long> planIds = Sets.newHashSetWithExpectedSize(16);
        for (Row row : unClacDataSet) {
            planIds.add(row.getLong("id"));
        }
        if(!planIds.isEmpty()){
            QFilter qfId = new QFilter("id", "in", planIds);
            // Only id, bizdate and ismodifybizdate are loaded, which keeps the update limited to
            // those two fields.
            DynamicObject[] planOutputBills = BusinessDataServiceHelper.load("cad_plannedoutputbill", "id,bizdate,ismodifybizdate", new QFilter[]{qfId});
            for (DynamicObject bill : planOutputBills) {
                // ismodifybizdate is set with the date, marking the bill as moved by this action.
                bill.set("bizdate", preBeginDate);
                bill.set("ismodifybizdate", Boolean.TRUE);
            }
            // The ids are logged before the save, so they are recorded even if the update fails.
            LogUtils.logInfoIdColl(args.getCalcReportId(), logger, ResManager.loadKDString("计划生产数量归集自动修改记账日期集合","ActUpPlanOutBizdateAction_0","macc-aca-algox", new Object[0]), planIds);
            SaveServiceHelper.update(planOutputBills);
        }
    }

    // 上一周期中成本对象没有上期核算结果的计划生产单集合
    private Set<Long> getAllPlanBillIds(ActCostCalcArgs args, Set<Long> preCostObjectIds) {
        Long prePeriod = args.getPrePeriodId();
        // Without a previous period there is nothing to compare against, so no bill is chosen.
        if(CadEmptyUtils.isEmpty(prePeriod)){
            return Sets.newHashSetWithExpectedSize(8);
        }
        // Begin and end dates are both inclusive, taking bills with a bizdate anywhere in the
        // previous period.
        Map<String, Date> dateMap = PeriodHelper.getPeriodBeginDateAndEndDate(PeriodHelper.getPeriod(prePeriod));
        QFilter qfStartDate = new QFilter("bizdate", ">=", dateMap.get("begindate"));
        QFilter qfEndDate = new QFilter("bizdate", "<=", dateMap.get("enddate"));
        // Only bills with status 'C' and a non-zero quantity count.
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
        qfBillStatus.and(new QFilter("qty", "!=", 0));
        QFilter accountorg = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_plannedoutputbill");
        // A manufacturing org narrows the query only when it is set and positive; otherwise all
        // manuorgs of the accounting scope are read.
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            accountorg.and(new QFilter("manuorg", "=", args.getManuOrgId()));
        }
        // Only cost objects of business type 'RO' are included.
        QFilter qfBiztype = new QFilter("costobject.biztype", "=", "RO");
        DataSet allDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cad_plannedoutputbill", "id,costobject", new QFilter[]{accountorg, qfStartDate, qfEndDate, qfBillStatus, qfBiztype}, null);
        Set<Long> planIds = Sets.newHashSetWithExpectedSize(1024);
        Iterator<Row> iterator = allDataSet.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            Long costObjectId = row.getLong("costobject");
            // Example: if last period has results for cost objects {10, 11}, a bill on cost object
            // 12 is kept and one on 10 is dropped.
            if(!preCostObjectIds.contains(costObjectId)){
                planIds.add(row.getLong("id"));
            }
        }
        return planIds;
    }

    public Set<Long> buildLastCalcResultCostObject(ActCostCalcArgs args) {
        // Selects last period's calculation results for the same org and cost account; with a
        // manufacturing org it also matches the cost object's manuorg.
        QFilter preFilter = new QFilter("period", "=", args.getPrePeriodId());
        preFilter.and("org", "=", args.getOrgId());
        preFilter.and("costaccount", "=", args.getCostAccountId());
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            preFilter.and("costobject.manuorg.id", "=", args.getManuOrgId());
        }
        // Rows flagged as belonging to another profit center are left out.
        preFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY, "aca_calcresult", "costobject",
                preFilter.toArray(), null);
        return getCostObjectIds(ds);
    }

    private static Set<Long> getCostObjectIds(DataSet costObjectDataSet) {
        // Several result rows can share a cost object; the set keeps each id once.
        Set<Long> costObjectFilterIds = new HashSet<>(16);
        for (Row row : costObjectDataSet) {
            costObjectFilterIds.add(row.getLong("costobject"));
        }
        return costObjectFilterIds;
    }

}
