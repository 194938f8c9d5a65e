/*
 * Runs the single check item 1102 on the demo data, confirms that it reports the cost object that
 * has manufacturing fees but no planned output, and then confirms that the item passes once that
 * fee allocation is deleted. The first run reads the entry's result, its description and the
 * detail text stored in `aca_calcreportdetail`. The second run happens after the delete on the
 * same loaded data.
 */
package kd.macc.aca.algox.costcalc.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.stub.DataLoader;
import kd.macc.aca.algox.costcalc.ActCostCalcEngine;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;

/** J4: a check item that finds its fault in the demo data and passes once the fault is gone. */
public class CostObjNoInButFeeActionTest {

    /**
     * Runs only item 1102, so the report has one entry and index 0 is that item's entry.
     */
    static DynamicObject runItem() {
        ActCostCalcArgs args = ActCostCalcArgs.fromJSONString("{\"orgId\":1001,\"costaccount\":2001,\"period\":202506}");
        args.getCheckItemList().add(1102L);
        Long checkResultId = new ActCostCalcEngine().actPeriodEndCalcCheck(args).getCheckResultId();
        return BusinessDataServiceHelper.loadSingle(checkResultId, "aca_calcreport")
                .getDynamicObjectCollection("entryentity").get(0);
    }

    @Test
    void feesWithoutInputQuantityFailUntilTheFeeIsGone() {
        // The reload happens inside the test because the test deletes demo data.
        DataLoader.clear();
        RequestContext.setDemo(1L, 1001L);
        DataLoader.load("data");
        // cost object CO-2506-103 gets manufacturing fees (cad_mfgfeeallocco 8505) but has no planned output
        DynamicObject entry = runItem();
        assertEquals("2", entry.getString("result"));
        // The description begins with the count of cost objects found, here one.
        assertTrue(entry.getString("checkdesc").startsWith("1个"));
        // The detail text is stored apart from the report entry and is looked up by the entry's
        // id.
        String detail = QueryServiceHelper.queryOne("aca_calcreportdetail", "entryentity.checkdetail detail",
                new QFilter[] {new QFilter("id", "=", entry.getLong("id"))}).getString("detail");
        assertTrue(detail.contains("CO-2506-103"), detail);

        // Deleting the one fee allocation removes the fault, so rerunning the same item on the
        // same data returns "1".
        DeleteServiceHelper.delete("cad_mfgfeeallocco", new QFilter[] {new QFilter("id", "=", 8505L)});
        assertEquals("1", runItem().getString("result"));
    }
}
