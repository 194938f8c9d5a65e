/*
 * Carries a real-time run's outcome back to its caller. A run starts out successful. Actions
 * record the log id and clear success, either directly or by setting a non-empty errorTip.
 */
package kd.macc.aca.algox.realtime;

import java.io.Serializable;

/**
 * Result of a real-time cost calculation run (ActCostCalcResultManager.getRealTimeResult()).
 * errorTip is set when the run stops without calculating; success is cleared then.
 */
public class RealTimeCostCalcResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String errorTip;
    private Long calcLogId;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorTip() {
        return errorTip;
    }

    public void setErrorTip(String errorTip) {
        this.errorTip = errorTip;
        // A null or empty tip leaves success as it was. No setter call other than setSuccess(true)
        // turns success back on, so clearing the tip later does not restore it.
        if (errorTip != null && !errorTip.isEmpty()) {
            this.success = false;
        }
    }

    public Long getCalcLogId() {
        return calcLogId;
    }

    public void setCalcLogId(Long calcLogId) {
        this.calcLogId = calcLogId;
    }

    @Override
    public String toString() {
        return "RealTimeCostCalcResult{success=" + success + ", errorTip=" + errorTip + ", calcLogId=" + calcLogId + "}";
    }
}
