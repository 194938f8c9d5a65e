// Stand-in for the sibling module's kd.macc.cad.common.dto.ProcessInCalcParam (arguments of the process-costing helpers;
// the values no helper reads are not kept).
package kd.macc.cad.common.dto;

import java.util.Date;

public class ProcessInCalcParam {
    private Long costaccountId;
    private Date startDate;
    private Date endDate;

    public void setOrgId(Long orgId) { }
    public Long getCostaccountId() { return costaccountId; }
    public void setCostaccountId(Long costaccountId) { this.costaccountId = costaccountId; }
    public void setPeriodId(Long periodId) { }
    public void setPrePeriodId(Long prePeriodId) { }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public void setManuorgId(long manuorgId) { }
    public void setAmtPricision(int amtPricision) { }
    public void setProcessCostMode(int processCostMode) { }
}
