// Stand-in for the sibling module's kd.macc.cad.common.check.SingleCalcCheckContext: the state of one check item
// (its configuration and what its check found).
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.List;

public class SingleCalcCheckContext {
    private String checkItemName;
    /** "1" = warn (remind), "2" = fail. */
    private String checkLevel = "2";
    private boolean pass = true;
    private String checkResult;
    private final List<CalcCheckDetailResultInfo> checkDetailResult = new ArrayList<>();

    public String getCheckItemName() { return checkItemName; }
    public void setCheckItemName(String checkItemName) { this.checkItemName = checkItemName; }
    public String getCheckLevel() { return checkLevel; }
    public void setCheckLevel(String checkLevel) { this.checkLevel = checkLevel; }
    public boolean isPass() { return pass; }
    public void setPass(boolean pass) { this.pass = pass; }
    public String getCheckResult() { return checkResult; }
    public void setCheckResult(String checkResult) { this.checkResult = checkResult; }
    public List<CalcCheckDetailResultInfo> getCheckDetailResult() { return checkDetailResult; }
}
