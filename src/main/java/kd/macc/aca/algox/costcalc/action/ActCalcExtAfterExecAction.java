/*
 * Runs the after-execute extension: the run's input args are serialized to JSON once and passed to
 * each plugin through the proxy's callReplace. setPluginProXy must be called before the action
 * executes; otherwise doExecute returns without calling any plugin.
 */
package kd.macc.aca.algox.costcalc.action;

import kd.bos.extplugin.PluginProxy;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.sdk.macc.aca.extpoint.IActCostCalcPlugin;

/**
 * Extension point after the calculation: hands the calculation args (JSON) to every configured
 * IActCostCalcPlugin. Without a proxy (check runs) nothing happens.
 */
public class ActCalcExtAfterExecAction extends AbstractActCalcAction {

    private PluginProxy<IActCostCalcPlugin> pluginProxy;

    public void setPluginProXy(PluginProxy<IActCostCalcPlugin> pluginProxy) {
        this.pluginProxy = pluginProxy;
    }

    @Override
    protected void doExecute() {
        if (pluginProxy == null) {
            return;
        }
        String calcArgsJson = ActCostCalcArgs.toJSONString(getContext().getInputArgs());
        pluginProxy.callReplace(plugin -> plugin.afterExecute(calcArgsJson));
    }
}
