/*
 * Runs the data-check step of the cost calculation and turns its outcome into the decision whether
 * calculation may continue. It first works out an optional cost object range and saves a new
 * check-result report, then puts that report's id into the input args, where doCheck later reads
 * it. doCheck builds a check context from the input args and runs the selected check actions,
 * either one by one or on a thread pool depending on a parameter. It then copies the fail and
 * remind totals into this action's context. Those totals set the calc flag and, when the check way
 * is 1, the final status of the check task detail.
 */
package kd.macc.aca.algox.costcalc.action;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.macc.thread.MaccTaskType;
import kd.bos.ext.macc.thread.MaccThreadHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.common.TaskConfigConstant;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.check.AbstractCalcCheckAction;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckHelper;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

import net.sf.json.JSONObject;

/**
 * 数据检查action
 */
public class ActCheckAction extends AbstractActCalcAction {
    private static final Log logger = LogFactory.getLog(ActCheckAction.class);
    /**
     * Business type that every status-C cost object rule of the org must carry before the cached
     * cost object range is used as the check range.
     */
    private static final String BIZ_TYPE_RO = "RO";
    private ActTaskRecorder taskRecorder;
    /**
     * Parameter read as an int: a value of 1 runs the check actions on the thread pool, and any
     * other value, including the 0 passed as the fallback argument, runs them one after another.
     */
    private static final String CHECK_ACTION_CONCURRENCY_SWITCH = "checkActionSwitch";
    /**
     * 预警等级
     */
    private static final String CHECK_LEVEL_WARN = "1";
    /**
     * 未通过
     */
    private static final String CHECK_LEVEL_NO_PASS = "2";


    @Override
    protected void doExecute() {
        LogUtils.logInfo(getContext().getInputArgs().getCalcReportId(), logger,
                ResManager.loadKDString("数据检查：开始", "ActCheckAction_0", "macc-aca-algox", new Object[0]));
        taskRecorder = getResultManager().getTaskRecorder();
        // 检查集合实例
        List<Long> checkCostObjectRange = getCheckCostObjectRange();
        // The report must be saved and its id stored in the input args before doCheck, because
        // doCheck builds its check context from inputArgs.getCheckResultId().
        Long checkResultId = initCheckReuslt(checkCostObjectRange);
        getContext().getInputArgs().setCheckResultId(checkResultId);

        // The check detail gets status "2" before any check runs, and may be overwritten below
        // once the totals are known.
        taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_CHECK, "2");

        try {
            doCheck(checkResultId, checkCostObjectRange);
        } catch (Exception e1) {
            throw e1;
        }

        getContext().getInputArgs().setCheckResultId(checkResultId);

        // 参数传递，控制下一步是否计算
        if (getContext().getCheckNoPassCount().intValue() > 0) {
            getContext().getInputArgs().setCalc(false);
        } else {
            getContext().getInputArgs().setCalc(true);
        }

