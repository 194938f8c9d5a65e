// Stand-in for the platform's kd.bos.dataentity.SqlParameter (a named, typed SQL parameter value).
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    /** @param dbType a java.sql.Types constant */
    public SqlParameter(String name, int dbType, Object value) {
        // The name and dbType arguments are dropped and only the value is kept, unlike the
        // platform's class, which also keeps the name and type.
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
