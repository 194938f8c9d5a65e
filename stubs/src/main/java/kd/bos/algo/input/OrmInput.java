// Stand-in for the platform's kd.bos.algo.input.OrmInput (in-memory engine for running this module outside the platform).
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A business-object query as the source of a DataSetX. The rows come from QueryServiceHelper.queryDataSet. A declared
 * RowMeta names and types the columns; it follows the select order, so columns are taken by position when the counts
 * agree, else by name.
 */
public class OrmInput implements Input {
    private static final long serialVersionUID = 1L;
    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private final RowMeta rowMeta;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this(algoKey, entityName, selectFields, filters, null);
    }

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters, RowMeta rowMeta) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.rowMeta = rowMeta;
    }

    /** The declared RowMeta, or null. */
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** Stand-in internal: runs the query now and returns its rows under the declared RowMeta (if any). */
    public DataSet read() {
        MemDataSet ds = MemDataSet.of(QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null));
        if (rowMeta == null) {
            return ds;
        }
        RowMeta src = ds.getRowMeta();
        Field[] fs = rowMeta.getFields();
        int[] idx = new int[fs.length];
        for (int i = 0; i < fs.length; i++) {
            idx[i] = fs.length == src.getFieldCount() ? i : src.getFieldIndex(fs[i].getName());
        }
        List<Object[]> out = new ArrayList<>(ds.rows().size());
        for (Object[] r : ds.rows()) {
            Object[] o = new Object[fs.length];
            for (int i = 0; i < fs.length; i++) {
                o[i] = fs[i].getDataType().convert(r[idx[i]]);
            }
            out.add(o);
        }
        return new MemDataSet(rowMeta, out);
    }
}
