/*
 * Expands each incoming row's sub-item JSON array into one output row per usable array element.
 * reduce reads the text column, analysisJson turns it into value arrays, and getResultBaseRow
 * builds the shared key columns once per input row. Each element then fills the element,
 * sub-element and amount columns of a copy of that base row. A row with empty text, or with no
 * element that passes the id check, produces no output.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 生产执行_逻辑计算的分录数据重整(将子项json展开为新的结构)
 *
 */
public class ActCalcPcPreResultSubDealFunction extends GroupReduceFunction {
    private final static Log logger = LogFactory.getLog(ActCalcPcPreResultSubDealFunction.class);
    /**
     * Output layout is nine key columns, then the element pair and eleven amount columns. reduce
     * fills only seven of those columns, so spdstartadjamt, spdcurramt, spdcomamt, spdendamt and
     * spdendadjamt are never set.
     */
    private RowMeta rowMeta;

    public ActCalcPcPreResultSubDealFunction() {
        this.rowMeta = new RowMeta(new Field[]{

                new Field("costObjectId", DataType.LongType),
                new Field("relaCostObjectId", DataType.LongType),
                new Field("pccostcenter", DataType.LongType),
                new Field("processentryid", DataType.LongType),
                new Field("subelement", DataType.LongType),
                new Field("subMatId", DataType.LongType),
                new Field("subMatVerId", DataType.LongType),
                new Field("subMatAuxId", DataType.LongType),
                new Field("calckeycol", DataType.LongType),

                new Field("selement", DataType.LongType),
                new Field("ssubelement", DataType.LongType),
                new Field("spdstartamt", DataType.BigDecimalType),
                new Field("spdstartadjamt", DataType.BigDecimalType),
                new Field("spdcurramt", DataType.BigDecimalType),
                new Field("spdcomamt", DataType.BigDecimalType),
                new Field("spdendamt", DataType.BigDecimalType),
                new Field("spdendadjamt", DataType.BigDecimalType),
                new Field("spdyearsumamt", DataType.BigDecimalType),
                new Field("spdsumamt", DataType.BigDecimalType),
                new Field("spdyearcomamt", DataType.BigDecimalType),
                new Field("spdsumcomamt", DataType.BigDecimalType)

        });

    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {

        List<RowX> collectRows = Lists.newArrayList();

        // 1.挨个子分录解析json
        for (RowX row : rows) {
            // The text is looked up by name in the incoming row meta; null or empty text skips the
            // row.
            String subitemjson = row.getString(this.sourceRowMeta.getFieldIndex("subitemjson_tag"));
            if (StringUtils.isEmpty(subitemjson)) {
                continue;
            }
            List<Object[]> params = analysisJson(subitemjson);
            if (params.isEmpty()) {
                continue;
            }
            // Built once per input row and copied per element, so the key columns are read from
            // the source once however many elements the JSON holds.
            RowX baseRow = getResultBaseRow(row);
            for (Object[] param : params) {
                RowX newRow = baseRow.copy();
                // param positions follow analysisJson: 0 is the element, 1 the sub-element, 2 the
                // summed end amounts written as the start amount, 3 to 6 the year sum, sum, year
                // completed and cumulative completed amounts.
                newRow.set(this.rowMeta.getFieldIndex("selement"), param[0]);
                newRow.set(this.rowMeta.getFieldIndex("ssubelement"), param[1]);
                newRow.set(this.rowMeta.getFieldIndex("spdstartamt"), param[2]);
                newRow.set(this.rowMeta.getFieldIndex("spdyearsumamt"), param[3]);
                newRow.set(this.rowMeta.getFieldIndex("spdsumamt"), param[4]);
                newRow.set(this.rowMeta.getFieldIndex("spdyearcomamt"), param[5]);
                newRow.set(this.rowMeta.getFieldIndex("spdsumcomamt"), param[6]);
                collectRows.add(newRow);
            }
        }

        // Rows are emitted only after the whole group has been parsed, so an exception on a later
        // row stops the group before any of its rows are collected.
        for (RowX row : collectRows) {
            collector.collect(row);
        }


    }

    // 生成孩子分录的基础值
    private RowX getResultBaseRow(RowX row) {
        // Only the key columns are set here; reduce fills the element and amount columns on each
        // copy.
        RowX baseRow = new RowX(this.rowMeta.getFieldCount());

        baseRow.set(this.rowMeta.getFieldIndex("costObjectId"), row.getLong(this.sourceRowMeta.getFieldIndex("costObjectId")));
        baseRow.set(this.rowMeta.getFieldIndex("relaCostObjectId"), row.getLong(this.sourceRowMeta.getFieldIndex("relaCostObjectId")));
        // The false flag makes a missing column come back as a negative index. Cost center and
        // process entry are copied only when both columns exist; otherwise both stay unset.
        int pccostcenterIndex = this.sourceRowMeta.getFieldIndex("pccostcenter", false);
        int processentryidIndex = this.sourceRowMeta.getFieldIndex("processentryid", false);
        if (pccostcenterIndex >= 0 && processentryidIndex >= 0) {
            baseRow.set(this.rowMeta.getFieldIndex("pccostcenter"), row.getLong(pccostcenterIndex));
            baseRow.set(this.rowMeta.getFieldIndex("processentryid"), row.getLong(processentryidIndex));
        }

        baseRow.set(this.rowMeta.getFieldIndex("costObjectId"), row.getLong(this.sourceRowMeta.getFieldIndex("costObjectId")));
        baseRow.set(this.rowMeta.getFieldIndex("relaCostObjectId"), row.getLong(this.sourceRowMeta.getFieldIndex("relaCostObjectId")));
        // Unlike the two optional columns above, these are read unconditionally.
        baseRow.set(this.rowMeta.getFieldIndex("subelement"), row.getLong(this.sourceRowMeta.getFieldIndex("subelement")));
        baseRow.set(this.rowMeta.getFieldIndex("subMatId"), row.getLong(this.sourceRowMeta.getFieldIndex("subMatId")));
        baseRow.set(this.rowMeta.getFieldIndex("subMatVerId"), row.getLong(this.sourceRowMeta.getFieldIndex("subMatVerId")));
        baseRow.set(this.rowMeta.getFieldIndex("subMatAuxId"), row.getLong(this.sourceRowMeta.getFieldIndex("subMatAuxId")));
        baseRow.set(this.rowMeta.getFieldIndex("calckeycol"), row.getLong(this.sourceRowMeta.getFieldIndex("calckeycol")));

        return baseRow;
    }

    // 解析每条项目的孩子分录信息
    private List<Object[]> analysisJson(String json) {
        // One value array is produced per element that passes the id check, in array order.
        JSONArray arr = JSONArray.fromObject(json);
        List<Object[]> params = new ArrayList<>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            JSONObject obj = arr.getJSONObject(i);

            // optLong gives 0 when the key is absent. An element is skipped when CadEmptyUtils
            // reports either id as empty.
            Long selement = obj.optLong("selement");
            Long ssubelement = obj.optLong("ssubelement");
            if (CadEmptyUtils.isEmpty(selement) || CadEmptyUtils.isEmpty(ssubelement)) {
                continue;
            }

            BigDecimal spdendamt = getJSONBigDecimal(obj, "spdendamt");
            BigDecimal spdendadjamt = getJSONBigDecimal(obj, "spdendadjamt");
            BigDecimal spdyearsumamt = getJSONBigDecimal(obj, "spdyearsumamt");
            BigDecimal spdsumamt = getJSONBigDecimal(obj, "spdsumamt");
            BigDecimal spdsumcomamt = getJSONBigDecimal(obj, "spdsumcomamt");
            BigDecimal spdyearcomamt = getJSONBigDecimal(obj, "spdyearcomamt");
            // The start amount is the end amount plus the end adjustment: spdendamt 100 and
            // spdendadjamt -5 give 95. The other four amounts pass through unchanged.
            Object[] param = new Object[]{
                    selement,
                    ssubelement,
                    spdendamt.add(spdendadjamt),
                    spdyearsumamt,
                    spdsumamt,
                    spdyearcomamt,
                    spdsumcomamt
            };
            params.add(param);
        }
        return params;
    }

    /**
     * Any exception while reading or converting is logged with the object and key and becomes
     * zero, so one bad amount does not drop the element. For example, "12.50" gives 12.50 and
     * "abc" gives 0.
     */
    private BigDecimal getJSONBigDecimal(JSONObject obj, String key) {
        try {
            return new BigDecimal(obj.getString(key));
        } catch (Exception e) {
            logger.error("转换出错：{},{}", obj.toString(), key);
            return BigDecimal.ZERO;
        }
    }
}
