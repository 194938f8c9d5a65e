// Stand-in for the sibling module's kd.macc.cad.common.helper.TailDiffHelper (rounding-difference spreading).
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public class TailDiffHelper {

    /** Puts the difference diff into amtField of the row with the largest absolute weight (callers ask toMaxRow). */
    public static void tailDiff(List<RowX> rows, String weightField, String amtField, BigDecimal diff, int scale,
            RowMeta rowMeta, boolean toMaxRow) {
        if (rows == null || rows.isEmpty() || diff == null || diff.signum() == 0) {
            return;
        }
        int w = rowMeta.getFieldIndex(weightField);
        int a = rowMeta.getFieldIndex(amtField);
        RowX maxRow = rows.get(0);
        for (RowX row : rows) {
            if (nz(row.getBigDecimal(w)).abs().compareTo(nz(maxRow.getBigDecimal(w)).abs()) > 0) {
                maxRow = row;
            }
        }
        maxRow.set(a, nz(maxRow.getBigDecimal(a)).add(diff));
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
