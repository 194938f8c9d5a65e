/*
 * Flags material allocation results where a side-product material, linked under a main-product
 * cost object, is also the allocated material of an allocation result. The first query reads
 * allocation results with allocstatus "2" and collects their allocated materials, cost objects and
 * cost-object materials. The factory then returns side-product cost objects linked from those cost
 * objects. Their materials are narrowed in two steps: first to those among the cost-object
 * materials, then to those also among the allocated materials. A second query lists the distinct
 * cost-object bill numbers and cost centers for the remaining materials as failure details.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 
 * 材料费用分配结果中 对象被作为主联产品 的 副产品物料
 *
 */
public class MaterialSideMainCheckAction extends AbstractSingleCalcCheckAction {

	private static final Log logger = LogFactory.getLog(MaterialSideMainCheckAction.class);

	@Override
	protected void doCheck() {
		// 查询物料费用分配结果中已分成本的成本对象
		CalcCheckContext context = getContext();
		QFilter filter = new QFilter("org", "=", context.getOrgId());
		filter.and("allocstatus", "=", "2");
		filter.and("costaccount", "=", context.getCostAccountId());
		filter.and("period", "=", context.getPeriodId());
		// The header material is aliased submaterial so it stays apart from the cost object's own
		// material.
		String selectField = "material as submaterial,entryentity.costobejctentry AS costobject,entryentity.costobejctentry.material AS material";
		DataSet matAllocDataSet = QueryServiceHelper.queryDataSet("matalloc", "aca_matalloc", selectField,
				filter.toArray(), null);
		Set<Long> submaterialIds = Sets.newHashSetWithExpectedSize(10);
		Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(10);
		Set<Long> materialIds = Sets.newHashSetWithExpectedSize(10);
		for (Row row : matAllocDataSet) {
			submaterialIds.add(row.getLong("submaterial"));
			costobjectIds.add(row.getLong("costobject"));
			materialIds.add(row.getLong("material"));
		}

		// 再找到被主产品（id）关联副产品的，且是在成本对象关联的物料
		ActCostCalcDataInputFactory datainputFactory = new ActCostCalcDataInputFactory();
		QFilter relaFilter = GroupCostHelper.getGroupOrgCostaccountQFilter(context.getOrgId(),
				context.getCostAccountId(), "cad_costobject", context.isExtMarkup(),
				context.getGroupAccountType());
		// Rows are side-product cost objects linked from the collected cost objects; only their
		// material column is read.
		DataSet relaCostobjectDs = datainputFactory.getMainJoinSideCostobjDsFromMainId(relaFilter, costobjectIds,
				new String[] { "B" });// 查询被主产品关联的副产品
		// 副产品的物料id
		Set<Long> sideMaterialIds = Sets.newHashSetWithExpectedSize(10);
		for (Row row : relaCostobjectDs) {
			sideMaterialIds.add(row.getLong("material"));
		}
		if (sideMaterialIds.isEmpty()) {
			return;// 没有关联主产品/副产品成本对象，直接返回结束
		}
		// Example: side materials {M1, M2} and cost-object materials {M2, M3} leave {M2}.
		sideMaterialIds.retainAll(materialIds);
		// 这里，sideMaterialIds 就是分配结果分录行的成本对象物料中，属于主产品关联的副产品的物料
		if (sideMaterialIds.isEmpty()) {
			return;// 分配结果中没有主产品关联的副产品，直接返回结束
		}
		Set<Long> needDealSideMaterialIds = Sets.newHashSetWithExpectedSize(10);
		// Continuing the example, M2 is kept only if some result also allocates M2 as its
		// material.
		for (Long sideMaterialId : sideMaterialIds) {
			if (submaterialIds.contains(sideMaterialId)) {// 副产品物料同时作为分配结果的材料出现
				needDealSideMaterialIds.add(sideMaterialId);
			}
		}
		if (needDealSideMaterialIds.isEmpty()) {
			return;// 没有需要处理的副产品物料，直接返回
		}

		// 能进到这里，就是需要处理的成本对象物料
		filter = new QFilter("org", "=", context.getOrgId());
		filter.and("costaccount", "=", context.getCostAccountId());
		filter.and("period", "=", context.getPeriodId());
		filter.and("entryentity.costobejctentry.material", "in", needDealSideMaterialIds);
		selectField = "entryentity.costobejctentry.billno AS billno,costcenter";
		matAllocDataSet = QueryServiceHelper.queryDataSet("matalloc", "aca_matalloc", selectField,
				filter.toArray(), null).distinct();
		String detailDesc1 = ResManager.loadKDString("成本核算对象“%1$s”副产品物料不应该作为主联产品生产。",
				"MaterialSideMainCheckAction_0", "macc-aca-algox");
		while (matAllocDataSet.hasNext()) {
			Row row = matAllocDataSet.next();
			String billno = row.getString("billno");
			CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
			info.setCheckDetailResult(String.format(detailDesc1, billno));
			info.setCostCenter(row.getLong("costcenter"));
			getSingleCheckContext().getCheckDetailResult().add(info);
		}

		// Reaching here with an empty list means the second query matched nothing, and the check
		// is left passing.
		if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
			return;
		}
		String checkDesc = ResManager.loadKDString("存在副产品物料按主产品规则计算。", "MaterialSideMainCheckAction_1",
				"macc-aca-algox");
		getSingleCheckContext().setCheckResult(checkDesc);
		getSingleCheckContext().setPass(false);

	}

}
