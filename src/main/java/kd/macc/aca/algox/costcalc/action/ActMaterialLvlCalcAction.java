/*
 * Builds the material low-level-code layering that the actual cost calculation runs through, and
 * stores the results in the shared ActCostCalcContext and ActCostCalcArgs. doExecute queries
 * allocated material-use rows into a wide dataset of issued-material to product-material edges. It
 * reshapes that dataset for main/joint products and for materials that are both main and side
 * products, then passes it to AcaAlgoxMaterialLevelHelper to get ordered layers, and adds an extra
 * layer at index 1 for cost objects that consumed no material. In iterative nest mode it also
 * merges group-relation edges into the graph and drops return-item edges before layering. It then
 * finds cycles with a non-recursive Tarjan search, merges each cycle into one layer, labels layers
 * lower/inner/upper and splits every cycle into two sub-layers for the later iteration.
 */
package kd.macc.aca.algox.costcalc.action;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.aca.algox.common.TaskConfigConstant;
import kd.macc.aca.algox.costcalc.ActCostCalcContext;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.LayerType;
import kd.macc.aca.algox.costcalc.SubLayerPartition;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcMaterial;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.function.ActMaterialLvlDealGroupFunction;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.AcaAlgoxMaterialLevelHelper;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.DataSetHelper;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Works entirely through getContext(), writing the cached wide dataset, layer list, layer types,
 * cycle list and sub-layer partitions there. It also writes several cost-object sets into the
 * input args. Later actions read these values, so the order in which doExecute fills them matters.
 */
public class ActMaterialLvlCalcAction extends AbstractActCalcAction {
    private static final Log logger = LogFactory.getLog(ActCalcAction.class);

    private static final String ALGOKEY = "ActMaterialLvlCalcAction";

    /**
     * Entry point. The order of steps is fixed: the wide table must be final before it is cached
     * and layered. setCalcCostObjectRange must run before setCostObjectNotMatUseToMatLvl, which
     * reads the set it produces. That insertion must come before every step that reads layer index
     * 1. On an empty result the method returns early and leaves the layer list null in the
     * context.
     */
    @Override
    protected void doExecute() {
        ActCostCalcArgs args = this.getContext().getInputArgs();

        //嵌套循环迭代计算：参数校验——必须同步启用嵌套物料自动返工
        validateNestReworkSwitch(args);

        // The material-level step detail is set to "2" before any work. It becomes "4" on the
        // normal exit, or "3" with a message on the empty exit.
        ActTaskRecorder taskRecorder = getResultManager().getTaskRecorder();
        String logUniqueKey = this.getContext().getInputArgs().getGetLogUniqueKey();
        ActCostCalcDataInputFactory datainputFactory = new ActCostCalcDataInputFactory();
        taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_MATLEVEL, "2");

        long start = System.currentTimeMillis();
        //由各层计算入口方法统一维护«本次模式标记»，后续消费逻辑据此做分支
        boolean iterationEnabled = args.isIterativeNestCalc();
        // The flag is stored in the context before any query so that every later consumer branches
        // on the same mode value.
        this.getContext().setIterationEnabled(iterationEnabled);
        //构建宽表
        DataSet cacheMatallocDataSet = buildMatAllocDataSet(args);
        if (iterationEnabled) {
            //嵌套循环迭代计算：迭代模式下，进入低阶码计算前先刷新账簿级成组关系，再并入成组关系边
            refreshGroupRecord(args);
            // refreshGroupRecord runs on the line above so these edges are read from freshly
            // rebuilt group records. The edges are later included in cycle detection because
            // detectAndClassifySCC reads the cached dataset, which contains them.
            DataSet groupRelationDs = buildGroupRelationEdges(args);
            if (groupRelationDs != null && !groupRelationDs.isEmpty()) {
                // The union happens only when edges exist, so in the common case the wide table
                // keeps exactly the rows read from aca_matalloc.
                cacheMatallocDataSet = DataSetHelper.union(cacheMatallocDataSet, groupRelationDs);
            }
        }
        //即是主又是副的物料，又用在了其他产品的领料中
        Set<Long> needDealSideMaterialIds = dealSideMainUse(cacheMatallocDataSet.copy(), args, datainputFactory);
        // Starts as an empty set so the later isEmpty check works when no side-main materials were
        // found.
        Set<Long> sideMainSubMaterialIds = Sets.newHashSetWithExpectedSize(16);
        if (!needDealSideMaterialIds.isEmpty()) {
            //即是主又是副的物料的子物料，不在低阶码中，加入第1层
            sideMainSubMaterialIds = getSideMainSubMaterials(cacheMatallocDataSet.copy(), needDealSideMaterialIds);
            // The child materials are collected on the line above, before this filter. The filter
            // removes every row whose product is one of these materials, and those rows are the
            // only place their children appear. The removed materials are put back directly into
            // layer index 1 by setSideMaterialToTwoLevel.
            cacheMatallocDataSet = dealSideMaterialFilter(cacheMatallocDataSet, needDealSideMaterialIds);
            // Material numbers are resolved only for the debug message, which is written both to
            // the task detail and to the log.
            Set<String> curCalMatNumbers = datainputFactory.buildMaterialNumberSetByMaterialIdSet(needDealSideMaterialIds);
            DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(args.getTaskRecordId(), 1);
            String logInfo = String.format(ResManager.loadKDString("即是主又是副的物料，防止低阶码嵌套，放入第2层：%s", "ActMaterialLvlCalcAction_14", "macc-aca-algox", new Object[0]), curCalMatNumbers);
            msgHander.dealInfoMsg(logInfo);
            LogUtils.logInfo(logUniqueKey, logger, String.format("%s,time：%s", logInfo, System.currentTimeMillis() - start));
        }
        // Main/joint expansion runs after the side-main filter, so rows removed there are not
        // expanded into extra edges.
        cacheMatallocDataSet = dealMainJoinDataSet(cacheMatallocDataSet, args, datainputFactory);

        //辅助属性和物料版本统一置为0
        List<String> fieldNames = new ArrayList<>(Arrays.asList(cacheMatallocDataSet.getRowMeta().getFieldNames()));
        fieldNames.remove("subauxpty");
        fieldNames.remove("submatversion");
        fieldNames.remove("auxpty");
        fieldNames.remove("matversion");
        // "0L" is a long literal, so the replaced columns keep a long type like the ids they stand
        // in for.
        fieldNames.add("0L as subauxpty");
        fieldNames.add("0L as submatversion");
        fieldNames.add("0L as auxpty");
        fieldNames.add("0L as matversion");
        cacheMatallocDataSet = cacheMatallocDataSet.select(fieldNames.toArray(new String[0]));

        LogUtils.logInfo(logUniqueKey, logger, String.format(ResManager.loadKDString("低阶码-查询材料耗用分配数据耗时：%s ms", "ActMaterialLvlCalcAction_0", "macc-aca-algox", new Object[0]), (System.currentTimeMillis() - start)));
        // The context keeps the full edge set, including return-item and group edges. Only the
        // layering input below is filtered.
        this.getContext().setCacheMatallocDataSet(cacheMatallocDataSet);
        //构建低阶码
        DataSet matLvlInputDataSet = cacheMatallocDataSet.copy();
        //嵌套循环迭代计算：迭代模式下，过滤break edges（isreturnitem='1'的发料用料边），让低阶码DAG确定无环
        if (iterationEnabled) {
            // Removing the return-item edges is what keeps the layering input acyclic in iterative
            // mode. Cycle detection later still sees those edges through the cached dataset.
            matLvlInputDataSet = filterReworkBreakEdges(matLvlInputDataSet, args, logUniqueKey);
        }
        // Returns an ordered list of material sets, with index 0 being the first layer computed.
        List<Set<ActCalcMaterial>> matList = AcaAlgoxMaterialLevelHelper.getMatLevelList(args, matLvlInputDataSet);

        // Guarantees at least one layer, so get(0) and the insertion at index 1 below cannot go
        // out of range.
        if (CollectionUtils.isEmpty(matList)) {
            matList = new ArrayList<>();
            matList.add(Sets.newHashSetWithExpectedSize(16));
        }

        // setCalcCostObjectRange fills args.getCacheNotMatUseCostObjects(), which
        // setCostObjectNotMatUseToMatLvl reads right after. Swapping the two calls would layer an
        // old or empty set.
        long rangestart = System.currentTimeMillis();
        //设置计算的成本对象范围
        this.setCalcCostObjectRange(this.getContext());
        LogUtils.logInfo(logUniqueKey, logger, String.format(ResManager.loadKDString("低阶码-设置计算范围：%s ms", "ActMaterialLvlCalcAction_1", "macc-aca-algox", new Object[0]), System.currentTimeMillis() - rangestart));
        //将未耗用材料的成本对象物料放入第2层
        this.setCostObjectNotMatUseToMatLvl(getContext(), matList);
        // Stored before setMaterialHasFactSet and setSideMaterialToTwoLevel, because both read the
        // list through the context rather than through the local variable.
        this.getContext().setMatLvlList(matList);
        //处理非第2层有完工入库的，要加入到第2层
        this.setMaterialHasFactSet(getContext());

