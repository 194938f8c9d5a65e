/*
 * Carries the parameters of one real-time cost calculation run between steps, and is Serializable
 * so it can be passed across process boundaries. fromJSONString fills only orgId, costAccountId,
 * startDate, endDate and type from JSON. It also reads the conversionsubdetail flag from a cached
 * cad_bgparam record. Every other field is set through its setter or left at its default. The
 * three debug fields are write-once, and calcDate is stamped when the object is constructed.
 */
package kd.macc.aca.algox.realtime;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

public class RealTimeCostCalcArgs implements Serializable {
    /**
     * Used only to log date parse failures in fromJSONString.
     */
    private static final Log logger = LogFactory.getLog(RealTimeCostCalcArgs.class);
    /**
     * Keeping this value fixed lets previously serialized instances deserialize after compatible
     * field changes; altering it makes them fail with InvalidClassException.
     */
    private static final long serialVersionUID = 6068067846420510044L;
    /**
     * 组织
     */
    private Long orgId;
    /**
     * 成本账簿
     */
    private Long costAccountId;
    /**
     * 上一会计期间
     */
    private Long prePeriodId;
    /**
     * 会计期间
     */
    private Long periodId;
    /**
     * 开始时间
     */
    private Date startDate;
    /**
     * 结束时间
     */
    private Date endDate;
    private Date colStartDate;
    private Date colEndDate;
    /**
     * 核算币
     */
    private Long currencyId;
    /**
     * 生产组织
     */
    private Long manuOrgId;
    /**
     * 金额位数
     */
    private int amtScale;
    /**
     * 单价位数
     */
    private int priceScale;
    /**
     * 检查结果id
     */
    private Long checkResultId;
    /**
     * 计算结果id
     */
    private Long calcLogId;
    /**
     * 任务记录id
     */
    private Long taskRecordId;
    /**
     * 是否计算，默认true
     */
    private boolean calc = true;
    /**
     * 成本计算方案
     */
    private Long costTypeId;

    /**
     * 调试关键字(调试功能用)
     */
    private String debugKeyword;

    /**
     * 是否要给子件在转换之后，分配转换后的子件材料费
     */
    private boolean conversionsubdetail = Boolean.TRUE;

    /**
     * 调试字段名 日志记录用
     */
    private String debugColName;
    /**
     * 调试字段值 日志记录用
     */
    private String debugColVal;
    /**
     * 计算的核算对象
     */
    private Set<Long> calcCostObjectSet = Sets.newHashSetWithExpectedSize(32);
    /**
     * 材料耗用分配单id
     */
    private Set<Long> matAllocIds = Sets.newHashSetWithExpectedSize(128);
    /**
     * 装配成本中心
     */
    private Set<Long> assemblyCostCenterSet = Sets.newHashSetWithExpectedSize(32);
    /**
     * BOM成本中心
     */
    private Set<Long> bomCostCenterSet = Sets.newHashSetWithExpectedSize(16);
    /**
     * 成本计算方案集合
     */
    private Set<Long> costTypeSet = Sets.newHashSetWithExpectedSize(16);
    /**
     * 日志唯一关键词
     */
    private String getLogUniqueKey;
    /**
     * 默认的费用类型
     */
    private Long defaultSubElementId = 0L;

    /**
     * 类型
     */
    private String type;

    /**
     * Returns null until setReCalc is called, since the backing field has no initializer; unboxing
     * the result directly would throw a NullPointerException.
     */
    public Boolean getReCalc() {
        return isReCalc;
    }

    public void setReCalc(Boolean reCalc) {
        isReCalc = reCalc;
    }

    /**
     * 是否重算
     */
    private Boolean isReCalc;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the stored set itself, so callers that add ids change this object's state.
     */
    public Set<Long> getCalcCostObjectSet() {
        return calcCostObjectSet;
    }

    /**
     * Replaces the preset empty set; the passed set is stored as given, null included.
     */
    public void setCalcCostObjectSet(Set<Long> calcCostObjectSet) {
        this.calcCostObjectSet = calcCostObjectSet;
    }

