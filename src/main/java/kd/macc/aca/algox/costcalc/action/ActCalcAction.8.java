package kd.macc.aca.algox.costcalc.action;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.AcaResultFinalResultVO;
import kd.macc.aca.algox.costcalc.ActCostCalcDataInputFactory;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.costcalc.function.ActCalcAdjuctSubDataDealFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcInvResultSaveFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcResultFactRadioFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcSubItemReviseDataFunction;
import kd.macc.aca.algox.costcalc.function.ActCalcSubItemToJsonDealFunction;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.DataSetXHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

public abstract class ActCalcAction extends AbstractActCalcAction {

    protected static final Log logger = LogFactory.getLog(ActCalcAction.class);
    protected ActCostCalcDataInputFactory datainputFactory = null;
    protected ActCostCalcArgs args;

    /**
     * resultDsArr layout: [0] inbound calc data, [1] negative price data, [2] cost object results,
     * [3] conversion detail. Entries [2] and [3] may be null and are then skipped.
     */
    private void calcAfterDeal(int index, Set<Long> calcCostObjectSet, DataSet[] resultDsArr,
                               Set<Long> factnedMainJoinEntryIds, DebugInfoMsgHandler msgHander, ActCostCalcArgsVo calcArgsVo, Set<Long> matIdSet) {
        DataSet calcInDataSet = resultDsArr[0];
        DataSet negPriceDs = resultDsArr[1];
        DataSet costObjectResultDataSet = resultDsArr[2];
        DataSet convSubDetailDs = resultDsArr[3];
        Map<Long, Long> calcResultMap = datainputFactory.buildCalcResultIdMap(args, calcCostObjectSet);
        // 已更新过实际成本金额的正常生产入库单
        Set<Long> hasUpdateFactedEntryIds = Sets.newHashSetWithExpectedSize(10);
        if(null != convSubDetailDs){
            datainputFactory.buildCalcConversionDetail(convSubDetailDs, calcResultMap, args.getOrgId(), args.getPeriodId());
        }

        // This runs before the negative unit price check, so its work is done even when processing
        // stops below.
        Map<String, Object> paramResult = this.getOutInParamResult(args, datainputFactory, calcInDataSet, calcResultMap, hasUpdateFactedEntryIds);
        List<Map<String, Object>> calcParamList = (List<Map<String, Object>>)paramResult.get("calcParamList"); // 要更新的入库信息
        boolean isnegUnitPrice = negUnitPriceDeal(args, datainputFactory, negPriceDs, msgHander);
        // 存在负数单价时不再继续处理
        if(isnegUnitPrice){
            return;
        }
        // Replaced with an empty list so the update calls below can add to it.
        if(calcParamList == null){
            calcParamList = new ArrayList<Map<String,Object>>(10);
        }
        List<Object[]> addResultEntrys = new ArrayList<Object[]>(10);
        // This runs before the cost update so that anything it puts into calcParamList is included
        // in that update. It also fills addResultEntrys, which is used at the end.
        factedZeroCostRecordUpdateService(args, datainputFactory, index, factnedMainJoinEntryIds, hasUpdateFactedEntryIds, calcParamList, addResultEntrys);
        calculatCostRecordCostUpdateService(calcParamList, index);
        calcParamList.clear();

        if(null != costObjectResultDataSet) {
            actCalcNotDetailDeal(args, calcArgsVo, datainputFactory, index, matIdSet, calcCostObjectSet, costObjectResultDataSet, msgHander);
        }

        if(!addResultEntrys.isEmpty()) {
            // 无变化的分录保存零成本到核算结果表
            addFactedZeroCalcResultRow(args, datainputFactory, addResultEntrys);
        }
    }

