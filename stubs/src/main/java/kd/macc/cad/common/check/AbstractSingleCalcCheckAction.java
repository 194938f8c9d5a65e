// Stand-in for the sibling module's kd.macc.cad.common.check.AbstractSingleCalcCheckAction: one check item. execute()
// runs doCheck(), adds a failed check to the run totals by its level and writes the outcome into the check result
// (an entry of aca_calcreport <checkResultId>, details in aca_calcreportdetail).
package kd.macc.cad.common.check;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractSingleCalcCheckAction extends AbstractCalcCheckAction {
    private static final Logger LOG = Logger.getLogger(AbstractSingleCalcCheckAction.class.getName());
    /** Entry result of a check that passed / did not pass. */
    public static final String RESULT_PASS = "1";
    public static final String RESULT_NOPASS = "2";
    /** Check results are appended to the shared report one at a time. */
    private static final Object REPORT_LOCK = new Object();

    private SingleCalcCheckContext singleCheckContext = new SingleCalcCheckContext();

    public SingleCalcCheckContext getSingleCheckContext() {
        return singleCheckContext;
    }

    protected abstract void doCheck();

    @Override
    protected void doExecute() {
        long start = System.currentTimeMillis();
        try {
            doCheck();
        } catch (RuntimeException e) {
            LOG.log(Level.SEVERE, "check " + getClass().getName() + " failed", e);
            singleCheckContext.setPass(false);
            singleCheckContext.setCheckResult(String.valueOf(e.getMessage()));
        }
        if (!singleCheckContext.isPass()) {
            getContext().countFailed(singleCheckContext.getCheckLevel());
        }
        saveResult(System.currentTimeMillis() - start);
    }

    /** The algo key of a query made by method of this check. */
    protected String getAlgoKey(String method) {
        return getClass().getName() + "." + method;
    }

    /** Limits field to the cost objects of the check range ("costobjects"); no range matches everything. */
    protected QFilter getCheckCostobjectQFilter(CalcCheckContext context, String field) {
        List<Long> range = context.paramLongs("costobjects");
        if (range == null) {
            return QFilter.of("1=1");
        }
        return range.isEmpty() ? QFilter.of("1 != 1") : new QFilter(field, "in", range);
    }

    private void saveResult(long usedMillis) {
        Long checkResultId = getContext().getCheckResultId();
        if (checkResultId == null || checkResultId == 0L) {
            return;
        }
        SingleCalcCheckContext single = singleCheckContext;
        String itemName = single.getCheckItemName() == null ? getClass().getSimpleName() : single.getCheckItemName();
        synchronized (REPORT_LOCK) {
            DynamicObject report = BusinessDataServiceHelper.loadSingle(checkResultId, "aca_calcreport");
            if (report == null) {
                return;
            }
            long entryId = DBServiceHelper.genGlobalLongId();
            DynamicObjectCollection entries = report.getDynamicObjectCollection("entryentity");
            DynamicObject entry = entries.addNew();
            entry.set("id", entryId);
            entry.set("seq", entries.size());
            entry.set("item", itemName);
            entry.set("cnsmtime", usedMillis);
            entry.set("result", single.isPass() ? RESULT_PASS : RESULT_NOPASS);
            String desc = single.getCheckResult();
            if (!single.isPass() && desc != null) {
                entry.set("checkdesc", desc.length() > 255 ? desc.substring(0, 252) : desc);
            }
            SaveServiceHelper.save(new DynamicObject[] {report});
            if (single.getCheckDetailResult().isEmpty()) {
                return;
            }
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("aca_calcreportdetail");
            detail.set("id", entryId);
            detail.set("org", getContext().getOrgId());
            detail.set("costaccount", getContext().getCostAccountId());
            detail.set("period", getContext().getPeriodId());
            detail.set("calcdate", TimeServiceHelper.now());
            detail.set("checkitemdesc", itemName);
            DynamicObjectCollection lines = detail.getDynamicObjectCollection("entryentity");
            for (CalcCheckDetailResultInfo info : single.getCheckDetailResult()) {
                DynamicObject line = lines.addNew();
                line.set("seq", lines.size());
                line.set("entrycostcenter", info.getCostCenter());
                line.set("checkdetail", info.getCheckDetailResult());
                line.set("status", single.getCheckLevel());
            }
            SaveServiceHelper.save(new DynamicObject[] {detail});
        }
    }
}
