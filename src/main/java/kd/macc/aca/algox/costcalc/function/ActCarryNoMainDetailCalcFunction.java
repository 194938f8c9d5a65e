/*
 * Keeps or drops each group of carry-occurrence rows as a whole, without changing any row. reduce
 * buffers the group and takes the main cost object from the first row. It drops the group when
 * that id has no entry in the shared final-result map, or when no row's own costObjectId equals
 * it; otherwise every row is emitted in input order.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;

/**
 * @description 结转发生额参加金额计算算法插件
 */
public class ActCarryNoMainDetailCalcFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;


    //成本中心、成本项目汇总以及上期数据
    private Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;


    /**
     * Output schema is the input schema, since rows pass through untouched.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    public ActCarryNoMainDetailCalcFunction(Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap) {
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
    }

    @Override
    public void reduce(Iterable<RowX> iter, Collector col) {
        List<RowX> iterRows = Lists.newArrayList();

        iter.forEach(row -> iterRows.add(row));
        if(iterRows.isEmpty()) {
            return;
        }
        Long mainCostObjectId = iterRows.get(0).getLong(sourceRowMeta.getFieldIndex("mainCostObjectId"));
        if(!calcCostobjectFinalResultMap.containsKey(mainCostObjectId)){
            return;
        }
        Map<Long, AcaResultFinalResultVO> resultVoMaps = calcCostobjectFinalResultMap.get(mainCostObjectId);
        //按成本对象分组
        Map<Long, List<RowX>> costObjectRowsMap = Maps.newHashMapWithExpectedSize(resultVoMaps.size());
        for(RowX row : iterRows) {
            Long costObjectId = row.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
            costObjectRowsMap.computeIfAbsent(costObjectId, t->Lists.newArrayList()).add(row);
        }

        if(!costObjectRowsMap.containsKey(mainCostObjectId) || costObjectRowsMap.get(mainCostObjectId).isEmpty()) {
            // 主产品无行时不输出
            return;
        }
        for(RowX row : iterRows) {
            col.collect(row);
        }
    }


}
