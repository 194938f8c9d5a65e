// Stand-in for another application's service macc/cad SubElementAndMatService, called through
// DispatchServiceHelper.invokeBizService. Looks up on the store which cost element / sub-element a material's cost
// goes to: the store keeps no material-specific ones, so the default material sub-element (cad_subelement number
// "001") with its element (cad_elementdetail).
package kd.bos.servicehelper.dispatch;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.SubElementHelper;

public class SubElementAndMatService {

    /** getSubElementByOrg(orgId, Set materialIds, Date, boolean): material -> [element, sub-element]. */
    @SuppressWarnings("unchecked")
    public static Object getSubElementByOrg(Object[] args) {
        Long orgId = (Long) args[0];
        Collection<Long> materialIds = (Collection<Long>) args[1];
        Map<Long, Long[]> result = new HashMap<>();
        if (materialIds == null || materialIds.isEmpty()) {
            return result;
        }
        // The Date and boolean arguments go unread, so every material gets the same default pair,
        // unlike the real material-specific lookup.
        Long subElement = SubElementHelper.getDefSubElementId(orgId, "001");
        DynamicObject detail = QueryServiceHelper.queryOne("cad_elementdetail", "element",
                new QFilter[] {new QFilter("subelement", "=", subElement)});
        Long element = detail == null ? 0L : detail.getLong("element");
        for (Long materialId : materialIds) {
            result.put(materialId, new Long[] {element, subElement});
        }
        return result;
    }
}
