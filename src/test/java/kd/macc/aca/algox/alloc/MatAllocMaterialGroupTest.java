/*
 * Checks, with the base data plus the material-group fixture, that a material-group driver gives a
 * filtered cost object's value only to the remaining cost objects of its own group.
 */
package kd.macc.aca.algox.alloc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataLoader;

/** Allocation by a material-group driver: a filtered cost object's value stays within its own group. */
public class MatAllocMaterialGroupTest {

    @Test
    public void filteredValueGoesToTheSurvivorsOfItsOwnGroup() {
        DataLoader.clear();
        RequestContext.setDemo(1L, 1001L);
        DataLoader.load("data");
        // The second load adds the group fixture on top of the base data that was just loaded.
        DataLoader.load("matgroup");
        // planned qty x group weight 1. Group 02: 7301 (60, other profit centre, filtered) and 7311 (20);
        // group 03: 7302 (40, filtered), 7312 (30) and 7313 (10). 7311 20+60, 7312 30+30, 7313 10+10.
        AcaMatAllocHelper.doAlloc(Collections.singleton(9841L));
        // Worked amounts: 7302's 40 is split 30:10 between 7312 and 7313, giving 60 and 20, and
        // 7301's 60 goes entirely to 7311, giving 80. The total of 160 units shares the 1600
        // amount at 10 each.
        assertEquals(Arrays.asList("MA-2506-041 7312 0 60 600", "MA-2506-041 7313 0 20 200",
                "MA-2506-041 7311 0 80 800"),
                MatAllocJobsTest.entries(new QFilter("id", "=", 9841L)));
    }
}
