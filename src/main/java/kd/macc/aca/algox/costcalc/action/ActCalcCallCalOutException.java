/*
 * Unchecked exception that carries the failure details of the out-bound calculation service; its
 * getters never return null and substitute an empty map or the current time. A missing time is
 * replaced by a new Date on each call, so two calls at different moments can return different
 * instants.
 */
package kd.macc.aca.algox.costcalc.action;

import java.util.Date;
import java.util.Map;

/**
 * Raised when the inventory out-bound calculation service (CalculateOutService) fails. Carries the
 * failed materials (material id -> info) and the service's time window for the out-calculation
 * report; both may be null when only a message is known.
 */
public class ActCalcCallCalOutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as given, possibly null; only the getter substitutes an empty map.
     */
    private final Map<Long, Map<String, String>> failMatInfosMap;
    private final Date startTime;
    private final Date endTime;

    public ActCalcCallCalOutException(String message, Map<Long, Map<String, String>> failMatInfosMap,
            Date startTime, Date endTime) {
        super(message);
        this.failMatInfosMap = failMatInfosMap;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /** Never null: an absent map reads as empty. */
    public Map<Long, Map<String, String>> getFailMatInfosMap() {
        return failMatInfosMap == null ? java.util.Collections.<Long, Map<String, String>>emptyMap() : failMatInfosMap;
    }

    /** The service's start time, or now when none was given. */
    public Date getStartTime() {
        return startTime == null ? new Date() : startTime;
    }

    /** The service's end time, or now when none was given. */
    public Date getEndTime() {
        return endTime == null ? new Date() : endTime;
    }
}
