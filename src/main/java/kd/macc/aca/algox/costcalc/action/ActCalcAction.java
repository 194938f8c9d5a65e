/*
 * Runs period-end actual costing layer by layer over the material layer list held in the context.
 * doExecute pre-creates task-record rows for each layer. It handles layer 0 with outbound costing
 * or automatic material allocation, and layer 1 with side products and cost objects without
 * material use. Later layers go through actLevelGroupBatchCalc, which sets the current org and
 * cost account and splits cost objects into batches for actLevelCalc. Inner layers are instead
 * recalculated per SCC by doIterativeCalc until unit-cost snapshots settle or 20 rounds pass. init
 * must run before any of this, and actLevelCalc commits one AlgoX job whose results calcAfterDeal
 * pushes to the inventory costing services.
 */
package kd.macc.aca.algox.costcalc.action;

import java.util.Map;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.IterationConstants;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.cad.common.utils.CadBgParamUtils;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.util.CollectionUtils;
import kd.macc.aca.algox.common.TaskConfigConstant;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcMaterial;
import kd.macc.aca.algox.costcalc.common.ActTaskRecordHeader;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.sdk.macc.aca.extpoint.IActCostCalcLvlPlugin;
import com.google.common.collect.Maps;
import java.math.RoundingMode;
import java.util.concurrent.CountDownLatch;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.macc.aca.algox.costcalc.LayerType;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.costcalc.function.ActCalcFunctionHelper;
import kd.macc.aca.algox.costtranfer.FinishCostTranFerImportHelper;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import java.util.ArrayList;
import kd.macc.aca.algox.costcalc.SubLayerPartition;
import kd.macc.aca.algox.utils.CalcReportHelper;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.ActCostCalcContext;
import kd.macc.aca.algox.costcalc.function.ActCalcGradeFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcSideFunction;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import com.google.common.collect.Lists;
import kd.bos.algo.AlgoContext;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.enums.ProcessCostModeEnum;
import java.util.StringJoiner;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.macc.aca.algox.costcalc.function.ActCalcAdjustDataDealFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcFactUnitPriceFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcJoinSideAllocFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcResultSaveFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcSubItemElementFunction;
import kd.macc.aca.algox.costcalc.function.ActCarryForwardCalcFunction;
import kd.macc.aca.algox.costcalc.function.ActCarryNoMainDetailCalcFunction;
import kd.macc.aca.algox.costcalc.function.ActInCalcFunction;
import kd.macc.aca.algox.costcalc.function.ActInCostCalcFunction;
import kd.macc.aca.algox.costcalc.function.ActNegaunitpriceDealFunction;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DBRoute;
import kd.macc.aca.algox.costcalc.function.ActCalcAdjuctSubDataDealFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcInvResultSaveFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcResultFactRadioFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcSubItemReviseDataFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcSubItemToJsonDealFunction;
import kd.macc.cad.common.helper.StartCostHelper;
import java.util.Map.Entry;
import kd.bos.id.ID;
import kd.macc.cad.common.helper.SubElementHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.aca.algox.costcalc.function.ActCalcJoinSideDetailFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcNoDetailFilterRangeFunction;
import kd.macc.aca.algox.costcalc.function.ActNoDetailResultSaveFunction;
import kd.macc.aca.algox.costcalc.function.ScrapFactFindFunction;
import java.util.Date;
import java.util.TreeSet;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import org.apache.commons.beanutils.BeanUtils;

/**
 * Subclasses supply only actLevelProcessCalc, the per-batch process-costing step. The layer loop,
 * iteration, AlgoX pipeline and the inventory-service calls all live here and share the fields
 * filled by init.
 */
public abstract class ActCalcAction extends AbstractActCalcAction {

    protected static final Log logger = LogFactory.getLog(ActCalcAction.class);

    private static final String ALGOKEY_PRE = "ActCalc-";
    private static final int DEFAULT_BATCH_SIZE = 10000;
    private static final int BATCH_MIN_SIZE = 100;
    private static final int PROCESS_BATCH_SIZE = 200;
    // 分批分摊的参数，成本对象的批量大小
    private static final String DBPARAM_ACA_CALC_COSTOBJSIZE = "aca_calccostobjsize";
    /**
     * Parameter key for the number of process-costing cost objects per batch. init reads it with a
     * default of PROCESS_BATCH_SIZE (200), and actLevelBatchProcessCalc splits by the result.
     */
    private static final String DBPARAM_ACA_CALC_PCCOSTOBJSIZE = "aca_calpcccbsize";
    /**
     * Parameter key that can override processMaxSize. The value is copied into every
     * ActCostCalcArgsVo built by getActCostCalcArgsVo.
     */
    private static final String DBPARAM_ACA_CALC_PCSTRUSIZE = "aca_calpccstrusize";

    private static final String MATCONDITIONTYPE_A = "A";
    private static final String MATCONDITIONTYPE_B = "B";


    /**
     * Taken from the result manager in init. Its task record header id keys the plugin parameters,
     * the debug message handlers and the interrupt checks, so it must be set before any layer
     * runs.
     */
    protected ActTaskRecorder taskRecorder;

    /**
     * Grouping key for the sum steps in actLevelCalc. Allocation, prior-period detail, adjustment
     * and WIP rows that share cost center, cost object, material, sub-material, element,
     * sub-element, outsource type and calc key column collapse into one detail line before the
     * carry-forward reduce.
     */
    protected static String[] matAllocDataSetGroupByFields = new String[]{
            "costCenterId",
            "costObjectId",
            "productType",
            "groupId",
            "mftOrderNo",
            "matId",
            "matVerId",
            "matAuxId",
            "matUnitPrecision",
            "subMatId",
            "subMatVerId",
            "subMatAuxId",
            "subMatUnitPrecision",
            "elementId",
            "subElementId",
            "isMfg",
            "outsourcetype",
            "calckeycol"
    };

    /**
     * 分类汇总数据集，增加主产品
     */
    protected static String[] matMainAllocDataSetGroupByFields = new String[]{
            "costCenterId",
            "mainCostObjectId", // 增加主产品
            "costObjectId",
            "productType",
            "groupId",
            "mftOrderNo",
            "matId",
            "matVerId",
            "matAuxId",
            "matUnitPrecision",
            "subMatId",
            "subMatVerId",
            "subMatAuxId",
            "subMatUnitPrecision",
            "elementId",
            "subElementId",
            "isMfg",
            "outsourcetype",
            "calckeycol"
    };

    /**
     * Builds every input dataset and service parameter. init creates one only when the field is
     * still null, so a subclass may assign its own factory before doExecute runs.
     */
    protected ActCostCalcDataInputFactory datainputFactory = null;
    /**
     * Batch size for process-costing cost objects, read in init.
     */
    private int processBatchSize;
    /**
     * Cost objects per actLevelCalc call. init sets it through getCostObjectBatSize, so it is at
     * least 100.
     */
    private int costobjBatsize;
    /**
     * Starts at 500. init may replace it from a parameter, and getActCostCalcArgsVo passes it on
     * as the max process size.
     */
    protected int processMaxSize = 500;
    protected String logUniqueKey;
    /**
     * The same object as the context's input args. doExecute writes each layer's entry id into it,
     * so error inserts made later through args.getLevelEntryId attach to the current layer's
     * task-record row.
     */
    protected ActCostCalcArgs args;

    /**
     * Relative change limit per cost object. checkConvergence needs every change ratio to stay
     * strictly below it.
     */
    private double convergenceRateThreshold = 0.0001;

    /**
     * Absolute change limit per cost object. checkConvergence applies it together with the rate
     * limit, and both must hold.
     */
    private double convergenceAbsThreshold = 0.01;

    /**
     * Built in init. When it is non-empty, actLevelCalc loads join-product standard values for the
     * full main/joint/side cost object set and passes both maps to the joint/side allocation
     * reduce.
     */
    protected Map<String, String> proJoinStdMap = null;


    /**
     * Fills every field the rest of the class reads. doExecute calls it only after the calc flag
     * check, so an early exit leaves the fields unset.
     */
    private void init() {
        // Reads the cost-object batch size. getCostObjectBatSize raises values below 100 to 100.
        costobjBatsize = getCostObjectBatSize();
        processBatchSize = CadBgParamUtils.getCadParamForInt(DBPARAM_ACA_CALC_PCCOSTOBJSIZE, PROCESS_BATCH_SIZE);

        if (datainputFactory == null) {
            datainputFactory = new ActCostCalcDataInputFactory();
        }
        // Every layer status and progress update goes through this recorder.
        taskRecorder = this.getResultManager().getTaskRecorder();

        logUniqueKey = this.getContext().getInputArgs().getGetLogUniqueKey();

        args = this.getContext().getInputArgs();
        processMaxSize = CadBgParamUtils.getCadParamForInt(DBPARAM_ACA_CALC_PCSTRUSIZE, processMaxSize);
        // Must run after the factory exists, because the join allocation standard map comes from
        // it.
        proJoinStdMap = datainputFactory.buildJoinProallocstdMap(this.getContext().getInputArgs());


        // 解析循环收敛阈值，外部参数越界时回退到默认值并记录 warn 日志。
        double rateThreshold = IterationConstants.getConvergenceRateThreshold();
        // The accepted range is (0, 0.1]. A configured 0.5 falls back to 0.0001. A configured 0
        // also falls back: checkConvergence fails whenever rate >= threshold, so a zero threshold
        // could never be met.
        if (rateThreshold <= 0d || rateThreshold > 0.1d) {
            logger.warn("[Iter] convergence rate threshold {} out of range (0,0.1], fallback to default {}",
                    rateThreshold, 0.0001);
            rateThreshold = 0.0001;
        }
        this.convergenceRateThreshold = rateThreshold;

        // 绝对阈值，越界时同样回退到默认值
        double absThreshold = IterationConstants.getConvergenceAbsThreshold();
        // The accepted range is (0, 100]. A configured 250 or -1 falls back to 0.01 for the same
        // reason as the rate threshold.
        if (absThreshold <= 0d || absThreshold > 100d) {
            logger.warn("[Iter] convergence abs threshold {} out of range (0,100], fallback to default {}",
                    absThreshold, 0.01);
            absThreshold = 0.01;
        }
        this.convergenceAbsThreshold = absThreshold;
    }


    @Override
    protected void doExecute() {
        // Returns before init, so none of the fields are populated and no task rows are created.
        if (!getContext().getInputArgs().getCalc()) {
            LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger, ResManager.loadKDString("ActCalcAction 实际成本计算：退出，isCalc = false", "ActCalcAction_78", "macc-aca-algox",
                    new Object[0]));
            return;
        }
        this.init();
        // Detail text attached to a layer's calc row when dealLevelCalcError reports check records
        // for that layer.
        String calcInfoMsg = ResManager.loadKDString("计算过程中存在警告项，请点击查看。", "ActCalcAction_255", "macc-aca-algox", new Object[0]);
        // 获取物料级次列表
        List<Set<ActCalcMaterial>> matList = getContext().getMatLvlList();
        // An empty layer list ends the run before any task row, plugin call or outbound costing.
        if (CollectionUtils.isEmpty(matList)) {
            LogUtils.logInfo(this.logUniqueKey, logger,
                    ResManager.loadKDString("ActMaterialLvlCalcAction 实际成本计算：退出，物料低阶码 mats.size()==0", "ActCalcAction_79",
                            "macc-aca-algox", new Object[0]));
            return;
        } else {
            LogUtils.logInfo(this.logUniqueKey, logger,
                    ResManager.loadKDString("【按级次计算实际成本】开始", "ActCalcAction_81", "macc-aca-algox", new Object[0]));
        }
        long start = System.currentTimeMillis();
        // 加载存货核算方式
        String inventoryMode = this.datainputFactory.getInventoryMode(this.args);
        // 加载在产品分配标准
        Map<String, String> proallocstdMap = this.datainputFactory.buildProallocstdMap(this.args);
        // Stays null unless some allocation standard's first '@' segment is 6. In that case the
        // cost-center-level values are loaded once here, and actLevelCalc merges them into each
        // batch's own values.
        Map<String, BigDecimal> costcenterStdValMap = null;
        if (isHasCustomProdAllocStd(proallocstdMap)) {
            // 加载自定义在产品分配标准值
            costcenterStdValMap = this.datainputFactory.buildInProdAllocStdVal(this.args, null, false);
        }
        LogUtils.logInfo(this.logUniqueKey, logger, String
                .format(ResManager.loadKDString("【在产品分配标准】耗时:%s", "ActCalcAction_82", "macc-aca-algox", new Object[0]), (System.currentTimeMillis() - start)));
        // 进度
        int unitProgess = (int) Math.floor(50.0D / (matList.size() * 2));
        // 所有物料id集合
        Set<Long> allMatIdSet = Sets.newHashSetWithExpectedSize(2048);
        // 已处理的返工物料
        Set<Long> hasUpdateReworkSubMats = Sets.newHashSetWithExpectedSize(10);
        // 出库核算是否并行
        boolean acaCalcOutParallel = this.datainputFactory.getCalcConcurrencyMode();
        Set<String> secFields = this.datainputFactory.getSecondDevGradeField(this.args);
        // 副产品取价
        sideProductGetPrice();

        // 实际成本计算生命周期插件代理
        PluginProxy<IActCostCalcLvlPlugin> pluginProxy = PluginProxy.create(null, IActCostCalcLvlPlugin.class,
                "MACC_ACA_COSTCALC_LVL", null);

        // 预先创建各层的汇总行
        // layerSeqMap: layer→[calcEntrySeq, outEntrySeq]
        // layerEntryIdMap: layer→calcEntryId
        Map<Integer, int[]> layerSeqMap = new HashMap<>(matList.size());
        // The rows are created for all layers before any calculation so their sequence numbers
        // exist up front. Layer 0 gets only a calc row (out sequence -1); every later layer gets a
        // calc row and an out row. The labels here must match the curItem and curOutItem text
        // built in the loop.
        Map<Integer, Long> layerEntryIdMap = new HashMap<>(matList.size());
        for (int ii = 0; ii < matList.size(); ii++) {
            String calcLabel;
            String outLabel = null;
            if (ii == 0) {
                calcLabel = String.format(ResManager.loadKDString("第%1$s层材料,出库核算%2$s", "ActCalcAction_164",
                    "macc-aca-algox", new Object[0]), ii + 1, acaCalcOutParallel ? ResManager.loadKDString("-并行模式", "ActCalcAction_274", "macc-aca-algox", new Object[0]) : "");
            } else if (ii == 1) {
                calcLabel = ResManager.loadKDString("无领料产品及副产品入库,成本计算", "ActCalcAction_277", "macc-aca-algox", new Object[0]);
                outLabel = ResManager.loadKDString("无领料产品及副产品入库,出库核算", "ActCalcAction_278", "macc-aca-algox",
                    new Object[0]);
            } else {
                calcLabel = String.format(ResManager.loadKDString("第%s层物料,成本计算", "ActCalcAction_8", "macc-aca-algox", new Object[0]), ii);
                outLabel = String.format(ResManager.loadKDString("第%s层物料,出库核算", "ActCalcAction_279", "macc-aca-algox", new Object[0]), ii);
            }
            // 创建该层的entry行，并取回entryId
            Tuple2<Integer, Long> calcT = saveTaskRecordEntryRtEntryId(calcLabel, TaskConfigConstant.PENIODEND_COSTCALC, "1", null);
            int calcSeq = (int) calcT.t1;
            Long calcEntryId = (Long) calcT.t2;
            int outSeq = -1;
            if (ii > 0 && outLabel != null) {
                Tuple2<Integer, Long> outT = saveTaskRecordEntryRtEntryId(outLabel, TaskConfigConstant.PENIODEND_COSTCALC, "1", null);
                outSeq = (int) outT.t1;
            }
            layerSeqMap.put(ii, new int[] { calcSeq, outSeq });
            layerEntryIdMap.put(ii, calcEntryId);
        }

