// Stand-in for the sibling module's kd.macc.cad.common.check.CalcCheckDetailResultInfo: one detail line of a check.
package kd.macc.cad.common.check;

public class CalcCheckDetailResultInfo {
    private String checkDetailResult;
    private Long costCenter;

    public String getCheckDetailResult() { return checkDetailResult; }
    public void setCheckDetailResult(String checkDetailResult) { this.checkDetailResult = checkDetailResult; }
    public Long getCostCenter() { return costCenter; }
    public void setCostCenter(Long costCenter) { this.costCenter = costCenter; }
}
