// Stand-in for the sibling module's kd.macc.cad.common.dto.AllocReport: an allocation report kept in memory until
// AllocReportHelper.saveReport writes it.
package kd.macc.cad.common.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AllocReport {
    private Long orgId = 0L;
    private Long costaccountId = 0L;
    private Long periodId = 0L;
    private Long currencyId = 0L;
    private String type;
    private Long reportId;
    /** check-item key -> heading text, in the order added. */
    private final Map<String, String> checkItems = new LinkedHashMap<>();
    /** detail lines: {check-item key (may be null), cost center id, text}. */
    private final List<Object[]> checkDetails = new ArrayList<>();

    public Long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public Long getCostaccountId() { return costaccountId; }
    public void setCostaccountId(long costaccountId) { this.costaccountId = costaccountId; }
    public Long getPeriodId() { return periodId; }
    public void setPeriodId(long periodId) { this.periodId = periodId; }
    public Long getCurrencyId() { return currencyId; }
    public void setCurrencyId(Long currencyId) { this.currencyId = currencyId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Long getReportId() { return reportId; }
    public void setReportId(Long reportId) { this.reportId = reportId; }
    public Map<String, String> getCheckItems() { return checkItems; }
    public List<Object[]> getCheckDetails() { return checkDetails; }

    /** "1" while no problem (detail line) was reported, else "2". */
    public String getStatus() {
        return checkDetails.isEmpty() ? "1" : "2";
    }
}
