// Stand-in for the sibling module's kd.macc.cad.common.helper.ProfitCenterHelper.
package kd.macc.cad.common.helper;

/**
 * Reads one cad_sysparam flag through StoreFlags.
 */
public class ProfitCenterHelper {

    /** Whether the cost account calculates by profit center (cad_sysparam.profitcenter; false when not kept). */
    public static boolean isProfitCenterCostAccount(Long costAccountId) {
        return StoreFlags.flag("cad_sysparam", "profitcenter", "costaccount", costAccountId);
    }
}
