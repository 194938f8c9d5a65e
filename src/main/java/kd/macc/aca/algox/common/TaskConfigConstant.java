/*
 * Holds the fixed entry-row ids that match task-record rows to the period-end wizard steps; the
 * private constructor keeps the class from being instantiated.
 */
package kd.macc.aca.algox.common;

/**
 * Ids of the sca_taskconfig entry rows (task-record "detailconfig") of the period-end calculation
 * wizard steps. Every task-record row of a step is keyed by one of these ids.
 */
public class TaskConfigConstant {

    /** 物料低阶码计算（也用于分析检查类的追加行） */
    public static final Long PENIODEND_MATLEVEL = 100011L;

    /** 数据检查 */
    public static final Long PENIODEND_CHECK = 100012L;

    /** 清除原计算结果 */
    public static final Long PENIODEND_CLEAR = 100013L;

    /** 成本计算（也用于各层计算、在产品调整、利润中心等追加行） */
    public static final Long PENIODEND_COSTCALC = 100014L;

    private TaskConfigConstant() {
    }
}
