/*
 * Maps a sub-element to its cost element by querying cad_elementdetail. The query is narrowed to
 * one element type only when that entity's metadata defines the elementtype field.
 */
package kd.macc.aca.algox.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本要素工具。
 */
public class AcaAlgoxElementHelper {

    /**
     * The cost element that a sub-element belongs to (cad_elementdetail: element, subelement).
     * When the element type master id is given and the mapping carries an element type, only the
     * mapping of that element type (a cost type's element table) counts.
     * Returns 0 when there is no mapping.
     */
    public static Long getElementBySubele(Long subElementId, Long elementTypeMasterId) {
        // A null or 0 sub-element returns 0 without a query, the same as the no-mapping result.
        if (subElementId == null || subElementId == 0L) {
            return 0L;
        }
        QFilter filter = new QFilter("subelement", "=", subElementId);
        MainEntityType type = EntityMetadataCache.getDataEntityType("cad_elementdetail");
        // The metadata check leaves the filter out when cad_elementdetail has no elementtype
        // property, so the query then spans all element types.
        if (elementTypeMasterId != null && elementTypeMasterId != 0L && type != null
            && type.findProperty("elementtype") != null) {
            filter.and("elementtype", "=", elementTypeMasterId);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_elementdetail", "element", filter.toArray());
        // The first row with a non-zero element wins, in query order; rows with elements 0 and 55
        // give 55.
        for (DynamicObject row : rows) {
            long element = row.getLong("element");
            if (element != 0L) {
                return element;
            }
        }
        return 0L;
    }
}
