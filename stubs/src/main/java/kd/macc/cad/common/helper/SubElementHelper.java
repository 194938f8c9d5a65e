// Stand-in for the sibling module's kd.macc.cad.common.helper.SubElementHelper.
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SubElementHelper {

    /** Id of the sub-element with the given number (the default one is "001"); 0 when there is none. */
    public static Long getDefSubElementId(Long orgId, String number) {
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_subelement", "id",
                new QFilter[] {new QFilter("number", "=", number)}, "id");
        return rows.isEmpty() ? 0L : rows.get(0).getLong("id");
    }
}