    private DataSetX groupCalcRadioCalc(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
                                        Set<Long> calcCostObjectSet, Long currCropOrgId, Long currCropAccId, JobSession session,
                                        DataSetX detailDataSetX) {
        // Applies only to group calculation; otherwise the detail set is returned unchanged.
        if(args.isGroupCalc()){
            OrmInput resultDs = null;
            Set<Long> costaccountIds = new HashSet<Long>(10);
            costaccountIds.add(currCropAccId);
            String appnum = "aca";
            Map<Long, String> costaccNumMap = StartCostHelper.getAppNumberByStartCost(costaccountIds);
            // The app number defaults to "aca", and only "sca" reads the ratio from the sca result
            // source.
            if(costaccNumMap != null && costaccNumMap.containsKey(currCropAccId)){
                appnum = costaccNumMap.get(currCropAccId);
            }
            if("sca".equals(appnum)){
                resultDs = datainputFactory.getScaCalcResultRadio(args, calcCostObjectSet, currCropOrgId, currCropAccId);
            }else{
                resultDs = datainputFactory.getAcaCalcResultRadio(args, calcCostObjectSet, currCropOrgId, currCropAccId);
            }
            DataSetX factRadioDsX = session.fromInput(resultDs);
            // The ratio data is summed to one row per join key so that the left join below does
            // not multiply detail rows.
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
            // Detail rows with no match keep null in corpinqty, corpendqty and cropEndRadio.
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
        // The default "0" selects the single direct path. Only a configured value other than "0"
        // switches to the batched parallel save below.
        boolean calcInCostParamCon = "0" .equals(CadBgParamUtils.getCadBgParamForString(
                "calcInCostParamCon", "0"));
        if(calcInCostParamCon){
            return datainputFactory.buildCalcInCostParam(args, calcInDataSet, calcResultMap, hasUpdateFactedEntryIds);
        }
        // 完工入库单按分录分批并行保存
        JobSession session = AlgoX.createSession("ActCalc-saveCalcResult");
        DataSetX calcInDataSetX = session.fromInput(new DataSetInput(calcInDataSet));
        // The map below returns the source row meta unchanged, so batchgroupId must already exist
        // here; the 0 is only a placeholder that every row overwrites.
        calcInDataSetX = calcInDataSetX.addFields(new Field[] { new Field("batchgroupId", DataType.LongType) },
                new Object[] { 0 });
        int acaOutInParamBSize = CadBgParamUtils.getCadParamForInt("acaOutInParamBSize", 32);
        calcInDataSetX = calcInDataSetX.map(new MapFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public RowMeta getResultRowMeta() {
                return sourceRowMeta;
            }

            @Override
            public RowX map(RowX rowx) {
                // Long.hashCode folds the entry id to an int, so the remainder below can be
                // negative; Math.abs keeps the group in 0..acaOutInParamBSize-1. For example, a
                // hash of 100 with size 32 gives group 4, and a hash of -5 gives -5 % 32 = -5,
                // which becomes 5. A size of zero makes the modulo throw ArithmeticException.
                long hash = Long.hashCode(rowx.getLong(sourceRowMeta.getFieldIndex("srcEntryId")));
                long batchGroupId=Math.abs(hash % acaOutInParamBSize);
                rowx.set(sourceRowMeta.getFieldIndex("batchgroupId"),
                         batchGroupId);
                return rowx;
            }

        });
        // Entries with the same srcEntryId always hash to the same batch, so one entry is never
        // split across two reduce groups.
        calcInDataSetX = calcInDataSetX.groupBy(new String[] { "batchgroupId" })
                .reduceGroup(new ActCalcInvResultSaveFunction(calcResultMap, args.getOrgId(), args.getPeriodId()));
        // Only these five columns are passed on to buildCalcInCostParamNoSave.
        calcInDataSetX = calcInDataSetX.select(
                new String[] { "carrytype", "srcEntryId", "subElementId", "outsourcetype", "cost" });
        logger.info("完工入库单分批保存开始");
        DataSetOutput resultSet = new DataSetOutput(calcInDataSetX.getRowMeta());
        calcInDataSetX.output(resultSet);
        // The job runs only on commit and waits up to two hours. readDataSet must come after
        // commit, because the output is written by the job.
        session.commit(2, TimeUnit.HOURS);
        DataSet calcInDataSetCopy = session.readDataSet(resultSet.getId());
        logger.info("完工入库单分批保存结束");
        return datainputFactory.buildCalcInCostParamNoSave(args, calcInDataSetCopy, calcResultMap, hasUpdateFactedEntryIds);
    }

