/*
 * Regroups rows so that each group takes one process assignment, found from the group's first row
 * through ProcessCostHelper.matchProcessInfo. When a match exists, every row in the group has its
 * pccostcenter and processentryid overwritten with the matched values and is emitted. When no
 * match exists, one error record naming the cost center, cost object and sub-element is written,
 * and the whole group is dropped. The output schema equals the input schema.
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
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.helper.ProcessCostHelper;

public class ActCalcPcMatchProcessFunction extends GroupReduceFunction {

    /**
     * Lookup table handed unchanged to matchProcessInfo for every group.
     */
    private Map<Long,List<ProcessStructInfo>> cbProcessinfo;
    /**
     * Supplies the level entry id that error records are filed under.
     */
    private ActCostCalcArgsVo args;

    public ActCalcPcMatchProcessFunction(Map<Long, List<ProcessStructInfo>> cbProcessinfo, ActCostCalcArgsVo args) {
        this.cbProcessinfo = cbProcessinfo;
        this.args = args;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        ProcessStructInfo curInfo = null;
        boolean findProcess = false;
        for (RowX rowX : iterable) {
            // The other rows' own cost object, cost center and process entry values are never
            // consulted, so a group holding mixed values still gets the first row's match.
            if (!findProcess) {//需要第一行数据的成本对象成本中心设置工序信息
                findProcess = true;
                Long costobject = rowX.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
                Long processentryid = rowX.getLong(sourceRowMeta.getFieldIndex("processentryid"));
                Long costcenter = rowX.getLong(sourceRowMeta.getFieldIndex("pccostcenter"));
                curInfo = ProcessCostHelper.matchProcessInfo(costobject, costcenter, processentryid, cbProcessinfo, true);
                //提示错误信息
                errorTip(rowX, costcenter, costobject,curInfo);
            }
            // A null match drops every row in the group, so an unmatched group leaves only its
            // error record.
            if(curInfo!=null){
                rowX.set(sourceRowMeta.getFieldIndex("pccostcenter"), curInfo.getCostcenterId());
                rowX.set(sourceRowMeta.getFieldIndex("processentryid"), curInfo.getProcessentryid());
                collector.collect(rowX);
            }
        }
    }

    /**
     * 提示错误信息
     */
    private void errorTip(RowX rowX, Long costcenter, Long costobject, ProcessStructInfo curInfo) {
        // Runs at most once per group, because it is only called from the first-row branch.
        if (curInfo == null) {
            Long subElementId = getElementId(rowX);
            DynamicObject dyCostCenter = BusinessDataServiceHelper.loadSingleFromCache(costcenter, "bos_costcenter", "id,name");
            DynamicObject dyCostObject = BusinessDataServiceHelper.loadSingleFromCache(costobject, "cad_costobject", "name");
            DynamicObject subelementDyn = BusinessDataServiceHelper.loadSingleFromCache(subElementId, "cad_subelement", "name");
            String errStr = String.format(ResManager.loadKDString("成本中心“%1$s”、成本核算对象“%2$s”、成本子要素“%3$s”，匹配工序信息失败。", "ActCalcPcMatchProcessFunction_0", "macc-aca-algox", new Object[0])
                    , ActCalcFunctionHelper.getDynName(dyCostCenter)
                    , ActCalcFunctionHelper.getDynName(dyCostObject)
                    , ActCalcFunctionHelper.getDynName(subelementDyn));
            // If the cost center cannot be loaded, the record is filed with cost center id 0.
            ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), dyCostCenter != null ? dyCostCenter.getLong("id") : 0L, errStr);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Only existing field values are overwritten, so the input meta describes the output rows
        // as well.
        return sourceRowMeta;
    }

    /**
     * 获取成本子要素id
     */
    private Long getElementId(RowX rowX) {
        // Accepts either field name; if neither exists, the lookup below receives id 0.
        int subElementIdIndex = sourceRowMeta.getFieldIndex("subElementId", false);
        if (subElementIdIndex < 0) {
            subElementIdIndex = sourceRowMeta.getFieldIndex("subelement", false);
        }
        if (subElementIdIndex < 0) {
            return 0L;
        }
        return rowX.getLong(subElementIdIndex);
    }
}
