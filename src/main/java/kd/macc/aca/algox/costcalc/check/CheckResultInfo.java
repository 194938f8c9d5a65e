/*
 * Serializable value holder for the outcome of one check item: a result code and an optional
 * description, which together fill one entry of the check report.
 */
package kd.macc.aca.algox.costcalc.check;

import java.io.Serializable;

/**
 * 单个检查项的结果：结果编码（CalcReportResultEnum 的通过/不通过）与结果描述。
 */
public class CheckResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** CalcReportResultEnum value: pass or not pass */
    private String result;
    /** description shown on the check report entry; may be null */
    private String checkdesc;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getCheckdesc() {
        return checkdesc;
    }

    public void setCheckdesc(String checkdesc) {
        this.checkdesc = checkdesc;
    }
}
