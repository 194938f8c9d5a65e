/*
 * Starts the run's task record through the shared ActTaskRecorder, which later actions use to
 * report progress. A record already in status 2 is left as it is; any other record is set to
 * progress 0 and status 2, and a null record leaves the run without one.
 */
package kd.macc.aca.algox.costcalc.action;

import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.common.ActTaskRecordHeader;

/**
 * Loads the task record (sca_taskrecord) of the run, or creates it with one row per step of the
 * task configuration. Every later action writes its progress into this record.
 */
public class ActCreateCalcRecordAction extends AbstractActCalcAction {

    @Override
    protected void doExecute() {
        ActTaskRecorder taskRecorder = getResultManager().getTaskRecorder();
        ActTaskRecordHeader record = taskRecorder.loadOrCreateTaskRecord(getContext());
        // a record prepared by the caller is marked running
        if (record != null && !"2".equals(record.getStatus())) {
            taskRecorder.upateTaskRecord(0, "2");
        }
    }
}
