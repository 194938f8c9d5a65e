/*
 * Queries material group data. It finds which group each material belongs to under a group
 * standard, filtered by the selected groups and materials, and reads the separator used in group
 * long numbers from the metadata of the group's parent property.
 */
package kd.macc.aca.algox.utils;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;

/**
 * 物料分类工具。
 */
public class MaterialGroupHelper {

    /** default material group standard when none is given */
    private static final Long DEFAULT_GROUP_STANDARD = 730148448254487552L;

    /**
     * Material → group classification under a group standard. Columns: material, materialgroup,
     * materialgroupnumber, longnumber. When groups are selected only their materials (including
     * those of their descendants) are returned; isFromFilterInfo tells whether the selected objects
     * are groups themselves (true) or multi-select rows holding the group in fbasedataid (false).
     * materialIds (null or empty = all) limits the materials.
     */
    public static DataSet getClassifiedMaterialDataSet(DynamicObjectCollection materialGroups, boolean isFromFilterInfo,
        DynamicObject materialGroupStd, Set<Long> materialIds) {
        // With no standard given, the fixed default standard is used, so the query always has a
        // standard.
        Object stdId = materialGroupStd == null ? DEFAULT_GROUP_STANDARD : materialGroupStd.getPkValue();
        QFilter filter = new QFilter("group.standard", "=", stdId);
        if (materialIds != null && !materialIds.isEmpty()) {
            filter.and("material", "in", materialIds);
        }
        if (materialGroups != null && !materialGroups.isEmpty()) {
            // The group filter is built on group.longnumber by AcaMatAllocHelper.
            filter.and(AcaMatAllocHelper.getGroupFilter(materialGroups, isFromFilterInfo, "group.longnumber"));
        }
        // distinct drops duplicate result rows, such as one material listed twice in the same
        // group.
        return QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroupdetail",
            "material,group materialgroup,group.number materialgroupnumber,group.longnumber longnumber",
            filter.toArray(), null).distinct();
    }

    /**
     * Delimiter between the segments of a material group's long number ("!" when the group's parent
     * property does not define one).
     */
    public static String getLongNumberDLM() {
        DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
        // Any other property type, or a null or empty delimiter, falls back to "!".
        if ((Object) property instanceof ParentBasedataProp) {
            String dlm = ((ParentBasedataProp) (Object) property).getLongNumberDLM();
            if (dlm != null && !dlm.isEmpty()) {
                return dlm;
            }
        }
        return "!";
    }
}
