/*
 * Turns on the profit centre parameter and adds an order and a planned output bill of cost account
 * 0, then runs check item 1109 for account 2001 twice. While the bill belongs to org 1002, the
 * first report entry's result is "1"; once the bill is moved to org 1001, it is "2". This mirrors
 * the filter in getPlanOutputBillsMap, where cost account 0 counts only within the account's own
 * calc org.
 */
package kd.macc.aca.algox.costcalc.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataLoader;
import kd.macc.aca.algox.costcalc.ActCostCalcEngine;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;

/** J4: the profit centre check reads the planned output of the cost account's own org only. */
public class PlannedOutPutProfitCenterCheckActionTest {

    @Test
    void plannedOutputOfAnotherOrgIsNotChecked() {
        DataLoader.clear();
        RequestContext.setDemo(1L, 1001L);
        DataLoader.load("data");
        DynamicObject param = BusinessDataServiceHelper.loadSingle(2501L, "cad_sysparam");
        param.set("profitcenter", true);
        // another org's planned output of cost account 0, for a cost object of order MO-2507-201 that has
        // no profit centre
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("billno", "MO-2507-201");
        // The order gets one entry, with id 80202, and no profit centre.
        order.getDynamicObjectCollection("treeentryentity").addNew().set("id", 80202L);
        DynamicObject foreignPlan = BusinessDataServiceHelper.newDynamicObject("cad_plannedoutputbill");
        foreignPlan.set("billno", "PO-2506-901");
        foreignPlan.set("accountorg", 1002L);
        foreignPlan.set("costaccount", 0L);
        foreignPlan.set("costobject", 7102L);
        // The bizdate is copied from stored plan bill 8402 so that only the org decides whether
        // the new bill is checked.
        foreignPlan.set("bizdate", BusinessDataServiceHelper.loadSingle(8402L, "cad_plannedoutputbill").get("bizdate"));
        foreignPlan.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {param, order, foreignPlan});

        assertEquals("1", checkResult());
        // the same bill in the cost account's own org is checked
        foreignPlan.set("accountorg", 1001L);
        SaveServiceHelper.save(new DynamicObject[] {foreignPlan});
        assertEquals("2", checkResult());
    }

    static String checkResult() {
        ActCostCalcArgs args = ActCostCalcArgs.fromJSONString("{\"orgId\":1001,\"costaccount\":2001,\"period\":202506}");
        // Only check item 1109 is added to the arguments' check list.
        args.getCheckItemList().add(1109L);
        Long checkResultId = new ActCostCalcEngine().actPeriodEndCalcCheck(args).getCheckResultId();
        return BusinessDataServiceHelper.loadSingle(checkResultId, "aca_calcreport")
                .getDynamicObjectCollection("entryentity").get(0).getString("result");
    }
}
