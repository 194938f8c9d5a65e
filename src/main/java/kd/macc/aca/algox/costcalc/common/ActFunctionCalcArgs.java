package kd.macc.aca.algox.costcalc.common;

import java.io.Serializable;

/**
 * 各类成本公式参数
 */
public class ActFunctionCalcArgs implements Serializable {

}
