/*
 * Expands each source row that carries a JSON list of sub-element adjustments into one output row
 * per list entry, using the 21-column layout in rowMeta. reduce reads the adjust type and the JSON
 * text. analysisJson turns the text into {selement, ssubelement, amount} triples. getResultBaseRow
 * copies the shared key columns into a template row. Each triple then becomes its own row built
 * from that template. All rows for the group are buffered and emitted only after the whole input
 * has been read.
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
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 调整单聚合科目
 */
public class ActCalcAdjuctSubDataDealFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Output layout: nine key columns, then selement and ssubelement, then ten amount columns, of
     * which only spdstartadjamt or spdendadjamt is ever filled here.
     */
    private RowMeta rowMeta = new RowMeta(new Field[] {
            new Field("costObjectId",DataType.LongType),
            new Field("relaCostObjectId",DataType.LongType),
            new Field("pccostcenter",DataType.LongType),
            new Field("processentryid",DataType.LongType),
            new Field("subelement",DataType.LongType),
            new Field("subMatId",DataType.LongType),
            new Field("subMatVerId",DataType.LongType),
            new Field("subMatAuxId",DataType.LongType),
            new Field("calckeycol",DataType.LongType),
            new Field("selement",DataType.LongType),
            new Field("ssubelement",DataType.LongType),
            new Field("spdstartamt",DataType.BigDecimalType),
            new Field("spdstartadjamt",DataType.BigDecimalType),
            new Field("spdcurramt",DataType.BigDecimalType),
            new Field("spdcomamt",DataType.BigDecimalType),
            new Field("spdendamt",DataType.BigDecimalType),
            new Field("spdendadjamt",DataType.BigDecimalType),
            new Field("spdyearsumamt",DataType.BigDecimalType),
            new Field("spdsumamt",DataType.BigDecimalType),
            new Field("spdyearcomamt",DataType.BigDecimalType),
            new Field("spdsumcomamt",DataType.BigDecimalType),
    });

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {

        List<RowX> collectRows = Lists.newArrayList();
        for(RowX row : rows){
            String adjusttype = row.getString(sourceRowMeta.getFieldIndex("adjusttype"));
            String subitemjson = row.getString(sourceRowMeta.getFieldIndex("subitemjson_tag"));
            // A row with no JSON text produces no output, and so does a row whose entries all lack
            // a usable selement or ssubelement.
            if(StringUtils.isEmpty(subitemjson)) {
                continue;
            }
            List<Object[]> params = analysisJson(subitemjson);
            if(params.isEmpty()) {
                continue;
            }

            //获取结果行模板
            RowX baseRow = getResultBaseRow(row);

            //把源行的子科目拆分多行
            for(Object[] param : params) {
                RowX newRow = baseRow.copy();
                //设置子科目
                newRow.set(rowMeta.getFieldIndex("selement"), param[0]);
                newRow.set(rowMeta.getFieldIndex("ssubelement"), param[1]);
                //设置期初调整 和 期末调整
                if ("START".equals(adjusttype)) {
                    newRow.set(rowMeta.getFieldIndex("spdstartadjamt"), param[2]);
                } else {
                    newRow.set(rowMeta.getFieldIndex("spdendadjamt"), param[2]);
                }
                collectRows.add(newRow);
            }
        }

        for(RowX row : collectRows) {
            collector.collect(row);
        }
    }

    private RowX getResultBaseRow(RowX row) {
        //初始化结果行模板
        RowX baseRow = new RowX(rowMeta.getFieldCount());
        baseRow.set(rowMeta.getFieldIndex("costObjectId"), row.getLong(sourceRowMeta.getFieldIndex("costObjectId")));
        baseRow.set(rowMeta.getFieldIndex("relaCostObjectId"), row.getLong(sourceRowMeta.getFieldIndex("relaCostObjectId")));
        // These two columns are optional in the source; the lookups are checked for a negative
        // index, and unless both exist neither is copied, so the two output columns stay unset.
        int pccostcenterIndex = sourceRowMeta.getFieldIndex("pccostcenter", false);
        int processentryidIndex = sourceRowMeta.getFieldIndex("processentryid", false);
        if(pccostcenterIndex >= 0 && processentryidIndex >= 0) {
            baseRow.set(rowMeta.getFieldIndex("pccostcenter"), row.getLong(pccostcenterIndex));
            baseRow.set(rowMeta.getFieldIndex("processentryid"), row.getLong(processentryidIndex));
        }
        baseRow.set(rowMeta.getFieldIndex("subelement"), row.getLong(sourceRowMeta.getFieldIndex("subelement")));
        baseRow.set(rowMeta.getFieldIndex("subMatId"), row.getLong(sourceRowMeta.getFieldIndex("subMatId")));
        baseRow.set(rowMeta.getFieldIndex("subMatVerId"), row.getLong(sourceRowMeta.getFieldIndex("subMatVerId")));
        baseRow.set(rowMeta.getFieldIndex("subMatAuxId"), row.getLong(sourceRowMeta.getFieldIndex("subMatAuxId")));
        baseRow.set(rowMeta.getFieldIndex("calckeycol"), row.getLong(sourceRowMeta.getFieldIndex("calckeycol")));
        return baseRow;
    }

    /**
     * 例如[{"selement": "1002", "ssubelement": "5100", "sadjustamt": "82877260.86"}, {"selement": "1003", "ssubelement": "3120","sadjustamt": "1203.332892616251245599"}]
     * 解析为List<Object[]>,其中Object[]包括selement,ssubelement(子成本要素),sadjustamt
     */
    private List<Object[]> analysisJson(String json) {
        // A text that is not a JSON array fails here rather than being skipped.
        JSONArray arr = JSONArray.fromObject(json);
        List<Object[]> params = new ArrayList<>(arr.size());
        for(int i = 0; i < arr.size(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            Long selement = obj.getLong("selement");
            Long ssubelement = obj.getLong("ssubelement");
            // Entries whose selement or ssubelement CadEmptyUtils treats as empty are dropped, so
            // the result can be shorter than the array or empty.
            if(CadEmptyUtils.isEmpty(selement) || CadEmptyUtils.isEmpty(ssubelement)) {
                continue;
            }
            // Order matters to reduce: index 0 is selement, 1 is ssubelement, 2 is the amount.
            Object[] param = {selement, ssubelement, getAdjustAmt(obj)};
            params.add(param);
        }
        return params;
    }
    /**
     * 获取调整金额
     * JSON字段"sadjustamt": "82877260.86"
     */
    private BigDecimal getAdjustAmt(JSONObject obj) {
        // A missing sadjustamt gives zero; a present value is parsed from its exact text, keeping
        // every digit such as 1203.332892616251245599, and a non-numeric text makes the BigDecimal
        // constructor throw NumberFormatException.
        if(obj != null && obj.containsKey("sadjustamt")) {
            return new BigDecimal(obj.getString("sadjustamt"));
        }
        return BigDecimal.ZERO;
    }
}
