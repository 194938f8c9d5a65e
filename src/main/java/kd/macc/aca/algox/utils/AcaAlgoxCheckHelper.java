/*
 * Reads check results stored in aca_calcreport. The entry query returns one row per entry, and
 * counting compares each entry's result with the not-passed code.
 */
package kd.macc.aca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.enums.CalcReportResultEnum;

/**
 * Check-result (aca_calcreport, bill type 1) helpers.
 */
public class AcaAlgoxCheckHelper {

    private AcaAlgoxCheckHelper() {
    }

    /**
     * Number of check items of the check result that did not pass; 0 for an empty id.
     */
    public static int getCheckFailCount(Long checkResultId) {
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(checkResultId)) {
            return 0;
        }
        int count = 0;
        String noPass = CalcReportResultEnum.CALCREPORT_NOPASS.getValue();
        // Each returned row is one entry of the report, so the count is per check item. An id with
        // no record gives 0.
        for (DynamicObject row : QueryServiceHelper.query("aca_calcreport", "id,entryentity.result result",
                new QFilter[]{new QFilter("id", "=", checkResultId)})) {
            // Entries whose result is null or any other code are not counted.
            if (noPass.equals(row.getString("result"))) {
                count++;
            }
        }
        return count;
    }
}
