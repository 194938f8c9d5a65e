/*
 * Tests the rules the allocation jobs rest on: choosing a cost-driver standard by key specificity,
 * parsing and expanding formulas in FormulaUtil, and where a rounding remainder goes. Each test
 * reloads the base data, so the driver that the formula test disables and saves is restored for
 * the next test.
 */
package kd.macc.aca.algox.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.Tuple;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataLoader;
import kd.macc.aca.algox.utils.FormulaUtil;

/** The rules the allocation jobs rest on: standard matching order, formula drivers, rounding tails. */
public class MatAllocRulesTest {

    @BeforeEach
    void load() {
        DataLoader.clear();
        RequestContext.setDemo(1L, 1001L);
        DataLoader.load("data");
    }

    static String match(Map<String, String> std, Map<String, Tuple<String, String>> conflict,
            Map<Long, Set<String>> errors) {
        // Every id argument is fixed, so only the maps change the outcome; conflict and errors are
        // passed as null when no conflict is being tested.
        return AcaMatAllocHelper.getMatAllocStdCostDriver(1001L, 1001L, 4001L, 5002L, 0L, 0L, 5101L, std, conflict,
                errors);
    }

    @Test
    public void standardMatchingGoesFromExactToBroad() {
        Map<String, String> std = new HashMap<>();
        // Keys join seven ids with @, and 0 means "any"; a row with more matching non-zero
        // positions is more specific.
        std.put("1001@0@0@0@0@0@0", "org");
        std.put("1001@1001@0@0@0@0@0", "manuorg");
        std.put("1001@0@0@0@0@0@5002", "group");
        std.put("1001@0@4001@0@0@0@0", "costcenter");
        std.put("1001@0@4001@0@0@0@5002", "costcenter+group");
        std.put("1001@0@4001@5002@0@0@0", "costcenter+material");
        std.put("1001@1001@4001@5002@0@0@0", "manuorg+costcenter+material");
        // After each expected hit its row is removed, so the next call has to fall back to the
        // next broader row. This checks the whole precedence order, not just the top choice.
        for (String expected : Arrays.asList("manuorg+costcenter+material", "costcenter+material", "costcenter+group",
                "costcenter", "group", "manuorg", "org")) {
            assertEquals(expected, match(std, null, null));
            std.values().remove(expected);
        }
        // When no row matches, the result is an empty string, not null.
        assertEquals("", match(std, null, null));
        // a hit on a group row whose group belongs to another classification standard: "" and a message
        std.put("1001@0@0@0@0@0@5002", "group");
        // The conflict map marks the group row as belonging to another classification standard; a
        // hit on it returns "" and records, under cost centre 4001, a message that names MAS-001.
        Map<String, Tuple<String, String>> conflict = Collections.singletonMap("1001@0@0@0@0@0@5002",
                new Tuple<>("MAS-001", "01"));
        Map<Long, Set<String>> errors = new HashMap<>();
        assertEquals("", match(std, conflict, errors));
        assertTrue(errors.get(4001L).iterator().next().contains("MAS-001"));
    }

    @Test
    public void formulaDriversAreParsedExpandedAndChecked() {
        // The output is in postfix order: the brackets put the sum before the *, while without
        // them * binds before +.
        assertEquals(Arrays.asList("1011", "1001", "+", "1021", "*"), FormulaUtil.analyticFormula("(1011 + 1001) * 1021"));
        assertEquals(Arrays.asList("1011", "1001", "1021", "*", "+"), FormulaUtil.analyticFormula("1011+1001*1021"));
        // An unbalanced bracket gives null instead of an exception.
        assertNull(FormulaUtil.analyticFormula("(1011+1001"));
        // Driver ids come back in the order they are written in the formula.
        assertEquals(Arrays.asList(1021L, 1011L), FormulaUtil.getCostDriverIds("1021+1011"));
        // a formula that names a formula driver gets its formula in brackets
        assertEquals("(1011+1001)*1011", FormulaUtil.getCompleteFormula("1021*1011", "CD-F02", "F2", 1022L));
        // a formula that names the driver being defined, through another formula: nested
        KDBizException nested = assertThrows(KDBizException.class,
                () -> FormulaUtil.getCompleteFormula("1021+1001", "CD-F02", "F2", 1011L));
        // Defining 1011 through 1021, which contains 1011, is a cycle and is rejected with the
        // expected message fragment.
        assertTrue(nested.getMessage().contains("嵌套"));
        // a disabled driver in the formula
        DynamicObject planned = BusinessDataServiceHelper.loadSingle(1011L, "cad_costdriver");
        // Disabling 1011 and saving it makes every formula that names 1011 fail the check below.
        planned.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[] {planned});
        KDBizException disabled = assertThrows(KDBizException.class,
                () -> FormulaUtil.getCompleteFormula("1011+1001", "CD-F01", "F1", 1021L));
        // The message names the number of the formula driver being defined, which is passed in as
        // CD-F01.
        assertTrue(disabled.getMessage().contains("CD-F01"));
        // and so does the allocation of a bill with that formula driver
        assertThrows(KDBizException.class, () -> allocate(9803L, null));
    }

    static DynamicObject allocate(long id, BigDecimal amount) {
        // A null amount keeps the stored useamount and allocates it as it is.
        if (amount != null) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "aca_matalloc");
            bill.set("useamount", amount);
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
        AcaMatAllocHelper.doAlloc(Collections.singleton(id));
        return BusinessDataServiceHelper.loadSingle(id, "aca_matalloc");
    }

    @Test
    public void roundingTailGoesToTheLargestStandardValue() {
        // 1.05 by 90:210 gives 0.32 + 0.74 = 1.06; the entry of the larger value takes the -0.01
        DynamicObject bill = allocate(9803L, new BigDecimal("1.05"));
        // Worked amounts: 1.05 × 90/300 = 0.315, rounded to 0.32, and 1.05 × 210/300 = 0.735,
        // rounded to 0.74, which sums to 1.06; the 0.01 excess comes off the larger value, giving
        // 0.73.
        BigDecimal[] amounts = new BigDecimal[2];
        for (DynamicObject e : bill.getDynamicObjectCollection("entryentity")) {
            // Slot 0 holds cost object 7001 and slot 1 any other, so the checks do not depend on
            // entry order.
            amounts[e.getLong("costobejctentry") == 7001L ? 0 : 1] = e.getBigDecimal("amount");
        }
        assertEquals(new BigDecimal("0.32"), amounts[0]);
        assertEquals(new BigDecimal("0.73"), amounts[1]);
    }
}
