// Stand-in for the sibling module's kd.macc.cad.common.check.AbstractCalcCheckAction: base of the check actions
// created by CalcCheckHelper.getCheckActionList.
package kd.macc.cad.common.check;

public abstract class AbstractCalcCheckAction {
    private CalcCheckContext context;

    public CalcCheckContext getContext() {
        return context;
    }

    public void setContext(CalcCheckContext context) {
        this.context = context;
    }

    /** Runs the check. */
    public void execute() {
        doExecute();
    }

    protected abstract void doExecute();
}
