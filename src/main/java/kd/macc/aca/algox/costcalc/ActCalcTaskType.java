package kd.macc.aca.algox.costcalc;

/**
 * Task type of one engine run; it selects the action chain (IActCalcAction.create).
 */
public enum ActCalcTaskType {
    /** 期末成本计算 */
    PeriodEndCalc,
    /** 期末计算前检查 */
    PeriodEndCalcCheck,
    /** 实时成本计算 */
    RealTimeCalc
}
