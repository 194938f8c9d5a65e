/*
 * Checks the period's material-issue links for circular use, where a material directly or
 * indirectly consumes itself, and fails the calculation check with detail lines naming each loop
 * and the bills behind its links. doCheck reads the cached issue dataset from the check context.
 * Depending on the nestMatDealPerform background parameter, it either runs an iterative
 * strongly-connected-component search (checkNestMaterial, grouping) or a recursive path search
 * that records looping paths as '@'-separated id strings (getMaterialNode, concatPath). Both
 * branches then fetch bill numbers through pathToBillNos and getMatAllocDs, build messages, cut
 * each to 255 characters and write them to the single check context.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @description: 嵌套领料检查
 */
public class NestMatCheckAction extends AbstractSingleCalcCheckAction {

    private static final Log logger = LogFactory.getLog(NestMatCheckAction.class);
    /**
     * Returns without adding anything when the context marks an iterative nest calculation or
     * holds no cached issue dataset. Otherwise, results go to getSingleCheckContext, which is
     * marked failed only when at least one detail line was added.
     */
    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();
        if (context.getParams().get("isIterativeNestCalc") != null && context.getParams().get("isIterativeNestCalc").equals(Boolean.TRUE)) {
            // 循环嵌套计算的话，直接不做嵌套领料检查
            return;
        }

        // Mode switch, default "1": "4" uses the component search in checkNestMaterial. "1" runs
        // the path search and remembers finished materials in nestMatIds so they are not expanded
        // again. Any other value runs the path search without that memory.
        String nestMatDealPerform = CadBgParamUtils.getCadBgParamForString("nestMatDealPerform", "1");
        if ("4".equals(nestMatDealPerform)) {
            checkNestMaterial();
            return;
        }

        // Cap on recorded loop paths; concatPath stops expanding once the error set holds more
        // than this many. The context parameter Nestmatcheck overrides it and must parse as an
        // int, or parseInt throws.
        int maxErrorSize = 2000;
        if (context.getParams().get("Nestmatcheck") != null) {
            maxErrorSize = Integer.parseInt(context.getParams().get("Nestmatcheck").toString());
        }

        if(context.getParams().get("CacheMatallocDataSet") == null) {
            return;
        }
        DataSet cacheMatallocDataSet = (DataSet)context.getParams().get("CacheMatallocDataSet");
        // 输出用的物料编码；
        Map<String,String> materialInfo = Maps.newHashMapWithExpectedSize(1000);
        // 被引用的物料成本对象
        Map<Long,Set<Material>> materialsMap = Maps.newHashMapWithExpectedSize(1600);
        // 获取存在领用关系的物料集合
        Set<Material> materials = getMaterialNode(cacheMatallocDataSet, materialInfo, materialsMap);
        logger.info("嵌套检查生成的节点数：{}", materials.size());
        Set<String> errorMatList = Sets.newHashSetWithExpectedSize(10);

        Set<Long> nestMatIds = null;
        if ("1".equals(nestMatDealPerform)) {
            nestMatIds = Sets.newHashSetWithExpectedSize(1024);
        }
        for (Material mat : materials) {
            // A row whose material issues to itself is a loop of one; it is recorded as @id@id@
            // and not expanded.
            if (mat.getMaterialId() == mat.getParentId()){
                errorMatList.add(String.format("@%s@%s@", mat.getParentId(),mat.getMaterialId()));
                continue;
            }
            // 遍历材料，找包含该材料的领料关系
            if (mat.getParentId() != 0) {
                // Seeds the path with parent then material, so a descendant equal to either is
                // caught as a loop in concatPath. A parent id of 0 leaves only the material itself
                // in the seed.
                mat.setPath(String.format("@%s@%s@", mat.getParentId(), mat.getMaterialId()));
            }
            else {
                mat.setPath(String.format("@%s@",mat.getMaterialId()));
            }

            // Walks every descendant reachable through materialsMap, extending paths and adding
            // looping segments to errorMatList.
            concatPath(mat, materialsMap, errorMatList, maxErrorSize, nestMatIds);

            // Added only after the whole subtree has been walked, so in mode "1" later walks stop
            // at this material instead of repeating it.
            if (nestMatIds != null) {
                nestMatIds.add(mat.getMaterialId());
            }
        }

