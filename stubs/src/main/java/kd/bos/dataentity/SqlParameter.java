// Stand-in for the platform's kd.bos.dataentity.SqlParameter (a named, typed SQL parameter value).
package kd.bos.dataentity;

public class SqlParameter {
    private final String name;
    private final int dbType;
    private final Object value;

    /** @param dbType a java.sql.Types constant */
    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
