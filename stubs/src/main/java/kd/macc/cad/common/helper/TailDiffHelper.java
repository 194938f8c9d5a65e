// Stand-in for the sibling module's kd.macc.cad.common.helper.TailDiffHelper (rounding-difference spreading).
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public class TailDiffHelper {

    /**
     * Puts the difference diff into amtField of rows: all of it on the row with the largest absolute weight when
     * toMaxRow, otherwise spread by weight (rounded to scale) with the remainder on that row.
     */
    public static void tailDiff(List<RowX> rows, String weightField, String amtField, BigDecimal diff, int scale,
            RowMeta rowMeta, boolean toMaxRow) {
        if (rows == null || rows.isEmpty() || diff == null || diff.signum() == 0) {
            return;
        }
        int w = rowMeta.getFieldIndex(weightField);
        int a = rowMeta.getFieldIndex(amtField);
        RowX maxRow = rows.get(0);
        BigDecimal total = BigDecimal.ZERO;
        for (RowX row : rows) {
            BigDecimal weight = nz(row.getBigDecimal(w));
            total = total.add(weight);
            if (weight.abs().compareTo(nz(maxRow.getBigDecimal(w)).abs()) > 0) {
                maxRow = row;
            }
        }
        BigDecimal rest = diff;
        if (!toMaxRow && total.signum() != 0) {
            for (RowX row : rows) {
                if (row == maxRow) {
                    continue;
                }
                BigDecimal part = diff.multiply(nz(row.getBigDecimal(w))).divide(total, scale, RoundingMode.HALF_UP);
                row.set(a, nz(row.getBigDecimal(a)).add(part));
                rest = rest.subtract(part);
            }
        }
        maxRow.set(a, nz(maxRow.getBigDecimal(a)).add(rest));
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