        //即是主又是副的物料，放入第2层
        if (!needDealSideMaterialIds.isEmpty()) {
            // The callee removes ids already present in layer index 1 from this set. The set is
            // not read again afterwards.
            setSideMaterialToTwoLevel(needDealSideMaterialIds);
        }
        if (!sideMainSubMaterialIds.isEmpty()) {
            // Runs after every layer is in place, so child materials already placed anywhere are
            // skipped and only unplaced ones land in layer index 0.
            setSideMainSubMaterialToFirstLevel(sideMainSubMaterialIds, matList, logUniqueKey);
        }
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            this.logMatLvlNo(logUniqueKey, matList);
        }
        // Exactly two empty layers means the helper produced a single empty layer and no cost
        // object without material use was found. Any side-main material added above makes this
        // check fail.
        if (matList.size() == 2 && matList.get(0).isEmpty() && matList.get(1).isEmpty()) {
            LogUtils.logInfo(
                    logUniqueKey,
                    logger,
                    ResManager.loadKDString("ActMaterialLvlCalcAction 实际成本计算：退出，mats.size()==0", "ActMaterialLvlCalcAction_2", "macc-aca-algox", new Object[0]));
            taskRecorder.upateTaskRecord(10, null);
            taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_MATLEVEL, "3", 1, ResManager.loadKDString("当前期间无期初在产成本和本期费用发生。", "ActMaterialLvlCalcAction_16", "macc-aca-algox", new Object[0]));
            // A null layer list in the context is how the empty period is signalled to later
            // steps.
            this.getContext().setMatLvlList(null);
            return;
        } else {
            LogUtils.logInfo(logUniqueKey,
                    logger, String.format(ResManager.loadKDString("【物料低阶码排序】总级次:%1$s,耗时:%2$s",
                            "ActMaterialLvlCalcAction_11", "macc-aca-algox", new Object[0]), matList.size(), System.currentTimeMillis() - start));
        }

        //诊断日志：每阶物料数
        StringBuilder lvlSummary = new StringBuilder("[MatLvl] total layers=").append(matList.size()).append(", per-layer=[");
        // Builds e.g. "[MatLvl] total layers=3, per-layer=[L1=4, L2=0, L3=9]", with layers
        // numbered from 1 in the log.
        for (int li = 0; li < matList.size(); li++) {
            if (li > 0) {
                lvlSummary.append(", ");
            }
            lvlSummary.append("L").append(li + 1).append("=").append(matList.get(li).size());
        }
        lvlSummary.append("]");
        logger.info(lvlSummary.toString());
        //嵌套循环迭代计算：分层完成后调用Tarjan算法检测循环组，并划分层级类型
        if (iterationEnabled) {
            // Uses the cached, unfiltered edges so that cycles broken for layering are still found
            // here. Runs only after all layers are final, because it moves materials between
            // layers.
            detectAndClassifySCC(cacheMatallocDataSet.copy(), matList);
        }
        // The task record update with 10 is made on both the empty and normal exits.
        taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_MATLEVEL, "4");
        taskRecorder.upateTaskRecord(10, null);
    }

    /**
     * 即是主又是副的物料，都放入第2层
     *
     * @param needDealSideMaterialIds
     */
    private void setSideMaterialToTwoLevel(Set<Long> needDealSideMaterialIds) {
        // Index 1 is the layer inserted by setCostObjectNotMatUseToMatLvl. That insertion must
        // already have happened.
        Set<ActCalcMaterial> twoMaterials = this.getContext().getMatLvlList().get(1);
        for (ActCalcMaterial material : twoMaterials) {
            if (needDealSideMaterialIds.contains(material.getMaterialId())) {
                //已在第2层的不再加入
                needDealSideMaterialIds.remove(material.getMaterialId());
            }
        }
        // Each added entry is a bare placeholder: empty number, level 0, and zero aux property,
        // version and cost object. Only the material id identifies it.
        for (Long subSideMaterialId : needDealSideMaterialIds) {
            ActCalcMaterial material = new ActCalcMaterial();
            material.setMaterialId(subSideMaterialId);
            material.setMaterialNumber("");
            material.setLevel(0);
            material.setMaterialAuxPropId(0L);
            material.setMaterialVer(0L);
            material.setCostObjectId(0L);
            twoMaterials.add(material);
        }
    }

    //获取即是主又是副的物料的子物料
    private Set<Long> getSideMainSubMaterials(DataSet matallocDs, Set<Long> needDealSideMaterialIds) {
        // Precondition: needDealSideMaterialIds is non-empty, otherwise substring(0, -1) throws.
        // For ids {11, 12} the filter is "material in(11,12)", and the result is the distinct
        // positive submaterial ids of those rows.
        Set<Long> subMaterialIds = Sets.newHashSetWithExpectedSize(16);
        StringBuilder sb = new StringBuilder();
        for (Long costcenter : needDealSideMaterialIds) {
            sb.append(costcenter).append(",");
        }
        // The trailing comma appended by the loop is cut off by taking length minus one.
        String filterStr = "material in(" + sb.toString().substring(0, sb.length() - 1) + ")";
        matallocDs = matallocDs.filter(filterStr).select(new String[]{"submaterial"}).distinct();
        for (Row row : matallocDs) {
            Long subMaterialId = row.getLong("submaterial");
            if (subMaterialId != null && subMaterialId > 0) {
                subMaterialIds.add(subMaterialId);
            }
        }
        // A side-main material consumed by another side-main material is not kept as a child,
        // since it is already placed in layer index 1.
        subMaterialIds.removeAll(needDealSideMaterialIds);
        return subMaterialIds;
    }

    /**
     * Adds to layer index 0 only child materials that appear in no layer at all, using the same
     * placeholder shape as setSideMaterialToTwoLevel. The passed set is modified in place.
     */
    private void setSideMainSubMaterialToFirstLevel(Set<Long> sideMainSubMaterialIds, List<Set<ActCalcMaterial>> matList, String logUniqueKey) {
        Set<Long> existMaterialIds = Sets.newHashSetWithExpectedSize(128);
        for (Set<ActCalcMaterial> levelSet : matList) {
            for (ActCalcMaterial mat : levelSet) {
                existMaterialIds.add(mat.getMaterialId());
            }
        }
        // Membership is checked by material id across every layer, so a material already placed at
        // any level is not added twice.
        sideMainSubMaterialIds.removeAll(existMaterialIds);
        if (sideMainSubMaterialIds.isEmpty()) {
            return;
        }
        // Must run after the layer list is final. An earlier call would let later steps see these
        // placeholders as ordinary layer-0 materials.
        Set<ActCalcMaterial> firstLevel = matList.get(0);
        for (Long subMaterialId : sideMainSubMaterialIds) {
            ActCalcMaterial material = new ActCalcMaterial();
            material.setMaterialId(subMaterialId);
            material.setMaterialNumber("");
            material.setLevel(0);
            material.setMaterialAuxPropId(0L);
            material.setMaterialVer(0L);
            material.setCostObjectId(0L);
            firstLevel.add(material);
        }
        LogUtils.logInfo(logUniqueKey, logger, String.format(ResManager.loadKDString("即是主又是副的物料的子物料，不在低阶码中，加入第1层：%s", "ActMaterialLvlCalcAction_17", "macc-aca-algox", new Object[0]), sideMainSubMaterialIds));
    }

    /**
     * Inverse of the filter in getSideMainSubMaterials, with the same non-empty precondition. Rows
     * whose product material is listed are removed; rows that merely consume it are kept.
     */
    private DataSet dealSideMaterialFilter(DataSet cacheMatallocDataSet, Set<Long> needDealSideMaterialIds) {
        StringBuilder sb = new StringBuilder();
        for (Long costcenter : needDealSideMaterialIds) {
            sb.append(costcenter).append(",");
        }
        // For ids {11, 12} this becomes "material not in(11,12)".
        String filterStr = "material not in(" + sb.toString().substring(0, sb.length() - 1) + ")";
        return cacheMatallocDataSet.filter(filterStr);
    }

    /**
     * 即是主又是副的物料，用在了另外下层的领料中
     *
     * @param materialAllocCopyDs
     * @param args
     * @param datainputFactory
     */
    private Set<Long> dealSideMainUse(DataSet materialAllocCopyDs, ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory) {
        // An empty input yields a new mutable empty set, so callers can test isEmpty and modify it
        // without special cases.
        if (materialAllocCopyDs.isEmpty()) {
            return Sets.newHashSetWithExpectedSize(10);
        }
        // Grouping on the three ids without aggregates leaves one row per distinct edge and cost
        // object, shrinking the scan below.
        materialAllocCopyDs = materialAllocCopyDs.groupBy(new String[]{"submaterial", "costobject", "material"}).finish();
        Set<Long> submaterialIds = Sets.newHashSetWithExpectedSize(10);
        Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(10);
        Set<Long> materialIds = Sets.newHashSetWithExpectedSize(10);
        for (Row row : materialAllocCopyDs) {
            submaterialIds.add(row.getLong("submaterial"));
            costobjectIds.add(row.getLong("costobject"));
            materialIds.add(row.getLong("material"));
        }
        // Asks the factory for cost objects of product type "B" related to these cost objects, and
        // collects their materials as side-product candidates.
        DataSet relaCostobjectDs = datainputFactory.getMainJoinSideCostobjDsFromMainId(args, costobjectIds, new String[]{"B"});
        Set<Long> sideMaterialIds = Sets.newHashSetWithExpectedSize(10);
        for (Row row : relaCostobjectDs) {
            sideMaterialIds.add(row.getLong("material"));
        }
        if (sideMaterialIds.isEmpty()) {
            return sideMaterialIds;
        }
        // A candidate is kept only if it is also a product material in the wide table, and below
        // only if it is also consumed as an issued material. Example: material 7 is a "B" product
        // of cost object 100, is the product of another row, and is issued to some product; then 7
        // is returned.
        sideMaterialIds.retainAll(materialIds);
        if (sideMaterialIds.isEmpty()) {
            return sideMaterialIds;
        }
        // Only materials in all three roles (side product, product, consumed material) are
        // returned. These are the ones that would otherwise nest inside the layering.
        Set<Long> needDealSideMaterialIds = Sets.newHashSetWithExpectedSize(10);
        for (Long sideMaterialId : sideMaterialIds) {
            if (submaterialIds.contains(sideMaterialId)) {
                needDealSideMaterialIds.add(sideMaterialId);
            }
        }
        return needDealSideMaterialIds;
    }


    /**
     * Returns plain material ids per layer for cost-record use. It applies main/joint expansion
     * but not the side-main handling or the zeroing of aux/version columns. Empty layers are
     * skipped, so the indices of the result do not match the helper's layers.
     */
    public List<Set<Long>> costRecGetMatLvlV1(ActCostCalcArgs args) {
        DataSet cacheMatallocDataSet = buildMatAllocDataSet(args);
        ActCostCalcDataInputFactory datainputFactory = new ActCostCalcDataInputFactory();
        cacheMatallocDataSet = dealMainJoinDataSet(cacheMatallocDataSet, args, datainputFactory);

        List<Set<ActCalcMaterial>> materlvl = AcaAlgoxMaterialLevelHelper.getMatLevelList(args, cacheMatallocDataSet);
        // Finished-goods receipt materials and semi-finished structure materials are merged into
        // one set. Any that get no layer are appended at the end.
        Set<Long> prodIds = buildCurrentFactMatSet(args);//本期完工
        Set<Long> preProdIds = buildPreProductList(args);//半成品结构单
        prodIds.addAll(preProdIds);
        List<Set<Long>> lvlMatList = new ArrayList<>(10);
        // A null result from the helper is treated as no layers, so only the appended materials
        // can appear.
        if (materlvl == null) {
            materlvl = new ArrayList<>(10);
        }
        for (Set<ActCalcMaterial> curCalcMat : materlvl) {
            if (curCalcMat.isEmpty()) {
                continue;
            }
            Set<Long> curCalcMatIdSet = Sets.newHashSetWithExpectedSize(curCalcMat.size());
            for (ActCalcMaterial actCalcMaterial : curCalcMat) {
                curCalcMatIdSet.add(actCalcMaterial.getMaterialId());
            }
            if (!curCalcMatIdSet.isEmpty()) {
                lvlMatList.add(curCalcMatIdSet);
                // Materials already layered are removed, so only unplaced ones are appended below.
                prodIds.removeAll(curCalcMatIdSet);
            }
        }
        // Leftovers join the last layer, or form the only layer when none exist. Example: layers
        // {1,2},{3} with receipt materials {3,8} give {1,2},{3,8}.
        if (!prodIds.isEmpty()) {
            if (lvlMatList.isEmpty()) {
                lvlMatList.add(prodIds);
            } else {
                lvlMatList.get(lvlMatList.size() - 1).addAll(prodIds);
            }
        }

        return lvlMatList;
    }


    /**
     * @param context
     * @desc 处理非第2层有完工入库的，也需要第2层出库核算的，要加入到第2层
     **/
    private void setMaterialHasFactSet(ActCostCalcContext context) {
        // Result: layer-0 materials that had a finished-goods receipt this period, plus layer-1
        // materials that do not appear in any layer from index 2 upward. It is stored as the
        // context's two-level out-stock materials.
        Set<Long> twoLevelCalcOutServiceMat = Sets.newHashSetWithExpectedSize(16);
        //取本期完工入库的产品列表
        Set<Long> curFactMatSet = this.buildCurrentFactMatSet(this.getContext().getInputArgs());
        // Layer 0 contributes only materials found in the current receipt set; other layer-0
        // materials are left out.
        Set<ActCalcMaterial> oneCalcMatMaterialSet = context.getMatLvlList().get(0);
        for (ActCalcMaterial actCalcMaterial : oneCalcMatMaterialSet) {
            if (curFactMatSet.contains(actCalcMaterial.getMaterialId())) {
                twoLevelCalcOutServiceMat.add(actCalcMaterial.getMaterialId());
            }
        }
        Set<ActCalcMaterial> twoCalcMatMaterialSet = context.getMatLvlList().get(1);
        Set<Long> twoMaterials = Sets.newHashSetWithExpectedSize(16);
        for (ActCalcMaterial material : twoCalcMatMaterialSet) {
            twoMaterials.add(material.getMaterialId());
        }
        // Example: layer 1 holds {5, 6} and 6 also appears in layer 3; only 5 is kept from layer
        // 1.
        if (!twoMaterials.isEmpty()) {
            //排除在第3层及以上出现的物料
            Set<Long> productMaterials = Sets.newHashSetWithExpectedSize(16);
            for (int i = 2; i < context.getMatLvlList().size(); i++) {
                Set<ActCalcMaterial> calcMatMaterialSet = context.getMatLvlList().get(i);
                for (ActCalcMaterial material : calcMatMaterialSet) {
                    productMaterials.add(material.getMaterialId());
                }
            }
            twoMaterials.removeAll(productMaterials);
        }

        // A non-empty result is logged before being merged, so the log shows only the layer-1
        // contribution.
        if (!twoMaterials.isEmpty()) {
            logger.info("非第2层有完工入库，加入到第2层出库核算：{}", twoMaterials);
            twoLevelCalcOutServiceMat.addAll(twoMaterials);
        }

        // Replaces the context value on each call rather than merging with an earlier one.
        context.setTwoLevelOutStMats(twoLevelCalcOutServiceMat);
    }

    /**
     * 设置成本算法参数中的成本对象计算范围
     *
     * @param context
     */
    private void setCalcCostObjectRange(ActCostCalcContext context) {

        // Produces three sets. The context filter set is plan ∪ previous results ∪ adjustments ∪
        // receipts. args.cacheNestCalResultCostObjects is (return-item ∪ targets ∪ fee) minus
        // previous, plus non-RO plan minus previous, plus adjustments minus previous.
        // args.cacheNotMatUseCostObjects is the filter set, return-item set and fee set, each
        // minus the target cost objects.
        ActCostCalcArgs args = this.getContext().getInputArgs();
        // Fills the args map from product material to target cost objects.
        // setCostObjectNotMatUseToMatLvl and loadSubLayerPartition read this map later.
        this.buildProMatToCostObjectSet(context.getInputArgs());
        //计划产量单的成本对象
        Set<Long> notRoCostObjectIds = Sets.newHashSetWithExpectedSize(16);
        // notRoCostObjectIds is an out parameter: it receives the plan cost objects whose business
        // type is not "RO".
        Set<Long> costObjectFilterIds = buildPlanCostObject(args, notRoCostObjectIds);
        LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger, ResManager.loadKDString("查询到满足条件的计划生产数量找到的对应成本核算对象id", "ActMaterialLvlCalcAction_5", "macc-aca-algox", new Object[0]),
                costObjectFilterIds);

        //查询 上期的 计算结果单
        Set<Long> preCostObjectFilterIds = buildLastCalcResultCostObject(args);
        LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger, ResManager.loadKDString("上期的计算结果单的成本对象集合", "ActMaterialLvlCalcAction_6", "macc-aca-algox", new Object[0]),
                preCostObjectFilterIds);
        // addAll copies elements, so removing from preCostObjectFilterIds or
        // adjCostObjectFilterIds later does not change this set.
        costObjectFilterIds.addAll(preCostObjectFilterIds);

        //成本调整单
        Set<Long> adjCostObjectFilterIds = buildAdjustCostobject(args);
        LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger, ResManager.loadKDString("本期的成本调整单的成本对象集合", "ActMaterialLvlCalcAction_4", "macc-aca-algox", new Object[0]),
                adjCostObjectFilterIds);
        costObjectFilterIds.addAll(adjCostObjectFilterIds);

        //产成品入库
        Set<Long> factCostObjectFilterIds = buildFactCostobject(args);
        costObjectFilterIds.addAll(factCostObjectFilterIds);

        // Stored before the set is read back below, through the context, as the base of the
        // not-material-use set.
        context.setCacheCostObjectFilterIds(costObjectFilterIds);

        // The target cost objects added next count toward cacheNestCalResultCostObjects only; they
        // are removed again before matUseCostObjectIds joins the not-material-use set.
        Set<Long> matUseCostObjectIds = buildMatAllocCostObject(args);//退料的成本对象
        //算法参数增加目标产品
        matUseCostObjectIds.addAll(context.getInputArgs().getResultCostObjectIds());

        //费用产品对象
        Set<Long> mftCostObjectIds = buildMfgFeeAllocCostObject(args);//费用分配获取成本对象
        // Return-item and fee cost objects are merged here, and cost objects that already had a
        // previous-period result are removed next.
        Set<Long> hasPutCostObjectIds = Sets.newHashSetWithExpectedSize(1024);
        hasPutCostObjectIds.addAll(matUseCostObjectIds);
        hasPutCostObjectIds.addAll(mftCostObjectIds);//费用产品对象
        //去掉上期计算结果的成本对象
        hasPutCostObjectIds.removeAll(preCostObjectFilterIds);
        // Non-RO plan cost objects are added only after the previous-period removal, so ones with
        // earlier results stay out.
        notRoCostObjectIds.removeAll(preCostObjectFilterIds);
        hasPutCostObjectIds.addAll(notRoCostObjectIds);//计划生产的成本对象

        //排除上期已有计算结果的成本对象
        adjCostObjectFilterIds.removeAll(preCostObjectFilterIds);
        // adjCostObjectFilterIds was already merged into the filter set in full, so this removal
        // affects only the nest-result set.
        hasPutCostObjectIds.addAll(adjCostObjectFilterIds);
        // Example: return-item {1}, targets {2}, fee {3}, previous {3}, non-RO plan {4},
        // adjustment {3, 5} give {1, 2, 4, 5}.
        args.setCacheNestCalResultCostObjects(hasPutCostObjectIds);

        //缓存未耗用材料的成本对象集合
        Set<Long> cacheCostObjects = Sets.newHashSetWithExpectedSize(128);
        //成本对象过滤_成本对象集合
        cacheCostObjects.addAll(context.getCacheCostObjectFilterIds());
        //排除在成本输入成本对象集合
        cacheCostObjects.removeAll(context.getInputArgs().getResultCostObjectIds());
        //退料的成本对象 排除成本输入成本对象集合
        matUseCostObjectIds.removeAll(context.getInputArgs().getResultCostObjectIds());
        // The return-item cost objects, now without targets, join the not-material-use set.
        cacheCostObjects.addAll(matUseCostObjectIds);

        // Fee cost objects are cleaned of targets the same way before joining.
        mftCostObjectIds.removeAll(context.getInputArgs().getResultCostObjectIds());
        cacheCostObjects.addAll(mftCostObjectIds);
        // Written into args. setCostObjectNotMatUseToMatLvl then narrows this same set to the cost
        // objects it actually places.
        args.setCacheNotMatUseCostObjects(cacheCostObjects);
    }

    /**
     * 将未耗用材料的成本对象物料放入第2层
     *
     * @param context
     * @param matList
     */
    private void setCostObjectNotMatUseToMatLvl(ActCostCalcContext context, List<Set<ActCalcMaterial>> matList) {
        // Queries the listed cost objects of product type "C" and places their materials into a
        // new layer inserted at index 1. A rework cost object skips the layer if it has allocated
        // material use this period and its material is already in the material→cost-object map; it
        // then joins that material's cost objects instead.
        Set<Long> cacheNotMatUseCostObject = context.getInputArgs().getCacheNotMatUseCostObjects();
        Set<ActCalcMaterial> calcMatSet = new HashSet<>(16);
        List<ActCalcMaterial> reworkMatSet = new ArrayList<>();
        Set<Long> reworkCostObject = new HashSet<>();
        if (!CollectionUtils.isEmpty(cacheNotMatUseCostObject)) {
            // Only cost objects of product type "C" are considered. Any other id in the set is
            // dropped by the clear below and never refilled.
            QFilter filter = new QFilter("id", "in", cacheNotMatUseCostObject);
            filter.and("producttype", "=", "C");
            String selectFields = "id,costcenter, material,material.number AS materialnumber," +
                    "material.isuseauxpty AS isuseauxpty,auxpty," +
                    "material.isenablematerialversion AS isversion,bomversion AS matversion,isrework";
            DataSet costObjectResult = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "cad_costobject", selectFields, filter.toArray(), null);
            // The set is cleared and refilled with only the cost objects actually placed into the
            // new layer, so it ends up matching that layer.
            cacheNotMatUseCostObject.clear();
            for (Row row : costObjectResult) {
                ActCalcMaterial material = new ActCalcMaterial();
                Long curMatId = row.getLong("material");
                Long costobjectId = row.getLong("id");
                // Each queried cost center is added to the args result cost centers, including
                // those of rework cost objects that end up not being placed.
                context.getInputArgs().getResultCostCenterIds().add(row.getLong("costcenter"));
                material.setMaterialId(curMatId);
                material.setMaterialNumber(row.getString("materialnumber"));
                material.setLevel(0);
                material.setMaterialAuxPropId(row.getLong("auxpty"));
                material.setMaterialVer(row.getLong("matversion"));
                material.setCostObjectId(costobjectId);
                Boolean isrework = row.getBoolean("isrework");
                // A null flag counts as not rework.
                if (isrework != null && isrework) {
                    reworkMatSet.add(material);
                    reworkCostObject.add(costobjectId);
                    continue;
                }
                cacheNotMatUseCostObject.add(costobjectId);
                calcMatSet.add(material);
            }
            // The rework query repeats the org, account, period, status and manuorg conditions of
            // buildMatAllocDataSet, limited to the rework cost objects.
            if (!CollectionUtils.isEmpty(reworkMatSet)) {
                QFilter matfilter = new QFilter("org", "=", context.getInputArgs().getOrgId());
                matfilter.and(new QFilter("allocstatus", "=", "2"));
                matfilter.and(new QFilter("costaccount", "=", context.getInputArgs().getCostAccountId()));
                matfilter.and(new QFilter("period", "=", context.getInputArgs().getPeriodId()));
                if (context.getInputArgs().getManuOrgId() != null && context.getInputArgs().getManuOrgId() > 0L) {
                    matfilter.and(new QFilter("manuorg", "=", context.getInputArgs().getManuOrgId()));
                }
                matfilter.and(new QFilter("entryentity.costobejctentry", "in", reworkCostObject));

                String matSelectFields = "entryentity.costobejctentry AS costobject";
                DataSet matDataSet = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "aca_matalloc", matSelectFields, new QFilter[]{matfilter}, null);
                // The set is reused: from here it holds only rework cost objects that have
                // material use this period.
                reworkCostObject.clear();
                for (Row row : matDataSet) {
                    reworkCostObject.add(row.getLong("costobject"));
                }

                for (ActCalcMaterial material : reworkMatSet) {
                    // Both conditions are needed: a rework cost object joins its product's
                    // cost-object set only when it had material use and that product is already a
                    // key in the map. Otherwise it falls through to the new layer.
                    if (reworkCostObject.contains(material.getCostObjectId()) && context.getInputArgs().getMatCostobjectListMap().containsKey(material.getMaterialId())) {
                        context.getInputArgs().getMatCostobjectListMap().get(material.getMaterialId()).add(material.getCostObjectId());//有领料的返工成本对象加入产品对应的成本对象集合
                        continue;
                    }
                    // Rework cost objects without material use, or whose product has no map entry,
                    // are treated like ordinary ones.
                    cacheNotMatUseCostObject.add(material.getCostObjectId());
                    calcMatSet.add(material);
                }
            }
        }
        // The insert runs on every call, even with an empty set, and shifts the helper's second
        // and later layers up by one.
        matList.add(1, calcMatSet);
    }

    /**
     * 处理主联副的关系
     *
     * @param mainMatAlloc   处理的宽表
     * @param datainputFactory
     * @param args           获取参数
     * @return
     */
    private DataSet dealMainJoinDataSet(DataSet mainMatAlloc, ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory) {
        // Works on a copy so the full wide table can still be read by the union below.
        DataSet joinMatAlloc = mainMatAlloc.copy().filter("productgroup > 0");
        if (joinMatAlloc.isEmpty()) {
            return mainMatAlloc;
        }
        // Rows with productgroup > 0 are taken as main-product rows, and their distinct cost
        // objects drive the joint-product lookup.
        DataSet probillIdDs = joinMatAlloc.copy().select("costobject").distinct();
        Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(16);
        for (Row row : probillIdDs) {
            costobjectIds.add(row.getLong("costobject"));
        }
        // The debug handler exists only when a debug column value is set, and each debug log call
        // checks the same condition.
        DebugInfoMsgHandler msgHander = null;
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            msgHander = new DebugInfoMsgHandler(args.getTaskRecordId(), 1);
        }
        if (!CollectionUtils.isEmpty(costobjectIds)) {
            // Three steps follow. First, each main row is copied onto the type "A" joint cost
            // objects of that main cost object. Second, joint-to-main material pairs are
            // collected. Third, any row consuming a joint material gets a twin consuming the main
            // material. Example: main M (cost object 100) uses R, joint J is cost object 101,
            // product P uses J; added rows are R→J and M→P, placing M below P.
            LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger, ResManager.loadKDString("有主联副的工单集合", "ActMaterialLvlCalcAction_7", "macc-aca-algox", new Object[0]), costobjectIds);
            //先处理联产品
            DataSet relaCostobjectDs = datainputFactory.getMainJoinSideCostobjDsFromMainId(args, costobjectIds, new String[]{"A"});
            //按主产品成本对象关联到联产品
            joinMatAlloc = joinMatAlloc.join(relaCostobjectDs)
                    .on("costobject", "mainCostObjectId")
                    .select(
                            new String[]{"costcenter", "submaterial", "submaterialnumber", "subauxpty", "submatversion", "material as mainmaterial", "materialnumber mainmaterialnumber", "auxpty as mainAuxpty", "matversion as mainMatversion"},
                            new String[]{"costObjectId costobject", "material", "materialnumber", "auxpty", "matversion", "productgroup", "srcbillnumber"}
                    ).finish();
            /**1、找到联产品对应的主产品 Id
             * 2、找到联产品的领料
             * 3、把联产品对应的主产品，放在前阶，直接领联产品领料
             * 4、从主对象转换
             */
            DataSet joinMatAllocMain = joinMatAlloc.copy().select(
                    new String[]{"material", "materialnumber", "auxpty", "matversion", "mainMaterial", "mainmaterialnumber", "mainAuxpty", "mainMatversion"}).filter("material!=mainMaterial").distinct();
            // Pairs where joint and main material are equal are dropped, so no edge from a
            // material to itself is added.
            if (StringUtils.isNotEmpty(args.getDebugColVal())) {
                AcaDataSetXLogUtil.logDataSet(joinMatAllocMain.copy(), ResManager.loadKDString("联产品对应的主产品列表", "ActMaterialLvlCalcAction_9", "macc-aca-algox", new Object[0]), msgHander);
            }
            // Removing the two main aux/version columns leaves the same fourteen column names as
            // the wide table, which the union needs.
            mainMatAlloc = DataSetHelper.union(mainMatAlloc, joinMatAlloc.removeFields(new String[]{"mainAuxpty", "mainMatversion"}));
            // The join runs on the table that already includes the copied joint rows, so consumers
            // of joint materials are matched against them too.
            DataSet joinToMainDs = mainMatAlloc.copy()
                    .join(joinMatAllocMain)
                    .on("submaterial", "material")
                    .select(new String[]{"costcenter", "costobject", "material", "materialnumber", "auxpty", "matversion", "productgroup", "srcbillnumber"}
                            , new String[]{"mainMaterial as submaterial", "mainmaterialnumber as submaterialnumber", "mainAuxpty as subauxpty", "mainMatversion as submatversion", "material as mainmaterial", "materialnumber as mainmaterialnumber"}).finish();
            // The union runs only when some row actually consumed a joint material.
            if (!joinToMainDs.isEmpty()) {
                mainMatAlloc = DataSetHelper.union(mainMatAlloc, joinToMainDs);
            }
        }
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(mainMatAlloc, args.getDebugColName(), args.getDebugColVal(), String.format(ResManager.loadKDString("%s【低阶码-领料数据】", "ActMaterialLvlCalcAction_12", "macc-aca-algox", new Object[0]), args.getGetLogUniqueKey()), msgHander);
        }
        return mainMatAlloc;
    }

    /**
     * 构建材料耗用分配数据集
     *
     * @param args
     * @return
     */
    private DataSet buildMatAllocDataSet(ActCostCalcArgs args) {
        // Only allocated rows (allocstatus "2") of the current org, account and period are read.
        // Each row is one edge from the issued material (submaterial) to the product material of
        // the entry's cost object.
        QFilter filter = new QFilter("allocstatus", "=", "2");
        filter.and("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        //非迭代模式下排除退料分录
        if (!args.isIterativeNestCalc()) {
            // In iterative mode return-item rows stay in, because the break edges and cycle
            // detection need them.
            filter.and("isreturnitem", "=", false);
        }
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        // Aliases give the column names every later step uses. mainmaterial and mainmaterialnumber
        // are constant placeholders so the rows added by dealMainJoinDataSet fit the same layout.
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("costcenter").append(",material.id AS submaterial,material.number AS submaterialnumber")
                .append(",auxpty AS subauxpty");
        selectFields.append(",matversion AS submatversion");
        selectFields.append(",entryentity.costobejctentry AS costobject");
        selectFields.append(",entryentity.costobejctentry.material AS material");
        selectFields.append(",entryentity.costobejctentry.material.number AS materialnumber");
        selectFields.append(",entryentity.costobejctentry.auxpty AS auxpty");
        selectFields.append(",entryentity.costobejctentry.bomversion AS matversion");
        selectFields.append(",entryentity.costobejctentry.productgroup AS productgroup");
        selectFields.append(",entryentity.costobejctentry.srcbillnumber AS srcbillnumber");
        selectFields.append(",0L AS mainmaterial");
        selectFields.append(",' ' AS mainmaterialnumber");
        // The result is made distinct on the line below, because several rows or entries can yield
        // the same edge with the same cost object.
        DataSet tmpDataSet = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "aca_matalloc", selectFields.toString(), filter.toArray(), null);
        //去重
        tmpDataSet = tmpDataSet.distinct();
        return tmpDataSet;
    }

    /**
     * 构建计算结果数据集
     *
     * @param args
     * @return
     */
    private DataSet buildCalcResultDataSet(ActCostCalcArgs args) {
        // Reads current-period calc results as product edges, excluding entries whose related cost
        // object has product type "B" and rows flagged as other profit center.
        QFilter filter = new QFilter("period", "=", args.getPeriodId());
        filter.and("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(args.getManuOrgId())) {
            filter.and("costobject.manuorg.id", "=", args.getManuOrgId());
        }
        // Rows without a positive sub material are excluded, since they cannot form an edge.
        filter.and("entryentity.submaterial", ">", 0L);
        filter.and("entryentity.relacostobject.producttype", "!=", "B");
        filter.and(new QFilter("isotherprofitcenter", "=", "0"));

        DataSet calcResult = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction",
                "aca_calcresult",
                "costcenter," +
                        "entryentity.relacostobject costobject," +
                        "entryentity.relacostobject.material AS material," +
                        "entryentity.relacostobject.material.number AS materialnumber," +
                        "entryentity.relacostobject.auxpty AS auxpty," +
                        "entryentity.relacostobject.bomversion AS matversion," +
                        "entryentity.submaterial AS submaterial," +
                        "entryentity.submaterial.number AS submaterialnumber," +
                        "entryentity.subauxpty AS subauxpty," +
                        "entryentity.submatversion AS submatversion," +
                        "entryentity.currcomqty as pdFinQty," +
                        "entryentity.currcomamount as pdFinAmt",
                filter.toArray(), null);

        // Keeps rows with any non-zero completed quantity or amount, drops edges from a material
        // to itself, and then removes the two measure columns so only edge columns remain.
        return calcResult.filter("pdFinQty!=0 or pdFinAmt!=0").filter("material!=submaterial").removeFields(new String[]{"pdFinQty", "pdFinAmt"});
    }

    /**
     * 取半成品结构单中单据状态为C的半成品物料
     *
     * @param args
     * @return
     */
    private Set<Long> buildPreProductList(ActCostCalcArgs args) {

        // The production org filter is added only when a manuorg is given; otherwise every
        // production org under the account is read.
        QFilter prdStructureFilter = new QFilter("org", "=", args.getOrgId());
        prdStructureFilter.and("costaccount", "=", args.getCostAccountId());
        prdStructureFilter.and("period", "=", args.getPeriodId());
        if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(args.getManuOrgId())) {
            prdStructureFilter.and("prdorg", "=", args.getManuOrgId());
        }
        prdStructureFilter.and("billstatus", "=", "C");
        DataSet prdStructure = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction4", "sca_halfprdstructure", "material.id as material", prdStructureFilter.toArray(), null);
        // Turns the material column into a set of ids using the shared helper.
        return ActCalcHelper.getLongIdSetFromDs(prdStructure, "material", false);
    }


    /**
     * 查询期间内计划产量单的成本对象（产品类型为C），非RO业务类型的另存入notRoCostObjectIds
     *
     * @param args
     * @param notRoCostObjectIds
     * @return
     */
    public Set<Long> buildPlanCostObject(ActCostCalcArgs args, Set<Long> notRoCostObjectIds) {
        // Both date bounds are inclusive, so plan bills dated on the first or last day of the
        // period count.
        QFilter qfStartDate = new QFilter("bizdate", ">=", args.getStartDate());
        QFilter qfEndDate = new QFilter("bizdate", "<=", args.getEndDate());
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
        QFilter accountorg = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_plannedoutputbill");
        QFilter productType = new QFilter("costobject.producttype", "=", "C");
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
            accountorg.and(new QFilter("manuorg", "=", args.getManuOrgId()));
        }
        DataSet ds = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "cad_plannedoutputbill",
                "costobject,costobject.biztype biztype",
                new QFilter[]{accountorg, qfStartDate, qfEndDate, qfBillStatus, productType}, null);
        Set<Long> costObjectFilterIds = new HashSet<>(16);
        // Every row's cost object goes into the returned set. Only rows whose business type is not
        // "RO", including a null type, also go into the out parameter.
        for (Row row : ds) {
            if (!"RO".equals(row.getString("biztype"))) {
                notRoCostObjectIds.add(row.getLong("costobject"));
            }
            costObjectFilterIds.add(row.getLong("costobject"));
        }
        return costObjectFilterIds;
    }

    /**
     * 查询上期的 计算结果单
     *
     * @param args
     * @return
     */
    public Set<Long> buildLastCalcResultCostObject(ActCostCalcArgs args) {
        // Uses the previous period's id from PeriodHelper; the rest of the filter matches the
        // current-period queries.
        QFilter preFilter = new QFilter("period", "=", PeriodHelper.getPrePeriodId(args.getPeriodId()));
        preFilter.and("org", "=", args.getOrgId());
        preFilter.and("costaccount", "=", args.getCostAccountId());
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
            preFilter.and("costobject.manuorg.id", "=", args.getManuOrgId());
        }
        // Other-profit-center results are excluded, matching buildCalcResultDataSet.
        preFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet ds = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "aca_calcresult", "costobject", preFilter.toArray(), null);
        return getCostObjectIds(ds);
    }

    /**
     * 查询本期单据状态为C的在产品调整单的成本对象
     *
     * @param args
     * @return
     */
    public Set<Long> buildAdjustCostobject(ActCostCalcArgs args) {
        // The manuorg condition is optional here as in the other builders; without it every
        // production org of the account is included.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("billstatus", "=", "C");
        String selectFields = "costobject";
        DataSet adjDataSet = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "aca_wipadjustbill", selectFields, filter.toArray(), null);
        return getCostObjectIds(adjDataSet);
    }

    /**
     * 产成品入库，也需要处理
     *
     * @param args
     * @return
     */
    public Set<Long> buildFactCostobject(ActCostCalcArgs args) {
        // Same receipt filter as buildCurrentFactMatSet, but each entry is mapped to a cost object
        // instead of a material.
        QFilter filter = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_factnedoutputbill");
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("billstatus", "=", "C");
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        String selectFields = "entryentity.costobject costobject," +
                "entryentity.costobject.biztype biztype," +
                "entryentity.costobject.productgroup productgroup," +
                "entryentity.costobject.mainproobj maincostobject," +
                "entryentity.costobject.producttype producttype";
        DataSet adjDataSet = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "cad_factnedoutputbill", selectFields, filter.toArray(), null);
        //产品类型为C的取自身，有主产品的取主产品，FL业务类型的按产品组再查成本对象
        Set<Long> costobjectIds = new HashSet<>(10);
        Set<Long> productgroupIds = new HashSet<>(10);
        // Per row, in order: a type "C" cost object is kept as is; otherwise its main cost object
        // is used if present; otherwise an "FL" row with a product group is resolved through the
        // query below. Rows matching none of these contribute nothing.
        for (Row row : adjDataSet) {
            String producttype = row.getString("producttype");
            Long productgroup = row.getLong("productgroup");
            if ("C".equals(producttype)) {
                costobjectIds.add(row.getLong("costobject"));
            } else if (!CadEmptyUtils.isEmpty(row.getLong("maincostobject"))) {
                costobjectIds.add(row.getLong("maincostobject"));
            } else if ("FL".equals(row.getString("biztype")) && !CadEmptyUtils.isEmpty(productgroup)) {
                productgroupIds.add(productgroup);
            }
        }
        //依据产品组 查询产品组对应的成本对象
        if (!productgroupIds.isEmpty()) {
            // Product groups map to type "C", business type "FL" cost objects under the same
            // org/account filter, so one group can add several ids.
            filter = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_costobject");
            filter.and("productgroup", "in", productgroupIds);
            filter.and("producttype", "=", "C");
            filter.and("biztype", "=", "FL");
            DataSet cbDataSet = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "cad_costobject",
                    "id", filter.toArray(), null);
            for (Row row : cbDataSet) {
                costobjectIds.add(row.getLong("id"));
            }
        }
        return costobjectIds;
    }

    /**
     * 费用分配获取成本对象
     *
     * @param args
     * @return
     */
    public Set<Long> buildMfgFeeAllocCostObject(ActCostCalcArgs args) {
        // Fee allocations resolve cost objects like buildFactCostobject, except there is no
        // product-group lookup for rows that have neither type "C" nor a main cost object.
        QFilter filter = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_mfgfeeallocco");
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        DataSet ds = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "cad_mfgfeeallocco",
                "entryentity.costobject costobject,entryentity.costobject.mainproobj maincostobject," +
                        "entryentity.costobject.producttype producttype", filter.toArray(), null);
        Set<Long> costobjectIds = new HashSet<>(10);
        // A type "C" entry yields itself. Otherwise its main cost object is used when present;
        // else the row is skipped.
        for (Row row : ds) {
            String producttype = row.getString("producttype");
            if ("C".equals(producttype)) {
                costobjectIds.add(row.getLong("costobject"));
            } else if (!CadEmptyUtils.isEmpty(row.getLong("maincostobject"))) {
                costobjectIds.add(row.getLong("maincostobject"));
            }
        }
        return costobjectIds;
    }

    /**
     * 退料的成本对象
     *
     * @param args
     * @return
     */
    public Set<Long> buildMatAllocCostObject(ActCostCalcArgs args) {
        // Same filter as buildMatAllocDataSet except that only return-item rows are kept, and only
        // the cost-object column is read.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        filter.and("isreturnitem", "=", true);
        DataSet ds = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "aca_matalloc", "entryentity.costobejctentry as costobject", filter.toArray(), null);
        return getCostObjectIds(ds);
    }

    /**
     * 构建当前完工产品列表
     *
     * @param args
     * @return
     */
    public Set<Long> buildCurrentFactMatSet(ActCostCalcArgs args) {
        // Inclusive bookdate range over audited receipts; collects the product material of each
        // receipt entry's cost object.
        QFilter filter = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_factnedoutputbill");
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("billstatus", "=", "C");
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        String selectFields = "entryentity.costobject.material material";
        DataSet factned = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "cad_factnedoutputbill", selectFields, filter.toArray(), null);
        // Duplicate materials collapse in the set.
        Set<Long> currentFactMatSet = Sets.newHashSetWithExpectedSize(32);
        for (Row row : factned) {
            currentFactMatSet.add(row.getLong("material"));
        }
        return currentFactMatSet;
    }

    public void buildProMatToCostObjectSet(ActCostCalcArgs args) {
        // Only the target cost objects with product type "C" are mapped.
        QFilter filter = new QFilter("id", "in", args.getResultCostObjectIds());
        filter.and("producttype", "=", "C");
        String selectFields = "id costobject, material promat";
        DataSet costObjectResult = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction", "cad_costobject", selectFields, filter.toArray(), null);
        for (Row row : costObjectResult) {
            // Appends to any set already in the map and never clears it, so entries from earlier
            // calls stay.
            args.getMatCostobjectListMap().computeIfAbsent(row.getLong("promat"), t -> new HashSet<>(16)).add(row.getLong("costobject"));
        }
    }

    /**
     * 查询 成本对象的 id集合
     *
     * @param costObjectDataSet
     * @return
     */
    private static Set<Long> getCostObjectIds(DataSet costObjectDataSet) {
        // Collects the "costobject" column of any dataset into a set; duplicates collapse.
        Set<Long> costObjectFilterIds = new HashSet<>(16);
        for (Row row : costObjectDataSet) {

            costObjectFilterIds.add(row.getLong("costobject"));
        }
        return costObjectFilterIds;
    }

    private void logMatLvlNo(String logUniqueKey, List<Set<ActCalcMaterial>> matList) {
        // Layers are numbered from 0 in this log. Each line begins with "level:N," and each
        // material number is prefixed with a comma, e.g. "level:0,,A01,A02".
        int level = 0;
        for (Set<ActCalcMaterial> set : matList) {
            StringBuilder sb = new StringBuilder(2000);
            sb.append("level:").append(level).append(",");
            int index = 0;
            for (ActCalcMaterial mat : set) {
                sb.append(",").append(mat.getMaterialNumber());
                // index is incremented before the compare, so a line is flushed after every 101
                // numbers. The prefix is then restarted and the rest of the layer goes into the
                // final line below.
                if (++index > 100) {
                    LogUtils.logInfo(logUniqueKey, logger, sb.toString());
                    index = 0;
                    sb.setLength(0);
                    sb.append("level:").append(level).append(",");
                }
            }
            LogUtils.logInfo(logUniqueKey, logger, sb.toString());
            level++;
        }
    }

    /**
     * 构造成组关系的边集，用于后续加入低阶码图参与SCC检测
     * <p>
     * 嵌套循环迭代计算：从成组关系出发，关联cal_costrecord_subentity补回辅助属性，
     * 再用ActMaterialLvlDealGroupFunction按成组记录分组处理，
     * 输出(submaterial, subauxpty, material, auxpty) 边集。
     *
     * @param args 计算参数（含成本账簿、期间等）
     * @return 去重后的边集DataSet
     */
    private DataSet buildGroupRelationEdges(ActCostCalcArgs args) {
        // In account mode group records are read by ORM from cal_account_grouprecord. In
        // business-group mode they are fetched through a service and read from the algo cache. In
        // both modes the records are joined to cost-record entries and reduced per group into
        // distinct edges.
        long start = System.currentTimeMillis();
        //左表：成组关系（账簿级或业务组模式）
        DataSet acctGrpRecordData = null;
        OrmInput acctGrpRecordOrmInput = null;
        // isBizGroupModel reads cal_dbparam; any missing or unparsable value falls back to account
        // mode.
        if (!isBizGroupModel()) {
            QFilter acctGrpRecordFilter = new QFilter("entryentity.costaccount.id", "=", args.getCostAccountId());
            acctGrpRecordFilter.and("entryentity.period", "=", args.getPeriodId());
            acctGrpRecordOrmInput = new OrmInput(
                    "ActMaterialLvlCalcAction_CalMatGroup",
                    "cal_account_grouprecord",
                    "entryentity.type as type,bizgrouprecordid,entryentity.costrecordentryid as billentryid,entryentity.material.id as materialid",
                    new QFilter[]{acctGrpRecordFilter});
        } else {
            // The service is given the current account id as the only key of this map.
            Map<Long, Set<Object>> costAccount2MaterialidMap = new HashMap<>(4);
            costAccount2MaterialidMap.put(args.getCostAccountId(), null);
            String selectFields = "type,period,groupid as bizgrouprecordid,costrecordentryid as billentryid,material as materialid";
            // The service returns a cache id, and the cached dataset is read through Algo and then
            // narrowed to the current period.
            String cacheId = (String) DispatchServiceHelper.invokeBizService("fi", "cal", "CalGroupRecordService",
                    "getGroupRecordDS", new Object[]{costAccount2MaterialidMap, selectFields});
            acctGrpRecordData = Algo.getCacheDataSet(cacheId).toDataSet(Algo.create("ActMaterialLvlCalcAction_BizGroup"), true);
            // The period id is appended to the filter text as a number, e.g. "period =123".
            acctGrpRecordData = acctGrpRecordData.filter("period =" + args.getPeriodId());
        }
        //右表：成本记录单表体（用于补回auxpty）
        QFilter filter = new QFilter("period.id", "=", args.getPeriodId());
        // Initial bills and split-created bills are excluded, so their entries cannot supply an
        // aux property or match a group record.
        filter.and("costaccount.id", "=", args.getCostAccountId());
        filter.and("isinitbill", "=", Boolean.FALSE);
        filter.and("issplitcreate", "=", Boolean.FALSE);
        OrmInput billOrmInput = new OrmInput(
                "ActMaterialLvlCalcAction_costrecord",
                "cal_costrecord_subentity",
                "entry.id as costrecordentryid,entry.assist auxpty",
                new QFilter[]{filter});
        // Both inputs are read in one AlgoX session; nothing runs until commit below.
        JobSession session = AlgoX.createSession("ActMaterialLvlCalcAction_CalcGroup");
        DataSetX acctGrpRecordDataX = null;
        // acctGrpRecordOrmInput is set only in account mode, so its presence decides which input
        // source is used.
        if (acctGrpRecordOrmInput != null) {
            acctGrpRecordDataX = session.fromInput(acctGrpRecordOrmInput);
        } else {
            acctGrpRecordDataX = session.fromInput(new DataSetInput(acctGrpRecordData));
        }
        DataSetX billDataX = session.fromInput(billOrmInput);
        //第一步：成组关系左连接记录行，得到 bizgrouprecordid / type / materialid / costrecordentryid / auxpty
        DataSetX resultX = acctGrpRecordDataX.leftJoin(billDataX).on("billentryid", "costrecordentryid").select(
                new String[]{"bizgrouprecordid", "type", "materialid"},
                new String[]{"costrecordentryid", "auxpty"});
        // The left join followed by this filter keeps only group records whose cost-record entry
        // was found, so it works like an inner join.
        resultX = resultX.filter("costrecordentryid is not null");
        //第二步：按 bizgrouprecordid 分组生成边
        resultX = resultX.groupBy(new String[]{"bizgrouprecordid"}).reduceGroup(new ActMaterialLvlDealGroupFunction());
        // Duplicate edges from different groups collapse to one row.
        resultX = resultX.distinct(new String[]{"submaterial", "subauxpty", "material", "auxpty"});
        DataSetOutput resultSet = new DataSetOutput(resultX.getRowMeta());
        resultX.output(resultSet);
        try {
            // The job is given up to 20 minutes. Any failure is logged and rethrown, which aborts
            // doExecute.
            session.commit(20, TimeUnit.MINUTES);
        } catch (Exception e) {
            logger.error("成组关系转换为低阶码数据出错：", e);
            throw e;
        }
        // The output is read back as an ordinary DataSet so it can be unioned with the wide table.
        DataSet result = session.readDataSet(resultSet.getId());
        //记录耗时及结果是否为空，方便定位
        long elapsed = System.currentTimeMillis() - start;
        logger.info("[GroupEdge] AlgoX query completed, elapsedMs={}", elapsed);
        // The mode is read again only for the log line below.
        boolean bizMode = isBizGroupModel();
        logger.info("[GroupEdge] mode={}, nonEmpty={}, queryElapsedMs={}; tip: (1) mode is decided by cal_dbparam.enable_bizgroup_model; (2) nonEmpty but no SCC detected -> check ActNestMatAutoReworkAction marking; (3) all empty -> check cal_account_grouprecord refresh status",
                bizMode ? "biz" : "acct", !result.isEmpty(), elapsed);
        return result;
    }

    /**
     * 读取 cal_dbparam 中是否启用业务组模式
     */
    private boolean isBizGroupModel() {
        // Parameters are loaded through the cache, and only the first value found is used.
        QFilter filter = new QFilter("key", "=", "enable_bizgroup_model");
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("cal_dbparam", filter.toArray());
        if (map == null || map.isEmpty()) {
            return false;
        }
        DynamicObject paramInfo = map.values().iterator().next();
        if (paramInfo == null) {
            return false;
        }
        // Boolean.parseBoolean is true only for "true" in any case; null or any other text gives
        // false.
        return Boolean.parseBoolean(paramInfo.getString("value"));
    }

    /**
     * Tarjan SCC检测 + 循环组物料合并到同一层
     *
     * @param mergedGraph 合并后的图边集（成组关系+原始低阶码边）
     * @param matLvlList  低阶码分层按顺序排列的层级列表
     */
    private void detectAndClassifySCC(DataSet mergedGraph,
            List<Set<ActCalcMaterial>> matLvlList) {
        // Edges run from issued material to product material. Nodes include materials that appear
        // only as targets, so every material in the graph gets an SCC.
        String logUniqueKey = this.getContext().getInputArgs().getGetLogUniqueKey();
        long start = System.currentTimeMillis();
        //构建邻接表：submaterial → 集合(material)
        Map<Long, Set<Long>> adjacencyList = Maps.newHashMapWithExpectedSize(1024);
        Set<Long> allNodes = Sets.newHashSetWithExpectedSize(1024);
        //记录自环节点：单节点SCC只有带自环时才视为循环
        Set<Long> selfLoopNodes = Sets.newHashSetWithExpectedSize(16);
        // Reads the unfiltered cached edge set, including return-item and group edges removed from
        // the layering input.
        for (Row row : mergedGraph) {
            Long fromNode = row.getLong("submaterial");
            Long toNode = row.getLong("material");
            // Edges with a null or zero id on either side are skipped, so they add neither nodes
            // nor adjacency.
            if (fromNode == null || fromNode == 0L || toNode == null || toNode == 0L) {
                continue;
            }
            allNodes.add(fromNode);
            allNodes.add(toNode);
            // A material consuming itself is remembered, because a single-node SCC counts as a
            // cycle only with such a self-edge.
            if (fromNode.equals(toNode)) {
                selfLoopNodes.add(fromNode);
            }
            adjacencyList.computeIfAbsent(fromNode, k -> Sets.newHashSetWithExpectedSize(8)).add(toNode);
        }
        // With no usable edge there is nothing to classify, so no layer types, SCC list or
        // partitions are stored in the context.
        if (allNodes.isEmpty()) {
            logger.info("[SCC] dependency graph empty, skip partition");
            return;
        }
        //Tarjan DFS求SCC（使用非递归DFS避免栈溢出）
        List<Set<Long>> sccResults = tarjanSCC(allNodes, adjacencyList);
        //筛选循环SCC：size>1，或单节点SCC带自环
        List<Set<Long>> cycleSccList = new ArrayList<>();
        Set<Long> cycleMaterialIds = Sets.newHashSetWithExpectedSize(128);
        // Example: edges 1→2, 2→1, 3→3, 4→5 give SCCs {1,2}, {3}, {4}, {5}. {1,2} is a cycle by
        // size and {3} by its self-edge, so cycle materials are {1,2,3}.
        for (Set<Long> scc : sccResults) {
            boolean isCycle;
            if (scc.size() > 1) {
                isCycle = true;
            } else {
                Long singleNode = scc.iterator().next();
                isCycle = selfLoopNodes.contains(singleNode);
            }
            if (isCycle) {
                cycleSccList.add(scc);
                cycleMaterialIds.addAll(scc);
            }
        }
        logger.info("[SCC] detect done, totalNodes={}, totalSCC={}, cycleSCC={}, cycleMats={}, elapsedMs={}",
                allNodes.size(), sccResults.size(), cycleSccList.size(), cycleMaterialIds.size(),
                System.currentTimeMillis() - start);
        //逐条输出SCC详情
        for (int i = 0; i < cycleSccList.size(); i++) {
            Set<Long> scc = cycleSccList.get(i);
            boolean hasSelfLoop = false;
            for (Long nodeId : scc) {
                if (selfLoopNodes.contains(nodeId)) {
                    hasSelfLoop = true;
                    break;
                }
            }
            logger.info("[SCC] SCC[{}] mats={}, selfLoop={}, matIds={}", i, scc.size(), hasSelfLoop, scc);
        }
        // Without cycles the method stops here, so no layer types, SCC list or partitions are
        // stored and later steps see them unset.
        if (cycleSccList.isEmpty()) {
            logger.info("[SCC] no cycle SCC, all materials use normal low-level-code calc");
            //无循环诊断：输出图规模，提供排查提示
            int totalEdgeCount = 0;
            for (Set<Long> children : adjacencyList.values()) {
                totalEdgeCount += children.size();
            }
            int selfLoopEdgeCount = selfLoopNodes.size();
            logger.info("[SCC] no-cycle diagnosis: nodes={}, edges(distinct)={}, selfLoops={}, totalSCC={}, cycleSCC=0; tip: (1) check aca_matalloc.isreturnitem='1' marked by ActNestMatAutoReworkAction; (2) check cal_account_grouprecord refresh status; (3) check whether disassembly bills go through group relation (type=0/1 builds edges in ActMaterialLvlDealGroupFunction)",
                    allNodes.size(), totalEdgeCount, selfLoopEdgeCount, sccResults.size());
            return;
        }
        //合并循环组内物料到同层（所在的最高层）
        mergeSccMaterialsToSameLayer(matLvlList, cycleSccList, logUniqueKey);
        //分层类型划分（下层=第一个inner之前、内层=包含inner、上层=最后一个inner之后）
        Map<Integer, LayerType> layerTypeMap = partitionLayers(matLvlList, cycleMaterialIds, adjacencyList, allNodes);
        // The layer types are computed on the line above, after the merge, so they reflect where
        // cycle materials sit once moved to their common layer.
        this.getContext().setLayerTypeMap(layerTypeMap);
        //保存循环SCC信息供后续主循环使用
        this.getContext().setSccList(cycleSccList);
        //统计分层情况
        int lowerCount = 0;
        int innerCount = 0;
        int upperCount = 0;
        for (Map.Entry<Integer, LayerType> entry : layerTypeMap.entrySet()) {
            switch (entry.getValue()) {
                case LOWER:
                    lowerCount++;
                    break;
                case INNER:
                    innerCount++;
                    break;
                case UPPER:
                    upperCount++;
                    break;
                default:
                    break;
            }
        }
        logger.info("[MatLvl] partition done, lower={}, inner={}, upper={}", lowerCount, innerCount, upperCount);
        //对每个循环SCC执行子层分区
        Map<Integer, SubLayerPartition> partitionMap = new HashMap<>(cycleSccList.size());
        // Partitions are keyed by the SCC's index in cycleSccList, the same index that appears in
        // the SCC log lines.
        for (int sccIdx = 0; sccIdx < cycleSccList.size(); sccIdx++) {
            Set<Long> sccMatIds = cycleSccList.get(sccIdx);
            SubLayerPartition partition = loadSubLayerPartition(sccMatIds);
            partitionMap.put(sccIdx, partition);
            logger.info("[SubLayer] SCC[{}] partition done - sccMats={} | sub1(rework) productMats={}/priceMats={}/CO={} | sub2(non-rework) productMats={}/priceMats={}/CO={} | sub1.product(top50)={} | sub1.price(top50)={} | sub2.product(top50)={} | sub2.price(top50)={}",
                    sccIdx, partition.getSccMatIds().size(),
                    partition.getSubLayer1ProductMats().size(), partition.getSubLayer1PriceMats().size(), partition.getSubLayer1CostObjects().size(),
                    partition.getSubLayer2ProductMats().size(), partition.getSubLayer2PriceMats().size(), partition.getSubLayer2CostObjects().size(),
                    formatMatIdsForLog(partition.getSubLayer1ProductMats()),
                    formatMatIdsForLog(partition.getSubLayer1PriceMats()),
                    formatMatIdsForLog(partition.getSubLayer2ProductMats()),
                    formatMatIdsForLog(partition.getSubLayer2PriceMats()));
            //子层成本对象异常诊断：任一子层成本对象为空时告警
            Set<Long> sub1Cos = partition.getSubLayer1CostObjects();
            Set<Long> sub2Cos = partition.getSubLayer2CostObjects();
            // An empty sub-layer set is logged as a warning only; the partition is still stored.
            if (sub1Cos.isEmpty() || sub2Cos.isEmpty()) {
                logger.info("[SubLayer] WARN SCC[{}] cost-object distribution abnormal - sub1.CO={} (empty -> sub1 skipped, iter degrades to single-layer Jacobi), sub2.CO={} (empty -> cannot enter Gauss-Seidel) | tip: (1) sub2 empty means ActNestMatAutoReworkAction produced no break edge; (2) sub1 empty means all cost objects in SCC are marked rework",
                        sccIdx, sub1Cos.size(), sub2Cos.size());
            }
            //sub1/sub2成本对象应互斥，出现交集时告警
            if (!sub1Cos.isEmpty() && !sub2Cos.isEmpty()) {
                // Scanning the smaller set and probing the larger one keeps this check
                // proportional to the smaller size.
                Set<Long> smaller = sub1Cos.size() <= sub2Cos.size() ? sub1Cos : sub2Cos;
                Set<Long> larger = smaller == sub1Cos ? sub2Cos : sub1Cos;
                Set<Long> overlap = null;
                for (Long id : smaller) {
                    if (larger.contains(id)) {
                        if (overlap == null) {
                            overlap = Sets.newHashSetWithExpectedSize(8);
                        }
                        overlap.add(id);
                    }
                }
                if (overlap != null) {
                    logger.info("[SubLayer] WARN SCC[{}] sub1/sub2 cost-object overlap (semantically illegal, should be disjoint) - overlap.size={}, overlap(top20)={}",
                            sccIdx, overlap.size(), formatMatIdsForLog(overlap));
                }
            }
        }
        // Stored after all SCCs are processed, so the map holds one partition per cycle SCC.
        this.getContext().setSubLayerPartitionMap(partitionMap);
    }

    /**
     * 将循环组内物料相互领用的材料耗用分配单标记为退料（isreturnitem='1'），
     * 并将对应成本记录分录标记为返工（fisrework='1'）
     *
     * @param cycleMaterialIds 循环组内物料ID集合
     */
    private void markCycleMatAllocAsRework(Set<Long> cycleMaterialIds) {
        // Selects non-return allocated rows where both the issued material and the product
        // material belong to the given materials. It then flips those rows to return items and
        // their cost-record out entries to rework, writing both updates in a separate transaction.
        if (cycleMaterialIds == null || cycleMaterialIds.isEmpty()) {
            return;
        }
        ActCostCalcArgs args = this.getContext().getInputArgs();
        long start = System.currentTimeMillis();
        //查询aca_matalloc中：发料物料∈循环组 且 产品物料∈循环组 的单据
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        // Both conditions must hold, so only edges inside the set are selected and edges leaving
        // it are left alone.
        QFilter matFilter = new QFilter("entryentity.costobejctentry.material", "in", cycleMaterialIds);
        matFilter.and(new QFilter("material", "in", cycleMaterialIds));
        filter.and(matFilter);
        //只关心非退料分录
        filter.and("isreturnitem", "=", Boolean.FALSE);
        // Allocation row ids are collected for the first update, and business source entry ids are
        // collected to find the cost-record entries.
        Set<Long> billIds = Sets.newHashSetWithExpectedSize(64);
        //业务来源分录ID：matusesrcbillentryid，以及合并分录(merge='1')的srcmerbizentryid
        Set<Long> bizSrcEntryIds = Sets.newHashSetWithExpectedSize(128);
        try (DataSet ds = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction_markCycleRework",
                "aca_matalloc", "id,matusesrcbillentryid,merge,srcmergeentry.srcmerbizentryid as merSrcEntryId", filter.toArray(), null)) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                if (id != null) {
                    billIds.add(id);
                }
                Long entryId = row.getLong("matusesrcbillentryid");
                if (entryId != null && entryId > 0L) {
                    bizSrcEntryIds.add(entryId);
                }
                //合并分录取合并来源分录ID
                String merge = row.getString("merge");
                Long merSrcEntryId = row.getLong("merSrcEntryId");
                // For merged rows (merge "1") the merge source entry id is collected as well.
                if ("1".equals(merge) && merSrcEntryId != null && merSrcEntryId > 0L) {
                    bizSrcEntryIds.add(merSrcEntryId);
                }
            }
        }
        // Without matching allocation rows nothing is written, and the cost-record lookup is
        // skipped too.
        if (billIds.isEmpty()) {
            logger.info("[Rework] no matalloc to mark for cycle mats");
            return;
        }
        //按业务来源分录查询成本记录出库分录
        Set<Long> costRecordEntryIds = Sets.newHashSetWithExpectedSize(bizSrcEntryIds.size());
        // Only out-bill entries not yet flagged as rework, within the period dates when given, and
        // with data type other than A are collected.
        if (!bizSrcEntryIds.isEmpty()) {
            QFilter recFilter = new QFilter("costaccount", "=", args.getCostAccountId());
            recFilter.and("entry.bizbillentryid", "in", bizSrcEntryIds);
            //只取未标记返工的分录
            recFilter.and("entry.isrework", "=", Boolean.FALSE);
            //排除类型A的数据
            recFilter.and("datatype", "!=", 'A');
            //只取出库单据
            recFilter.and("calbilltype", "=", "OUT");
            //限定在本期日期范围内
            if (args.getStartDate() != null) {
                recFilter.and("bookdate", ">=", args.getStartDate());
            }
            if (args.getEndDate() != null) {
                recFilter.and("bookdate", "<=", args.getEndDate());
            }
            try (DataSet recDs = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction_markCycleRework_rec",
                    "cal_costrecord_subentity", "entry.id as billentryId", recFilter.toArray(), null)) {
                for (Row row : recDs) {
                    Long entryId = row.getLong("billentryId");
                    if (entryId != null) {
                        costRecordEntryIds.add(entryId);
                    }
                }
            }
        }
        //在新事务中用原生SQL分批回写
        DBRoute calRoute = new DBRoute("cal");
        // TX.requiresNew opens a separate transaction for the two updates. Any Throwable inside
        // marks it for rollback and is rethrown.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                String allocSqlFmt = "update t_sca_matalloc set fisreturnitem='1' where fid in(%s) ";
                //t_sca_matalloc按组织+期间分片，补充分片提示条件
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_matalloc",
                        new HintCondition("forgid", "=", args.getOrgId()),
                        new HintCondition("fperiodid", "=", args.getPeriodId()))) {
                    // The sharding hint is scoped to this try block, so the org and period hint
                    // applies only to the matalloc update and not to the cost-record update.
                    batchUpdateInIds(allocSqlFmt, new ArrayList<>(billIds), calRoute);
                }
                // The cost-record update runs only when matching entries were found; the
                // allocation update does not depend on it.
                if (!costRecordEntryIds.isEmpty()) {
                    String recSqlFmt = "update t_cal_calcostrecordentry set fisrework='1' where fentryid in(%s) ";
                    batchUpdateInIds(recSqlFmt, new ArrayList<>(costRecordEntryIds), calRoute);
                }
            } catch (Throwable t) {
                handle.markRollback();
                throw t;
            }
        }
        logger.info("[Rework] cycle mat rework marking done - mats={}, allocBills={}, costRecordEntries={}, elapsedMs={}",
                cycleMaterialIds.size(), billIds.size(), costRecordEntryIds.size(), System.currentTimeMillis() - start);
    }

    /**
     * 分批拼IN列表执行update，避免单条语句IN列表过长
     *
     * @param sqlFmt 含%s占位的SQL模板
     * @param ids    待更新主键（fid/fentryid）
     * @param route  目标库路由
     */
    private void batchUpdateInIds(String sqlFmt, List<Long> ids, DBRoute route) {
        // Ids are written into the statement 2000 at a time. For 4500 ids it runs three statements
        // with 2000, 2000 and 500 ids. A null or empty list executes nothing.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // The last batch is cut at the list end with Math.min, so it may be shorter.
        int batchSize = 2000;
        for (int i = 0; i < ids.size(); i += batchSize) {
            int end = Math.min(i + batchSize, ids.size());
            List<Long> sub = ids.subList(i, end);
            StringBuilder sb = new StringBuilder();
            for (Long id : sub) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(id);
            }
            // Each id is written as its number, comma-joined, into the %s placeholder of the
            // template.
            DB.execute(route, String.format(sqlFmt, sb.toString()));
        }
    }

    /**
     * 循环组内物料合并到同一层：取组内物料所在的最高层为目标层，其他层移除，目标层统一置level=targetLayer
     *
     * @param matLvlList 低阶码列表
     * @param cycleSccList 循环SCC列表
     * @param logUniqueKey 日志key
     */
    private void mergeSccMaterialsToSameLayer(List<Set<ActCalcMaterial>> matLvlList, List<Set<Long>> cycleSccList, String logUniqueKey) {
        // Example: SCC {1,2} with 1 in layer 2 and 2 in layer 4 leaves both only in layer 4, with
        // level set to 4. The level becomes the 0-based layer index.
        for (int sccIdx = 0; sccIdx < cycleSccList.size(); sccIdx++) {
            Set<Long> scc = cycleSccList.get(sccIdx);
            // Single-node SCCs (self-edges) are left in place, since there is nothing to merge.
            if (scc.size() <= 1) {
                continue;
            }
            //找到SCC中所有material所在的层级，取最大index作为目标层
            int maxLayer = -1;
            // putIfAbsent keeps the object found first while scanning from layer 0 upward, so a
            // material present in several layers keeps its lowest-layer object.
            Map<Long, ActCalcMaterial> sccMatObjs = Maps.newHashMapWithExpectedSize(scc.size());
            for (int i = 0; i < matLvlList.size(); i++) {
                for (ActCalcMaterial mat : matLvlList.get(i)) {
                    if (scc.contains(mat.getMaterialId())) {
                        if (i > maxLayer) {
                            maxLayer = i;
                        }
                        sccMatObjs.putIfAbsent(mat.getMaterialId(), mat);
                    }
                }
            }
            // SCC members that appear in no layer are ignored. If none appear at all, the SCC is
            // skipped.
            if (maxLayer == -1 || sccMatObjs.isEmpty()) {
                continue;
            }
            int targetLayer = maxLayer;
            //清理SCC物料在非目标层的位置
            for (int i = 0; i < matLvlList.size(); i++) {
                // Members are removed from every other layer first, so each material ends up only
                // in the target layer.
                if (i != targetLayer) {
                    matLvlList.get(i).removeIf(m -> scc.contains(m.getMaterialId()));
                }
            }
            //先清理目标层中的SCC物料
            Set<ActCalcMaterial> targetSet = matLvlList.get(targetLayer);
            // Members are also cleared from the target layer and re-added from the map, so the
            // layer holds exactly one object per SCC material id.
            targetSet.removeIf(m -> scc.contains(m.getMaterialId()));
            //将SCC物料对象放入目标层，并更新level
            for (ActCalcMaterial mat : sccMatObjs.values()) {
                // The level is updated on the kept object itself, so any other reference to that
                // object sees the new level too.
                mat.setLevel(targetLayer);
                targetSet.add(mat);
            }
            logger.info("[SCC] SCC[{}] mats merged to layer {}, count={}", sccIdx, targetLayer, sccMatObjs.size());
        }
    }

    /**
     * Tarjan强连通分量算法（非递归DFS实现）
     *
     * @param allNodes 所有节点集合
     * @param adjacencyList 邻接表
     * @return 强连通分量列表
     */
    private List<Set<Long>> tarjanSCC(Set<Long> allNodes, Map<Long, Set<Long>> adjacencyList) {
        // Starts a search from each node not yet indexed. Indices come from one shared counter, so
        // they stay unique across separate search trees. As in Tarjan's algorithm, SCCs are added
        // in the order they complete, which is reverse topological order of the condensed graph.
        List<Set<Long>> result = new ArrayList<>();
        Map<Long, Integer> indexMap = new HashMap<>();
        Map<Long, Integer> lowLinkMap = new HashMap<>();
        Map<Long, Boolean> onStack = new HashMap<>();
        Stack<Long> stack = new Stack<>();
        // An int array lets the counter be updated inside tarjanDFS and keep its value between
        // calls.
        int[] indexCounter = {0};
        for (Long node : allNodes) {
            if (!indexMap.containsKey(node)) {
                tarjanDFS(node, adjacencyList, indexMap, lowLinkMap, onStack, stack, indexCounter, result);
            }
        }
        return result;
    }

    /**
     * Tarjan DFS非递归实现：用显式栈模拟递归调用，避免递归栈溢出
     * <p>
     * 当LowLink(v)==Index(v)时v为SCC根节点，弹出栈顶到v的所有节点组成一个SCC。
     *
     * @param startNode 起始节点
     * @param adjacencyList 邻接表
     * @param indexMap 节点DFS索引
     * @param lowLinkMap 节点LowLink值
     * @param onStack 节点是否在栈上
     * @param stack DFS栈
     * @param indexCounter DFS索引计数器
     * @param result SCC结果列表
     */
    private void tarjanDFS(Long startNode, Map<Long, Set<Long>> adjacencyList,
            Map<Long, Integer> indexMap, Map<Long, Integer> lowLinkMap,
            Map<Long, Boolean> onStack, Stack<Long> stack,
            int[] indexCounter, List<Set<Long>> result) {
        //用显式栈模拟DFS调用栈: [node, neighborIterIndex]
        Stack<long[]> callStack = new Stack<>();
        // Each frame holds a node and the position of its next neighbor. Neighbor sets are copied
        // to lists once per node so that a frame can resume at a position.
        Map<Long, List<Long>> neighborListCache = new HashMap<>();
        //初始化起始节点
        indexMap.put(startNode, indexCounter[0]);
        // A node's index and low-link both start at the next counter value when it is first seen,
        // and it is pushed onto the SCC stack at the same time.
        lowLinkMap.put(startNode, indexCounter[0]);
        indexCounter[0]++;
        onStack.put(startNode, true);
        stack.push(startNode);
        Set<Long> startNeighbors = adjacencyList.get(startNode);
        List<Long> startNeighborList = startNeighbors != null ? new ArrayList<>(startNeighbors) : new ArrayList<>();
        neighborListCache.put(startNode, startNeighborList);
        callStack.push(new long[]{startNode, 0});
        // Each loop step advances the top frame by one neighbor or finishes it, which replaces
        // recursion.
        while (!callStack.isEmpty()) {
            long[] frame = callStack.peek();
            Long currentNode = frame[0];
            int neighborIdx = (int) frame[1];
            List<Long> neighbors = neighborListCache.get(currentNode);
            if (neighborIdx < neighbors.size()) {
                Long neighbor = neighbors.get(neighborIdx);
                //更新栈顶帧的邻居游标
                frame[1] = neighborIdx + 1;
                // The frame's cursor is advanced before any child frame is pushed, so the parent
                // resumes at the next neighbor. A visited neighbor lowers the low-link only while
                // still on the stack; neighbors already in a finished SCC are ignored.
                if (!indexMap.containsKey(neighbor)) {
                    //模拟递归DFS：为邻居初始化
                    indexMap.put(neighbor, indexCounter[0]);
                    lowLinkMap.put(neighbor, indexCounter[0]);
                    indexCounter[0]++;
                    onStack.put(neighbor, true);
                    stack.push(neighbor);
                    Set<Long> nNeighbors = adjacencyList.get(neighbor);
                    List<Long> nNeighborList = nNeighbors != null ? new ArrayList<>(nNeighbors) : new ArrayList<>();
                    neighborListCache.put(neighbor, nNeighborList);
                    callStack.push(new long[]{neighbor, 0});
                } else if (Boolean.TRUE.equals(onStack.get(neighbor))) {
                    //邻居已访问且在栈上→用邻居index更新LowLink
                    lowLinkMap.put(currentNode, Math.min(lowLinkMap.get(currentNode), indexMap.get(neighbor)));
                }
            } else {
                //所有邻居遍历完毕，模拟递归返回：子节点LowLink向父节点传播
                callStack.pop();
                // On finishing a node its low-link is passed to the parent frame. This is the step
                // a recursive version does after the child call returns.
                if (!callStack.isEmpty()) {
                    long[] parentFrame = callStack.peek();
                    Long parentNode = parentFrame[0];
                    lowLinkMap.put(parentNode, Math.min(lowLinkMap.get(parentNode), lowLinkMap.get(currentNode)));
                }
                //检查是否为SCC的根节点
                if (lowLinkMap.get(currentNode).equals(indexMap.get(currentNode))) {
                    // A node whose low-link equals its own index is a root. Nodes are popped down
                    // to and including it, and they form one SCC.
                    Set<Long> scc = Sets.newHashSetWithExpectedSize(8);
                    Long w;
                    do {
                        w = stack.pop();
                        onStack.put(w, false);
                        scc.add(w);
                    } while (!w.equals(currentNode));
                    result.add(scc);
                }
            }
        }
    }

    /**
     * 分层类型划分
     *
     * @param matLvlList 低阶码分层列表
     * @param cycleMaterialIds 循环组物料ID集合
     * @param adjacencyList 邻接表
     * @param allNodes 所有图节点集合
     * @return 层号→层类型映射
     */
    private Map<Integer, LayerType> partitionLayers(List<Set<ActCalcMaterial>> matLvlList,
            Set<Long> cycleMaterialIds,
            Map<Long, Set<Long>> adjacencyList,
            Set<Long> allNodes) {
        // Example: six layers with cycle materials in layers 2 and 4 give 0 and 1 LOWER, 2 to 4
        // INNER and 5 UPPER. Layer 3 is INNER even if it holds no cycle material.
        Map<Integer, LayerType> layerTypeMap = Maps.newHashMapWithExpectedSize(matLvlList.size());
        //找出第一个和最后一个包含循环组物料的层
        int firstInnerLayer = -1;
        int lastInnerLayer = -1;
        // Only the first and last layers holding a cycle material are tracked; the span between
        // them is INNER.
        for (int i = 0; i < matLvlList.size(); i++) {
            Set<ActCalcMaterial> levelMats = matLvlList.get(i);
            boolean hasInnerMat = false;
            for (ActCalcMaterial mat : levelMats) {
                if (cycleMaterialIds.contains(mat.getMaterialId())) {
                    hasInnerMat = true;
                    break;
                }
            }
            if (hasInnerMat) {
                if (firstInnerLayer == -1) {
                    firstInnerLayer = i;
                }
                lastInnerLayer = i;
            }
        }
        //按位置划分下层/内层/上层
        if (firstInnerLayer == -1) {
            //无内层，全部下层
            for (int i = 0; i < matLvlList.size(); i++) {
                layerTypeMap.put(i, LayerType.LOWER);
            }
        } else {
            // Every layer index gets a type, so the map always has one entry per layer.
            for (int i = 0; i < matLvlList.size(); i++) {
                if (i < firstInnerLayer) {
                    layerTypeMap.put(i, LayerType.LOWER);
                } else if (i > lastInnerLayer) {
                    layerTypeMap.put(i, LayerType.UPPER);
                } else {
                    layerTypeMap.put(i, LayerType.INNER);
                }
            }
        }
        return layerTypeMap;
    }

    /**
     * 刷新账簿级成组关系
     *
     * @param args
     */
    public void refreshGroupRecord(ActCostCalcArgs args) {
        // Asks the cost-accounting service to rebuild the group records for this one account
        // before group edges are read.
        try {
            HashSet<Long> costAccounts = new HashSet<>();
            costAccounts.add(args.getCostAccountId());
            DispatchServiceHelper.invokeBizService("fi", "calx",
                    "RefreshGroupRecordService",
                    "refreshGroupRecord", new Object[]{costAccounts});
        } catch (Exception e) {
            // Any failure is logged. Only a KDBizException with error code "refresActGroupRunning"
            // stops the calculation, with a message asking to retry later; all other errors let it
            // continue with the existing group records.
            logger.info("差异分摊调用刷新账簿级成组关系错误:", e);
            //正在刷新成组关系时提示用户稍后执行；其他错误只记日志，不影响继续计算
            if (e instanceof KDBizException && "refresActGroupRunning".equals(((KDBizException) e).getErrorCode().getCode())) {
                throw new KDBizException(ResManager.loadKDString("正在刷新账簿级成组关系，请稍后执行计算。", "CalServiceHelper_0", "macc-sca-algox", new Object[0]));
            }
        }
    }

    /**
     * 嵌套循环迭代计算的前置参数校验：启用迭代模式时，必须同步启用嵌套物料自动返工
     * <p>
     * 非迭代模式直接放行。
     *
     * @param args 计算参数
     */
    private void validateNestReworkSwitch(ActCostCalcArgs args) {
        // Nothing is checked outside iterative mode.
        if (!args.isIterativeNestCalc()) {
            return;
        }
        // Iterative mode depends on return-item edges produced by automatic nest rework, so
        // running without that switch is rejected before any query.
        if (!args.isNestmatautorework()) {
            throw new KDBizException(ResManager.loadKDString("启用嵌套循环迭代计算时必须同步启用嵌套物料自动返工，请在实际成本计算向导页同时勾选“嵌套循环迭代计算”与“嵌套物料自动返工”两个开关后重试。", "ActMaterialLvlCalcAction_18", "macc-aca-algox", new Object[0]));
        }
    }

    /**
     * 嵌套循环迭代计算：过滤低阶码输入中的break edges（isreturnitem='1'的发料用料边）
     *
     * @param matLvlInputDataSet 低阶码输入宽表
     * @param args 计算参数
     * @param logUniqueKey 日志唯一标识
     * @return 过滤break edges后的DataSet；无break edge时返回原集
     */
    private DataSet filterReworkBreakEdges(DataSet matLvlInputDataSet, ActCostCalcArgs args, String logUniqueKey) {
        //查询isreturnitem='1'的发料用料边：priceMat=material(发料物料), productMat=costobejctentry.material(产品)
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        // Same scope as buildMatAllocDataSet, limited to return-item rows.
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        // Only return-item rows are break edges; other rows of the same pair are still removed by
        // the filter below.
        filter.and("isreturnitem", "=", Boolean.TRUE);
        //收集break edges为去重边键集合（productMat_priceMat）
        Set<String> breakEdgeKeys = Sets.newHashSetWithExpectedSize(64);
        try (DataSet ds = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction_breakEdges",
                "aca_matalloc", "material as priceMat,entryentity.costobejctentry.material as productMat", filter.toArray(), null)) {
            for (Row row : ds) {
                Long priceMat = row.getLong("priceMat");
                Long productMat = row.getLong("productMat");
                if (priceMat != null && priceMat > 0L && productMat != null && productMat > 0L) {
                    // The key is "product_issued", e.g. "5_9". Both parts are numeric ids, so
                    // splitting on "_" gives them back.
                    breakEdgeKeys.add(productMat + "_" + priceMat);
                }
            }
        }
        // Without break edges the input is returned unchanged.
        if (breakEdgeKeys.isEmpty()) {
            logger.info("[Iter] no isreturnitem='1' break edge, no need to filter low-level-code input");
            return matLvlInputDataSet;
        }
        //用filter过滤掉break edges（排除产品物料与发料物料构成的边）
        StringBuilder filterExpr = new StringBuilder();
        for (String key : breakEdgeKeys) {
            // For keys "5_9" and "6_2" the expression is "not (material=5 and submaterial=9) and
            // not (material=6 and submaterial=2)". Every row with such a pair is removed, whatever
            // its cost object.
            String[] parts = key.split("_");
            if (filterExpr.length() > 0) {
                filterExpr.append(" and ");
            }
            filterExpr.append("not (material=").append(parts[0]).append(" and submaterial=").append(parts[1]).append(")");
        }
        logger.info("[Iter] filtered {} break edges from low-level-code input, filter:{}", breakEdgeKeys.size(), filterExpr.toString());
        // The expression grows with the number of break edges, since there is one term per
        // distinct pair.
        return matLvlInputDataSet.filter(filterExpr.toString());
    }

    /**
     * 为单个循环SCC加载子层划分。
     * 子层2=SCC内isreturnitem='1'的分录（发料物料、产品物料、成本对象）；
     * 子层1=SCC全部产品物料，成本对象取产品物料对应的成本对象减去子层2成本对象，发料物料取这些成本对象的领料物料。
     *
     * @param sccMatIds 该SCC的物料ID集合
     * @return 子层划分结果
     */
    private SubLayerPartition loadSubLayerPartition(Set<Long> sccMatIds) {
        // Reads the allocation rows twice and the args material→cost-object map once. That map is
        // filled by buildProMatToCostObjectSet and extended by setCostObjectNotMatUseToMatLvl for
        // rework cost objects.
        ActCostCalcArgs args = this.getContext().getInputArgs();
        // A null or empty SCC gets a partition in which all seven sets are empty.
        if (sccMatIds == null || sccMatIds.isEmpty()) {
            return new SubLayerPartition(Collections.emptySet(), Collections.emptySet(),
                    Collections.emptySet(), Collections.emptySet(), Collections.emptySet(),
                    Collections.emptySet(), Collections.emptySet());
        }
        //步骤1：子层2——查aca_matalloc中发料物料∈SCC 且 产品物料∈SCC 且 isreturnitem='1' 的分录
        Set<Long> sub2ReworkCostObjs = new TreeSet<>();
        // Sorted sets are used throughout, so partition contents and their top-50 log output come
        // out in id order.
        Set<Long> sub2ProductMats = new TreeSet<>();
        Set<Long> sub2PriceMats = new TreeSet<>();
        {
            QFilter reworkFilter = new QFilter("org", "=", args.getOrgId());
            reworkFilter.and("costaccount", "=", args.getCostAccountId());
            reworkFilter.and("period", "=", args.getPeriodId());
            reworkFilter.and("allocstatus", "=", "2");
            if (args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
                reworkFilter.and("manuorg", "=", args.getManuOrgId());
            }
            reworkFilter.and("isreturnitem", "=", Boolean.TRUE);
            // Both ends of the return-item edge must lie inside the SCC, so return edges leaving
            // the cycle do not mark a cost object as sub-layer 2.
            reworkFilter.and("material", "in", sccMatIds);
            reworkFilter.and("entryentity.costobejctentry.material", "in", sccMatIds);
            try (DataSet ds = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction_sub2Rework",
                    "aca_matalloc",
                    "material as priceMat,entryentity.costobejctentry.material as productMat,"
                            + "entryentity.costobejctentry as costObject",
                    reworkFilter.toArray(), null)) {
                for (Row row : ds) {
                    Long priceMat = row.getLong("priceMat");
                    Long productMat = row.getLong("productMat");
                    Long costObject = row.getLong("costObject");
                    if (priceMat != null && priceMat > 0L) {
                        sub2PriceMats.add(priceMat);
                    }
                    if (productMat != null && productMat > 0L) {
                        sub2ProductMats.add(productMat);
                    }
                    if (costObject != null && costObject > 0L) {
                        sub2ReworkCostObjs.add(costObject);
                    }
                }
            }
        }
        //步骤2：子层1——产品物料=SCC物料，成本对象由产品物料→成本对象映射反查，再减去子层2成本对象
        Set<Long> sub1ProductMats = new TreeSet<>(sccMatIds);
        // Sub-layer 1 cost objects start as every mapped cost object of the SCC's materials.
        Set<Long> sub1CostObjs = new TreeSet<>();
        {
            // If the map is null or empty, sub-layer 1 gets no cost objects and, through the check
            // below, no issued materials either.
            Map<Long, Set<Long>> matCostobjectMap = args.getMatCostobjectListMap();
            if (matCostobjectMap != null && !matCostobjectMap.isEmpty()) {
                for (Long productMat : sub1ProductMats) {
                    Set<Long> cosSet = matCostobjectMap.get(productMat);
                    if (cosSet != null) {
                        sub1CostObjs.addAll(cosSet);
                    }
                }
                // Removing the sub-layer 2 cost objects makes the two cost-object sets disjoint
                // when built this way. Example: material 3 maps to {100, 101} and 101 has a return
                // edge, so sub-layer 1 keeps {100}.
                sub1CostObjs.removeAll(sub2ReworkCostObjs);
            }
        }
        //步骤3：子层1发料物料——子层1成本对象的全部领料物料
        Set<Long> sub1PriceMats = new TreeSet<>();
        // The second query runs only when sub-layer 1 has cost objects.
        if (!sub1CostObjs.isEmpty()) {
            QFilter sub1PriceFilter = new QFilter("org", "=", args.getOrgId());
            sub1PriceFilter.and("costaccount", "=", args.getCostAccountId());
            sub1PriceFilter.and("period", "=", args.getPeriodId());
            sub1PriceFilter.and("allocstatus", "=", "2");
            if (args.getManuOrgId() != null && args.getManuOrgId() > 0L) {
                sub1PriceFilter.and("manuorg", "=", args.getManuOrgId());
            }
            // Every allocated issued material of these cost objects is collected, including ones
            // outside the SCC and return-item rows.
            sub1PriceFilter.and("entryentity.costobejctentry", "in", sub1CostObjs);
            try (DataSet ds1 = QueryServiceHelper.queryDataSet("ActMaterialLvlCalcAction_sub1Price",
                    "aca_matalloc",
                    "material as priceMat", sub1PriceFilter.toArray(), null)) {
                for (Row row : ds1) {
                    Long priceMat = row.getLong("priceMat");
                    if (priceMat != null && priceMat > 0L) {
                        sub1PriceMats.add(priceMat);
                    }
                }
            }
        }
        // The SCC ids are passed in as given, not copied into a sorted set like the other six.
        return new SubLayerPartition(sccMatIds, sub1ProductMats, sub1PriceMats, sub1CostObjs,
                sub2ProductMats, sub2PriceMats, sub2ReworkCostObjs);
    }

    /**
     * 诊断日志裁剪：集合过大时只打前50个，附总数
     *
     * @param matIds 物料ID集合
     * @return 裁剪后的显示串
     */
    private String formatMatIdsForLog(Set<Long> matIds) {
        // A null or empty set prints "[]".
        if (matIds == null || matIds.isEmpty()) {
            return "[]";
        }
        int size = matIds.size();
        // With 60 ids the output is "[id1,...,id50...total 60]": the total follows the fiftieth id
        // directly, without a comma.
        int limit = 50;
        StringBuilder sb = new StringBuilder("[");
        int i = 0;
        for (Long id : matIds) {
            // The loop stops at the first id past the limit, so larger sets are not walked to the
            // end.
            if (i >= limit) {
                sb.append("...total ").append(size);
                break;
            }
            if (i > 0) {
                sb.append(",");
            }
            sb.append(id);
            i++;
        }
        sb.append("]");
        return sb.toString();
    }
}
