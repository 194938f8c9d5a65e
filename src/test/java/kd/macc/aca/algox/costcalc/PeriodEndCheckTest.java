/*
 * Runs the period-end calculation check of cost account 2001 in period 202506 on freshly loaded
 * demo data and asserts both the per-item results and the overall status. Each test reloads the
 * data first, builds the arguments with `check`, and reads the stored check report back through
 * `entryResults` or the report's `type` field. The status test edits a check task and saves it, so
 * the reload before every test keeps that change out of the other test.
 */
package kd.macc.aca.algox.costcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataLoader;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActCostCalcResult;

/** J2: the period-end check on the demo data and its status rule. */
public class PeriodEndCheckTest {

    @BeforeEach
    void load() {
        // Clearing before loading is needed because `statusRuleFailOverRemindOverPass` saves a
        // changed `cad_checktask`; without the clear the next test would start from that edited
        // row.
        DataLoader.clear();
        RequestContext.setDemo(1L, 1001L);
        DataLoader.load("data");
    }

    /** Runs the check of cost account 2001, limited to the given check items (none: all configured ones). */
    static ActCostCalcResult check(Long... checkItems) {
        ActCostCalcArgs args = ActCostCalcArgs.fromJSONString("{\"orgId\":1001,\"costaccount\":2001,\"period\":202506}");
        // The given item ids are appended to the list the parsed arguments already hold, so
        // `check()` with no ids leaves the list as the JSON produced it.
        args.getCheckItemList().addAll(Arrays.asList(checkItems));
        return new ActCostCalcEngine().actPeriodEndCalcCheck(args);
    }

    /**
     * Loads the stored `aca_calcreport` by id and returns each entry's `result` code in entry
     * order; the assertions compare whole ordered lists, so the order of the entries is part of
     * what is checked.
     */
    static List<String> entryResults(Long checkResultId) {
        List<String> results = new ArrayList<>();
        for (DynamicObject e : BusinessDataServiceHelper.loadSingle(checkResultId, "aca_calcreport")
                .getDynamicObjectCollection("entryentity")) {
            results.add(e.getString("result"));
        }
        return results;
    }

    @Test
    void demoDataCheckFailsOnTheNestedIssue() {
        ActCostCalcResult result = check();
        // all ten items run; the cost object with fees only (a reminder) and the nested issue do not pass
        assertEquals(Arrays.asList("1", "2", "1", "1", "1", "1", "1", "2", "1", "1"),
                entryResults(result.getCheckResultId()));
        // The engine's calculation status and the stored report's `type` are asserted to be the
        // same code, "3" here, so both must be written from the same rule.
        assertEquals("3", result.getCalcStatus());
        assertEquals("3", BusinessDataServiceHelper.loadSingle(result.getCheckResultId(), "aca_calcreport")
                .getString("type"));
    }

    @Test
    void statusRuleFailOverRemindOverPass() {
        ActCostCalcResult remindOnly = check(1102L);
        // Item 1102 alone finds its fault at its configured level, and the result is "5" rather
        // than the "3" seen when all items run.
        assertEquals("5", remindOnly.getCalcStatus());
        assertEquals("5", BusinessDataServiceHelper.loadSingle(remindOnly.getCheckResultId(), "aca_calcreport")
                .getString("type"));
        // Items 1101 and 1103 find nothing, so the status is "4".
        assertEquals("4", check(1101L, 1103L).getCalcStatus());
        // the same fault at level "2" fails the check
        DynamicObject task = BusinessDataServiceHelper.loadSingle(1201L, "cad_checktask");
        // Only the row at index 1 of task 1201 is changed, and the next check of 1102 is expected
        // to turn from "5" to "3"; this assumes that this row carries the level used by item 1102.
        task.getDynamicObjectCollection("entryentity").get(1).set("level", "2");
        SaveServiceHelper.save(new DynamicObject[] {task});
        assertEquals("3", check(1102L).getCalcStatus());
    }
}
