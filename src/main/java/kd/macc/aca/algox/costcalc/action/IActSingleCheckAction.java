/*
 * Pairs a setter and a getter so each single-check action can carry its own ActSingleCheckContext.
 */
package kd.macc.aca.algox.costcalc.action;

import kd.macc.aca.algox.costcalc.ActSingleCheckContext;

/**
 * 单个检查项动作：持有自己的检查上下文。
 */
public interface IActSingleCheckAction {

    void setSingCheckContext(ActSingleCheckContext singCheckContext);

    ActSingleCheckContext getSingCheckContext();
}
