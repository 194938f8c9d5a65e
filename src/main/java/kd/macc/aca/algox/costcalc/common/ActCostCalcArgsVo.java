/*
 * Carries the settings for one cost calculation run as a serializable value object: organisation,
 * cost account, period, currency, rounding scales, debug filters, concurrency limit and several
 * mode flags. Callers fill it through setters and later read it through getters. The only setter
 * that does more than store its value is setPeriodId, which also recomputes the first-period flag.
 * So the period must be set before isFirstPeriod is read. Unset fields keep their declared
 * defaults: null for the Long ids, 0 for the scales and maxProcessSize, and false for every flag
 * except isCarryNotInAmtCalc.
 */
package kd.macc.aca.algox.costcalc.common;

import java.io.Serializable;
import java.util.Map;

import kd.macc.aca.algox.costcalc.action.DebugInfoMsgHandler;
import kd.macc.aca.algox.utils.PeriodHelper;

public class ActCostCalcArgsVo implements Serializable {
    private String debugColName;
    private String debugColVal;
    /**
     * Defaults to 0L rather than null, so getLevelEntryId returns 0 until a caller sets it; the
     * setter still accepts null.
     */
    private Long levelEntryId = 0L;
    private boolean negaunitpricedeal = false;
    /**
     * The amount and price scales are plain ints and stay 0 until set, so a caller that skips the
     * setters gets values rounded to 0 decimal places wherever these are used as a scale.
     */
    private int amtScale;
    private int priceScale;
    private Long orgId;
    private Long costAccountId;
    private Long periodId;
    /**
     * Has no setter of its own: only setPeriodId writes it, so it reads false until a period is
     * assigned and then always matches the last periodId given.
     */
    private boolean isFirstPeriod;
    private DebugInfoMsgHandler msgHander;
    /**
     * Unlike the other flags, this one starts as true, so a run that never calls
     * setCarryNotInAmtCalc gets true.
     */
    private boolean isCarryNotInAmtCalc = true;
    private Long currCropOrgId;
    private Long currCropCostActId;
    private boolean groupCalc = false;
    /**
     * Because the field name already starts with "get", its accessors are getGetLogUniqueKey and
     * setGetLogUniqueKey, and callers must use those exact names.
     */
    private String getLogUniqueKey;
    private String debugKeyword;
    private Long calcReportId;
    private Long currencyId;
    /**
     * 子账本及所属集团
     */
    private Map<Long, Long> groupSubCostaccountMap = null;
    /**
     * 最大并发任务数
     */
    private int maxProcessSize = 0;
    //利润中心核算组织核算
    private boolean isProfitCenterCalc = false;
    public String getDebugColName() {
        return debugColName;
    }

    public void setDebugColName(String debugColName) {
        this.debugColName = debugColName;
    }

    public String getDebugColVal() {
        return debugColVal;
    }

    public void setDebugColVal(String debugColVal) {
        this.debugColVal = debugColVal;
    }

    public Long getLevelEntryId() {
        return levelEntryId;
    }

    public void setLevelEntryId(Long levelEntryId) {
        this.levelEntryId = levelEntryId;
    }

    public boolean isNegaunitpricedeal() {
        return negaunitpricedeal;
    }

    public void setNegaunitpricedeal(boolean negaunitpricedeal) {
        this.negaunitpricedeal = negaunitpricedeal;
    }

    public int getAmtScale() {
        return amtScale;
    }

    public void setAmtScale(int amtScale) {
        this.amtScale = amtScale;
    }

    public int getPriceScale() {
        return priceScale;
    }

    public void setPriceScale(int priceScale) {
        this.priceScale = priceScale;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    /**
     * Each call passes the new id to PeriodHelper.isFirstPeriod and overwrites isFirstPeriod. For
     * example, setting period A and then period B leaves the flag describing B, not A.
     */
    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
        this.isFirstPeriod = PeriodHelper.isFirstPeriod(this.periodId);
    }

    /**
     * Returns the value cached by the last setPeriodId call and does not consult PeriodHelper
     * again, so it is false if setPeriodId was never called.
     */
    public boolean isFirstPeriod() {
        return isFirstPeriod;
    }

    public DebugInfoMsgHandler getMsgHander() {
        return msgHander;
    }

    public void setMsgHander(DebugInfoMsgHandler msgHander) {
        this.msgHander = msgHander;
    }

    public boolean isCarryNotInAmtCalc() {
        return isCarryNotInAmtCalc;
    }

    public void setCarryNotInAmtCalc(boolean carryNotInAmtCalc) {
        this.isCarryNotInAmtCalc = carryNotInAmtCalc;
    }

    public Long getCurrCropOrgId() {
        return currCropOrgId;
    }

    public void setCurrCropOrgId(Long currCropOrgId) {
        this.currCropOrgId = currCropOrgId;
    }

    public Long getCurrCropCostActId() {
        return currCropCostActId;
    }

    public void setCurrCropCostActId(Long currCropCostActId) {
        this.currCropCostActId = currCropCostActId;
    }

    public boolean isGroupCalc() {
        return groupCalc;
    }

    public void setGroupCalc(boolean groupCalc) {
        this.groupCalc = groupCalc;
    }

    public String getGetLogUniqueKey() {
        return getLogUniqueKey;
    }

    public void setGetLogUniqueKey(String getLogUniqueKey) {
        this.getLogUniqueKey = getLogUniqueKey;
    }

    public String getDebugKeyword() {
        return debugKeyword;
    }

    public void setDebugKeyword(String debugKeyword) {
        this.debugKeyword = debugKeyword;
    }

    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }



    /**
     * Returns the stored map reference itself, which is null unless setGroupSubCostaccountMap was
     * called, so readers must check for null.
     */
    public Map<Long, Long> getGroupSubCostaccountMap() {
        return groupSubCostaccountMap;
    }

    public void setGroupSubCostaccountMap(Map<Long, Long> groupSubCostaccountMap) {
        this.groupSubCostaccountMap = groupSubCostaccountMap;
    }


    /**
     * Returns 0 until setMaxProcessSize is called; nothing in this class checks the range of the
     * value.
     */
    public int getMaxProcessSize() {
        return maxProcessSize;
    }

    public void setMaxProcessSize(int maxProcessSize) {
        this.maxProcessSize = maxProcessSize;
    }

    public boolean isProfitCenterCalc() {
        return isProfitCenterCalc;
    }

    /**
     * Assigns the field without "this.", which works because the parameter name differs from the
     * field name isProfitCenterCalc.
     */
    public void setProfitCenterCalc(boolean profitCenterCalc) {
        isProfitCenterCalc = profitCenterCalc;
    }
}
