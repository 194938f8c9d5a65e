// Stand-in for the sibling module's kd.macc.cad.common.helper.CostCenterAllocHelper: support for importing
// material use into allocation bills (aca_matalloc), incl. the cost-center allocation bills (cad_costcenteralloc).
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * Reads field values with zero defaults, builds the cad_costcenteralloc select list, finds source
 * entry ids not yet imported into aca_matalloc, and batches merge groups without splitting them.
 * It also fills new allocation bill headers with fixed status and type values. The
 * negate-business-type methods ignore their cost-account argument and read one background
 * parameter.
 */
public class CostCenterAllocHelper {
    /** Background parameter: comma-separated numbers of the business types whose amounts are negated. */
    private static final String NEGATE_BIZTYPE_PARAM = "negateBizTypeNumbers";
    /** Header fields copied from a cost-center allocation row onto a new allocation bill. */
    private static final String[] HEADER_FIELDS = {"org", "manuorg", "costaccount", "period", "costcenter",
        "material", "matversion", "auxpty"};

    public static BigDecimal getBigDecimalValue(DynamicObject obj, String field) {
        Object v = obj == null ? null : obj.get(field);
        return v instanceof BigDecimal ? (BigDecimal) v : v instanceof Number ? new BigDecimal(v.toString()) : BigDecimal.ZERO;
    }

    /** The id held in field (0 when empty), for merge keys. */
    public static Object getLongValue(DynamicObject obj, String field) {
        Object v = obj == null || !obj.containsProperty(field) ? null : obj.get(field);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : v;
    }

    public static Object getLongValue(Row row, String field) {
        Object v = row == null ? null : row.get(field);
        return v == null ? 0L : v;
    }

    /** Extra fields of cad_costcenteralloc to carry over to the allocation bill: none in the stand-in. */
    public static Map<String, IDataEntityProperty> getExtraFieldMapWithMatUseAlloc() {
        return new HashMap<>();
    }

    /** Select list of cad_costcenteralloc for the import (header, allocation entry, source entry). */
    public static String getMatUseAllocImportFields(Map<String, IDataEntityProperty> extraFieldMap,
            Set<String> calcKeys) {
        StringBuilder sb = new StringBuilder("id,billno,bizdate");
        for (String f : HEADER_FIELDS) {
            sb.append(',').append(f);
        }
        sb.append(",entryentity.id entryid,entryentity.benefcostcenter benefcostcenter")
            .append(",entryentity.allocvalue allocvalue")
            .append(",srcbillentryentity.srcbillid srcbillid,srcbillentryentity.srcbillentryid srcbillentryid");
        return sb.toString();
    }

    /**
     * Source entry ids (aca_matusecollect entries) of the audited cost-center allocation bills of the account and
     * period that are not yet imported; empty when the store keeps no such source entries.
     */
    public static List<Long> getImportDataEntryId(Map<String, Object> costAccountMap) {
        List<Long> ids = new ArrayList<>();
        MainEntityType type = StoreFlags.type("cad_costcenteralloc");
        if (type == null || type.findProperty("srcbillentryentity.srcbillentryid") == null) {
            return ids;
        }
        Set<Long> imported = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("aca_matalloc", "srcmergeentry.srcmermatcollid srcid",
                new QFilter[] {new QFilter("costaccount", "=", costAccountMap.get("costaccountId")),
                    new QFilter("period", "=", costAccountMap.get("currentperiodId"))})) {
            imported.add(row.getLong("srcid"));
        }
        QFilter filter = new QFilter("org", "=", costAccountMap.get("org"));
        filter.and("costaccount", "=", costAccountMap.get("costaccountId"));
        filter.and("period", "=", costAccountMap.get("currentperiodId"));
        filter.and("billstatus", "=", "C");
        Set<Long> found = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cad_costcenteralloc",
                "srcbillentryentity.srcbillentryid srcid", filter.toArray())) {
            long id = row.getLong("srcid");
            if (id != 0L && !imported.contains(id)) {
                found.add(id);
            }
        }
        ids.addAll(found);
        return ids;
    }

    /** Batches of at most size ids; a merge group is never split (a larger group forms its own batch). */
    public static List<List<Long>> partition(Map<String, Set<Long>> groups, int size) {
        List<List<Long>> result = new ArrayList<>();
        List<Long> current = new ArrayList<>();
        if (groups == null) {
            return result;
        }
        for (Set<Long> group : groups.values()) {
            if (!current.isEmpty() && current.size() + group.size() > size) {
                result.add(current);
                current = new ArrayList<>();
            }
            current.addAll(group);
        }
        if (!current.isEmpty()) {
            result.add(current);
        }
        return result;
    }

    /** "('a','b')": the business-type numbers whose amounts are negated, for "in" in SQL ("('')" when none). */
    public static String getNegateBizTypeNumberByCostAccount(Long costAccountId) {
        StringBuilder sb = new StringBuilder("(");
        for (String number : getNegateBizTypeNumberSetByCostAccount(costAccountId)) {
            sb.append(sb.length() > 1 ? "," : "").append('\'').append(number.replace("'", "''")).append('\'');
        }
        return sb.append(sb.length() > 1 ? ")" : "'')").toString();
    }

    public static Set<String> getNegateBizTypeNumberSetByCostAccount(Long costAccountId) {
        Set<String> numbers = new LinkedHashSet<>();
        for (String s : CadBgParamUtils.getCadBgParamForString(NEGATE_BIZTYPE_PARAM, "").split(",")) {
            if (!s.trim().isEmpty()) {
                numbers.add(s.trim());
            }
        }
        return numbers;
    }

    /** Fills the header of a new allocation bill from a cost-center allocation row. */
    public static void setMatAllocBillInfo(DynamicObject target, DynamicObject src, Date createTime,
            Map<String, IDataEntityProperty> extraFieldMap) {
        for (String f : HEADER_FIELDS) {
            target.set(f, src.get(f));
        }
        target.set("billno", src.getString("billno") + "_" + src.getLong("entryid"));
        target.set("bizdate", src.get("bizdate"));
        target.set("costobject", 0L);
        target.set("appnum", "aca");
        target.set("billstatus", "A");
        target.set("alloctype", "1");
        target.set("allocstatus", "0");
        target.set("usetype", "1");
        target.set("merge", true);
        target.set("sourcebillid", src.get("id"));
        target.set("srcbilltype", "cad_costcenteralloc");
        target.set("useamount", BigDecimal.ZERO);
        target.set("useqty", BigDecimal.ZERO);
        target.set("creator", RequestContext.get().getCurrUserId());
        target.set("createtime", createTime);
        target.set("modifier", RequestContext.get().getCurrUserId());
        target.set("modifytime", createTime);
    }
}
