// Stand-in for the sibling module's kd.macc.cad.common.utils.CadBgParamUtils: background parameters read from the
// business-data store (entity cad_bgparam: key, value; an org-scoped value is keyed "key.orgId").
package kd.macc.cad.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CadBgParamUtils {

    public static String getCadBgParamForString(String key, String def) {
        String value = read(null, key);
        return value == null ? def : value;
    }

    /** Org-scoped parameter: the row keyed "key.orgId" if there is one, else the plain key. */
    public static String getCadBgParamForString(Long orgId, String key, String def) {
        String value = read(orgId, key);
        return value == null ? def : value;
    }

    public static int getCadParamForInt(String key, int def) {
        String value = read(null, key);
        try {
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double getCadParamForDouble(String key, double def) {
        String value = read(null, key);
        try {
            return value == null ? def : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The value of key; for an org, a row keyed "key.orgId" wins over the plain "key". */
    private static String read(Long orgId, String key) {
        String orgKey = orgId == null ? null : key + "." + orgId;
        String plain = null;
        for (DynamicObject row : QueryServiceHelper.query("cad_bgparam", "key,value",
                new QFilter[] {new QFilter("key", "in", orgKey == null ? new String[] {key} : new String[] {key, orgKey})})) {
            if (orgKey != null && orgKey.equals(row.getString("key"))) {
                return row.getString("value");
            }
            plain = row.getString("value");
        }
        return plain;
    }
}
