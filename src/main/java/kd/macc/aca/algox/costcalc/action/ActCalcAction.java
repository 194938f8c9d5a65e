package kd.macc.aca.algox.costcalc.action;

import java.util.Map;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.IterationConstants;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.cad.common.utils.CadBgParamUtils;

public abstract class ActCalcAction extends AbstractActCalcAction {

    protected static final Log logger = LogFactory.getLog(ActCalcAction.class);

    private static final String ALGOKEY_PRE = "ActCalc-";
    private static final int DEFAULT_BATCH_SIZE = 10000;
    private static final int BATCH_MIN_SIZE = 100;
    private static final int PROCESS_BATCH_SIZE = 200;
    // 分批分摊的参数，成本对象的批量大小
    private static final String DBPARAM_ACA_CALC_COSTOBJSIZE = "aca_calccostobjsize";
    private static final String DBPARAM_ACA_CALC_PCCOSTOBJSIZE = "aca_calpcccbsize";
    private static final String DBPARAM_ACA_CALC_PCSTRUSIZE = "aca_calpccstrusize";

    private static final String MATCONDITIONTYPE_A = "A";
    private static final String MATCONDITIONTYPE_B = "B";


    protected ActTaskRecorder taskRecorder;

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

    protected ActCostCalcDataInputFactory datainputFactory = null;
    private int processBatchSize;
    private int costobjBatsize;
    protected int processMaxSize = 500;
    protected String logUniqueKey;
    protected ActCostCalcArgs args;

    /**
     * These initial values match the fallbacks used in init.
     */
    private double convergenceRateThreshold = 0.0001;

    private double convergenceAbsThreshold = 0.01;

    protected Map<String, String> proJoinStdMap = null;


    private void init() {
        costobjBatsize = getCostObjectBatSize();
        // Defaults to 200 cost objects per batch when the parameter is not set.
        processBatchSize = CadBgParamUtils.getCadParamForInt(DBPARAM_ACA_CALC_PCCOSTOBJSIZE, PROCESS_BATCH_SIZE);

        // A factory that is already set is kept. A new one is created only when none exists.
        if (datainputFactory == null) {
            datainputFactory = new ActCostCalcDataInputFactory();
        }
        taskRecorder = this.getResultManager().getTaskRecorder();

        logUniqueKey = this.getContext().getInputArgs().getGetLogUniqueKey();

        args = this.getContext().getInputArgs();
        // The current field value, 500 unless changed, is passed as the default, so a missing
        // parameter leaves it unchanged.
        processMaxSize = CadBgParamUtils.getCadParamForInt(DBPARAM_ACA_CALC_PCSTRUSIZE, processMaxSize);
        // This must run after the null check above, because it needs the factory.
        proJoinStdMap = datainputFactory.buildJoinProallocstdMap(this.getContext().getInputArgs());


        // 解析循环收敛阈值，外部参数越界时回退到默认值并记录 warn 日志。
        double rateThreshold = IterationConstants.getConvergenceRateThreshold();
        // A rate threshold outside (0, 0.1] falls back to 0.0001, the field's initial value, so a
        // bad external setting only logs a warning and never stops the calculation.
        if (rateThreshold <= 0d || rateThreshold > 0.1d) {
            logger.warn("[Iter] convergence rate threshold {} out of range (0,0.1], fallback to default {}",
                    rateThreshold, 0.0001);
            rateThreshold = 0.0001;
        }
        this.convergenceRateThreshold = rateThreshold;

        // 绝对阈值，越界时同样回退到默认值
        double absThreshold = IterationConstants.getConvergenceAbsThreshold();
        // The absolute threshold accepts (0, 100]. Anything else, such as 0 or 150, is replaced by
        // 0.01.
        if (absThreshold <= 0d || absThreshold > 100d) {
            logger.warn("[Iter] convergence abs threshold {} out of range (0,100], fallback to default {}",
                    absThreshold, 0.01);
            absThreshold = 0.01;
        }
        this.convergenceAbsThreshold = absThreshold;
    }

}