    protected void addFactedZeroCalcResultRow(ActCostCalcArgs args, ActCostCalcDataInputFactory datainputFactory,
                                              List<Object[]> addResultEntryIds) {
        // The column order matches the Object[] layout: index 0 is fid and index 4 is the cost
        // object id.
        String insertSql = "insert into t_aca_calcresultinventry(fid,fentryid,fsourcebillid,fsourcebillentryid,finvcostobjectid,finvproducttype,finventorysubeleid,finventoryqty,finventoryamount,fcarrytype) values(?,?,?,?,?,?,?,?,?,?)";
        Set<Long> calcobjectSet = Sets.newHashSetWithExpectedSize(10);
        for(Object[] resultEntry : addResultEntryIds){
            calcobjectSet.add((Long)resultEntry[4]);
        }
        List<Object[]> saveResultEntrys = new ArrayList<Object[]>(addResultEntryIds.size());
        Map<Long, Long> costobjectResultIdMap = datainputFactory.buildCostobjectResultIdMap(args, calcobjectSet);
        for(Object[] resultEntry : addResultEntryIds){
            Long costobjectId = (Long)resultEntry[4];
            Long resultId = costobjectResultIdMap.get(costobjectId);
            // An entry whose cost object has no result id is dropped and not inserted. For the
            // kept entries, index 0 is set to that id on the same array already added to the save
            // list.
            if(resultId != null){
                saveResultEntrys.add(resultEntry);
                resultEntry[0] = resultId;
            }
        }
        ActCalcHelper.doExecuteBatch(saveResultEntrys, new DBRoute("cal"), insertSql);
    }

