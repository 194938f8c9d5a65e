/*
 * For accounts flagged for profit-center calculation, rebuilds the result bills that carry
 * manufacturing fees allocated to another profit center. It records a task entry and deletes this
 * account and period's existing bills of that kind. It then queries the matching fee allocation
 * rows and sums their amounts per cost center, cost object, profit center, material, element,
 * sub-element and outsourcing type. An AlgoX session groups these sums by cost center, cost object
 * and profit center, and ActProfitCenterSaveFunction saves one bill per group. The task record is
 * marked done only after the session commits.
 */
package kd.macc.aca.algox.costcalc.action;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.IgnoreOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.aca.algox.common.TaskConfigConstant;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;

import org.apache.commons.beanutils.BeanUtils;

/**
 * 对方利润中心计算
 */
public class ActProfitCenterAction extends AbstractActCalcAction {

    protected static final Log logger = LogFactory.getLog(ActProfitCenterAction.class);
    protected static final String algoKey =ActProfitCenterAction.class.getName();

    @Override
    protected void doExecute() {
        ActCostCalcArgs args = getContext().getInputArgs();
        // Returns before any task record is written when profit-center calculation is off.
        if (!args.isProfitCenterCalc()){
            return;
        }
        String curItem = ResManager.loadKDString("对方利润中心计算", "ActProfitCenterAction_0", "macc-aca-algox", new Object[0]);
        int taskSeq = getResultManager().getTaskRecorder().saveTaskRecordEntry(curItem, TaskConfigConstant.PENIODEND_COSTCALC, "2");
        // 删除已存在的结果单数据
        clearOtherProfitCenterData(args);
        // 取制造费用分配数据
        DataSet mfgAlloc = buildMfgFeeAllocDataSet(args);
        // 合计一下
        mfgAlloc=mfgAlloc.groupBy(new String[]{"costCenterId","costObjectId","profitcenterId","material","elementId","subElementId","outsourcetype"}).sum("amount").finish();
        // 保存计算结果单
        JobSession session = AlgoX.createSession(algoKey);
        // Grouping by the three keys hands each reduce call every summed row that belongs to one
        // bill.
        DataSetX dataSetX = session.fromInput(new DataSetInput(mfgAlloc));
        dataSetX = dataSetX.groupBy(new String[]{"costCenterId","costObjectId","profitcenterId"})
                .reduceGroup(new ActProfitCenterSaveFunction(getActCostCalcArgsVo(args)));
        dataSetX.output(new IgnoreOutput());
        try {
            logger.info("【对方利润中心计算结果单数据保存】开始");
            long start = System.currentTimeMillis();
            // Waits up to two hours. A failure is logged and rethrown, so the task record below is
            // not updated.
            session.commit(2, TimeUnit.HOURS);
            logger.info("【对方利润中心计算结果单数据保存】结束，耗时{}", (System.currentTimeMillis() - start));
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
        getResultManager().getTaskRecorder().upateTaskRecord(0, null);
        // 更新运行状态
        upateTaskRecordDetail(TaskConfigConstant.PENIODEND_COSTCALC, "4", taskSeq);
    }

    /**
     * Collects every matching id first, then deletes in batches of 2000. For example, 4500 ids
     * give three delete calls of 2000, 2000 and 500; no ids means no delete call.
     */
    public void clearOtherProfitCenterData(ActCostCalcArgs args) {
       QFilter filter = new QFilter("costaccount", "=", args.getCostAccountId());
       filter.and("period", "=", args.getPeriodId());
       filter.and("isotherprofitcenter", "=", "1");
       List<Long> idList = new ArrayList<>(64);
       try(DataSet dataSet=QueryServiceHelper.queryDataSet(algoKey,"aca_calcresult","id",filter.toArray(),null)) {
           for (Row row : dataSet) {
               idList.add(row.getLong("id"));
           }
       }
       if (!idList.isEmpty()){
           List<List<Long>> lists = Lists.partition(idList, 2000);
           for (List<Long> list : lists) {
               DeleteServiceHelper.delete("aca_calcresult", new QFilter[]{new QFilter("id","in",list.toArray())});
           }
       }
    }

    /**
     * Selects only rows with allocstatus "2" that are flagged for another profit center, aliasing
     * the fields to the names that the grouping and the save function read.
     */
    public DataSet buildMfgFeeAllocDataSet(ActCostCalcArgs args){
        QFilter filter = new QFilter("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        filter.and("isotherprofitcenter", "=", "1");
        String selectFields="entryentity.costobject.costcenter as costCenterId," +
                "entryentity.costobject as costObjectId,"+
                "profitcenter as profitcenterId,"+
                 "entryentity.costobject.material material,"+
                "element as elementId,"+
                "subelement as subElementId,"+
                "entryentity.outsourcetype as outsourcetype,"+
                "entryentity.allocamt as amount";
        DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, "cad_mfgfeeallocco", selectFields, filter.toArray(), null);
        logger.info("【对方利润中心取制造费用分配】条件:{}", filter.toString());
        return dataset;
    }


    /**
     * Copies the args bean's properties into a new Vo for the save function; any copy failure
     * becomes a KDBizException.
     */
    protected ActCostCalcArgsVo getActCostCalcArgsVo(ActCostCalcArgs args) {
        ActCostCalcArgsVo vo = new ActCostCalcArgsVo();
        try {
            BeanUtils.copyProperties(vo, args);
            return vo;
        } catch (Exception ex){
            logger.error("copy protertity error", ex);
            throw new KDBizException("copy protertity error");
        }
    }
}
