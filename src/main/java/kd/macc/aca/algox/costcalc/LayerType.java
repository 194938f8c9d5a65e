package kd.macc.aca.algox.costcalc;

/**
 * 层类型枚举
 * 
 */
public enum LayerType {
	
	/** 下层层级 */
	LOWER,
	/** 内层层级 */
	INNER,
	/** 上层层级 */
	UPPER
}
