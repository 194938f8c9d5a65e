/*
 * Resolves a set of cost objects to related main cost objects of product type C. Inputs that are
 * already type C are returned as they are. Each other input that has a product group is matched to
 * type C objects sharing both its product group and its source bill number, within the org and
 * cost account scope. The two results are merged without duplicates.
 */
package kd.macc.aca.algox.utils;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.DataSetUtils;

public class CostObjectHelper {
    // 获取所传计算成本对象的关联主计算成本对象
    public static DataSet getMainCostObject(Set<Long> costObjectIds, final Long orgId, final Long costaccountId, final boolean isExtMarkup, final String groupAccountType) {
        QFilter filter = new QFilter("id", "in", costObjectIds);
        DataSet costobjectDs = QueryServiceHelper.queryDataSet("getMainCostObject_0",
                "cad_costobject",
                "costcenter,id,billno,name,srcbillnumber,productgroup,producttype",
                filter.toArray(),
                null);

        // copy() lets both filters read the same queried result.
        DataSet mainDs = costobjectDs.copy().filter("producttype = 'C'");
        DataSet objectDs = costobjectDs.copy().filter("producttype != 'C' and productgroup > 0");
        Set<Long> productgroupIds = Sets.newHashSetWithExpectedSize(16);
        Set<String> poNos = Sets.newHashSetWithExpectedSize(16);
        QFilter pairFilter = null;
        // Every row adds to both id sets and to pairFilter, so the two sets are empty together and
        // pairFilter is non-null in the else branch.
        for (Row row : objectDs) {
            productgroupIds.add(row.getLong("productgroup"));
            poNos.add(row.getString("srcbillnumber"));
            // Each pair stays tied to its row. Inputs (G1, PO1) and (G2, PO2) match G1 only with
            // PO1, not G1 with PO2, which the two in-filters alone would allow.
            QFilter pair = new QFilter("productgroup", "=", row.getLong("productgroup")).and("srcbillnumber", "=", row.getString("srcbillnumber"));
            pairFilter = pairFilter == null ? pair : pairFilter.or(pair);
        }
        DataSet relaCostobjectDs = null;
        if (productgroupIds.isEmpty() && poNos.isEmpty()) {
            // With no grouped non-C input, only the input's own type C rows are returned and no
            // second query runs.
            relaCostobjectDs = mainDs;
        } else {
            // Product group and source bill are matched as pairs taken from the same input row.
            // The union with the inputs' own main objects is de-duplicated by distinct.
            QFilter relaFilter = new QFilter("producttype", "=", "C");
            // The org and cost account restriction is built by GroupCostHelper and depends on
            // isExtMarkup and groupAccountType.
            relaFilter.and(GroupCostHelper.getGroupOrgCostaccountQFilter(orgId, costaccountId, "cad_costobject", isExtMarkup, groupAccountType));
            relaFilter.and("productgroup", "in", productgroupIds);
            relaFilter.and("srcbillnumber", "in", poNos);
            relaFilter.and(pairFilter);
            relaCostobjectDs = QueryServiceHelper.queryDataSet("getMainCostObject_1",
                    "cad_costobject",
                    "costcenter,id,billno,name,srcbillnumber,productgroup,producttype",
                    relaFilter.toArray(),
                    null);
            relaCostobjectDs = DataSetUtils.union(mainDs, relaCostobjectDs).distinct();
        }
        return relaCostobjectDs;
    }
}