        // 成组生成日志
        if (errorMatList.isEmpty()){
            return;
        }

        logger.info("嵌套节点数：{}", errorMatList.size());
        // 转换成列表
        List<String> errorMats = new ArrayList<>(errorMatList);

        // 清除重复嵌套路径消息
        errorMats = clearDubMatInfo(errorMats);

        // Maps each material@submaterial link among the looping materials to the bill numbers that
        // record it.
        Map<String, Set<String>> matAllocToBillNosMap = pathToBillNos(errorMats);

        // 路径换 消息
        List<String> errorMsgs = getNestPath(errorMats, materialInfo, matAllocToBillNosMap);

        // 输出的路径 - 并设置异常
        for (String nest : errorMsgs) {
            // Detail text is cut to its first 255 characters.
            String detailMsg = nest.length() > 255 ? nest.substring(0, 255) : nest;
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(0L);
            info.setCheckDetailResult(detailMsg);
            this.getSingleCheckContext().getCheckDetailResult().add(info);
        }

        // The count reported is the number of distinct loops left after merging, not the number of
        // detail lines.
        String checkDesc = String.format(
                ResManager.loadKDString("“%s”条领料关系存在循环领用，请检查。",
                        "NestMatCheckAction_2",
                        "macc-aca-algox",
                        new Object[0]),
                errorMats.size());