    protected static DataSetX getMfgAllocDataSetX(ActCostCalcArgs args, Set<Long> calcCostObjectSet, JobSession session,
                                                  OrmInput mfgAllocDataSet, Set<Long> calcMainJoinSideCostObjectSet,
                                                  Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap,
                                                  ActCostCalcDataInputFactory datainputFactory) {
        DataSetX mfgAllocDataSetX = session.fromInput(mfgAllocDataSet);
        // Starts from the main and joined cost objects of the group and keeps only those not
        // calculated in this run.
        Set<Long> calcCostObjectABSet = Sets.newHashSetWithExpectedSize(16);
        // 主副产品成本对象中不在本次计算范围内的成本对象
        calcCostObjectABSet.addAll(calcMainJoinSideCostObjectSet);
        calcCostObjectABSet.removeAll(calcCostObjectSet);
        // Maps each joined cost object to its main cost object, skipping product type "C". If the
        // same joined id appears under two main objects, the last one wins.
        Map<Long, Long> joinByMainMap = Maps.newHashMapWithExpectedSize(16);
        calcCostobjectFinalResultMap.forEach((mainCostObjectId, obj) -> {
            obj.forEach((joinBy, obje) -> {
                if(!"C" .equals(obje.getProductType())){
                    joinByMainMap.put(joinBy, mainCostObjectId);
                }
            });
        });
        if(!CadEmptyUtils.isEmpty(joinByMainMap) && !CadEmptyUtils.isEmpty(calcCostObjectABSet)) {
            // 取产品类型不为C的成本对象
            calcCostObjectABSet = joinByMainMap.keySet();
            DataSet mfgAllocDataABSet = datainputFactory.buildMfgJoinByFeeAllocDataSet(args, calcCostObjectABSet,
                    joinByMainMap);
            if(mfgAllocDataABSet != null && !mfgAllocDataABSet.isEmpty()) {
                DataSetX mfgAllocDataABSetX = session.fromInput(new DataSetInput(mfgAllocDataABSet));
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
        OrmInput materialSubDs = datainputFactory.buildMaterialAllocSubDataSet(args, calcCostObjectSet);
        OrmInput adjustSubCalcResultDs = datainputFactory.buildAdjustSubCalcResultDataSet(args, calcCostObjectSet);
        OrmInput preCalcResultDs = datainputFactory.buildDetailPreSubCalcResultDataSet(args, calcCostObjectSet,
                nestCalcResultIds);
        DataSetX adjustSubCalcResultDsX = session.fromInput(adjustSubCalcResultDs);

        // Adjustment rows are reduced per cost object and related cost object before being
        // combined with the material and previous result rows.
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
        // Sums the amounts per full key, including selement and ssubelement, before those two keys
        // are dropped in the json step below.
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
        // One row per key without selement and ssubelement, so the detail join below matches at
        // most one subjson row.
        DataSetX subItemResultRelaDsX = subItemResultDsX
                .groupBy(new String[] { "costObjectId", "relaCostObjectId", "subelement", "subMatId", "subMatVerId",
                        "subMatAuxId", "calckeycol" })
                .reduceGroup(new ActCalcSubItemToJsonDealFunction());
        subItemResultRelaDsX = AcaDataSetXLogUtil.logDataSetX(subItemResultRelaDsX, args.getDebugColName(),
                args.getDebugColVal(),
                String.format(ResManager.loadKDString("%1$s:index:%2$s:分项数据-转json：", "ActCalcAction_266", "macc-aca-algox"),
                        args.getGetLogUniqueKey(), index),
                msgHander);
        // The detail mainCostObjectId matches the sub item costObjectId, and the detail
        // costObjectId matches relaCostObjectId.
        detailDataSetX = detailDataSetX.leftJoin(subItemResultRelaDsX).on("mainCostObjectId", "costObjectId")
                .on("costObjectId", "relaCostObjectId")
                .on("subElementId", "subelement")
                .on("subMatId", "subMatId")
                .on("subMatVerId", "subMatVerId")
                .on("subMatAuxId", "subMatAuxId")
                .on("calckeycol", "calckeycol")
                .select(detailDataSetX.getRowMeta().getFieldNames(), new String[] { "subjson" });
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
        // stockqty and useqty are added as zero whenever there are no assembly cost centers or no
        // assembly data, so downstream steps always find both fields.
        boolean isAddStockField = true;
        if(!args.getAssemblyCostCenterSet().isEmpty()) {
            DataSet assemblyDataSet = datainputFactory.buildAssemblyDataSet(args, mainJoinCostobjectCopyDs, false);
            if(assemblyDataSet != null) {
                isAddStockField = false;
                // The debug log is written only when a debug column value is set.
                if(StringUtils.isNotEmpty(args.getDebugColVal())){
                    AcaDataSetXLogUtil.logDataSet(assemblyDataSet, args.getDebugColName(),
                            args.getDebugColVal(),
                            String.format(ResManager.loadKDString("%1$s:index:%2$s:组件清单数据：", "ActCalcAction_205", "macc-aca-algox"),
                                    args.getGetLogUniqueKey(), index),
                            msgHander);
                }
                DataSetX assemblyDataSetX = session.fromInput(new DataSetInput(assemblyDataSet));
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
        if(isAddStockField){
            detailDataSetX = detailDataSetX.addFields(new Field[]{
                    new Field("stockqty", DataType.BigDecimalType),
                    new Field("useqty", DataType.BigDecimalType)}, new Object[]{BigDecimal.ZERO, BigDecimal.ZERO});
        }
        return detailDataSetX;
    }
}
