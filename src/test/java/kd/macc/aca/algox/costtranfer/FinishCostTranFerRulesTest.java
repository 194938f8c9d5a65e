/*
 * Tests how a completion cost import nets against bills kept from earlier imports. Bills that have
 * a voucher are kept, and a change produces a "-BC001" bill holding the difference or the full
 * reversal. The same netting is applied to profit-centre bills, and material cost can be split per
 * sub-material. Each test builds its state with the helpers of the import job test, edits bills,
 * results or parameters, imports again and compares the sorted sub-entry `lines`.
 */
package kd.macc.aca.algox.costtranfer;

import static kd.macc.aca.algox.costtranfer.FinishCostTranFerImportJobTest.billSums;
import static kd.macc.aca.algox.costtranfer.FinishCostTranFerImportJobTest.calculated;
import static kd.macc.aca.algox.costtranfer.FinishCostTranFerImportJobTest.importPeriod;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataLoader;
import org.junit.jupiter.api.Test;

/** The netting of an import against the bills kept from earlier imports, the profit-centre bills and sub-materials. */
public class FinishCostTranFerRulesTest {

    /** "billno subelement amount" of the sub-entries of the period's bills that pass the filter, sorted. */
    static List<String> lines(QFilter filter) {
        // The query sorts by bill number, sub-element and sub-material, so split material rows
        // with the same sub-element come out in a fixed order even though the sub-material is not
        // printed.
        List<String> out = new ArrayList<>();
        for (Row r : QueryServiceHelper.queryDataSet("test", "aca_finishcosttranfer", "billno, "
                        + "entry.subentrycostelement.subelement se, entry.subentrycostelement.submaterial sm, "
                        + "entry.subentrycostelement.sub_actualcost amt",
                new QFilter[] {new QFilter("org", "=", 1001L), filter}, "billno, se, sm")) {
            out.add(r.getString("billno") + " " + r.getLong("se") + " "
                    + r.getBigDecimal("amt").stripTrailingZeros().toPlainString());
        }
        return out;
    }

