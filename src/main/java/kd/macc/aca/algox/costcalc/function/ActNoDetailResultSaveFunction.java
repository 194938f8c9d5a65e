/*
 * Turns one group of cost-calculation rows into a single saved calculation result bill headed by
 * the group's main cost object. reduce buffers the group and finds the rows whose costObjectId
 * equals the mainCostObjectId read from the first row. It takes the cost center and close status
 * from the last such row, and saves nothing when there is no such row. map then adds one
 * finalResult entry per row, using quantities and amounts read by name through sourceRowMeta and
 * the period settings in args. qtyValCheckSet passes the listed fields through BigDecimalUtil, and
 * the bill is written with SaveServiceHelper.
 */
package kd.macc.aca.algox.costcalc.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.LogUtils;

public class ActNoDetailResultSaveFunction extends GroupReduceFunction{

    private static final long serialVersionUID = 8750794000883579691L;
    private static final Log logger = LogFactory.getLog(ActNoDetailResultSaveFunction.class);
    /**
     * Entry fields, quantities and amounts alike, that qtyValCheckSet runs through
     * BigDecimalUtil.getOutOfRangeToSetMax before saving. The unit cost fields set in map are not
     * in this list, so they are saved exactly as divided.
     */
    private static final String[] QTYFIELDS = new String[]{
        "pdstartqty",
        "pdstartamount",
        "startadjqty",
        "startadjamt",
        "pdcurrqty",
        "pdcurramount",
        "pdsumqty",
        "pdsumamount",
        "yearpdsumqty",
        "yearpdsumamount",
        "currcomqty",
        "currcomamount",
        "pdendqty",
        "pdendamount",
        "endadjqty",
        "endadjamt",
        "sumcomqty",
        "sumcomamount",
        "yearsumcomqty",
        "yearsumcomamount"};

    private ActCostCalcArgsVo args;  // 单次计算分摊参数对象

    /**
     * args holds everything for one calculation run: the report, org, cost account, currency and
     * period for the bill header, and the first-period flag, price scale and debug settings used
     * in map.
     */
    public ActNoDetailResultSaveFunction(ActCostCalcArgsVo args){
        this.args = args;
    }

    @Override
    public RowMeta getResultRowMeta() {
        // Output rows keep the input layout, since this function persists each group itself
        // instead of reshaping rows.
        return this.sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // The group is copied into a list because it is walked twice: once to find the main row,
        // once to build entries.
        List<RowX> iterRows = Lists.newArrayList();
        for(RowX row : iterable){
            iterRows.add(row);
        }
        if(iterRows.isEmpty()) {
            return;
        }
        boolean closestatus = false;
        boolean hasMainRow = false;
        // These are defaults from the first row. Only the first row's mainCostObjectId is read,
        // and the costcenter default is replaced by the main row's value below.
        Long mainCostObjectId = iterRows.get(0).getLong(sourceRowMeta.getFieldIndex("mainCostObjectId"));
        Long costCenterId = iterRows.get(0).getLong(sourceRowMeta.getFieldIndex("costcenter"));
        // When several rows carry the main cost object, the last one decides the cost center and
        // any non-null closestatus. A null closestatus keeps the previous value, so it stays false
        // if no main row sets it.
        for(RowX row : iterRows){
            if(mainCostObjectId.equals(row.getLong(sourceRowMeta.getFieldIndex("costObjectId")))){
                costCenterId = row.getLong(sourceRowMeta.getFieldIndex("costcenter"));
                Boolean closeSt = row.getBoolean(sourceRowMeta.getFieldIndex("closestatus"));
                if(closeSt != null){
                    closestatus = closeSt;
                }
                hasMainRow  = true;
            }
        }
        // A group whose main product has no row of its own gets no bill, only an info log.
        if(!hasMainRow){
            logger.info("主产品行不存在，{}不生成计算结果单", mainCostObjectId);
            return;
        }
        DynamicObject calcResult = this.createCalcResultBill(costCenterId, mainCostObjectId);
        DynamicObjectCollection entryEntity = calcResult.getDynamicObjectCollection("entryentity");
        int seq = 0;
        // Every row of the group, main or not, becomes one entry, and the main row's closestatus
        // applies to all of them.
        for(RowX row : iterRows){
             map(row, entryEntity, seq, closestatus);
        }
        // Runs after all entries exist and before the save, so every stored entry has passed the
        // range step.
        qtyValCheckSet(entryEntity);
        // One bill per group is saved right here inside the reduce.
        SaveServiceHelper.save(new DynamicObject[]{calcResult});
    }

    /**
     * 防止数量溢出
     */
    private void qtyValCheckSet(DynamicObjectCollection entryEntity) {
        // Null values are left untouched. Every other listed field is replaced by what
        // BigDecimalUtil.getOutOfRangeToSetMax returns for it.
        for(DynamicObject dyn : entryEntity){
            for(String field : QTYFIELDS) {
                BigDecimal val = dyn.getBigDecimal(field);
                if(val != null){
                    dyn.set(field, BigDecimalUtil.getOutOfRangeToSetMax(val));
                }
            }
        }
    }

