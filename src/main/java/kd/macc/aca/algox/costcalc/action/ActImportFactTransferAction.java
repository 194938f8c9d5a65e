/*
 * Declares a calculation action whose doExecute has an empty body, so running it changes no data.
 */
package kd.macc.aca.algox.costcalc.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;

/**
 * 同步实际调配action
 */
public class ActImportFactTransferAction extends AbstractActCalcAction {
	private static final Log logger = LogFactory.getLog(ActImportFactTransferAction.class);
	private ActTaskRecorder taskRecorder;

	@Override
	protected void doExecute() {
	}
}
