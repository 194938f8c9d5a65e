// Stand-in for the SDK's kd.sdk.macc.aca.extpoint.IActCostCalcPlugin (extension point around the whole actual-cost calculation).
package kd.sdk.macc.aca.extpoint;

public interface IActCostCalcPlugin {

    /** Called before the calculation, with the calculation arguments as JSON. */
    default void beforeExecute(String calcArgsJson) {
    }

    /** Called after the calculation, with the calculation arguments as JSON. */
    default void afterExecute(String calcArgsJson) {
    }
}
