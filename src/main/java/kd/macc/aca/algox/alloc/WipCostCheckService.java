/*
 * Reads the period-end WIP stock-take of one org and period from aca_wipcostchecksave, narrowed by
 * manufacturing org and cost centers when given. It reduces the rows to one per org, manufacturing
 * org, cost center, cost object and material.
 */
package kd.macc.aca.algox.alloc;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 在产品盘点数据服务：按组织、生产组织、成本账簿、成本中心、期间取期末在产品盘点数量。
 */
public class WipCostCheckService {

    /**
     * Period-end WIP stock-take per cost object. Columns: org, manuorg, costcenter, costobject,
     * material, endproducting (counted closing WIP quantity). When a cost object was counted more
     * than once, the latest count (by modifytime) is taken. A stock-take counts physical quantities,
     * so it is shared by every cost account of the org (costAccountId is not a filter). manuOrgId 0 or null means any; an empty
     * cost center set means all cost centers.
     */
    public DataSet loadWipCostCheckDataSet(Long orgId, Long manuOrgId, Long costAccountId, Set<Long> costCenterIds,
        Long periodId) {
        QFilter filter = new QFilter("period", "=", periodId);
        // The period is matched on the stock-take row, the org and the optional filters on its
        // cost object.
        filter.and("costobject.org", "=", orgId);
        if (manuOrgId != null && manuOrgId != 0L) {
            filter.and("costobject.manuorg", "=", manuOrgId);
        }
        if (costCenterIds != null && !costCenterIds.isEmpty()) {
            filter.and("costobject.costcenter", "in", costCenterIds);
        }
        DataSet ds = QueryServiceHelper.queryDataSet("kd.macc.aca.algox.alloc.WipCostCheckService.load",
            "aca_wipcostchecksave",
            "costobject.org org,costobject.manuorg manuorg,costobject.costcenter costcenter,costobject,"
                + "costobject.material material,checknum endproducting,modifytime",
            filter.toArray(), null);
        return ds.groupBy(new String[] {"org", "manuorg", "costcenter", "costobject", "material"})
            .maxP("modifytime", "endproducting").finish();
    }
}
