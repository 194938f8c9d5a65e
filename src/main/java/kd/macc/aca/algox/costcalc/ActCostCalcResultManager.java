/*
 * Holds the objects that one engine run shares across its actions; each manager creates its own
 * recorder and real-time result, so separate runs never share them. buildResult reads the
 * recorder's current task record, so calling it before a record exists yields a result without a
 * status or id.
 */
package kd.macc.aca.algox.costcalc;

import kd.macc.aca.algox.costcalc.common.ActCostCalcResult;
import kd.macc.aca.algox.realtime.RealTimeCostCalcResult;

/**
 * Run state shared by all actions of one engine run: the task recorder, the flag that ends the
 * action chain early, and the result of a real-time run.
 */
public class ActCostCalcResultManager {

    private final ActTaskRecorder taskRecorder = new ActTaskRecorder();
    private final RealTimeCostCalcResult realTimeResult = new RealTimeCostCalcResult();
    /**
     * Declared volatile, so a value written on one thread is visible when read on another.
     */
    private volatile boolean skipNextAction = false;

    public ActTaskRecorder getTaskRecorder() {
        return taskRecorder;
    }

    /** True when an action asked the engine to stop after it. */
    public boolean isSkipNextAction() {
        return skipNextAction;
    }

    public void setSkipNextAction(boolean skipNextAction) {
        this.skipNextAction = skipNextAction;
    }

    public RealTimeCostCalcResult getRealTimeResult() {
        return realTimeResult;
    }

    /**
     * A fresh result carrying the task-record status and id known so far; the engine completes it.
     */
    public ActCostCalcResult buildResult() {
        ActCostCalcResult result = new ActCostCalcResult();
        if (taskRecorder.getTaskRecord() != null) {
            result.setCalcStatus(taskRecorder.getTaskRecord().getStatus());
            result.setTaskRecordId(taskRecorder.getTaskRecord().getId());
        }
        return result;
    }
}
