/*
 * Flags, per group of rows, the process steps of a main cost object where every row has an
 * explicit zero weight, and emits one row per flagged step: main cost object, cost object, cost
 * center and process entry. reduce resolves the main cost object from the first row's cost object
 * and looks up its process structure in cbProcessinfo. It then buckets rows by the
 * ProcessStructInfo that ProcessCostHelper.matchProcessInfo returns for their facted cost center
 * and process entry. process applies the zero-weight test from matCateMap to each bucket.
 */
package kd.macc.aca.algox.costcalc.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PcScrapFactFindFunction extends ReduceGroupFunction {

    private RowMeta sourceRowMeta;
    /**
     * Maps a material id to the name of its grouping field; srcFieldMap then maps that name to a
     * source column. The initial empty maps are replaced by the constructor arguments.
     */
    Map<Long, String> matGroFieMap =new HashMap<>(10);
    Map<String, String> srcFieldMap =new HashMap<>(5);
    Map<String, BigDecimal> matCateMap =new HashMap<>(16);
    /**
     * Column order matches the Object[] built in reduce: main cost object, cost object, cost
     * center, process entry.
     */
    private final RowMeta resultRowMeta = new RowMeta(new Field[]{new Field("mainCostObjectId", DataType.LongType),
        new Field("costObjectId", DataType.LongType), new Field("costCenterId", DataType.LongType), new Field("processentryid", DataType.LongType)});
    /**
     * Process structure per main cost object, looked up once per group.
     */
    private Map<Long, List<ProcessStructInfo>> cbProcessinfo;
    private  Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap;

    public PcScrapFactFindFunction(RowMeta sourceRowMeta, Map<Long, String> matGroFieMap, Map<String, String> srcFieldMap,
                                   Map<String, BigDecimal> matCateMap,Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
                                   Map<Long, List<ProcessStructInfo>> cbProcessinfo) {
        this.sourceRowMeta = sourceRowMeta;
        this.matGroFieMap = matGroFieMap;
        this.srcFieldMap = srcFieldMap;
        this.matCateMap = matCateMap;
        this.calcCostobjectFinalResultMap = calcCostobjectFinalResultMap;
        this.cbProcessinfo = cbProcessinfo;
    }

    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        List<Object[]> objs = new ArrayList<>(1);

        Row row;

        Long costObjectId =null;
        Long mainCostobjectId = null;
        boolean findProcess = false;
        List<ProcessStructInfo> processStructInfos = null;
        Map<ProcessStructInfo, List<Row>> processStructInfoMap = new HashMap<>(10);
        while (iterator.hasNext()) {
            row = iterator.next();
            Long gradeProdGroup = row.getLong("gradeprodgroup");
            // A single row without a gradeprodgroup ends the group with no output, discarding any
            // rows already bucketed.
            if (CadEmptyUtils.isEmpty(gradeProdGroup)) {
                return objs.iterator();
            }

            // Only the first row's cost object decides the main cost object and process list for
            // the whole group. An empty process list means no output.
            if(!findProcess){
                findProcess = true;
                costObjectId = row.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
                mainCostobjectId = ActCalcFunctionHelper.getMainCostObjectId(calcCostobjectFinalResultMap, costObjectId);
                processStructInfos = this.cbProcessinfo.get(mainCostobjectId);
                if(CadEmptyUtils.isEmpty(processStructInfos)){
                    return objs.iterator();
                }
            }
            Long costcenter = row.getLong(sourceRowMeta.getFieldIndex("factedCostCenterId"));
            Long processentryid = row.getLong(sourceRowMeta.getFieldIndex("processentryid"));
            // Rows that match no process step are dropped. Matches are bucketed with the returned
            // ProcessStructInfo as map key, so grouping depends on its equals and hashCode.
            ProcessStructInfo curInfo = ProcessCostHelper.matchProcessInfo(costcenter,processentryid,processStructInfos,false);
            if(curInfo != null){
                processStructInfoMap.computeIfAbsent(curInfo, t -> new ArrayList<>(10)).add(row);
            }
        }

        // Each bucket yields at most one output row.
        for(Map.Entry<ProcessStructInfo, List<Row>> entry : processStructInfoMap.entrySet()){
            boolean isScrap = process(entry.getKey(), entry.getValue());
            if(isScrap){
                objs.add(new Object[]{mainCostobjectId,
                        entry.getKey().getCostobjectId(),
                        entry.getKey().getCostcenterId(),
                        entry.getKey().getProcessentryid()});
            }
        }
        return objs.iterator();
    }

    /**
     * Returns true only when every row in the bucket carries an explicit zero weight. The
     * material, and so the grouping field, comes from the first row only. A missing group field,
     * source field mapping or source column gives false.
     */
    private boolean process(ProcessStructInfo curInfo,List<Row> rows){
        if(CadEmptyUtils.isEmpty(rows)){
            return false;
        }
        Long matId = rows.get(0).getLong(sourceRowMeta.getFieldIndex("matId"));
        String groupField = matGroFieMap.get(matId);
        if (CadEmptyUtils.isEmpty(groupField)) {
            return false;
        }
        String srcField = srcFieldMap.get(groupField);
        if (srcField == null) {
            return false;
        }
        int index = sourceRowMeta.getFieldIndex(srcField, false);
        if (index < 0) {
            return false;
        }
        boolean isAllZero = true;
        for(Row rowX : rows){
            Long srcGroupType = rowX.getLong(sourceRowMeta.getFieldIndex(srcField));
            Long croporgId = rowX.getLong(sourceRowMeta.getFieldIndex("croporgId"));
            // The weight key joins corp org, material and source group value with @, e.g.
            // 100@200@3. A missing entry or a non-zero weight clears isAllZero, so an unknown
            // category never counts as zero.
            String weightKey = croporgId + "@" + matId + "@" + srcGroupType;
            BigDecimal weight = matCateMap.get(weightKey);
            if(weight != null && weight.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            isAllZero = false;
        }
        if(isAllZero){
            return true;
        }

        return false;
    }

    public RowMeta getResultRowMeta() {
        return this.resultRowMeta;
    }

}