    static void save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
    }

    /**
     * Finds the organisation's bill for the given source bill and then loads the whole object,
     * entries included, so that it can be edited and saved; a bill for that source bill must
     * exist.
     */
    static DynamicObject bill(long sourceBill) {
        DynamicObject head = QueryServiceHelper.queryOne("aca_finishcosttranfer", "id",
                new QFilter[] {new QFilter("org", "=", 1001L), new QFilter("sourcebill", "=", sourceBill)});
        return BusinessDataServiceHelper.loadSingle(head.get("id"), "aca_finishcosttranfer");
    }

    @Test
    public void voucheredBillsAreNettedByDifferenceAndReversalBills() {
        calculated();
        importPeriod(false);
        // The bill of 9301 got a voucher when its material cost was still 1000; the bill of 9302 got one for a
        // source bill (9399) that is no longer in the results.
        DynamicObject b1 = bill(9301L);
        // With the voucher flag set, the import keeps this bill and does not replace it; the
        // material sub-element 6101 is put back to 1000 while the calculation still gives 800, so
        // the next import writes a bill of 800 - 1000 = -200.
        b1.set("creatvoucher", true);
        for (DynamicObject sub : b1.getDynamicObjectCollection("entry").get(0)
                .getDynamicObjectCollection("subentrycostelement")) {
            if (sub.getLong("subelement") == 6101L) {
                sub.set("sub_actualcost", new BigDecimal("1000"));
            }
        }
        save(b1);
        DynamicObject b2 = bill(9302L);
        b2.set("creatvoucher", true);
        // Pointing the vouchered bill at source bill 9399, which has no result, makes the import
        // write a reversal bill that negates every line: 2400, 600 and 300 become -2400, -600 and
        // -300.
        b2.set("sourcebill", 9399L);
        b2.set("billno", "MMI-2506-009");
        save(b2);

        // Four bills are imported: the difference bill for 9301, a new bill for 9302, a bill for
        // 9303 and the reversal for 9399, whose total nets to 0.
        assertEquals("引入成功4条数据。", importPeriod(false));
        assertEquals("{9301=1340, 9302=3300, 9303=3360, 9399=0}", billSums().toString());
        QFilter vouchered = new QFilter("sourcebill", "in", new Long[] {9301L, 9399L});
        assertEquals("[MMI-2506-001 6101 1000, MMI-2506-001 6102 360, MMI-2506-001 6103 180, "
                + "MMI-2506-001-BC001 6101 -200, "
                + "MMI-2506-009 6101 2400, MMI-2506-009 6102 600, MMI-2506-009 6103 300, "
                + "MMI-2506-009-BC001 6101 -2400, MMI-2506-009-BC001 6102 -600, MMI-2506-009-BC001 6103 -300]",
                lines(vouchered).toString());
    }

    @Test
    public void profitCentreBillsAreNettedAgainstTheirVoucheredBill() {
        // No period-end calculation runs here, so the only calculation result is the one built
        // below.
        DataLoader.clear();
        RequestContext.setDemo(1L, 1001L);
        DataLoader.load("data");
        // Turns on the profit-centre option in the system parameters; the profit-centre bills
        // depend on it.
        DynamicObject param = BusinessDataServiceHelper.loadSingle(2501L, "cad_sysparam");
        param.set("profitcenter", true);
        save(param);
        // a completed cost of 500 that cost object 7001 hands to profit centre 1002
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("aca_calcresult");
        result.set("org", 1001L);
        result.set("costaccount", 2001L);
        result.set("period", 202506L);
        result.set("isotherprofitcenter", true);
        result.set("profitcenter", 1002L);
        result.set("costcenter", 4001L);
        DynamicObject detail = result.getDynamicObjectCollection("entryentity").addNew();
        detail.set("type", "detail");
        detail.set("relacostobject", 7001L);
        detail.set("element", 6001L);
        detail.set("subelement", 6101L);
        detail.set("currcomamount", new BigDecimal("500"));
        save(result);
        // The test picks out the profit-centre bills through `billtype` 0.
        QFilter profitBills = new QFilter("billtype", "=", 0L);

        importPeriod(false);
        List<String> first = lines(profitBills);
        assertEquals(1, first.size());
        // The bill number is generated, so it is read from the first line and reused in the later
        // expected lines.
        String billno = first.get(0).split(" ")[0];
        assertEquals(billno + " 6101 500", first.get(0));

        // The profit-centre bill's source bill is cost object 7001; once it has a voucher,
        // lowering the amount from 500 to 450 yields a "-BC001" bill of 450 - 500 = -50 while the
        // original bill stays at 500.
        DynamicObject bill = bill(7001L);
        bill.set("creatvoucher", true);
        save(bill);
        result = BusinessDataServiceHelper.loadSingle(result.getPkValue(), "aca_calcresult");
        result.getDynamicObjectCollection("entryentity").get(0).set("currcomamount", new BigDecimal("450"));
        save(result);
        importPeriod(false);
        assertEquals("[" + billno + " 6101 500, " + billno + "-BC001 6101 -50]", lines(profitBills).toString());

        // Once the result no longer belongs to another profit centre, the vouchered 500 is
        // reversed in full with -500.
        result.set("isotherprofitcenter", false);
        save(result);
        importPeriod(false);
        assertEquals("[" + billno + " 6101 500, " + billno + "-BC001 6101 -500]", lines(profitBills).toString());
    }

    @Test
    public void subMaterialDetailSplitsTheMaterialCost() {
        calculated();
        // A query scheme for creator 1, the demo user, whose nested JSON turns on
        // `facttransferaddsubmateria`; the import then splits material cost per sub-material.
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("cad_query_scheme");
        scheme.set("creator", 1L);
        scheme.set("schemestr_tag", "{\"custfilters\":\"{\\\"facttransferaddsubmateria\\\":true}\"}");
        save(scheme);
        importPeriod(false);
        // The split changes no totals; only the lines of the bill are divided.
        assertEquals("{9301=1340, 9302=3300, 9303=3360}", billSums().toString());
        // cost object 7003 used 5002 (80) and 5011 (2320) as material
        assertEquals("[MMI-2506-003 6101 80, MMI-2506-003 6101 2320, MMI-2506-003 6102 640, MMI-2506-003 6103 320]",
                lines(new QFilter("sourcebill", "=", 9303L)).toString());
    }
}
