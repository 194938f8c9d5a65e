/*
 * Runs the reconciliation checks that follow an actual cost calculation. Each check is a public
 * no-argument method, listed by name in getProcessMethodNameList and invoked reflectively by
 * doExecute, either one after another or as parallel tasks depending on a background parameter.
 * Most checks query calculation results (aca_calcresult) for the current period, organization and
 * cost account. They union two queries whose amount columns are padded with zeros, group and sum
 * them, and keep only the groups whose amounts disagree. When differences remain, a check
 * registers a task record entry and saves an aca_calcreportdetail object holding one line per
 * mismatch, up to a cap. doExecute must run first because it sets the shared recorder, period
 * filters and error-status flag, and checks write task records only through synchronized methods.
 */
package kd.macc.aca.algox.costcalc.action;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.common.TaskConfigConstant;
import kd.macc.aca.algox.costcalc.ActTaskRecorder;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.helper.CostCenterAllocHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class ActAnalAction extends AbstractActCalcAction {
    private static final Log logger = LogFactory.getLog(ActAnalAction.class);

    /**
     * Recorder taken from the result manager in doExecute. It is null until then, and every check
     * writes its task record entries through it via the synchronized wrappers below.
     */
    private ActTaskRecorder taskRecorder;
    /**
     * Cap on report lines per check. The loops test seq > MAX_ERROR_SIZE before handling a row and
     * seq starts at 0, so a one-line-per-row loop can add entries with seq 0 through 2000 before
     * it stops.
     */
    private static final int MAX_ERROR_SIZE = 2000;
    /**
     * Filter on the current period plus the organization and cost account. Together with
     * preBaseFilter it is built in doExecute and read by the checks, so the checks rely on
     * doExecute having run first.
     */
    private QFilter curBaseFilter = null;
    private QFilter preBaseFilter = null;
    /**
     * True when the background parameter calcCheckResultStu is "1", which is also its default.
     * Failing checks then get task status "3" instead of "7".
     */
    private boolean setError = false;
    /**
     * 实际成本计算-开启或关闭并发
     */
    private static final String CALC_DATA_ACTION_CONCURRENCY_SWITCH = "calcDataCheckSwitch";

    /**
     * Decides whether checks run at all, prepares the shared filters and flag, runs the selected
     * checks and finally advances the task progress. When onlycheckresult is set, the calc flag is
     * forced on so that the early return below does not skip the checks.
     */
    @Override
    protected void doExecute() {
        ActCostCalcArgs args = getContext().getInputArgs();
        if (args.isOnlycheckresult()) {
            args.setCalc(true);
        }
        if (!args.getCalc()) {
            LogUtils.logInfo(getContext().getInputArgs().getGetLogUniqueKey(), logger, ResManager.loadKDString(
                            "ActAnalAction 实际成本计算-计算结果单对账处理：退出，isCalc = false",
                            "ActAnalAction_5",
                            "macc-aca-algox", new Object[0]));
            return;
        }
        // Assigned before any check is invoked, because every check records its result through
        // taskRecorder.
        this.taskRecorder = this.getResultManager().getTaskRecorder();
        ActCostCalcArgs dataArgs = getContext().getInputArgs();
        // The organization and cost account condition is nested into both period filters, so both
        // filters select the same book and differ only in period.
        QFilter costaccountFilter = new QFilter("org", "=", dataArgs.getOrgId());
        costaccountFilter.and("costaccount", "=", dataArgs.getCostAccountId());

        curBaseFilter = new QFilter("period", "=", dataArgs.getPeriodId());
        curBaseFilter.and(costaccountFilter);
        preBaseFilter = new QFilter("period", "=", dataArgs.getPrePeriodId());
        preBaseFilter.and(costaccountFilter);
        // Read once per run, so all checks in this run use the same failure status.
        this.setError = "1".equals(CadBgParamUtils.getCadBgParamForString("calcCheckResultStu", "1"));

        logger.info("实际成本计算-计算结果单对账处理：开始!");

        // Progress units reported to the task recorder after all checks have finished.
        int unitProgess = 5;

        List<String> methodNameList = getProcessMethodNameList();
        //开启或关闭并发
        boolean isConcurrency = CadBgParamUtils.getCadParamForInt(CALC_DATA_ACTION_CONCURRENCY_SWITCH, 0) == 1;
        // The switch defaults to 0, so checks run sequentially unless the parameter is set to 1.
        if(isConcurrency){
            doCalcDataCheckWithConcurrency(methodNameList);
        }else{
            // The sequential path runs checks in list order. An exception from one check is logged
            // and the loop continues, so the remaining checks still run and the progress update
            // below still happens.
            for(String methodName : methodNameList){
                try {
                    Class<?> clazz = this.getClass();
                    // getDeclaredMethod with no parameter types, so every name in the list must be
                    // a no-argument method declared on the runtime class itself.
                    Method method = clazz.getDeclaredMethod(methodName);
                    method.invoke(this);
                    logger.info("calcDataCheck methodName={}", methodName);
                } catch (Exception e) {
                    logger.error("calcDataCheck invoke error,methodName={},Exception=", methodName, e);
                }
            }
        }
        // Reached after every check has returned or failed in sequential mode. In concurrent mode
        // it is reached only when no check failed, because a failure throws.
        this.taskRecorder.upateTaskRecord(unitProgess, null);
        logger.info("实际成本计算-计算结果单对账处理：结束!");
    }

    /**
     * Submits one pool task per method name and waits on a latch until all have finished. Failures
     * are counted, and a positive count is raised as a KDBizException once all tasks are done. The
     * outer catch wraps any exception, including that one and an interrupted wait, in a new
     * KDBizException, so the caller never receives the original exception type.
     */
    private void doCalcDataCheckWithConcurrency(List<String> methodNameList) {
        logger.info("doCalcDataCheckWithConcurrency start");
        long startConcurrencyMills = System.currentTimeMillis();
        AtomicInteger exceptionCount = new AtomicInteger(0);
        try {
            // The latch is sized to the number of tasks. An empty list leaves the count at zero,
            // so await returns immediately.
            CountDownLatch countDownLatch = new CountDownLatch(methodNameList.size());
            Class<?> clazz = this.getClass();
            // Captured so the anonymous Runnable invokes the checks on this action instance rather
            // than on itself.
            ActAnalAction that = this;
            logger.info("doCalcDataCheckWithConcurrency execute methodNameList size={},methodNameList={}", methodNameList.size(), methodNameList);
            for (String methodName : methodNameList) {
                // Taken when the task is submitted, not when it starts, so the logged costTime
                // includes time spent waiting in the pool queue.
                long startMills = System.currentTimeMillis();
                MaccThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            logger.info("doCalcDataCheckWithConcurrency cycle start methodName={}", methodName);
                            Method method = clazz.getDeclaredMethod(methodName);
                            method.invoke(that);
                            logger.info("doCalcDataCheckWithConcurrency cycle methodName={}", methodName);
                        } catch (Exception e) {
                            logger.error("doCalcDataCheckWithConcurrency cycle invoke error,methodName={},Exception=", methodName, e);
                            // The counter is atomic because several pool threads may fail at once.
                            exceptionCount.incrementAndGet();
                        } finally {
                            // Counting down in finally means a failing check still releases the
                            // latch, so await cannot hang on an exception.
                            countDownLatch.countDown();
                        }
                        logger.info("doCalcDataCheckWithConcurrency cycle end methodName={}, costTime={}", methodName, (System.currentTimeMillis() - startMills));
                    }
                }, MaccTaskType.SCA_CALCHECK);
            }
            // Blocks the calling thread until every submitted check has counted down.
            countDownLatch.await();
            if (exceptionCount.intValue() > 0) {
                throw new KDBizException("doCalcDataCheckWithConcurrency error, exceptionCount > 0");
            }
            logger.info("doCalcDataCheckWithConcurrency end. warnSize={}, costTime={}", (System.currentTimeMillis() - startConcurrencyMills));
        } catch (Exception e) {
            // Catches both the aggregated failure above and any exception from submitting or
            // waiting, and rethrows it wrapped.
            logger.error("doCalcDataCheckWithConcurrency exception={}", e.getMessage());
            throw new KDBizException("doCalcDataCheckWithConcurrency error, Exception=" + e);
        }
    }

    /**
     * Builds the ordered list of check names. Example: a normal run with comparison analysis on,
     * calculation of more than one level, the last round, balances not updated by level, no
     * cost-element mode and process mode 0 yields checkBalUpdate followed by the eight fixed
     * checks, nine names in all. With onlycheckresult set, the first block is skipped, so
     * checkBalUpdate is never added and the fixed checks always are.
     */
    private  List<String> getProcessMethodNameList(){
        List<String> methodNameList = new ArrayList<>(10);
        if (!getContext().getInputArgs().isOnlycheckresult()) {
            // 未按层级更新余额且为最后一轮计算时，检查余额更新
            if (!getContext().isLevelUpdateBal() && getContext().getInputArgs().getCalcsize() == getContext().getInputArgs().getCurrCalcIndex()) {
                // Only the name is added here. The balance recalculation itself happens when
                // checkBalUpdate is invoked.
                methodNameList.add("checkBalUpdate");
            }
            // With comparison analysis off, or when only one level is calculated, the list holds
            // at most checkBalUpdate.
            if (!getContext().getInputArgs().getCalccmpanal() || getContext().getInputArgs().isOnlycalconelevel())
                return methodNameList;
        }
        methodNameList.add("matInputCheck");
        methodNameList.add("mfgInputCheck");
        methodNameList.add("calcDataCheck");
        methodNameList.add("calcMainJoinFactAmtCheck");
        methodNameList.add("calcPrePeriodAndCurPeriodCheck");
        methodNameList.add("calcComAmtAndFactAmtCheck");
        methodNameList.add("calcOutsourceTypeCheck");
        methodNameList.add("calcMatAllocAndActAmtCheck");
        // The two checks comparing itemized with composite amounts apply only when the book
        // calculates by cost element.
        if (getContext().getInputArgs().isCalbyCostElement()) {
            methodNameList.add("calcCompAndSubAmtCheck");
            methodNameList.add("calcMatComAndSubAmtCheck");
        }
        // A process cost mode above zero means process-level results exist, so the process
        // equation check is added.
        if (getContext().getInputArgs().getProcessCostMode() > 0) {
            methodNameList.add("processCalcDataCheck");
        }
        return methodNameList;
    }

    /**
     * 分项与综合产品成本检查
     * 成本账簿启用分项后，按成本核算对象+子物料检查分项成本是否等于综合成本
     */
    public void calcMatComAndSubAmtCheck() {
        // Reads composite amounts and itemized amounts in two queries whose missing side is
        // selected as 0.0. After the union, grouping by cost center, cost object and submaterial
        // puts both sides of the same key on one row for comparison.
        ActCostCalcArgs dataArgs = this.getContext().getInputArgs();
        // 综合成本：期初、期初调整、本期投入、完工、期末
        String sqlSelect = "costcenter,costobject,entryentity.submaterial submaterial,entryentity.pdstartamount startamt,entryentity.startadjamt startadjamt,entryentity.pdcurramount curramt,entryentity.currcomamount comamt,entryentity.pdendamount endamt"
                + ",0.0 substartamt,0.0 substartadjamt,0.0 subcurramt,0.0 subcomamt,0.0 subendamt";
        // Only detail rows that carry a submaterial and are not other-profit-center rows take
        // part.
        QFilter typeFilter = new QFilter("entryentity.submaterial", ">", 0L);
        typeFilter.and("entryentity.type", "=", "detail");
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        //汇总综合明细数据
        DataSet endDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, curBaseFilter }, null);

        // 分项成本：期初、期初调整、本期投入、完工、期末
        sqlSelect = "costcenter,costobject,entryentity.submaterial submaterial,0.0 startamt,0.0 startadjamt,0.0 curramt,0.0 comamt,0.0 endamt"
                + ",entryentity.subdetail.spdstartamt substartamt,entryentity.subdetail.spdstartadjamt substartadjamt,entryentity.subdetail.spdcurramt subcurramt,entryentity.subdetail.spdcomamt subcomamt,entryentity.subdetail.spdendamt subendamt";
        // The second query reuses the same typeFilter object and selects the subdetail amounts,
        // with the composite columns set to 0.0.
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet startDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, curBaseFilter }, null);

        DataSet resultDs = endDataSet.union(startDataSet);

        // Example: one composite row with startamt 100 and two itemized rows with substartamt 60
        // and 40 for the same key sum to 100 and 100, so the key has no start difference.
        DataSet compareDs = resultDs.groupBy(new String[]{"costcenter", "costobject", "submaterial"}).sum("startamt")
                .sum("startadjamt").sum("curramt").sum("comamt").sum("endamt").sum("substartamt")
                .sum("substartadjamt").sum("subcurramt").sum("subcomamt").sum("subendamt")
                .finish();
        // Sums that come out null become 0.0. A key that has amounts on only one side is then
        // compared against zero instead of null.
        compareDs = dealDataZeroDs(compareDs, new String[] { "startamt", "startadjamt", "curramt", "comamt", "endamt",
                "substartamt", "substartadjamt", "subcurramt", "subcomamt", "subendamt" });
        DataSet resultCompDs = compareDs.filter("startamt-substartamt<>0 or startadjamt-substartadjamt<>0 or curramt-subcurramt<>0 or comamt-subcomamt<>0 or endamt-subendamt<>0 ");
        // No mismatch means no task record entry and no report is created for this check.
        if (resultCompDs.isEmpty()) {
            resultCompDs.close();
            return;
        }

        Set<Long> costobjectIds = new HashSet<>(10);
        Set<Long> submatIds = new HashSet<>(10);
        // Iterates a copy so that resultCompDs stays available for the cost object and material
        // joins below. The collected ids limit those lookup queries.
        try (DataSet copyDs = resultCompDs.copy()) {
            for (Row row : copyDs) {
                costobjectIds.add(row.getLong("costobject"));
                submatIds.add(row.getLong("submaterial"));
            }
        }
        String curItem = ResManager.loadKDString("分项与综合完工成本的检查", "ActAnalAction_6", "macc-aca-algox",
                new Object[0]);
        String detail = ResManager.loadKDString(
                "成本账簿启用分项结转后，检查成本计算时，按成本核算对象的维度检查分项总成本是否等于综合总成本。", "ActAnalAction_7",
                "macc-aca-algox", new Object[0]);
        // Registers the check as a task record entry and returns the unsaved report header whose
        // entryentity collects the mismatch lines.
        DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);

        resultCompDs = relaCostObjectData(resultCompDs, costobjectIds, null);
        // Adds material number and name and orders the rows by cost center, cost object and
        // submaterial, so the report lines follow that order.
        resultCompDs = relaMatData(resultCompDs, submatIds, new String[] { "costcenter", "costobject", "submaterial" });
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        try (DataSet finalDs = resultCompDs) {
            for (Row row : finalDs) {
                // The cap is tested once per row, but one row can add up to five lines, one for
                // each of the five amount pairs below that differ.
                if (seq > MAX_ERROR_SIZE) break;
                BigDecimal startamt = BigDecimalUtil.getOrZero(row.getBigDecimal("startamt"));
                BigDecimal substartamt = BigDecimalUtil.getOrZero(row.getBigDecimal("substartamt"));
                //期初调整类
                BigDecimal startadjamt = BigDecimalUtil.getOrZero(row.getBigDecimal("startadjamt"));
                BigDecimal substartadjamt = BigDecimalUtil.getOrZero(row.getBigDecimal("substartadjamt"));
                //本期投入类
                BigDecimal curramt = BigDecimalUtil.getOrZero(row.getBigDecimal("curramt"));
                BigDecimal subcurramt = BigDecimalUtil.getOrZero(row.getBigDecimal("subcurramt"));
                //完工类
                BigDecimal comamt = BigDecimalUtil.getOrZero(row.getBigDecimal("comamt"));
                BigDecimal subcomamt = BigDecimalUtil.getOrZero(row.getBigDecimal("subcomamt"));
                //期末类
                BigDecimal endamt = BigDecimalUtil.getOrZero(row.getBigDecimal("endamt"));
                BigDecimal subendamt = BigDecimalUtil.getOrZero(row.getBigDecimal("subendamt"));
                // Each amount pair is compared with compareTo, so values such as 1.0 and 1.00
                // count as equal.
                if (startamt.compareTo(substartamt) != 0) {
                    DynamicObject newEntry = entryList.addNew();
                    newEntry.set("entrycostcenter", row.getLong("costcenter"));
                    newEntry.set("status", "1");
                    // tipSubStr keeps the formatted message within 250 characters before it is
                    // stored.
                    newEntry.set("checkdetail", tipSubStr(String.format(
                            ResManager.loadKDString(
                                    "成本核算对象“%1$s/%2$s”子物料“%3$s/%4$s”不满足“综合期初成本%5$s等于分项期初成本%6$s”。", "ActAnalAction_27",
                                    "macc-aca-algox", new Object[0]),
                            row.getString("costobjectNo"), row.getString("costobjectName"), row.getString("matNo"),
                            row.getString("matName"), getBigDecimalStr(startamt), getBigDecimalStr(substartamt))));
                    newEntry.set("seq", seq++);
                }
                if (startadjamt.compareTo(substartadjamt) != 0) {
                    DynamicObject newEntry = entryList.addNew();
                    newEntry.set("entrycostcenter", row.getLong("costcenter"));
                    newEntry.set("status", "1");
                    newEntry.set("checkdetail", tipSubStr(String.format(
                            ResManager.loadKDString(
                                    "成本核算对象“%1$s/%2$s”子物料“%3$s/%4$s”不满足“综合期初调整成本%5$s等于分项期初调整成本%6$s”。", "ActAnalAction_28",
                                    "macc-aca-algox", new Object[0]),
                            row.getString("costobjectNo"), row.getString("costobjectName"), row.getString("matNo"),
                            row.getString("matName"), getBigDecimalStr(startadjamt), getBigDecimalStr(substartadjamt))));
                    newEntry.set("seq", seq++);
                }
                if (curramt.compareTo(subcurramt) != 0) {
                    DynamicObject newEntry = entryList.addNew();
                    newEntry.set("entrycostcenter", row.getLong("costcenter"));
                    newEntry.set("status", "1");
                    newEntry.set("checkdetail", tipSubStr(String.format(
                            ResManager.loadKDString(
                                    "成本核算对象“%1$s/%2$s”子物料“%3$s/%4$s”不满足“综合投入成本%5$s等于分项投入成本%6$s”。", "ActAnalAction_29",
                                    "macc-aca-algox", new Object[0]),
                            row.getString("costobjectNo"), row.getString("costobjectName"), row.getString("matNo"),
                            row.getString("matName"), getBigDecimalStr(curramt), getBigDecimalStr(subcurramt))));
                    newEntry.set("seq", seq++);
                }
                if (comamt.compareTo(subcomamt) != 0) {
                    DynamicObject newEntry = entryList.addNew();
                    newEntry.set("entrycostcenter", row.getLong("costcenter"));
                    newEntry.set("status", "1");
                    newEntry.set("checkdetail", tipSubStr(String.format(
                            ResManager.loadKDString(
                                    "成本核算对象“%1$s/%2$s”子物料“%3$s/%4$s”不满足“综合完工成本%5$s等于分项完工成本%6$s”。", "ActAnalAction_30",
                                    "macc-aca-algox", new Object[0]),
                            row.getString("costobjectNo"), row.getString("costobjectName"), row.getString("matNo"),
                            row.getString("matName"), getBigDecimalStr(comamt), getBigDecimalStr(subcomamt))));
                    newEntry.set("seq", seq++);
                }
                if (endamt.compareTo(subendamt) != 0) {
                    DynamicObject newEntry = entryList.addNew();
                    newEntry.set("entrycostcenter", row.getLong("costcenter"));
                    newEntry.set("status", "1");
                    newEntry.set("checkdetail", tipSubStr(String.format(
                            ResManager.loadKDString(
                                    "成本核算对象“%1$s/%2$s”子物料“%3$s/%4$s”不满足“综合期末成本%5$s等于分项期末成本%6$s”。", "ActAnalAction_31",
                                    "macc-aca-algox", new Object[0]),
                            row.getString("costobjectNo"), row.getString("costobjectName"), row.getString("matNo"),
                            row.getString("matName"), getBigDecimalStr(endamt), getBigDecimalStr(subendamt))));
                    newEntry.set("seq", seq++);
                }
            }
        }
        // The header and all its lines are saved once, after the loop.
        SaveServiceHelper.save(new DynamicObject[]{checkDetail});
    }

    /**
     * Compares, per cost center and cost object, the inventory amounts carried with carry type A
     * against those carried with type B. The two queries pad the other side with 0.0 so that
     * grouping aligns them. Example: A rows totalling 500 and B rows totalling 480 leave a
     * difference of 20, which is reported as one line.
     */
    public void calcCompAndSubAmtCheck() {
        ActCostCalcArgs dataArgs = this.getContext().getInputArgs();
        String sqlSelect = "inventoryentryentity.invcostobject.costcenter costcenter,inventoryentryentity.invcostobject costobject,inventoryentryentity.inventoryamount as compamt,0.0 subamt";
        QFilter typeFilter = new QFilter("inventoryentryentity.carrytype", "=", "A");
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet compDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, curBaseFilter }, null);

        sqlSelect = "inventoryentryentity.invcostobject.costcenter costcenter,inventoryentryentity.invcostobject costobject,0.0 as compamt,inventoryentryentity.inventoryamount subamt";
        // A new filter object is built here, so the B query does not inherit the A condition.
        typeFilter = new QFilter("inventoryentryentity.carrytype", "=", "B");
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet subDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, curBaseFilter }, null);

        DataSet compareDs = compDataSet.union(subDataSet);
        compareDs = compareDs.groupBy(new String[] { "costcenter", "costobject" }).sum("compamt").sum("subamt").finish();
        // Nulls become 0.0 first, so a cost object with only A or only B amounts is compared
        // against zero.
        compareDs = dealDataZeroDs(compareDs, new String[] { "compamt", "subamt" });
        compareDs = compareDs.filter("compamt-subamt!=0");
        // An empty result means every cost object balances, and the method returns without writing
        // a task record.
        if (compareDs.isEmpty()) {
            logger.info("calcCompAndSubAmtCheck-nodiff");
            compareDs.close();
            return;
        }
        logger.info("calcCompAndSubAmtCheck-hasdiff");
        Set<Long> costobjectIds = ActCalcHelper.getLongIdSetFromDs(compareDs, "costobject", true);

        String curItem = ResManager.loadKDString("分项与综合完工成本的检查", "ActAnalAction_6", "macc-aca-algox",
                new Object[0]);
        String detail = ResManager.loadKDString(
                "成本账簿启用分项结转后，检查成本计算时，按成本核算对象的维度检查分项总成本是否等于综合总成本。", "ActAnalAction_7",
                "macc-aca-algox", new Object[0]);
        DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);

        // Adds cost object number and name, then orders by cost center and cost object number to
        // fix the line order.
        compareDs = relaCostObjectData(compareDs, costobjectIds, new String[] { "costcenter", "costobjectNo" });

        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        try (DataSet finalDs = compareDs) {
            for (Row row : finalDs) {
                // Stops adding lines once seq passes the cap, leaving the rest of the differing
                // rows unreported.
                if (seq > ActAnalAction.MAX_ERROR_SIZE) break;
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter", row.getLong("costcenter"));
                newEntry.set("status", "1");
                newEntry.set("checkdetail", tipSubStr(String.format(
                        ResManager.loadKDString("成本核算对象“%1$s/%2$s”不满足“综合完工成本%3$s等于分项完工成本%4$s”。",
                                "ActAnalAction_8", "macc-aca-algox", new Object[0]),
                        row.getString("costobjectNo"), row.getString("costobjectName"),
                        getBigDecimalStr(row.getBigDecimal("compamt")),
                        getBigDecimalStr(row.getBigDecimal("subamt")))));
                newEntry.set("seq", seq++);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
    }

    /**
     * Reconciles material allocation bills against posted cost records in two ways. Non-merged
     * allocations are matched line by line to cost records through their source bill entry id.
     * Merged allocations are compared only as one grand total against the total of the cost
     * records of their source entries. A report is written when either comparison shows a
     * difference.
     */
    public void calcMatAllocAndActAmtCheck() {
        ActCostCalcArgs dataArgs = this.getContext().getInputArgs();
        QFilter filter = new QFilter("org", "=", dataArgs.getOrgId());
        filter.and("costaccount", "=", dataArgs.getCostAccountId());
        filter.and("period", "=", dataArgs.getPeriodId());
        filter.and("srcbilltype", "!=","cal_costadjust_subentity");
        filter.and("merge", "=", '0');
        DataSet matallocDs = QueryServiceHelper.queryDataSet("loadMatAlloc", "aca_matalloc",
                "billno,costcenter,matusesrcbillentryid sourcebillentryid,useamount", filter.toArray(), null);

        filter = new QFilter("calorg", "=", dataArgs.getOrgId());
        filter.and("costaccount", "=", dataArgs.getCostAccountId());
        filter.and("bookdate", ">=", dataArgs.getStartDate());
        filter.and("bookdate", "<=", dataArgs.getEndDate());
        // Only cost records with bill status "C" and data type other than 'A', booked inside the
        // period dates, are compared.
        filter.and("billstatus", "=", "C");
        filter.and("datatype", "!=", 'A');
        DataSet matCostRecordDs = QueryServiceHelper.queryDataSet("MatAllocCostDiffCheckAction_getCostRecord",
                "cal_costrecord_subentity", "biztype.number biztypenum,entry.bizbillentryid entryid,entry.actualcost as actualcost",
                filter.toArray(), null);
        // Rebuilds the select list by dropping the raw actualcost and biztypenum columns and
        // appending a signed actualcost. The joined dataset then has the entry id and one cost
        // column.
        List<String> fieldNames = new ArrayList<>(Arrays.asList(matCostRecordDs.getRowMeta().getFieldNames()));
        fieldNames.remove("actualcost");
        fieldNames.remove("biztypenum");
        String bizType = CostCenterAllocHelper.getNegateBizTypeNumberByCostAccount(dataArgs.getCostAccountId());
        //如果账簿参数设置了红字业务类型，需要的金额*-1
        fieldNames.add("case when biztypenum in " + bizType + " then actualcost*-1 else actualcost end as actualcost");

        // A left join keeps allocations with no matching cost record. Their actualcost becomes 0.0
        // below, so an allocation of 50 with no record shows a difference of 50.
        DataSet resultDs = matallocDs.leftJoin(matCostRecordDs.select(fieldNames.toArray(new String[0]))).on("sourcebillentryid", "entryid")
                .select(matallocDs.getRowMeta().getFieldNames(), new String[] { "actualcost" }).finish();
        resultDs = dealDataZeroDs(resultDs, new String[] { "actualcost" });
        resultDs = resultDs.filter("useamount-actualcost!=0");

        // 合并耗用分配单，还需要核对分配金额与核算成本记录的匹配情况
        filter = new QFilter("org", "=", dataArgs.getOrgId());
        filter.and("costaccount", "=", dataArgs.getCostAccountId());
        filter.and("period", "=", dataArgs.getPeriodId());
        filter.and("srcbilltype", "!=","cal_costadjust_subentity");
        filter.and("merge", "=", '1');
        DataSet mergeMatallocDs =  QueryServiceHelper.queryDataSet("loadMatAlloc-merge", "aca_matalloc",
                "id,useamount,srcmergeentry.srcmerbizentryid as srcbizentryid", filter.toArray(), null);
        // The merged query returns one row per source merge entry, so an allocation's useamount
        // repeats on each row. Example: allocation 7 with useamount 300 and three source entries
        // yields three rows, and calAmtId.add lets 300 be added only on the first.
        Set<Long> calAmtId = Sets.newHashSetWithExpectedSize(128);
        Set<Long> srcBizEntryids = Sets.newHashSetWithExpectedSize(128);
        BigDecimal maccAmt = BigDecimal.ZERO;
        try (DataSet mergeDs = mergeMatallocDs) {
            for (Row row : mergeDs) {
                Long matAllocId = row.getLong("id");
                if(calAmtId.add(matAllocId)){
                    maccAmt = maccAmt.add(row.getBigDecimal("useamount"));
                }
                // Every source business entry id is kept, including those from repeated allocation
                // rows, to select the cost records for the merged total.
                srcBizEntryids.add(row.getLong("srcbizentryid"));
            }
        }
        filter = new QFilter("calorg", "=", dataArgs.getOrgId());
        filter.and("costaccount", "=", dataArgs.getCostAccountId());
        filter.and("bookdate", ">=", dataArgs.getStartDate());
        filter.and("bookdate", "<=", dataArgs.getEndDate());
        filter.and("billstatus", "=", "C");
        filter.and("datatype", "!=", 'A');
        filter.and("entry.bizbillentryid", "in", srcBizEntryids);
        DataSet mergeCostRecordDs = QueryServiceHelper.queryDataSet("MatAllocCostDiffCheckAction_getCostRecord",
                "cal_costrecord_subentity", "entry.actualcost as actualcost, biztype.number biztypenum",
                 filter.toArray(), null);
        // Applies the same sign rule as the line-by-line match, then groupBy with no keys sums all
        // records into a single row.
        mergeCostRecordDs = mergeCostRecordDs.select("case when biztypenum in " + bizType + " then actualcost*-1 else actualcost end as actualcost");
        mergeCostRecordDs = mergeCostRecordDs.groupBy().sum("actualcost").finish();
        BigDecimal calAmt = BigDecimal.ZERO;
        try (DataSet mergeRecordDs = mergeCostRecordDs) {
            // With no matching cost records the dataset is empty and calAmt stays zero.
            if(!mergeRecordDs.isEmpty()){
                calAmt =  mergeRecordDs.iterator().next().getBigDecimal("actualcost");
            }
        }
        // The check passes only when no line differs and the merged totals are equal. Otherwise a
        // report is written even if only one of the two comparisons failed.
        if (resultDs.isEmpty() && maccAmt.compareTo(calAmt) == 0) {
            logger.info("calcMatAllocAndActAmtCheck-nodiff");
            resultDs.close();
            return;
        }
        logger.info("calcMatAllocAndActAmtCheck-hasdiff");

        String curItem = ResManager.loadKDString("材料分配结果表与对应核算成本记录的检查","ActAnalAction_9", "macc-aca-algox",  new Object[0]);
        String detail = ResManager.loadKDString("检查成本计算之后，材料分配数据是否与对应业务单据的核算成本记录的成本一致。", "ActAnalAction_10", "macc-aca-algox", new Object[0]);
        DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);

        // Orders lines by cost center and allocation bill number.
        resultDs = resultDs.orderBy(new String[] { "costcenter", "billno" });
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        try (DataSet finalDs = resultDs) {
            for (Row row : finalDs) {
                if (seq > ActAnalAction.MAX_ERROR_SIZE) break;
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter", row.getLong("costcenter"));
                newEntry.set("status", "1");
                newEntry.set("checkdetail",
                        tipSubStr(String.format(ResManager.loadKDString("材料耗用分配单“%1$s”金额%2$s与核算成本记录上的实际成本%3$s不一致。",
                                        "ActAnalAction_34", "macc-aca-algox", new Object[0]), row.getString("billno"),
                                getBigDecimalStr(row.getBigDecimal("useamount")),
                                getBigDecimalStr(row.getBigDecimal("actualcost")))));
                newEntry.set("seq", seq++);
            }
        }
        // The merged-total difference is appended as one extra line after the row lines, has no
        // cost center, and is not subject to the row cap.
        if(maccAmt.compareTo(calAmt) != 0){
            DynamicObject newEntry = entryList.addNew();
            newEntry.set("status", "1");
            newEntry.set("checkdetail",
                    tipSubStr(String.format("MergeAlloc Amount Diff: MaccAmount %1$s CalAmt %2$s。",
                            getBigDecimalStr(maccAmt),
                            getBigDecimalStr(calAmt))));
            newEntry.set("seq", seq++);
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
    }

    /**
     * Finds detail rows of outsourced cost objects that are linked with related product type "C"
     * but whose outsource cost type is a single space. It reports one line per distinct cost
     * center, cost object and subelement.
     */
    public void calcOutsourceTypeCheck() {
        // 存在关联委外工单，但是委外成本类型为空
        ActCostCalcArgs dataArgs = this.getContext().getInputArgs();
        String sqlSelect = "costcenter,entryentity.relacostobject costobject,entryentity.subelement subelement";
        QFilter typeFilter = new QFilter("entryentity.type", "=", "detail");
        typeFilter.and("entryentity.relaproducttype", "=", "C");
        // The blank value is matched as a single space, so rows whose outsource type holds any
        // other value are not flagged.
        typeFilter.and("entryentity.outsourcetype", "=", " ");
        typeFilter.and("costobject.isoutsource", "=", Boolean.TRUE);
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet curDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, curBaseFilter }, null);
        // groupBy without any aggregate reduces the rows to distinct key combinations, so repeated
        // detail rows produce one report line.
        DataSet compareDs = curDataSet.groupBy(new String[] { "costcenter", "costobject", "subelement" }).finish();

        if (compareDs.isEmpty()) {
            logger.info("calcOutsourceTypeCheck-nodiff");
            compareDs.close();
            return;
        }
        logger.info("calcOutsourceTypeCheck-hasdiff");
        // Only the flagged cost objects are looked up when names are joined below.
        Set<Long> costobjectIds = ActCalcHelper.getLongIdSetFromDs(compareDs, "costobject", true);

        String curItem = ResManager.loadKDString("委外工单各成本子要素各行委外成本类型有值的检查", "ActAnalAction_12",
                "macc-aca-algox", new Object[0]);
        String detail = ResManager.loadKDString("检查委外工单的成本结构中，委外成本类型有对应数值。", "ActAnalAction_13",
                "macc-aca-algox", new Object[0]);
        DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);

        // Joins subelement and cost object names and orders by cost center, cost object and
        // subelement number.
        compareDs = relaSubElementAndCostObjectData(compareDs, costobjectIds,
                new String[] { "costcenter", "costobject", "subelementNo" });

        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        try (DataSet finalDs = compareDs) {
            for (Row row : finalDs) {
                if (seq > ActAnalAction.MAX_ERROR_SIZE) break;
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter", row.getLong("costcenter"));
                newEntry.set("status", "1");
                newEntry.set("checkdetail", tipSubStr(String.format(
                        ResManager.loadKDString("成本核算对象“%1$s/%2$s”成本子要素“%3$s/%4$s”存在“委外成本类型为空的数据”。",
                                "ActAnalAction_35", "macc-aca-algox", new Object[0]),
                        row.getString("costobjectNo"), row.getString("costobjectName"), row.getString("subelementNo"),
                        row.getString("subelementName"))));
                newEntry.set("seq", seq++);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
    }

    /**
     * Compares, per source bill entry, the completed inventory amount in the calculation result
     * with the actual cost on the posted cost records for that entry. Mismatches are then joined
     * to completion inbound bills to obtain the bill number and cost center shown in the report.
     */
    public void calcComAmtAndFactAmtCheck() {
        // 完工成本 = 关联完工入库单的核算成本记录实际成本
        ActCostCalcArgs dataArgs = this.getContext().getInputArgs();
        // 取计算结果中 工单的 完工成本金额数据
        String sqlSelect = "inventoryentryentity.sourcebillentry sourcebillentry,inventoryentryentity.inventoryamount as compamt";
        // By default only carry types other than B are read. When calculating by cost element,
        // only carry type B rows are read.
        QFilter typeFilter = new QFilter("inventoryentryentity.carrytype", "!=", "B");
        if (dataArgs.isCalbyCostElement()) {
            typeFilter = new QFilter("inventoryentryentity.carrytype", "=", "B");
        }
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet compDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, curBaseFilter }, null);
        // Summing per source bill entry collapses several inventory rows of the same entry into
        // one completed amount.
        compDataSet = compDataSet.groupBy(new String[] { "sourcebillentry" }).sum("compamt").finish();

        // 取出源单分录ID集合
        Set<Long> sourcebillentryIds = ActCalcHelper.getLongIdSetFromDs(compDataSet, "sourcebillentry", true);

        // 查询本期核算成本记录的实际成本
        String fields = "entry.bizbillentryid bizbillentryid,entry.actualcost actualcost";
        QFilter resultFilter = new QFilter("billstatus", "=", "C");
        resultFilter.and("costaccount", "=", dataArgs.getCostAccountId());
        resultFilter.and("period", "=", dataArgs.getPeriodId());
        resultFilter.and("bookdate", ">=", dataArgs.getStartDate());
        resultFilter.and("bookdate", "<=", dataArgs.getEndDate());
        resultFilter.and("datatype", "!=", 'A');
        // Cost records are fetched only for the source bill entry ids present in the calculation
        // result, passed to InFilterHelper as a list.
        DataSet factDataSet = InFilterHelper.queryDataSetIn("cal_costrecord_subentity", fields, resultFilter,
                "entry.bizbillentryid", new ArrayList<>(sourcebillentryIds));
        // 合并数据集并对比差异
        DataSet compareDs = compDataSet.leftJoin(factDataSet).on("sourcebillentry", "bizbillentryid")
                .select(new String[] { "sourcebillentry", "compamt" }, new String[] { "actualcost" }).finish();
        // Entries with no cost record get actualcost 0.0, so any nonzero completed amount without
        // a record counts as a difference.
        compareDs = dealDataZeroDs(compareDs, new String[] { "compamt", "actualcost" });
        compareDs = compareDs.filter("compamt-actualcost!=0");

        if (compareDs.isEmpty()) {
            logger.info("calcComAmtAndFactAmtCheck-nodiff");
            compareDs.close();
            return;
        }
        logger.info("calcComAmtAndFactAmtCheck-hasdiff");
        // 取出源单分录ID集合
        sourcebillentryIds = ActCalcHelper.getLongIdSetFromDs(compareDs, "sourcebillentry", true);
        // 查询源单分录的信息，单据编号+成本中心
        QFilter factFilter = ActCalcHelper.getGroupOrgCostaccountQFilter(dataArgs, "cad_factnedoutputbill");
        // The bill lookup uses the group organization and cost account filter for
        // cad_factnedoutputbill plus the period dates and status "C".
        factFilter.and("bookdate", ">=", dataArgs.getStartDate());
        factFilter.and("bookdate", "<=", dataArgs.getEndDate());
        factFilter.and("billstatus", "=", "C");
        // With fewer than 2000 differing ids the bill query is narrowed to them. Otherwise it
        // reads all matching bills in the range and relies on the join below to pick the relevant
        // ones.
        if (sourcebillentryIds.size() < 2000) {
            factFilter.and("sourcebillentry", "in", sourcebillentryIds);
        }
        String selectFields = "billno,costcenter,sourcebillentry as srcEntryId";
        DataSet factBillDataSet = QueryServiceHelper.queryDataSet("fact", "cad_factnedoutputbill", selectFields,
                factFilter.toArray(), null);

        // Left join, so a differing entry without an inbound bill is still reported, with null
        // bill number and cost center.
        DataSet resultDs = compareDs.leftJoin(factBillDataSet).on("sourcebillentry", "srcEntryId")
                .select(new String[]{"sourcebillentry", "compamt", "actualcost"}, new String[]{"billno", "costcenter"}).finish();

        String curItem = ResManager.loadKDString("检查完工成本与完工入库成本存在差异", "ActAnalAction_15", "macc-aca-algox", new Object[0]);
        String detail = ResManager.loadKDString("检查完工成本与关联的完工入库单的核算成本记录是否存在差异。", "ActAnalAction_16", "macc-aca-algox", new Object[0]);
        DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);
        // Orders report lines by cost center and bill number.
        resultDs = resultDs.orderBy(new String[]{"costcenter", "billno"});

        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        try (DataSet finalDs = resultDs) {
            for (Row row : finalDs) {
                if (seq > ActAnalAction.MAX_ERROR_SIZE) break;
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter", row.getLong("costcenter"));
                newEntry.set("status", "1");
                newEntry.set("checkdetail", tipSubStr(String.format(
                        ResManager.loadKDString("完工入库归集单“%1$s”不满足“完工入库成本%2$s等于核算成本记录上的实际成本%3$s”。",
                                "ActAnalAction_17", "macc-aca-algox", new Object[0]),
                        row.getString("billno"), getBigDecimalStr(row.getBigDecimal("compamt")),
                        getBigDecimalStr(row.getBigDecimal("actualcost")))));
                newEntry.set("seq", seq++);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
    }

    /**
     * Checks that each cost object's previous-period closing cost plus closing adjustment equals
     * its current-period opening cost. It first compares totals per cost object from finalResult
     * rows. Only for cost objects that differ does it repeat the comparison per cost center and
     * subelement on detail rows, and it reports those lines.
     */
    public void calcPrePeriodAndCurPeriodCheck() {
        ActCostCalcArgs dataArgs = this.getContext().getInputArgs();
        // 上期期末+期末调整成本=本期期初成本
        // 第一步：按成本核算对象，根据上期和本期的汇总数据进行对比
        String sqlSelect = "entryentity.relacostobject costobject,entryentity.pdendamount+entryentity.endadjamt as endamt,0.0 startamt";
        // 上周期数据
        QFilter typeFilter = new QFilter("entryentity.type", "=", "finalResult");
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        // Previous-period rows via preBaseFilter, with the closing sum computed in the query and
        // startamt padded as 0.0.
        DataSet endDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, preBaseFilter }, null);

        sqlSelect = "entryentity.relacostobject costobject,0.0 as endamt,entryentity.pdstartamount startamt";
        // 当前周期数据
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        // Current-period rows via curBaseFilter, reusing the same finalResult type filter, with
        // endamt padded as 0.0.
        DataSet startDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, curBaseFilter }, null);

        DataSet resultDs = endDataSet.union(startDataSet);

        // Example: previous closing 1000 with adjustment -50 gives endamt 950. A current opening
        // of 950 sums to the same value and the cost object is dropped.
        DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("endamt").sum("startamt").finish();
        compareDs = dealDataZeroDs(compareDs, new String[] { "endamt", "startamt" });
        compareDs = compareDs.filter("endamt-startamt!=0");
        if (compareDs.isEmpty()) {
            logger.info("calcPrePeriodAndCurPeriodCheck-nodiff");
            compareDs.close();
            return;
        }
        logger.info("calcPrePeriodAndCurPeriodCheck-hasdiff");
        // 第二步：如果上期期末+期末调整成本 ！= 本期期初成本金额，那需要根据子要素进行对比，并输出检核数据，如果存在差异核算对象。

        Set<Long> costobjectIds = ActCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);

        sqlSelect = "entryentity.relacostobject.costcenter costcenter,entryentity.relacostobject costobject,entryentity.subelement subelement,entryentity.pdendamount endamt,entryentity.endadjamt as endadjamt,0.0 startamt";
        // 上周期子要素数据
        QFilter rangeQFilter = new QFilter("entryentity.relacostobject", "in", costobjectIds);
        // A fresh detail-type filter. The detail query keeps endamt and endadjamt as separate
        // columns so that the report can show both.
        typeFilter = new QFilter("entryentity.type", "=", "detail");
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        endDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, preBaseFilter, rangeQFilter }, null);

        sqlSelect = "entryentity.relacostobject.costcenter costcenter,entryentity.relacostobject costobject,entryentity.subelement subelement,0.0 as endamt,0.0 as endadjamt,entryentity.pdstartamount startamt";
        // 当前周期子要素数据
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        startDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, curBaseFilter, rangeQFilter }, null);

        resultDs = endDataSet.union(startDataSet);
        compareDs = resultDs.groupBy(new String[] { "costcenter", "costobject", "subelement" }).sum("endamt")
                .sum("endadjamt").sum("startamt").finish();
        compareDs = dealDataZeroDs(compareDs, new String[] { "endamt", "endadjamt", "startamt" });
        // The subelement comparison uses the same equation as the totals, with the adjustment
        // summed separately.
        compareDs = compareDs.filter("endamt+endadjamt-startamt!=0");
        // If totals differed but no cost center and subelement group does, the method returns
        // without creating a task record.
        if (compareDs.isEmpty()) {
            compareDs.close();
            return;
        }

        String curItem = ResManager.loadKDString("检查期初成本与上期期末是否一致", "ActAnalAction_18", "macc-aca-algox",
                new Object[0]);
        String detail = ResManager.loadKDString("检查期初成本与上期期末+期末调整成本是否存在差异。", "ActAnalAction_19",
                "macc-aca-algox", new Object[0]);
        DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);

        // Adds subelement and cost object names and orders by cost center, cost object and
        // subelement number.
        compareDs = relaSubElementAndCostObjectData(compareDs, costobjectIds,
                new String[] { "costcenter", "costobject", "subelementNo" });

        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        try (DataSet finalDs = compareDs) {
            for (Row row : finalDs) {
                if (seq > ActAnalAction.MAX_ERROR_SIZE) break;
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter", row.getLong("costcenter"));
                newEntry.set("status", "1");
                newEntry.set("checkdetail", tipSubStr(String.format(
                        ResManager.loadKDString("成本核算对象“%1$s/%2$s”成本子要素“%3$s/%4$s”不满足“上期期末成本%5$s+期末调整成本%6$s=本期期初成本%7$s”。",
                                "ActAnalAction_36", "macc-aca-algox", new Object[0]),
                        row.getString("costobjectNo"), row.getString("costobjectName"), row.getString("subelementNo"),
                        row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("endamt")),
                        getBigDecimalStr(row.getBigDecimal("endadjamt")),
                        getBigDecimalStr(row.getBigDecimal("startamt")))));
                newEntry.set("seq", seq++);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
    }

    /**
     * Checks that each cost object's current completion cost in the finalResult rows equals the
     * amount put into inventory for it from carry types other than B. Totals are compared per cost
     * object first. For the cost objects that differ, the comparison is repeated per cost center
     * and subelement, using the detail rows on one side and the inventory subelement on the other.
     */
    public void calcMainJoinFactAmtCheck() {
        ActCostCalcArgs dataArgs = this.getContext().getInputArgs();
        String sqlSelect = "entryentity.relacostobject costobject,entryentity.currcomamount as compamt,0.0 factamt";
        // Rows with zero completion cost are excluded from the completion side.
        QFilter amtFilter = new QFilter("entryentity.currcomamount", "!=", BigDecimal.ZERO);
        QFilter typeFilter = new QFilter("entryentity.type", "=", "finalResult");
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet compDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, curBaseFilter, amtFilter }, null);
        sqlSelect = "inventoryentryentity.invcostobject costobject,0.0 compamt,inventoryentryentity.inventoryamount as factamt";
        // The inventory side excludes carry type B rows, as in the completion cost check.
        typeFilter = new QFilter("inventoryentryentity.carrytype", "!=", "B");
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet factDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, curBaseFilter }, null);

        DataSet resultDs = compDataSet.union(factDataSet);
        // Example: completion 800 against inventory rows of 500 and 300 sums to 800 and 800, so
        // the cost object passes.
        DataSet compareDs = resultDs.groupBy(new String[] { "costobject" }).sum("compamt").sum("factamt").finish();
        compareDs = dealDataZeroDs(compareDs, new String[] { "compamt", "factamt" });
        compareDs = compareDs.filter("compamt-factamt!=0");
        if (compareDs.isEmpty()) {
            logger.info("calcMainJoinFactAmtCheck-nodiff");
            compareDs.close();
            return;
        }
        logger.info("calcMainJoinFactAmtCheck-hasdiff");
        // The ids of cost objects that failed the total comparison limit both subelement queries
        // through rangeQFilter.
        Set<Long> costobjectIds = ActCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);

        sqlSelect = "entryentity.relacostobject.costcenter costcenter,entryentity.relacostobject costobject,entryentity.subelement subelement,entryentity.currcomamount as compamt,0.0 factamt";
        amtFilter = new QFilter("entryentity.currcomamount", "!=", BigDecimal.ZERO);
        // type = detail
        typeFilter = new QFilter("entryentity.type", "=", "detail");
        QFilter rangeQFilter = new QFilter("entryentity.relacostobject", "in", costobjectIds);
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        compDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, curBaseFilter, amtFilter, rangeQFilter }, null);
        sqlSelect = "inventoryentryentity.invcostobject.costcenter costcenter,inventoryentryentity.invcostobject costobject,inventoryentryentity.inventorysubelement subelement,0.0 compamt,inventoryentryentity.inventoryamount as factamt";
        typeFilter = new QFilter("inventoryentryentity.carrytype", "!=", "B");
        rangeQFilter = new QFilter("inventoryentryentity.invcostobject", "in", costobjectIds);
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        factDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, curBaseFilter, rangeQFilter }, null);

        resultDs = compDataSet.union(factDataSet);
        compareDs = resultDs.groupBy(new String[] { "costcenter", "costobject", "subelement" }).sum("compamt")
                .sum("factamt").finish();
        compareDs = dealDataZeroDs(compareDs, new String[] { "compamt", "factamt" });
        // Groups that still differ at subelement level become report lines. If none do, nothing is
        // recorded.
        compareDs = compareDs.filter("compamt-factamt!=0");
        if (compareDs.isEmpty()) {
            compareDs.close();
            return;
        }

        String curItem = ResManager.loadKDString("检查主联副完工入库成本存在差异", "ActAnalAction_21", "macc-aca-algox", new Object[0]);
        String detail = ResManager.loadKDString("检查主联副工单的完工成本与关联的当期主联副入库成本是否存在差异。", "ActAnalAction_22",
                "macc-aca-algox", new Object[0]);
        DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);
        // Adds subelement and cost object names and orders by cost center, cost object and
        // subelement number.
        compareDs = relaSubElementAndCostObjectData(compareDs, costobjectIds,
                new String[] { "costcenter", "costobject", "subelementNo" });
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        try (DataSet finalDs = compareDs) {
            for (Row row : finalDs) {
                if (seq > ActAnalAction.MAX_ERROR_SIZE) break;
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter", row.getLong("costcenter"));
                newEntry.set("status", "1");
                newEntry.set("checkdetail",
                        tipSubStr(String.format(
                                ResManager.loadKDString(
                                        "成本核算对象“%1$s/%2$s”成本子要素“%3$s/%4$s”不满足“本期完工成本%5$s等于本期入库成本%6$s”。",
                                        "ActAnalAction_23", "macc-aca-algox", new Object[0]),
                                row.getString("costobjectNo"), row.getString("costobjectName"),
                                row.getString("subelementNo"), row.getString("subelementName"),
                                getBigDecimalStr(row.getBigDecimal("compamt")),
                                getBigDecimalStr(row.getBigDecimal("factamt")))));
                newEntry.set("seq", seq++);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
    }

    /**
     * Checks the process-level cost equation on finalResult process subentries, grouped by cost
     * object, process cost center and process entry id: opening plus opening adjustment plus input
     * plus carried-over must equal completion plus inbound plus closing. Each unbalanced group
     * becomes one report line.
     */
    public void processCalcDataCheck() {
        ActCostCalcArgs dataArgs = this.getContext().getInputArgs();
        String sqlSelect = "costobject,processentry.processsubentry.pcscostcenter costcenter,processentry.processsubentry.pcsprocessentryid processentryid,processentry.processsubentry.pcsstartamt as startamt"
                + ",processentry.processsubentry.pcsstartadjamt as startadjamt,processentry.processsubentry.pcscurramt as curramt"
                + ",processentry.processsubentry.pcscarryamt as carryamt,processentry.processsubentry.pcscomamt as compamt"
                + ",processentry.processsubentry.pcsfactamt as factamt,processentry.processsubentry.pcsendamt as endamt";
        QFilter typeFilter = new QFilter("processentry.pctype", "=", "finalResult");
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet currDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, curBaseFilter }, null);
        DataSet compareDs = currDataSet
                .groupBy(new String[] { "costobject", "costcenter", "processentryid" }).sum("startamt")
                .sum("startadjamt").sum("curramt").sum("carryamt").sum("compamt").sum("factamt").sum("endamt")
                .finish();
        compareDs = dealDataZeroDs(compareDs,
                new String[] { "startamt", "startadjamt", "curramt", "carryamt", "compamt", "factamt", "endamt" });
        // Example: 100 + 200 + 10 + 40 - 150 - 120 - 80 = 0, so that group passes. Any nonzero
        // result is reported.
        compareDs = compareDs.filter("startamt+curramt+startadjamt+carryamt-factamt-compamt-endamt!=0");
        if (compareDs.isEmpty()) {
            logger.info("processCalcDataCheck-nodiff");
            compareDs.close();
            return;
        }
        logger.info("processCalcDataCheck-hasdiff");
        Set<Long> costobjectIds = ActCalcHelper.getLongIdSetFromDs(compareDs, "costobject", true);
        String curItem = ResManager.loadKDString("检查工序成本等式存在偏差", "ActAnalAction_37", "macc-aca-algox", new Object[0]);
        String detail = ResManager.loadKDString(
                        "检查每个成本核算对象工序是否满足：“期初在产品成本+期初在产品成本调整单成本+本期投入成本+本期结转成本=完工成本+入库成本+期末在产品成本”。",
                        "ActAnalAction_38", "macc-aca-algox", new Object[0]);
        DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);

        // Only cost object number and name are joined, with no ordering, so lines follow the order
        // of the grouped dataset.
        compareDs = relaCostObjectData(compareDs, costobjectIds, null);
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        try (DataSet finalDs = compareDs) {
            for (Row row : finalDs) {
                if (seq > ActAnalAction.MAX_ERROR_SIZE) break;
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter", row.getLong("costcenter"));
                newEntry.set("status", "1");
                newEntry.set("checkdetail", tipSubStr(String.format(ResManager
                                .loadKDString(
                                        "成本核算对象“%1$s/%2$s”下工序成本中心不满足“期初在产%3$s+期初在产调整%4$s+本期投入%5$s+本期结转%6$s=本期完工%7$s+本期入库%8$s+期末在产%9$s”。",
                                        "ActAnalAction_39", "macc-aca-algox", new Object[0]), row.getString("costobjectNo"),
                        row.getString("costobjectName"), getBigDecimalStr(row.getBigDecimal("startamt")),
                        getBigDecimalStr(row.getBigDecimal("startadjamt")),
                        getBigDecimalStr(row.getBigDecimal("curramt")),
                        getBigDecimalStr(row.getBigDecimal("carryamt")),
                        getBigDecimalStr(row.getBigDecimal("compamt")),
                        getBigDecimalStr(row.getBigDecimal("factamt")),
                        getBigDecimalStr(row.getBigDecimal("endamt")))));
                newEntry.set("seq", seq++);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
    }

    /**
     * Checks the cost equation opening plus opening adjustment plus input equals completion plus
     * closing. Totals are compared per cost object on finalResult rows first, then per cost center
     * and subelement on detail rows for the cost objects that fail.
     */
    public void calcDataCheck() {

        ActCostCalcArgs dataArgs = this.getContext().getInputArgs();

        String sqlSelect = "costobject,entryentity.pdstartamount as startamt,entryentity.startadjamt as startadjamt,entryentity.pdcurramount as curramt,"
                + "entryentity.currcomamount as compamt,entryentity.pdendamount as endamt";
        QFilter typeFilter = new QFilter("entryentity.type", "=", "finalResult");
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet currDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, curBaseFilter }, null);
        DataSet compareDs = currDataSet.groupBy(new String[] { "costobject" }).sum("startamt").sum("startadjamt")
                .sum("curramt").sum("compamt").sum("endamt").finish();
        compareDs = dealDataZeroDs(compareDs, new String[] { "startamt", "startadjamt", "curramt", "compamt", "endamt" });
        // Example: 100 + 300 + 0 - 250 - 150 = 0 passes. A closing of 140 instead would leave 10
        // and flag the cost object.
        compareDs = compareDs.filter("startamt+curramt+startadjamt-compamt-endamt!=0");
        if (compareDs.isEmpty()) {
            logger.info("calcDataCheck-nodiff");
            compareDs.close();
            return;
        }
        logger.info("calcDataCheck-hasdiff");
        // The ids of failing cost objects restrict the detail query through rangeQFilter on
        // costobject.
        Set<Long> costobjectIds = ActCalcHelper.getLongIdSetFromDs(compareDs, "costobject", false);
        // 获取子要素数据
        sqlSelect = "costcenter,costobject,entryentity.subelement subelement,entryentity.pdstartamount as startamt,entryentity.startadjamt as startadjamt,"
                + "entryentity.pdcurramount as curramt,entryentity.currcomamount as compamt,entryentity.pdendamount as endamt";
        typeFilter = new QFilter("entryentity.type", "=", "detail");
        QFilter rangeQFilter = new QFilter("costobject", "in", costobjectIds);
        typeFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
        currDataSet = QueryServiceHelper.queryDataSet("loadSubElementMfgFeeal", "aca_calcresult", sqlSelect,
                new QFilter[] { typeFilter, curBaseFilter, rangeQFilter }, null);
        compareDs = currDataSet.groupBy(new String[] { "costcenter", "costobject", "subelement" }).sum("startamt")
                .sum("startadjamt").sum("curramt").sum("compamt").sum("endamt").finish();
        compareDs = dealDataZeroDs(compareDs, new String[] { "startamt", "startadjamt", "curramt", "compamt", "endamt" });
        // Same equation at subelement level. If every subelement balances, nothing is recorded.
        compareDs = compareDs.filter("startamt+curramt+startadjamt-compamt-endamt!=0");
        if (compareDs.isEmpty()) {
            compareDs.close();
            return;
        }
        String curItem = ResManager.loadKDString("检查成本等式存在偏差", "ActAnalAction_24", "macc-aca-algox", new Object[0]);
        String detail = ResManager.loadKDString(
                        "检查每个成本核算对象是否满足：“期初在产品成本+期初在产品成本调整单成本+本期投入成本=完工成本+期末在产品成本”。",
                        "ActAnalAction_32", "macc-aca-algox", new Object[0]);

        DynamicObject checkDetail = getTaskRecordEntry(dataArgs, curItem, detail);

        // Adds subelement and cost object names and orders by cost center, cost object and
        // subelement number.
        compareDs = relaSubElementAndCostObjectData(compareDs, costobjectIds,
                new String[] { "costcenter", "costobject", "subelementNo" });
        DynamicObjectCollection entryList = checkDetail.getDynamicObjectCollection("entryentity");
        int seq = 0;
        try (DataSet finalDs = compareDs) {
            for (Row row : finalDs) {
                if (seq > ActAnalAction.MAX_ERROR_SIZE) break;
                DynamicObject newEntry = entryList.addNew();
                newEntry.set("entrycostcenter", row.getLong("costcenter"));
                newEntry.set("status", "1");
                newEntry.set("checkdetail",
                        tipSubStr(String.format(ResManager.loadKDString(
                                        "成本核算对象“%1$s/%2$s”成本子要素“%3$s/%4$s”不满足“期初在产%5$s+期初在产调整%6$s+本期投入%7$s=本期完工%8$s+期末在产%9$s”。",
                                        "ActAnalAction_33", "macc-aca-algox", new Object[0]), row.getString("costobjectNo"),
                                row.getString("costobjectName"), row.getString("subelementNo"),
                                row.getString("subelementName"), getBigDecimalStr(row.getBigDecimal("startamt")),
                                getBigDecimalStr(row.getBigDecimal("startadjamt")),
                                getBigDecimalStr(row.getBigDecimal("curramt")),
                                getBigDecimalStr(row.getBigDecimal("compamt")),
                                getBigDecimalStr(row.getBigDecimal("endamt")))));
                newEntry.set("seq", seq++);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { checkDetail });
    }

    /**
     * Synchronized because concurrent checks call it. It creates the task record entry with status
     * "2", then updates it to "3" or "7" per setError with the detail text. It returns an unsaved
     * report header whose id is the entry id from the tuple, so the report is keyed to the task
     * entry. Callers add the lines and save it.
     */
    private synchronized DynamicObject getTaskRecordEntry(ActCostCalcArgs dataArgs, String curItem, String detail) {
        String status = setError ? "3" : "7";
        Tuple2<Integer, Long> tuple = saveTaskRecordEntryRtEntryId(curItem, TaskConfigConstant.PENIODEND_MATLEVEL, "2", "");
        upateTaskRecordDetail(TaskConfigConstant.PENIODEND_MATLEVEL, status, tuple.t1, detail, null, null);
        return createCalcCheckDetail(dataArgs, tuple.t2, detail);
    }

    /**
     * Left joins every subelement, because the lookup query has no filter, to add number and name,
     * then adds cost object data when ids are given and orders when orderBys is given. Rows
     * without a match keep null names.
     */
    private DataSet relaSubElementAndCostObjectData(DataSet ds, Set<Long> costobjectIds, String[] orderBys) {
        DataSet subElementDs = QueryServiceHelper.queryDataSet("queryCalResult", "cad_subelement","id, number subelementNo,name subelementName", null, "");
        DataSet resultDs = ds.leftJoin(subElementDs).on("subelement", "id")
                .select(ds.getRowMeta().getFieldNames(), new String[] { "subelementNo", "subelementName" }).finish();
        if(costobjectIds != null)
            resultDs = relaCostObjectData(resultDs, costobjectIds, null);
        if(orderBys != null)
            resultDs = resultDs.orderBy(orderBys);
        return resultDs;
    }

    /**
     * Adds costobjectNo and costobjectName by left joining only the listed cost objects. It orders
     * the result only when orderBys is not null.
     */
    private DataSet relaCostObjectData(DataSet ds, Set<Long> costobjectIds, String[] orderBys) {
        QFilter filter = new QFilter("id", "in", costobjectIds);
        DataSet costobjectDs = QueryServiceHelper.queryDataSet("queryCalResult", "cad_costobject", "id, billno costobjectNo,name costobjectName", filter.toArray(), null);
        ds = ds.leftJoin(costobjectDs).on("costobject", "id")
                .select(ds.getRowMeta().getFieldNames(), new String[] { "costobjectNo", "costobjectName" }).finish();
        if(orderBys != null)
            ds = ds.orderBy(orderBys);
        return ds;
    }

    /**
     * Adds matNo and matName for the listed materials by left joining on submaterial, and orders
     * only when orderBys is given.
     */
    private DataSet relaMatData(DataSet ds, Set<Long> matIds, String[] orderBys) {
        QFilter filter = new QFilter("id", "in", matIds);
        DataSet matDs = QueryServiceHelper.queryDataSet("queryCalResult", "bd_material","id, number matNo,name matName", filter.toArray(), null);
        ds = ds.leftJoin(matDs).on("submaterial", "id")
                .select(ds.getRowMeta().getFieldNames(), new String[] { "matNo", "matName" }).finish();
        if(orderBys != null)
            ds = ds.orderBy(orderBys);
        return ds;
    }

    /**
     * Formats amounts for messages. Null becomes "0", 12.500 becomes "12.5", and 1000 stays "1000"
     * rather than the exponent form that stripTrailingZeros alone would give.
     */
    private String getBigDecimalStr(BigDecimal val) {
        if (val == null)
            return "0";
        return val.stripTrailingZeros().toPlainString();
    }

    /**
     * Replaces each listed column with a null-to-0.0 case expression under the same name. The
     * other columns keep their order and the listed ones move to the end. Example: columns
     * costobject, startamt, endamt with fields startamt give costobject, endamt, startamt.
     */
    private DataSet dealDataZeroDs(DataSet ds, String[] fields) {
        List<String> list = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));
        list.removeAll(Arrays.asList(fields));
        for (String field : fields) {
            list.add(String.format("case when %s is null then 0.0 else %s end %s", field, field, field));
        }
        return ds.select(list.toArray(new String[0]));
    }

    /**
     * Registers the item with status "2" first, then sets it to "3" or "7" with a link to the
     * aca_matcalcanalrpt report when differences exist, or to "4" when none do. The differences
     * are not itemized here.
     */
    public void matInputCheck() {

        String curItem = ResManager.loadKDString("计算结果对账表（材料费用）", "ActAnalAction_1", "macc-aca-algox",
                new Object[0]);

        int taskSeq = (Integer) this.saveTaskRecordEntryRtEntryId(curItem, TaskConfigConstant.PENIODEND_MATLEVEL, "2", null).t1;
        DataSet matDataSet = this.getMatDsCheckResult();
        try (DataSet checkDs = matDataSet) {
            if (!checkDs.isEmpty()) {
                checkDs.close();
                String status = this.setError ? "3" : "7";
                String detail = ResManager.loadKDString("计算结果对账表（材料费用）存在差异数据，请联查计算结果对账表（材料费用）。", "ActAnalAction_2", "macc-aca-algox", new Object[0]);
                this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_MATLEVEL, status, taskSeq, detail, this.getSubParam(), "aca_matcalcanalrpt");
            } else {
                this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_MATLEVEL, "4", taskSeq);
            }
        }
    }

    /**
     * Registers the item, then asks the inventory accounting service to recalculate balances for
     * this cost account and period. A failure is caught and recorded as status "7" with the
     * message, regardless of setError. Success sets "4".
     */
    public void checkBalUpdate() {
        String curItem = ResManager.loadKDString("存货余额更新", "ActAnalAction_42", "macc-aca-algox", new Object[0]);
        int taskSeq = (Integer) this.saveTaskRecordEntryRtEntryId(curItem, TaskConfigConstant.PENIODEND_MATLEVEL, "2", null).t1;

        ActCostCalcArgs dataArgs = this.getContext().getInputArgs();
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        params.put("costaccount", dataArgs.getCostAccountId());
        params.put("periodId", dataArgs.getPeriodId());
        String errorMsg = null;
        try {
            // 调用存货核算微服务ReCalcBalance更新余额数据
            DispatchServiceHelper.invokeBizService("fi", "calx",
                    "ReCalcBalance", "reCalBalByOtherSys",
                    new Object[]{params});
        } catch (Exception ex) {
            errorMsg = String.format(ResManager.loadKDString("余额更新出错：%s", "ActAnalAction_44", "macc-aca-algox", new Object[0]), ex.getMessage());
            logger.error("调用存货核算微服务ReCalcBalance的recalCalcBalance方法失败。", ex);
        }
        if (errorMsg != null) {
            upateTaskRecordDetail(TaskConfigConstant.PENIODEND_MATLEVEL, "7", taskSeq, errorMsg, errorMsg, null);

        } else
            this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_MATLEVEL, "4", taskSeq, null, null, null);
    }

    /**
     * Synchronized so that parallel checks do not call the shared recorder at the same time.
     * Callers use t1 as the entry's sequence and t2 as its id.
     */
    @Override
    protected synchronized Tuple2<Integer, Long> saveTaskRecordEntryRtEntryId(String item, Long taskDetailId, String status, String bigtext) {
        return this.taskRecorder.saveTaskRecordEntryRtEntryId(item, taskDetailId, status, bigtext);
    }

    /**
     * Synchronized short form used by checks that pass, setting only status and sequence.
     */
    @Override
    protected synchronized void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq) {
        this.taskRecorder.upateTaskRecordDetail(taskConfigDetailId, status, seq);
    }

    /**
     * Synchronized form that also stores the detail text, the sub-parameter and the entity to open
     * from the task entry.
     */
    private synchronized void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq, String detail, String subParam, String subNextEntity) {
        this.taskRecorder.upateTaskRecordDetail(taskConfigDetailId, status, seq, detail, subParam, subNextEntity);
    }

    /**
     * Sums, per cost object, current material input from calculation results with related product
     * type "C" and allocated amounts from aca allocation bills with status "2", then keeps cost
     * objects whose sums differ. Example: input 500 against allocations of 300 and 200 matches and
     * is dropped.
     */
    private DataSet getMatDsCheckResult() {
        ActCostCalcArgs dataArgs = this.getContext().getInputArgs();
        String selectFields = "costobject,entryentity.pdcurramount pdcurramount,0.0 allocamt";
        QFilter filter = new QFilter("org", "=", dataArgs.getOrgId());
        filter.and("costaccount", "=", dataArgs.getCostAccountId());
        filter.and("period", "=", dataArgs.getPeriodId());
        filter.and("entryentity.feetype", "=", "materialFee"); // 材料费
        filter.and("entryentity.relaproducttype", "=", "C");
        filter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet clacDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("getCalcDataSetInfo"), "aca_calcresult", selectFields,
                filter.toArray(), null);

        selectFields = "entryentity.costobejctentry costobject,0.0 pdcurramount,entryentity.amount allocamt";
        filter = new QFilter("org", "=", dataArgs.getOrgId());
        filter.and("costaccount", "=", dataArgs.getCostAccountId());
        filter.and("period", "=", dataArgs.getPeriodId());
        filter.and("allocstatus", "=", "2");
        filter.and("appnum", "=", "aca");
        DataSet matDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("getMatAllocateDataSetInfo"),
                "aca_matalloc", selectFields, filter.toArray(), null);
        clacDataSet = clacDataSet.union(matDataSet);
        clacDataSet = clacDataSet.groupBy(new String[] { "costobject" }).sum("allocamt").sum("pdcurramount").finish();
        return clacDataSet.filter("allocamt!=pdcurramount");

    }

    /**
     * Same flow as matInputCheck for actual expenses, linking failures to the aca_mfgcocalcanalrpt
     * report.
     */
    public void mfgInputCheck() {

        String curItem = ResManager.loadKDString("计算结果对账表（实际费用）", "ActAnalAction_40", "macc-aca-algox",
                new Object[0]);
        int taskSeq = (Integer) this.saveTaskRecordEntryRtEntryId(curItem, TaskConfigConstant.PENIODEND_MATLEVEL, "2", null).t1;

        DataSet mfgcoDataSet = this.getMfgfeeCheckResult();
        try (DataSet checkDs = mfgcoDataSet) {
            if (!checkDs.isEmpty()) {
                checkDs.close();
                String status = this.setError ? "3" : "7";
                String detail = ResManager.loadKDString("“计算结果对账表（实际费用）”存在差异数据，请查询报表。", "ActAnalAction_41", "macc-aca-algox", new Object[0]);
                this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_MATLEVEL, status, taskSeq, detail, this.getSubParam(), "aca_mfgcocalcanalrpt");
            } else {
                this.upateTaskRecordDetail(TaskConfigConstant.PENIODEND_MATLEVEL, "4", taskSeq);
            }
        }
    }

    /**
     * Compares, per cost object, current manufacturing fee input in calculation results with
     * allocated amounts from cad_mfgfeeallocco bills with status "2".
     */
    private DataSet getMfgfeeCheckResult() {
        ActCostCalcArgs dataArgs = this.getContext().getInputArgs();
        String selectFields = "costobject,entryentity.pdcurramount pdcurramount,0.0 allocamt";
        QFilter filter = new QFilter("org", "=", dataArgs.getOrgId());
        filter.and("costaccount", "=", dataArgs.getCostAccountId());
        filter.and("period", "=", dataArgs.getPeriodId());
        filter.and(new QFilter("entryentity.feetype", "=", "mfgFee"));
        filter.and(new QFilter("entryentity.relaproducttype", "=", "C"));
        filter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet clacDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("getCalcDataSetInfo"), "aca_calcresult", selectFields,
                filter.toArray(), null);
        selectFields = "entryentity.costobject costobject,entryentity.costobject.mainproobj mainproobj,entryentity.allocamt allocamt";
        filter = ActCalcHelper.getGroupOrgCostaccountQFilter(dataArgs, "cad_mfgfeeallocco");
        filter.and("period", "=", dataArgs.getPeriodId());
        filter.and(new QFilter("allocstatus", "=", "2"));
        filter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet mfgcoDataSet = QueryServiceHelper.queryDataSet(this.getAlgoKey("getMfgcoDataSetInfo"),
                "cad_mfgfeeallocco", selectFields, filter.toArray(), null);
        // Allocations are credited to the main product object when one is set. Example: cost
        // object 11 with mainproobj 10 is summed under 10, and one with mainproobj 0 keeps its own
        // id.
        mfgcoDataSet = mfgcoDataSet.select(
                "case when mainproobj>0 then mainproobj else costobject end costobject,0.0 pdcurramount,allocamt");
        clacDataSet = clacDataSet.union(mfgcoDataSet);
        clacDataSet = clacDataSet.groupBy(new String[] { "costobject" }).sum("allocamt").sum("pdcurramount").finish();
        return clacDataSet.filter("allocamt!=pdcurramount");

    }

    /**
     * Builds an unsaved aca_calcreportdetail header with the given id, the run's organization,
     * cost account, period and currency, and the current time. The item name passed by callers is
     * the check's detail text.
     */
    private static DynamicObject createCalcCheckDetail(ActCostCalcArgs args, long entryId, String itemName) {
        DynamicObject checkDetail = BusinessDataServiceHelper.newDynamicObject("aca_calcreportdetail");
        checkDetail.set("id", entryId);
        checkDetail.set("org", args.getOrgId());
        checkDetail.set("costaccount", args.getCostAccountId());
        checkDetail.set("period", args.getPeriodId());
        checkDetail.set("currency", args.getCurrencyId());
        checkDetail.set("checkitemdesc", itemName);
        checkDetail.set("calcdate", TimeServiceHelper.now());
        return checkDetail;
    }

    /**
     * Keeps at most the first 250 characters. Shorter messages are unchanged, and
     * StringUtils.substring returns null for null input.
     */
    private String tipSubStr(String tip) {
        return StringUtils.substring(tip, 0, 250);
    }

    /**
     * Serializes the organization, cost account and period ids as JSON. The report checks pass it
     * with their failure status so the linked report can open on the same run.
     */
    private String getSubParam() {
        ActCostCalcArgs args = this.getContext().getInputArgs();
        JSONObject params = new JSONObject();
        params.accumulate("orgId", args.getOrgId());
        params.accumulate("costaccountId", args.getCostAccountId());
        params.accumulate("periodId", args.getPeriodId());
        return params.toString();
    }
}
