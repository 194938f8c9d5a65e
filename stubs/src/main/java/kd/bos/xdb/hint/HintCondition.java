// Stand-in for the platform's kd.bos.xdb.hint.HintCondition (one condition of a sharding hint; no sharding here, so it keeps nothing).
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String column, String op, Object value) {
    }

    public HintCondition(String column, FilterType op, Object value) {
    }
}
