/*
 * Fills in and checks the shared cost-calculation arguments before the later actions run.
 * doExecute requires a non-zero cost account id and loads a trimmed cost account record from
 * cache. It then resolves org, period, currency and cost type in that order, because the period
 * lookup needs the org and the currency falls back to the record's calc policy. For period-end
 * calculation it also loads check warning levels, an optional debug keyword and background
 * parameters into the context. Finally it clamps the nesting check limit and records the
 * group-cost and process-cost settings for the account.
 */
package kd.macc.aca.algox.costcalc.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.ActCalcTaskType;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.utils.AcaAlgoxCurrencyHelper;
import kd.macc.aca.algox.utils.AcaDebugHelper;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.enums.ProcessCostModeEnum;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * <p>
 * 平台算法服务-初始化参数
 * </p>
 */
public class ActInitializeAction extends AbstractActCalcAction {
	private static final Log logger = LogFactory.getLog(ActInitializeAction.class);
	private static final String CARRYNOTINAMT = "carrynotinamt";
	private static final String WIPCOSTIN_BIND_CUSTOM = "wipcostinbindcustom";
	private static final String WIPCOSTIN_ALLOC = "wipcostinalloc";

	private ActCostCalcArgs args;
	/**
	 * Loaded once in doExecute and read by the init helpers; checkAndInitOrg and
	 * initCalByCostElement also handle a null record.
	 */
	private DynamicObject costAcctObj; // 成本账簿对象

	@Override
	protected void doExecute() {
		this.args = getContext().getInputArgs();
		// A null or zero id counts as missing, and every later lookup is keyed by this account, so
		// processing stops here.
		if (this.args.getCostAccountId() == null || Long.compare(0L, this.args.getCostAccountId().longValue()) == 0) {
			throw new IllegalArgumentException(
					ResManager.loadKDString("执行成本计算时，请传入成本账簿参数值。", "ActInitializeAction_0", "macc-aca-algox", new Object[0]));
		}
		// Only these four fields go into the cached sub-entity type; "calpolicy.calbycostelement"
		// is the flag initCalByCostElement reads.
		List<String> selectFields = new ArrayList<>(4);
		selectFields.add("calorg");
		selectFields.add("costtype");
		selectFields.add("calpolicy");
		selectFields.add("calpolicy.calbycostelement");
		MainEntityType subCostAcctType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("cal_bd_costaccount",
				selectFields);
		this.costAcctObj = BusinessDataServiceHelper.loadSingleFromCache(this.args.getCostAccountId(),
				subCostAcctType);

		// Order matters: checkAndInitPeriod queries by the org id set here, and
		// checkAndInitCurrency reads the calc policy from costAcctObj.
		checkAndInitOrg();
		checkAndInitPeriod();
		checkAndInitCurrency();
		checkAndInitCostType();
		initCheckWay();

		initCalByCostElement();
		// Check levels, the debug keyword and background parameters are loaded only for period-end
		// calculation; other task types skip them.
		if (getContext().getTaskType() == ActCalcTaskType.PeriodEndCalc) {
			initCalcCheck();
			String debugString = AcaDebugHelper.getDebugKeyword("aca_periodendcalc");
			try {
				if (StringUtils.isNotEmpty(debugString)) {
					this.args.setDebugKeyword(debugString);
					// The keyword has the form "column=value", so "material=1001" gives column
					// "material" and value "1001". Without "=", ss[1] throws; the catch logs it
					// and initialization goes on with the keyword and column name already set.
					String[] ss = debugString.split("=");
					this.args.setDebugColName(ss[0]);
					this.args.setDebugColVal(ss[1]);
				}
			} catch (Exception e) {
				logger.error(e);
			}
			setInitParam();
		}

		// An out-of-range nesting check limit is replaced with 2000: 0 or 2,000,000 becomes 2000,
		// while 500 is kept.
		if (this.args.getNestmatcheck() <= 0 || this.args.getNestmatcheck() > 1000000) {
			this.args.setNestmatcheck(2000);
		}

		initGroupCalcParam();

		initProcessCalcParam();
	}

	/**
	 * Stores the process cost mode found for the cost account as its value.
	 */
	private void initProcessCalcParam() {
		ProcessCostModeEnum processMode = ProcessCostHelper.getProcessCostType(this.args.getCostAccountId());
		this.args.setProcessCostMode(processMode.getValue());
	}

