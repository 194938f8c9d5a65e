/*
 * Serializable summary of one engine run: an overall status code, a success flag, and the ids of
 * the calculation report, check result and task record. Any of these ids may be null when it was
 * never set.
 */
package kd.macc.aca.algox.costcalc.common;

import java.io.Serializable;

/**
 * Return value of the calculation engine (ActCostCalcEngine).
 */
public class ActCostCalcResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 计算状态：任务记录状态（"3" 失败，"99" 取消 ...）或检查状态（"3" 未通过，"5" 有提醒，"4" 通过） */
    private String calcStatus;
    /** 是否全部成功（无异常） */
    private boolean allSuccess;
    /** 计算报告id */
    private Long calcReportId;
    /** 检查结果id */
    private Long checkResultId;
    /** 任务记录id */
    private Long taskRecordId;

    public String getCalcStatus() {
        return calcStatus;
    }

    public void setCalcStatus(String calcStatus) {
        this.calcStatus = calcStatus;
    }

    /**
     * Defaults to false, so a result whose flag is never set reads as not all successful.
     */
    public boolean isAllSuccess() {
        return allSuccess;
    }

    public void setAllSuccess(boolean allSuccess) {
        this.allSuccess = allSuccess;
    }

    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    @Override
    public String toString() {
        // Prints all five fields, with nulls shown as "null", so a log line shows which ids were
        // never set.
        return "ActCostCalcResult{calcStatus=" + calcStatus + ", allSuccess=" + allSuccess + ", calcReportId="
                + calcReportId + ", checkResultId=" + checkResultId + ", taskRecordId=" + taskRecordId + "}";
    }
}
