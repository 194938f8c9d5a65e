// Stand-in for the sibling module's kd.macc.cad.common.utils.CadUtils.
package kd.macc.cad.common.utils;

import java.util.Set;

public class CadUtils {

    /** "(1,2,3)" for splicing after "in"/"not in"; "(0)" for an empty set so the SQL stays valid. */
    public static String setToSql(Set<Long> ids) {
        StringBuilder sb = new StringBuilder("(");
        if (ids == null || ids.isEmpty()) {
            sb.append('0');
        } else {
            for (Long id : ids) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(id);
            }
        }
        return sb.append(')').toString();
    }
}
