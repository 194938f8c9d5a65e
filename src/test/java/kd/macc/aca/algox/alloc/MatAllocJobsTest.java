/*
 * Runs the material allocation entry points against fixture bills and checks what they store. Each
 * test reloads the data set under a demo context, so no test sees another test's saves. entries
 * flattens bill entries into comparable strings, head reads selected header fields, and the
 * expected lists compare whole bills in billno and entry-sequence order.
 */
package kd.macc.aca.algox.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.DataLoader;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.helper.AllocReportHelper;

/** The five allocation jobs (J5-J9) on the bills of example/data/alloc.json, through their entry points. */
public class MatAllocJobsTest {

    @BeforeEach
    void load() {
        // Clearing before loading drops rows saved by an earlier test, so every test starts from
        // the same fixtures.
        DataLoader.clear();
        RequestContext.setDemo(1L, 1001L);
        DataLoader.load("data");
    }

    /** "costobject process qty amount [subelement subamount]" of the bills' entries, in entry order. */
    static List<String> entries(QFilter filter) {
        // Each line is billno, cost object, process entry id, qty and amount; stripTrailingZeros
        // makes a stored 400.00 print as 400, so the expected strings do not depend on the stored
        // scale.
        List<String> out = new ArrayList<>();
        // Sorting by billno and then seq makes the list order stable enough to compare with a
        // fixed expected list.
        for (Row r : QueryServiceHelper.queryDataSet("test", "aca_matalloc", "billno, entryentity.seq seq, "
                + "entryentity.costobejctentry co, entryentity.processentryid pe, entryentity.qty qty, "
                + "entryentity.amount amt", new QFilter[] {filter}, "billno, seq")) {
            out.add(r.getString("billno") + " " + r.getLong("co") + " " + r.getLong("pe") + " "
                    + r.getBigDecimal("qty").stripTrailingZeros().toPlainString() + " "
                    + r.getBigDecimal("amt").stripTrailingZeros().toPlainString());
        }
        return out;
    }

    static DynamicObject head(long id) {
        return QueryServiceHelper.queryOne("aca_matalloc", "costdriver, processcostdriver, allocstatus, useamount",
                new QFilter[] {new QFilter("id", "=", id)});
    }

    static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    public void allocatesBillsByTheirDriversAndReportsABillWithoutValues() {
        // One call allocates four bills. Worked amounts: 9801 splits 1600 by 50:150 into 400 and
        // 1200, 9802 splits 300 by 40:60 into 120 and 180, and 9803 splits 100 by 90:210 into 30
        // and 70.
        AllocResult result = AcaMatAllocHelper.doAlloc(ids(9801L, 9802L, 9803L, 9804L));
        // planned qty 50:150, completed qty 40:60, formula planned+completed 90:210
        assertEquals(Arrays.asList("MA-2507-001 7001 0 50 400", "MA-2507-001 7002 0 150 1200",
                "MA-2507-002 7001 0 40 120", "MA-2507-002 7002 0 60 180",
                "MA-2507-003 7001 0 9 30", "MA-2507-003 7002 0 21 70"),
                entries(new QFilter("id", "in", ids(9801L, 9802L, 9803L))));
        // An allocated bill's header status is "1" after doAlloc.
        assertEquals("1", head(9801L).getString("allocstatus"));
        // no planned output in cost centre 4002 in July: not allocated, reason in the result and the report
        assertTrue(BusinessDataServiceHelper.loadSingle(9804L, "aca_matalloc").getDynamicObjectCollection("entryentity")
                .isEmpty());
        // The bill that could not be allocated keeps no entries and status "0", while the other
        // bills in the same call are still allocated.
        assertEquals("0", head(9804L).getString("allocstatus"));
        // Reasons are keyed by the bill id as a string, and the message names the bill number.
        assertTrue(result.getReasonMap().get("9804").contains("MA-2507-004"));
        // The whole call produces a single report, flagged as containing an error because of 9804.
        assertEquals(1, result.getReportIds().size());
        assertTrue(result.isReportContainError());
    }

    @Test
    public void importBuildsBillsMatchesTheirStandardAndAllocatesThem() {
        // Worked amounts for the imported bills: 1200 split by 20:60 gives 300 and 900, and 90
        // split by 60:40 gives 54 and 36.
        AcaMatAllocHelper.importAllocData(Arrays.asList(2003L));
        // Imported bills get their ids from the import, so the test finds them by cost account and
        // status "2" instead of by id.
        QFilter allocated = new QFilter("costaccount", "=", 2003L).and("allocstatus", "=", "2");
        // group standard -> completed qty 20:60; material standard -> planned qty 60:40; a collected cost object
        assertEquals(Arrays.asList("MUC-2506-001_1_CA03 7301 0 30 300", "MUC-2506-001_1_CA03 7302 0 90 900",
                "MUC-2506-002_1_CA03 7301 0 18 54", "MUC-2506-002_1_CA03 7302 0 12 36",
                "MUC-2506-002_2_CA03 7302 0 10 580"), entries(allocated));
        // no standard for the repair part: a bill with its actual cost, left unallocated
        DynamicObject noStd = QueryServiceHelper.queryOne("aca_matalloc", "costdriver, allocstatus, useamount",
                new QFilter[] {new QFilter("billno", "=", "MUC-2506-003_1_CA03")});
        // A material without a standard gets driver 0 and status "0", but its actual cost of 50 is
        // still written to useamount.
        assertEquals(0L, noStd.getLong("costdriver"));
        assertEquals("0", noStd.getString("allocstatus"));
        assertEquals(0, noStd.getBigDecimal("useamount").compareTo(new BigDecimal("50")));
    }

