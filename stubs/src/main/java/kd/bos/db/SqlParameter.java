// Stand-in for the platform's kd.bos.db.SqlParameter (a SQL parameter for DB.executeBatch rows; only its value is bound, by position).
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {
    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
