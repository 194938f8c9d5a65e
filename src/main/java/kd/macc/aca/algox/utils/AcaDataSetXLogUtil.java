/*
 * Writes selected rows of a data set to the log for debugging and leaves the data as it was. For a
 * local DataSet the rows are read at once from a copy. For a DataSetX, a LogRowsFunction step is
 * added that logs while passing every row on, so logging happens only when the job runs. Both
 * paths format their output through write, which also forwards the text to the message handler
 * when one is given.
 */
package kd.macc.aca.algox.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.action.DebugInfoMsgHandler;

/**
 * Debug logging of DataSet/DataSetX contents: the rows whose debug column equals the debug value
 * are written to the log and to the task-record row of the DebugInfoMsgHandler. The data passes
 * through unchanged.
 */
public class AcaDataSetXLogUtil {

    private static final Log logger = LogFactory.getLog(AcaDataSetXLogUtil.class);

    private AcaDataSetXLogUtil() {
    }

    /**
     * Logs every row of the set (read from a copy, so the set stays usable).
     */
    public static void logDataSet(DataSet ds, String title, DebugInfoMsgHandler msgHandler) {
        logDataSet(ds, null, null, title, msgHandler);
    }

    /**
     * Logs the rows whose column colName equals colVal (all rows when colName is empty); reads a
     * copy, so the set stays usable.
     */
    public static void logDataSet(DataSet ds, String colName, String colVal, String title,
            DebugInfoMsgHandler msgHandler) {
        if (ds == null) {
            return;
        }
        RowMeta meta = ds.getRowMeta();
        boolean all = StringUtils.isEmpty(colName);
        // A named column that is missing from the set logs nothing, not even the title.
        if (!all && meta.getFieldIndex(colName, false) < 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        // Iterating the copy leaves ds unread for the caller.
        for (Row row : ds.copy()) {
            // Values are compared as text, so a numeric column matches "1001" and a null cell
            // matches only "null".
            if (!all && !String.valueOf(row.get(colName)).equals(colVal)) {
                continue;
            }
            Object[] values = new Object[meta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            sb.append('\n').append(Arrays.toString(values));
            count++;
        }
        write(title, meta, sb, count, msgHandler);
    }

    /**
     * Adds a pass-through step to the pipeline that logs the matching rows when the job runs.
     * Without a column name or value, or when the column is absent, the set is returned as is.
     */
    public static DataSetX logDataSetX(DataSetX dsx, String colName, String colVal, String title,
            DebugInfoMsgHandler msgHandler) {
        // Unlike logDataSet, an empty column name does not mean all rows here; the set is returned
        // untouched.
        if (dsx == null || StringUtils.isEmpty(colName) || StringUtils.isEmpty(colVal)
                || dsx.getRowMeta().getFieldIndex(colName, false) < 0) {
            return dsx;
        }
        // Callers must carry on with the returned DataSetX; the original has no logging step.
        return dsx.reduceGroup(new LogRowsFunction(colName, colVal, title, msgHandler));
    }

    public static List<RowX> getListFromIterable(Iterable<RowX> rows) {
        // Copies the rows into a list so they can be walked more than once or counted.
        List<RowX> list = new ArrayList<>(16);
        for (RowX row : rows) {
            list.add(row);
        }
        return list;
    }

    /**
     * Copies the rows into a local DataSet with the given meta, ordered by orderArr when given.
     */
    public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String[] orderArr, RowMeta rowMeta) {
        List<Object[]> dataList = new ArrayList<>(16);
        for (RowX row : rows) {
            // Each row's values array becomes one row of the new set, so rowMeta must match those
            // values in count and order.
            dataList.add(row.values());
        }
        DataSet ds = Algo.create("kd.macc.aca.algox.utils.AcaDataSetXLogUtil").createDataSet(dataList.iterator(), rowMeta);
        // A null orderArr keeps the incoming row order.
        return orderArr == null ? ds : ds.orderBy(orderArr);
    }

    private static void write(String title, RowMeta meta, StringBuilder rows, int count,
            DebugInfoMsgHandler msgHandler) {
        // Example: title "cost" with 2 rows gives a line "cost (2)", then the field names, then
        // one line per row.
        String text = String.format("\n%s (%s)\n%s%s", title, count, Arrays.toString(meta.getFieldNames()), rows);
        logger.info(text);
        if (msgHandler != null) {
            msgHandler.dealInfoMsg(text);
        }
    }

    /** Emits every row unchanged and logs those whose debug column equals the debug value. */
    private static class LogRowsFunction extends GroupReduceFunction {
        private static final long serialVersionUID = 1L;
        private final String colName;
        private final String colVal;
        private final String title;
        private final DebugInfoMsgHandler msgHandler;

        LogRowsFunction(String colName, String colVal, String title, DebugInfoMsgHandler msgHandler) {
            this.colName = colName;
            this.colVal = colVal;
            this.title = title;
            this.msgHandler = msgHandler;
        }

        @Override
        public RowMeta getResultRowMeta() {
            // The result uses the source meta because rows leave unchanged.
            return sourceRowMeta;
        }

        @Override
        public void reduce(Iterable<RowX> rows, Collector out) {
            // Looked up on each call; logDataSetX has already checked that the column exists.
            int idx = sourceRowMeta.getFieldIndex(colName);
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (RowX row : rows) {
                if (String.valueOf(row.get(idx)).equals(colVal)) {
                    sb.append('\n').append(Arrays.toString(row.values()));
                    count++;
                }
                // Every row is emitted whether it matched or not, so the output equals the input.
                out.collect(row);
            }
            // Nothing is written for a call with no matching row.
            if (count > 0) {
                write(title, sourceRowMeta, sb, count, msgHandler);
            }
        }
    }
}
