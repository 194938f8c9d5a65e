// Stand-in for the sibling module's kd.macc.cad.common.helper.CostCenterHelper.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries bos_costcenter ids by accounting org, narrowed by org duty when any are given.
 */
public class CostCenterHelper {

    /** Ids of the org's cost centers (bos_costcenter.accountorg) having one of the org duties. */
    public static List<Long> getCostCenterByOrg(Long orgId, Long[] orgDuties) {
        QFilter filter = new QFilter("accountorg", "=", orgId);
        if (orgDuties != null && orgDuties.length > 0) {
            filter.and("orgduty", "in", Arrays.asList(orgDuties));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_costcenter", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
