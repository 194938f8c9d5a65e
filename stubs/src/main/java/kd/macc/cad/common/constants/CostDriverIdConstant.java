// Stand-in for the sibling module's kd.macc.cad.common.constants.CostDriverIdConstant (ids of preset cost drivers).
package kd.macc.cad.common.constants;

public class CostDriverIdConstant {
    /** Preset driver "manufacturing stock quota" (actual cost). */
    public static final Long MFT_STOCK_ACA = 1002L;
    /** Preset driver "manufacturing stock base quantity" (actual cost). */
    public static final Long MFT_STOCK_BASEQTY_ACA = 1003L;
    /** Preset driver "manufacturing stock quota" (standard cost). */
    public static final Long MFT_STOCK_SCA = 1004L;
}
