/*
 * For each group, the first row is used to resolve the main cost object and look up its process
 * structures in cbProcessinfo. One structure is then matched by factedCostCenterId and
 * processentryid. The match overwrites those two fields on every row of the group, and the rows
 * are emitted. If no structures exist or none match, one error is recorded for
 * args.getLevelEntryId() and the cost center, and the whole group is dropped.
 */
package kd.macc.aca.algox.costcalc.function;

import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 按成本中心和工序分录匹配主成本对象的工序信息，并回写到行上
 */
public class ActCalcPcFactMatchProcessFunction extends GroupReduceFunction {

	/**
	 * Process structures keyed by main cost object id; only read here.
	 */
	private Map<Long, List<ProcessStructInfo>> cbProcessinfo;
	private ActCostCalcArgsVo args;
	private Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;

	public ActCalcPcFactMatchProcessFunction(ActCostCalcArgsVo args,
			Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
			Map<Long, List<ProcessStructInfo>> cbProcessinfo) {
		this.cbProcessinfo = cbProcessinfo;
		this.args = args;
		this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
	}

	@Override
	public RowMeta getResultRowMeta() {
		return this.sourceRowMeta;
	}

	@Override
	public void reduce(Iterable<RowX> iterable, Collector collector) {

		ProcessStructInfo curInfo = null;

		// The lookup runs once per group, on the first row, and later rows reuse curInfo.
		boolean findProcess = false;

		for (RowX rowX : iterable) {
			if (!findProcess) {
				findProcess = true;

				Long costobject = rowX.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
				Long costcenter = rowX.getLong(sourceRowMeta.getFieldIndex("factedCostCenterId"));

				// 追溯到主成本对象
				Long mainCostobjectId = ActCalcFunctionHelper.getMainCostObjectId(calcCostobjectFinalResultMap, costobject);

				List<ProcessStructInfo> processStructInfos = cbProcessinfo.get(mainCostobjectId);
				if (CadEmptyUtils.isEmpty(processStructInfos)) {

					// Cost center and cost object are loaded only to name them in the message; a
					// cost center that is not found is recorded with id 0.
					DynamicObject dyCostCenter = BusinessDataServiceHelper.loadSingleFromCache(costcenter,
							"bos_costcenter", "id,name");
					DynamicObject dyCostObject = BusinessDataServiceHelper.loadSingleFromCache(costobject,
							"cad_costobject", "name");
					String errStr = String.format(ResManager
							.loadKDString("成本中心“%1$s”、成本核算对象“%2$s”，未找到工序信息。", 
									"ActCalcPcFactMatchProcessFunction_0", "macc-aca-algox", new Object[0]),
							ActCalcFunctionHelper.getDynName(dyCostCenter), ActCalcFunctionHelper.getDynName(dyCostObject));

					ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),
							dyCostCenter != null ? dyCostCenter.getLong("id") : 0, errStr);

					// Skipping here leaves curInfo null, so the check below also drops every later
					// row of the group without logging another error.
					continue;
				}
				Long processentryid = rowX.getLong(sourceRowMeta.getFieldIndex("processentryid"));
				curInfo = ProcessCostHelper.matchProcessInfo(costcenter, processentryid, processStructInfos, false);

				if (curInfo == null) {

					// This error is for the case where structures exist but none fits this cost
					// center and process entry.
					DynamicObject dyCostCenter = BusinessDataServiceHelper.loadSingleFromCache(costcenter,
							"bos_costcenter", "id,name");
					DynamicObject dyCostObject = BusinessDataServiceHelper.loadSingleFromCache(costobject,
							"cad_costobject", "name");
					String errStr = String.format(ResManager
							.loadKDString("成本中心“%1$s”、成本核算对象“%2$s”，匹配工序信息失败。", 
									"ActCalcPcFactMatchProcessFunction_1", "macc-aca-algox", new Object[0]),
							ActCalcFunctionHelper.getDynName(dyCostCenter), ActCalcFunctionHelper.getDynName(dyCostObject));

					ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(),
							dyCostCenter != null ? dyCostCenter.getLong("id") : 0, errStr);

					continue;
				}
			}
			// curInfo is null only after a failed lookup, so only groups with a match are emitted.
			if (curInfo != null) {
				rowX.set(sourceRowMeta.getFieldIndex("factedCostCenterId"), curInfo.getCostcenterId());
				rowX.set(sourceRowMeta.getFieldIndex("processentryid"), curInfo.getProcessentryid());
				collector.collect(rowX);
			}
		}

	}

}