        if (getContext().getInputArgs().getCheckWay() == 1) {
            taskRecorder.upateTaskRecord(10, null);

            // Failures take precedence over reminders: for example, no-pass 1 and remind 3 gives
            // "3", no-pass 0 and remind 2 gives "7", and zero for both gives "4".
            String checkSattus = "4";
            if (getContext().getCheckNoPassCount().intValue() > 0) {
                checkSattus = "3";
            } else if (getContext().getCheckRemaindCount().intValue() > 0) {
                checkSattus = "7";
            }
            taskRecorder.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_CHECK, checkSattus);
        }
        taskRecorder.upateTaskRecordHander(getContext().getInputArgs().getCheckResultId(), getContext());
        LogUtils.logInfo(getContext().getInputArgs().getCalcReportId(), logger, String.format(
                ResManager.loadKDString("数据检查：结束。 checkResultId: %s", "ActCheckAction_1", "macc-aca-algox", new Object[0]), checkResultId));
    }

    /**
     * 获取检查范围：成本对象规则的业务类型全部为RO且参数collectCheckObj为"1"时，取缓存的成本对象，否则返回null
     */
    private List<Long> getCheckCostObjectRange() {
        // Both conditions must hold for a range to be returned, and the cached id collection is
        // copied into a new list. A null result leaves the "costobjects" check parameter null and
        // stores no range on the report.
        if (isCostObjectRuleAllRoType(getContext().getInputArgs().getOrgId())
                && "1".equals(CadBgParamUtils.getCadBgParamForString("collectCheckObj", "1"))) {
            return new ArrayList<>(getContext().getCacheCostObjectFilterIds());
        }

        return null;
    }

    /**
     * 根据核算组织判断已审核的成本对象规则的业务类型是否都是RO,是：返回true，否：返回false
     */
    private static boolean isCostObjectRuleAllRoType(long orgId) {
        // Only rules with status C for this org are read. The method returns false on the first
        // rule whose biztype is not "RO", including a null biztype. If there are no rules at all,
        // the loop is skipped and it returns true.
        QFilter orgQf = new QFilter("accountorg", "=", orgId);
        QFilter billStatusQf = new QFilter("status", "=", "C");
        DynamicObjectCollection costObjRule = QueryServiceHelper.query("cad_costobjectrule", "biztype",
                new QFilter[] {orgQf, billStatusQf});
        for (DynamicObject rule : costObjRule) {
            String bizType = rule.getString("biztype");
            if (!BIZ_TYPE_RO.equals(bizType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取检查规则
     */
    protected Long getCheckConfigId() {
        Long checkConfigId = getContext().getInputArgs().getCheckConfigId();
        // An explicit id in the input args wins unless it is null or 0.
        if (checkConfigId != null && Long.compare(0, checkConfigId) != 0) {
            return checkConfigId;
        }
        QFilter qfType = new QFilter("type", "=", "3");
        // Otherwise a type "3" check config is queried, and its id is stored back into the input
        // args so later calls return early. The method returns null when no such config exists.
        DynamicObject checkConfig = QueryServiceHelper.queryOne("sca_checkconfig",
                "id checkConfigId,taskconfig.id taskconfigId", new QFilter[] {qfType});
        if (checkConfig == null) {
            return null;
        }
        checkConfigId = checkConfig.getLong("checkConfigId");
        getContext().getInputArgs().setCheckConfigId(checkConfigId);
        return checkConfigId;
    }

    private void doCheck(Long checkResultId, List<Long> checkCostObjectRange) {
        ActCostCalcArgs inputArgs = getContext().getInputArgs();
        List<Long> checkItemList = getContext().getInputArgs().getCheckItemList();
        // Every input arg is serialized into the check parameter JSON, and the cost object range
        // is added under "costobjects", so check actions receive both in one object.
        String checkparamstr = ActCostCalcArgs.toJSONString(getContext().getInputArgs());
        JSONObject checkparam = JSONObject.fromObject(checkparamstr);
        checkparam.put("costobjects", checkCostObjectRange);

        // This task type is also the check type used to build the actions;
        // createPeriodEndCalcCheckActions replaces it with the "_gp" variant when ext markup is
        // on.
        String calType = "aca_terminalcalwizards";

        CalcCheckContext calcCheckContext = new CalcCheckContext();
        calcCheckContext.setCheckParamJs(checkparam);
        calcCheckContext.setCheckResultId(inputArgs.getCheckResultId());
        calcCheckContext.setTaskId(getContext().getInputArgs().getTaskRecordId());
        calcCheckContext.setTaskType(calType);
        calcCheckContext.setOrgId(inputArgs.getOrgId());
        calcCheckContext.setCostAccountId(inputArgs.getCostAccountId());
        calcCheckContext.setPeriodId(inputArgs.getPeriodId());
        calcCheckContext.setAppNum("aca");
        calcCheckContext.setPeriodStartDate(inputArgs.getStartDate());
        calcCheckContext.setPeriodEndDate(inputArgs.getEndDate());
        calcCheckContext.setGroupAccountType(inputArgs.getGroupAccountType());
        calcCheckContext.setExtMarkup(inputArgs.isExtMarkup());
        calcCheckContext.setGroupCalc(inputArgs.isGroupCalc());
        calcCheckContext.setGroupSubCostaccountMap(inputArgs.getGroupSubCostaccountMap());
        // 检查服务需要用到
        calcCheckContext.getParams().put("MatLvlList", getContext().getMatLvlList());
        calcCheckContext.getParams().put("CacheMatallocDataSet", getContext().getCacheMatallocDataSet());
        calcCheckContext.getParams().put("Nestmatcheck", getContext().getInputArgs().getNestmatcheck());
        calcCheckContext.getParams().put("isIterativeNestCalc", getContext().getInputArgs().isIterativeNestCalc());
        // createCheckActions may append fixed item ids to checkItemList before the actions are
        // built.
        List<AbstractCalcCheckAction> checkActions = createCheckActions(calcCheckContext, checkItemList);
        boolean isConcurrency = CadBgParamUtils.getCadParamForInt(CHECK_ACTION_CONCURRENCY_SWITCH, 0) == 1;
        if (isConcurrency) {
            // 数据检查方法并发执行
            doCheckWithConcurrency(checkActions, checkResultId);
        } else {
            // Sequential path: actions run in list order on this thread, and an exception from any
            // of them stops the loop and leaves doExecute.
            for (AbstractCalcCheckAction action : checkActions) {
                action.execute();
            }

        }

        // The totals are read from the first action's context, which is where the concurrent path
        // writes its combined counts. With no actions, the counts in this action's context are
        // left as they were. The long values pass through String to int, so a count above
        // Integer.MAX_VALUE would throw NumberFormatException.
        if (!CadEmptyUtils.isEmpty(checkActions)){
            getContext().setCheckNoPassCount(
                    Integer.parseInt(String.valueOf(checkActions.get(0).getContext().getFailCount())));
            getContext().setCheckRemaindCount(
                    Integer.parseInt(String.valueOf(checkActions.get(0).getContext().getRemindCount())));
        }
    }


    /**
     * Submits each action to the macc thread pool as an SCA_CALCHECK task, waits until every task
     * has finished, then writes the summed remind and fail counts into the first action's context.
     */
    private void doCheckWithConcurrency(List<AbstractCalcCheckAction> checkActions, Long checkResultId) {
        if (CadEmptyUtils.isEmpty(checkActions)) {
            return;
        }
        long startConcurrencyMills = System.currentTimeMillis();
        AtomicInteger remindCount = new AtomicInteger(0);
        AtomicInteger failCount = new AtomicInteger(0);
        logger.info("doCheckWithConcurrency start checkActions size={}, checkResultId={}", checkActions.size(),
                checkResultId);
        try {
            // The latch is sized to the number of actions and counted down in finally, so an
            // action that throws still releases it; without that, await would block forever.
            CountDownLatch countDownLatch = new CountDownLatch(checkActions.size());
            for (AbstractCalcCheckAction action : checkActions) {
                // Taken when the task is submitted, so the logged costTime also includes the time
                // the task waited in the pool.
                long startMills = System.currentTimeMillis();
                MaccThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            logger.info("doCheckWithConcurrency cycle start action name={}",
                                    action.getClass().getName());
                            action.execute();
                            // The cast assumes every action is a single check action. An action
                            // that throws, including on this cast, is logged and counted as a
                            // failure.
                            AbstractSingleCalcCheckAction abstractSingleCalcCheckAction =
                                    (AbstractSingleCalcCheckAction)action;
                            SingleCalcCheckContext singleCalcCheckContext = abstractSingleCalcCheckAction.getSingleCheckContext();
                            boolean pass = singleCalcCheckContext.isPass();
                            // A failed check adds to remindCount at level "1" and to failCount at
                            // level "2"; other levels count in neither. For example, failed checks
                            // at levels 1, 2 and 2 give remind 1 and fail 2.
                            if (!pass) {
                                if (CHECK_LEVEL_WARN.equals(singleCalcCheckContext.getCheckLevel())) {
                                    remindCount.incrementAndGet();
                                }
                                if (CHECK_LEVEL_NO_PASS.equals(singleCalcCheckContext.getCheckLevel())) {
                                    failCount.incrementAndGet();
                                }
                            }
                        } catch (Exception e) {
                            // A thrown exception counts as a failure whatever the check's level
                            // would have been.
                            failCount.incrementAndGet();
                            logger.error("doCheckWithConcurrency cycle end error action name={}, costTime={},exception=",
                                    action.getClass().getName(),  (System.currentTimeMillis() - startMills), e);
                        } finally {
                            countDownLatch.countDown();
                        }
                        // Reached both after success and after a caught exception, because the
                        // catch block does not rethrow.
                        logger.info("doCheckWithConcurrency cycle end action name={}, costTime={}",
                                action.getClass().getName(), (System.currentTimeMillis() - startMills));
                    }
                }, MaccTaskType.SCA_CALCHECK);
            }
            // The counters are read only after every task has counted down, so all increments are
            // visible here.
            countDownLatch.await();

            checkActions.get(0).getContext().setFailCount(failCount.longValue());
            checkActions.get(0).getContext().setRemindCount(remindCount.longValue());
            logger.info(
                    "doCheckWithConcurrency end checkActions size={}, failCount={}, remindCount={} checkResultId={}, costTime={}",
                    checkActions.size(), failCount.intValue(), remindCount.intValue(), checkResultId,
                        (System.currentTimeMillis() - startConcurrencyMills));
        } catch (Exception e) {
            // Any failure, including an interrupted await, is logged and rethrown as
            // KDBizException with the result id in its message.
            logger.error("doCheckWithConcurrency Exception,checkResultId={}, exception=", checkResultId, e);
            throw new KDBizException("doCheckWithConcurrency checkResultId=" + checkResultId + " ,exception=" + e);
        }
    }

    private List<AbstractCalcCheckAction> createCheckActions(CalcCheckContext calcCheckContext,
                                                             List<Long> checkItemList) {
        List<AbstractCalcCheckAction> actions = new ArrayList<>(10);
        // Only PeriodEndCalcCheck and PeriodEndCalc produce actions. Any other task type returns
        // an empty list, so doCheck runs nothing and leaves the counts unchanged.
        switch (getContext().getTaskType()) {
            case PeriodEndCalcCheck:
                actions = createPeriodEndCalcCheckActions(calcCheckContext, checkItemList);
                break;
            case PeriodEndCalc:
                if (!getContext().getInputArgs().isCalccheck()) {
                    // 未勾选计算检查时追加两个固定检查项
                    checkItemList.add(1405862171014872064L);
                    checkItemList.add(1405863497396404224L);

                }
                actions = createPeriodEndCalcCheckActions(calcCheckContext, checkItemList);
                break;
            default: break;
        }
        return actions;
    }

    protected List<AbstractCalcCheckAction> createPeriodEndCalcCheckActions(CalcCheckContext calcCheckContext,
                                                                            List<Long> checkItemList) {
        // Protected so subclasses can change how the actions are built. CalcCheckHelper receives
        // the selected item ids together with the chosen check type and app "aca".
        String calType = calcCheckContext.getTaskType();
        if (calcCheckContext.isExtMarkup()) {
            calType = "aca_terminalcalwizards_gp";
        }
        return CalcCheckHelper.getCheckActionList(calcCheckContext, checkItemList, calType, "aca");
    }

    /**
     * Creates the aca_calcreport row under a newly generated global id, recording the current user
     * and time with progress and use time at 0. The row is saved before any check runs.
     */
    private Long initCheckReuslt(List<Long> checkCostObjectRange) {
        DynamicObject checkresultInfo = BusinessDataServiceHelper.newDynamicObject("aca_calcreport");

        Long checkresultId = DBServiceHelper.genGlobalLongId();

        checkresultInfo.set("id", checkresultId);
        checkresultInfo.set("org", getContext().getInputArgs().getOrgId());
        checkresultInfo.set("costaccount", getContext().getInputArgs().getCostAccountId());
        checkresultInfo.set("period", getContext().getInputArgs().getPeriodId());
        checkresultInfo.set("executor", Long.valueOf(RequestContext.get().getCurrUserId()));
        checkresultInfo.set("calcdate", TimeServiceHelper.now());
        checkresultInfo.set("billtype", "1");
        checkresultInfo.set("progress", Integer.valueOf(0));
        checkresultInfo.set("usetime", Long.valueOf(0));
        checkresultInfo.set("type", "0");

        // The range is stored as JSON such as {"checkCostObjectRange":[101,102]} only when it is
        // non-empty; a null or empty range leaves nextpagepara_tag unset.
        if (!CadEmptyUtils.isEmpty(checkCostObjectRange)) {
            JSONObject obj = new JSONObject();
            obj.put("checkCostObjectRange", checkCostObjectRange);
            checkresultInfo.set("nextpagepara_tag", obj.toString());
        }
        SaveServiceHelper.save(new DynamicObject[] {checkresultInfo});
        return checkresultId;
    }

}
