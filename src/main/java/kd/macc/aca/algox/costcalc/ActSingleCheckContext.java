/*
 * Serializable holder for the progress step of one check item; the no-arg constructor leaves it at
 * 0, so such a check adds no progress.
 */
package kd.macc.aca.algox.costcalc;

import java.io.Serializable;

/**
 * 单个检查项的上下文：检查项完成后加到任务记录上的进度增量。
 */
public class ActSingleCheckContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /** progress added to the task record after this check item */
    private int unitProcess;

    public ActSingleCheckContext() {
    }

    public ActSingleCheckContext(int unitProcess) {
        this.unitProcess = unitProcess;
    }

    public int getUnitProcess() {
        return unitProcess;
    }

    public void setUnitProcess(int unitProcess) {
        this.unitProcess = unitProcess;
    }
}
