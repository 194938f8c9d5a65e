// Stand-in for the platform's kd.bos.orm.datamanager.ReadWhere (a SQL where clause with its ? parameters, for IDataManager.read).
package kd.bos.orm.datamanager;

import java.util.List;

import kd.bos.dataentity.SqlParameter;

public class ReadWhere {
    private final String where;
    private final List<SqlParameter> params;

    /** @param where e.g. "fid = ?", on the columns of the entity's table */
    public ReadWhere(String where, List<SqlParameter> params) {
        this.where = where;
        this.params = params;
    }

    public String getWhere() {
        return where;
    }

    public List<SqlParameter> getParams() {
        return params;
    }
}
