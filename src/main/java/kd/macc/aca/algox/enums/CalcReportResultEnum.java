package kd.macc.aca.algox.enums;

/**
 * Result and type codes of aca_calcreport. The codes share the task-record status space:
 * "3" failed, "4" succeeded (header type "2" = running, "5" = reminders only are literals).
 */
public enum CalcReportResultEnum {

    /** 检查项通过 (entry result) */
    CALCREPORT_PASS("4", "通过"),
    /** 检查项未通过 (entry result) */
    CALCREPORT_NOPASS("3", "未通过"),
    /** 报告失败 (header type) */
    CALCREPORT_FAIL("3", "失败"),
    /** 报告成功 (header type) */
    CALCREPORT_SUC("4", "成功");

    private final String value;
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
