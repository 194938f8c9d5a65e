/*
 * Convergence thresholds for an iterative calculation, each read from a CAD background parameter
 * with a hard-coded default, plus a cap of 20 rounds.
 */
package kd.macc.aca.algox.costcalc;

import kd.macc.cad.common.utils.CadBgParamUtils;

public final class IterationConstants {

	public static final double CONVERGENCE_RATE_THRESHOLD = 0.0001;
	public static final double CONVERGENCE_ABS_THRESHOLD = 0.01;


	private IterationConstants() {}
	
	/**
	 * Looks up "aca_iter_converge_rate", with 0.0001 passed as the default.
	 */
	public static double getConvergenceRateThreshold() {
		return CadBgParamUtils.getCadParamForDouble(DBPARAM_CONVERGENCE_RATE
				, CONVERGENCE_RATE_THRESHOLD);
	}

	public static double getConvergenceAbsThreshold() {
		return CadBgParamUtils.getCadParamForDouble(DBPARAM_CONVERGENCE_ABS
				, CONVERGENCE_ABS_THRESHOLD);
	}

    public static final String DBPARAM_CONVERGENCE_RATE = "aca_iter_converge_rate";
    public static final String DBPARAM_CONVERGENCE_ABS = "aca_iter_converge_abs";


	/** 最大迭代轮数 */
	public static final int MAX_ITERATION_COUNT = 20;

}
