// Stand-in for the sibling module's kd.macc.cad.common.helper.GroupCostHelper: org / cost-account filters for
// common and group cost accounting. The stand-in store keeps no group cost accounts, so getCostaccountGroupParam
// always answers "common"; the group branches serve callers that pass a group mode themselves.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;

public class GroupCostHelper {

    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity) {
        return getGroupOrgCostaccountQFilter(orgId, costAccountId, entity, false,
            GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue());
    }

    /** A new filter on the entity's org and cost-account fields; in group mode it covers the group's members. */
    public static QFilter getGroupOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity,
            boolean isExtMarkup, String groupAccountType) {
        if (groupAccountType == null
                || GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue().equals(groupAccountType)) {
            return filter(entity, orgId, costAccountId);
        }
        Map<Long, Long> subMap = subAccounts(costAccountId);
        Set<Long> orgs = new LinkedHashSet<>(subMap.values());
        orgs.add(orgId);
        Set<Long> accounts = new LinkedHashSet<>(subMap.keySet());
        accounts.add(costAccountId);
        return filter(entity, new ArrayList<>(orgs), new ArrayList<>(accounts));
    }

    /** Corporate-group filter: the sub-accounts of the map (sub account -> org), plus the group's own when asked. */
    public static QFilter getGroupCropOrgCostaccountQFilter(Long orgId, Long costAccountId, String entity,
            boolean isExtMarkup, String groupAccountType, Map<Long, Long> subCostaccountMap, boolean addGroupOwn) {
        if (!isExtMarkup || subCostaccountMap == null || subCostaccountMap.isEmpty()) {
            return getGroupOrgCostaccountQFilter(orgId, costAccountId, entity, isExtMarkup, groupAccountType);
        }
        List<Long> orgs = new ArrayList<>(subCostaccountMap.values());
        List<Long> accounts = new ArrayList<>(subCostaccountMap.keySet());
        if (addGroupOwn) {
            orgs.add(orgId);
            accounts.add(costAccountId);
        }
        return filter(entity, orgs, accounts);
    }

    /** The org and the orgs of its group members. */
    public static Collection<Long> getGroupCropOrgIds(Long orgId, Long costAccountId) {
        Set<Long> orgs = new LinkedHashSet<>();
        orgs.add(orgId);
        orgs.addAll(subAccounts(costAccountId).values());
        return orgs;
    }

    /** {costaccuntType, isExtMarkup, corpCostaccounMap}: always common mode in the stand-in store. */
    public static Map<String, Object> getCostaccountGroupParam(Long costAccountId) {
        Map<String, Object> param = new HashMap<>();
        param.put("costaccuntType", GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue());
        param.put("isExtMarkup", Boolean.FALSE);
        param.put("corpCostaccounMap", subAccounts(costAccountId));
        return param;
    }

    /** Group sub-account -> org: none in the stand-in store. */
    private static Map<Long, Long> subAccounts(Long costAccountId) {
        return new HashMap<>();
    }

    private static QFilter filter(String entity, Object org, Object account) {
        String orgField = "cad_plannedoutputbill".equals(entity) || "bos_costcenter".equals(entity)
            ? "accountorg" : "org";
        String accountField = "cad_factnedoutputbill".equals(entity) ? "collcostaccount" : "costaccount";
        String op = org instanceof Collection ? "in" : "=";
        QFilter filter = new QFilter(orgField, op, org);
        if (!"bos_costcenter".equals(entity)) {
            filter.and(accountField, account instanceof Collection ? "in" : "=", account);
        }
        return filter;
    }
}
