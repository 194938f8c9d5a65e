// Stand-in for the sibling module's kd.macc.cad.common.utils.BigDecimalUtils.
package kd.macc.cad.common.utils;

import java.math.BigDecimal;

public class BigDecimalUtils {

    public static BigDecimal getBigDecimalOrZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