	/**
	 * A missing account type counts as common. The markup flag is read only for non-common types,
	 * so a common account always ends with isExtMarkup false. With markup on, group calculation is
	 * enabled and the legal-entity account map must be non-empty, otherwise this throws after the
	 * map has already been stored.
	 */
	private void initGroupCalcParam() {
		Map<String, Object> caParamMap = GroupCostHelper.getCostaccountGroupParam(this.args.getCostAccountId());
		boolean isExtMarkup = false;
		String costaccuntType = (String) caParamMap.get("costaccuntType");
		if (null == costaccuntType) {
			costaccuntType = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();
		}

		if (!GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue().equals(costaccuntType)) {
			if (caParamMap.containsKey("isExtMarkup")) {
				isExtMarkup = (Boolean) caParamMap.get("isExtMarkup");
			}
		}

		getContext().getInputArgs().setGroupAccountType(costaccuntType);
		getContext().getInputArgs().setExtMarkup(isExtMarkup);
		if (isExtMarkup) {
			getContext().getInputArgs().setGroupCalc(true);
			Map<Long, Long> corpCostaccounMap = (Map<Long, Long>) caParamMap.get("corpCostaccounMap");
			getContext().getInputArgs().setGroupSubCostaccountMap(corpCostaccounMap);
			if (corpCostaccounMap == null || corpCostaccounMap.isEmpty()) {
				throw new IllegalArgumentException(
						ResManager.loadKDString("未找到集团成本下的法人账簿。", "ActInitializeAction_4", "macc-aca-algox", new Object[0]));
			}
		}
	}

	/**
	 * Reads the background parameters with these defaults: carry-not-in-amount "true", WIP bind
	 * custom "false", WIP allocation "1", level balance update "1". Each boolean is on only for
	 * the exact string "true" (or "1" for the last one).
	 */
	private void setInitParam() {
		String carrynotinamt = CadBgParamUtils.getCadBgParamForString("carrynotinamt", "true");
		getContext().setCarryNotInAmtCalc("true".equals(carrynotinamt));

		String wipcostBindCustom = CadBgParamUtils.getCadBgParamForString("wipcostinbindcustom", "false");
		getContext().setWipcostinBindCustom("true".equals(wipcostBindCustom));

		String wipcostinalloc = CadBgParamUtils.getCadBgParamForString("wipcostinalloc", "1");
		getContext().setWipcostinAlloc(wipcostinalloc);
		// In allocation mode "0", the context is flagged when a status-"C" aca_ewipenter bill
		// exists for this org, cost account and period.
		if ("0".equals(wipcostinalloc)) {// 按组织分配
			QFilter filter = new QFilter("org", "=", this.args.getOrgId());
			filter.and("costaccount", "=", this.args.getCostAccountId());
			filter.and("period", "=", this.args.getPeriodId());
			filter.and("billstatus", "=", "C");
			if (QueryServiceHelper.exists("aca_ewipenter", filter.toArray())) {
				getContext().setWipcostinExistOrg(true);
			}
		}

		boolean calUpdateBal = "1".equals(CadBgParamUtils.getCadBgParamForString("calLevelUpdateBal", "1"));
		getContext().setLevelUpdateBal(calUpdateBal);
	}

	/**
	 * Maps each enabled check item number in the "aca_terminalcalwizards_in" check tasks to its
	 * warning level. A repeated item number keeps the last level read. The DataSet is closed in
	 * finally, even if a put fails.
	 */
	private void initCalcCheck() {
		QFilter filter = new QFilter("caltype", "=", "aca_terminalcalwizards_in");
		filter.and("entryentity.isenable", "=", Boolean.TRUE);
		filter.and("appnum", "=", "aca");
		DataSet resultDs = QueryServiceHelper.queryDataSet("checktask", "cad_checktask",
				"entryentity.checkitem.number as checkitemnum,entryentity.level as level", new QFilter[] { filter },
				null);
		try {
			for (Row row : resultDs) {
				getContext().getCalcCheckWarnLevelMap().put(row.getString("checkitemnum"), row.getString("level"));
			}
		} finally {
			if (resultDs != null) {
				resultDs.close();
			}
		}
	}

