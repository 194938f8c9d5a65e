/*
 * Tests the product cost comparison report, which sets actual completed costs against standard
 * costs for cost type 2302 after a full period-end calculation. `report` calls the service with
 * the actual and standard filters and the grouping options and turns each row into one line of
 * text. The tests check the rows per cost object and element, the product totals, the split of
 * material variance into quantity and price, the sub-item view, and the fallback used when key
 * columns differ.
 */
package kd.macc.aca.algox.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataLoader;
import kd.macc.aca.algox.costcalc.ActCostCalcEngine;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;

/** J11 on the demo data: welded frame SF-001 (standard 55.50 from the roll-up), tool cabinet FG-001 (price list 80.00). */
public class ProCostCmpAnalRptTest {

    @BeforeEach
    void calc() {
        DataLoader.clear();
        RequestContext.setDemo(1L, 1001L);
        // Every test needs the period-end results, so the data is reloaded and the calculation is
        // run before each one.
        DataLoader.load("data");
        new ActCostCalcEngine().actPeriodEndCalc(ActCostCalcArgs.fromJSONString(
            "{\"orgId\":1001,\"costaccount\":2001,\"period\":202506,\"manuOrgId\":1001,\"allinvmatcalout\":false}"));
    }

    /** Rows as "datatype product costobject element material: actual standard diff [qtydiff pricediff]". */
    static List<String> report(boolean costObject, boolean subElement, boolean matDetail) {
        return report(costObject, subElement, matDetail, false);
    }

    static List<String> report(boolean costObject, boolean subElement, boolean matDetail, boolean viewSubitem) {
        List<QFilter> actual = new ArrayList<>(Arrays.asList(new QFilter("org", "=", 1001L),
            new QFilter("costaccount", "=", 2001L), new QFilter("period", "=", 202506L)));
        // The standard side is selected only by cost type 2302; the actual side uses organisation,
        // account and period.
        List<QFilter> standard = new ArrayList<>(Arrays.asList(new QFilter("costtype", "=", 2302L)));
        DataSet ds = new ProCostCmpAnalRptAlgoxService().getDataSetResult(1001L, 2001L, actual, standard,
            costObject, subElement, matDetail, viewSubitem);
        List<String> rows = new ArrayList<>();
        for (Row r : ds) {
            String s = r.getString("datatype") + " " + r.getString("productnumber") + " " + r.getString("costobjectnumber")
                + " " + r.getString("elementnumber") + " " + r.getString("materialnumber") + ": " + plain(r, "convamtshow")
                + " " + plain(r, "cmpconvamtshow") + " " + plain(r, "alldiff");
            s = matDetail ? s + " " + plain(r, "matqtydiff") + " " + plain(r, "matamtdiff") : s;
            // Empty number columns leave runs of spaces, which are collapsed into one, and a space
            // before the colon is removed, so "sum FG-001 CO-2506-002  : ..." becomes "sum FG-001
            // CO-2506-002: ...".
            rows.add(s.replaceAll(" +", " ").replace(" :", ":"));
        }
        return rows;
    }

    static String plain(Row r, String field) {
        BigDecimal v = r.getBigDecimal(field);
        // A zero prints as "0" at any scale; other values lose their trailing zeros, so 3360.00
        // prints as "3360".
        return v.signum() == 0 ? "0" : v.stripTrailingZeros().toPlainString();
    }

    @Test
    void comparesActualWithStandardPerCostObjectAndElement() {
        List<String> rows = report(true, true, false);
        // The difference is actual minus standard: 3360 - 3200 = 160 in total, and 2400 - 3200 =
        // -800 for E01.
        assertEquals(Arrays.asList(
            "sum FG-001 CO-2506-002: 3360 3200 160",
            "detail FG-001 CO-2506-002 E01: 2400 3200 -800",
            "detail FG-001 CO-2506-002 E02: 640 0 640",
            "detail FG-001 CO-2506-002 E03: 320 0 320",
            "sum SF-001 CO-2505-001: 1340 1110 230",
            "detail SF-001 CO-2505-001 E01: 800 820 -20",
            "detail SF-001 CO-2505-001 E02: 360 190 170",
            "detail SF-001 CO-2505-001 E03: 180 100 80",
            "sum SF-001 CO-2506-001: 3300 3330 -30",
            "detail SF-001 CO-2506-001 E01: 2400 2460 -60",
            "detail SF-001 CO-2506-001 E02: 600 570 30",
            "detail SF-001 CO-2506-001 E03: 300 300 0"), rows);
    }

    @Test
    void withoutCostObjectOrSubElementOnlyProductTotals_materialDetailSplitsQuantityAndPrice() {
        // Without cost objects, SF-001 adds its two cost objects: 1340 + 3300 = 4640 against 1110
        // + 3330 = 4440, a difference of 200.
        assertEquals(Arrays.asList("sum FG-001: 3360 3200 160", "sum SF-001: 4640 4440 200"), report(false, false, false));
        // SF-001 uses 400 of RM-001 at 8.00 against 5 x 80 at 8.20: no quantity variance, price variance -80
        List<String> detail = report(false, true, true);
        // Indices 6 and 7 rely on the row order the service returns with sub-elements and material
        // detail.
        assertEquals("sum SF-001: 4640 4440 200 0 -80", detail.get(6));
        assertEquals("detail SF-001 E01 RM-001: 3200 3280 -80 0 -80", detail.get(7));
        // sub-item detail without sub-elements: the actual totals, against the roll-up's sub-item rows (none)
        assertEquals(Arrays.asList("sum FG-001: 3360 3200 160", "sum SF-001: 4640 3280 1360"), report(false, false, false, true));
    }

    @Test
    void byKeyColumnFallsBackToTheProductsStandardUnderAnotherKey() {
        // The parameter `calcReductKeyCols.1001` set to "lot" turns on key-column matching, and
        // the cost objects, the roll-up result and the price list then get different key columns.
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("cad_bgparam");
        param.set("key", "calcReductKeyCols.1001");
        param.set("value", "lot");
        SaveServiceHelper.save(new DynamicObject[] {param});
        setKeycol("cad_costobject", "calckeycol", 811L, 7001L, 7002L);
        setKeycol("cad_costobject", "calckeycol", 821L, 7003L);
        setKeycol("cad_calcsimulationresult", "keycolid", 812L, 9101L);
        setKeycol("cad_calcpurprices", "keycolid", 821L, 9201L);
        // FG-001 matches its price list on key 821; SF-001 (key 811) has a standard only under key 812
        assertEquals(Arrays.asList("sum FG-001: 3360 3200 160", "sum SF-001: 4640 4440 200"), report(false, false, false));
    }

    /**
     * Loads and saves each record on its own, setting the given key-column field to `keycol`.
     */
    static void setKeycol(String entity, String field, Long keycol, Long... ids) {
        for (Long id : ids) {
            DynamicObject o = BusinessDataServiceHelper.loadSingle(id, entity);
            o.set(field, keycol);
            SaveServiceHelper.save(new DynamicObject[] {o});
        }
    }
}
