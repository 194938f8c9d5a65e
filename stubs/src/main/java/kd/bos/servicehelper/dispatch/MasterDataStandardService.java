// Stand-in for another application's service bd/bd IMasterDataStandardService, called through
// DispatchServiceHelper.invokeBizService.
package kd.bos.servicehelper.dispatch;

import kd.bos.orm.query.QFilter;

public class MasterDataStandardService {

    /**
     * getGroupByOrgs(entity, createOrgIds, groupStandardId, boolean): the filter on bd_materialgroup selecting the
     * groups of the group standard (the stand-in store shares every group with every org).
     */
    public static Object getGroupByOrgs(Object[] args) {
        // Only args[2] is read; the entity, org ids and flag that the real service filters by go
        // unread.
        return new QFilter("standard", "=", args[2]);
    }
}