    /**
     * Builds one finalResult entry from a row. Null inputs read through BigDecimalUtil.getOrZero
     * count as zero. In the first period the four year-to-date inputs are forced to zero, so the
     * year totals restart from this period. The current-period amounts, both adjustment amounts
     * and the end amount are never recomputed here: they are either zero or copied from the start
     * amount.
     */
    public int map(RowX row, DynamicObjectCollection entryEntity,int seq,boolean closestatus) {
        Long costObjectId = row.getLong(sourceRowMeta.getFieldIndex("costObjectId"));
        BigDecimal proPlanQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("proPlanQty")));
        BigDecimal proFinQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("proFinQty")));   // 完工数量
        BigDecimal proPdStartQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartQty"))); // 期初在制数量（期初数量）
        BigDecimal proPdStartAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdStartAmt"))); // 期初在制金额
        BigDecimal proPdSumQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdSumQty")));
        BigDecimal totalPdSumAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdSumAmt")));
        BigDecimal proYearSumInputQty = args.isFirstPeriod() ? BigDecimal.ZERO : BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("yearSumInputQty")));
        BigDecimal totalYearPdSumAmt = args.isFirstPeriod() ? BigDecimal.ZERO : BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("yearSumInputAmt")));
        BigDecimal proYearSumFinishQty = args.isFirstPeriod() ? BigDecimal.ZERO : BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("yearSumFinishQty")));
        BigDecimal totalYearSumComAmt = args.isFirstPeriod() ? BigDecimal.ZERO : BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("yearSumFinishAmt")));

        BigDecimal proStartAdjQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("startadjqty")));
        // The start adjustment amount is fixed at zero, so pdendamount below always equals the
        // start amount.
        BigDecimal totalPdStartAdjAmt = BigDecimal.ZERO;
        BigDecimal proEndAdjQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("endadjqty")));

        // Cumulative completed quantity is the stored sumComQty minus endadjqty plus this period's
        // finished quantity, e.g. 100 - 5 + 20 = 115.
        BigDecimal sumComQty = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("sumComQty")))
            .subtract(proEndAdjQty);  // 取计算结果表的值减去期末调整数量为累计完工数量
        sumComQty = sumComQty.add(proFinQty); // 累计完工要加上完工数量
        BigDecimal sumComAmt = BigDecimalUtil.getOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("sumComAmt")));
        // Year-to-date completed quantity follows the same rule. In the first period it starts
        // from zero, so 0 - 5 + 20 = 15.
        proYearSumFinishQty = proYearSumFinishQty.subtract(proEndAdjQty).add(proFinQty);


        DynamicObject sumEntry = entryEntity.addNew();
        sumEntry.set(seq, seq++);
        sumEntry.set("type", "finalResult");
        sumEntry.set("relacostobject", costObjectId);
        sumEntry.set("relaproducttype", row.getString(sourceRowMeta.getFieldIndex("producttype")));
        sumEntry.set("pdstartqty", proPdStartQty);
        sumEntry.set("pdstartamount", proPdStartAmt);
        sumEntry.set("startadjqty", proStartAdjQty);
        sumEntry.set("startadjamt", totalPdStartAdjAmt);
        sumEntry.set("pdcurrqty", proPlanQty);
        sumEntry.set("pdcurramount", BigDecimal.ZERO);
        // Cumulative and year-to-date input quantities both add this period's planned quantity on
        // top of the stored totals, e.g. 30 + 70 = 100.
        sumEntry.set("pdsumqty", proPlanQty.add(proPdSumQty));
        sumEntry.set("pdsumamount", totalPdSumAmt);
        sumEntry.set("yearpdsumqty", proYearSumInputQty.add(proPlanQty));
        sumEntry.set("yearpdsumamount", totalYearPdSumAmt);
        sumEntry.set("currcomqty", proFinQty);
        sumEntry.set("currcomamount", BigDecimal.ZERO);
        // Work in process at period end is start + start adjustment + planned - finished, e.g. 10
        // + 2 + 30 - 25 = 17. A closed main product forces it to 0, and a non-null pdEndCheckQty
        // overrides both, even when closed.
        BigDecimal proIntryQty =  proPdStartQty.add(proStartAdjQty).add(proPlanQty).subtract(proFinQty);
        if(closestatus){
            proIntryQty = BigDecimal.ZERO;
        }
        if(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdEndCheckQty")) != null){
            proIntryQty = row.getBigDecimal(sourceRowMeta.getFieldIndex("pdEndCheckQty"));
        }
        sumEntry.set("pdendqty", proIntryQty);
        sumEntry.set("pdendamount", proPdStartAmt.add(totalPdStartAdjAmt));
        sumEntry.set("endadjqty", proEndAdjQty);
        sumEntry.set("endadjamt", BigDecimal.ZERO);
        sumEntry.set("sumcomqty", sumComQty);
        sumEntry.set("sumcomamount", sumComAmt);
        // Unit cost is set only when the quantity is non-zero, which avoids division by zero, and
        // the amount is positive. Otherwise the field is left unset. It is divided at
        // args.getPriceScale() decimals with rounding mode 4, BigDecimal's ROUND_HALF_UP, so 1150
        // / 115 at scale 2 gives 10.00.
        if(sumComQty.compareTo(BigDecimal.ZERO) != 0 && sumComAmt.compareTo(BigDecimal.ZERO) > 0) {
            sumEntry.set("sumcomunitcost",sumComAmt.divide(sumComQty, args.getPriceScale(), 4));
        }
        sumEntry.set("yearsumcomqty", proYearSumFinishQty);
        sumEntry.set("yearsumcomamount", totalYearSumComAmt);
        // Same guard for the year-to-date unit cost. In the first period the year amount is zero,
        // so no year unit cost is ever set then.
        if(proYearSumFinishQty.compareTo(BigDecimal.ZERO) != 0 && totalYearSumComAmt.compareTo(BigDecimal.ZERO) > 0){
            sumEntry.set("yearsumcomunitcost",totalYearSumComAmt.divide(proYearSumFinishQty, args.getPriceScale(), 4));
        }

        // Debug output covers only the cost object whose id, as a string, equals
        // args.getDebugColVal(). It dumps the entry values just set.
        if(StringUtils.isNotEmpty(args.getDebugColVal())
                && args.getDebugColVal().equals(String.valueOf(costObjectId))){
            LogUtils.logDebugInfo(args.getGetLogUniqueKey(), args.getDebugKeyword(),
                    logger, String.format(
                            "ActNoDetailResult-save-final:"
                                    + "PD_START_QTY %s,"
                                    + "PD_START_AMOUNT %s,"
                                    + "PD_START_ADJQTY %s,"
                                    + "PD_START_ADJAMOUNT %s,"
                                    + "PD_CURR_QTY %s,"
                                    + "PD_CURR_AMOUNT %s,"
                                    + "PD_SUM_QTY %s,"
                                    + "PD_SUM_AMOUNT %s,"
                                    + "CURR_COM_QTY %s,"
                                    + "CURR_COM_AMOUNT %s,"
                                    + "PD_END_QTY %s,"
                                    + "PD_END_AMOUNT %s,"
                                    + "PD_END_ADJQTY %s,"
                                    + "PD_END_ADJAMOUNT %s,"
                                    + "SUM_COM_QTY %s,"
                                    + "SUM_COM_AMOUNT %s,"
                                    + "YEAR_SUM_COM_QTY %s,"
                                    + "YEAR_SUM_COM_AMOUNT %s",
                            sumEntry.get("pdstartqty"),
                            sumEntry.get("pdstartamount"),
                            sumEntry.get("startadjqty"),
                            sumEntry.get("startadjamt"),
                            sumEntry.get("pdcurrqty"),
                            sumEntry.get("pdcurramount"),
                            sumEntry.get("pdsumqty"),
                            sumEntry.get("pdsumamount"),
                            sumEntry.get("currcomqty"),
                            sumEntry.get("currcomamount"),
                            sumEntry.get("pdendqty"),
                            sumEntry.get("pdendamount"),
                            sumEntry.get("endadjqty"),
                            sumEntry.get("endadjamt"),
                            sumEntry.get("sumcomqty"),
                            sumEntry.get("sumcomamount"),
                            sumEntry.get("yearsumcomqty"),
                            sumEntry.get("yearsumcomamount")));
        }

        return seq;
    }

    /**
     * Builds the result bill header. billno is a freshly generated id string and bizdate comes
     * from its own now() call. The create, audit and modify times share one later timestamp, with
     * the current request user as creator, modifier and auditor.
     */
    private DynamicObject createCalcResultBill(Long costCenterId, Long mainCostObjectId)
    {
        DynamicObject calcResult = BusinessDataServiceHelper.newDynamicObject("aca_calcresult");
        calcResult.set("calcreport", this.args.getCalcReportId());
        calcResult.set("billno", ID.genStringId());
        calcResult.set("billstatus", "A");
        calcResult.set("org", this.args.getOrgId());
        calcResult.set("costaccount", this.args.getCostAccountId());
        calcResult.set("currency", this.args.getCurrencyId());
        calcResult.set("bizdate", TimeServiceHelper.now());
        calcResult.set("period", this.args.getPeriodId());
        calcResult.set("costcenter", costCenterId);
        calcResult.set("costobject", mainCostObjectId);
        Date date = TimeServiceHelper.now();
        Long userId = RequestContext.get().getCurrUserId();

        // This later assignment is the status that gets saved, so the bill is stored as C together
        // with its audit fields.
        calcResult.set("billstatus", "C");
        calcResult.set("createtime", date);
        calcResult.set("auditdate", date);
        calcResult.set("modifytime", date);
        calcResult.set("creator_id", userId);
        calcResult.set("modifier_id", userId);
        calcResult.set("auditor_id", userId);

        return calcResult;
    }

}
