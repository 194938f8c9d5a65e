/*
 * Null-tolerant BigDecimal helpers: defaults for missing values, division that gives zero on a
 * zero divisor, and clamping or checking against a fixed magnitude bound of 9999999999999.
 */
package kd.macc.aca.algox.utils;

import java.math.BigDecimal;

public class BigDecimalUtil {

    /**
     * Anything that is not a BigDecimal, including null or a Long holding a number, yields zero
     * instead of being converted.
     */
    public static BigDecimal getOrZero(Object object) {
        if (object != null && object instanceof BigDecimal) {
            return (BigDecimal) object;
        }
        return BigDecimal.ZERO;
    }


    /**
     * Divides the first argument by the second, rounding half up to precision places; 10 and 3
     * with precision 2 give 3.33.
     */
    public static BigDecimal getDevideCal(final BigDecimal divider, final BigDecimal dividend, final int precision) {
        // (除数若为0,结果就为0)
        if (dividend.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return divider.divide(dividend, precision, BigDecimal.ROUND_HALF_UP);
    }

    public static String toString(BigDecimal decimal) {
        if (decimal == null) {
            return "0";
        }
        return decimal.toPlainString();
    }

    /**
     * Only the upper bound is applied here: 10000000000000 becomes zero, while -10000000000000 is
     * returned unchanged.
     */
    public static BigDecimal getOutOfRangeToSetZero(BigDecimal val) {
        if (val.compareTo(new BigDecimal(9999999999999L)) > 0){
            return BigDecimal.ZERO;
        } else{
            return val;
        }
    }

    /**
     * Saturates to the nearer bound instead, so 10000000000000 becomes 9999999999999 and values
     * inside the range pass through.
     */
    public static BigDecimal getOutOfRangeToSetMax(BigDecimal val) {
        if (val.compareTo(new BigDecimal(9999999999999L)) > 0){
            return new BigDecimal(9999999999999L);
        } else if(val.compareTo(new BigDecimal(-9999999999999L)) < 0){
            return new BigDecimal(-9999999999999L);
        } else{
            return val;
        }
    }

    public static boolean isOutOfRange(BigDecimal val) {
        return ((val.compareTo(new BigDecimal(9999999999999L)) > 0)
                || (val.compareTo(new BigDecimal(-9999999999999L)) < 0));
    }

    /**
     * Nulls compare as zero, and compareTo ignores scale, so null against 0.00 gives 0.
     */
    public static int compareTo(BigDecimal src, BigDecimal tar) {
        if (src == null)
            src = BigDecimal.ZERO;
        if (tar == null)
            tar = BigDecimal.ZERO;
        return src.compareTo(tar);
    }
}
