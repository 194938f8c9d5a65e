// Stand-in for the sibling module's kd.macc.cad.common.dto.ProcessInCalcParam (arguments of the process-costing helpers).
package kd.macc.cad.common.dto;

import java.util.Date;

public class ProcessInCalcParam {
    private Long orgId;
    private Long costaccountId;
    private Long periodId;
    private Long prePeriodId;
    private Date startDate;
    private Date endDate;
    private long manuorgId;
    private int amtPricision;
    private int processCostMode;

    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public Long getCostaccountId() { return costaccountId; }
    public void setCostaccountId(Long costaccountId) { this.costaccountId = costaccountId; }
    public Long getPeriodId() { return periodId; }
    public void setPeriodId(Long periodId) { this.periodId = periodId; }
    public Long getPrePeriodId() { return prePeriodId; }
    public void setPrePeriodId(Long prePeriodId) { this.prePeriodId = prePeriodId; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public long getManuorgId() { return manuorgId; }
    public void setManuorgId(long manuorgId) { this.manuorgId = manuorgId; }
    public int getAmtPricision() { return amtPricision; }
    public void setAmtPricision(int amtPricision) { this.amtPricision = amtPricision; }
    public int getProcessCostMode() { return processCostMode; }
    public void setProcessCostMode(int processCostMode) { this.processCostMode = processCostMode; }
}
