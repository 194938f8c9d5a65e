/*
 * Debug helpers for algo X data sets. logDataSetX inserts a pass-through step that prints each
 * group of rows to standard output, and the other methods render a row meta as Java source or rows
 * as JSON text. Rows pass through logDataSetX unchanged, so it can sit between pipeline steps
 * without altering results.
 */
package kd.macc.aca.algox.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 算法X日志打印工具类
 */
public class DataSetLogUtil {

    /**
     * 打印dsx
     * @param groupby groupby字段，如果为null，则不分组
     */
    public static DataSetX logDataSetX(DataSetX dsx, String[] groupby, String message) {
        // The result meta is the source meta, and every buffered row is collected again, so
        // downstream steps see the same rows and columns.
        GroupReduceFunction groupFunc = new GroupReduceFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public void reduce(Iterable<RowX> rows, Collector cols) {
                // Each group is held fully in memory because it is read twice: once to build the
                // printed data set and once to pass the rows on.
                Iterator<RowX> it = rows.iterator();
                List<RowX>  listRow = new ArrayList<>();
                while(it.hasNext()){
                    RowX rowx = it.next();
                    listRow.add(rowx);
                }

                DataSet ds = AcaDataSetXLogUtil.getDsFromAlgoxRows(listRow, null, sourceRowMeta);
                System.out.println("logDataSetX:"+ message);
                ds.print(true);


                //把原始数据 往下游传递
                for(RowX rowx : listRow){
                    cols.collect(rowx);
                }
            }
        };
        // A null groupby treats the whole data set as one group, so it is printed as a single
        // block.
        if (groupby != null){
            return dsx.groupBy(groupby).reduceGroup(groupFunc);
        } else {
            return dsx.reduceGroup(groupFunc);
        }
    }


    /**
     * 将RowMeta 1:1 打印成java 代码
     */
    public static String getRowMetaString(RowMeta rowMeta){
        // Each field produces one line, such as new Field("qty", DataType.BigDecimalType), and
        // every line ends with a comma, the last one included.
        StringBuilder sb = new StringBuilder();
        sb.append("RowMeta rowMeta = new RowMeta(\n");
        for(Field field : rowMeta.getFields()){
            sb.append(String.format(
                    "new Field(\"%s\", %s),\n",
                    field.getName(),
                    getDataTypeCodeStr(field.getDataType())));
        }
        sb.append(");");
        return sb.toString();
    }

    /**
     * 将 RowX列表打印成String
     */
    public static String listRowToStr(List<RowX> rows){
        // Produces a JSON array with one value array per row, such as [[1,"a"],[2,"b"]].
        List<Object[]> objects = new ArrayList<>(10);
        for(RowX row : rows){
            objects.add(row.values());
        }
        return JSON.toJSONString(objects);
    }

    /**
     * 将 RowX打印成String
     */
    public static String rowToStr(RowX rows){
        return JSON.toJSONString(rows.values());
    }

    /**
     * 获取DataType对应的生成RowMeta的代码
     */
    private static String getDataTypeCodeStr(DataType dt){
        // Seven common types map to the names of their DataType constants; any other type falls
        // back to the type's own name.
        if (dt.equals(DataType.BigDecimalType)){
            return "DataType.BigDecimalType";
        } else if (dt.equals(DataType.BooleanType)){
            return "DataType.BooleanType";
        } else if (dt.equals(DataType.DoubleType)){
            return "DataType.DoubleType";
        } else if (dt.equals(DataType.IntegerType)){
            return "DataType.IntegerType";
        } else if (dt.equals(DataType.LongType)){
            return "DataType.LongType";
        } else if (dt.equals(DataType.StringType)){
            return "DataType.StringType";
        } else if (dt.equals(DataType.TimestampType)){
            return "DataType.TimestampType";
        }
        return dt.getName();
    }
}
