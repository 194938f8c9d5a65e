/*
 * Makes sure an aca_calcreportdetail record exists for the run, then shares its id. A missing id
 * is generated. A new record gets the org, account, period, currency, a fixed description and the
 * current time. The id goes to the input args, where later actions read it, and to the real-time
 * result returned to the caller.
 */
package kd.macc.aca.algox.realtime.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.costcalc.action.AbstractActCalcAction;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;

/**
 * First real-time action: creates the calculation log of the run, a calculation error detail
 * (aca_calcreportdetail) whose lines receive the run's errors (ActCalcFunctionHelper
 * .insertCalcErrorInfo with the log id), and puts its id into the args. A log id given by the
 * caller is reused.
 */
public class CreateRealTimeCalcLogAction extends AbstractActCalcAction {

    @Override
    protected void doExecute() {
        RealTimeCostCalcArgs args = getContext().getRealTimeInputArgs();
        Long calcLogId = args.getCalcLogId();
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(calcLogId)) {
            calcLogId = DBServiceHelper.genGlobalLongId();
        }
        // If a record already exists for the id, its header is left untouched, so rerunning with
        // the same id does not overwrite it.
        if (!QueryServiceHelper.exists("aca_calcreportdetail", calcLogId)) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("aca_calcreportdetail");
            log.set("id", calcLogId);
            // Org, period and currency may still be empty here. RealTimeInitializeAction writes
            // them back into this record once they are resolved.
            log.set("org", args.getOrgId());
            log.set("costaccount", args.getCostAccountId());
            log.set("period", args.getPeriodId());
            log.set("currency", args.getCurrencyId());
            log.set("checkitemdesc", ResManager.loadKDString("实时成本计算", "CreateRealTimeCalcLogAction_0", "macc-aca-algox"));
            log.set("calcdate", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
        args.setCalcLogId(calcLogId);
        getResultManager().getRealTimeResult().setCalcLogId(calcLogId);
    }
}