        if(CadEmptyUtils.isEmpty(this.getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        this.getSingleCheckContext().setPass(false);
        this.getSingleCheckContext().setCheckResult(checkDesc);
    }

    /**
     * Component-based variant for mode "4". It builds a graph from material id strings to the
     * submaterial ids issued to them. It then finds every strongly connected component of two or
     * more materials with grouping and reports each as one loop plus its internal links. Unlike
     * the path search it has no error cap, and the count reported is the number of components.
     */
    private void checkNestMaterial() {
        CalcCheckContext context = getContext();
        if(context.getParams().get("CacheMatallocDataSet") == null) {
            return;
        }

        DataSet cacheMatallocDataSet = (DataSet)context.getParams().get("CacheMatallocDataSet");
        // 输出用的物料编码；
        Map<String,String> materialNumberMap = new HashMap<>(1024);
        // 被引用的物料成本对象
        Map<String,Set<String>> materialMap = new HashMap<>(1024);
        for (Row row : cacheMatallocDataSet) {
            String material = row.getString("material");
            String materialNumber = row.getString("materialnumber");
            String subMaterial = row.getString("submaterial");
            String subMaterialNumber = row.getString("submaterialnumber");

            // Numbers come from the dataset for both ends of each link; materials still lacking
            // one are filled from bd_material when messages are built.
            materialNumberMap.put(material, materialNumber);
            materialNumberMap.put(subMaterial, subMaterialNumber);
            materialMap.computeIfAbsent(material,k -> new HashSet<>(128)).add(subMaterial);
        }

        // Tarjan state: dfn holds each material's discovery order, low the smallest order
        // reachable from it, trace the discovered materials not yet placed in a component, and
        // stack the explicit depth-first stack used instead of recursion.
        Map<String, Integer> dfn = new HashMap<>(1024);
        Map<String, Integer> low = new HashMap<>(1024);
        Deque<String> trace = new ArrayDeque<>(1024);
        Deque<String> stack = new ArrayDeque<>(1024);

        int index = 0;
        List<List<String>> nestMaterialGroup = new ArrayList<>(64);
        for (Map.Entry<String, Set<String>> entry : materialMap.entrySet()) {
            String material = entry.getKey();
            // index is threaded through calls so discovery numbers stay unique across the whole
            // graph, and materials discovered from an earlier start are skipped. Materials that
            // only appear as submaterials have no key here and are reached through their parents.
            if (!dfn.containsKey(material)) {
                index = grouping(material, materialMap, dfn, low, trace, stack, index, nestMaterialGroup);
            }
        }

        logger.info("嵌套组数量：{}", nestMaterialGroup.size());

        if (nestMaterialGroup.isEmpty()) {
            return;
        }

        // 获取错误的物料
        List<String> errorMats = new ArrayList<>(1024);
        // Members of all components, flattened, are the ids whose links are looked up in the bill
        // query.
        for (List<String> list : nestMaterialGroup) {
            errorMats.addAll(list);
        }

        List<String> errorInfo = new ArrayList<>(128);
        String tipMsg = ResManager.loadKDString("物料“%s”存在循环领用。", "NestMatCheckAction_3", "macc-aca-algox", new Object[0]);
        String pathMsg = ResManager.loadKDString("领料关系“%1$s>%2$s”对应的单据数为“%3$s”张，单据号“%4$s”。", "NestMatCheckAction_4", "macc-aca-algox", new Object[0]);
        Map<String, Set<String>> billNoMap = pathToBillNos(errorMats);

        for (List<String> list : nestMaterialGroup) {
            List<String> path = new ArrayList<>(10);
            StringBuilder tip = new StringBuilder();
            String preMaterial = null;
            for (int i = 0; i < list.size(); i++) {
                // Components are filled by draining trace from its end, so reading the list
                // backwards gives discovery order, e.g. a list [C, B, A] prints as A->B->C.
                String curMaterial = list.get(list.size() - i - 1);
                if (i > 0) {
                    tip.append("->");
                }

                // When the dataset gave no number, the material record is loaded by id so the
                // message can still show a code, and the number is cached in materialNumberMap.
                if (StringUtils.isBlank(materialNumberMap.get(curMaterial))) {
                    materialNumberMap.put(curMaterial,
                            BusinessDataServiceHelper.loadSingle(curMaterial,"bd_material").getString("number"));
                }

                if(preMaterial == null) {
                    tip.append(materialNumberMap.get(curMaterial));
                    preMaterial = curMaterial;
                } else {
                    tip.append(materialNumberMap.get(curMaterial));
                    preMaterial = curMaterial;
                }
            }

            // Every ordered pair of members joined by a direct link yields one bill line when
            // bills exist for it. Each member has a submaterial set, since in a component of two
            // or more every member links to another member.
            for (String material : list) {
                Set<String> subMaterial = materialMap.get(material);

                for (String s : list) {
                    if (subMaterial.contains(s)) {
                        Set<String> billNos = billNoMap.get(String.format("%s@%s", material, s));
                        if (!CadEmptyUtils.isEmpty(billNos)) {
                            path.add(String.format(pathMsg, materialNumberMap.get(material),
                                    materialNumberMap.get(s), billNos.size(), getCollectionStr(billNos)));
                        }
                    }
                }
            }

            errorInfo.add(String.format(tipMsg, tip));
            errorInfo.addAll(path);
        }

        // 输出的路径 - 并设置异常
        for (String nest : errorInfo) {
            String detailMsg = nest.length() > 255 ? nest.substring(0, 255) : nest;
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            info.setCostCenter(0L);
            info.setCheckDetailResult(detailMsg);
            this.getSingleCheckContext().getCheckDetailResult().add(info);
        }

        String checkDesc = String.format(
                ResManager.loadKDString("“%s”条领料关系存在循环领用，请检查。",
                        "NestMatCheckAction_2",
                        "macc-aca-algox",
                        new Object[0]),
                nestMaterialGroup.size());

        // Reached only when at least one component exists, so this branch always fails the check.
        this.getSingleCheckContext().setPass(false);
        this.getSingleCheckContext().setCheckResult(checkDesc);
    }

    /**
     * Iterative Tarjan search from one start material. The material on top of stack gets dfn and
     * low on first sight and is appended to trace. Undiscovered submaterials are pushed, while
     * discovered ones lower its low. Once none is left undiscovered, it is popped and its low is
     * passed to its recorded parent. If low still equals dfn, trace is drained back to it to form
     * a component. Returns the last discovery number used.
     */
    private int grouping(String material, Map<String, Set<String>> materialMap, Map<String, Integer> dfn, Map<String, Integer> low,
                          Deque<String> trace, Deque<String> stack, int index, List<List<String>> nestMaterialGroup) {
        stack.push(material);
        // 记录父节点，因为是连通图，当前材料应该和子材料再一个连通图中，所以可以通过子材料逆推父材料
        Map<String, String> parent = new HashMap<>(64);
        // The start material is its own parent, so passing its low upward changes nothing.
        parent.put(material, material);
        while (!stack.isEmpty()) {
            material = stack.peek();

            if (!dfn.containsKey(material)) {
                trace.addLast(material);
                index += 1;
                dfn.put(material, index);
                low.put(material, index);
            }

            boolean check = true;
            Set<String> subMaterials = materialMap.get(material);
            if (!CadEmptyUtils.isEmpty(subMaterials)) {
                for (String subMaterial : subMaterials) {
                    parent.put(subMaterial, material);
                    if(!dfn.containsKey(subMaterial)) {
                        check = false;
                        stack.push(subMaterial);
                    }
                    else {
                        // Materials of finished components carry low MAX_VALUE, so they cannot
                        // pull this material into an earlier component.
                        low.put(material, Math.min(low.get(material), low.get(subMaterial)));
                    }
                }
            }

            if (check) {
                material = stack.pop();
                low.put(parent.get(material), Math.min(low.get(parent.get(material)), low.get(material)));

                // Example A->B->A with A found first: dfn A=1, B=2. B sees A and takes low 1, then
                // passes it up to A. A, whose low equals its dfn, drains B and A from trace as one
                // group.
                if (low.get(material).equals(dfn.get(material))) {
                    // 形成一个联通图
                    List<String> nestMatGroup = new ArrayList<>(64);
                    String curMat;
                    do {
                        curMat = trace.pollLast();
                        nestMatGroup.add(curMat);
                        low.put(curMat, Integer.MAX_VALUE);
                    } while (!material.equals(curMat));

                    // A single material is never reported, even one linked to itself.
                    if (nestMatGroup.size() > 1) {
                        nestMaterialGroup.add(nestMatGroup);
                    }
                }
            }
        }

        return index;
    }

    private List<String> clearDubMatInfo(List<String> errorMats) {
        Map<String, String> errorMatPath = Maps.newHashMapWithExpectedSize(10);
        for (String path : errorMats) {
            Set<String> treeSet = Sets.newTreeSet();
            String[] ss = path.split("@");
            for (String str : ss) {
                if (!CadEmptyUtils.isEmpty(str)) {
                    treeSet.add(str);
                }
            }

            errorMatPath.put(treeSet.toString(), path);
        }

        return new ArrayList<>(errorMatPath.values());
    }

    /**
     * Collects every numeric id from the paths; a plain id string, as checkNestMaterial passes,
     * works too, and Long.valueOf throws on a non-numeric token. The bill query's rows are keyed
     * as material@submaterial, matching the pre@next order the message builders look up.
     */
    private Map<String, Set<String>> pathToBillNos(List<String> errorMats) {
        Set<Long> materialIds = Sets.newHashSetWithExpectedSize(10);
        for (String path : errorMats) {
            String[] ss = path.split("@");
            for (String str : ss) {
                if (!CadEmptyUtils.isEmpty(str)) {
                    materialIds.add(Long.valueOf(str));
                }
            }
        }

        DataSet matAllocDs = getMatAllocDs(getContext(), materialIds);
        // 领料关系对应的单据号
        Map<String, Set<String>> matAllocToBillNosMap = Maps.newHashMapWithExpectedSize(10);
        for (Row row : matAllocDs) {
            String key = String.format("%s@%s", row.getLong("material"), row.getString("submaterial"));
            matAllocToBillNosMap.computeIfAbsent(key, t -> Sets.newHashSetWithExpectedSize(10))
                    .add(row.getString("billno"));
        }

        return matAllocToBillNosMap;
    }

    /**
     * Restricts issue bills to the context's org, cost account and period, allocstatus "2" and
     * non-return lines. The material filter is added only below 2000 ids, so larger sets read the
     * whole period and unrelated links are simply never looked up.
     */
    private DataSet getMatAllocDs(CalcCheckContext context, Set<Long> materialIds) {
        QFilter filter = new QFilter("allocstatus", "=", "2");
        filter.and("org", "=", context.getOrgId());
        filter.and("costaccount", "=", context.getCostAccountId());
        filter.and("period", "=", context.getPeriodId());
        if (materialIds.size() < 2000) {
            filter.and("material", "in", materialIds);
        }
        filter.and("isreturnitem", "=", Boolean.FALSE);

        StringBuilder selectFields = new StringBuilder();
        selectFields.append("material.id AS submaterial");
        selectFields.append(",entryentity.costobejctentry.material AS material");
        selectFields.append(",billno");

        return QueryServiceHelper.queryDataSet("aca_matalloc", "aca_matalloc", selectFields.toString(), filter.toArray(), null);
    }

    /**
     * Turns each row into a Material node with the row's material as parent and its submaterial as
     * materialId, and records both numbers for messages. Nodes are indexed by parent id so
     * concatPath can find a material's children; cost center is fixed at 0.
     */
    private Set<Material> getMaterialNode(DataSet cacheMatallocDataSet, Map<String, String> materialInfo, Map<Long, Set<Material>> materialsMap){
        Set<Material> materials = Sets.newHashSetWithExpectedSize(1000);
        for (Iterator<Row> it = cacheMatallocDataSet.iterator(); it.hasNext();) {
            Row row = it.next();
            materialInfo.put(row.getString("material"), row.getString("materialnumber"));
            materialInfo.put(row.getString("submaterial"), row.getString("submaterialnumber"));
            Material subMaterial = new Material();
            subMaterial.setParentId(row.getLong("material"));
            subMaterial.setMaterialId(row.getLong("submaterial"));
            subMaterial.setCostCenterId(0L);
            subMaterial.setPath(String.format("@%s@%s@", subMaterial.getParentId(),subMaterial.getMaterialId()));
            materials.add(subMaterial);

            Set<Material> subSet = materialsMap.computeIfAbsent(subMaterial.getParentId(),
                    p -> Sets.newHashSetWithExpectedSize(16));
            subSet.add(subMaterial);
        }

        return materials;
    }

    /**
     * 构建领料节点
     */
    private void concatPath(Material mat, Map<Long, Set<Material>> materialsMap, Set<String> errorMatList, int maxErrorSize, Set<Long> nestMatIds) {
        // Expands mat's children depth-first. Each child's path is mat's path plus its id, stored
        // on the shared node, so a later walk overwrites it. If the child id already occurs in
        // mat's path, the part from that point is a loop. For mat path @1@2@3@ and child 2, the
        // child path is @1@2@3@2@, the match is at index 2, and @@2@3@2@ is recorded; its extra
        // leading @ only adds an empty token that readers skip.
        Set<Material> subMatList = materialsMap.get(mat.getMaterialId());
        if (subMatList == null) {
            return;
        }

        for (Material curMat : subMatList) {
            curMat.setPath(mat.getPath() + curMat.getMaterialId() + "@");

            // 做绕一圈检查
            int index = mat.getPath().indexOf("@" + curMat.getMaterialId() + "@");
            if (index > -1) {
                String epath = "@" + curMat.getPath().substring(index);
                errorMatList.add(epath);
            } else {
                // Checked only on the non-loop branch, so loops among the current children are
                // still recorded after the cap is passed.
                if (errorMatList.size() > maxErrorSize) {
                    return;
                }

                // 如果是成本对象自已用自已就忽略
                if (curMat.getMaterialId() == mat.getParentId() && mat.getMaterialId() == curMat.getParentId()) {
                    continue;
                }

                // 如果已经计算过了
                if (nestMatIds == null || !nestMatIds.contains(curMat.getMaterialId())) {
                    concatPath(curMat, materialsMap, errorMatList, maxErrorSize, nestMatIds);
                }
            }
        }
    }

    private List<String> getNestPath(List<String> errorMatList, Map<String, String> materialInfo, Map<String, Set<String>> matAllocToBillNosMap) {
        String tipMsg = ResManager.loadKDString("物料“%s”存在循环领用。", "NestMatCheckAction_3", "macc-aca-algox", new Object[0]);
        String pathMsg = ResManager.loadKDString("领料关系“%1$s>%2$s”对应的单据数为“%3$s”张，单据号“%4$s”。", "NestMatCheckAction_4", "macc-aca-algox", new Object[0]);
        List<String> errorMsgs = Lists.newArrayListWithExpectedSize(16);
        for (String path : errorMatList) {
            String[] ss = path.split("@");
            StringBuilder tip = new StringBuilder();
            int i = 0;
            String preMat = null;
            String nextMat = null;
            String preMatNo = null;
            String nextMatNo = null;
            List<String> pathMsgs = new ArrayList<>(10);
            for (String str : ss) {
                if (!CadEmptyUtils.isEmpty(str)) {
                    if (i > 0) {
                        tip.append("->");
                    }

                    // preMat trails nextMat by one token, so each lookup covers the link just
                    // stepped over.
                    preMat = nextMat;
                    nextMat = str;

                    preMatNo = nextMatNo;
                    nextMatNo = materialInfo.get(str);

                    Set<String> billNos = matAllocToBillNosMap.get(String.format("%s@%s", preMat, nextMat));
                    if (billNos != null) {
                        pathMsgs.add(String.format(pathMsg, preMatNo,
                                nextMatNo, billNos.size(), getCollectionStr(billNos)));
                    }

                    tip.append(nextMatNo);

                    ++i;
                }
            }
            errorMsgs.add(String.format(tipMsg, tip.toString()));
            errorMsgs.addAll(pathMsgs);
        }

        return errorMsgs;
    }

    /**
     * Joins bill numbers with commas in the set's iteration order, e.g. {X, Y} gives X,Y; a null
     * or empty set gives an empty string, and substring(1) drops the leading comma.
     */
    private String getCollectionStr(Set<String> billNos) {
        StringBuilder sb = new StringBuilder();

        if (billNos == null || billNos.isEmpty()) {
            return "";
        }

        for (String billNo : billNos) {
            sb.append(",").append(billNo);
        }

        return sb.substring(1);
    }

    /**
     * Builds an empty DataSet declaring the material and submaterial columns with their numbers,
     * auxpty and matversion. Of these, the methods above read only the material and submaterial
     * ids and numbers.
     */
    private static DataSet getExampleDs() {
        List<Object[]> lists = Lists.newArrayList();
        return Algo.create("macc.sca.CostCalcResultQueryPlugin").createDataSet(lists.iterator(), new RowMeta(new Field[]{
            new Field("material", DataType.LongType)
            , new Field("materialnumber", DataType.StringType)
            , new Field("auxpty", DataType.LongType)
            , new Field("matversion", DataType.LongType)
            , new Field("submaterial", DataType.LongType)
            , new Field("submaterialnumber", DataType.StringType)
            , new Field("subauxpty", DataType.LongType)
            , new Field("submatversion", DataType.LongType)
        }));
    }
}
