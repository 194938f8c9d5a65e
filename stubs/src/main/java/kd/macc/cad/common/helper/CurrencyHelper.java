// Stand-in for the sibling module's kd.macc.cad.common.helper.CurrencyHelper.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads a cost account's policy currency, 0 when none.
 */
public class CurrencyHelper {

    /** The currency of the cost account's calculation policy (0 when unknown). */
    public static Long getCurrency(Long costAccountId) {
        DynamicObject row = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency.id currency",
                new QFilter[] {new QFilter("id", "=", costAccountId)});
        return row == null ? 0L : row.getLong("currency");
    }
}