    public Set<Long> getMatAllocIds() {
        return matAllocIds;
    }

    public void setMatAllocIds(Set<Long> matAllocIds) {
        this.matAllocIds = matAllocIds;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * 测算实算类型
     */
    private String calcType;
    /**
     * 实算材料费计算方式
     */
    private String matCostCalcType;
    /**
     * 实算制造费用计算方式
     */
    private String mfgCostCalcType;
    /**
     * 计算处理方式
     */
    private String calcDealType;
    /**
     * 材料成本来源
     */
    private String matCostType;

    /**
     * Returns null for a null, empty or whitespace-only string. Numeric ids are read as strings
     * and parsed with Long.parseLong, so a non-numeric orgId throws NumberFormatException out of
     * this method. Keys that are absent or JSON null leave their fields at defaults.
     */
    public static RealTimeCostCalcArgs fromJSONString(String costParamString) {
        if (StringUtils.isBlank(costParamString)) {
            return null;
        }
        JSONObject checkParamJs = JSONObject.fromObject(costParamString);
        RealTimeCostCalcArgs args = new RealTimeCostCalcArgs();
        if (isNotNullValue(checkParamJs, "orgId")) {
            args.setOrgId(Long.parseLong(checkParamJs.getString("orgId")));
        }
        if (isNotNullValue(checkParamJs, "costAccountId")) {
            args.setCostAccountId(Long.parseLong(checkParamJs.getString("costAccountId")));
        }

        try {
            // Created per call because SimpleDateFormat is not thread-safe. The pattern requires
            // the time part, so a date-only string throws ParseException.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (isNotNullValue(checkParamJs, "startDate")) {
                args.setStartDate(simpleDateFormat.parse(checkParamJs.getString("startDate")));
            }
            if (isNotNullValue(checkParamJs, "endDate")) {
                args.setEndDate(simpleDateFormat.parse(checkParamJs.getString("endDate")));
            }
        } catch (ParseException e) {
            logger.error("日期解析失败", e);
        }

        //获取是否开启 将转换后子件拆分
        Boolean isConSubDetail = Boolean.TRUE;
        // Looks up the cad_bgparam record whose key is conversionsubdetail through the platform
        // cache on every call. If no record exists, the flag stays true.
        QFilter filter = new QFilter("key", "=", "conversionsubdetail");
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("cad_bgparam", "value", new QFilter[]{filter});
        if (param != null) {
            isConSubDetail = param.getBoolean("value");
        }
        // Always overwrites the field's default, so the stored parameter wins over any earlier
        // value.
        args.setConversionsubdetail(isConSubDetail);

        if (isNotNullValue(checkParamJs, "type")) {
            args.setType(checkParamJs.getString("type"));
        }
        return args;
    }

    /**
     * json-lib represents a JSON null as a JSONNull instance, not as Java null, so both are
     * checked. For {"orgId":null} this returns false and orgId stays null rather than failing in
     * parseLong.
     */
    private static boolean isNotNullValue(JSONObject checkParamJs, String key) {
        if (!checkParamJs.containsKey(key)) {
            return false;
        }
        Object value = checkParamJs.get(key);
        if (value instanceof JSONNull) {
            return false;
        }
        return value != null;
    }

    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public String getCalcType() {
        return calcType;
    }

    public void setCalcType(String calcType) {
        this.calcType = calcType;
    }

    public String getMatCostCalcType() {
        return matCostCalcType;
    }

    public void setMatCostCalcType(String matCostCalcType) {
        this.matCostCalcType = matCostCalcType;
    }

    public String getMfgCostCalcType() {
        return mfgCostCalcType;
    }

    public void setMfgCostCalcType(String mfgCostCalcType) {
        this.mfgCostCalcType = mfgCostCalcType;
    }

    public String getCalcDealType() {
        return calcDealType;
    }

