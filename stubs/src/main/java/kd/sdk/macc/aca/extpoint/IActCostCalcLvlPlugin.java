// Stand-in for the SDK's kd.sdk.macc.aca.extpoint.IActCostCalcLvlPlugin (extension point around each material level of the calculation).
package kd.sdk.macc.aca.extpoint;

import java.util.Map;

public interface IActCostCalcLvlPlugin {

    /**
     * Called before a level is calculated. paramMap holds materialIds, costobjectIds, taskRecordId,
     * taskSeq and notHasMatUse ("true"/"false").
     */
    default void beforeCostCalcLvlExecute(int index, String calcJson, Map<String, Object> paramMap) {
    }

    /** Called after a level is calculated, with the same parameters. */
    default void afterCostCalcLvlExecute(int index, String calcJson, Map<String, Object> paramMap) {
    }
}
