/*
 * Carries the outcome of a material allocation run back to the caller: the overall success flag,
 * per-bill reasons, the ids of the saved reports and the rows for an error dialog. Only reportIds
 * is created up front, and callers add to the list from getReportIds because it has no setter;
 * reasonMap and errorList stay null until they are set.
 */
package kd.macc.aca.algox.alloc.output;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Result of a material allocation run (AcaMatAllocHelper.doAlloc / toAlloc).
 * A new result counts as successful until a caller marks it otherwise.
 */
public class AllocResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** false once any bill could not be handled */
    private boolean success = true;
    /** bill id or bill number -> reason; may be null until a caller sets it */
    private Map<String, String> reasonMap;
    /** ids of the allocation reports saved for this run (live, never null) */
    private final List<Long> reportIds = new ArrayList<>(2);
    /** true when the last saved report carries errors */
    private boolean reportContainError;
    /** rows {title, level, message} for the caller's error dialog */
    private List<String[]> errorList;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, String> getReasonMap() {
        return reasonMap;
    }

    public void setReasonMap(Map<String, String> reasonMap) {
        this.reasonMap = reasonMap;
    }

    public List<Long> getReportIds() {
        return reportIds;
    }

    public boolean isReportContainError() {
        return reportContainError;
    }

    public void setReportContainError(boolean reportContainError) {
        this.reportContainError = reportContainError;
    }

    public List<String[]> getErrorList() {
        return errorList;
    }

    public void setErrorList(List<String[]> errorList) {
        this.errorList = errorList;
    }
}
