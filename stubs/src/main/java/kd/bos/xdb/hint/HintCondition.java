// Stand-in for the platform's kd.bos.xdb.hint.HintCondition (one condition of a sharding hint; a plain value holder).
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    private final String column;
    private final Object op;
    private final Object value;

    public HintCondition(String column, String op, Object value) {
        this.column = column;
        this.op = op;
        this.value = value;
    }

    public HintCondition(String column, FilterType op, Object value) {
        this.column = column;
        this.op = op;
        this.value = value;
    }

    @Override
    public String toString() {
        return column + " " + op + " " + value;
    }
}
