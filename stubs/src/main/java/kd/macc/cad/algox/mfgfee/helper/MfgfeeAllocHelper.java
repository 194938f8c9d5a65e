// Stand-in for the sibling module's kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper (manufacturing-fee
// allocation). The cost objects' standard values per cost driver (and process entry, 0 = none) are read from
// cad_inproallocstdval; the store keeps no operation/workstation of a process entry, so those columns are 0 / empty.
package kd.macc.cad.algox.mfgfee.helper;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MfgfeeAllocHelper {

    /**
     * Per cost object and cost driver of the period: costobject, costdriver, pccostcenter, processentryid,
     * oproperation, workstation, oprdescription, value.
     */
    public DataSet getProCostObjectStdData(Long orgId, Long costAccountId, Long periodId, String appNum,
            Set<Long> costDriverIds, Object unused) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("period", "=", periodId);
        if (costDriverIds != null) {
            filter.and("costdriver", "in", costDriverIds);
        }
        return QueryServiceHelper.queryDataSet("MfgfeeAllocHelper.getProCostObjectStdData", "cad_inproallocstdval",
                "costobject,costdriver,costcenter as pccostcenter,processentryid,0L as oproperation,"
                        + "0L as workstation,'' as oprdescription,allocvalue as value",
                filter.toArray(), null);
    }
}
