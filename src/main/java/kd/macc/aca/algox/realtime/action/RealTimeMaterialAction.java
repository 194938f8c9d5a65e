/*
 * Runs the material side of a real-time cost calculation for one organisation, cost account and
 * date range. When calculation is enabled, it reads material allocation records with allocation
 * status "2" and sorts their materials into return items and ordinary ones. Materials that have
 * matching cost-record entries in the same range are removed from both groups. Ordinary materials
 * then go to the inventory accounting outbound calculation, and return materials go to a
 * cost-price update. Finally the allocation records are processed in batches, with non-merged
 * records handled before merged ones.
 */
package kd.macc.aca.algox.realtime.action;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.action.AbstractActCalcAction;
import kd.macc.aca.algox.costcalc.action.ActCalcCallCalOutException;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.realtime.RealTimeCostCalcArgs;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class RealTimeMaterialAction extends AbstractActCalcAction {

    private static final Log logger = LogFactory.getLog(RealTimeMaterialAction.class);

    @Override
	protected void doExecute() {
        RealTimeCostCalcArgs args = getContext().getRealTimeInputArgs();
        // When the args say not to calculate, nothing is queried, updated or reallocated.
        if(!args.getCalc()) {
        	return;
        }      
        
        QFilter filter = new QFilter("org", "=", args.getOrgId());
		filter.and("appnum", "=", "aca");
		filter.and("bizdate", ">=", args.getStartDate());
		filter.and("bizdate", "<", args.getEndDate());
		// The cost-object filter is added only for a non-empty set, so an empty or null set leaves
		// all cost objects in scope.
		if (!CadEmptyUtils.isEmpty(args.getCalcCostObjectSet())) {
			filter.and("entryentity.costobejctentry", "in", args.getCalcCostObjectSet());
		}
        QFilter accountQFilter = new QFilter("costaccount", "=", args.getCostAccountId());
        QFilter statusQFilter = new QFilter("allocstatus", "=", "2");
        
        // allMatIdSet is the union used for the cost-record lookup. A material found on both a
        // return row and an ordinary row lands in both returnMatIdSet and matIdSet.
        Set<Long> allMatIdSet = new HashSet<Long>(128);        
        Set<Long> matIdSet = new HashSet<Long>(128);
        Set<Long> matCollectIds = new HashSet<Long>(128);
        Set<Long> matAllocIds = new HashSet<Long>(128);
        Set<Long> returnMatIdSet = new HashSet<Long>(128);
        
        try (DataSet tmpDataSet = QueryServiceHelper.queryDataSet("getMatAllocMaterial",
                "aca_matalloc", "id,isreturnitem,material,matcollect", new QFilter[] {filter, accountQFilter, statusQFilter}, null);) {
            // Each row adds its material to exactly one of the two split sets and to the union,
            // and also records its matcollect id and its own allocation id.
            tmpDataSet.forEach(s -> {
                long materialId = s.getLong("material");
                if(s.getBoolean("isreturnitem")) {
                	returnMatIdSet.add(materialId);
                }else {
                    matIdSet.add(materialId);
                }
                allMatIdSet.add(materialId);   
                matCollectIds.add(s.getLong("matcollect"));
                
                matAllocIds.add(s.getLong("id"));
            });
        }
        
        // Finds which of the collected materials have cost-record entries in this org, account and
        // period, with account type C or E and a data type other than 'A'.
        QFilter qFilter = new QFilter("calorg", "=", args.getOrgId());
        qFilter.and("costaccount", "=", args.getCostAccountId());
        qFilter.and("entry.material", "in", allMatIdSet);
        qFilter.and("entry.accounttype", "in", new String[]{"C", "E"});
        qFilter.and("datatype", "!=", Character.valueOf('A'));
        qFilter.and("bookdate", ">=", args.getStartDate());
        qFilter.and("bookdate", "<", args.getEndDate());
        Set<Long> realTimeMatIds = new HashSet<>(128);
        try (DataSet costRecordDs = QueryServiceHelper.queryDataSet("getCostRecord",
                "cal_costrecord_subentity", "entry.material material", qFilter.toArray(), null);) {
            costRecordDs.forEach(s -> realTimeMatIds.add(s.getLong("material")));
        }

        if (!CadEmptyUtils.isEmpty(realTimeMatIds)) {
            logger.info("排除计价方法为实时的物料个数：{}", realTimeMatIds.size());
            // Only the two split sets are trimmed. matAllocIds keeps every allocation record, so
            // autoMatAlloc still processes records whose materials were excluded here.
            returnMatIdSet.removeAll(realTimeMatIds);
            matIdSet.removeAll(realTimeMatIds);
        }
        
        // The args receive the matcollect ids gathered above, while the allocation record ids stay
        // local and are passed to autoMatAlloc.
        args.setMatAllocIds(matCollectIds);

        ActCostCalcDataInputFactory datainputFactory = new ActCostCalcDataInputFactory();
		if (!CadEmptyUtils.isEmpty(matIdSet)) { 
			
			// The factory's concurrency mode becomes part of the shared parameters for the
			// outbound calculation, together with the fixed "A" and true arguments.
			boolean acaCalcOutParallel = datainputFactory.getCalcConcurrencyMode();
			Map<String, Object> commonParam = datainputFactory.buildCalcOutCostCommonParam("A", acaCalcOutParallel, true);
	        calculatOutService(args, matIdSet , commonParam);
	        
		}
		//返工物料，直接更新成本价格
        if (!CadEmptyUtils.isEmpty(returnMatIdSet)) {
            updateCostFromCostPriceService(args, returnMatIdSet);
        }
        // Reached only when neither service call threw, and it runs even when both material sets
        // ended up empty.
        autoMatAlloc(args, matAllocIds);
    }
    
    private void autoMatAlloc(RealTimeCostCalcArgs args, Set<Long> matAllocIds) {
    	// Copies period, scale and currency settings from the real-time args into a fresh
    	// ActCostCalcArgs, with cost-element calculation turned off.
    	ActCostCalcArgs actargs = new ActCostCalcArgs();
        actargs.setOrgId(args.getOrgId());
		actargs.setCostAccountId(args.getCostAccountId());
		actargs.setPeriodId(args.getPeriodId());
		actargs.setStartDate(args.getStartDate());
		actargs.setEndDate(args.getEndDate());
		actargs.setAmtScale(args.getAmtScale());
		actargs.setPriceScale(args.getPriceScale());
		actargs.setCalbyCostElement(false);
		actargs.setCurrencyId(args.getCurrencyId());		
		actargs.setPrePeriodId(args.getPrePeriodId());
		
		List<Long> mergeList = new ArrayList<>();
		List<Long> notMergeList = new ArrayList<>();
		DataSet tmpDataSet = QueryServiceHelper.queryDataSet("getMatAllocMaterial", "aca_matalloc",
				"id,merge", new QFilter[] { new QFilter("id", "in", matAllocIds) }, null);
		try (DataSet closing = tmpDataSet) {
			for (Row row : tmpDataSet) {
				Boolean mergeValue = row.getBoolean("merge");
				// A null merge flag counts as not merged.
				if (mergeValue != null && mergeValue) {
					mergeList.add(row.getLong("id"));
				} else {
					notMergeList.add(row.getLong("id"));
				}
			}
		}

		// Ids are sent in chunks of at most 2000 along with the chunk index and chunk count. For
		// example, 4500 non-merged ids give three calls of 2000, 2000 and 500 with indexes 0 to 2
		// and a total of 3.
		List<List<Long>> partArrIds = Lists.partition(new ArrayList<>(notMergeList), 2000);
		for (int i = 0; i < partArrIds.size(); i++) {
			ActCalcHelper.batchDealMatAllocNew(actargs, partArrIds.get(i), i, partArrIds.size(), false);
		}

		// Merged records are handled only after every non-merged chunk has finished, and the last
		// argument is true for them.
		partArrIds = Lists.partition(new ArrayList<>(mergeList), 2000);
		for (int i = 0; i < partArrIds.size(); i++) {
			ActCalcHelper.batchDealMatAllocNew(actargs, partArrIds.get(i), i, partArrIds.size(), true);
		}
    }
    
    private void updateCostFromCostPriceService(RealTimeCostCalcArgs args, Set<Long> matIdSet) {
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger,
                ResManager.loadKDString("index%s【返工物料更新价格updateCostFromCostPrice】开始",
                        "RealTimeMaterialAction_0", "macc-aca-algox"));
        long start = System.currentTimeMillis();
        // The cost-price service takes a map from cost account to materials, and here it always
        // holds one entry for the current account.
        Map<Long, Set<Long>> bizParam = new HashMap<>(); 
        bizParam.put(args.getCostAccountId(), matIdSet);
        Map<String, Object> commonParam = new HashMap<>();
        commonParam.put("priceobject", "K");
        commonParam.put("entityobject", "cal_out_calculate");
        Map<Object, Object> result = (Map<Object, Object>) DispatchServiceHelper.invokeBizService("fi", "cal",
                "CostPrice4CostRecordService", "updateCostFromCostPrice", new Object[]{bizParam, commonParam});
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger,
                String.format(
                        ResManager.loadKDString("【返工物料更新价格updateCostFromCostPrice】结束，耗时：%s",
                                "RealTimeMaterialAction_1", "macc-aca-algox"),
                        System.currentTimeMillis() - start));
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(
                ResManager.loadKDString("【返工物料更新价格updateCostFromCostPrice】结束，返回值：%s",
                        "RealTimeMaterialAction_2", "macc-aca-algox"),
                result));
        // Only a success value whose text is "0" counts as failure. A null result or a missing
        // success key is treated as success, and on failure the service's msg is logged and
        // thrown.
        if (result != null && result.get("success") != null && "0".equals(result.get("success").toString())) {
            String tipMsg = ResManager.loadKDString("返工物料更新价格失败：%s", "RealTimeMaterialAction_3",
                    "macc-aca-algox");
            tipMsg = String.format(tipMsg, result.get("msg"));
            LogUtils.logError(args.getGetLogUniqueKey(), logger, tipMsg);
            throw new KDBizException(tipMsg);
        }
    }
    
    /**
     * 调用存货核算出库核算服务
     * 
     * @param args
     * @param matIdSet
     * @param commonParam
     */
    private void calculatOutService(RealTimeCostCalcArgs args, Set<Long> matIdSet, Map<String, Object> commonParam) {
        long start;
    	try {
	        // start is assigned inside the try, but every catch rethrows, so the timing log below
	        // only runs after a successful call.
	        start = System.currentTimeMillis();
			List<Map<String, Object>> bizParamList = new ArrayList<>();
			Map<String, Object> bizParam = new HashMap<>();
			bizParam.put("costaccount", args.getCostAccountId());
			bizParam.put("materials", matIdSet);
			bizParamList.add(bizParam);
	        Map<Object, Object> result = null;
	        try (TXHandle h = TX.notSupported()) {
	        	// 挂起当前事务后调用
	        	result = (Map<Object, Object>) DispatchServiceHelper.invokeBizService("fi", "calx", "CalculateOutService",
	                    "calculateOutForResult", new Object[] { commonParam, bizParamList });
	        }
	        // A non-empty failMatInfos map is turned into an ActCalcCallCalOutException carrying
	        // the per-material failures and the service's start and end times. A null or empty map
	        // means success.
	        if (result != null && result.get("failMatInfos") != null) {
	        	Map<Long, Map<String, String>> failMatInfosMap = (Map<Long, Map<String, String>>) result.get("failMatInfos");
	        	if(failMatInfosMap.size()>0) {
		        	Date startTime = (Date)result.get("startTime");
	    	    	Date endTime = (Date)result.get("endTime");
	        		throw new ActCalcCallCalOutException("", failMatInfosMap, startTime, endTime);
	        	}
	        }
	    } catch (ActCalcCallCalOutException e) {
	        // Rethrown unchanged so the generic catch below does not wrap it and drop the failure
	        // details.
	        throw e;
	    } catch (Exception e) {
	        logger.error("【调用存货核算出库核算calculateOut】失败。", e);
            // Any other error, including a bad cast of the result, is logged and rethrown with
            // only its message and no failure map or times.
            throw new ActCalcCallCalOutException(e.getMessage(), null, null, null);
	    }
        logger.info("调用存货核算出库核算成功，耗时:{}", System.currentTimeMillis() - start);
    }

}
