/*
 * Reads settings of a cost account through its calculation policy: whether costing is done by cost
 * element, and the price precision of the policy's currency. Both methods load the account from
 * cache with a sub-entity type limited to the listed fields.
 */
package kd.macc.aca.algox.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class CostaccountHelper {

	@SdkDeprecated
	public static boolean getCostElementByCostAccount(long costAccountId) {
		List<String> selectFields = new ArrayList<String>(4);
		selectFields.add("calpolicy.id");
		selectFields.add("calpolicy.calbycostelement");
		// The sub-entity type carries only the two calpolicy fields read below, and an account
		// that cannot be found yields false.
		MainEntityType subCostAcctType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("cal_bd_costaccount",
				selectFields);
		DynamicObject costaccountDyn = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(costAccountId),
				subCostAcctType);
		if (null == costaccountDyn) {
			return false;
		}
		return costaccountDyn.getBoolean("calpolicy.calbycostelement");
	}

	public static int getCurrencyPriciseByCostaccountId(long costaccountId) {
		List<String> selectFields = new ArrayList<String>(4);
		selectFields.add("calorg");
		selectFields.add("costtype");
		selectFields.add("calpolicy");

		MainEntityType subCostAcctType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("cal_bd_costaccount",
				selectFields);
		DynamicObject costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(
				Long.valueOf(costaccountId), subCostAcctType);
		Long calpolicy = costAcctObj.getLong("calpolicy.id");
		// A missing or zero policy id falls back to precision 4, as does a currency that cannot be
		// found. For example, a policy whose currency has priceprecision 2 returns 2.
		if ((calpolicy == null) || (Long.compare(0L, calpolicy.longValue()) == 0)){
			return 4;
		}

		// The policy's currency id comes from a separate query, not from the cached account.
		DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
				new QFilter[] { new QFilter("id", "=", calpolicy) });

		DynamicObject dyo = AcaAlgoxCurrencyHelper.getCurrency(result.getLong("currency"));
		if (dyo == null) {
			return 4;
		}
		return dyo.getInt("priceprecision");
	}
}
