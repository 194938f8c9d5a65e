// Stand-in for the platform's kd.bos.db.DB (native SQL). A small interpreter (SqlTables) for the statement shapes the
// module uses: INSERT ... VALUES, UPDATE ... SET ... WHERE, DELETE ... WHERE, SELECT cols|count(1) ... WHERE, with ?
// parameters and literals, '=' and 'in (...)' terms joined by AND; applied to the in-memory business-data store
// through the tables and columns of the entity metadata.
package kd.bos.db;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

public class DB {

    /** Runs one statement without parameters. */
    public static boolean execute(DBRoute route, String sql) {
        SqlTables.run(sql, new Object[0]);
        return true;
    }

    /** Runs one statement once per parameter row; a row holds plain values or SqlParameters, bound by position. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return SqlTables.runBatch(sql, params);
    }

    /** Runs a SELECT and gives its rows as a DataSet of the data engine (column names as the SELECT writes them). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        List<Object[]> rows = SqlTables.run(sql, new Object[0]);
        List<String> cols = SqlTables.columnNames(sql);
        String[] names = cols.toArray(new String[0]);
        DataType[] types = new DataType[names.length];
        for (int c = 0; c < names.length; c++) {
            Object sample = null;
            for (Object[] r : rows) {
                if (r.length > c && r[c] != null) {
                    sample = r[c];
                    break;
                }
            }
            // Column types come from the first non-null value in each column, so a column with
            // only nulls, or no rows at all, becomes StringType; the platform takes them from the
            // database's result metadata.
            types[c] = sample instanceof Long ? DataType.LongType : sample instanceof Integer ? DataType.IntegerType
                    : sample instanceof BigDecimal ? DataType.BigDecimalType : sample instanceof Boolean ? DataType.BooleanType
                    : sample instanceof Date ? DataType.TimestampType : DataType.StringType;
        }
        return Algo.create(algoKey).createDataSet(rows, new RowMeta(names, types));
    }
}