    @Test
    public void restandardSetsTheMatchedDriverOnUnallocatedBills() {
        // 9801 already has a driver, so including it checks that bills with a driver are left
        // unchanged.
        AcaMatAllocHelper.setMatAllocStdNull(ids(9805L, 9806L, 9801L));
        assertEquals(1011L, head(9805L).getLong("costdriver")); // material row of cost centre 4001
        assertEquals(1001L, head(9806L).getLong("costdriver")); // material-group row (raw materials)
        assertEquals(1011L, head(9801L).getLong("costdriver")); // had a driver: unchanged
        // Setting the standard does not allocate: the bill's status stays "0".
        assertEquals("0", head(9806L).getString("allocstatus"));
    }

    @Test
    public void processAllocationSplitsEntriesOverTheProcesses() {
        // The report is created before the call and passed in, and the processor appends its check
        // details to it.
        AllocReport report = AllocReportHelper.initReport(1001L, 2002L, 202507L, 2201L, "8", "aca");
        ProcessMatAllocProcessor.doProcessAlloc(ids(9821L, 9822L), "2", report, "aca");
        List<String> lines = entries(new QFilter("id", "in", ids(9821L, 9822L)));
        // 9821's cost object 7102 is split over process entries 7211 and 7212 at 30:10, so its
        // amount of 320 becomes 240 and 80.
        assertEquals(Arrays.asList("MA-2507-021 7102 7211 30 240", "MA-2507-021 7102 7212 10 80",
                "MA-2507-022 7102 7299 5 10"), lines);
        assertEquals(1031L, head(9821L).getLong("processcostdriver"));
        assertEquals("2", head(9821L).getString("allocstatus"));
        // the entry of 9822 names a process that is not in the cost object's structure
        assertEquals("0", head(9822L).getString("allocstatus"));
        // Only 9822 adds a check detail; the test pins its first two elements.
        assertEquals(1, report.getCheckDetails().size());
        assertEquals("6", report.getCheckDetails().get(0)[0]);
        assertEquals(4002L, report.getCheckDetails().get(0)[1]);
    }

    @Test
    public void fillsActualCostIntoEntriesWithSubElementLines() {
        ActCostCalcArgs args = ActCostCalcArgs.fromJSONString("{\"orgId\":1001,\"costaccount\":2001,\"period\":202507}");
        // These scales control the rounding of the amounts checked below: two decimals for
        // amounts, four for prices.
        args.setAmtScale(2);
        args.setPriceScale(4);
        args.setCalbyCostElement(true);
        ActCalcHelper.batchDealMatAlloc(args, Arrays.asList(9811L, 9812L), 1, 1);
        // Worked amounts: 250 is allocated per sub-element, so 200 by 50:100 gives 66.67 and
        // 133.33 and 50 gives 16.67 and 33.33; the entries then sum to 83.34 and 166.66, not 83.33
        // and 166.67. For 9812, 10.00 in thirds gives 3.33 each, and the remaining 0.01 goes to
        // the first entry.
        assertEquals(0, head(9811L).getBigDecimal("useamount").compareTo(new BigDecimal("250")));
        // cost record 250.00 (200 material + 50 overhead) by allocation values 50:100; adjustment 10.00 in thirds
        assertEquals(Arrays.asList("MA-2507-011 7001 0 10 83.34", "MA-2507-011 7002 0 20 166.66",
                "MA-2507-012 7001 0 1 3.34", "MA-2507-012 7002 0 1 3.33", "MA-2507-012 7002 0 1 3.33"),
                entries(new QFilter("id", "in", ids(9811L, 9812L))));
        List<String> subs = new ArrayList<>();
        // Sorting by seq and then sub-element gives the order of the expected list, which follows
        // the worked amounts above.
        for (Row r : QueryServiceHelper.queryDataSet("test", "aca_matalloc", "entryentity.seq seq, "
                + "entryentity.subentryentity.subelement se, entryentity.subentryentity.standardamt amt",
                new QFilter[] {new QFilter("id", "=", 9811L)}, "seq, se")) {
            subs.add(r.getLong("se") + " " + r.getBigDecimal("amt").toPlainString());
        }
        assertEquals(Arrays.asList("6101 66.67", "6103 16.67", "6101 133.33", "6103 33.33"), subs);
    }
}