	/**
	 * Four cases. If the account has no org and no org was passed, it throws. If the account has
	 * an org and none was passed, the account org is used (arg 0, account 100 gives 100). If both
	 * are set and differ, it throws. If they match, nothing changes. A null record counts as
	 * having no org.
	 */
	private void checkAndInitOrg() {
		logger.info("ActInitializeAction");
		Long calOrgId = (this.costAcctObj == null) ? Long.valueOf(0L) : this.costAcctObj.getLong("calorg.id");
		if (calOrgId == null || Long.compare(0L, calOrgId.longValue()) == 0) {
			if (this.args.getOrgId() == null || Long.compare(0L, this.args.getOrgId().longValue()) == 0) {
				throw new IllegalArgumentException(
						ResManager.loadKDString("执行成本计算时，请传入核算组织参数值。", "ActInitializeAction_1", "macc-aca-algox",
								new Object[0]));
			}
		} else if (this.args.getOrgId() == null || Long.compare(0L, this.args.getOrgId().longValue()) == 0) {
			this.args.setOrgId(calOrgId);
		} else if (Long.compare(this.args.getOrgId().longValue(), calOrgId.longValue()) != 0) {
			throw new IllegalArgumentException(String.format(
					ResManager.loadKDString("执行成本计算时，传入的核算组织参数值%1$s，和账簿的核算组织%2$s不一致。",
							"ActInitializeAction_3", "macc-aca-algox", new Object[0]),
					this.args.getOrgId(), calOrgId));
		}
	}

	/**
	 * A missing period is taken from the current period of the cal_sysctrlentity row for this org
	 * and account. If no row matches, the id stays as given. The begin and end dates and the next
	 * and previous period ids are then derived from it.
	 */
	private void checkAndInitPeriod() {
		if (this.args.getPeriodId() == null || Long.compare(0L, this.args.getPeriodId().longValue()) == 0) {
			QFilter qfOrg = new QFilter("org", "=", this.args.getOrgId());
			QFilter qfCostAccount = new QFilter("entry.costaccount", "=", this.args.getCostAccountId());
			DynamicObject sysCtrlEntity = QueryServiceHelper.queryOne("cal_sysctrlentity",
					"id,entry.currentperiod currentperiod", new QFilter[] { qfOrg, qfCostAccount });
			if (sysCtrlEntity != null) {
				this.args.setPeriodId(Long.valueOf(sysCtrlEntity.getLong("currentperiod")));
			}
		}
		DynamicObject period = PeriodHelper.getPeriod(this.args.getPeriodId());
		this.args.setStartDate(period.getDate("begindate"));
		this.args.setEndDate(period.getDate("enddate"));

		this.args.setNextPeriodId(PeriodHelper.getNextPeriodId(this.args.getPeriodId()));
		this.args.setPrePeriodId(PeriodHelper.getPrePeriodId(this.args.getPeriodId()));
	}

	/**
	 * A missing currency comes from the account's calc policy. With no calc policy the method
	 * returns early, and no amount or price scale is set. Otherwise the scales are the currency's
	 * amount and price precisions.
	 */
	private void checkAndInitCurrency() {
		if (this.args.getCurrencyId() == null || Long.compare(0L, this.args.getCurrencyId().longValue()) == 0) {
			Long calpolicy = this.costAcctObj.getLong("calpolicy.id");
			if (calpolicy == null || Long.compare(0L, calpolicy.longValue()) == 0) {
				return;
			}
			DynamicObject result = QueryServiceHelper.queryOne("cal_bd_calpolicy", "currency",
					new QFilter[] { new QFilter("id", "=", calpolicy) });

			this.args.setCurrencyId(Long.valueOf(result.getLong("currency")));
		}
		if (this.args.getCurrencyId() != null) {
			DynamicObject dyo = AcaAlgoxCurrencyHelper.getCurrency(this.args.getCurrencyId());
			this.args.setAmtScale(dyo.getInt("amtprecision"));
			this.args.setPriceScale(dyo.getInt("priceprecision"));
		}
	}

	private void checkAndInitCostType() {
		// Stores the cost type's master id, not its row id.
		Long costTypeId = this.costAcctObj.getLong("costtype.masterid");
		this.args.setCostTypeId(costTypeId);
	}

	private void initCheckWay() {
		// The check way is 0 only for the period-end check task and 1 for every other task type.
		if (getContext().getTaskType() == ActCalcTaskType.PeriodEndCalcCheck) {
			this.args.setCheckWay(0);
		} else {
			this.args.setCheckWay(1);
		}
	}

	private void initCalByCostElement() {
		// When the account record was not found, the by-cost-element flag keeps whatever value it
		// already had.
		if (this.costAcctObj != null) {
			this.args.setCalbyCostElement(this.costAcctObj.getBoolean("calpolicy.calbycostelement"));
		}
	}

}
