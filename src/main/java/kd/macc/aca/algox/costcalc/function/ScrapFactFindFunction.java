/*
 * Emits the group's costObjectId once when every row has an explicit zero weight in matCateMap,
 * and nothing otherwise. Rows are buffered first. The first row's material then picks a grouping
 * field and its source column, and each row's corp org, material and source value form the weight
 * key.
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
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 判断废品是否事实发生
 * 引入物料可抵扣类别，若为0则为真实废品
 */
public class ScrapFactFindFunction extends ReduceGroupFunction {

    private RowMeta sourceRowMeta;
    Map<Long, String> matGroFieMap =new HashMap<>(10);
    Map<String, String> srcFieldMap =new HashMap<>(5);
    Map<String, BigDecimal> matCateMap =new HashMap<>(16);
    /**
     * Single output column: the cost object id.
     */
    private final RowMeta resultRowMeta = new RowMeta(new Field[]{new Field("costObjectId", DataType.LongType)});

    public ScrapFactFindFunction(RowMeta sourceRowMeta,Map<Long, String> matGroFieMap,Map<String, String> srcFieldMap, Map<String, BigDecimal> matCateMap)
    {
        this.sourceRowMeta = sourceRowMeta;
        this.matGroFieMap = matGroFieMap;
        this.srcFieldMap = srcFieldMap;
        this.matCateMap = matCateMap;
    }
    public Iterator<Object[]> reduce(Iterator<Row> iterator) {
        List<Object[]> objs = new ArrayList<>(1);

        Row row;
        List<Row>  rows = new ArrayList<>();
        Long costObjectId =null;
        while (iterator.hasNext()) {
            row = iterator.next();
            // costObjectId is overwritten by every row, so the emitted id is the last row's. A row
            // without gradeprodgroup ends the group with no output.
            Long gradeProdGroup = row.getLong("gradeprodgroup");
            costObjectId = row.getLong("costObjectId");
            if (CadEmptyUtils.isEmpty(gradeProdGroup)) {
                return objs.iterator();
            }
            rows.add(row);
        }
        if (CadEmptyUtils.isEmpty(rows)) {
            return objs.iterator();
        }
        Long matId = rows.get(0).getLong(sourceRowMeta.getFieldIndex("matId"));
        String groupField = matGroFieMap.get(matId);
        if (CadEmptyUtils.isEmpty(groupField)) {
            return objs.iterator();
        }
        String srcField = srcFieldMap.get(groupField);
        if (srcField == null) {
            return objs.iterator();
        }
        // A negative index means the source column is absent from the input, and the group emits
        // nothing.
        int index = sourceRowMeta.getFieldIndex(srcField, false);
        if (index < 0) {
            return objs.iterator();
        }
        boolean isAllZero = true;
        for(Row rowX : rows){
            Long srcGroupType = rowX.getLong(sourceRowMeta.getFieldIndex(srcField));
            Long croporgId = rowX.getLong(sourceRowMeta.getFieldIndex("croporgId"));
            // Key like 100@200@3. A missing weight or a non-zero one clears isAllZero, so only
            // explicit zeros on every row produce output.
            String weightKey = croporgId + "@" + matId + "@" + srcGroupType;
            BigDecimal weight = matCateMap.get(weightKey);
            if(weight != null && weight.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }
            isAllZero = false;
        }
        if(isAllZero){
            objs.add(new Object[]{costObjectId});
        }

        return objs.iterator();
    }

    public RowMeta getResultRowMeta() {
        return this.resultRowMeta;
    }

}
