// Stand-in for the sibling module's kd.macc.cad.common.check.CalcCheckContext: the state shared by all check
// actions of one check run (arguments, parameters and the fail/remind totals). Values no check reads are not kept.
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CalcCheckContext {
    private JSONObject checkParamJs;
    private Long checkResultId;
    private String taskType;
    private Long orgId;
    private Long costAccountId;
    private Long periodId;
    private Date periodStartDate;
    private Date periodEndDate;
    private String groupAccountType;
    private boolean extMarkup;
    private Map<Long, Long> groupSubCostaccountMap;
    private long failCount;
    private long remindCount;
    /** Shared values for the check items; a concurrent map because the items may run in parallel. */
    private final Map<String, Object> params = new ConcurrentHashMap<String, Object>() {
        private static final long serialVersionUID = 1L;

        @Override
        public Object put(String key, Object value) {
            // a null value means "absent" (the caller may hand over unset values)
            return value == null ? remove(key) : super.put(key, value);
        }
    };

    public void setCheckParamJs(JSONObject checkParamJs) { this.checkParamJs = checkParamJs; }
    public Long getCheckResultId() { return checkResultId; }
    public void setCheckResultId(Long checkResultId) { this.checkResultId = checkResultId; }
    public void setTaskId(Long taskId) { }
    public String getTaskType() { return taskType; }
    public void setTaskType(String taskType) { this.taskType = taskType; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public Long getCostAccountId() { return costAccountId; }
    public void setCostAccountId(Long costAccountId) { this.costAccountId = costAccountId; }
    public Long getPeriodId() { return periodId; }
    public void setPeriodId(Long periodId) { this.periodId = periodId; }
    public void setAppNum(String appNum) { }
    public Date getPeriodStartDate() { return periodStartDate; }
    public void setPeriodStartDate(Date periodStartDate) { this.periodStartDate = periodStartDate; }
    public Date getPeriodEndDate() { return periodEndDate; }
    public void setPeriodEndDate(Date periodEndDate) { this.periodEndDate = periodEndDate; }
    public String getGroupAccountType() { return groupAccountType; }
    public void setGroupAccountType(String groupAccountType) { this.groupAccountType = groupAccountType; }
    public boolean isExtMarkup() { return extMarkup; }
    public void setExtMarkup(boolean extMarkup) { this.extMarkup = extMarkup; }
    public void setGroupCalc(boolean groupCalc) { }
    public Map<Long, Long> getGroupSubCostaccountMap() { return groupSubCostaccountMap; }
    public void setGroupSubCostaccountMap(Map<Long, Long> map) { this.groupSubCostaccountMap = map; }
    public synchronized long getFailCount() { return failCount; }
    public synchronized void setFailCount(long failCount) { this.failCount = failCount; }
    public synchronized long getRemindCount() { return remindCount; }
    public synchronized void setRemindCount(long remindCount) { this.remindCount = remindCount; }
    public Map<String, Object> getParams() { return params; }

    /** Adds one failed check to the totals by its level: "1" remind, "2" fail. */
    synchronized void countFailed(String checkLevel) {
        if ("1".equals(checkLevel)) {
            remindCount++;
        } else if ("2".equals(checkLevel)) {
            failCount++;
        }
    }

    /** The manufacturing org of the run ("manuOrgId" in the check parameters), or null. */
    public Long getManuOrgId() {
        return paramLong("manuOrgId");
    }

    public Collection<Long> getManuOrgIds() {
        List<Long> ids = new ArrayList<>(1);
        Long manuOrgId = getManuOrgId();
        if (manuOrgId != null && manuOrgId != 0L) {
            ids.add(manuOrgId);
        }
        return ids;
    }

    /** Cost centers the run is limited to ("costcenterIds" in the check parameters); empty means all. */
    public Collection<Long> getCostCenterIds() {
        return paramLongs("costcenterIds");
    }

    Long paramLong(String key) {
        if (checkParamJs == null || !checkParamJs.containsKey(key)) {
            return null;
        }
        Object v = checkParamJs.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() || "null".equals(s) ? null : Long.valueOf(s);
    }

    /** The ids under key, or null when the key is absent or null. */
    List<Long> paramLongs(String key) {
        if (checkParamJs == null || !checkParamJs.containsKey(key)) {
            return key.equals("costobjects") ? null : new ArrayList<Long>();
        }
        Object v = checkParamJs.get(key);
        if (!(v instanceof JSONArray)) {
            return key.equals("costobjects") ? null : new ArrayList<Long>();
        }
        List<Long> ids = new ArrayList<>();
        for (Object o : (JSONArray) v) {
            ids.add(o instanceof Number ? ((Number) o).longValue() : Long.valueOf(String.valueOf(o)));
        }
        return ids;
    }
}
