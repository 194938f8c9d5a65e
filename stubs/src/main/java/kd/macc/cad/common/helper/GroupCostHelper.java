// Stand-in for the sibling module's kd.macc.cad.common.helper.GroupCostHelper: org / cost-account filters for
// common and group cost accounting. The stand-in store keeps no group cost accounts, so getCostaccountGroupParam
// always answers "common" and the callers pass on only that mode.
package kd.macc.cad.common.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;

/**
 * Every method ends in one org and cost-account filter whose field names depend on the entity. The
 * extended-markup and group-type arguments are ignored, and bos_costcenter gets no cost-account
 * condition.
 */
public class GroupCostHelper {

    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity) {
        return getGroupOrgCostaccountQFilter(orgId, costAccountId, entity, false,
            GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue());
    }

    /** A new filter on the entity's org and cost-account fields (common mode: the only one callers get). */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity,
            boolean isExtMarkup, String groupAccountType) {
        return filter(entity, orgId, costAccountId);
    }

    /** Corporate-group filter; without the extended markup (never set in common mode) the org filter. */
    public static QFilter getGroupCropOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity,
            boolean isExtMarkup, String groupAccountType, Map<Long, Long> subCostaccountMap, boolean addGroupOwn) {
        return getGroupOrgCostaccountQFilter(orgId, costAccountId, entity, isExtMarkup, groupAccountType);
    }

    /** The org (it has no group members in common mode). */
    public static Collection<Long> getGroupCropOrgIds(Long orgId, Long costAccountId) {
        Set<Long> orgs = new LinkedHashSet<>();
        orgs.add(orgId);
        return orgs;
    }

    /** {costaccuntType, isExtMarkup, corpCostaccounMap}: always common mode in the stand-in store. */
    public static Map<String, Object> getCostaccountGroupParam(Long costAccountId) {
        Map<String, Object> param = new HashMap<>();
        param.put("costaccuntType", GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue());
        param.put("isExtMarkup", Boolean.FALSE);
        param.put("corpCostaccounMap", new HashMap<Long, Long>());
        return param;
    }

    private static QFilter filter(String entity, Long org, Long account) {
        String orgField = "cad_plannedoutputbill".equals(entity) || "bos_costcenter".equals(entity)
            ? "accountorg" : "org";
        String accountField = "cad_factnedoutputbill".equals(entity) ? "collcostaccount" : "costaccount";
        QFilter filter = new QFilter(orgField, "=", org);
        if (!"bos_costcenter".equals(entity)) {
            filter.and(accountField, "=", account);
        }
        return filter;
    }
}
