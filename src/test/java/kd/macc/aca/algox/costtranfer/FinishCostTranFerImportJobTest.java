/*
 * Tests the import of completed costs into completion cost transfer bills
 * (`aca_finishcosttranfer`) after the period-end calculation. `calculated` reloads the demo data
 * and runs the calculation, `importPeriod` calls the import and checks its failure flag, and
 * `sums` or `billSums` add the bill amounts per source bill so they can be compared with the
 * calculation results. The same helpers are imported statically by the rules test. The tests cover
 * replacing bills that have no voucher, refusing an import while the import mutex is held, and
 * counting a completion only once when two output bills point at it.
 */
package kd.macc.aca.algox.costtranfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataLoader;
import kd.macc.aca.algox.costcalc.ActCostCalcEngine;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.enums.AcaMutexEnum;
import kd.macc.aca.algox.utils.AcaMutexHelper;
import org.junit.jupiter.api.Test;

/** The completion cost transfer import on the demo data, after the period-end calculation of cost account 2001. */
public class FinishCostTranFerImportJobTest {

    /**
     * The organisation, cost account and period shared by every helper and filter here.
     */
    static final Long ORG = 1001L;
    static final Long CA = 2001L;
    static final Long PERIOD = 202506L;

    /** Demo data loaded and the period-end calculation of cost account 2001 run. */
    static void calculated() {
        DataLoader.clear();
        RequestContext.setDemo(1L, ORG);
        DataLoader.load("data");
        // `allinvmatcalout` is false and `manuOrgId` is the same organisation; every import test
        // depends on the results this calculation writes.
        new ActCostCalcEngine().actPeriodEndCalc(ActCostCalcArgs.fromJSONString("{\"orgId\":1001,\"costaccount\":2001,"
                + "\"period\":202506,\"manuOrgId\":1001,\"allinvmatcalout\":false}"));
    }

    static String importPeriod(boolean expectFailed) {
        StringBuilder infoMsg = new StringBuilder();
        // The import returns true when it failed, and the assertion compares that flag with what
        // the caller expects; the message text collected in `infoMsg` is returned so callers can
        // check it.
        assertEquals(expectFailed, FinishCostTranFerImportHelper.finishCostTranFerImport(ORG, CA, PERIOD, infoMsg));
        return infoMsg.toString();
    }

    /** Sum of the given amount per source bill, as plain text. */
    static Map<Long, String> sums(String entity, String sourceBill, String amount, QFilter... filters) {
        // A TreeMap keeps the source bills in ascending order, so `toString` is stable, for
        // example "{9301=1340, 9302=3300, 9303=3360}".
        Map<Long, BigDecimal> sum = new TreeMap<>();
        for (Row r : QueryServiceHelper.queryDataSet("test", entity, sourceBill + " sb, " + amount + " amt", filters,
                null)) {
            // Rows with no source bill, or with 0 as the source bill, are left out of the totals.
            if (r.getLong("sb") != null && r.getLong("sb") != 0L) {
                sum.merge(r.getLong("sb"), r.getBigDecimal("amt"), BigDecimal::add);
            }
        }
        Map<Long, String> out = new TreeMap<>();
        // Trailing zeros are stripped and plain notation is used, so 1340.00 prints as "1340" and
        // not as "1.34E+3".
        sum.forEach((k, v) -> out.put(k, v.stripTrailingZeros().toPlainString()));
        return out;
    }

    static Map<Long, String> billSums() {
        return sums("aca_finishcosttranfer", "sourcebill", "entry.subentrycostelement.sub_actualcost",
                new QFilter("org", "=", ORG), new QFilter("costaccount", "=", CA), new QFilter("period", "=", PERIOD));
    }

    /**
     * Filters on organisation and cost account only, not on period, so every bill of the account
     * is counted.
     */
    static Set<Long> billIds() {
        Set<Long> ids = new TreeSet<>();
        for (Row r : QueryServiceHelper.queryDataSet("test", "aca_finishcosttranfer", "id",
                new QFilter[] {new QFilter("org", "=", ORG), new QFilter("costaccount", "=", CA)}, null)) {
            ids.add(r.getLong("id"));
        }
        return ids;
    }

    @Test
    public void importsTheCompletedCostAndReplacesBillsWithoutVoucher() {
        calculated();
        assertEquals("引入成功3条数据。", importPeriod(false));
        Map<Long, String> results = sums("aca_calcresult", "inventoryentryentity.sourcebill",
                "inventoryentryentity.inventoryamount", new QFilter("costaccount", "=", CA),
                new QFilter("period", "=", PERIOD));
        // The three calculation results hold inventory amounts per source bill, and the bills must
        // add up to exactly these amounts.
        assertEquals("{9301=1340, 9302=3300, 9303=3360}", results.toString());
        assertEquals(results, billSums());
        Set<Long> first = billIds();
        assertEquals(3, first.size());

        // Reimporting keeps the totals, but none of the three bill ids survives, because bills
        // without a voucher are deleted and created again instead of being updated.
        importPeriod(false);
        assertEquals(results, billSums());
        Set<Long> second = billIds();
        assertEquals(3, second.size());
        second.retainAll(first);
        assertTrue(second.isEmpty());
    }

    @Test
    public void anImportWhileTheLockIsHeldIsRefused() {
        calculated();
        // A null return means this test now holds the `IMP_TRANSFER` mutex for the account.
        assertNull(AcaMutexHelper.requireMutex(AcaMutexEnum.IMP_TRANSFER, CA));
        // The refused import returns true and writes the busy message, which names the cost
        // account's number; no bill is written.
        assertEquals("CA01正在进行完工成本结转单导入，请稍后执行。", importPeriod(true));
        assertTrue(billIds().isEmpty());
        // the refused call leaves the lock to its holder
        assertFalse(AcaMutexHelper.requireMutex(AcaMutexEnum.IMP_TRANSFER, CA) == null);
        AcaMutexHelper.releaseMutex(AcaMutexEnum.IMP_TRANSFER, CA);
        importPeriod(false);
        // After a successful import the mutex can be taken again, so the import released its own
        // lock; this test then releases it in turn.
        assertNull(AcaMutexHelper.requireMutex(AcaMutexEnum.IMP_TRANSFER, CA));
        AcaMutexHelper.releaseMutex(AcaMutexEnum.IMP_TRANSFER, CA);
    }

    @Test
    public void aCompletionOnTwoOutputBillsIsTransferredOnce() {
        calculated();
        // The new output bill copies the same `sourcebill` and `sourcebillentry` as bill 8301, so
        // two output bills point at one completion; the totals stay at 9301=1340 and do not
        // double.
        DynamicObject second = BusinessDataServiceHelper.newDynamicObject("cad_factnedoutputbill");
        DynamicObject first = BusinessDataServiceHelper.loadSingle(8301L, "cad_factnedoutputbill");
        for (String field : new String[] {"org", "collcostaccount", "costcenter", "baseunit", "bookdate", "billstatus",
                "sourcebill", "sourcebillentry"}) {
            second.set(field, first.get(field));
        }
        second.set("billno", "FC-2506-009");
        SaveServiceHelper.save(new DynamicObject[] {second});
        importPeriod(false);
        assertEquals("{9301=1340, 9302=3300, 9303=3360}", billSums().toString());
    }
}
