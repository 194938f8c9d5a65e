/*
 * Validates and completes the real-time args in place. The cost account is required. The org
 * defaults to the account's calculation org and must match it. Then the period, window dates,
 * currency, scales and cost type are filled in, and any unset switches get defaults. The resolved
 * org, period and currency are finally written to the calculation log, which was saved before they
 * were known.
 */
package kd.macc.aca.algox.realtime.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.costcalc.action.AbstractActCalcAction;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.utils.AcaAlgoxCostAccountHelper;
import kd.macc.aca.algox.utils.AcaAlgoxCurrencyHelper;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.PeriodHelper;

/**
 * Real-time counterpart of ActInitializeAction: checks the cost account and org, resolves the
 * period (given, else the account's current period) and its previous period, the window dates the
 * caller left empty (period begin and end), the currency with its scales and the cost type. The
 * switches that the collection reads and no caller of the tree sets default to: recalculation off,
 * calc type "R" (cost objects of audited completion bills), manufacturing fee by completion "F".
 */
public class RealTimeInitializeAction extends AbstractActCalcAction {

    @Override
    protected void doExecute() {
        RealTimeCostCalcArgs args = getContext().getRealTimeInputArgs();
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(args.getCostAccountId())) {
            throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入成本账簿参数值。",
                    "ActInitializeAction_0", "macc-aca-algox"));
        }
        DynamicObject costAccount = AcaAlgoxCostAccountHelper.getCostAccount(args.getCostAccountId());
        // A missing account gives 0 instead of null, the same value an unset calc org reads as.
        // The org checks below then see no calc org.
        Long calOrgId = costAccount == null ? 0L : costAccount.getLong("calorg.id");
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(args.getOrgId())) {
            if (AcaAlgoxEmptyOrZeroUtils.isEmpty(calOrgId)) {
                throw new IllegalArgumentException(ResManager.loadKDString("执行成本计算时，请传入核算组织参数值。",
                        "ActInitializeAction_1", "macc-aca-algox"));
            }
            args.setOrgId(calOrgId);
        } else if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(calOrgId) && !calOrgId.equals(args.getOrgId())) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                    "执行成本计算时，传入的核算组织参数值%1$s，和账簿的核算组织%2$s不一致。", "ActInitializeAction_3", "macc-aca-algox"),
                    args.getOrgId(), calOrgId));
        }
        // The period must be resolved after the org is settled, because the current-period lookup
        // filters by org.
        initPeriod(args);
        initCurrency(args, costAccount);
        if (costAccount != null) {
            // The cost type id is the master id of the account's cost type. An empty id is still
            // stored but is not added to the cost type set.
            Long costTypeId = costAccount.getLong("costtype.masterid");
            args.setCostTypeId(costTypeId);
            if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(costTypeId)) {
                args.getCostTypeSet().add(costTypeId);
            }
        }
        // Only unset switches get defaults, so a caller's explicit value is kept, including FALSE
        // or a different calc type.
        if (args.getReCalc() == null) {
            args.setReCalc(Boolean.FALSE);
        }
        if (args.getCalcType() == null) {
            args.setCalcType("R");
        }
        if (args.getMfgCostCalcType() == null) {
            args.setMfgCostCalcType("F");
        }
        if (args.getManuOrgId() == null) {
            args.setManuOrgId(0L);
        }
        // This runs last so the log gets the final org, period and currency.
        updateCalcLog(args);
    }

    private void initPeriod(RealTimeCostCalcArgs args) {
        // The current period from the org's system control is used only when no period was given.
        // If the lookup finds nothing or returns 0, the period stays empty and the check below
        // throws.
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(args.getPeriodId())) {
            QFilter qfOrg = new QFilter("org", "=", args.getOrgId());
            QFilter qfCostAccount = new QFilter("entry.costaccount", "=", args.getCostAccountId());
            DynamicObject sysCtrl = QueryServiceHelper.queryOne("cal_sysctrlentity",
                    "id,entry.currentperiod currentperiod", new QFilter[]{qfOrg, qfCostAccount});
            if (sysCtrl != null && sysCtrl.getLong("currentperiod") != 0L) {
                args.setPeriodId(sysCtrl.getLong("currentperiod"));
            }
        }
        DynamicObject period = PeriodHelper.getPeriod(args.getPeriodId());
        if (period == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("未找到成本账簿的当前期间。",
                    "RealTimeInitializeAction_0", "macc-aca-algox"));
        }
        // Dates the caller set take priority, and only missing ones take the period bounds. For
        // example, a caller end date inside the period keeps the window from period begin to that
        // date.
        if (args.getStartDate() == null) {
            args.setStartDate(period.getDate("begindate"));
        }
        if (args.getEndDate() == null) {
            args.setEndDate(period.getDate("enddate"));
        }
        args.setPrePeriodId(PeriodHelper.getPrePeriodId(args.getPeriodId()));
    }

    /** A given currency wins, else the calculation policy's one; scales come from the currency. */
    private void initCurrency(RealTimeCostCalcArgs args, DynamicObject costAccount) {
        // The calculation policy's currency is looked up only when no currency was given and the
        // account exists.
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(args.getCurrencyId()) && costAccount != null) {
            Long calpolicy = costAccount.getLong("calpolicy.id");
            if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(calpolicy)) {
                DynamicObject policy = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
                        new QFilter[]{new QFilter("id", "=", calpolicy)});
                if (policy != null) {
                    args.setCurrencyId(policy.getLong("currency"));
                }
            }
        }
        DynamicObject currency = AcaAlgoxCurrencyHelper.getCurrency(args.getCurrencyId());
        // If no currency record is found, the scales keep whatever values the args already held.
        if (currency != null) {
            args.setAmtScale(currency.getInt("amtprecision"));
            args.setPriceScale(currency.getInt("priceprecision"));
        }
    }

    /** The log was created before the period and currency were known. */
    private void updateCalcLog(RealTimeCostCalcArgs args) {
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(args.getCalcLogId())) {
            return;
        }
        // If the log id has no stored record, the update is skipped.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(args.getCalcLogId(), "aca_calcreportdetail");
        if (log != null) {
            log.set("org", args.getOrgId());
            log.set("period", args.getPeriodId());
            log.set("currency", args.getCurrencyId());
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }
}