    public void setCalcDealType(String calcDealType) {
        this.calcDealType = calcDealType;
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

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getColStartDate() {
        return colStartDate;
    }

    public void setColStartDate(Date colStartDate) {
        this.colStartDate = colStartDate;
    }

    public Date getColEndDate() {
        return colEndDate;
    }

    public void setColEndDate(Date colEndDate) {
        this.colEndDate = colEndDate;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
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

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public String getMatCostType() {
        return matCostType;
    }

    public void setMatCostType(String matCostType) {
        this.matCostType = matCostType;
    }

    public Long getCalcLogId() {
        return calcLogId;
    }

    public void setCalcLogId(Long calcLogId) {
        this.calcLogId = calcLogId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    /**
     * Defaults to true until setCalc(false) is called.
     */
    public boolean getCalc() {
        return calc;
    }

    public void setCalc(boolean calc) {
        this.calc = calc;
    }

    public Long getPrePeriodId() {
        return prePeriodId;
    }

    public void setPrePeriodId(Long prePeriodId) {
        this.prePeriodId = prePeriodId;
    }

    /**
     * No setter exists; callers populate this set through the returned reference.
     */
    public Set<Long> getBomCostCenterSet() {
        return bomCostCenterSet;
    }

    /**
     * Also filled only through the returned reference.
     */
    public Set<Long> getCostTypeSet() {
        return costTypeSet;
    }

    /**
     * Computed from calcLogId on each call rather than read from the getLogUniqueKey field. For
     * example, calcLogId 123 gives "123".
     */
    public String getGetLogUniqueKey() {
        // 有计算结果id时用其作为日志唯一键，否则返回空格
        if (this.getCalcLogId() != null) {
            return this.getCalcLogId().toString();
        }
        return " ";
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public String getDebugKeyword() {
        return debugKeyword;
    }

    /**
     * Write-once: the first non-empty value sticks and later calls are ignored. Setting "a" and
     * then "b" leaves "a". Passing null or "" first leaves the field empty, so a later call can
     * still set it.
     */
    public void setDebugKeyword(String debugKeyword) {
        if (StringUtils.isEmpty(this.debugKeyword)) {
            this.debugKeyword = debugKeyword;
        }
    }

    public String getDebugColName() {
        return debugColName;
    }

    public String getDebugColVal() {
        return debugColVal;
    }

    /**
     * Same write-once rule as setDebugKeyword, applied to the column name.
     */
    public void setDebugColName(String debugColName) {
        if (StringUtils.isEmpty(this.debugColName)) {
            this.debugColName = debugColName;
        }
    }

    /**
     * Same write-once rule, applied to the column value.
     */
    public void setDebugColVal(String debugColVal) {
        if (StringUtils.isEmpty(this.debugColVal)) {
            this.debugColVal = debugColVal;
        }
    }

    public Set<Long> getAssemblyCostCenterSet() {
        return assemblyCostCenterSet;
    }

    /**
     * Starts at 0L rather than null, so unboxing is safe before any setter call.
     */
    public Long getDefaultSubElementId() {
        return defaultSubElementId;
    }

    public void setDefaultSubElementId(Long defaultSubElementId) {
        this.defaultSubElementId = defaultSubElementId;
    }

    /**
     * Defaults to true. fromJSONString replaces it with the cached parameter value.
     */
    public boolean getConversionsubdetail() {
        return conversionsubdetail;
    }

    public void setConversionsubdetail(boolean conversionsubdetail) {
        this.conversionsubdetail = conversionsubdetail;
    }

    /**
     * Set by the constructor and not touched by fromJSONString. It records when this object was
     * created unless setCalcDate overrides it.
     */
    private Date calcDate;

    public Date getCalcDate() {
        return calcDate;
    }

    public void setCalcDate(Date calcDate) {
        this.calcDate = calcDate;
    }

    /**
     * Captures the current time. Objects created via fromJSONString therefore carry their parse
     * time as calcDate.
     */
    public RealTimeCostCalcArgs() {
        calcDate = new Date();
    }
}
