/*
 * Maps aca_calcreport result codes to display labels. Callers compare stored strings with
 * getValue(), as AcaAlgoxCheckHelper does with the not-passed code.
 */
package kd.macc.aca.algox.enums;

/**
 * Result codes of aca_calcreport. An entry's result is "1" passed or "2" not passed for a check
 * item (as the check framework writes them), "3" failed or "4" succeeded for a calculation step
 * (as the task record writes them). The report's type uses "3" failed and "4" succeeded as well
 * ("0"/"2" running and "5" reminders only are literals of the callers).
 */
public enum CalcReportResultEnum {

    /** 检查项通过 (entry result) */
    CALCREPORT_PASS("1", "通过"),
    /** 检查项未通过 (entry result) */
    CALCREPORT_NOPASS("2", "未通过"),
    /** 失败 (entry result of a step, report type) */
    CALCREPORT_FAIL("3", "失败"),
    /** 成功 (entry result of a step, report type) */
    CALCREPORT_SUC("4", "成功");

    private final String value;
    /**
     * Holds the Chinese display label. The enum's built-in name() still returns the constant name,
     * such as CALCREPORT_PASS.
     */
    private final String name;

    CalcReportResultEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
