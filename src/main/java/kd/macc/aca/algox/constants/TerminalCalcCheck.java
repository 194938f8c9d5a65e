/*
 * Holds constants shared by the period-end wizard and the real-time calculation scheme; the
 * private constructor prevents instances.
 */
package kd.macc.aca.algox.constants;

/**
 * Constants of the period-end calculation wizard and of the real-time calculation scheme.
 */
public class TerminalCalcCheck {

    /** sca_taskconfig id of the period-end calculation task (期末计算向导) */
    public static final Long CALCTASKID = 100001L;

    /** sca_autoexecsheme entryentity.autoexecoper value of the real-time cost calculation operation */
    public static final String REALTIMECALC = "realtimecalc";

    private TerminalCalcCheck() {
    }
}
