/*
 * Reports in-process allocation standard values outside [0,1] when the calculation method is
 * ratio. The check only covers cost centers whose effective product allocation standard uses a
 * custom cost driver. queryProAllocStd builds a map from cost center to driver ids and copies any
 * org-wide entry onto cost centers that have no standard of their own. doCheck uses only the map's
 * keys to filter the out-of-range rows from getInProdAllocStdValDs, adding one detail per row. If
 * any detail is added, a fixed summary is set and the check fails.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.CostCenterHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 在产品分配标准值要在 [0,1]
 *
 */
public class InproallocstdValCheckAction extends AbstractSingleCalcCheckAction {

	@Override
	protected void doCheck() {
		// 查询生效的产品分配标准中使用自定义成本动因的成本中心
		Map<Long, Set<Long>> customCostcenters = queryProAllocStd(getContext().getOrgId(),
				getContext().getCostAccountId());
		// With no matching cost center nothing is validated and the check keeps its default state.
		if (customCostcenters.isEmpty()) {
			return;
		}
		DataSet inProdAllocStdValDs = getInProdAllocStdValDs();
		String tip = ResManager.loadKDString("成本动因【%s】对应成本中心的分配标准值不在[0,1]之间。",
				"InproallocstdValCheckAction_0", "macc-aca-algox");
		// Uses positional placeholders: %1$s is the driver number/name, %2$s is the cost object
		// number/name.
		String tipCb = ResManager.loadKDString("成本动因【%1$s】对应成本对象【%2$s】的分配标准值不在[0,1]之间。",
				"InproallocstdValCheckAction_1", "macc-aca-algox");
		for (Row row : inProdAllocStdValDs) {
			Long costcenter = row.getLong("costcenter");
			String allocclass = row.getString("allocclass");
			// Rows whose driver allocation class is COSTOBJECTJOIN are never reported, even when
			// out of range.
			if ("COSTOBJECTJOIN".equals(allocclass)) {
				continue;// 排除成本动因分配形态是成本对象关联，不校验
			}
			if (!customCostcenters.containsKey(costcenter)) {
				continue;
			}
			CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
			info.setCostCenter(costcenter);
			Long costobject = row.getLong("costobject");
			String costdriverName = String.format("%s/%s", row.getString("costagentnum"), row.getString("costagentname"));
			// Rows without a cost object are cost-center-level values and use the shorter tip;
			// others also name the cost object.
			if (CadEmptyUtils.isEmpty(costobject)) {
				info.setCheckDetailResult(String.format(tip, costdriverName));
			} else {
				String costobjectName = String.format("%s/%s", row.getString("costobjectnum"),
						row.getString("costobjectname"));
				info.setCheckDetailResult(String.format(tipCb, costdriverName, costobjectName));
			}
			getSingleCheckContext().getCheckDetailResult().add(info);
		}
		// No reported row means the check passes untouched, even though custom-driver cost centers
		// exist.
		if (getSingleCheckContext().getCheckDetailResult().isEmpty()) {
			return;
		}
		getSingleCheckContext().setPass(false);
		getSingleCheckContext().setCheckResult(ResManager.loadKDString("在产品分配标准计算方式为“比例”，0≤分配标准值在≤1。",
				"InproallocstdValCheckAction_2", "macc-aca-algox"));
	}