        // Stays true only when the loop finishes without a stop flag or interrupt. A false value
        // suppresses the all-inventory outbound step at the end.
        boolean interruptCalc = true;
        for (int i = 0; i < matList.size(); i++) {
            // Checked at every layer because an earlier layer, for example a failed iteration in
            // doIterativeCalc, can switch calc off.
            if (!getContext().getInputArgs().getCalc()) {
                LogUtils.logInfo(this.logUniqueKey, logger,
                    String.format("[ActCalc] calc flag is false, stop layer iteration (curLayer=%s)", i));
                interruptCalc = false;
                break;
            }
            ActTaskRecordHeader taskRecord = this.taskRecorder.getTaskRecord();
            // An external interrupt sets the header status to 99 and switches calc off. The flag
            // change also stops the outer loop on the next layer check.
            if (taskRecord != null) { // 任务被中断则停止计算
                boolean interrupt = CalcCheckHelper.calcIsInterrupt(taskRecord.getId());
                if (interrupt) {
                    taskRecord.setStatus("99");

                    getContext().getInputArgs().setCalc(false);
                    interruptCalc = false;
                    break;
                }

            }
            // 当前层级条目名称
            String curItem = null;
            // 当前层级出库条目名称
            String curOutItem = null;
            // curItem labels the check records gathered by dealLevelCalcError, so its text must
            // match the pre-created calc row label.
            if (i == 0) {
                curItem = String.format(ResManager.loadKDString("第%1$s层材料,出库核算%2$s", "ActCalcAction_164",
                    "macc-aca-algox", new Object[0]), i + 1, acaCalcOutParallel ? ResManager.loadKDString("-并行模式", "ActCalcAction_274", "macc-aca-algox", new Object[0]) : "");
            } else if (i == 1) {
                curItem = ResManager.loadKDString("无领料产品及副产品入库,成本计算", "ActCalcAction_277", "macc-aca-algox",
                    new Object[0]);
            } else if (i > 1) {
                curItem = String.format(ResManager.loadKDString("第%s层物料,成本计算", "ActCalcAction_8",
                    "macc-aca-algox", new Object[0]), i);
            }

            if (i == 1) {
                curOutItem = ResManager.loadKDString("无领料产品及副产品入库,出库核算", "ActCalcAction_278",
                    "macc-aca-algox", new Object[0]);
            } else if (i > 1) {
                curOutItem = String.format(ResManager.loadKDString("第%s层物料,出库核算", "ActCalcAction_279",
                    "macc-aca-algox", new Object[0]), i);

            }

            // The set is built from the layer's material objects, so any duplicate material ids
            // collapse into one.
            Set<ActCalcMaterial> curCalcMat = matList.get(i);
            Set<Long> matIdSet = Sets.newHashSetWithExpectedSize(200);
            for (ActCalcMaterial actCalcMaterial : curCalcMat) {
                matIdSet.add(actCalcMaterial.getMaterialId());
            }
            String twoLevelOutMatStr = "";
            // Only in layer 0. These materials are taken out of layer 0's outbound costing and
            // handled in layer 1, where calcOutMatSet is switched to them.
            if (i == 0 && !CollectionUtils.isEmpty(getContext().getTwoLevelOutStMats())) {
                // 二级出库品移到第二层进行出库核算
                matIdSet.removeAll(getContext().getTwoLevelOutStMats());
                Set<String> curCalMatNumbers =
                    datainputFactory.buildMaterialNumberSetByMaterialIdSet(getContext().getTwoLevelOutStMats());
                twoLevelOutMatStr = "\n" + String.format(ResManager.loadKDString(
                    "移入“无领料产品及副产品入库成本计算”层进行出库核算的物料：%s", "ActCalcAction_239",
                    "macc-aca-algox", new Object[0]), curCalMatNumbers);
            }

            // 日志：当前层物料ID集合
            LogUtils.logInfoIdColl(this.logUniqueKey, logger,
                String.format(ResManager.loadKDString("第%s层物料ID集合:", "ActCalcAction_165",
                    "macc-aca-algox", new Object[0]), i),
                matIdSet);
            // 该层更新信息：物料编码范围
            Set<String> curCalMatNumbers = this.datainputFactory.buildMaterialNumberSetByMaterialIdSet(matIdSet);
            // Example: numbers {M01, M02} with two-level materials present produce "[M01, M02]"
            // followed by a new line listing the moved materials.
            String infoMsg = String.format(
                ResManager.loadKDString("本层计算物料编码范围：%1$s%2$s", "ActCalcAction_276", "macc-aca-algox",
                    new Object[0]),
                curCalMatNumbers.toString(), twoLevelOutMatStr);
            // calc父行复用预创建的记录
            int taskSeq = layerSeqMap.get(i)[0];
            // 记录当前层的entry行ID
            this.args.setLevelEntryId(layerEntryIdMap.get(i));
            // Reuses the pre-created calc row and moves it to status 2 with the material range as
            // info.
            this.taskRecorder.upateTaskRecordDetail(
                TaskConfigConstant.PENIODEND_COSTCALC, "2", taskSeq, null,
                infoMsg, null);
            // out父行复用预创建的记录
            int preCreatedOutSeq = layerSeqMap.get(i)[1];
            // 第1层物料
            if (i == 0) {
                // 生命周期事件：第1层成本计算前
                beforeCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, matIdSet, new HashSet<>(10));

                // Layer 0 materials are added without the two-level outbound materials. Those are
                // added in layer 1 when it costs them.
                allMatIdSet.addAll(matIdSet);
                // When the level-one outbound switch is on, calculatOutService runs with condition
                // A, which also runs automatic material allocation after outbound costing.
                // Otherwise only the allocation runs.
                if (!CollectionUtils.isEmpty(matIdSet) && this.args.isMatlevelonecalout()) {
                    this.calculatOutService(this.args, datainputFactory, matIdSet, i, "A", acaCalcOutParallel);
                } else {
                    if (!CollectionUtils.isEmpty(matIdSet)) {
                        LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                            String.format(ResManager.loadKDString("index%s【自动材料分配】开始", "ActCalcAction_229",
                                "macc-aca-algox", new Object[0]), i));
                        start = System.currentTimeMillis();

                        // 自动材料分配
                        ActCalcHelper.autoMatAllocNew(this.args, matIdSet, null);
                        LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                            String.format(ResManager.loadKDString("index%1$s【自动材料分配】结束，耗时：%2$s",
                                "ActCalcAction_230", "macc-aca-algox", new Object[0]), i, System.currentTimeMillis() - start));
                    }
                }
                taskRecorder.upateTaskRecord(unitProgess, null);
                // The final status is 4 when outbound costing ran and 8 when only allocation ran.
                this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, this.args.isMatlevelonecalout() ? "4" : "8", taskSeq);
                // 生命周期事件：第1层成本计算后
                afterCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, matIdSet, new HashSet<>(10));

                // 只核算第一层时直接返回
                if (getContext().getInputArgs().isOnlycalconelevel()) {
                    // Returns without the all-inventory outbound pass and without visiting any
                    // other layer.
                    return;
                }
            } else {
                // Layer 1 uses the cached cost objects without material use. Later layers derive
                // cost objects from the material-to-cost-object map. Later steps may remove and
                // add entries in this set.
                Set<Long> calcCostObjectSet = null;
                if (i == 1) {
                    calcCostObjectSet = getContext().getInputArgs().getCacheNotMatUseCostObjects();
                } else {
                    allMatIdSet.addAll(matIdSet);
                    // 加载本层计算的成本对象
                    calcCostObjectSet = getLevelCostObjectSet(this.args, matIdSet);
                }
                // 内层走迭代计算
                if (this.isInnerLayer(i) && i > 1) {
                    doIterativeCalc(i, matIdSet, calcCostObjectSet, proallocstdMap, costcenterStdValMap, taskSeq,
                        inventoryMode, secFields, this.costobjBatsize, hasUpdateReworkSubMats, unitProgess,
                        pluginProxy, preCreatedOutSeq);
                    // The layer's materials are marked as rework-updated only when the iteration
                    // did not switch calc off.
                    if (getContext().getInputArgs().getCalc()) {
                        hasUpdateReworkSubMats.addAll(matIdSet);
                    }
                } else {
                    // 核算返工所需变量定义
                    Set<Long> reWorkPoMatSet = new HashSet<>(32);
                    Set<Long> reWorkPoSubMatSet = new HashSet<>(32);
                    Set<Long> reWorkNotPoSubMatSet = new HashSet<>(32);
                    Set<Long> reWorkCostObjectSet = new HashSet<>(32);
                    // Fills the four rework sets from the layer's cost objects: PO rework
                    // materials, PO rework sub-materials, non-PO rework sub-materials and the
                    // rework cost objects.
                    datainputFactory.buildMaterialAllocReworkSet(this.args, calcCostObjectSet, reWorkPoMatSet,
                        reWorkPoSubMatSet, reWorkNotPoSubMatSet, reWorkCostObjectSet);

                    // 第二层计算副产品成本
                    if (i == 1) {
                        // Only layer 1 costs side products. It runs before the rework and regular
                        // calculations of that layer.
                        Set<Long> sideProductIds = sideProductCostDeal(this.args, datainputFactory, taskSeq, secFields);

                        // 日志：第二层副产品成本计算物料ID集合
                        LogUtils.logInfoIdColl(this.logUniqueKey, logger,
                            String.format(
                                ResManager.loadKDString("第%s层计算副产品成本的物料ID集合:", "ActCalcAction_167",
                                    "macc-aca-algox", new Object[0]),
                                i),
                            sideProductIds);
                    }
                    // 1.非工单法返工
                    reWorkNotPoSubMatSet.removeAll(hasUpdateReworkSubMats);
                    // Non-PO rework sub-materials first get their price from the cost price
                    // service, then allocation re-runs with the rework flag. The regular
                    // calculation therefore reads updated material costs.
                    if (!reWorkNotPoSubMatSet.isEmpty()) {
                        LogUtils.logInfoIdColl(this.logUniqueKey, logger,
                            String.format(
                                ResManager.loadKDString("第%s层非工单法返工物料ID集合:", "ActCalcAction_169",
                                    "macc-aca-algox", new Object[0]),
                                i),
                            reWorkNotPoSubMatSet);
                        this.updateCostFromCostPriceService(args, reWorkNotPoSubMatSet, i);
                        ActCalcHelper.autoMatAllocNew(args, reWorkNotPoSubMatSet, true);
                    }

                    // 2.工单法返工
                    reWorkPoSubMatSet.removeAll(hasUpdateReworkSubMats);
                    // Stays 0 unless the PO rework path splits the layer's progress into two
                    // halves.
                    int oneProgess = 0;
                    if (!reWorkPoSubMatSet.isEmpty()) {
                        LogUtils.logInfoIdColl(this.logUniqueKey, logger,
                            String.format(
                                ResManager.loadKDString("第%s层工单法返工物料ID集合:", "ActCalcAction_170",
                                    "macc-aca-algox", new Object[0]),
                                i),
                            reWorkPoSubMatSet);
                        LogUtils.logInfoIdColl(this.logUniqueKey, logger,
                            String.format(
                                ResManager.loadKDString("第%s层工单法返工成本核算对象ID集合:", "ActCalcAction_171",
                                    "macc-aca-algox", new Object[0]),
                                i),
                            reWorkCostObjectSet);

                        // Half of the step is reported after the normal part and the rest after
                        // the layer check. With a unit of 6, that is 3 and then 6 - 3 = 3.
                        oneProgess = unitProgess / 2;
                        // 计算正常部分核算，返工的成本对象从集合中移除
                        calcCostObjectSet.removeAll(reWorkCostObjectSet);
                        // 生命周期事件：正常部分计算前
                        beforeCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, matIdSet,
                            calcCostObjectSet);
                        // Normal cost objects go first, so outbound costs they produce are in
                        // place before the rework prices are updated.
                        actLevelGroupBatchCalc(i, matIdSet, calcCostObjectSet, proallocstdMap, costcenterStdValMap,
                            taskSeq, inventoryMode, secFields, costobjBatsize);

                        // Reports the first half of the step's progress.
                        this.taskRecorder.upateTaskRecord(oneProgess, null);
                        // 中间状态
                        this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", taskSeq);
                        // 工单法返工部分核算
                        this.updateCostFromCostPriceService(args, reWorkPoSubMatSet, i);
                        // Allocation with the rework flag makes the rework sub-materials'
                        // consumption pick up the freshly updated prices.
                        ActCalcHelper.autoMatAllocNew(this.args, reWorkPoSubMatSet, true);
                        // 生命周期事件：工单法返工部分计算前
                        beforeCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, reWorkPoMatSet,
                            reWorkCostObjectSet);
                        // The rework pass uses the PO rework product materials with the rework
                        // cost objects, not the whole layer's materials.
                        actLevelGroupBatchCalc(i, reWorkPoMatSet, reWorkCostObjectSet, proallocstdMap,
                            costcenterStdValMap, taskSeq, inventoryMode, secFields, costobjBatsize);

                    } else {
                        // 计算正常部分核算
                        beforeCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, matIdSet, calcCostObjectSet);
                        // Without PO rework the whole layer runs in one pass, with the plugin hook
                        // called just before it.
                        actLevelGroupBatchCalc(i, matIdSet, calcCostObjectSet, proallocstdMap, costcenterStdValMap,
                            taskSeq, inventoryMode, secFields, costobjBatsize);
                    }

                    // 检查本层计算异常
                    boolean isHasCalcCheckDetail = ActCalcHelper.dealLevelCalcError(args, args.getLevelEntryId(), curItem);
                    // 更新本层剩余计算进度
                    this.taskRecorder.upateTaskRecord(unitProgess - oneProgess, null);
                    // Check records move the row to status 7 with the warning text. Otherwise it
                    // moves to status 4.
                    if (isHasCalcCheckDetail) {
                        // 有异常
                        this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "7", taskSeq, calcInfoMsg);
                    } else {
                        // 无异常
                        this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", taskSeq);
                    }

                    // 调用出库核算的物料集合
                    Set<Long> calcOutMatSet = matIdSet;

                    // Layer 1 does outbound costing only for the two-level materials moved out of
                    // layer 0. Without them the set becomes null and outbound costing is skipped.
                    if (i == 1) {
                        if (!CollectionUtils.isEmpty(getContext().getTwoLevelOutStMats())) {
                            // 第二层只对二级出库品做出库核算
                            allMatIdSet.addAll(getContext().getTwoLevelOutStMats());
                            calcOutMatSet = getContext().getTwoLevelOutStMats();
                        } else {
                            calcOutMatSet = null;
                        }
                    }

                    // When outbound costing runs, the layer's pre-created out row is updated
                    // inside matCalculatOutService.
                    if (calcOutMatSet != null) {
                        LogUtils.logInfoIdColl(this.logUniqueKey, logger,
                            String.format(
                                ResManager.loadKDString(
                                    "第%s层调用出库核算接口的物料ID集合:",
                                    "ActCalcAction_168", "macc-aca-algox", new Object[0]),
                                i),
                            calcOutMatSet);
                        // On the last layer, when transfer import is switched on, outbound costing
                        // and the cost transfer bill import run on two threads.
                        if (i == matList.size() - 1 && this.args.isImportfacttransfer()) {
                            // 最后一层且引入调拨单
                            parallelCalcCalcOut(curOutItem, i, calcOutMatSet, acaCalcOutParallel, unitProgess,
                                preCreatedOutSeq);
                        } else {
                            // Moves the out row to status 2, runs outbound costing with condition
                            // A and sets status 4.
                            matCalculatOutService(curOutItem, i, calcOutMatSet, acaCalcOutParallel, unitProgess,
                                preCreatedOutSeq);
                        }
                    } else if (i == matList.size() - 1 && this.args.isImportfacttransfer()) {
                        // 无需出库核算，但需引入调拨单
                        if (preCreatedOutSeq > 0) {
                            // No outbound costing here, so the out row is set to status 8 before
                            // the import creates its own row.
                            this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "8", preCreatedOutSeq);
                        }
                        // Creates its own task row and imports the completion cost transfer bill.
                        importTransferBill(this.args);
                    } else if (preCreatedOutSeq > 0) {
                        // 无需出库核算，直接关闭该层出库汇总行
                        this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "8", preCreatedOutSeq);
                    }
                    // 记录已处理的返工物料
                    hasUpdateReworkSubMats.addAll(reWorkNotPoSubMatSet);
                    // Both rework sets are recorded so later layers do not update the same
                    // sub-materials again.
                    hasUpdateReworkSubMats.addAll(reWorkPoSubMatSet);

                    // 生命周期事件：本层计算完成后
                    afterCostCalcLvlExecute(getContext(), i + 1, taskSeq, pluginProxy, calcOutMatSet, calcCostObjectSet);
                }
            }
        }
        // Runs after the loop and also after a break. allInvMatCalout itself skips when
        // interruptCalc is false.
        allInvMatCalout(allMatIdSet, interruptCalc, unitProgess, acaCalcOutParallel);
    }



	
	






	/**
	 * 计算联副产品价格
	 */
	private void sideProductGetPrice() {
		// Selects material allocation rows of this org, cost account and period whose source
		// business type number is in the set returned for the cost account. Each selected row's
		// material is priced here as a side product.
		QFilter filter = new QFilter("org", "=", this.args.getOrgId())
				.and("costaccount", "=", this.args.getCostAccountId())
				.and("period", "=", this.args.getPeriodId())
				.and("srcbiztype.number", "in", CostCenterAllocHelper.getNegateBizTypeNumberSetByCostAccount(args.getCostAccountId()));
		String selectField = "manuorg,costcenter,material,auxpty,matversion," +
				"calckeycol,matusesrcbillentryid,useqty";

		// The allocation rows are read twice: a copy collects the material ids, and the original
		// is iterated afterwards.
		DataSet matAllocDataSet = QueryServiceHelper.queryDataSet("matalloc", "aca_matalloc", selectField, filter.toArray(), null);
		Set<Long> sideProductIds = new HashSet<>();
		// The copy is closed by try-with-resources once the ids are collected, leaving the
		// original dataset unread.
		try (DataSet matAllocDataSetCopy = matAllocDataSet.copy()) {
			for (Row row : matAllocDataSetCopy) {
				sideProductIds.add(row.getLong("material"));
			}
		}

		// With no materials the original dataset is closed here, and no price lookup or service
		// call happens.
		if(sideProductIds.isEmpty()) {
			matAllocDataSet.close();
			return;
		}
		// Rows built below carry the source entry id, sub-element, outsource type and cost.
		// buildCalcInCostParam turns them into inbound cost parameters.
		RowMeta costRowMeta = new RowMeta(new Field[] {
				new Field("srcEntryId", DataType.LongType),
				new Field("subElementId", DataType.LongType),
				new Field("outsourcetype", DataType.StringType),
				new Field("cost", DataType.BigDecimalType)
		});
		DataSetBuilder costDataSetBuilder = Algo.create(getClass().getName()).createDataSetBuilder(costRowMeta);
		// No debug message handler is attached for this pre-layer step.
		ActCostCalcArgsVo calcArgsVo = getActCostCalcArgsVo(null);

		// 定义联副产品价格数据集
		Map<String, List<ProextraPriceVo>> proextraPriceMap = this.datainputFactory.buildProextraPriceDataSet(this.args, sideProductIds);

		// One pass over the allocation rows. Each row may append one cost line per sub-element
		// found for its material.
		for (Row row : matAllocDataSet) {
			Long sideMatId = row.getLong("material");
			Long srcEntryId = row.getLong("matusesrcbillentryid");
			Long sideMatver = row.getLong("matversion");
			Long auxptyId = row.getLong("auxpty");
			Long keycolId = row.getLong("calckeycol");
			// 联副产品用量取反
			BigDecimal useqty = row.getBigDecimal("useqty").negate();
			String costCenterId = row.getString("costcenter");
			String manuorgId = row.getString("manuorg");
			// Lookup key for side product prices: material, version and auxiliary property joined
			// by '@', for example 1001@0@0.
			String key = sideMatId + "@" + sideMatver + "@" + auxptyId;
			// The helper picks price entries for the key using the org, cost account, cost center,
			// manufacturing org and calc key column. Rows with no price entries are skipped.
			List<ProextraPriceVo> sidePriceDyos = ActCalcFunctionHelper.getsidePriceDyo(calcArgsVo, this.args.getOrgId(), this.args.getCostAccountId(), proextraPriceMap, key, costCenterId, manuorgId, keycolId);

			// 未查询到联副产品价格则跳过
			if (sidePriceDyos == null || sidePriceDyos.isEmpty()) continue;

			// Price entries are merged by sub-element, and prices for the same sub-element are
			// added. Two entries for sub-element 7 priced 1.5 and 0.5 become one entry priced 2.0.
			Map<Long, ProextraPriceVo> sidePriceMap = new HashMap<>();
			for (ProextraPriceVo tmpEntry : sidePriceDyos) {
				// An entry without an item element list is keyed by its own sub-element. Otherwise
				// each child item is merged under the child's sub-element.
				if (CadEmptyUtils.isEmpty(tmpEntry.getItemElementList())) {
					sidePriceMap.merge(tmpEntry.getSubelement(), tmpEntry, (existing, newValue) -> {
						existing.setPrice(existing.getPrice().add(newValue.getPrice()));
						return existing;
					});
				} else {
					for (ProextraPriceVo tmpsubEntry : tmpEntry.getItemElementList()) {
						sidePriceMap.merge(tmpsubEntry.getSubelement(), tmpsubEntry, (existing, newValue) -> {
							existing.setPrice(existing.getPrice().add(newValue.getPrice()));
							return existing;
						});
					}
				}
			}

			// 按子要素计算成本并写入数据集
			for (ProextraPriceVo tmpsubEntry : sidePriceMap.values()) {
				// The cost is the price times the negated allocation quantity, rounded HALF_UP to
				// the amount scale. A price of 2.0 with useqty -3 gives 2.0 x 3 = 6.00 at scale 2.
				BigDecimal cost = tmpsubEntry.getPrice()
						.multiply(useqty)
						.setScale(this.args.getAmtScale(), RoundingMode.HALF_UP);
				// The outsource type is a single space. This is the value the inbound cost
				// parameter receives for these rows.
				costDataSetBuilder.append(new Object[]{
						srcEntryId,
						tmpsubEntry.getSubelement(),
						" ",
						cost
				});
			}
		}
		// No cost lines means no inbound update; the method returns without calling the service.
		DataSet calcInDataSet = costDataSetBuilder.build();
		if (calcInDataSet.isEmpty()) {
			return;
		}
        Map<String, Object> paramResult = this.datainputFactory.buildCalcInCostParam(this.args, calcInDataSet);
        List<Map<String, Object>> calcParamList = (List) paramResult.get("calcParamList");
        // The index -1 appears only in the service call's log text.
        calculatCostRecordCostUpdateService(calcParamList, -1);
	}



	/**
	 * @description 并行执行出库核算与完工成本结转单引入
	 */
	private void parallelCalcCalcOut(String curOutItem, int i, Set<Long> matIdSet, boolean acaCalcOutParallel, int unitProgess, int preCreatedSeq){
			//设置两个线程
			CountDownLatch countDownLatch = new CountDownLatch(2);
			// The anonymous Runnables call back through this reference.
			ActCalcAction that = this;
			// A one-slot array lets the worker thread hand its exception back to the waiting
			// thread.
			Exception[] exArr = new Exception[1];
			try {
				// The outbound costing task runs on a MACC worker thread. Its exception is logged,
				// stored in exArr and rethrown after both tasks finish.
				MaccThreadHelper.execute(new Runnable() {
					@Override
					public void run() {
						try {
							that.matCalculatOutService(curOutItem, i,matIdSet,acaCalcOutParallel,unitProgess,preCreatedSeq);
						}  catch (Exception ex) {
							logger.error("parallelCalcCalcOut matCalculatOutService exception",ex);
							exArr[0] = ex;
							return;
						}finally {
							// The count-down sits in finally, so await returns even when the
							// outbound task fails.
							countDownLatch.countDown();
						}
					}
				}, MaccTaskType.SCA_CALCHECK);

				// The transfer import runs in parallel. importTransferBill catches the import's
				// own exceptions and records them on its task row.
				MaccThreadHelper.execute(new Runnable() {
					@Override
					public void run() {
						try {
							that.importTransferBill(args);
						}finally {
							countDownLatch.countDown();
						}
					}
				}, MaccTaskType.SCA_CALCHECK);
				// Blocks until both tasks have counted down.
				countDownLatch.await();
				// The stored outbound failure is rethrown so the catch below converts it.
				if(exArr[0]!=null) {
					throw exArr[0];
				}
			} catch (Exception e) {
				logger.error("parallelCalcCalcOut exception={}",e.getMessage());
				// A KDBizException passes through unchanged. Any other exception is wrapped in a
				// new KDBizException that carries its text.
				if (e instanceof KDBizException) {
					throw (KDBizException)e;
				}else {
					throw  new KDBizException("parallelCalcCalcOut error, Exception="+e);
				}
			}
	}

	/**
	 * Also run on a worker thread by parallelCalcCalcOut. It takes the layer's out row from status
	 * 2 to status 4 around outbound costing with condition A, which includes automatic material
	 * allocation.
	 */
	public void matCalculatOutService(String curOutItem, int i, Set<Long> matIdSet, boolean acaCalcOutParallel, int unitProgess, int preCreatedSeq){

		upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "2", preCreatedSeq);
		this.calculatOutService(args, datainputFactory, matIdSet, i, "A",acaCalcOutParallel);
		taskRecorder.upateTaskRecord(unitProgess, "2");
		upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", preCreatedSeq);

	}

	/**
	 * Creates its own task row with status 2. The import helper returns true when some data failed
	 * to import, and any exception thrown by it is treated the same way.
	 */
	public void importTransferBill(ActCostCalcArgs args) {
		String curItem = ResManager.loadKDString("生成完工成本结转单", "ActCalcAction_284",
				"macc-aca-algox", new Object[0]);
		Tuple2<Integer, Long> outTuple = this.saveTaskRecordEntryRtEntryId(curItem, TaskConfigConstant.PENIODEND_COSTCALC, "2",null);
		StringBuilder infoMsg = new StringBuilder();
		boolean isFail = false;
		try {
			// 尝试引入生成完工成本结转单，并返回引入是否存在失败的数据
			isFail = FinishCostTranFerImportHelper.finishCostTranFerImport(args.getOrgId(), args.getCostAccountId(), args.getPeriodId(), infoMsg);
		} catch (Exception ex) {
			// An exception becomes a failure whose detail text holds its message, plus the cause
			// message and stack trace from wrapExceptionErrorInfo.
			isFail = true;
			infoMsg.append(ex.getMessage()).append(this.wrapExceptionErrorInfo(ex));
		}
		// On failure the row gets status 7 with a prompt to import by hand and the collected
		// detail; otherwise status 4.
		if (isFail) {
			taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "7", ((outTuple)).t1, ResManager.loadKDString("生成完工成本结转单存在引入失败的数据，请进行手工引入。", "ActCalcAction_285", "macc-aca-algox", new Object[0]), infoMsg.toString(), null);
		} else {
			this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", (outTuple).t1);
		}
	}

	/**
	 * Takes the cause's message when there is a cause, otherwise the localized message or an empty
	 * string. It then appends a new line and the full stack trace.
	 */
	public String wrapExceptionErrorInfo(Exception ex) {
		StringBuilder erroStr = new StringBuilder();
		String errormsg = (ex.getCause() == null ? (ex.getLocalizedMessage() == null ? "" : ex.getLocalizedMessage()): ex.getCause().getMessage());
		erroStr.append(errormsg).append("\n");
		erroStr.append(ExceptionUtils.getExceptionStackTraceMessage(ex));
		return erroStr.toString();
	}

	/**
	 * Runs only when the all-inventory switch is on and the layer loop was not stopped. Index 999
	 * is used only in log text. Condition B skips the automatic material allocation that
	 * calculatOutService runs for A.
	 */
	private void allInvMatCalout(Set<Long> allMatIdSet, boolean interruptCalc, int unitProgess, boolean acaCalcOutParallel) {
		if (args.getAllInvMatCalout() && interruptCalc) {
			String curItem = ResManager.loadKDString("全部库存物料执行出库核算", "ActCalcAction_18",
					"macc-aca-algox", new Object[0]);
			int taskSeq = this.taskRecorder.saveTaskRecordEntry(curItem, TaskConfigConstant.PENIODEND_COSTCALC, "2");
			calculatOutService(this.args, this.datainputFactory, allMatIdSet, 999, "B", acaCalcOutParallel);
			this.taskRecorder.upateTaskRecord(unitProgess, null);
			upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", taskSeq);
		}
	}

	// ==================== 层内迭代核心方法 ====================

	/**
	 * 判断某层是否为内层
	 *
	 * <p>判断条件（必须同时满足）：
	 * <ul>
	 *   <li>迭代开关开启</li>
	 *   <li>层索引大于等于 2（层 1 始终为外层，无迭代）</li>
	 *   <li>该层在 layerTypeMap 中标记为 INNER</li>
	 * </ul>
	 *
	 * @param levelIndex 层索引
	 * @return true 表示该层为内层
	 */
	private boolean isInnerLayer(int levelIndex) {
		if (!this.getContext().isIterationEnabled()) {
			return false;
		}
		if (levelIndex <= 1) {
			return false;
		}
		Map<Integer, LayerType> layerTypeMap = this.getContext().getLayerTypeMap();
		// Without a layer type map every layer is treated as regular, so doExecute never enters
		// doIterativeCalc.
		if (layerTypeMap == null || layerTypeMap.isEmpty()) {
			return false;
		}
		LayerType layerType = layerTypeMap.get(levelIndex);
		// Any type other than INNER, including a missing entry for this index, counts as a regular
		// layer.
		return LayerType.INNER ==layerType;
	}

	/**
	 * 快照各成本对象的单位成本
	 *
	 * <p>从 aca_calcresult 查询 type='finalResult' 的记录，
	 * 按 relacostobject 维度汇总 currcomamount，作为收敛判断的快照。
	 *
	 * @param costObjectIds 需要快照的成本对象 ID 集合
	 * @return key=成本对象ID, value=单位成本汇总值
	 */
	private Map<Long, BigDecimal> snapshotUnitCosts(Set<Long> costObjectIds) {
		// Sums currcomamount over every finalResult entry of each related cost object. Entries of
		// 10.00 and 2.50 for one cost object give 12.50.
		Map<Long, BigDecimal> unitCostMap = Maps.newHashMapWithExpectedSize(costObjectIds.size());
		// An empty input returns an empty map without a query, so a later comparison has no keys
		// and passes.
		if (costObjectIds.isEmpty()) {
			return unitCostMap;
		}
		QFilter filter = new QFilter("org", "=", this.args.getOrgId())
				.and("costaccount", "=", this.args.getCostAccountId())
				.and("period", "=", this.args.getPeriodId())
				.and("entryentity.relacostobject", "in", costObjectIds)
				.and("entryentity.type", "=", "finalResult");
		String selectFields = "entryentity.relacostobject costObjectId,entryentity.currcomamount unitcost";
		try (DataSet ds = QueryServiceHelper.queryDataSet(
				"snapshotUnitCosts", "aca_calcresult", selectFields, filter.toArray(), null)) {
			for (Row row : ds) {
				Long costObjectId = row.getLong("costObjectId");
				BigDecimal unitCost = row.getBigDecimal("unitcost");
				// A null amount counts as zero, so the merge below never adds null.
				if (unitCost == null) {
					unitCost = BigDecimal.ZERO;
				}
				unitCostMap.merge(costObjectId, unitCost, BigDecimal::add);
			}
		}
		// 未查到记录的成本对象补 0 基线
		for (Long costObjectId : costObjectIds) {
			// Cost objects with no result rows get a zero baseline, so checkConvergence compares
			// every requested cost object.
			unitCostMap.putIfAbsent(costObjectId, BigDecimal.ZERO);
		}
		return unitCostMap;
	}

	/**
	 * 判断内层迭代是否收敛
	 *
	 * <p>双判据按键比较：
	 * <ul>
	 *   <li>判据一：每个键相对变化 &lt; convergenceRateThreshold</li>
	 *   <li>判据二：每个键绝对变化 &lt; convergenceAbsThreshold</li>
	 * </ul>
	 * 任一判据对任一键不满足即判定未收敛。
	 *
	 * @param prevUnitCosts 上一遍成本对象单位成本快照
	 * @param currUnitCosts 本遍成本对象单位成本快照
	 * @return true 表示已收敛
	 */
	private boolean checkConvergence(Map<Long, BigDecimal> prevUnitCosts,
			Map<Long, BigDecimal> currUnitCosts) {
		// Only keys of the previous snapshot are checked. A cost object present only in the
		// current snapshot does not affect the result.
		for (Map.Entry<Long, BigDecimal> entry : prevUnitCosts.entrySet()) {
			Long costObjectId = entry.getKey();
			BigDecimal oldCost = entry.getValue();
			BigDecimal newCost = currUnitCosts.get(costObjectId);
			if (newCost == null) {
				newCost = BigDecimal.ZERO;
			}
			BigDecimal absDiff = newCost.subtract(oldCost).abs();
			// The floor of 1e-9 keeps the division finite when the old cost is zero. A move from 0
			// to 0.005 therefore gives a huge rate and fails, even though its absolute change
			// passes.
			double denominator = Math.max(oldCost.abs().doubleValue(), 1e-9);
			double rate = absDiff.doubleValue() / denominator;
			// Both limits must hold. From 100.00 to 100.005: abs 0.005 < 0.01 and rate 0.00005 <
			// 0.0001, so it passes. From 100.00 to 100.02: abs 0.02 >= 0.01, so it fails.
			if (rate >= this.convergenceRateThreshold
					|| absDiff.doubleValue() >= this.convergenceAbsThreshold) {
				return false;
			}
		}
		return true;
	}






    /**
     * 当前层物料计算：非环内物料走常规层批次计算，环内物料按 SCC 迭代计算直至收敛或达到最大轮次
     */
    private void doIterativeCalc(int calcLvl, Set<Long> matsInLayer, Set<Long> pccs,
                                 Map<String, String> proallocstdMap, Map<String, BigDecimal> costcenterStdValMap, int taskSeq,
                                 String inventoryMode, Set<String> secFields, int costobjBatsize,
                                 Set<Long> hasUpdateReworkSubMats, int unitProgess,
                                 PluginProxy<IActCostCalcLvlPlugin> pluginProxy, int preCreatedOutSeq) {
        // Each set in the list is one SCC of materials. Its position in the list is the index used
        // for the sub-layer partition map and the convergence status map.
        List<Set<Long>> sccList = this.getContext().getSccList();

        // 第 0 步：建立 "全图环内物料集合"，方便后续把同层物料分成 环内 / 非环内 两组
        Set<Long> allCycleMaterialIds = Sets.newHashSetWithExpectedSize(128);
        if (sccList != null) {
            for (Set<Long> scc : sccList) {
                allCycleMaterialIds.addAll(scc);
            }
        }

        // ✅ 第 0.5 步：当前层 matsInLayer 拆分为 innerMatIds 与 nonInnerMatIds
        Set<Long> innerMatIds = Sets.newHashSetWithExpectedSize(matsInLayer.size());
        Set<Long> nonInnerMatIds = Sets.newHashSetWithExpectedSize(matsInLayer.size());
        // Layer materials found in any SCC are iterated; the rest are calculated once in the
        // regular way.
        for (Long matId : matsInLayer) {
            if (allCycleMaterialIds.contains(matId)) {
                innerMatIds.add(matId);
            } else {
                nonInnerMatIds.add(matId);
            }
        }
        logger.info("[Iter] layer={}, totalMats={}, innerMats={}, nonInnerMats={}, sccCount={}",
                calcLvl, matsInLayer.size(), innerMatIds.size(), nonInnerMatIds.size(),
                sccList != null ? sccList.size() : 0);
        // Looked up by SCC index. Each partition lists the sub-layer 1 and sub-layer 2 product
        // materials, price materials and cost objects.
        Map<Integer, SubLayerPartition> subLayerPartitionMap = this.getContext().getSubLayerPartitionMap();
        // ✅ iteration entry / business env snapshot
        logger.info("[Iter] iterativeNestCalc={}, nestmatautorework={}, costAccount={}, period={}, manuOrg={}, totalMatLayers={}, currLayer={}, sccCount={}, subLayerPartitionMap.size={}, innerMats={}, nonInnerMats={}",
                this.args.isIterativeNestCalc(),
                this.args.isNestmatautorework(),
                this.args.getCostAccountId(),
                this.args.getPeriodId(),
                this.args.getManuOrgId(),
                this.getContext().getMatLvlList() == null ? 0 : this.getContext().getMatLvlList().size(),
                calcLvl,
                sccList == null ? 0 : sccList.size(),
                subLayerPartitionMap == null ? 0 : subLayerPartitionMap.size(),
                innerMatIds.size(),
                nonInnerMatIds.size());

        // The before-plugin is called once for the whole layer, not per round or per SCC.
        beforeCostCalcLvlExecute(this.getContext(), calcLvl + 1, taskSeq, pluginProxy, matsInLayer, pccs);

        // ✅ 先做"非环内物料"的常规层批次计算
        if (!nonInnerMatIds.isEmpty()) {
            logger.info("[Iter] layer={}, run regular calc for {} non-inner mats first", calcLvl, nonInnerMatIds.size());
            // Non-cycle materials are calculated and out-costed with condition A before any SCC
            // work, so their outbound costs are available when the cycle materials consume them.
            Set<Long> nonInnerCostobjects = getLevelCostObjectSet(args, nonInnerMatIds);
            actLevelGroupBatchCalc(calcLvl, nonInnerMatIds, nonInnerCostobjects, proallocstdMap,
                    costcenterStdValMap, taskSeq, inventoryMode, secFields, costobjBatsize);
            calculatOutService(args, datainputFactory, nonInnerMatIds, calcLvl, "A", datainputFactory.getCalcConcurrencyMode());
        }

        // ✅ 当前层没有环内物料（或没有 SCC）时，不做迭代，直接完成本层
        if (sccList == null || sccList.isEmpty() || innerMatIds.isEmpty()) {
            // Without cycle materials the layer completes after the regular part, and no snapshot
            // or deletion takes place.
            taskRecorder.upateTaskRecord(unitProgess, null);
            upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", taskSeq);

            // 预创建父节点且正常执行时，更新为完成
            if (preCreatedOutSeq > 0 && this.getContext().getInputArgs().getCalc()) {
                // The out row is closed with status 4 and a message reporting 0 cycle runs, but
                // only while calc is still on.
                this.taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", preCreatedOutSeq,
                        String.format(ResManager.loadKDString("嵌套环计算已在环内子层完成，共执行了%s次环内计算（耗时含在本层成本计算中）。", "ActCalcAction_309", "macc-aca-algox"), 0), "", null);
            }
            afterCostCalcLvlExecute(this.getContext(), calcLvl + 1, taskSeq, pluginProxy, matsInLayer, pccs);
            return;
        }

        // ---- 迭代计算（Gauss-Seidel，按 SCC 独立收敛） ----
        // 迭代计算：逐个 SCC 独立收敛，收敛的 SCC 后续跳过；全部收敛或达到最大轮次后退出。
        long iterStartTime = System.currentTimeMillis();
        // Counts rounds across all SCCs. It caps the loop at 20 and is reported in the summary and
        // the out row text.
        int round = 0;
        boolean allConverged = false;
        long maxRoundElapsedMs = 0;

        // ✅ 第 1 步：每个 SCC 的物料按当前层环内物料过滤一遍
        List<Set<Long>> sccMatIdsInLayerList = new ArrayList<Set<Long>>(sccList.size());
        // Keeps only the SCC members that lie in this layer. An SCC whose materials are all in
        // other layers gets an empty set and is skipped throughout.
        for (Set<Long> scc : sccList) {
            Set<Long> inLayer = Sets.newHashSetWithExpectedSize(scc.size());
            for (Long m : scc) {
                if (innerMatIds.contains(m)) {
                    inLayer.add(m);
                }
            }
            sccMatIdsInLayerList.add(inLayer);
        }

        // 每个 SCC 的成本对象 ID 单独缓存，用于收敛检测和统计
        List<Set<Long>> sccCostObjectIdsInLayerList = new ArrayList<Set<Long>>(sccList.size());
        // Cost objects are resolved once per SCC and reused for every round's snapshot.
        for (Set<Long> sccMats : sccMatIdsInLayerList) {
            sccCostObjectIdsInLayerList.add(getLevelCostObjectSet(args, sccMats));
        }

        // ✅ 逐个 SCC 收敛标记：收敛后不再重复计算
        boolean[] sccConverged = new boolean[sccList.size()];
        // ✅ 各 SCC 上一轮的成本快照，用于收敛检测
        List<Map<Long, BigDecimal>> sccPrevSnapshots = new ArrayList<Map<Long, BigDecimal>>(sccList.size());
        // ✅ 每个 SCC 实际收敛的轮次（0=未收敛）；用于环内子层状态文本“执行几次环内计算”
        int[] sccConvergedRound = new int[sccList.size()];
        // An SCC without cost objects in this layer starts as converged. The baseline snapshot is
        // read from the results present before round 1.
        for (int i = 0; i < sccList.size(); i++) {
            Set<Long> sccCostObjectsInLayer = sccCostObjectIdsInLayerList.get(i);
            sccConverged[i] = sccCostObjectsInLayer.isEmpty();
            sccPrevSnapshots.add(snapshotUnitCosts(sccCostObjectsInLayer));
        }

        // ✅ 本轮真正要重算的 matIds：第一轮 = 所有环内物料；后续轮次只保留未收敛 SCC 的物料
        Set<Long> activeMatIds = Sets.newHashSet(innerMatIds);

        try {
            // At most 20 rounds. Leaving the loop with allConverged false means the last round's
            // results are kept.
            while (!allConverged && round < 20) {
                round++;
                // Round timing covers deletion, sub-layer runs and the convergence checks.
                long roundStartTime = System.currentTimeMillis();
                // 每轮开始清空返工子物料更新记录
                hasUpdateReworkSubMats.clear();

                // ✅ 删除活跃物料上一轮的环内迭代计算结果
                Set<Long> deleteMatIds = Sets.newHashSet(activeMatIds);
                // SCCs whose partition has no sub-layer 1 product material in this layer are
                // skipped later in the round, so their existing results are kept instead of
                // deleted. Their next snapshot then equals the previous one.
                for (int sccIdx = 0; sccIdx < sccList.size(); sccIdx++) {
                    SubLayerPartition skipPart = subLayerPartitionMap == null ? null : subLayerPartitionMap.get(sccIdx);
                    if (skipPart != null && intersection(skipPart.getSubLayer1ProductMats(), sccMatIdsInLayerList.get(sccIdx)).isEmpty()) {
                        deleteMatIds.removeAll(sccMatIdsInLayerList.get(sccIdx));
                    }
                }
                // Removes the active materials' result records before they are recalculated, so
                // the next snapshot reads only this round's results.
                deleteIterationCalcResult(deleteMatIds, round);

                // ✅ 每轮检测中断信号
                ActTaskRecordHeader taskRecord = taskRecorder.getTaskRecord();
                // The interrupt check runs after deletion. On interrupt the after-plugin is called
                // and the method returns without writing convergence status or the report summary.
                if (taskRecord != null) {
                    boolean interrupt = CalcCheckHelper.calcIsInterrupt(taskRecord.getId());
                    if (interrupt) {
                        logger.info("[Iter] round={} interrupt signal received, stop iteration", round);
                        taskRecord.setStatus("99");
                        this.getContext().getInputArgs().setCalc(false);
                        afterCostCalcLvlExecute(this.getContext(), calcLvl + 1, taskSeq, pluginProxy, matsInLayer, pccs);
                        return;
                    }
                }

                logger.info("[Iter] round={} start, activeMats={}", round, activeMatIds.size());

                // ✅ 第 2.1：遍历每个 SCC：子层1 → 子层2；任一失败则中止本轮
                Map<Integer, SubLayerPartition> partitionMap = this.getContext().getSubLayerPartitionMap();
                boolean abortRound = false;
                // SCCs are processed one after another within a round, so an SCC recalculated
                // earlier in the round feeds its new costs into the SCCs that follow.
                for (int sccIdx = 0; sccIdx < sccList.size(); sccIdx++) {
                    if (sccConverged[sccIdx]) {
                        continue;   // 该 SCC 已收敛，跳过
                    }
                    Set<Long> sccMatIdsInLayer = sccMatIdsInLayerList.get(sccIdx);
                    if (sccMatIdsInLayer.isEmpty()) {
                        continue;
                    }
                    SubLayerPartition part = partitionMap == null ? null : partitionMap.get(sccIdx);
                    // A missing partition or empty sub-layer 2 cost objects throws. The outer
                    // catch turns this into a failed layer with status 3 and switches calc off.
                    if (part == null || part.getSubLayer2CostObjects().isEmpty()) {
                        // ✅ 环内子层 2 返工成本对象为空：无法迭代，抛错
                        logger.info(String.format("[Iter] SCC[%s] sub_layer_2 rework costObjects empty, cannot run Gauss-Seidel. matCount=%s",
                                sccIdx, sccMatIdsInLayer.size()));
                        throw new KDBizException(ResManager.loadKDString(
                                "嵌套迭代计算的子层2返工成本对象为空：SCC内没有任何打了返工标识的领料关系，请检查嵌套物料自动返工是否正常执行。",
                                "ActCalcAction_305", "macc-aca-algox"));
                    }

                    // ✅ 子层产品物料取与当前层 SCC 物料的交集，交集后再判空
                    Set<Long> subLayer1ProductMatInLayer = intersection(part.getSubLayer1ProductMats(), sccMatIdsInLayer);
                    Set<Long> subLayer2ProductMatInLayer = intersection(part.getSubLayer2ProductMats(), sccMatIdsInLayer);

                    Set<Long> subLayer1PriceMats = part.getSubLayer1PriceMats();
                    Set<Long> subLayer2PriceMats = part.getSubLayer2PriceMats();
                    // ✅ 按产品物料过滤各子层成本对象集合
                    Set<Long> subLayer1CostObjectsInLayer = filterCostObjectsByMats(part.getSubLayer1CostObjects(), subLayer1ProductMatInLayer);
                    Set<Long> subLayer2CostObjectsInLayer = filterCostObjectsByMats(part.getSubLayer2CostObjects(), subLayer2ProductMatInLayer);
                    // step1 执行子层1
                    // 当前层该 SCC 没有子层1 的产品物料 → 本轮跳过整个 SCC
                    if (subLayer1ProductMatInLayer.isEmpty()) {
                        logger.info(String.format("[Iter] SCC[%s] round=%s sub-layer-1 productMats has no intersection with current layer, skip SCC",
                                sccIdx, round));
                        continue;
                    }

                    // ✅ 子层1：非返工计算
                    boolean subLayer1IsCalc = true;
                    // Sub-layer 1 runs with rework allocation off. With no cost objects it is
                    // skipped, counts as success, and sub-layer 2 still runs.
                    if (!subLayer1CostObjectsInLayer.isEmpty()) {
                        subLayer1IsCalc = runSubLayerBatchCalc(calcLvl, round, sccIdx, "SUB_LAYER_1_NonRework", subLayer1PriceMats,
                                subLayer1ProductMatInLayer, subLayer1CostObjectsInLayer, proallocstdMap, costcenterStdValMap,
                                taskSeq, inventoryMode, secFields, costobjBatsize, hasUpdateReworkSubMats, Boolean.FALSE);
                    } else {
                        logger.info(String.format("[Iter] SCC[%s] round=%s sub-layer-1 non-rework costObjects empty, skip to sub-layer-2",
                                sccIdx, round));
                    }
                    // runSubLayerBatchCalc returns false only after catching an exception, so a
                    // failure ends the round immediately for all remaining SCCs.
                    if (!subLayer1IsCalc) {
                        // ✅ 子层 1 计算失败：跳过子层 2，中止本轮并进入下方错误处理
                        logger.info(String.format("[Iter] SCC[%s] round=%s sub-layer-1 failed, skip sub-layer-2 and enter error handling",
                                sccIdx, round));
                        sccConverged[sccIdx] = false;
                        abortRound = true;
                        break;
                    }

                    // step2 执行子层2（返工）
                    if (subLayer2ProductMatInLayer.isEmpty() || subLayer2CostObjectsInLayer.isEmpty()) {
                        // Skipping sub-layer 2 still leaves the SCC in the convergence check
                        // below.
                        logger.info(String.format("[Iter] SCC[%s] round=%s sub-layer-2 rework productMats/costObjects empty, skip",
                                sccIdx, round));
                        continue;
                    }
                    // ✅ 子层 2：返工计算
                    boolean subLayer2IsCalc = runSubLayerBatchCalc(calcLvl, round, sccIdx, "SUB_LAYER_2_Rework", subLayer2PriceMats,
                            subLayer2ProductMatInLayer, subLayer2CostObjectsInLayer, proallocstdMap, costcenterStdValMap,
                            taskSeq, inventoryMode, secFields, costobjBatsize, hasUpdateReworkSubMats, Boolean.TRUE);
                    // A failed rework pass takes the same abort path as a failed sub-layer 1.
                    if (!subLayer2IsCalc) {
                        // ✅ 子层 2 计算失败：中止本轮并进入下方错误处理
                        logger.info(String.format("[Iter] SCC[%s] round=%s sub-layer-2 failed, abort round",
                                sccIdx, round));
                        sccConverged[sccIdx] = false;
                        abortRound = true;
                        break;
                    }
                }
                // ✅ 第 2.1.1: 任一 SCC 的子层计算失败 → 中断本次迭代并记录失败
                if (abortRound) {
                    // Switching calc off makes doExecute stop at the next layer and skip the
                    // all-inventory outbound pass.
                    this.getContext().getInputArgs().setCalc(false);
                    String errmsg = String.format(ResManager.loadKDString(
                            "环内迭代计算第%s轮子层1执行失败。",
                            "ActCalcAction_300", "macc-aca-algox"), round);
                    upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "3", taskSeq, errmsg);
                    taskRecorder.upateTaskRecord(unitProgess, "3");
                    afterCostCalcLvlExecute(this.getContext(), calcLvl + 1, taskSeq, pluginProxy, matsInLayer, pccs);
                    return;
                }

                // ✅ 第 2.2 步：收敛检测（逐个 SCC 独立检测）已收敛 SCC 跳过；未收敛 SCC 新收敛则更新 sccConverged；
                boolean allSccConvergedThisRound = true;
                // Only SCCs not yet converged are snapshotted, so converged SCCs cost no queries
                // in later rounds.
                for (int sccIdx = 0; sccIdx < sccList.size(); sccIdx++) {
                    if (sccConverged[sccIdx]) {
                        continue;   // 这个SCC已收敛，本轮跳过
                    }
                    Set<Long> sccCostObjectsInLayer = sccCostObjectIdsInLayerList.get(sccIdx);
                    if (sccCostObjectsInLayer.isEmpty()) {
                        // 该 SCC 没有成本对象，视为已收敛
                        sccConverged[sccIdx] = true;
                        continue;
                    }
                    // The snapshot is taken after every SCC of the round has been recalculated, so
                    // it reflects this round's interactions.
                    Map<Long, BigDecimal> currSnapshot = snapshotUnitCosts(sccCostObjectsInLayer);
                    Map<Long, BigDecimal> prevSnapshot = sccPrevSnapshots.get(sccIdx);

                    // Consecutive rounds are compared. A cost object that moved by less than both
                    // limits since the last round counts as stable.
                    boolean thisConverged = checkConvergence(prevSnapshot, currSnapshot);
                    sccConverged[sccIdx] = thisConverged;

                    long sccRoundElapsed = System.currentTimeMillis() - roundStartTime;
                    // Elapsed time is measured from the round start, so SCCs checked later report
                    // larger values.
                    logIterationRound(round, prevSnapshot, currSnapshot, thisConverged, sccRoundElapsed);

                    if (thisConverged) {
                        sccConvergedRound[sccIdx] = round;
                        logger.info("[Iter] SCC[{}] converged at round {}, costObjectCount={}, matCount={}",
                                sccIdx, round, sccCostObjectsInLayer.size(),
                                sccMatIdsInLayerList.get(sccIdx).size());
                    } else {
                        allSccConvergedThisRound = false;
                    }
                    // The current snapshot becomes the baseline for the next round's comparison.
                    sccPrevSnapshots.set(sccIdx, currSnapshot);
                }

                long roundElapsed = System.currentTimeMillis() - roundStartTime;
                maxRoundElapsedMs = Math.max(maxRoundElapsedMs, roundElapsed);
                logger.info("[Iter] round={} done, elapsedMs={}, allConverged={}", round, roundElapsed, allSccConvergedThisRound);

                // ✅ 第 2.3 步：没全收敛，继续下轮（只处理未收敛 SCC 的物料）
                allConverged = allSccConvergedThisRound;
                // Only materials of SCCs that have not converged stay active, so next round's
                // deletion and recalculation touch those alone.
                if (!allConverged) {
                    activeMatIds.clear();
                    for (int sccIdx = 0; sccIdx < sccList.size(); sccIdx++) {
                        if (!sccConverged[sccIdx]) {
                            activeMatIds.addAll(sccMatIdsInLayerList.get(sccIdx));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from the iteration, including the empty sub-layer 2 check, end the layer
            // with status 3 and switch calc off. The method returns without writing convergence
            // status.
            logger.info("[Iter] round={} exception, stop iteration", round);
            logger.error("iteration calc exception", e);
            // ✅ 本次迭代计算异常中断
            this.getContext().getInputArgs().setCalc(false);
            String errmsg = String.format(ResManager.loadKDString("环内迭代计算第%1$s轮异常：%2$s。",
                    "ActCalcAction_301", "macc-aca-algox"), round, e.getMessage());
            upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "3", taskSeq, errmsg);
            taskRecorder.upateTaskRecord(unitProgess, "3");
            afterCostCalcLvlExecute(this.getContext(), calcLvl + 1, taskSeq, pluginProxy, matsInLayer, pccs);
            return;
        }
        long totalElapsed = System.currentTimeMillis() - iterStartTime;

        // ✅ 第 3 步：把每个 SCC 的最终收敛状态写回 context
        for (int sccIdx = 0; sccIdx < sccList.size(); sccIdx++) {
            // Written per SCC index. With all rounds used, an SCC can be recorded as not converged
            // while its current results are kept.
            this.getContext().getSccConvergenceStatus().put(sccIdx, sccConverged[sccIdx]);
        }

        if (allConverged) {
            logger.info("[Iter] all SCC converged, totalRounds={}, totalElapsedMs={}", round, totalElapsed);
            // ✅ 本次成本计算任务中的环内迭代计算（全部收敛）
            String itermsgdet = String.format(ResManager.loadKDString("第%s层物料,环内迭代计算",
                    "ActCalcAction_306", "macc-aca-algox"), calcLvl);
            // Groups this layer's check records under an iteration label. Any found records turn
            // the fully converged outcome into status 7 with the round count.
            boolean isHasCalcCheckDetail = ActCalcHelper.dealLevelCalcError(args, args.getLevelEntryId(), itermsgdet);
            taskRecorder.upateTaskRecord(unitProgess, null);
            if (isHasCalcCheckDetail) {
                // ✅ 存在校验未通过记录：全部收敛但明细标记为异常
                String outmsg = String.format(ResManager.loadKDString("环内迭代计算全部SCC收敛，共%s轮。",
                        "ActCalcAction_307", "macc-aca-algox"), round);
                upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "7", taskSeq, outmsg);
            } else {
                upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", taskSeq);
            }
        } else {
            // ✅ 达到最大轮次仍未收敛：取当前轮结果继续，并记录未收敛的 SCC
            StringBuilder failDetail = new StringBuilder();
            // Lists the unconverged SCCs by index, for example "SCC[0],SCC[2]", in both the log
            // and the row message.
            for (int i = 0; i < sccConverged.length; i++) {
                if (!sccConverged[i]) {
                    if (failDetail.length() > 0) {
                        failDetail.append(",");
                    }
                    failDetail.append("SCC[").append(i).append("]");
                }
            }
            logger.info("[Iter] not all converged, reached maxRound={}, totalElapsedMs={}, continue calc with current round result, unconvergedSCC={}",
                    20, totalElapsed, failDetail.toString());
            taskRecorder.upateTaskRecord(unitProgess, null);
            String outmsg = String.format(ResManager.loadKDString("环内迭代计算未收敛（最大轮次%1$s），已取当前轮结果继续后续成本计算，未收敛SCC：%2$s。",
                    "ActCalcAction_308", "macc-aca-algox"),
                    20, failDetail.toString());
            // Reaching 20 rounds without convergence gives status 7 but does not stop the run;
            // later layers continue.
            upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "7", taskSeq, outmsg);
        }

        // The after-plugin runs before the summary and the out row update, on both the converged
        // and unconverged paths.
        afterCostCalcLvlExecute(this.getContext(), calcLvl + 1, taskSeq, pluginProxy, matsInLayer, pccs);

        // ✅ 环内迭代计算摘要追加写入计算报告；异常只记录，不影响主流程
        try {
            // A failure to append the summary is only logged, so the calculation itself is not
            // affected.
            CalcReportHelper.appendIterationSummary(args.getCalcReportId(),
                    true, round, allConverged, innerMatIds.size(), sccList, "", maxRoundElapsedMs);
        } catch (Exception summaryEx) {
            logger.error("[Iter] append iteration summary to calc report failed", summaryEx);
        }

        // ✅ 更新预创建的父节点：有 SCC 未收敛 → 异常；全部收敛 → 完成
        if (preCreatedOutSeq > 0 && this.getContext().getInputArgs().getCalc()) {
            // ✅ append SCC material numbers and unconverged info to report data
            StringBuilder sccDetail = new StringBuilder();
            // Numbering counts only SCCs that have materials in this layer and starts at 1, so the
            // text numbers can differ from the SCC indexes.
            int inLayerSccCount = 0;
            for (int sccIdx = 0; sccIdx < sccList.size(); sccIdx++) {
                Set<Long> sccMatsInLayer = sccMatIdsInLayerList.get(sccIdx);
                if (sccMatsInLayer.isEmpty()) {
                    continue;
                }
                inLayerSccCount++;
                // A converged SCC reports its convergence round, for example 3; an unconverged one
                // reports the total rounds run, for example 20.
                int actualRounds = sccConvergedRound[sccIdx] > 0 ? sccConvergedRound[sccIdx] : round;
                Set<String> sccMatNumbers = this.datainputFactory.buildMaterialNumberSetByMaterialIdSet(sccMatsInLayer);
                if (sccDetail.length() > 0) {
                    sccDetail.append("\n");
                }
                // ✅ 子层状态文本：执行几次环内计算+物料。已收敛取收敛轮次，未收敛取总轮次
                sccDetail.append(String.format(ResManager.loadKDString("嵌套环%1$s：执行%2$s次环内计算%3$s，物料：%4$s",
                        "ActCalcAction_310", "macc-aca-algox"),
                        inLayerSccCount, actualRounds, sccConverged[sccIdx] ? "" : ResManager.loadKDString("（未收敛）", "ActCalcAction_311", "macc-aca-algox"), sccMatNumbers));
            }
            // The out row ends with status 4 when every SCC converged and 7 otherwise, and carries
            // the per-SCC text as its detail.
            String parentStatus = allConverged ? "4" : "7";
            // ✅ 父节点状态文本：执行了几次环内计算。round=总轮次
            String msg = String.format(ResManager.loadKDString("嵌套环计算已在环内子层完成，共执行了%s次环内计算（耗时含在本层成本计算中）。",
                    "ActCalcAction_309", "macc-aca-algox"), round);
            taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, parentStatus, preCreatedOutSeq, msg, sccDetail.toString(), null);
        }
    }







    /**
     * 打印本轮迭代的汇总日志 + 未收敛时输出偏差最大前3的成本对象详情。
     * 汇总日志始终输出，明细日志仅在 DEBUG 级别时输出。
     */
    private void logIterationRound(int round, Map<Long, BigDecimal> prevUnitCosts,
                                   Map<Long, BigDecimal> currUnitCosts, boolean converged, long elapsedMs) {
        // 计算本轮最大变动率和最大绝对差异（始终需要，用于汇总）
        double maxRate = 0;
        // Largest absolute difference across compared cost objects, used only in the summary line.
        double maxAbsDiff = 0;
        boolean prevEmpty = prevUnitCosts == null || prevUnitCosts.isEmpty();
        // Counts the previous snapshot's keys, the same set checkConvergence iterates.
        int compareCount = prevEmpty ? 0 : prevUnitCosts.size();
        int rateHitCount = 0;
        int absHitCount = 0;
        //小根堆：堆顶是偏差最小的，始终保留偏差最大的前3个
        PriorityQueue<Object[]> top3Heap = null;
        if (!prevEmpty) {
            // A min-heap on rate keeps the three largest rates. Rates 0.1, 0.5 and 0.2 fill it; a
            // fourth at 0.3 beats the head 0.1, which is polled, leaving 0.5, 0.3 and 0.2.
            top3Heap = new PriorityQueue<>(3, Comparator.comparingDouble(o -> (double) o[1]));
            for (Map.Entry<Long, BigDecimal> entry : prevUnitCosts.entrySet()) {
                // 遍历旧收敛快照中的所有成本对象，逐一与当前值比较，共 compareCount 个
                Long costObjectId = entry.getKey();
                BigDecimal oldCost = entry.getValue();
                BigDecimal newCost = currUnitCosts.get(costObjectId);
                if (newCost == null) {
                    newCost = BigDecimal.ZERO;
                }
                BigDecimal absDiff = newCost.subtract(oldCost).abs();
                // Uses the same rate formula as checkConvergence, so the hit counts explain that
                // method's decision.
                double denominator = Math.max(oldCost.abs().doubleValue(), 1e-09);
                double rate = absDiff.doubleValue() / denominator;
                maxRate = Math.max(maxRate, rate);
                maxAbsDiff = Math.max(maxAbsDiff, absDiff.doubleValue());

                // 统计变动率和绝对差两个指标各自有多少成本对象未达到收敛阈值
                if (rate >= convergenceRateThreshold) {
                    rateHitCount++;
                }
                if (absDiff.doubleValue() >= convergenceAbsThreshold) {
                    absHitCount++;
                }

                //维护偏差前3大的成本对象
                if (top3Heap.size() < 3) {
                    top3Heap.offer(new Object[]{costObjectId, rate, absDiff, oldCost, newCost});
                } else if (rate > (double) top3Heap.peek()[1]) {
                    top3Heap.poll();
                    top3Heap.offer(new Object[]{costObjectId, rate, absDiff, oldCost, newCost});
                }

                // 明细日志仅 DEBUG 级别输出：每个成本对象一条
                if (logger.isDebugEnabled()) {
                    logger.debug("【环内迭代】轮次:{}, 成本对象ID:{}, 入口单位成本:{}, 出口单位成本:{}, 变动率:{}, 绝对差异:{}",
                            round, costObjectId, oldCost, newCost,
                            String.format("%.6f", rate), absDiff);
                }
            }
        }

        // 汇总日志：每轮必打，复用已计算的变量（零额外遍历）
        logger.info("[Iter] costAccount={}, period={}, round={}, costObjectCount={}, maxRate={}, maxAbsDiff={}, converged={}, elapsedMs={}",
                args.getCostAccountId(), args.getPeriodId(), round, compareCount,
                String.format("%.6f", maxRate), String.format("%.4f", maxAbsDiff), converged, elapsedMs);
        // 收敛检查详情：区分变动率和绝对差各自的统计
        if (prevEmpty) {
            // An empty previous snapshot means there was nothing to compare. This is logged at
            // info level, since convergence then rests on an empty comparison.
            logger.info("[Iter] convergence check: round={}, prevSnapshot.empty=true (first round baseline, convergence may be based on zero)", round);
        } else if (logger.isDebugEnabled()) {
            logger.debug("[Iter] convergence check: round={}, compareCount={}, rateThreshold={}, absThreshold={}, rateNonConvergedCount={}, absNonConvergedCount={}",
                    round, compareCount, convergenceRateThreshold, convergenceAbsThreshold, rateHitCount, absHitCount);
        }

        //未收敛时：输出偏差最大前3的成本对象入口/出口单价摘要，帮助定位不收敛根因
        if (!converged && top3Heap != null && !top3Heap.isEmpty()) {
            List<Object[]> topList = new ArrayList<>(top3Heap);
            // The heap's iteration order is not sorted, so the copy is sorted by rate descending
            // before printing.
            topList.sort((a, b) -> Double.compare((double) b[1], (double) a[1]));
            StringBuilder topSb = new StringBuilder("[Iter] non-converged top3:");
            for (int t = 0; t < topList.size(); t++) {
                Object[] entry = topList.get(t);
                if (t > 0) {
                    topSb.append(", ");
                }
                // The rate is printed as a percentage: 0.0025 prints as 0.2500%.
                topSb.append(String.format("CO=%s rate=%.4f%% abs=%.4f old=%s new=%s",
                        entry[0], ((double) entry[1]) * 100, (BigDecimal) entry[2],
                        entry[3], entry[4]));
            }
            logger.info(topSb.toString());
        }
    }

    /**
     * 计算层级引擎，计算前执行的扩展
     */
    private void beforeCostCalcLvlExecute(ActCostCalcContext context, int index, int taskseq, PluginProxy<IActCostCalcLvlPlugin> pluginProxy,
                                          Set<Long> materialIds, Set<Long> costobjectIds) {
        // Plugins receive the input args as JSON, not the live object, plus the material and cost
        // object sets in a parameter map.
        String calcJson = ActCostCalcArgs.toJSONString(context.getInputArgs());
        Map<String, Object> paramMap = new HashMap<>(10);
        paramMap.put("materialIds", materialIds);
        paramMap.put("costobjectIds", costobjectIds);
        // Needs a task record header; both plugin hooks read its id.
        paramMap.put("taskRecordId", this.taskRecorder.getTaskRecord().getId());
        paramMap.put("taskSeq", taskseq);
        // index is the layer index plus one, so 2 marks layer 1, the layer of cost objects without
        // material use.
        if (index == 2) {
            paramMap.put("notHasMatUse", "true");
        } else {
            paramMap.put("notHasMatUse", "false");
        }
        // callReplace hands the same index, JSON and map to the registered plugins.
        pluginProxy.callReplace(plugin -> plugin.beforeCostCalcLvlExecute(index, calcJson, paramMap));
    }

    /**
     * 计算层级引擎，计算后执行的扩展
     */
    private void afterCostCalcLvlExecute(ActCostCalcContext context, int index, int taskseq, PluginProxy<IActCostCalcLvlPlugin> pluginProxy,
                                         Set<Long> materialIds, Set<Long> costobjectIds) {
        String calcJson = ActCostCalcArgs.toJSONString(context.getInputArgs());
        Map<String, Object> paramMap = new HashMap<>(10);
        // Layer 1 may pass a null material set when it does no outbound costing, so an empty set
        // is sent instead.
        paramMap.put("materialIds", materialIds == null ? new HashSet<>() : materialIds);
        paramMap.put("costobjectIds", costobjectIds);
        paramMap.put("taskRecordId", this.taskRecorder.getTaskRecord().getId());
        paramMap.put("taskSeq", taskseq);
        if (index == 2) {
            paramMap.put("notHasMatUse", "true");
        } else {
            paramMap.put("notHasMatUse", "false");
        }
        pluginProxy.callReplace(plugin -> plugin.afterCostCalcLvlExecute(index, calcJson, paramMap));
    }

    /**
     * 获取物料对应的成本对象集
     */
    private Set<Long> getLevelCostObjectSet(ActCostCalcArgs args, Set<Long> matIdSet) {
        // Union of the cost objects mapped to each material. Materials missing from the map add
        // nothing, so the result can be empty.
        Set<Long> calcCostObjectSet = Sets.newHashSetWithExpectedSize(200);
        for (Long matid : matIdSet) {
            if (args.getMatCostobjectListMap().containsKey(matid)) {
                calcCostObjectSet.addAll(args.getMatCostobjectListMap().get(matid));
            }
        }
        return calcCostObjectSet;
    }


    private Set<Long> sideProductCostDeal(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory, int taskSeq, Set<String> secFields) {
        // The side-product completion data drives both the id collection and the AlgoX job below.
        DataSet sideFactnedoutDs = datainputFactory.buildSideFactnedoutputDataSet(args, secFields);
        // Distinct material and grade group pairs give the side product ids and the non-empty
        // grade groups.
        DataSet sideMIdDs = sideFactnedoutDs.copy().select(new String[]{"matId", "gradeprodgroup"}).distinct();
        Set<Long> sideProductIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> gradeGroupIds = Sets.newHashSetWithExpectedSize(16);
        for (Row row : sideMIdDs) {
            sideProductIds.add(row.getLong("matId"));
            Long gradeGroupId = row.getLong("gradeprodgroup");
            if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(gradeGroupId)) {
                gradeGroupIds.add(gradeGroupId);
            }
        }
        // No side products means no job, no service call and an empty return.
        if (sideProductIds.isEmpty()) {
            return sideProductIds;
        }
        Set<String> sideMatNumbers = datainputFactory.buildMaterialNumberSetByMaterialIdSet(sideProductIds);
        // The handler writes the side material numbers and the debug dataset dumps to the given
        // task row.
        DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(this.taskRecorder.getTaskRecord().getId(), taskSeq);
        msgHander.dealInfoMsg("\n" + String.format(ResManager.loadKDString("进行计算的副产品物料：%s", "ActCalcAction_240", "macc-aca-algox", new Object[0]), sideMatNumbers));

        ActCostCalcArgsVo calcArgsVo = this.getActCostCalcArgsVo(msgHander);

        Map<String, List<ProextraPriceVo>> proextraPriceMap = datainputFactory.buildProextraPriceDataSet(args, sideProductIds);
        // A dedicated AlgoX session. Its outputs must be registered before commit and read back
        // afterwards.
        JobSession session = AlgoX.createSession("ActCalc-sideCostDeal");
        DataSetX sideFactnedoutDataSetX = session.fromInput(new DataSetInput(sideFactnedoutDs));
        // Element, sub-element, cost and outsource type start at 0, 0, zero and empty;
        // ActCalcSideFunction fills them per cost center and cost object.
        sideFactnedoutDataSetX = sideFactnedoutDataSetX
                .addFields(
                        new Field[]{
                                new Field("elementId", DataType.LongType),
                                new Field("subElementId", DataType.LongType),
                                new Field("cost", DataType.BigDecimalType),
                                new Field("outsourcetype", DataType.StringType)
                        },
                        new Object[]{0L, 0L, BigDecimal.ZERO, ""}
                );
        sideFactnedoutDataSetX = sideFactnedoutDataSetX
                .groupBy(new String[]{"costCenterId", "costObjectId"})
                .reduceGroup(new ActCalcSideFunction(calcArgsVo, proextraPriceMap));
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            sideFactnedoutDataSetX = AcaDataSetXLogUtil
                    .logDataSetX(sideFactnedoutDataSetX, args.getDebugColName(), args.getDebugColVal(), logUniqueKey + ":sideProductCostDeal-one：", msgHander);
        }
        // Placeholder grade fields keep the schema the same whether or not grade processing runs.
        sideFactnedoutDataSetX = sideFactnedoutDataSetX.addFields(
                new Field[]{new Field("groupfield", DataType.StringType), new Field("groupcategoryid", DataType.LongType)},
                new Object[]{"", 0L});

        // Grade processing runs only when some side product belongs to a grade group. It regroups
        // by cost object, material, element, sub-element and outsource type.
        if (!CollectionUtils.isEmpty(gradeGroupIds)) {
            Map<Long, String> matGroFieMap = new HashMap<>(10);
            Map<String, BigDecimal> matCateMap = new HashMap<>(16);
            Map<String, String> srcFieldMap = new HashMap<>(5);
            datainputFactory.buildGradeProductByGroupIds(gradeGroupIds, matGroFieMap, matCateMap, srcFieldMap);

            sideFactnedoutDataSetX = sideFactnedoutDataSetX
                    .groupBy(new String[]{"costObjectId", "matId", "elementId", "subElementId", "outsourcetype"})
                    .reduceGroup(new ActCalcGradeFunction(calcArgsVo, matGroFieMap, matCateMap, srcFieldMap));
            if (StringUtils.isNotEmpty(args.getDebugColVal())) {
                sideFactnedoutDataSetX = AcaDataSetXLogUtil.logDataSetX(sideFactnedoutDataSetX, args.getDebugColName(), args.getDebugColVal(), logUniqueKey + ":sideProductCostDeal-two：", msgHander);
            }
        }
        DataSetOutput resultSet = new DataSetOutput(sideFactnedoutDataSetX.getRowMeta());
        sideFactnedoutDataSetX.output(resultSet);
        try {
            logger.info(ResManager.loadKDString("【期末成本计算-副产品定额成本计算-algox】开始", "ActCalcAction_94", "macc-aca-algox", new Object[0]));
            long start = System.currentTimeMillis();
            // The job runs on commit with a 20 minute limit. Failures are logged and rethrown,
            // which ends the layer.
            session.commit(20, TimeUnit.MINUTES);
            logger.info(String.format(ResManager.loadKDString("【期末成本计算-副产品定额成本计算--algox】结束，耗时：%s", "ActCalcAction_173",
                    "macc-aca-algox", new Object[0]), System.currentTimeMillis() - start));
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
        DataSet calcInDataSet = session.readDataSet(resultSet.getId());
        if (!calcInDataSet.isEmpty()) {
            if (StringUtils.isNotEmpty(args.getDebugColVal())) {
                AcaDataSetXLogUtil.logDataSet(calcInDataSet, args.getDebugColName(), args.getDebugColVal(), logUniqueKey + ":sideProductCostDeal-three：", msgHander);
            }
            Map<String, Object> paramResult = datainputFactory.buildCalcInCostParam(args, calcInDataSet);
            List<Map<String, Object>> calcParamList = (List<Map<String, Object>>) paramResult.get("calcParamList");
            //更新：更新副产品成本计算记录的成本信息
            this.calculatCostRecordCostUpdateService(calcParamList, 2);
        }
        return sideProductIds;
    }

    private Map<Long, Map<Long, AcaResultFinalResultVO>> getCalcCompResultMap(DataSet mainJoinSideCostobjectDs, Set<Long> calcCostObjectSet) {
        // Outer key is the main cost object; inner key is each main, joint or side cost object
        // under it.
        Map<Long, Map<Long, AcaResultFinalResultVO>> resultMap = Maps.newHashMapWithExpectedSize(calcCostObjectSet.size());
        for (Row row : mainJoinSideCostobjectDs) {
            Long mainCostObjectId = row.getLong("mainCostObjectId");
            Long costobjectId = row.getLong("costObjectId");
            Map<Long, AcaResultFinalResultVO> detailMap = resultMap.computeIfAbsent(mainCostObjectId, t -> Maps.newHashMapWithExpectedSize(10));
            BigDecimal proFinQty = BigDecimalUtil.getOrZero(row.getBigDecimal("proFinQty"));
            BigDecimal finAdjustQty = BigDecimalUtil.getOrZero(row.getBigDecimal("finAdjustQty"));
            AcaResultFinalResultVO resultVo = null;
            // The completion join gives one row per completing cost center, so repeat rows only
            // add their finished quantity. Centers 11 and 12 with 40 and 60 give 100.
            if (detailMap.containsKey(costobjectId)) {
                resultVo = detailMap.get(costobjectId);
                resultVo.setProFinQty(proFinQty.add(resultVo.getProFinQty()));
            } else {
                resultVo = new AcaResultFinalResultVO();
                detailMap.put(costobjectId, resultVo);
                resultVo.setCostcenterId(row.getLong("costcenter"));
                resultVo.setMatUnitPrecision(row.getInteger("matunitprecision"));
                resultVo.setProductType(row.getString("producttype"));
                resultVo.setProductgroupId(row.getLong("productgroup"));
                resultVo.setOutsource(row.getBoolean("isoutsource"));
                resultVo.setMatId(row.getLong("material"));
                resultVo.setMatVerId(row.getLong("matversion"));
                resultVo.setMatAuxId(row.getLong("auxpty"));
                resultVo.setCloseStatus(row.getBoolean("closestatus"));
                resultVo.setProPlanQty(BigDecimalUtil.getOrZero(row.getBigDecimal("proPlanQty")));
                resultVo.setProFinQty(proFinQty);
                resultVo.setFinAdjustQty(finAdjustQty);
                BigDecimal pdEndCheckQty = row.getBigDecimal("pdEndCheckQty");
                if (pdEndCheckQty != null) {
                    resultVo.setPdEndCheckQty(pdEndCheckQty);
                }
                resultVo.setWeight(row.getBigDecimal("weight"));
                resultVo.setPdStartQty(BigDecimalUtil.getOrZero(row.getBigDecimal("pdStartQty")));
                resultVo.setStartAdjQty(BigDecimalUtil.getOrZero(row.getBigDecimal("startadjqty")));
                resultVo.setEndAdjQty(BigDecimalUtil.getOrZero(row.getBigDecimal("endadjqty")));
                resultVo.setPdSumQty(BigDecimalUtil.getOrZero(row.getBigDecimal("pdSumQty")));
                resultVo.setSumComQty(BigDecimalUtil.getOrZero(row.getBigDecimal("sumComQty")));
                resultVo.setYearSumInputQty(BigDecimalUtil.getOrZero(row.getBigDecimal("yearSumInputQty")));
                resultVo.setYearSumFinishQty(BigDecimalUtil.getOrZero(row.getBigDecimal("yearSumFinishQty")));
                resultVo.setKeycol(row.getLong("keycol"));
                if (args.isProfitCenterCalc()) {
                    // 获得利润中心
                    resultVo.setProfitCenterId(row.getLong("profitcenter"));
                }
            }
            // Per-center finished quantities are kept as well. The example above gives {11: 40,
            // 12: 60}.
            Long factcostcenter = row.getLong("factedCostCenterId");
            // 成本中心产量
            if (!CadEmptyUtils.isEmpty(factcostcenter)) {
                if (resultVo.getCostcenterFinQtyMap() == null) {
                    resultVo.setCostcenterFinQtyMap(Maps.newHashMapWithExpectedSize(2));
                }
                BigDecimal csProFinQty = BigDecimal.ZERO;
                if (resultVo.getCostcenterFinQtyMap().containsKey(factcostcenter)) {
                    csProFinQty = resultVo.getCostcenterFinQtyMap().get(factcostcenter);
                }
                resultVo.getCostcenterFinQtyMap().put(factcostcenter, csProFinQty.add(proFinQty));
            }
        }
        // 加上调整的产量
        for (Map.Entry<Long, Map<Long, AcaResultFinalResultVO>> mainObjIdResultVoMap : resultMap.entrySet()) {
            Map<Long, AcaResultFinalResultVO> mainJoinSideResMap = mainObjIdResultVoMap.getValue();
            Long mainObjId = mainObjIdResultVoMap.getKey();
            AcaResultFinalResultVO mainResultVo = mainJoinSideResMap.get(mainObjId);
            // Main cost objects whose own row is missing are left without end-check defaults or
            // adjustments.
            if (mainResultVo == null) {
                continue;
            }
            // For a closed main cost object, every member without an end check quantity gets zero
            // instead of null.
            if (mainResultVo.getCloseStatus()) {
                for (Map.Entry<Long, AcaResultFinalResultVO> objIdResMap : mainJoinSideResMap.entrySet()) {
                    AcaResultFinalResultVO resultVo = objIdResMap.getValue();
                    if (resultVo.getPdEndCheckQty() == null) {
                        resultVo.setPdEndCheckQty(BigDecimal.ZERO);
                    }
                }
            }
            // The finished adjustment is added only to non-B products with a non-zero finished
            // quantity. 100 with an adjustment of -5 becomes 95; a B product or a zero quantity
            // stays unchanged.
            for (Map.Entry<Long, AcaResultFinalResultVO> entry : mainJoinSideResMap.entrySet()) {
                // 产品类型不为 B 且产量非零时，才加上调整产量
                if (!"B".equals(entry.getValue().getProductType())
                        && entry.getValue().getProFinQty().compareTo(BigDecimal.ZERO) != 0) {
                    entry.getValue().setProFinQty(entry.getValue().getProFinQty().add(entry.getValue().getFinAdjustQty()));
                }
            }
        }
        return resultMap;
    }






    /**
     * 按集团/核算组织设置计算上下文后分批计算当前层级
     */
    private void actLevelGroupBatchCalc(int levelIndex, Set<Long> matIdSet, Set<Long> calcCostObjectSet,
                                        Map<String, String> proallocstdMap, Map<String, BigDecimal> costcenterStdValMap,int taskSeq,
                                        String inventoryMode,Set<String> secFields,int costobjBatsize){
        // The algo context is closed when the level finishes, releasing datasets created during
        // the call.
        try (AlgoContext context = Algo.newContext()) {
            if(args.isGroupCalc()){
                // 集团级
                if(GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(args.getGroupAccountType())){
                    // At group level, cost objects are split by the org stored on each one.
                    QFilter filter = new QFilter("id", "in", calcCostObjectSet);
                    // 集团下按核算组织分组计算，每个核算组织一个成本核算账簿
                    Map<Long, List<Long>> orgCostobjectMap = new HashMap<>(10);
                    try(DataSet costobjectDs = QueryServiceHelper.queryDataSet("CalCadCostobject", "cad_costobject", "org,id costObjectId", filter.toArray(), null)){
                        while (costobjectDs.hasNext()){
                            Row row = costobjectDs.next();
                            orgCostobjectMap.computeIfAbsent(row.getLong("org"), (org) -> new ArrayList<>(10))
                                    .add(row.getLong("costObjectId"));
                        }
                    }
                    int index = 1;
                    // Each org's cost objects run as a separate calculation under that org's own
                    // cost account.
                    for (Map.Entry<Long, List<Long>> groupEntry : orgCostobjectMap.entrySet()) {
                        //当前核算组织的成本核算账簿
                        Long cropCostaccountId = ActCalcHelper.getCropAccountId(args,groupEntry.getKey());
                        //设置当前计算上下文
                        getContext().setCurrCropCostAccId(cropCostaccountId);
                        // The context org and account must be set before the batch, because
                        // getActCostCalcArgsVo and the price lookups read them.
                        getContext().setCurrCropOrgId(groupEntry.getKey());
                        logger.info("group calc {} level,index:{},orgid:{},costaccountId:{}",levelIndex,index++,groupEntry.getKey(),cropCostaccountId);
                        actLevelBatchCalc(levelIndex, matIdSet, new HashSet<>(groupEntry.getValue()), proallocstdMap,
                                costcenterStdValMap,taskSeq,inventoryMode,secFields,costobjBatsize);
                    }
                }else{
                    //核算组织级下取第一个子账簿及其组织
                    Map.Entry<Long, Long> groupEntry = args.getGroupSubCostaccountMap().entrySet().iterator().next();
                    // Takes the first entry the map's iterator yields, using its key as the cost
                    // account and its value as the org.
                    getContext().setCurrCropCostAccId(groupEntry.getKey());
                    getContext().setCurrCropOrgId(groupEntry.getValue());
                    actLevelBatchCalc(levelIndex, matIdSet, calcCostObjectSet, proallocstdMap,
                            costcenterStdValMap,taskSeq,inventoryMode,secFields,costobjBatsize);
                }
            }else{
                // Outside group calculation the run's own org and cost account are current.
                getContext().setCurrCropCostAccId(args.getCostAccountId());
                getContext().setCurrCropOrgId(args.getOrgId());
                if(ProcessCostModeEnum.none.getValue()!=args.getProcessCostMode()){
                    Set<Long> pcCostobjectIds = datainputFactory.getPcCostobjectIds(calcCostObjectSet);
                    if(!pcCostobjectIds.isEmpty()){
                        calcCostObjectSet.removeAll(pcCostobjectIds);
                        // Process-costing cost objects are taken out of the set and calculated by
                        // the subclass first. Any it reports back are added again for the regular
                        // calculation. The caller's set is changed in place.
                        List<Long> needPoCalcCostObjectIds = new ArrayList<>();
                        actLevelBatchProcessCalc(levelIndex,matIdSet,pcCostobjectIds,proallocstdMap,
                                costcenterStdValMap,taskSeq,inventoryMode,secFields,needPoCalcCostObjectIds);
                        //工序计算后仍需按成本对象计算的，加回本层计算
                        calcCostObjectSet.addAll(needPoCalcCostObjectIds);
                    }
                }
                // For non-group calculation this runs after any process costing, with the possibly
                // changed set.
                actLevelBatchCalc(levelIndex, matIdSet, calcCostObjectSet, proallocstdMap,
                        costcenterStdValMap,taskSeq,inventoryMode,secFields,costobjBatsize);
            }
        }
    }



    private void actLevelBatchCalc(int levelIndex, Set<Long> matIdSet, Set<Long> calcCostObjectSet,
                                   Map<String, String> proallocstdMap, Map<String, BigDecimal> costcenterStdValMap,int taskSeq,
                                   String inventoryMode,Set<String> secFields,int costobjBatsize){

        LogUtils.logInfo(args.getGetLogUniqueKey(),logger, String.format(ResManager.loadKDString("index-%1$s层计算开始，成本对象数量：%2$s",
                "ActCalcAction_261", "macc-aca-algox",  new Object[0]),levelIndex,calcCostObjectSet.size()));
        // 超过单批数量时分批计算
        if(calcCostObjectSet.size() > costobjBatsize){
            // Guava splits the list into fixed-size slices. 25,000 cost objects at 10,000 per
            // batch give three calls of 10,000, 10,000 and 5,000.
            List<List<Long>> splitLists = Lists.partition(new ArrayList<>(calcCostObjectSet), costobjBatsize);
            LogUtils.logInfo(args.getGetLogUniqueKey(),logger, String.format(ResManager.loadKDString("index-%1$s层计算开始，共%2$s个成本对象数量，每批%3$s个，共%4$s批。",
                    "ActCalcAction_275", "macc-aca-algox",  new Object[0]),levelIndex,calcCostObjectSet.size(),costobjBatsize,splitLists.size()));
            for (List<Long> list : splitLists) {
                actLevelCalc(levelIndex, matIdSet, new HashSet<>(list), proallocstdMap,
                        costcenterStdValMap,taskSeq,inventoryMode,secFields);
            }
        }else{
            actLevelCalc(levelIndex, matIdSet, calcCostObjectSet, proallocstdMap,
                    costcenterStdValMap,taskSeq,inventoryMode,secFields);
        }
    }

    /**
     * 是否存在自定义产品分配标准
     */
    private boolean isHasCustomProdAllocStd(Map<String, String> proallocstdMap){
        for (String value : proallocstdMap.values()) {
            // Each value is split on '@' and only the first segment is tested. "6@x" counts as
            // custom; "3@6" does not.
            String[] costdriverVals = value.split("@");
            //6 是自定义
            if("6".equals(costdriverVals[0])){
                return true;
            }
        }
        return false;
    }

    protected void actLevelBatchProcessCalc(int levelIndex, Set<Long> matIdSet, Set<Long> calcCostObjectSet,
                                   Map<String, String> proallocstdMap, Map<String, BigDecimal> costcenterStdValMap,int taskSeq,
                                   String inventoryMode,Set<String> secFields,List<Long> needPoCalcCostObjectIds){

        LogUtils.logInfo(args.getGetLogUniqueKey(),logger, String.format(ResManager.loadKDString("index-%1$s层计算开始，工序成本对象数量：%2$s",
                "ActCalcAction_282", "macc-aca-algox",  new Object[0]),levelIndex,calcCostObjectSet.size()));
        // 超过工序单批数量时分批计算
        if(calcCostObjectSet.size() > processBatchSize){
            // 450 process cost objects with a batch size of 200 give calls of 200, 200 and 50.
            // needPoCalcCostObjectIds is shared by all calls and gathers their output.
            List<List<Long>> splitLists = Lists.partition(new ArrayList<>(calcCostObjectSet), processBatchSize);
            LogUtils.logInfo(args.getGetLogUniqueKey(),logger, String.format(ResManager.loadKDString("index-%1$s层计算开始，共%2$s个工序成本对象数量，每批%3$s个，共%4$s批。",
                    "ActCalcAction_283", "macc-aca-algox",  new Object[0]),levelIndex,calcCostObjectSet.size(),processBatchSize,splitLists.size()));
            for (List<Long> list : splitLists) {
                actLevelProcessCalc(levelIndex, matIdSet, new HashSet<>(list), proallocstdMap,
                        costcenterStdValMap,taskSeq,inventoryMode,secFields,needPoCalcCostObjectIds);
            }
        }else{
            actLevelProcessCalc(levelIndex, matIdSet, calcCostObjectSet, proallocstdMap,
                    costcenterStdValMap,taskSeq,inventoryMode,secFields,needPoCalcCostObjectIds);
        }
    }

    /**
     * 工序级计算
     * @param needPoCalcCostObjectIds  输出：仍需按成本对象计算的成本对象
     */
    protected abstract void actLevelProcessCalc(int levelIndex, Set<Long> matIdSet, Set<Long> calcCostObjectSet,
                                       Map<String, String> proallocstdMap, Map<String, BigDecimal> costcenterStdValMap,int taskSeq,
                                       String inventoryMode,Set<String> secFields, List<Long> needPoCalcCostObjectIds);

    //获取计算需要的数据Map
    protected Map<Long, Map<Long, AcaResultFinalResultVO>> getCostobjectResultVO(DataSet mainJoinSideCostobjectDs,
                                                                                 Set<Long> calcCostObjectSet,Set<Long> calcMainJoinSideCostObjectSet,
                                                                                 Set<Long> nestCalcResultIds,DebugInfoMsgHandler msgHander,int levelIndex){
        LogUtils.logInfo(logUniqueKey, logger, String.format(ResManager.loadKDString("index%s【计划产量归集单】开始",
                "ActCalcAction_174", "macc-aca-algox",  new Object[0]),levelIndex));
        long start = System.currentTimeMillis();
        //计划产量归集单
        DataSet plannedDataSet = datainputFactory.buildPlannedoutputDataSet(args,calcMainJoinSideCostObjectSet);
        LogUtils.logInfo(logUniqueKey,logger,String.format(ResManager.loadKDString("index%1$s【计划产量归集单】结束%2$s",
                "ActCalcAction_175", "macc-aca-algox",  new Object[0]),levelIndex,(System.currentTimeMillis()-start)));
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(plannedDataSet,args.getDebugColName(),args.getDebugColVal(),String.format(ResManager.loadKDString("%1$s:index:%2$s:计划产量归集数据：",
                    "ActCalcAction_176", "macc-aca-algox",  new Object[0]),logUniqueKey,levelIndex),msgHander);
        }

        LogUtils.logInfo(logUniqueKey,logger,String.format(ResManager.loadKDString("index%s【完工入库归集单】开始",
                "ActCalcAction_177", "macc-aca-algox",  new Object[0]),levelIndex));
        start = System.currentTimeMillis();
        //完工入库归集单
        DataSet factnedDataSet = datainputFactory.buildFactnedoutputByQtyDataSet(args,calcMainJoinSideCostObjectSet);
        LogUtils.logInfo(logUniqueKey,logger,String.format(ResManager.loadKDString("index%1$s【完工入库归集单】结束%2$s",
                "ActCalcAction_178", "macc-aca-algox",  new Object[0]),levelIndex,(System.currentTimeMillis()-start)));
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(factnedDataSet,args.getDebugColName(),args.getDebugColVal(),String.format(ResManager.loadKDString("%1$s:index:%2$s:完工入库归集数据：",
                    "ActCalcAction_179", "macc-aca-algox",  new Object[0]),logUniqueKey,levelIndex),msgHander);
        }

        LogUtils.logInfo(logUniqueKey,logger,String.format(ResManager.loadKDString("index%s“上期计算结果单-最终结果项”开始",
                "ActCalcAction_186", "macc-aca-algox",  new Object[0]),levelIndex));
        start = System.currentTimeMillis();
        //上期计算结果单-最终结果项
        DataSet preFinalDataSet = datainputFactory.buildFinalPreCalcResultDataSet(args,calcCostObjectSet,nestCalcResultIds);
        LogUtils.logInfo(logUniqueKey,logger,String.format(ResManager.loadKDString("index%1$s“上期计算结果单-最终结果项”结束%2$s",
                "ActCalcAction_187", "macc-aca-algox",  new Object[0]),levelIndex,(System.currentTimeMillis()-start)));

        //期初产品调整值
        DataSet adjDataSet = datainputFactory.buildAdjustDataSet(args,calcCostObjectSet);
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(adjDataSet,args.getDebugColName(),args.getDebugColVal(),String.format(ResManager.loadKDString("%1$s:index:%2$s:期初产品项数据：",
                    "ActCalcAction_188", "macc-aca-algox",  new Object[0]),logUniqueKey,levelIndex),msgHander);
        }

        //期末在产品盘点调整值
        DataSet wipCostCheckAdjDs = datainputFactory.buildWipCostCheckDataDs(args,calcMainJoinSideCostObjectSet);
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(wipCostCheckAdjDs,args.getDebugColName(),args.getDebugColVal(),String.format(ResManager.loadKDString("%1$s:index:%2$s:期末在产品盘点数据：",
                    "ActCalcAction_242", "macc-aca-algox",  new Object[0]),logUniqueKey,levelIndex),msgHander);
        }

        // Each left join keeps every main/joint/side row. A missing match leaves a null field that
        // getCalcCompResultMap turns into zero.
        mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(plannedDataSet)
                .on("costObjectId","costObjectId")
                .select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[]{"proPlanQty"})
                .finish();

        // The prior-period set names its key costobjectId.
        mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(preFinalDataSet)
                .on("costObjectId", "costobjectId")
                .select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[]{"pdStartQty", "pdStartAmt",
                "pdSumQty", "pdSumAmt" ,"sumComQty","sumComAmt",
                "yearSumInputQty","yearSumInputAmt","yearSumFinishQty",
                "yearSumFinishAmt"})
                .finish();

        mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(adjDataSet)
                .on("costObjectId","costObjectId")
                .select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[]{"startadjqty","endadjqty"})
                .finish();

        // 期末盘点
        mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(wipCostCheckAdjDs).on("costObjectId", "costObjectId")
                .select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[]{"pdEndCheckQty", "finAdjustQty"}).finish();

        // 完工
        DataSet factnedCostobjectDs = factnedDataSet.groupBy(new String[]{"factedCostCenterId","costObjectId"}).sum("proFinQty").finish();

        // Joining completion data grouped by center and cost object produces one row per
        // completing center. That is why getCalcCompResultMap accumulates quantities.
        mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(factnedCostobjectDs).on("costObjectId", "costObjectId")
                .select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[]{"factedCostCenterId", "proFinQty"}).finish();

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(mainJoinSideCostobjectDs,args.getDebugColName(),args.getDebugColVal(),String.format(ResManager.loadKDString("%1$s:index:%2$s:期末在产品盘点数据：",
                    "ActCalcAction_242", "macc-aca-algox",  new Object[0]),logUniqueKey,levelIndex),msgHander);
        }

        // 关闭状态
        DataSet closeStatusDs = datainputFactory.buildCloseStatus(args, calcMainJoinSideCostObjectSet);
        mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(closeStatusDs).on("costObjectId", "costObjectId")
                .select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(), new String[]{"closestatus"}).finish();

        // Builds the main-to-member result map the reduce functions read during actLevelCalc.
        Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap = getCalcCompResultMap(mainJoinSideCostobjectDs, calcCostObjectSet);

        printDebugCostObjectInfo(args,calcCostobjectFinalResultMap,msgHander);

        return calcCostobjectFinalResultMap;
    }









    private void actLevelCalc(int i, final Set<Long> matIdSet, final Set<Long> calcCostObjectSet,
                              final Map<String, String> proallocstdMap,
                              final Map<String, BigDecimal> costcenterStdValMap,
                              final int taskSeq, final String inventoryMode, final Set<String> secFields) {
        // An empty batch returns before any query or session is created.
        if (CollectionUtils.isEmpty(calcCostObjectSet)) {
            return;
        }
        final DebugInfoMsgHandler msgHander = new DebugInfoMsgHandler(taskRecorder.getTaskRecord().getId(), taskSeq);

        final ActCostCalcArgsVo calcArgsVo = getActCostCalcArgsVo(msgHander);
        // main, joint and side product cost objects belonging to the cost objects being calculated
        DataSet mainJoinSideCostobjectDs = datainputFactory.getMainJoinSideCostobjDsFromMainId(args, calcCostObjectSet,
                new String[]{"C","A","B"});

        // The third argument is passed as true to the id extraction.
        Set<Long> calcMainJoinSideCostObjectSet = datainputFactory.getLongIdSetFromDs(mainJoinSideCostobjectDs,
                "costObjectId",true);

        // more cost objects than requested means joint/side products are included
        boolean isContainsJoinSide = false;
        // Example: 5 requested cost objects that yield 7 main/joint/side ids include joint or side
        // products, so their prior detail is merged later.
        if(calcCostObjectSet.size() < calcMainJoinSideCostObjectSet.size() ){
            isContainsJoinSide = true;
        }

        // a cost center id of 0 means all cost centers
        DataSet mainJoinCostobjectCopyDs = null;
        Set<Long> assemblyCostCenterSet = args.getAssemblyCostCenterSet();
        if (!assemblyCostCenterSet.isEmpty()) {
            // A cost center id of 0 selects all rows with product type C or A.
            if (assemblyCostCenterSet.contains(0L)) {
                mainJoinCostobjectCopyDs = mainJoinSideCostobjectDs.copy().filter("producttype in('C','A')");
            } else {
                StringBuilder sb = new StringBuilder();
                for (Long costcenter : assemblyCostCenterSet) {
                    sb.append(costcenter).append(",");
                }
                // The id list is joined with commas and the trailing comma dropped. Centers 101
                // and 102 give "mainCostCenterId in(101,102) and producttype in('C','A')".
                mainJoinCostobjectCopyDs = mainJoinSideCostobjectDs.copy()
                        .filter("mainCostCenterId in(" + sb.toString().substring(0, sb.length() - 1) + ") and producttype in('C','A')");
            }
        }
        DataSet bomMainJoinCostObjectDs = null;
        Set<Long> bomCostCenterSet = args.getBomCostCenterSet();
        if(!bomCostCenterSet.isEmpty()) {
            // Same selection rule as the assembly set: 0 means all, otherwise an id list.
            if (bomCostCenterSet.contains(0L)) {
                bomMainJoinCostObjectDs = mainJoinSideCostobjectDs.copy().filter("producttype in('C','A')");
            } else {
                StringBuilder sb = new StringBuilder();
                for (Long costcenter : bomCostCenterSet) {
                    sb.append(costcenter).append(",");
                }
                bomMainJoinCostObjectDs = mainJoinSideCostobjectDs.copy()
                        .filter("mainCostCenterId in(" + sb.substring(0, sb.length() - 1) + ") and producttype in('C','A')");
            }
        }

        Set<Long> crossPeriodResultCbIds = new HashSet<>(10);
        // Also fills crossPeriodResultCbIds, which the result save function receives.
        Set<Long> nestCalcResultIds = datainputFactory.buildNestCalcResultIds(args, calcCostObjectSet, crossPeriodResultCbIds);
        Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap = getCostobjectResultVO(
                mainJoinSideCostobjectDs,
                calcCostObjectSet, calcMainJoinSideCostObjectSet, nestCalcResultIds, msgHander, i);
        // Completion rows with the extra grade fields. They are joined to the sub-element costs at
        // the end of the pipeline.
        DataSet factnedDataSet = datainputFactory
                .buildFactnedoutputDataSet(args, calcMainJoinSideCostObjectSet, secFields);

        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%s\u3010\u6750\u6599\u8017\u7528\u5206\u914d\u3011\u5f00\u59cb",
                        "ActCalcAction_180",
                        "macc-aca-algox", new Object[0]), i));
        long start = System.currentTimeMillis();
        OrmInput matAllocDataSet = datainputFactory
                .buildMaterialAllocDataSet(args, calcCostObjectSet);
        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%1$s\u201c\u6750\u6599\u8017\u7528\u5206\u914d\u201d\u7ed3\u675f%2$s",
                        "ActCalcAction_181",
                        "macc-aca-algox", new Object[0]), i, System.currentTimeMillis() - start));
        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%s\u201c\u5236\u9020\u8d39\u7528\u5206\u914d\u201d\u5f00\u59cb",
                        "ActCalcAction_183", "macc-aca-algox", new Object[0]), i));
        start = System.currentTimeMillis();
        OrmInput mfgAllocDataSet = datainputFactory.buildMfgFeeAllocDataSet(args, calcCostObjectSet);
        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%1$s\u201c\u5236\u9020\u8d39\u7528\u5206\u914d\u201d\u7ed3\u675f%2$s",
                        "ActCalcAction_184",
                        "macc-aca-algox", new Object[0]), i, System.currentTimeMillis() - start));
        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%s\u201c\u4e0a\u671f\u8ba1\u7b97\u7ed3\u679c\u5355-\u660e\u7ec6\u9879\u201d\u5f00\u59cb",
                        "ActCalcAction_189", "macc-aca-algox", new Object[0]), i));
        start = System.currentTimeMillis();
        DataSet preDetailDataSet = datainputFactory
                .buildDetailPreCalcResultDataSet(args, calcCostObjectSet, nestCalcResultIds);
        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%1$s\u3010\u4e0a\u671f\u8ba1\u7b97\u7ed3\u679c\u5355-\u660e\u7ec6\u9879\u3011\u7ed3\u675f%2$s", "ActCalcAction_190",
                        "macc-aca-algox", new Object[0]), i, System.currentTimeMillis() - start));
        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%s\u3010\u83b7\u53d6\u8c03\u6574\u5355\u6570\u636e-\u660e\u7ec6\u9879\u3011\u5f00\u59cb",
                        "ActCalcAction_191", "macc-aca-algox", new Object[0]), i));
        start = System.currentTimeMillis();
        OrmInput adjustDataSet = datainputFactory
                .buildAdjustCalcResultDataSet(args, calcCostObjectSet);
        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%1$s\u3010\u83b7\u53d6\u8c03\u6574\u5355\u6570\u636e-\u660e\u7ec6\u9879\u3011\u7ed3\u675f%2$s", "ActCalcAction_192",
                        "macc-aca-algox", new Object[0]), i, System.currentTimeMillis() - start));

        LogUtils.logInfo(logUniqueKey, logger, String.format(ResManager.loadKDString(
                "index%s\u3010\u83b7\u53d6\u5728\u4ea7\u54c1\u6210\u672c\u5f55\u5165-\u660e\u7ec6\u9879\u3011\u5f00\u59cb", "ActCalcAction_269", "macc-aca-algox", new Object[0]), i));
        start = System.currentTimeMillis();
        OrmInput wipEntryDataSet = datainputFactory.buildWipInDataSet(args, calcCostObjectSet);
        LogUtils.logInfo(logUniqueKey, logger,
                String.format(ResManager.loadKDString("index%1$s\u3010\u83b7\u53d6\u5728\u4ea7\u54c1\u6210\u672c\u5f55\u5165-\u660e\u7ec6\u9879\u3011\u7ed3\u675f%2$s", "ActCalcAction_270",
                        "macc-aca-algox", new Object[0]), i, System.currentTimeMillis() - start));

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(preDetailDataSet, args.getDebugColName(), args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u671f\u521d\u660e\u7ec6\u9879\u6570\u636e\uff1a",
                            "ActCalcAction_193", "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }

        // collected from the completion data: side products, product groups, grade groups and main/joint entries
        Set<Long> sideProductIds = Sets.newHashSetWithExpectedSize(20);
        Set<Long> productGroupIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> gradeGroupIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> factnedMainJoinEntryIds = Sets.newHashSetWithExpectedSize(16);
        // The copy is consumed for the id collection, so the original can still feed the AlgoX job
        // and grade processing.
        DataSet tmpFactnedDataSet = factnedDataSet.copy();
        getFactProductInfo(args, tmpFactnedDataSet, sideProductIds, productGroupIds,
                gradeGroupIds, factnedMainJoinEntryIds, i);

        Map<String, BigDecimal> equivalentMap = datainputFactory.getEquivalentMap(args, calcCostObjectSet, i, msgHander);

        Map<String, BigDecimal[]> weightMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> allocTypeMap = Maps.newHashMapWithExpectedSize(16);
        if (!productGroupIds.isEmpty()) {
            datainputFactory.buildMainJoinGroupMap(args, productGroupIds, weightMap, allocTypeMap);
        }

        Map<String, List<ProextraPriceVo>> proextraPriceMap = null;
        // Side product prices are read for the current cost account set by actLevelGroupBatchCalc.
        // Without side products an empty map is passed instead of null.
        if (!sideProductIds.isEmpty()) {
            proextraPriceMap = datainputFactory.buildProextraPriceDataSet(args, getContext().getCurrCropCostAccId(), sideProductIds);
        } else {
            proextraPriceMap = Maps.newHashMapWithExpectedSize(1);
        }
        Map<String, BigDecimal> inProdAllocStdValMap = null;
        // Batch-level custom standard values are loaded and the cost-center values from doExecute
        // are merged in. When no standard is custom the map stays null.
        if (isHasCustomProdAllocStd(proallocstdMap)) {
            inProdAllocStdValMap = datainputFactory.buildInProdAllocStdVal(args, calcCostObjectSet, false);
            inProdAllocStdValMap.putAll(costcenterStdValMap);
        }

        final JobSession session = AlgoX.createSession("ActCalc-levelCalc");
        DataSetX preDetailDataSetX = session.fromInput(new DataSetInput(preDetailDataSet));

        DataSetX matAllocDataSetX;
        DataSetX mfgAllocDataSetX;
        matAllocDataSetX = session.fromInput(matAllocDataSet);

        // Adds manufacturing fees of joint and side cost objects that lie outside the batch; see
        // getMfgAllocDataSetX.
        mfgAllocDataSetX = getMfgAllocDataSetX(args, calcCostObjectSet, session, mfgAllocDataSet,
                calcMainJoinSideCostObjectSet,
                calcCostobjectFinalResultMap, datainputFactory);
        // Side-only allocation rows built from the result map are added to the fee rows when
        // present.
        DataSet sideAllocDs = datainputFactory.buildOnlySideFactAllocDs(calcCostobjectFinalResultMap);
        if (sideAllocDs != null) {
            DataSetX sideAllocDsX = session.fromInput(new DataSetInput(sideAllocDs));
            mfgAllocDataSetX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(mfgAllocDataSetX, sideAllocDsX);
        }

        DataSetX detailDataSetX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(matAllocDataSetX, mfgAllocDataSetX);
        // Zero-filled quantity and amount columns give the allocation rows the same fields as the
        // prior-period detail rows before the union.
        detailDataSetX = detailDataSetX.addFields(
                new Field[]{new Field("pdStartQty", DataType.BigDecimalType),
                        new Field("pdStartAmt", DataType.BigDecimalType), new Field("pdSumQty", DataType.BigDecimalType),
                        new Field("pdSumAmt", DataType.BigDecimalType),
                        new Field("sumComQty", DataType.BigDecimalType), new Field("sumComAmt", DataType.BigDecimalType),
                        new Field("finQty", DataType.BigDecimalType), new Field("finAmt", DataType.BigDecimalType),
                        new Field("inQty", DataType.BigDecimalType), new Field("inAmt", DataType.BigDecimalType),
                        new Field("yearSumInputQty", DataType.BigDecimalType),
                        new Field("yearSumInputAmt", DataType.BigDecimalType),
                        new Field("yearSumFinishQty", DataType.BigDecimalType),
                        new Field("yearSumFinishAmt", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                        BigDecimal.ZERO});

        // Prior-period detail is added and everything is summed by matAllocDataSetGroupByFields,
        // so each detail line holds both current input and opening balances.
        detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, preDetailDataSetX);
        // merge current allocations with the previous period's detail rows
        detailDataSetX = detailDataSetX.groupBy(matAllocDataSetGroupByFields).sum("qty").sum("amount")
                .sum("finQty").sum("finAmt").sum("inQty").sum("inAmt").sum("pdStartQty").sum("pdStartAmt")
                .sum("pdSumQty").sum("pdSumAmt").sum("sumComQty").sum("sumComAmt")
                .sum("yearSumInputQty").sum("yearSumInputAmt").sum("yearSumFinishQty").sum("yearSumFinishAmt");

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
                    args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u8d39\u7528\u6570\u636edataSetX\uff1a", "ActCalcAction_203",
                            "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }
        DataSetX adjustDataSetX = session.fromInput(adjustDataSet);
        DataSetX wipEntryDataSetX = session.fromInput(wipEntryDataSet);
        // Both adjustment and WIP entry rows pass through the same map function before joining the
        // detail.
        adjustDataSetX = adjustDataSetX.map(new ActCalcAdjustDataDealFunction());
        wipEntryDataSetX = wipEntryDataSetX.map(new ActCalcAdjustDataDealFunction());

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            adjustDataSetX = AcaDataSetXLogUtil.logDataSetX(adjustDataSetX, args.getDebugColName(),
                    args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u6210\u672c\u8c03\u6574\u5355dataSetX\uff1a", "ActCalcAction_204",
                            "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }

        detailDataSetX = detailDataSetX.addFields(new Field[]{new Field("startadjqty",
                        DataType.BigDecimalType), new Field("startadjamt", DataType.BigDecimalType),
                        new Field("endadjqty", DataType.BigDecimalType), new Field("endadjamt", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
        // Adjustment rows are unioned after adding zero-filled adjustment columns to the detail.
        detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, adjustDataSetX);
        detailDataSetX = detailDataSetX.addFields(new Field[]{new Field("inSubAdjQty",
                        DataType.BigDecimalType), new Field("inSubAdjAmt", DataType.BigDecimalType)},
                new Object[]{null, null});
        // The WIP sub-adjustment columns default to null, and the WIP entry rows are unioned
        // before the second regroup.
        detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, wipEntryDataSetX);

        // merge in the adjustment and WIP entry rows
        detailDataSetX = detailDataSetX.groupBy(matAllocDataSetGroupByFields).sum("qty").sum("amount")
                .sum("finQty").sum("finAmt").sum("inQty").sum("inAmt").sum("pdStartQty").sum("pdStartAmt")
                .sum("pdSumQty").sum("pdSumAmt").sum("sumComQty").sum("sumComAmt")
                .sum("yearSumInputQty").sum("yearSumInputAmt").sum("yearSumFinishQty").sum("yearSumFinishAmt")
                .sum("startadjqty").sum("startadjamt").sum("endadjqty").sum("endadjamt")
                .sum("inSubAdjQty").sum("inSubAdjAmt");

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
                    args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u8ba1\u7b97\u524d\u5408\u5e76\u6295\u5165\u6570\u636edataSetX\uff1a",
                            "ActCalcAction_272", "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }

        // Adds stockqty and useqty. They come from the assembly data when it applies; otherwise
        // they are zero.
        detailDataSetX = unionAddAssemblyCostDs(args, datainputFactory, mainJoinCostobjectCopyDs, session, detailDataSetX, i, msgHander);
        // Adds unitQty from the BOM settings when they apply; otherwise zero.
        detailDataSetX = unionAddBomCostDs(args, datainputFactory, bomMainJoinCostObjectDs, session, detailDataSetX, i, msgHander);
        // Only for group calculation does this add corp quantities and the end ratio from the
        // org's own results.
        detailDataSetX = groupCalcRadioCalc(this.args, this.datainputFactory, calcCostObjectSet,
                getContext().getCurrCropOrgId(), getContext().getCurrCropCostAccId(), session, detailDataSetX);
        DataSetX costObjectHasDetailDataSetX = null;
        // Only layer 1 records which cost objects have detail rows. calcAfterDeal uses them to
        // find cost objects without detail.
        if(i == 1){ // only the first level records which cost objects have detail rows
            costObjectHasDetailDataSetX = detailDataSetX.distinct(new String[]{"costObjectId"});
        }

        // Carry-forward per cost center and cost object, using the result map built above.
        detailDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "costObjectId"})
                .reduceGroup(new ActCarryForwardCalcFunction(calcArgsVo, calcCostobjectFinalResultMap));

        if (!StringUtils.isEmpty(inventoryMode)) {
            // Group calculation adds a zero inventory value. Otherwise inventory allocation
            // values, summed by center, cost object, material and auxiliary property, are joined
            // on the sub-material.
            if (this.args.isGroupCalc()) {
                detailDataSetX = detailDataSetX.addFields(
                        new Field[]{new Field("inventValue", DataType.BigDecimalType)},
                        new Object[]{BigDecimal.ZERO});
            } else {
                OrmInput inventoryAllocDataSet = this.datainputFactory.buildInventoryAllocData(args, calcCostObjectSet);
                DataSetX inventoryAllocDataSetX = session.fromInput(inventoryAllocDataSet);
                inventoryAllocDataSetX = inventoryAllocDataSetX.groupBy(
                        new String[]{"costCenterId", "costObjectId", "matId", "auxpty"}).sum("inventValue");
                detailDataSetX = detailDataSetX.leftJoin(inventoryAllocDataSetX)
                        .on("costCenterId", "costCenterId").on("costObjectId", "costObjectId")
                        .on("subMatId", "matId").on("subMatAuxId", "auxpty").select(
                                detailDataSetX.getRowMeta().getFieldNames(),
                                new String[]{"inventValue"});
            }
        }

        // The main cost object id starts at 0 and the calculated amount at zero; the following
        // reduce functions set them.
        detailDataSetX = detailDataSetX.addFields(
                new Field[]{new Field("mainCostObjectId", DataType.LongType),
                        new Field("calcAmt", DataType.BigDecimalType)},
                new Object[]{0L, BigDecimal.ZERO});

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
                    args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u6210\u672c\u5bf9\u8c61\u5165\u5e93\u6210\u672c\u8ba1\u7b97\u524ddataSetX\uff1a",
                            "ActCalcAction_273", "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }
        // Inbound cost per cost center and cost object, using allocation standards, equivalents,
        // group weights, inventory mode and the context's WIP inbound settings.
        detailDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "costObjectId"})
                .reduceGroup(new ActInCostCalcFunction(calcArgsVo, proallocstdMap, inProdAllocStdValMap,
                        equivalentMap, calcCostobjectFinalResultMap, allocTypeMap, weightMap, inventoryMode,
                        this.getContext().isWipcostinBindCustom(), this.getContext().getWipcostinAlloc(),
                        this.getContext().isWipcostinExistOrg()));

        // The negative unit price step runs only when its switch is on.
        if (this.args.isNegaunitpricedeal()) {
            detailDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "costObjectId"})
                    .reduceGroup(new ActNegaunitpriceDealFunction(calcArgsVo, calcCostobjectFinalResultMap, proextraPriceMap));
        }

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
                    args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u6210\u672c\u5bf9\u8c61\u5165\u5e93\u6210\u672c\u8ba1\u7b97\u540edataSetX\uff1a", "ActCalcAction_244",
                            "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }

        detailDataSetX = detailDataSetX.addFields(new Field[]{new Field("finTempQty", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO});

        Map<String, BigDecimal> joinProdAllocStdValMap = null;
        if (!CadEmptyUtils.isEmpty(proJoinStdMap)) {
            joinProdAllocStdValMap = datainputFactory.buildInProdAllocStdVal(args, calcMainJoinSideCostObjectSet, true);
        }
        // Splits costs across main, joint and side products using price, group weight and join
        // standard data.
        detailDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "costObjectId"})
                .reduceGroup(new ActCalcJoinSideAllocFunction(calcArgsVo,  proextraPriceMap,
                        calcCostobjectFinalResultMap, allocTypeMap, weightMap, proJoinStdMap, joinProdAllocStdValMap));
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
                    args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u6210\u672c\u5bf9\u8c61\u4e3b\u8054\u526f\u5206\u644a\u540edataSetX\uff1a", "ActCalcAction_245",
                            "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }

        // When joint or side products are present, their prior detail is merged by the main-aware
        // key. The data is then regrouped by center and main cost object.
        if (isContainsJoinSide) {
            DataSet joinSidePreDetailDataSet = datainputFactory.buildJoinSideDetailPreCalcResultDataSet(args, calcCostObjectSet, nestCalcResultIds);
            if (!joinSidePreDetailDataSet.isEmpty()) {
                DataSetX joinSidePreDetailDataSetX = session.fromInput(new DataSetInput(joinSidePreDetailDataSet));
                detailDataSetX = DataSetXHelper.unionIfRowDiff(detailDataSetX, joinSidePreDetailDataSetX);

                detailDataSetX = detailDataSetX.groupBy(matMainAllocDataSetGroupByFields).sum("qty").sum("amount")
                        .sum("finQty").sum("finAmt").sum("inQty").sum("inAmt").sum("pdStartQty").sum("pdStartAmt")
                        .sum("pdSumQty").sum("pdSumAmt").sum("sumComQty").sum("sumComAmt")
                        .sum("yearSumInputQty").sum("yearSumInputAmt").sum("yearSumFinishQty").sum("yearSumFinishAmt")
                        .sum("startadjqty").sum("startadjamt").sum("endadjqty").sum("endadjamt")
                        .sum("calcAmt");
                if (StringUtils.isNotEmpty(args.getDebugColVal())) {
                    detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
                            args.getDebugColVal(),
                            String.format(ResManager.loadKDString("%1$s:index:%2$s:\u6210\u672c\u5bf9\u8c61\u5408\u5e76\u8054\u526f\u5b8c\u5de5\u7d2f\u8ba1\u7684\u6570\u636edataSetX1\uff1a",
                                    "ActCalcAction_246", "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
                }
                detailDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "mainCostObjectId"})
                        .reduceGroup(new ActCarryNoMainDetailCalcFunction(calcCostobjectFinalResultMap));
                if (StringUtils.isNotEmpty(args.getDebugColVal())) {
                    detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
                            args.getDebugColVal(),
                            String.format(ResManager.loadKDString("%1$s:index:%2$s:\u6210\u672c\u5bf9\u8c61\u5408\u5e76\u8054\u526f\u5b8c\u5de5\u7d2f\u8ba1\u7684\u6570\u636edataSetX2\uff1a",
                                    "ActCalcAction_247", "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
                }
            }
        }

        // Costing by element adds sub-item JSON to each detail line and revises it per main cost
        // object.
        if(args.isCalbyCostElement()){
            detailDataSetX = collectCalbyCostElementInfo(args, calcArgsVo, datainputFactory, session,
                    calcCostObjectSet, nestCalcResultIds, detailDataSetX, i, msgHander, proextraPriceMap, calcCostobjectFinalResultMap);
        }

        // Saves result records per center and main cost object. Its output is discarded, so it
        // runs only for its save effect at commit.
        DataSetX calcResultDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "mainCostObjectId"})
                .reduceGroup(new ActCalcResultSaveFunction(calcArgsVo, calcCostobjectFinalResultMap, crossPeriodResultCbIds));

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            calcResultDataSetX = AcaDataSetXLogUtil.logDataSetX(calcResultDataSetX, args.getDebugColName(),
                    args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u4fdd\u5b58\u8ba1\u7b97\u7ed3\u679c\u5355\u540edataSetX\uff1a", "ActCalcAction_207",
                            "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }
        // sub-element cost per cost object
        DataSetX calcSubElementCostDataSetX = detailDataSetX
                .groupBy(new String[]{"costCenterId", "mainCostObjectId", "costObjectId", "productType", "groupId",
                        "mftOrderNo", "matId", "matVerId", "matAuxId", "elementId", "subElementId", "outsourcetype"})
                .sum("finAmt").sum("calcAmt");
        // Sub-element costs get carry type A. Lines by element, when present, are added as
        // separate rows carrying their own type.
        calcSubElementCostDataSetX = calcSubElementCostDataSetX.addFields(new Field[]{new Field("carrytype",
                DataType.StringType)}, new Object[]{"A"});
        if(args.isCalbyCostElement()){
            DataSetX calcSubItemElementCostDataSetX = detailDataSetX
                    .groupBy(new String[]{"costCenterId", "mainCostObjectId", "costObjectId", "productType", "groupId",
                            "mftOrderNo", "matId", "matVerId", "matAuxId", "outsourcetype"})
                    .reduceGroup(new ActCalcSubItemElementFunction(args.getAmtScale()));
            calcSubItemElementCostDataSetX = calcSubItemElementCostDataSetX.groupBy(new String[]{"costCenterId",
                    "mainCostObjectId", "costObjectId", "productType", "groupId", "mftOrderNo", "matId", "matVerId",
                    "matAuxId", "elementId", "subElementId", "outsourcetype", "carrytype"}).sum("finAmt").sum("calcAmt");
            calcSubElementCostDataSetX = DataSetXHelper.union(calcSubElementCostDataSetX, calcSubItemElementCostDataSetX);
        }

        // Sub-element lines with a zero finished amount are dropped before the completion join.
        calcSubElementCostDataSetX = calcSubElementCostDataSetX.filter("finAmt<>0");
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            calcSubElementCostDataSetX = AcaDataSetXLogUtil.logDataSetX(calcSubElementCostDataSetX, args.getDebugColName(),
                    args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u6c47\u603b\u5b50\u8981\u7d20\u6210\u672cdataSetX\uff1a", "ActCalcAction_249",
                            "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }

        // join the sub-element costs with the completion entries
        DataSetX factnedDataSetX = session.fromInput(new DataSetInput(factnedDataSet));
        // Completion fields copied onto each cost line. The second-development grade fields are
        // appended when present.
        String selectField = "srcBillId,srcEntryId,proFinQty,factedCostCenterId,factwarehouse,auxpty,invtype,croporgId";
        if (secFields != null && !secFields.isEmpty()) {
            StringJoiner joiner = new StringJoiner(",");
            for (String secField : secFields) {
                joiner.add(secField);
            }
            String field = joiner.toString();
            selectField = selectField + "," + field;
        }

        // An inner join repeats each sub-element cost for every completion entry of its cost
        // object. Rows whose entry id is not above 0 are then removed.
        DataSetX calcDataSetX = calcSubElementCostDataSetX.join(factnedDataSetX)
                .on("costObjectId", "costObjectId").select(calcSubElementCostDataSetX.getRowMeta().getFieldNames(),
                        selectField.split(","));

        calcDataSetX = calcDataSetX.filter("srcEntryId>0");

        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            calcDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDataSetX, args.getDebugColName(), args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u5b50\u8981\u7d20\u6210\u672c\u5173\u8054\u5b8c\u5de5\u5165\u5e93\u5355dataSetX\uff1a",
                            "ActCalcAction_250", "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }
        calcDataSetX = calcDataSetX.addFields(new Field[]{new Field("cost", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO});
        // Computes each completion entry's cost per sub-element and carry type.
        calcDataSetX = calcDataSetX.groupBy(new String[]{"costCenterId", "mainCostObjectId", "costObjectId",
                        "productType", "groupId", "mftOrderNo", "matId", "matVerId", "matAuxId", "elementId", "subElementId",
                        "outsourcetype", "carrytype"}).
                reduceGroup(new ActInCalcFunction(calcArgsVo, proextraPriceMap, calcCostobjectFinalResultMap));
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            calcDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDataSetX, args.getDebugColName(), args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u8ba1\u7b97\u5b8c\u5de5\u5165\u5e93\u5355\u7684\u5b50\u8981\u7d20\u6210\u672cdataSetX\uff1a",
                            "ActCalcAction_251", "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }

        // Placeholder grade fields. A category id of 0 marks non-grade rows in the checks below.
        calcDataSetX = calcDataSetX.addFields(new Field[]{new Field("groupfield", DataType.StringType),
                new Field("groupcategoryid", DataType.LongType)}, new Object[]{"", 0L});
        if (!gradeGroupIds.isEmpty()) {
            DataSet tmpFactDataSet = factnedDataSet.copy();
            calcDataSetX = gradeProductProcess(args, calcArgsVo, datainputFactory, gradeGroupIds, calcDataSetX,
                    tmpFactDataSet, msgHander,calcCostobjectFinalResultMap);
        }

        DataSetX convSubDetailDataSetX = null;
        // The conversion sub-detail is built only when its switch is on, from the detail summed
        // down to sub-material level.
        if (args.getConversionsubdetail()) {
            DataSetX calcDetailDataSetX = detailDataSetX.groupBy(new String[]{"costCenterId", "mainCostObjectId",
                            "costObjectId", "productType", "groupId", "mftOrderNo", "matId", "matVerId", "matAuxId",
                            "elementId", "subElementId", "subMatId", "subMatVerId", "subMatAuxId", "subMatUnitPrecision",
                            "outsourcetype"})
                    .sum("finQty").sum("finAmt").sum("calcAmt");
            if (StringUtils.isNotEmpty(args.getDebugColVal())) {
                calcDetailDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDetailDataSetX, args.getDebugColName(),
                        args.getDebugColVal(),
                        String.format(ResManager.loadKDString("%1$s:index:%2$s:\u7f13\u5b58\u7b2c1\u9875\u7b7e\u6570\u636edataSetX\uff1a", "ActCalcAction_248",
                                "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
            }
            convSubDetailDataSetX = conversionSubDetailProcess(args, this.datainputFactory, session,
                    calcDataSetX, calcDetailDataSetX, msgHander);
        }

        // Per completion entry, cost is summed and the largest finished quantity kept. The unit
        // price is then derived.
        DataSetX negPriceDsx = calcDataSetX.groupBy(new String[]{"srcBillId", "srcEntryId", "costCenterId",
                        "costObjectId", "mainCostObjectId", "groupcategoryid"})
                .max("proFinQty").sum("cost");
        // keep entries with zero cost or a negative unit price
        negPriceDsx = negPriceDsx.addFields(new Field[]{new Field("unitPrice", DataType.BigDecimalType)},
                new Object[]{BigDecimal.ZERO});
        negPriceDsx = negPriceDsx.map(new ActCalcFactUnitPriceFunction());
        // Keeps entries with zero cost outside any grade category, and entries with a negative
        // unit price; negUnitPriceDeal checks them.
        negPriceDsx = negPriceDsx.filter("(cost=0 and groupcategoryid=0) or unitPrice<0");

        // Every output must be registered before commit, because the job runs only once at commit.
        DataSetOutput costObjectHasDetailOutput = null;
        DataSetOutput resultSet = new DataSetOutput(calcDataSetX.getRowMeta());
        DataSetOutput negPriceRst = new DataSetOutput(negPriceDsx.getRowMeta());
        String resultId = resultSet.getId();
        calcDataSetX.output(resultSet);
        negPriceDsx.output(negPriceRst);
        DataSetOutput convSubDetailResultSet = null;
        if (args.getConversionsubdetail() && convSubDetailDataSetX != null) {
            convSubDetailResultSet = new DataSetOutput(convSubDetailDataSetX.getRowMeta());
            convSubDetailDataSetX.output(convSubDetailResultSet);
        }
        calcResultDataSetX.output(new IgnoreOutput());
        if(i == 1){
            costObjectHasDetailOutput = new DataSetOutput(costObjectHasDetailDataSetX.getRowMeta());
            costObjectHasDetailDataSetX.output(costObjectHasDetailOutput);
        }

        try {
            LogUtils.logInfo(logUniqueKey, logger,
                    String.format(ResManager.loadKDString("index%s\u3010\u671f\u672b\u6210\u672c\u8ba1\u7b97-algox\u3011\u5f00\u59cb",
                            "ActCalcAction_208", "macc-aca-algox", new Object[0]), i));
            start = System.currentTimeMillis();
            // The whole pipeline for this batch runs here with a 10 hour limit. Failures are
            // logged and rethrown.
            session.commit(10, TimeUnit.HOURS);
            LogUtils.logInfo(logUniqueKey, logger,
                    String.format(ResManager.loadKDString("index%1$s\u3010\u671f\u672b\u6210\u672c\u8ba1\u7b97-algox\u3011\u7ed3\u675f\uff0c\u8017\u65f6\uff1a%2$s",
                            "ActCalcAction_209",
                            "macc-aca-algox", new Object[0]), i, System.currentTimeMillis() - start));
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }

        // The result is read back by the id taken before commit.
        DataSet calcInDataSet = session.readDataSet(resultId);
        if (StringUtils.isNotEmpty(args.getDebugColVal())) {
            AcaDataSetXLogUtil.logDataSet(calcInDataSet, args.getDebugColName(), args.getDebugColVal(),
                    String.format(ResManager.loadKDString("%1$s:index:%2$s:\u5165\u5e93\u6838\u7b97\u7684\u6570\u636e\uff1a",
                            "ActCalcAction_210", "macc-aca-algox", new Object[0]), logUniqueKey, i), msgHander);
        }
        DataSet negPriceDs = session.readDataSet(negPriceRst.getId());
        DataSet costObjectResultDataSet = null;
        if(i == 1 && costObjectHasDetailOutput != null){
            String costObjectResultId = costObjectHasDetailOutput.getId();
            costObjectResultDataSet = session.readDataSet(costObjectResultId);
        }
        DataSet convSubDetailDs = null;
        if (args.getConversionsubdetail() && convSubDetailResultSet != null) {
            convSubDetailDs = session.readDataSet(convSubDetailResultSet.getId());
        }
        // calcAfterDeal reads the array by position: inbound costs, price checks, layer 1 detail
        // ids, conversion detail. The last two may be null.
        DataSet[] resultDsArr = new DataSet[]{calcInDataSet, negPriceDs, costObjectResultDataSet, convSubDetailDs};

        calcAfterDeal(i, calcCostObjectSet, resultDsArr,
                factnedMainJoinEntryIds, msgHander, calcArgsVo, matIdSet);
    }



    private void calcAfterDeal(int index, Set<Long> calcCostObjectSet, DataSet[] resultDsArr,
                               Set<Long> factnedMainJoinEntryIds, DebugInfoMsgHandler msgHander, ActCostCalcArgsVo calcArgsVo, Set<Long> matIdSet) {
        DataSet calcInDataSet = resultDsArr[0];
        DataSet negPriceDs = resultDsArr[1];
        DataSet costObjectResultDataSet = resultDsArr[2];
        DataSet convSubDetailDs = resultDsArr[3];
        // Maps cost objects to their result record ids, used when saving conversion details and
        // inbound entries.
        Map<Long, Long> calcResultMap = datainputFactory.buildCalcResultIdMap(args, calcCostObjectSet);
        // 已更新过实际成本金额的正常生产入库单
        Set<Long> hasUpdateFactedEntryIds = Sets.newHashSetWithExpectedSize(10);
        // Conversion details are saved before the inbound cost parameters are built.
        if(null != convSubDetailDs){
            datainputFactory.buildCalcConversionDetail(convSubDetailDs, calcResultMap, args.getOrgId(), args.getPeriodId());
        }

        // Also fills hasUpdateFactedEntryIds with the completion entries that received cost.
        Map<String, Object> paramResult = this.getOutInParamResult(args, datainputFactory, calcInDataSet, calcResultMap, hasUpdateFactedEntryIds);
        List<Map<String, Object>> calcParamList = (List<Map<String, Object>>)paramResult.get("calcParamList"); // 要更新的入库信息
        // With any negative unit price, errors are recorded and the method returns before
        // inventory costs are updated.
        boolean isnegUnitPrice = negUnitPriceDeal(args, datainputFactory, negPriceDs, msgHander);
        // 存在负数单价时不再继续处理
        if(isnegUnitPrice){
            return;
        }
        if(calcParamList == null){
            calcParamList = new ArrayList<Map<String,Object>>(10);
        }
        List<Object[]> addResultEntrys = new ArrayList<Object[]>(10);
        // Completion entries that got no cost receive zero-cost parameters and zero result rows,
        // appended to the same list.
        factedZeroCostRecordUpdateService(args, datainputFactory, index, factnedMainJoinEntryIds, hasUpdateFactedEntryIds, calcParamList, addResultEntrys);
        // Sends both real and zero-cost inbound updates in one call.
        calculatCostRecordCostUpdateService(calcParamList, index);
        calcParamList.clear();

        // Only layer 1 supplies the detail ids, so only layer 1 handles cost objects without
        // detail.
        if(null != costObjectResultDataSet) {
            actCalcNotDetailDeal(args, calcArgsVo, datainputFactory, index, matIdSet, calcCostObjectSet, costObjectResultDataSet, msgHander);
        }

        // Zero rows are inserted only after the inventory update has succeeded.
        if(!addResultEntrys.isEmpty()) {
            // 无变化的分录保存零成本到核算结果表
            addFactedZeroCalcResultRow(args, datainputFactory, addResultEntrys);
        }
    }

    private DataSetX groupCalcRadioCalc(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
                                        Set<Long> calcCostObjectSet, Long currCropOrgId, Long currCropAccId, JobSession session,
                                        DataSetX detailDataSetX) {
        if(args.isGroupCalc()){
            OrmInput resultDs = null;
            Set<Long> costaccountIds = new HashSet<Long>(10);
            costaccountIds.add(currCropAccId);
            // Defaults to the aca application unless the start-cost lookup says otherwise for this
            // cost account.
            String appnum = "aca";
            Map<Long, String> costaccNumMap = StartCostHelper.getAppNumberByStartCost(costaccountIds);
            if(costaccNumMap != null && costaccNumMap.containsKey(currCropAccId)){
                appnum = costaccNumMap.get(currCropAccId);
            }
            // The sca application reads its own result ratio source; any other value uses the aca
            // source.
            if("sca".equals(appnum)){
                resultDs = datainputFactory.getScaCalcResultRadio(args, calcCostObjectSet, currCropOrgId, currCropAccId);
            }else{
                resultDs = datainputFactory.getAcaCalcResultRadio(args, calcCostObjectSet, currCropOrgId, currCropAccId);
            }
            DataSetX factRadioDsX = session.fromInput(resultDs);
            // Quantities and amounts are summed per cost object, sub-element and sub-material
            // before the ratio function derives corp quantities and the end ratio.
            factRadioDsX = factRadioDsX.groupBy(new String[]{"costObjectId", "subElementId", "subMatId", "subMatAuxId"})
                    .sum("startqty")
                    .sum("startamt")
                    .sum("startadjqty")
                    .sum("startadjamt")
                    .sum("currqty")
                    .sum("curramount")
                    .sum("endqty")
                    .sum("endamount");
            factRadioDsX = factRadioDsX.map(new ActCalcResultFactRadioFunction());
            // A left join, so detail lines without a match keep null corp fields.
            detailDataSetX = detailDataSetX.leftJoin(factRadioDsX).on("costObjectId", "costObjectId")
                    .on("subElementId", "subElementId")
                    .on("subMatId", "subMatId")
                    .on("subMatAuxId", "subMatAuxId")
                    .select(detailDataSetX.getRowMeta().getFieldNames(), new String[]{
                            "corpinqty", "corpendqty", "cropEndRadio"
                    });
        }
        return detailDataSetX;
    }

    protected Map<String, Object> getOutInParamResult(ActCostCalcArgs args,
                                                      ActCostCalcDataInputFactory datainputFactory, DataSet calcInDataSet, Map<Long, Long> calcResultMap, Set<Long> hasUpdateFactedEntryIds) {
        // The parameter defaults to "0", which builds the parameters directly. Any other value
        // saves through the batched AlgoX job below.
        boolean calcInCostParamCon = "0" .equals(CadBgParamUtils.getCadBgParamForString(
                "calcInCostParamCon", "0"));
        if(calcInCostParamCon){
            return datainputFactory.buildCalcInCostParam(args, calcInDataSet, calcResultMap, hasUpdateFactedEntryIds);
        }
        // 完工入库单按分录分批并行保存
        JobSession session = AlgoX.createSession("ActCalc-saveCalcResult");
        DataSetX calcInDataSetX = session.fromInput(new DataSetInput(calcInDataSet));
        calcInDataSetX = calcInDataSetX.addFields(new Field[] { new Field("batchgroupId", DataType.LongType) },
                new Object[] { 0 });
        // Number of parallel save groups, default 32.
        int acaOutInParamBSize = CadBgParamUtils.getCadParamForInt("acaOutInParamBSize", 32);
        calcInDataSetX = calcInDataSetX.map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX rowx) {
                // An entry's batch is the absolute value of its id hash modulo the group count. A
                // hash of 70 with 32 groups gives batch 6, so each entry always lands in one
                // batch.
                long hash = Long.hashCode(rowx.getLong(sourceRowMeta.getFieldIndex("srcEntryId")));
                long batchGroupId=Math.abs(hash % acaOutInParamBSize);
                rowx.set(sourceRowMeta.getFieldIndex("batchgroupId"),
                         batchGroupId);
                return rowx;
            }

        });
        // Each batch saves its inventory results in its own reduce call. The selected fields then
        // feed the parameter build.
        calcInDataSetX = calcInDataSetX.groupBy(new String[] { "batchgroupId" })
                .reduceGroup(new ActCalcInvResultSaveFunction(calcResultMap, args.getOrgId(), args.getPeriodId()));
        calcInDataSetX = calcInDataSetX.select(
                new String[] { "carrytype", "srcEntryId", "subElementId", "outsourcetype", "cost" });
        logger.info("完工入库单分批保存开始");
        DataSetOutput resultSet = new DataSetOutput(calcInDataSetX.getRowMeta());
        calcInDataSetX.output(resultSet);
        // The save job runs on commit with a 2 hour limit.
        session.commit(2, TimeUnit.HOURS);
        DataSet calcInDataSetCopy = session.readDataSet(resultSet.getId());
        logger.info("完工入库单分批保存结束");
        return datainputFactory.buildCalcInCostParamNoSave(args, calcInDataSetCopy, calcResultMap, hasUpdateFactedEntryIds);
    }

    protected void addFactedZeroCalcResultRow(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
                                              List<Object[]> addResultEntryIds) {
        // Column order matches the arrays built in factedZeroCostRecordUpdateService: result id,
        // entry id, bill id, bill entry id, cost object, product type, sub-element, quantity,
        // amount, carry type.
        String insertSql = "insert into t_aca_calcresultinventry(fid,fentryid,fsourcebillid,fsourcebillentryid,finvcostobjectid,finvproducttype,finventorysubeleid,finventoryqty,finventoryamount,fcarrytype) values(?,?,?,?,?,?,?,?,?,?)";
        Set<Long> calcobjectSet = Sets.newHashSetWithExpectedSize(10);
        for(Object[] resultEntry : addResultEntryIds){
            // Slot 4 of each array holds the cost object id.
            calcobjectSet.add((Long)resultEntry[4]);
        }
        List<Object[]> saveResultEntrys = new ArrayList<Object[]>(addResultEntryIds.size());
        Map<Long, Long> costobjectResultIdMap = datainputFactory.buildCostobjectResultIdMap(args, calcobjectSet);
        for(Object[] resultEntry : addResultEntryIds){
            Long costobjectId = (Long)resultEntry[4];
            Long resultId = costobjectResultIdMap.get(costobjectId);
            // Arrays whose cost object has no result record are not inserted. The rest get the
            // record id written into slot 0.
            if(resultId != null){
                saveResultEntrys.add(resultEntry);
                resultEntry[0] = resultId;
            }
        }
        // Batch insert through the cal route.
        ActCalcHelper.doExecuteBatch(saveResultEntrys, new DBRoute("cal"), insertSql);
    }

    protected static DataSetX getMfgAllocDataSetX(ActCostCalcArgs args, Set<Long> calcCostObjectSet, JobSession session,
                                                  OrmInput mfgAllocDataSet, Set<Long> calcMainJoinSideCostObjectSet,
                                                  Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
                                                  ActCostCalcDataInputFactory datainputFactory) {
        DataSetX mfgAllocDataSetX = session.fromInput(mfgAllocDataSet);
        // Holds the main/joint/side cost objects that are not in the requested batch.
        Set<Long> calcCostObjectABSet = Sets.newHashSetWithExpectedSize(16);
        // 主副产品成本对象中不在本次计算范围内的成本对象
        calcCostObjectABSet.addAll(calcMainJoinSideCostObjectSet);
        calcCostObjectABSet.removeAll(calcCostObjectSet);
        Map<Long, Long> joinByMainMap = Maps.newHashMapWithExpectedSize(16);
        // Every member whose product type is not C is mapped to its main cost object.
        calcCostobjectFinalResultMap.forEach((mainCostObjectId, obj) -> {
            obj.forEach((joinBy, obje) -> {
                if(!"C" .equals(obje.getProductType())){
                    joinByMainMap.put(joinBy, mainCostObjectId);
                }
            });
        });
        // The extra fee query runs only when both the non-C map and the out-of-batch set are
        // non-empty. It then uses all non-C cost objects, not only the out-of-batch ones.
        if(!CadEmptyUtils.isEmpty(joinByMainMap) && !CadEmptyUtils.isEmpty(calcCostObjectABSet)) {
            // 取产品类型不为C的成本对象
            calcCostObjectABSet = joinByMainMap.keySet();
            DataSet mfgAllocDataABSet = datainputFactory.buildMfgJoinByFeeAllocDataSet(args, calcCostObjectABSet,
                    joinByMainMap);
            if(mfgAllocDataABSet != null && !mfgAllocDataABSet.isEmpty()) {
                DataSetX mfgAllocDataABSetX = session.fromInput(new DataSetInput(mfgAllocDataABSet));
                // Joint and side fee rows are merged into the fee rows, with empty string defaults
                // for missing text fields.
                mfgAllocDataSetX = DataSetXHelper.unionIfRowDiffStrDefaultEmpty(mfgAllocDataSetX, mfgAllocDataABSetX);
            }
        }
        return mfgAllocDataSetX;
    }


    private DataSetX collectCalbyCostElementInfo(ActCostCalcArgs args, ActCostCalcArgsVo calcArgsVo,
                                                 ActCostCalcDataInputFactory datainputFactory, JobSession session, Set<Long> calcCostObjectSet,
                                                 Set<Long> nestCalcResultIds, DataSetX detailDataSetX, int index, DebugInfoMsgHandler msgHander,
                                                 Map<String,List<ProextraPriceVo>> proextraPriceMap,
                                                 Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap) {
        // Sub-item sources: material allocations, adjustments and prior-period sub results, all
        // for the batch.
        OrmInput materialSubDs = datainputFactory.buildMaterialAllocSubDataSet(args, calcCostObjectSet);
        OrmInput adjustSubCalcResultDs = datainputFactory.buildAdjustSubCalcResultDataSet(args, calcCostObjectSet);
        OrmInput preCalcResultDs = datainputFactory.buildDetailPreSubCalcResultDataSet(args, calcCostObjectSet,
                nestCalcResultIds);
        DataSetX adjustSubCalcResultDsX = session.fromInput(adjustSubCalcResultDs);

        // Adjustment sub rows are reduced per cost object and related cost object before the
        // union.
        DataSetX subItemResultDsX = adjustSubCalcResultDsX
                .groupBy(new String[] { "costObjectId", "relaCostObjectId" })
                .reduceGroup(new ActCalcAdjuctSubDataDealFunction());
        DataSetX materialSubDsX = session.fromInput(materialSubDs);
        DataSetX preCalcResultDsX = session.fromInput(preCalcResultDs);
        subItemResultDsX = DataSetXHelper.unionIfRowDiff(subItemResultDsX, materialSubDsX);
        subItemResultDsX = DataSetXHelper.unionIfRowDiff(subItemResultDsX, preCalcResultDsX);
        subItemResultDsX = AcaDataSetXLogUtil.logDataSetX(subItemResultDsX, args.getDebugColName(),
                args.getDebugColVal(),
                String.format(ResManager.loadKDString("%1$s:index:%2$s:分项数据-合计前：", "ActCalcAction_264", "macc-aca-algox"),
                        args.getGetLogUniqueKey(), index),
                msgHander);
        // Sub-item amounts are summed per cost object, related cost object, sub-element,
        // sub-material, calc key column and the two sub-item keys.
        subItemResultDsX = subItemResultDsX
                .groupBy(new String[] { "costObjectId", "relaCostObjectId", "subelement", "subMatId", "subMatVerId",
                        "subMatAuxId", "calckeycol", "selement", "ssubelement" })
                .sum("spdstartamt").sum("spdstartadjamt").sum("spdcurramt").sum("spdcomamt")
                .sum("spdendamt").sum("spdendadjamt").sum("spdyearsumamt").sum("spdsumamt")
                .sum("spdyearcomamt").sum("spdsumcomamt");
        subItemResultDsX = AcaDataSetXLogUtil.logDataSetX(subItemResultDsX, args.getDebugColName(),
                args.getDebugColVal(),
                String.format(ResManager.loadKDString("%1$s:index:%2$s:分项数据-合计后：", "ActCalcAction_265", "macc-aca-algox"),
                        args.getGetLogUniqueKey(), index),
                msgHander);
        // The sums are then packed into JSON per line, without the two sub-item keys.
        DataSetX subItemResultRelaDsX = subItemResultDsX
                .groupBy(new String[] { "costObjectId", "relaCostObjectId", "subelement", "subMatId", "subMatVerId",
                        "subMatAuxId", "calckeycol" })
                .reduceGroup(new ActCalcSubItemToJsonDealFunction());
        subItemResultRelaDsX = AcaDataSetXLogUtil.logDataSetX(subItemResultRelaDsX, args.getDebugColName(),
                args.getDebugColVal(),
                String.format(ResManager.loadKDString("%1$s:index:%2$s:分项数据-转json：", "ActCalcAction_266", "macc-aca-algox"),
                        args.getGetLogUniqueKey(), index),
                msgHander);
        // The detail's main cost object matches costObjectId and its cost object matches
        // relaCostObjectId, so each detail line gets the JSON of its main/member pair.
        detailDataSetX = detailDataSetX.leftJoin(subItemResultRelaDsX).on("mainCostObjectId", "costObjectId")
                .on("costObjectId", "relaCostObjectId")
                .on("subElementId", "subelement")
                .on("subMatId", "subMatId")
                .on("subMatVerId", "subMatVerId")
                .on("subMatAuxId", "subMatAuxId")
                .on("calckeycol", "calckeycol")
                .select(detailDataSetX.getRowMeta().getFieldNames(), new String[] { "subjson" });
        // Detail lines then pass to the revise reduce, grouped by main cost object and sub-item
        // keys.
        detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX,
                args.getDebugColName(), args.getDebugColVal(),
                String.format(ResManager.loadKDString("%1$s:index:%2$s:计算明细关联json数据：", "ActCalcAction_267", "macc-aca-algox"), args.getGetLogUniqueKey(),
                        index),
                msgHander);
        // 按主成本对象及分项维度聚合修正分项数据
        detailDataSetX = detailDataSetX
                .groupBy(new String[] { "mainCostObjectId", "subElementId", "subMatId", "subMatVerId", "subMatAuxId", "calckeycol" })
                .reduceGroup(new ActCalcSubItemReviseDataFunction(calcArgsVo, proextraPriceMap, calcCostobjectFinalResultMap, getContext().getMatSubElementIds()));
        detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
                args.getDebugColVal(),
                String.format(ResManager.loadKDString("%1$s:index:%2$s:修正分项数据：", "ActCalcAction_268", "macc-aca-algox"),
                        args.getGetLogUniqueKey(), index),
                msgHander);
        return detailDataSetX;
    }


    private DataSetX unionAddAssemblyCostDs(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
                                            DataSet mainJoinCostobjectCopyDs, JobSession session, DataSetX detailDataSetX, int index, DebugInfoMsgHandler msgHander) {
        // Stays true unless assembly data was found, so the fields are added exactly once either
        // way.
        boolean isAddStockField = true;
        if(!args.getAssemblyCostCenterSet().isEmpty()) {
            DataSet assemblyDataSet = datainputFactory.buildAssemblyDataSet(args, mainJoinCostobjectCopyDs, false);
            // A null assembly dataset falls through to the zero fields.
            if(assemblyDataSet != null) {
                isAddStockField = false;
                if(StringUtils.isNotEmpty(args.getDebugColVal())){
                    AcaDataSetXLogUtil.logDataSet(assemblyDataSet, args.getDebugColName(),
                            args.getDebugColVal(),
                            String.format(ResManager.loadKDString("%1$s:index:%2$s:组件清单数据：", "ActCalcAction_205", "macc-aca-algox"),
                                    args.getGetLogUniqueKey(), index),
                            msgHander);
                }
                DataSetX assemblyDataSetX = session.fromInput(new DataSetInput(assemblyDataSet));
                // Joined on cost object, sub-material and auxiliary property.
                detailDataSetX = detailDataSetX
                        .leftJoin(assemblyDataSetX).on("costObjectId", "costObjectId")
                        .on("subMatId", "subMaterialId")
                        .on("subMatAuxId", "subauxpty")
                        .select(detailDataSetX.getRowMeta().getFieldNames(), new String[] {
                                "stockqty", "useqty"
                        });
                if(StringUtils.isNotEmpty(args.getDebugColVal())){
                    detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
                            args.getDebugColVal(),
                            String.format(ResManager.loadKDString("%1$s:index:%2$s:组件清单数据：", "ActCalcAction_205", "macc-aca-algox"),
                                    args.getGetLogUniqueKey(), index),
                            msgHander);
                }
            }
        }
        // Later reduce functions expect stockqty and useqty to exist, so they are zero-filled when
        // there is no assembly data.
        if(isAddStockField){
            detailDataSetX = detailDataSetX.addFields(new Field[]{
                    new Field("stockqty", DataType.BigDecimalType),
                    new Field("useqty", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
        }
        return detailDataSetX;
    }


	private DataSetX unionAddBomCostDs(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			DataSet bomMainJoinCostObjectDs, JobSession session, DataSetX detailDataSetX, int i,
			DebugInfoMsgHandler msgHander) {
		// Same pattern as the assembly step, but an empty BOM dataset also falls back to zero
		// unitQty.
		boolean addBomField = true;
		if (!args.getBomCostCenterSet().isEmpty()) {
			DataSet bomDataSet = datainputFactory.buildBomSettingDataSet(args, bomMainJoinCostObjectDs);

			if (bomDataSet != null && !bomDataSet.isEmpty()) {
				addBomField = false;
				if (StringUtils.isNotEmpty(args.getDebugColVal())) {
					AcaDataSetXLogUtil.logDataSet(bomDataSet, args.getDebugColName(), args.getDebugColVal(),
							String.format(ResManager.loadKDString("%1$s:index:%2$s:Bom设置数据：", "ActCalcAction_254",
									"macc-aca-algox")/* @notranslate */,
									args.getGetLogUniqueKey(), i),
							msgHander);
				}
				DataSetX bomDataSetX = session.fromInput(new DataSetInput(bomDataSet));
				// Joined on cost object, sub-material and auxiliary property; only unitQty is
				// taken.
				detailDataSetX = detailDataSetX.leftJoin(bomDataSetX).on("costObjectId", "costObjectId")
						.on("subMatId", "subMaterialId").on("subMatAuxId", "subauxpty")
						.select(detailDataSetX.getRowMeta().getFieldNames(), new String[] { "unitQty" });
				if (StringUtils.isNotEmpty(args.getDebugColVal())) {
					detailDataSetX = AcaDataSetXLogUtil.logDataSetX(detailDataSetX, args.getDebugColName(),
							args.getDebugColVal(),
							String.format(ResManager.loadKDString("%1$s:index:%2$s:Bom设置数据：", "ActCalcAction_254",
									"macc-aca-algox")/* @notranslate */,
									args.getGetLogUniqueKey(), i),
							msgHander);
				}
			}
		}
		if (addBomField) {
			detailDataSetX = detailDataSetX.addFields(new Field[] { new Field("unitQty", DataType.BigDecimalType) },
					new Object[] { BigDecimal.ZERO });
		}
		return detailDataSetX;
	}

	protected void getFactProductInfo(ActCostCalcArgs args, DataSet tmpFactnedDataSet, Set<Long> sideProductIds,
			Set<Long> productGroupIds, Set<Long> gradeGroupIds, Set<Long> factnedMainJoinEntryIds, int i) {
		// One pass collects B-type side products, every completion entry id, every product group
		// and the non-empty grade groups.
		for (Row row : tmpFactnedDataSet) {
			String productType = row.getString("productType");
			Long matId = row.getLong("matId");
			if ("B".equals(productType)) {
				sideProductIds.add(matId);
			}
			factnedMainJoinEntryIds.add(row.getLong("srcEntryId"));
			productGroupIds.add(row.getLong("groupId"));
			Long gradeProdGroup = row.getLong("gradeprodgroup");
			if (!CadEmptyUtils.isEmpty(gradeProdGroup)) {
				gradeGroupIds.add(gradeProdGroup);
			}
		}
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger,
					String.format(ResManager.loadKDString("第%s层副产品ID合计:", "ActCalcAction_196", "macc-aca-algox")/* @notranslate */, i),
					sideProductIds);
			LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger,
					String.format(ResManager.loadKDString("第%s层产品组ID合计:", "ActCalcAction_197", "macc-aca-algox")/* @notranslate */, i),
					productGroupIds);
			LogUtils.logInfoIdColl(args.getGetLogUniqueKey(), logger, String
					.format(ResManager.loadKDString("第%s层等级品产品组ID合计:", "ActCalcAction_243", "macc-aca-algox")/* @notranslate */, i),
					gradeGroupIds);
		}
	}

	/**
	 * 打印调试日志，输出成本计算汇总结果
	 */
	@SuppressWarnings("unused")
	private void printDebugCostObjectInfo(ActCostCalcArgs args,
			Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap, DebugInfoMsgHandler msgHander) {
		// Only debug runs keyed by cost object or main cost object print the result map entry for
		// that id.
		if (StringUtils.isNotEmpty(args.getDebugColVal())
				&& ("costObjectId".equals(args.getDebugColName()) || "mainCostObjectId".equals(args.getDebugColName()))) {
			try {
				// A debug value that is not a number throws here and is logged at info level.
				Long costobjectId = Long.valueOf(args.getDebugColVal());
				Map<Long, AcaResultFinalResultVO> detailsMap = calcCostobjectFinalResultMap.get(costobjectId);
				if (detailsMap != null && msgHander != null) {
					msgHander.dealInfoMsg("\r\nAcaResultFinalResult-" + detailsMap);
				}
			} catch (Exception ex) {
				logger.info("期末成本计算-long类型转换问题，不需要关注", ex);
			}

		}
	}

	/**
	 * 已经计算的，无成本的调用单据更新服务更新成本
	 *
	 */
	protected void factedZeroCostRecordUpdateService(ActCostCalcArgs args,
			ActCostCalcDataInputFactory datainputFactory, int index, Set<Long> factnedMainJoinEntryIds,
			Set<Long> hasUpdateFactedEntryIds, List<Map<String, Object>> calcParamList,
			List<Object[]> addResultEntryIds) {
		// The default sub-element is looked up once and stored on args.
		setDefaultElementId(args);
		// Without a default sub-element no zero-cost entries are produced.
		if (args.getDefaultSubElementId() == 0) {
			return;
		}
		// Entries that already got a cost are removed, so only untouched completion entries get
		// zero cost. The caller's set is changed in place.
		factnedMainJoinEntryIds.removeAll(hasUpdateFactedEntryIds);
		if (factnedMainJoinEntryIds.isEmpty()) {
			return;
		}
		DataSet factedDs = datainputFactory.buildFactnedoutputInEntryIdDs(args, factnedMainJoinEntryIds);
		String msgFormat = ResManager.loadKDString("成本对象“%s”，未进行入库成本更新，进行零成本入库。", "ActCalcAction_259",
				"macc-aca-algox")/* @notranslate */;
		Map<Long, List<Map<String, Object>>> listMap = Maps.newHashMapWithExpectedSize(16);
		Map<Long, Set<String>> errorInfos = Maps.newHashMapWithExpectedSize(10);
		try (DataSet dealDs = factedDs) {
			for (Row row : dealDs) {
				Long entryId = row.getLong("srcEntryId");
				Long costObjectId = row.getLong("costObjectId");
				Long costcenter = row.getLong("costcenter");
				String costOjbectName = row.getString("costObjectName");

				Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
				map.put("outsourcetype", "");
				map.put("costsubelement", args.getDefaultSubElementId());
				map.put("cost", BigDecimal.ZERO);

				List<Map<String, Object>> list = Lists.newArrayList();
				list.add(map);
				// Each entry gets one cost list with a single zero-cost line under the default
				// sub-element. A repeated entry id keeps the last row's list.
				listMap.put(entryId, list);

				// Zero result row: slot 0 waits for the result id, a new entry id is generated,
				// and quantity is the completed quantity at zero amount under carry type A.
				addResultEntryIds.add(new Object[] { 0L, ID.genLongId(), row.getLong("srcBillId"), entryId, costObjectId,
						row.getString("productType"), args.getDefaultSubElementId(), row.getBigDecimal("proFinQty"),
						BigDecimal.ZERO, "A" });
				// Costing by element adds a second zero row with carry type B.
				if (args.isCalbyCostElement()) {
					addResultEntryIds.add(new Object[] { 0L, ID.genLongId(), row.getLong("srcBillId"), entryId,
							costObjectId, row.getString("productType"), args.getDefaultSubElementId(),
							row.getBigDecimal("proFinQty"), BigDecimal.ZERO, "B" });
				}

				// Messages are grouped per cost center, and duplicates of the same cost object
				// message collapse.
				Set<String> errorInfo = errorInfos.computeIfAbsent(costcenter, t -> Sets.newHashSetWithExpectedSize(5));
				errorInfo.add(String.format(msgFormat, costOjbectName));
			}
		}
		// One parameter per completion entry: cost account, entry id and its cost list.
		for (Map.Entry<Long, List<Map<String, Object>>> mapEntry : listMap.entrySet()) {
			Long srcEntryId = mapEntry.getKey();
			List<Map<String, Object>> list = mapEntry.getValue();

			Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
			map.put("costaccount", args.getCostAccountId());
			map.put("bizbillentryid", srcEntryId);
			map.put("costinfo", list);
			calcParamList.add(map);
		}

		for (Map.Entry<Long, Set<String>> entry : errorInfos.entrySet()) {
			// Each center's messages are inserted with check type 1.
			ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), entry.getKey(),
					new ArrayList<>(entry.getValue()), "1");
		}
	}

	/**
	 * 设置默认成本要素ID
	 */
	public static void setDefaultElementId(ActCostCalcArgs args) {
		// Only an empty value is replaced, with the default sub-element looked up by org and code
		// "001".
		if (CadEmptyUtils.isEmpty(args.getDefaultSubElementId())) {
			args.setDefaultSubElementId(SubElementHelper.getDefSubElementId(args.getOrgId(), "001"));
		}
	}

	/*
	 * 负单价,零成本校验，直接流程终止
	 */
	protected boolean negUnitPriceDeal(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			DataSet calcInDataSet, DebugInfoMsgHandler msgHander) {

		// Zero-cost entries outside grade categories only produce warnings and do not stop
		// processing.
		DataSet calcZeroCostDataSet = calcInDataSet.filter("cost=0 and groupcategoryid=0");
		calcInDataSet = calcInDataSet.filter("unitPrice<0");
		Map<Long, Set<String>> errorInfoMap = buildCalcFactTip(args, datainputFactory, calcInDataSet,
				ResManager.loadKDString("入库成本为负单价，请检查成本数据。", "ActCalcAction_133", "macc-aca-algox")/* @notranslate */);
		// Zero-cost warnings are inserted with type 1.
		if (!calcZeroCostDataSet.isEmpty()) {
			Map<Long, Set<String>> tipInfoMap = buildCalcFactTip(args, datainputFactory, calcZeroCostDataSet,
					ResManager.loadKDString("入库成本为零成本，请检查成本数据。", "ActCalcAction_134", "macc-aca-algox")/* @notranslate */);
			if (!CadEmptyUtils.isEmpty(tipInfoMap)) {
				for(Entry<Long, Set<String>> entry : tipInfoMap.entrySet()) {
					ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), entry.getKey(), new ArrayList<>(entry.getValue()), "1");
				}
			}
		}

		// Negative unit prices are inserted without a type and return true, which stops
		// calcAfterDeal before any inventory update.
		if (!CadEmptyUtils.isEmpty(errorInfoMap)) {
			for (Entry<Long, Set<String>> entry : errorInfoMap.entrySet()) {
				ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), entry.getKey(), new ArrayList<>(entry.getValue()));
			}
			return true;
		}
		return false;
	}

	private Map<Long, Set<String>> buildCalcFactTip(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
			DataSet ds, String tip) {
		Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(16);
		Set<Long> srcEntryIds = Sets.newHashSetWithExpectedSize(16);
		Map<Long, Set<Long>> costobjectEntryIdMap = Maps.newHashMapWithExpectedSize(16);
		Map<Long, Long> costobjectCenterMap = Maps.newHashMapWithExpectedSize(10);

		// Collects the cost objects, entry ids, entries per cost object and each cost object's
		// center from the flagged rows.
		for (Row row : ds) {
			Long costObjectId = row.getLong("costObjectId");
			Long costCenterId = row.getLong("costCenterId");
			costobjectIds.add(costObjectId);
			srcEntryIds.add(row.getLong("srcEntryId"));
			costobjectEntryIdMap.computeIfAbsent(costObjectId, t -> new HashSet<>(16)).add(row.getLong("srcEntryId"));
			// When a cost object spans several centers, the last row read sets its center.
			costobjectCenterMap.put(costObjectId, costCenterId);
		}
		Map<Long, String> costobjectNumberMap = datainputFactory.buildCostObjectNameMap(costobjectIds);
		Map<Long, String> entryNumberMap = datainputFactory.buildFactEntryNumberMap(args, srcEntryIds);
		Map<Long, Set<String>> errorInfoMap = Maps.newHashMapWithExpectedSize(10);

		for (Entry<Long, Set<Long>> entry : costobjectEntryIdMap.entrySet()) {
			Set<Long> entryIdSet = entry.getValue();
			StringBuilder factSb = new StringBuilder();
			for (Long srcEntryId : entryIdSet) {
				// Each entry number is wrapped in brackets; the trailing comma is dropped below.
				// Entries 5 and 6 give "【F005】,【F006】".
				factSb.append("【").append(entryNumberMap.get(srcEntryId)).append("】").append(",");
			}
			Long costcenterId = costobjectCenterMap.get(entry.getKey());
			// A cost object without a center is reported under center 0.
			if (costcenterId == null) {
				costcenterId = 0L;
			}
			Set<String> errorInfos = errorInfoMap.computeIfAbsent(costcenterId, t -> Sets.newHashSetWithExpectedSize(10));
			errorInfos.add(tip
					+ String.format(ResManager.loadKDString("成本核算对象：%1$s，完工入库归集单号：%2$s；", "ActCalcAction_211", "macc-aca-algox")/* @notranslate */,
							costobjectNumberMap.get(entry.getKey()),
							factSb.length() == 0 ? "" : factSb.toString().substring(0, factSb.length() - 1)));
		}
		return errorInfoMap;
	}



	protected void actCalcNotDetailDeal(ActCostCalcArgs args, ActCostCalcArgsVo calcArgsVo,
			ActCostCalcDataInputFactory datainputFactory, int i, Set<Long> matIdSet,
			Set<Long> calcCostObjectSet, DataSet costObjectResultDataSet, DebugInfoMsgHandler msgHander) {
		//计算计划、完工入库数据集
		Set<Long> hasDetailCostObjectId = Sets.newHashSetWithExpectedSize(16);
		// Cost objects with detail rows are removed from the batch; the rest have no calculation
		// detail.
		for (Row row : costObjectResultDataSet) {
			hasDetailCostObjectId.add(row.getLong("costObjectId"));
		}
		Set<Long> calcNoDetailCostObjectIds = Sets.newHashSetWithExpectedSize(128);
		calcNoDetailCostObjectIds.addAll(calcCostObjectSet);
		calcNoDetailCostObjectIds.removeAll(hasDetailCostObjectId);
		// When every cost object had detail, nothing more is done.
		if (calcNoDetailCostObjectIds.isEmpty()) {
			return;
		}
		// 获取计算结果单中按 主-联-副 排列好的数据
		DataSet mainJoinSideCostobjectDs = datainputFactory
			.getMainJoinSideCostobjDsFromMainId(args, calcNoDetailCostObjectIds,
				new String[] { "C", "A", "B" });
		Set<Long> calcMainJoinSideCostObjectSet = datainputFactory.getLongIdSetFromDs(mainJoinSideCostobjectDs,"costObjectId",true);
		// 完工入库
		LogUtils.logInfo(this.logUniqueKey, logger,
				String.format(
						ResManager.loadKDString("index%s【完工入库归集单】-无计算明细-开始",
								"ActCalcAction_212",
								"macc-aca-algox",
								new Object[0]),
						i));
		long start = System.currentTimeMillis();
		// The completion data is read without second-development fields.
		DataSet factnedDataSet = datainputFactory.buildFactnedoutputDataSet(args, calcMainJoinSideCostObjectSet, null);
		LogUtils.logInfo(this.logUniqueKey, logger,
				String.format(
						ResManager.loadKDString("index%1$s【完工入库归集单】-无计算明细-结束%2$s",
								"ActCalcAction_213",
								"macc-aca-algox",
								new Object[0]),
						i, System.currentTimeMillis() - start));
		DataSet factnedCopyDataSet = factnedDataSet.copy()
				.groupBy(new String[] {"costObjectId"})
				.sum("proFinQty")
				.finish();
		// Any completion quantity here means output without cost input, which gives a warning per
		// center for each affected cost object.
		if (!factnedCopyDataSet.isEmpty()) {
			Set<Long> errCostObjectIds = Sets.newHashSetWithExpectedSize(16);
			for (Row row : factnedCopyDataSet) {
				errCostObjectIds.add(row.getLong("costObjectId"));
			}
			// 【完工入库归集没有计算明细的，有完工无费用投入，就提示】
			Map<Long, Set<String>> costcenterCostobjectMap = datainputFactory.buildCostObjectNumberSet(errCostObjectIds);

			if (!costcenterCostobjectMap.isEmpty()) {
				for (Map.Entry<Long, Set<String>> entry : costcenterCostobjectMap.entrySet()) {
					List<String> errorInfos = new ArrayList<>(10);
					for (String costobjectNum : entry.getValue()) {
						String errorMsg = String.format(
								ResManager.loadKDString("成本核算对象：%s，有计划，有完工，无费用投入。",
										"ActCalcAction_260",
										"macc-aca-algox",
										new Object[0]),
								costobjectNum);
						errorInfos.add(errorMsg);
					}
					ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), entry.getKey(), errorInfos, "1");
				}
			}
		}
		// 计划
		LogUtils.logInfo(this.logUniqueKey, logger,
				String.format(
						ResManager.loadKDString("index%s【计划产量归集单】-无计算明细-开始",
								"ActCalcAction_214",
								"macc-aca-algox",
								new Object[0]),
						i));
		start = System.currentTimeMillis();
		DataSet plannedDataSet = datainputFactory.buildPlannedoutputDataSet(args, calcMainJoinSideCostObjectSet);
		LogUtils.logInfo(this.logUniqueKey, logger,
				String.format(
						ResManager.loadKDString("index%1$s【计划产量归集单】-无计算明细-结束%2$s",
								"ActCalcAction_215",
								"macc-aca-algox",
								new Object[0]),
						i, System.currentTimeMillis() - start));
		// 上期结果单-最终结果项
		Set<Long> crossPeriodResultCbIds = new HashSet<>(10);
		Set<Long> nestCalcResultIds = datainputFactory.buildNestCalcResultIds(args, calcNoDetailCostObjectIds,
				crossPeriodResultCbIds);
		LogUtils.logInfo(this.logUniqueKey, logger,
				String.format(
						ResManager.loadKDString("index%s【上期计算结果单-最终结果项】-无计算明细-开始",
								"ActCalcAction_216",
								"macc-aca-algox",
								new Object[0]),
						i));
		start = System.currentTimeMillis();
		// 获取上期最终结果项
		DataSet preFinalDataSet = datainputFactory.buildFinalPreCalcResultDataSet(args, calcNoDetailCostObjectIds,
				nestCalcResultIds);
		LogUtils.logInfo(this.logUniqueKey, logger,
				String.format(
						ResManager.loadKDString("index%1$s【上期计算结果单-最终结果项】-无计算明细-结束%2$s",
								"ActCalcAction_217",
								"macc-aca-algox",
								new Object[0]),
						i, System.currentTimeMillis() - start));
		// Only the quantity and amount columns are kept for the join below.
		preFinalDataSet = preFinalDataSet.select(
				"costobjectId,pdStartQty,pdStartAmt,pdSumQty,pdSumAmt,sumComQty,sumComAmt,yearSumInputQty,yearSumInputAmt,yearSumFinishQty,yearSumFinishAmt");
		// 整理调整量数据集
		DataSet adjDataSet = datainputFactory.buildAdjustDataSet(args, calcNoDetailCostObjectIds);
		// 在产品账面金额调整
		DataSet wipCostCheckAdjDs = datainputFactory.buildWipCostCheckDataDs(args, calcMainJoinSideCostObjectSet);
		//结账状态
		DataSet closeStatusDs = datainputFactory.buildCloseStatus(args, calcNoDetailCostObjectIds);
		// 将各数据合并到主联副成本对象数据集
		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs
				.leftJoin(plannedDataSet)
				.on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[] {"proPlanQty"})
				.finish();

		// Completion quantities are summed per cost object only, not per center, so each member
		// gets one joined row.
		DataSet factnedCostobjectDs = factnedDataSet.groupBy(new String[] {"costObjectId"}).sum("proFinQty")
				.finish();
		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(factnedCostobjectDs)
				.on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[] {"proFinQty"})
				.finish();

		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(preFinalDataSet)
				.on("costObjectId", "costobjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[] {"pdStartQty", "pdStartAmt", "pdSumQty", "pdSumAmt", "sumComQty", "sumComAmt",
								"yearSumInputQty", "yearSumInputAmt", "yearSumFinishQty",
								"yearSumFinishAmt"})
				.finish();

		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(adjDataSet)
				.on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[] {"startadjqty", "endadjqty"})
				.finish();

		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(wipCostCheckAdjDs)
				.on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[] {"pdEndCheckQty", "finAdjustQty"})
				.finish();
		mainJoinSideCostobjectDs = mainJoinSideCostobjectDs.leftJoin(closeStatusDs)
				.on("costObjectId", "costObjectId")
				.select(mainJoinSideCostobjectDs.getRowMeta().getFieldNames(),
						new String[] {"closestatus"})
				.finish();

		// 保存结果单
		JobSession session = AlgoX.createSession("ActCalcAction-NoDetailResultSave");

		DataSetX mainJoinSideCostobjectDsX = session.fromInput(new DataSetInput(mainJoinSideCostobjectDs));
		// The range filter runs first, then result records are saved per main cost object.
		mainJoinSideCostobjectDsX = mainJoinSideCostobjectDsX.filter(new ActCalcNoDetailFilterRangeFunction());
		mainJoinSideCostobjectDsX = mainJoinSideCostobjectDsX.groupBy(new String[] {
						"mainCostObjectId"
				})
				.reduceGroup(new ActNoDetailResultSaveFunction(calcArgsVo));

		// The output is discarded; the save happens as a side effect of the commit below.
		mainJoinSideCostobjectDsX.output(new IgnoreOutput());
		try {
			LogUtils.logInfo(this.logUniqueKey, logger,
					String.format(
							ResManager.loadKDString("index%s【期末成本计算-无计算明细生成计算结果单-algox】开始",
									"ActCalcAction_218",
									"macc-aca-algox",
									new Object[0]),
							i));
			start = System.currentTimeMillis();
			session.commit(10, TimeUnit.HOURS);
			LogUtils.logInfo(this.logUniqueKey, logger,
					String.format(
							ResManager.loadKDString("index%1$s【期末成本计算-无计算明细生成计算结果单-algox】结束，耗时：%2$s",
									"ActCalcAction_219",
									"macc-aca-algox",
									new Object[0]),
							i, System.currentTimeMillis() - start));
		} catch (Exception e) {
			// Commit failures pass to the caller unchanged.
			throw e;
		}

	}

	/**
	 * 【完工入库核算算法有按产品等级区分】
	 */
	private DataSetX gradeProductProcess(ActCostCalcArgs args, ActCostCalcArgsVo calcArgsVo,
			ActCostCalcDataInputFactory dataInputFactory,
			Set<Long> gradeGroupIds, DataSetX calcDataSetX,
			DataSet factnedDataSet, DebugInfoMsgHandler msgHander, Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap) {

		Map<Long, String> matGroFieMap = new HashMap<>(10);
		Map<String, String> srcFieldMap = new HashMap<>(5);
		Map<String, BigDecimal> matCateMap = new HashMap<>(16);
		// Fills the material group field map, the category map and the source field map from the
		// grade groups.
		dataInputFactory.buildGradeProductByGroupIds(gradeGroupIds, matGroFieMap, matCateMap, srcFieldMap);
		DataSet scrapListDs = factnedDataSet
				.groupBy(new String[]{"costObjectId"})
				.reduceGroup(
						new ScrapFactFindFunction(factnedDataSet.getRowMeta(), matGroFieMap, srcFieldMap,
								matCateMap));
		Set<Long> scrapSet = new HashSet<>(10);
		// Cost objects that ScrapFactFindFunction returns are flagged as scrap on every result
		// entry with that id.
		if (!scrapListDs.isEmpty()) {
			for (Row row : scrapListDs) {
				scrapSet.add(row.getLong("costObjectId"));
			}
			logger.info("只有废品成本成本对象id:{}", scrapSet);
			for (Map<Long, AcaResultFinalResultVO> entryVal : calcCostobjectFinalResultMap.values()) {
				entryVal.forEach((k, v) -> {
					if (scrapSet.contains(k)) {
						v.setScrap(true);
					}
				});
			}

		}
		// 产品分等级加工,mainCostObjectId, costObjectId, matId, elementId, subElementId, outsourcetype, carrytype
		calcDataSetX = calcDataSetX
				.groupBy(new String[]{"mainCostObjectId", "costObjectId", "matId", "elementId", "subElementId",
						"outsourcetype", "carrytype"})
				.reduceGroup(
						new ActCalcGradeFunction(calcArgsVo, matGroFieMap, matCateMap, srcFieldMap));
		// Grade processing regroups the cost lines by main cost object, cost object, material,
		// element, sub-element, outsource type and carry type.
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			calcDataSetX = AcaDataSetXLogUtil.logDataSetX(calcDataSetX, args.getDebugColName(), args.getDebugColVal(),
					args.getGetLogUniqueKey() + ":gradeProductProcess-two：", msgHander);
		}
		return calcDataSetX;
	}

	/**
	 * 【转出小类成本计算】
	 */
	private DataSetX conversionSubDetailProcess(ActCostCalcArgs args,
			ActCostCalcDataInputFactory datainputFactory,
			JobSession session, DataSetX calcDataSetX,
			DataSetX calcDetailDataSetX, DebugInfoMsgHandler msgHander) {
		// 子联产品计算-转出小类成本计算（A表示联产品）
		DataSetX calcDataSetCopyX = calcDataSetX.filter("carrytype='A'");
		// 获取联产品as副的物料数据
		DataSetX convSubDetailDataSetX = calcDataSetCopyX.leftJoin(calcDetailDataSetX)
				.on("mainCostObjectId", "mainCostObjectId")
				.on("costObjectId", "costObjectId")
				.on("elementId", "elementId")
				.on("subElementId", "subElementId")
				.on("outsourcetype", "outsourcetype")
				.select(new String[] { "srcBillId", "srcEntryId", "costCenterId", "mainCostObjectId", "costObjectId",
						"productType", "elementId", "subElementId", "outsourcetype", "proFinQty", "cost", "groupfield",
						"groupcategoryid", },
						new String[] { "subMatId", "subMatVerId", "subMatAuxId",
								"subMatUnitPrecision", "finQty", "finAmt" });

		// Conversion works only on carry type A lines, joined with the detail to gain sub-material
		// quantities and amounts.
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			convSubDetailDataSetX = AcaDataSetXLogUtil.logDataSetX(convSubDetailDataSetX, args.getDebugColName(),
					args.getDebugColVal(), args.getGetLogUniqueKey() + ":conversionSubDetailProcess-two：", msgHander);
		}
		// 【子参与方式为转出小类时，按照是否折实转换计算】

		DataSet subElementTypeDs = datainputFactory.buildSubElementTypeDataSet();
		// The sub-element type is added by joining on the sub-element id.
		DataSetX subElementTypeDsX = session.fromInput(new DataSetInput(subElementTypeDs));
		convSubDetailDataSetX = convSubDetailDataSetX.leftJoin(subElementTypeDsX)
				.on("subElementId", "id")
				.select(convSubDetailDataSetX.getRowMeta().getFieldNames(), new String[] { "subElementType" });

		//物料、组织、成品数量
		//主表
		convSubDetailDataSetX = convSubDetailDataSetX.groupBy(
				new String[] { "costCenterId", "mainCostObjectId", "costObjectId", "elementId", "subElementId",
						"outsourcetype" }
		).reduceGroup(new ActCalcJoinSideDetailFunction(args.getAmtScale()));

		// Lines are then reduced per center, main cost object, cost object, element, sub-element
		// and outsource type, using the amount scale.
		if (StringUtils.isNotEmpty(args.getDebugColVal())) {
			convSubDetailDataSetX = AcaDataSetXLogUtil.logDataSetX(convSubDetailDataSetX, args.getDebugColName(),
					args.getDebugColVal(), args.getGetLogUniqueKey() + ":conversionSubDetailProcess-three：", msgHander);
		}
		return convSubDetailDataSetX;
	}

	/**
	 * 【调用存货核算入库核算接口】
	 */
	protected void calculatCostRecordCostUpdateService(List<Map<String, Object>> calcParamList, int index) {
		try {
			// An empty list makes no service call.
			if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(calcParamList)) {
				LogUtils.logInfo(this.getContext().getInputArgs().getGetLogUniqueKey(), logger,
						String.format(ResManager.loadKDString("index%s【调用存货核算入库核算updateCostByCostSubElement】开始",
										"ActCalcAction_220",
										"macc-aca-algox", new Object[0]),
								index));

				long start = System.currentTimeMillis();
				// 是否反写结存
				Map<String, Object> commonMap = new HashMap<>();
				// Tells the inventory service whether to write back balances, taken from the
				// context's level setting.
				commonMap.put("isupdatebal",getContext().isLevelUpdateBal());
				@SuppressWarnings("unchecked")
				Map<String, Object> result = (HashMap<String, Object>) DispatchServiceHelper.invokeBizService("fi", "cal",
						"CostRecordCostUpdateService", "updateCostByCostSubElement",
						new Object[] { calcParamList, commonMap });
				// A non-empty result map is treated as failure. Its text goes into the exception,
				// which ends the current layer.
				if (result != null && result.size() > 0) {
					logger.error(this.getContext().getInputArgs().getGetLogUniqueKey() + ",index" + index
									+ "【调用存货核算入库核算updateCostByCostSubElement】返回失败结果。",
							new KDBizException(result.toString()));
					throw new KDBizException(String.format(
							ResManager.loadKDString("【调用存货核算入库核算updateCostByCostSubElement】返回失败结果：%s",
									"ActCalcAction_221",
									"macc-aca-algox", new Object[0]),
							result.toString()));
				}
				LogUtils.logInfo(this.getContext().getInputArgs().getGetLogUniqueKey(), logger,
						String.format(
								ResManager.loadKDString("index%1$s【调用存货核算入库核算updateCostByCostSubElement】结束，耗时：%2$s",
										"ActCalcAction_222",
										"macc-aca-algox", new Object[0]),
								index, System.currentTimeMillis() - start));
			}
		} catch (Exception e) {
			// Logs with the index and rethrows, so callers see the original failure.
			logger.error(this.getContext().getInputArgs().getGetLogUniqueKey() + ",index" + index
					+ "【调用存货核算入库核算updateCostByCostSubElement】失败。", e);
			throw e;
		}
	}

    /**
     * 更新返工物料价格.
     */
    private void updateCostFromCostPriceService(ActCostCalcArgs args, Set<Long> matIdSet, int index) {
        LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                String.format(ResManager.loadKDString("index%s【返工物料更新价格updateCostFromCostPrice】开始",
                        "ActCalcAction_223", "macc-aca-algox"), index));
        long start = System.currentTimeMillis();
        // Materials are keyed by the run's cost account.
        Map<Long, Set<Long>> bizParam = new HashMap<>();
        bizParam.put(args.getCostAccountId(), matIdSet);
        Map<String, Object> commonParam = new HashMap<>();
        // Fixed price object and entity settings sent to the cost price service with the balance
        // write-back flag.
        commonParam.put("priceobject", "K");
        commonParam.put("entityobject", "cal_out_calculate");
        commonParam.put("isupdatebal", getContext().isLevelUpdateBal());

        Map<Object, Object> result = (Map) DispatchServiceHelper.invokeBizService("fi", "cal",
                "CostPrice4CostRecordService", "updateCostFromCostPrice", new Object[] {bizParam, commonParam});
        LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                String.format(ResManager.loadKDString("index %1$s【返工物料更新价格updateCostFromCostPrice】结束，耗时：%2$s",
                        "ActCalcAction_224", "macc-aca-algox"), index, System.currentTimeMillis() - start));
        LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                String.format(ResManager.loadKDString("index %1$s【返工物料更新价格updateCostFromCostPrice】结束，返回值：%2$s",
                        "ActCalcAction_225", "macc-aca-algox"), index, result));
        // A success value of "0" is recorded as a check message and logged, but does not throw.
        if (result != null && result.get("success") != null && "0".equals(result.get("success").toString())) {
            String tipMsg = ResManager.loadKDString("返工物料更新价格失败：%s", "ActCalcAction_77", "macc-aca-algox");
            tipMsg = String.format(tipMsg, result.get("msg"));
            // The configured warn level for this check decides the status: "1" gives status 1,
            // anything else status 2.
            String warnLevel = (String) getContext().getCalcCheckWarnLevelMap().get("CALC-TERMINALCALC-B-01");
            String checkStatus = "2";
            if (warnLevel != null && "1".equals(warnLevel)) {
                checkStatus = "1";
            }
            ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), 0L, tipMsg, checkStatus);
            LogUtils.logError(getContext().getInputArgs().getGetLogUniqueKey(), logger, tipMsg);
        }
    }

    /**
     * 调用存货核算出库核算服务.
     */
    private void calculatOutService(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
                                    Set<Long> matIdSet, int index, String matConditionType, boolean isConcurrencyMode) {
        try {
            LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                    String.format(ResManager.loadKDString("index%s【调用存货核算出库核算calculateOut】开始",
                            "ActCalcAction_226", "macc-aca-algox"), index));
            long start = System.currentTimeMillis();

            // Outbound parameters are built per material before the call.
            List<Map<String, Object>> bizParamList = datainputFactory.buildCalcOutCostParam(args, matIdSet);
            Map<Object, Object> result = null;
            // The call runs with transactions not supported, outside any transaction active on the
            // calling thread.
            try (TXHandle h = TX.notSupported()) {
                result = (Map) DispatchServiceHelper.invokeBizService("fi", "calx", "CalculateOutService",
                        "calculateOutForResult", new Object[] {
                                datainputFactory.buildCalcOutCostCommonParam(matConditionType, isConcurrencyMode, getContext().isLevelUpdateBal()),
                                bizParamList});
            }
            LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                    String.format(ResManager.loadKDString("index %1$s【调用存货核算出库核算calculateOutForResult】结束，耗时：%2$s",
                            "ActCalcAction_227", "macc-aca-algox"), index, System.currentTimeMillis() - start));
            LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                    String.format(ResManager.loadKDString("index %1$s【调用存货核算出库核算calculateOutForResult】结束，返回值：%2$s",
                            "ActCalcAction_228", "macc-aca-algox"), index, String.valueOf(result)));

            // Any failed material raises ActCalcCallCalOutException with the fail map and the
            // service's start and end times. It is logged and rethrown below.
            if (result != null && result.get("failMatInfos") != null) {
                Map<Long, Map<String, String>> failMatInfosMap =
                        (Map<Long, Map<String, String>>) result.get("failMatInfos");
                if (failMatInfosMap.size() > 0) {
                    Date startTime = (Date) result.get("startTime");
                    Date endTime = (Date) result.get("endTime");
                    throw new ActCalcCallCalOutException("", failMatInfosMap, startTime, endTime);
                }
            }
        } catch (Exception e) {
            logger.error(getContext().getInputArgs().getGetLogUniqueKey() + ",index" + index + "【调用存货核算出库核算calculateOut】失败。", e);
            throw e;
        }

        // Only condition A runs automatic material allocation after outbound costing; B, used by
        // allInvMatCalout, does not.
        if ("A".equals(matConditionType)) {
            LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                    String.format(ResManager.loadKDString("index%s【自动材料分配】开始",
                            "ActCalcAction_229", "macc-aca-algox"), index));
            long start = System.currentTimeMillis();

            ActCalcHelper.autoMatAllocNew(args, matIdSet, null);
            LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger,
                    String.format(ResManager.loadKDString("index%1$s【自动材料分配】结束，耗时：%2$s",
                            "ActCalcAction_230", "macc-aca-algox"), index, System.currentTimeMillis() - start));
        }
    }

    /**
     * 成本对象分批大小，最小为 100.
     */
    private int getCostObjectBatSize() {
        // Reads the same key as DBPARAM_ACA_CALC_COSTOBJSIZE with default 10,000. A configured 50
        // is raised to 100.
        int batchSize = CadBgParamUtils.getCadParamForInt("aca_calccostobjsize", 10000);
        if (batchSize < 100) {
            batchSize = 100;
        }
        return batchSize;
    }

    /**
     * 由当前计算参数复制生成参数 VO，并补充上下文信息.
     */
    protected ActCostCalcArgsVo getActCostCalcArgsVo(DebugInfoMsgHandler msgHander) {
        ActCostCalcArgsVo vo = new ActCostCalcArgsVo();
        try {
            // Copies every matching property from args into the VO. A copy failure is logged and
            // replaced by a KDBizException.
            BeanUtils.copyProperties(vo, args);
        } catch (Exception ex) {
            logger.error("copy protertity error", ex);
            throw new KDBizException("copy protertity error");
        }
        // Adds what args lacks: the carry flag, the current org and cost account, the debug
        // handler and the max process size.
        vo.setCarryNotInAmtCalc(getContext().isCarryNotInAmtCalc());
        vo.setCurrCropOrgId(getContext().getCurrCropOrgId());
        vo.setCurrCropCostActId(getContext().getCurrCropCostAccId());
        vo.setMsgHander(msgHander);
        vo.setMaxProcessSize(processMaxSize);
        return vo;
    }

    /**
     * 删除本轮迭代中活动物料对应成本对象的计算结果.
     */
    private void deleteIterationCalcResult(Set<Long> activeMatIds, int round) {
        // Nothing is deleted for an empty set or a missing map.
        if (activeMatIds == null || activeMatIds.isEmpty()) {
            return;
        }
        Map<Long, Set<Long>> matCostobjectMap = args.getMatCostobjectListMap();
        if (matCostobjectMap == null || matCostobjectMap.isEmpty()) {
            return;
        }
        Set<Long> activeCostObjects = new HashSet<>(64);
        // Materials without mapped cost objects add nothing.
        for (Long matId : activeMatIds) {
            Set<Long> cosSet = matCostobjectMap.get(matId);
            if (cosSet != null) {
                activeCostObjects.addAll(cosSet);
            }
        }
        if (activeCostObjects.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("costobject", "in", activeCostObjects);
        long start = System.currentTimeMillis();
        // Deletes every result record of these cost objects for this org, cost account and period.
        // snapshotUnitCosts afterwards sees only results written in this round.
        int deletedCount = DeleteServiceHelper.delete("aca_calcresult", filter.toArray());
        logger.info("[Iter] round={} clean aca_calcresult, costObjectCount={}, deletedCount={}, elapsedMs={}",
                round, activeCostObjects.size(), deletedCount, System.currentTimeMillis() - start);
    }

    /**
     * 执行子层计算：返工物料更新价格与材料分配、分组批量计算、产品物料出库核算.
     *
     * @param i                       子层 level 号
     * @param round                   迭代轮次
     * @param sccIdx                  SCC 序号
     * @param subLayerTag             子层标签(仅用于日志)
     * @param priceMats               价格型物料集
     * @param productMats             产品物料集
     * @param productCostObjects      产品成本对象集
     * @return 执行成功或跳过时返回 true，出现异常时返回 false
     */
    private boolean runSubLayerBatchCalc(int i, int round, int sccIdx, String subLayerTag,
                                        Set<Long> priceMats,
                                        Set<Long> productMats, Set<Long> productCostObjects,
                                        Map<String, String> proallocstdMap,
                                        Map<String, BigDecimal> costcenterStdValMap,
                                        int taskSeq, String inventoryMode,
                                        Set<String> secFields, int costobjBatsize,
                                        Set<Long> hasUpdateReworkSubMats, Boolean isReworkAlloc) {
        long startTime = System.currentTimeMillis();
        logger.info("[SubLayer] SCC[{}] round={} {} start, priceMats={}, productMats={}, productCO={}",
                sccIdx, round, subLayerTag,
                priceMats == null ? 0 : priceMats.size(),
                productMats == null ? 0 : productMats.size(),
                productCostObjects == null ? 0 : productCostObjects.size());
        // No product materials means nothing to calculate, which counts as success.
        if (productMats == null || productMats.isEmpty()) {
            logger.info("[SubLayer] SCC[{}] round={} {} skip (productMats empty)", sccIdx, round, subLayerTag);
            return true;
        }
        try {
            // 返工物料更新价格
            if (priceMats != null && !priceMats.isEmpty()) {
                // Price materials are taken out of the updated set during the run and put back
                // only when the whole run succeeds.
                hasUpdateReworkSubMats.removeAll(priceMats);
                updateCostFromCostPriceService(args, priceMats, i);
                // The allocation uses the caller's rework flag: false for sub-layer 1, true for
                // sub-layer 2.
                ActCalcHelper.autoMatAllocNew(args, priceMats, isReworkAlloc);
            }

            // Products are calculated after the price update, so they consume the refreshed
            // prices.
            actLevelGroupBatchCalc(i, productMats, productCostObjects, proallocstdMap, costcenterStdValMap,
                    taskSeq, inventoryMode, secFields, costobjBatsize);

            logger.info("[CalcOut] path=runSubLayerBatchCalc-{}, sccIdx={}, round={}, layer={}, matConditionType=A, productMats.size={}, productMats(top20)={}",
                    subLayerTag, sccIdx, round, i, productMats.size(), formatIdSetForLog(productMats, 20));
            // Outbound costing with condition A, which also re-runs allocation for the products,
            // so the next SCC or sub-layer reads their new costs.
            calculatOutService(args, datainputFactory, productMats, i, "A", datainputFactory.getCalcConcurrencyMode());

            // 执行成功后将返工物料重新标记为已更新
            if (priceMats != null && !priceMats.isEmpty()) {
                hasUpdateReworkSubMats.addAll(priceMats);
            }
            logger.info("[SubLayer] SCC[{}] round={} {} done (incl. productMats out-bound), elapsedMs={}",
                    sccIdx, round, subLayerTag, System.currentTimeMillis() - startTime);
            return true;
        } catch (Exception e) {
            // Any exception is logged and reported as false. doIterativeCalc then aborts the
            // round.
            logger.error("[SubLayer] SCC[{}] round={} {} exception, elapsedMs={}", sccIdx, round, subLayerTag,
                    System.currentTimeMillis() - startTime, e);
            return false;
        }
    }

    /**
     * 日志输出用：最多列出 limit 个 id，超出部分只输出总数.
     */
    private String formatIdSetForLog(Set<Long> ids, int limit) {
        if (ids == null || ids.isEmpty()) {
            return "[]";
        }
        int size = ids.size();
        StringBuilder sb = new StringBuilder("[");
        int idx = 0;
        for (Long id : ids) {
            // Example with limit 2 and ids 1, 2, 3: the output is "[1,2...total 3]".
            if (idx >= limit) {
                sb.append("...total ").append(size);
                break;
            }
            if (idx > 0) {
                sb.append(",");
            }
            sb.append(id);
            idx++;
        }
        sb.append("]");
        return sb.toString();
    }

    private Set<Long> intersection(Set<Long> a, Set<Long> b) {
        // Any null or empty input yields an empty set.
        if (a == null || a.isEmpty() || b == null || b.isEmpty()) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        // A sorted set gives a stable order for logs and batches.
        Set<Long> result = new TreeSet<>();
        for (Long id : a) {
            if (b.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * 只保留属于给定物料的成本对象；无物料-成本对象映射时返回全部成本对象.
     */
    private Set<Long> filterCostObjectsByMats(Set<Long> subLayerCostObjects, Set<Long> subLayerMatsInLayer) {
        if (subLayerCostObjects == null || subLayerCostObjects.isEmpty()
                || subLayerMatsInLayer == null || subLayerMatsInLayer.isEmpty()) {
            return Sets.newHashSetWithExpectedSize(0);
        }
        Map<Long, Set<Long>> matCostobjectMap = args.getMatCostobjectListMap();
        // Without a material map every given cost object is kept.
        if (matCostobjectMap == null || matCostobjectMap.isEmpty()) {
            return new TreeSet<>(subLayerCostObjects);
        }
        Set<Long> result = new TreeSet<>();
        // Keeps cost objects that are both mapped to a given material and in the sub-layer set.
        // Materials 1 to {10, 11} and 2 to {12} with set {10, 12, 13} give {10, 12}.
        for (Long mat : subLayerMatsInLayer) {
            Set<Long> matCos = matCostobjectMap.get(mat);
            if (matCos == null) {
                continue;
            }
            for (Long cos : matCos) {
                if (subLayerCostObjects.contains(cos)) {
                    result.add(cos);
                }
            }
        }
        return result;
    }
}
