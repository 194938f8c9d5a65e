package kd.macc.aca.algox.alloc;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class AcaMatAllocHelper {
    public static DataSet getClassifiedMaterialDataSet(Set<DynamicObject> materialGroupSet, DynamicObject materialGroupStandard) {
        // default material group standard when none is given
        Object pkValue = 730148448254487552L;
        if (materialGroupStandard != null) {
            pkValue = materialGroupStandard.getPkValue();
        }
        DataSet classifiedMaterialDataSet = null;
        // Returns null, not an empty dataset, when no groups are given.
        if (materialGroupSet != null && materialGroupSet.size() > 0) {
            Set<Long> groupIds = new HashSet(10);
            for (DynamicObject materialGroup : materialGroupSet) {
                long materialGroupId = materialGroup.getLong("id");
                groupIds.add(materialGroupId);
            }
            QFilter filter = new QFilter("standard", "=", pkValue);
            QFilter groupFilter = new QFilter("id", "in", groupIds);
            DynamicObjectCollection materialgroup = QueryServiceHelper.query("bd_materialgroup", "id,parent,longnumber", groupFilter.toArray());
            // Restricts the query to the chosen standard and to the selected groups plus their
            // descendants.
            filter.and(getGroupFilter(materialgroup, true, "longnumber"));
            Set<Long> allGroupIds = new HashSet(16);
            List<Tuple2<Long, String>> materialGroupIdAndLongNumberList = new ArrayList();
            DataSet groupDataSet = QueryServiceHelper.queryDataSet("FormulaUtil.getClassifiedMaterialDataSet", "bd_materialgroup", "id,longnumber", filter.toArray(), (String)null);
            // Same as try-with-resources: the dataset is always closed, and a close failure after
            // an error is attached as suppressed.
            Throwable primaryError = null;
            try {
                for (Row row : groupDataSet) {
                    allGroupIds.add(row.getLong("id"));
                    materialGroupIdAndLongNumberList.add(new Tuple2<>(row.getLong("id"), row.getString("longnumber")));
                }
            } catch (Throwable error) {
                primaryError = error;
                throw error;
            } finally {
                if (groupDataSet != null) {
                    if (primaryError != null) {
                        try {
                            groupDataSet.close();
                        } catch (Throwable closeError) {
                            primaryError.addSuppressed(closeError);
                        }
                    } else {
                        groupDataSet.close();
                    }
                }
            }
            Map<Long, List<Long>> groupToSubGroupMap = new HashMap(10);
            for (int i = 0; i < materialGroupIdAndLongNumberList.size(); i++) {
                Tuple2<Long, String> groupTuple = materialGroupIdAndLongNumberList.get(i);
                String groupNum = (String)groupTuple.t2;
                // Only the groups passed in act as main groups; descendants found by the query are
                // used only as subgroups. A group nested under two selected groups is listed under
                // both, so its detail rows come out once per main group after the join.
                if (groupNum != null && groupIds.contains(groupTuple.t1)) {
                    for (int j = 0; j < materialGroupIdAndLongNumberList.size(); j++) {
                        Tuple2<Long, String> subgroupTuple = materialGroupIdAndLongNumberList.get(j);
                        String subGroupNum = (String)subgroupTuple.t2;
                        // startsWith also holds for equal strings, so each selected group lists
                        // itself as its own subgroup. A longnumber is matched by raw prefix here,
                        // with no delimiter check.
                        if (subGroupNum != null && subGroupNum.startsWith(groupNum)) {
                            groupToSubGroupMap.computeIfAbsent(groupTuple.t1, t -> new ArrayList<>()).add(subgroupTuple.t1);
                        }
                    }
                }
            }
            RowMeta mainRowMeta = new RowMeta(new Field[] { new Field("maingroup", DataType.LongType), new Field("subgroup", DataType.LongType) });
            DataSetBuilder builder = Algo.create("maingrouptosub").createDataSetBuilder(mainRowMeta);
            for (Map.Entry<Long, List<Long>> entry : groupToSubGroupMap.entrySet()) {
                for (Long subGroupId : entry.getValue()) {
                    builder.append(new Object[] { entry.getKey(), subGroupId });
                }
            }
            DataSet mainGroupDataSet = builder.build();
            QFilter groupfilter = new QFilter("group", "in", allGroupIds);
            DataSet materialGroupDataSet = QueryServiceHelper.queryDataSet("FormulaUtil.getClassifiedMaterialDataSet", "bd_materialgroupdetail", "group as materialgroup,material", groupfilter.toArray(), (String)null);
            materialGroupDataSet = materialGroupDataSet.leftJoin(mainGroupDataSet).on("materialgroup", "subgroup").select(new String[] { "materialgroup", "material" }, new String[] { "maingroup" }).finish();
            // Details whose group has no main group keep their own group; all others are reported
            // under the selected main group.
            classifiedMaterialDataSet = materialGroupDataSet.select("material,case when maingroup is not null then maingroup else materialgroup end as materialgroup");
        }
        return classifiedMaterialDataSet;
    }
    public static QFilter getGroupFilter(DynamicObjectCollection materialgroupColl, boolean isFromFilteInfo, String fieldName) {
        if (materialgroupColl != null && materialgroupColl.size() > 0) {
            DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
            GroupProp group = (GroupProp)(Object)property;
            String longNumberDLM = "";
            if ((Object)group instanceof ParentBasedataProp) {
                longNumberDLM = ((ParentBasedataProp)(Object)group).getLongNumberDLM();
            }
            // Starts from an always-false filter so each OR adds one alternative. An empty or null
            // collection instead returns an always-true filter.
            QFilter groupFilter = QFilter.of("1 != 1", new Object[0]);
            Set<String> groupNumSet = new HashSet(16);
            for (DynamicObject matgroup : materialgroupColl) {
                String longnumber;
                if (isFromFilteInfo) {
                    longnumber = matgroup.getString("longnumber");
                } else if (matgroup.getDataEntityType().getProperties().get("fbasedataid") == null) {
                    longnumber = matgroup.getString("longnumber");
                } else {
                    longnumber = matgroup.getDynamicObject("fbasedataid").getString("longnumber");
                }
                // The like pattern with the delimiter matches descendants only. The exact "in"
                // match below adds the groups themselves. If the parent property is not a
                // ParentBasedataProp, no delimiter is inserted.
                groupFilter.or(new QFilter(fieldName, "like", longnumber + longNumberDLM + "%"));
                groupNumSet.add(longnumber);
            }
            if (!groupNumSet.isEmpty()) {
                groupFilter.or(new QFilter(fieldName, "in", groupNumSet));
            }
            return groupFilter;
        } else {
            return QFilter.of("1=1", new Object[0]);
        }
    }
    public static boolean isInteger(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        // The whole string must be digits: "123" is true, "-1" and "1.0" are false. The blank
        // check above is needed because * also matches "". There is no length bound.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(text).matches();
    }
    public static DataSet getCostDriverValue(Map<String, Object> itemMap, boolean isMaterialGroup) {
        String stdNumber = String.valueOf(itemMap.get("stdnumber"));
        return getCostCenterValues(stdNumber, itemMap, isMaterialGroup, true);
    }
    private static DataSet union(DataSet dataSet1, DataSet dataSet2) {
        if (dataSet1 == null && dataSet2 == null) {
            return null;
        } else if (dataSet1 == null) {
            return dataSet2;
        } else if (dataSet2 == null) {
            return dataSet1;
        } else {
            // distinct also drops duplicates that existed inside a single input.
            DataSet result = dataSet1.union(dataSet2).distinct();
            return result;
        }
    }
    public static String getStrKey(String materialId, Long matVersionId, Long auxptyId, Long manuorg, Date createDate) {
        // Example: ("100", null, 5, 7, null) gives "100@0@5@7". Empty ids become 0. The date
        // segment is appended only when present, so keys with and without a date have different
        // lengths.
        materialId = AcaAlgoxEmptyOrZeroUtils.isEmpty(matVersionId) ? materialId + "@0" : materialId + "@" + matVersionId;
        materialId = AcaAlgoxEmptyOrZeroUtils.isEmpty(auxptyId) ? materialId + "@0" : materialId + "@" + auxptyId;
        materialId = AcaAlgoxEmptyOrZeroUtils.isEmpty(manuorg) ? materialId + "@0" : materialId + "@" + manuorg;
        if (createDate != null) {
            materialId = materialId + "@" + createDate.getTime();
        }
        return materialId;
    }

    /**
     * conflict and allocDimSet are filled as side effects when they are not null.
     */
    public static Map<String, String> getMatAllocStdMap(Long orgId, Long costAccount, String appnum, Map<String, Tuple<String, String>> conflict, Set<String> allocDimSet) {
        DataSet stdDataSet = getAllMaterialAllocStdandard(orgId, costAccount, appnum);

        Map<String, String> map = matchMaterialGroup(stdDataSet, conflict, allocDimSet);
        return map;
    }

    public static Map<String, String> getMatAllocStdMap(Long orgId, Long costAccount, String appnum) {
        return getMatAllocStdMap(orgId, costAccount, appnum, null, null);
    }


    protected static Map<String, String> matchMaterialGroup(DataSet stdDataSet, Map<String, Tuple<String, String>> conflict, Set<String> allocDimSet) {
        Map<String, String> map = new HashMap(32);
        // The dataset is read once through hasNext/next and cannot be iterated again afterwards.
        if (stdDataSet.isEmpty()) {
            return map;
        }
        while (stdDataSet.hasNext()) {
            Row row = (Row)stdDataSet.next();
            // 成本动因
            Long costdriverId = row.getLong("costdriver");
            // 分配维度
            String allocdim = row.getString("allocdim");
            if(!CadEmptyUtils.isEmpty(allocdim)){
                String[] split = allocdim.split(",");
                for (String dim : split){
                    String field = dim;
                    if(!CadEmptyUtils.isEmpty(dim)){
                        // The "lot" dimension is collected under the field name lotcoderule. Other
                        // names are added unchanged.
                        if("lot".equals(dim)){
                            field = "lotcoderule";
                        }
                        if(allocDimSet!=null)
                            allocDimSet.add(field);
                    }
                }
            }
            // Example: costdriver 12 with allocdim "lot,auxpty" gives "12@lot,auxpty". A null
            // allocdim gives "12@null".
            String costdriverKey = String.format("%s@%s", costdriverId,allocdim);

            Long materialgroup = getRowLongVal(row, "materialgroup");
            if (CadEmptyUtils.isEmpty(materialgroup)) {
                // The last segment is the materialgroup value, which is empty here. getRowLongVal
                // turns nulls into 0, so keys read "0", never "null".
                String uniqKey = String.format("%s@%s@%s@%s@%s@%s@%s", getRowLongVal(row, "org"),
                        getRowLongVal(row, "manuorg") ,
                        getRowLongVal(row, "costcenter"),
                        getRowLongVal(row, "bmaterial"),
                        getRowLongVal(row, "matversion"),
                        getRowLongVal(row, "auxpty"),
                        materialgroup);
                map.put(uniqKey, costdriverKey);
            }else {
                String billNo = row.getString("billno");
                //主界面物料组标准
                Long materialGroupStandard = getRowLongVal(row, "standard");
                if (CadEmptyUtils.isEmpty(materialGroupStandard)) {
                    materialGroupStandard = 730148448254487552L;
                }
                //单据分录物料组标准
                Long entryStandard = getRowLongVal(row, "entrystandard");
                String materialGroupNumber = row.getString("materialgrouplongnumber");
                Set<Long> materialIds = getGroupMaterial(materialgroup, entryStandard, materialGroupNumber);
                // One key per material of the group and its descendants. A later row with the same
                // key overwrites the earlier cost driver.
                for (Long id : materialIds) {
                    String uniqKey = String.format("%s@%s@%s@%s@%s@%s@%s", getRowLongVal(row, "org"),
                            getRowLongVal(row, "manuorg"),
                            getRowLongVal(row, "costcenter"),
                            getRowLongVal(row, "bmaterial"),
                            getRowLongVal(row, "matversion"),
                            getRowLongVal(row, "auxpty"),
                            id);

                    map.put(uniqKey, costdriverKey);
                    // 分录物料组标准与主界面物料组标准不一致
                    if (!materialGroupStandard.equals(entryStandard) && conflict != null) {
                        conflict.put(uniqKey, new Tuple<>(billNo, materialGroupNumber));
                    }
                }
            }
        }
        return map;
    }

    private static DataSet getAllMaterialAllocStdandard(Long orgId, Long costAccount, String appnum) {
        QFilter stdFilter = QFilter.of("billstatus =?", new Object[] { "C" });
        stdFilter = stdFilter.and(new QFilter("org", "=", orgId));
        // Matches both the given cost account and the shared entry stored as 0.
        stdFilter = stdFilter.and(new QFilter("costaccount", "in", new Long[] { costAccount, Long.valueOf(0L) }));
        stdFilter = stdFilter.and("appnum", "=", appnum);
        // Only standards that have not yet expired and whose billstatus is C are read.
        stdFilter = stdFilter.and("expdate", ">=", new Date());
        DataSet resultDataSet = QueryServiceHelper.queryDataSet("MatAllocHelper.getMatAllocStdMap", "sca_matallocstd", "id,billno,org,costaccount,manuorg,allocentry.costcenter costcenter,allocentry.bmaterial bmaterial,allocentry.matversion matversion,allocentry.auxpty auxpty,allocentry.materialgroup materialgroup,allocentry.materialgroup.longnumber materialgrouplongnumber,allocentry.materialgroup.standard entrystandard,allocentry.costdriver costdriver,allocentry.allocdim allocdim,materialgroupstandard standard", new QFilter[] { stdFilter }, null);
        // Rows for the given cost account take precedence. Shared rows (costaccount 0) are used
        // only when no account-specific row exists at all. copy() lets resultDataSet be filtered a
        // second time for the fallback.
        DataSet stdDataSet = resultDataSet.copy().filter("costaccount > 0");
        if (stdDataSet.isEmpty()) {
            stdDataSet = resultDataSet.filter("costaccount = 0");
        }
        return stdDataSet;
    }

    public static Set<Long> getGroupMaterial(Long groupId, Long standardId, String groupLongNum) {
        Set<Long> groupIds = Sets.newHashSet();
        // The given group is always included, even when no longnumber is given and descendants are
        // skipped.
        groupIds.add(groupId);
        if (StringUtils.isNotEmpty(groupLongNum)) {
            DynamicProperty property = EntityMetadataCache.getDataEntityType("bd_materialgroup").getProperty("parent");
            GroupProp group = (GroupProp)(Object)property;
            // Falls back to "!" when the parent property is not a ParentBasedataProp.
            String longNumberDLM = "!";
            if ((Object)group instanceof ParentBasedataProp) {
                longNumberDLM = ((ParentBasedataProp)(Object)group).getLongNumberDLM();
            }
            QFilter groupFilter = new QFilter("standard", "=", standardId);
            // Matches descendants of the group within the given standard only.
            groupFilter.and("longnumber", "like", groupLongNum + longNumberDLM + "%");
            DataSet groupDs = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroup", "id,number,standard", groupFilter.toArray(), null);
            Throwable groupError = null;
            try {
                for (Row row : groupDs) {
                    groupIds.add(row.getLong("id"));
                }
            } catch (Throwable error) {
                groupError = error;
                throw error;
            } finally {
                if (groupDs != null) {
                    if (groupError != null) {
                        try {
                            groupDs.close();
                        } catch (Throwable closeError) {
                            groupError.addSuppressed(closeError);
                        }
                    } else {
                        groupDs.close();
                    }
                }
            }
        }
        Set<Long> materialIds = Sets.newHashSet();
        QFilter filter = new QFilter("group", "in", groupIds);
        DataSet classifiedMaterialDataSet = QueryServiceHelper.queryDataSet(MaterialGroupHelper.class.getName(), "bd_materialgroupdetail", "material", filter.toArray(), null);
        Throwable materialError = null;
        try {
            for (Row row : classifiedMaterialDataSet) {
                materialIds.add(row.getLong("material"));
            }
        } catch (Throwable error) {
            materialError = error;
            throw error;
        } finally {
            if (classifiedMaterialDataSet != null) {
                if (materialError != null) {
                    try {
                        classifiedMaterialDataSet.close();
                    } catch (Throwable closeError) {
                        materialError.addSuppressed(closeError);
                    }
                } else {
                    classifiedMaterialDataSet.close();
                }
            }
        }
        return materialIds;
    }
    private static Long getRowLongVal(Row row, String key) {
        return getLongVal(row.getLong(key));
    }

    private static Long getLongVal(Long val) {
        // Nulls become 0 so string keys built from them stay comparable.
        if (val == null) {
            return 0L;
        }
        return val;
    }

    public static String getMatAllocStdCostDriver(Long orgId, Long manuOrg, Long costcenter, Long material, Long matversion, Long auxpty, Long materialgroup, Map<String, String> stdMap) {
        return getMatAllocStdCostDriver(orgId, manuOrg, costcenter, material, matversion, auxpty, materialgroup, stdMap, null, null);
    }
}
