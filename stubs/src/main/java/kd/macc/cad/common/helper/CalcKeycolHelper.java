// Stand-in for the sibling module's kd.macc.cad.common.helper.CalcKeycolHelper: calculation key columns (extra
// dimensions such as lot or project by which costs are kept apart). The configured key fields of an org are kept
// in the background parameters "calcKeyCols" / "calcReductKeyCols" (comma separated; per org under "calcKeyCols.<orgId>").
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

/**
 * Key columns come from comma-split background parameters, and the cost account and application
 * arguments are ignored; costobjectGenKeyCol stores a hash of each cost object's dimension text in
 * calckeycol and saves the loaded objects.
 */
public class CalcKeycolHelper {
    /** Key fields the platform knows; anything else configured is an extension (custom) field. */
    private static final Set<String> STANDARD_KEYS = new HashSet<>(Arrays.asList("material", "matversion",
        "auxpty", "lot", "project", "tracknumber", "configuredcode", "wbs", "warehouse", "location"));

    public static Set<String> getCostaccountKeyCols(Long orgId, Long costAccountId, String appNum) {
        return split(CadBgParamUtils.getCadBgParamForString(orgId, "calcKeyCols", ""));
    }

    public static Set<String> getCostaccountReductKeyCols(Long orgId, Long costAccountId, String appNum) {
        return split(CadBgParamUtils.getCadBgParamForString(orgId, "calcReductKeyCols", ""));
    }

    /** The configured key fields that are extensions (never null). */
    public static List<String> getExtendKeyCol(Set<String> keys) {
        List<String> result = new ArrayList<>();
        if (keys != null) {
            for (String key : keys) {
                if (!STANDARD_KEYS.contains(key)) {
                    result.add(key);
                }
            }
        }
        return result;
    }

    /** ",<path> as <field>" for a select list: the header field if the entity has one, else the entry field. */
    public static String getEntityUseFields(MainEntityType entityType, String field) {
        boolean header = entityType != null && entityType.getProperty(field) != null;
        return "," + (header ? field : "entryentity." + field) + " as " + field;
    }

    /**
     * Gives each cost object of the map its key-column value (one id per distinct calc dimension text) in calckeycol
     * (the field of the common mode, the only one callers get); the filled ids go into updated.
     */
    public static void costobjectGenKeyCol(Long orgId, Long costAccountId, String appNum,
            Map<Long, Tuple2<String, String>> costobjectKeyColMap, Set<Long> updated, boolean unused,
            boolean isExtMarkup, String groupAccountType) {
        if (costobjectKeyColMap == null || costobjectKeyColMap.isEmpty()) {
            return;
        }
        String field = "calckeycol";
        DynamicObject[] costObjects = BusinessDataServiceHelper.load("cad_costobject", "id," + field,
            new QFilter[] {new QFilter("id", "in", costobjectKeyColMap.keySet())});
        for (DynamicObject costObject : costObjects) {
            Tuple2<String, String> dims = costobjectKeyColMap.get(costObject.getLong("id"));
            String text = dims == null || dims.t1 == null ? "" : dims.t1;
            costObject.set(field, keyColId(text));
            updated.add(costObject.getLong("id"));
        }
        SaveServiceHelper.save(costObjects);
    }

    /** A stable non-zero id for a dimension text. */
    private static long keyColId(String text) {
        long h = 1125899906842597L;
        for (int i = 0; i < text.length(); i++) {
            h = 31 * h + text.charAt(i);
        }
        return h == 0L ? 1L : Math.abs(h == Long.MIN_VALUE ? 1L : h);
    }

    private static Set<String> split(String value) {
        Set<String> keys = new LinkedHashSet<>();
        for (String s : value.split(",")) {
            if (!s.trim().isEmpty()) {
                keys.add(s.trim());
            }
        }
        return keys;
    }
}