	/**
	 * Returns only out-of-range rows for the context's org, cost account and period with
	 * calculation method "0". For example, values -0.1 and 1.2 are returned while 0 and 1 are not.
	 * Rows are sorted by driver number, cost object number and cost center, so details appear
	 * grouped by driver.
	 */
	private DataSet getInProdAllocStdValDs() {

		QFilter filter = new QFilter("org", QCP.equals, getContext().getOrgId());
		filter.and("costaccount", QCP.equals, getContext().getCostAccountId());
		filter.and("period", QCP.equals, getContext().getPeriodId());
		filter.and("calmethod", QCP.equals, "0");// 在产品分配标准，计算方式为'比例'的
		// The OR is built as its own filter so it nests inside the AND chain: conditions AND
		// (value < 0 OR value > 1).
		QFilter valFilter = new QFilter("allocvalue", QCP.less_than, 0);
		valFilter.or("allocvalue", QCP.large_than, 1);
		filter.and(valFilter);

		DataSet ds = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "cad_inproallocstdval",
				"costdriver.number costagentnum,costdriver.allocclass allocclass,costdriver.name costagentname,costcenter,"
						+ "costobject,costobject.billno costobjectnum,costobject.name costobjectname,allocvalue",
				filter.toArray(), null);
		return ds.orderBy(new String[] { "costagentnum asc", "costobjectnum asc", "costcenter" });
	}

	/**
	 * 查询生效的产品分配标准中使用自定义成本动因的成本中心
	 * 
	 * @param orgId
	 * @param costAccountId
	 * @return 成本中心与其自定义成本动因的映射
	 */
	private Map<Long, Set<Long>> queryProAllocStd(Long orgId, Long costAccountId) {

		QFilter filter = new QFilter("org", QCP.equals, orgId);
		filter.and("costaccount", QCP.equals, costAccountId);
		filter.and("effectstatus", QCP.equals, "1");// 生效状态
		filter.and("billstatus", QCP.equals, "C");
		DataSet ds = QueryServiceHelper.queryDataSet("proallocstd", "aca_proallocstd",
				"costaccount,allocentry.costcenter costcenter," + "allocentry.costdriver costdriver,"
						+ "allocentry.costagent costagent,"
						+ "allocentry.productsubentry.costdriverdetail costdriverdetail,"
						+ "allocentry.productsubentry.costagentdetail costagentdetail",
				filter.toArray(), null);
		// Records every cost center named in any standard row, even rows without a custom driver,
		// so the org-wide copy below skips them.
		Set<Long> hasStdCostcenters = Sets.newHashSetWithExpectedSize(10); // 标准里就配有的成本中心
		Map<Long, Set<Long>> customCostcenters = Maps.newHashMapWithExpectedSize(10);
		Long zero = 0L; // 全组织
		for (Row row : ds) {
			Long costcenter = row.getLong("costcenter");
			// A null cost center means the row applies to the whole org; it is keyed under 0.
			if (costcenter == null) { // 全组织
				costcenter = zero;
			}
			if (!CadEmptyUtils.isEmpty(costcenter)) {
				hasStdCostcenters.add(costcenter);
			}
			String costdriver = row.getString("costdriver");
			String costdriverdetail = row.getString("costdriverdetail");
			// The entry-level driver and the product sub-entry driver are checked independently,
			// so one row can add up to two agent ids to its cost center's set.
			if ("6".equals(costdriver)) {
				Long costagent = row.getLong("costagent");
				if (!CadEmptyUtils.isEmpty(costagent)) {
					customCostcenters.computeIfAbsent(costcenter, t -> new HashSet<>()).add(costagent);
				}
			}
			if ("6".equals(costdriverdetail)) {
				Long costagentdetail = row.getLong("costagentdetail");
				if (!CadEmptyUtils.isEmpty(costagentdetail)) {
					customCostcenters.computeIfAbsent(costcenter, t -> new HashSet<>()).add(costagentdetail);
				}
			}
		}
		// Example: the org-wide entry holds {a}, the org's cost centers are [10, 11, 12], and 11
		// has its own standard row; then 10 and 12 map to {a}, and key 0 is removed. All copied
		// keys share the same Set instance.
		if (customCostcenters.containsKey(zero)) {
			// 这里是将 全组织的自定义成本动因的 值，复制到组织下所有没有关联标准的成本中心
			List<Long> costCenterIds = CostCenterHelper.getCostCenterByOrg(orgId,
					new Long[] { 4L });
			Set<Long> costValue = customCostcenters.remove(zero);
			costCenterIds.removeAll(hasStdCostcenters);
			for (Long costcenter : costCenterIds) {
				customCostcenters.put(costcenter, costValue);
			}
		}
		return customCostcenters;
	}

}
