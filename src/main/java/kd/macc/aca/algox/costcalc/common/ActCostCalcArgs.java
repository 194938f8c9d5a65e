/*
 * Holds the parameters of one actual-cost calculation run and converts them to and from a JSON
 * string. fromJSONString parses each present, non-null key and stores the value through a setter.
 * Two setters do extra work: setting the cost account also sets the profit-center flag, and
 * setting the period also sets the first-period flag. toJSONString writes a different, smaller set
 * of keys, so fields such as manuOrgId, nestmatcheck, calcsize and the scale values are read but
 * not written back. The collection fields are created empty and returned live, so the calculation
 * steps fill them in place. The debug setters keep the first value they accept.
 */
package kd.macc.aca.algox.costcalc.common;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.helper.ProfitCenterHelper;
import kd.sdk.annotation.SdkDeprecated;

import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * 核算入参
 */
public class ActCostCalcArgs implements Serializable {

    /**
     * Used only to record a failed date parse in fromJSONString.
     */
    private static final Log logger = LogFactory.getLog(ActCostCalcArgs.class);

    /**
     * A fixed serialization id. Changing it stops instances that were serialized earlier from
     * being read back.
     */
    private static final long serialVersionUID = 6068067846420510043L;

    /**
     * 成本组织
     */
    private Long orgId;
    /**
     * 成本帐簿
     */
    private Long costAccountId;

    /**
     * 前一期间
     */
    private Long prePeriodId;

    /**
     * 会计期间
     */
    private Long periodId;
    /**
     * 是否是第一期间
     */
    private boolean isFirstPeriod;

    /**
     * 下一个期间
     */
    private Long nextPeriodId;
    /**
     * 核算开始日期
     */
    private Date startDate;
    /**
     * 核算结束日期
     */
    private Date endDate;

    /**
     * 核算币别
     */
    private Long currencyId;// 币别

    /**
     * 生产组织
     */
    private Long manuOrgId;

    /**
     * 方案ID
     */
    private Long calSchemeId = 0L;

    // 保留的金额、单价精度，
    /**
     * 保留的金额精度
     */
    private int amtScale;
    /**
     * 保留的单价精度
     */
    private int priceScale;

    /**
     * 任务ID，可为空
     */
    private Long taskId;

    private Long checkConfigId;

    private int checkWay;// 核算模式
    private Long checkResultId;
    /**
     * Besides identifying the report, this value is the source of the key that getGetLogUniqueKey
     * returns.
     */
    private Long calcReportId;
    private Long taskRecordId;// 任务详情ID
    private boolean calc;// 是否计算

    /**
     * 成本类型
     */
    private Long costTypeId;

    /**
     * 允许的最大材料层级
     */
    private int maxMatLevel;

    // 物料成本过滤关键字
    private String debugKeyword;

    // 物料成本过滤键值
    private String debugColName;
    /**
     * Like debugKeyword and debugColName, this is written once by its guarded setter and then
     * kept.
     */
    private String debugColVal;

    /**
     * 是否全部存货材料直接计算转出
     */
    private Boolean allInvMatCalout;

    /**
     * 是否计算还原
     */
    private Boolean calcReduct = Boolean.FALSE;

    // 是否计算对比分析
    private Boolean calccmpanal = Boolean.FALSE;
    /**
     * 是否只进行核实
     */
    private boolean onlycheckresult = Boolean.FALSE;

    /**
     * 是否只计算一层
     */
    private boolean onlycalconelevel = Boolean.FALSE;

    /**
     * 按子件明细分摊转换费用,默认:true
     */
    private boolean conversionsubdetail = Boolean.TRUE;

    /**
     * 一层材料是否直接计算转出
     */
    private boolean matlevelonecalout = Boolean.TRUE;

    /**
     * 是否做实际核算的核算检查
     */
    private boolean calccheck = Boolean.TRUE;

    /**
     * 嵌套领料检查数
     */
    private int nestmatcheck = 4000;
    
    /**
     * 组装相关的成本中心
     */
    private Set<Long> assemblyCostCenterSet = Sets.newHashSetWithExpectedSize(32);
    
    /**
     * 需要加载BOM材料的成本中心
     */
    private Set<Long> bomCostCenterSet = new HashSet<>(16);
    
    /**
     * 按成本要素核算 - 需要核算的成本要素类型
     */
    private Set<Long> costTypeSet = new HashSet<>(16);
    
    /**
     * 材料分录级次
     */
    private Long levelEntryId = 0L;
    
    /**
     * 查看核算日志的 唯一键值
     */
    private String getLogUniqueKey;
    
    /**
     * 默认子要素ID
     */
    private Long defaultSubElementId = 0L;

    // 方案核查项
    private List<Long> checkItemList = new ArrayList<>(10);

    /**
     * 核查涉及到的成本中心
     */
    private Set<Long> resultCostCenterIds = Sets.newHashSetWithExpectedSize(16);
    
    /**
     * 核查涉及到的成本对象
     */
    private Set<Long> resultCostObjectIds = Sets.newHashSetWithExpectedSize(16);
    
    /**
     * 物料对应的成本对象
     */
    private Map<Long, Set<Long>> matCostobjectListMap = new HashMap<>();
    
    /**
     * 缓存没有领用的半成品不参与核算的成本对象
     */
    private Set<Long> cacheNotMatUseCostObjects;
    
    /**
     * 缓存嵌套核算产生核算结果的成本对象
     */
    private Set<Long> cacheNestCalResultCostObjects;
    
    /**
     * 是否按成本要素核算
     */
    private boolean isCalbyCostElement = false;

    /**
     * 嵌套领料是否自动返工
     */
    private boolean nestmatautorework = false;

    /**
     * 是否迭代嵌套核算
     */
    private boolean isIterativeNestCalc = false;

    /**
     * 是否导入实际转移
     */
    private boolean importfacttransfer = false;

    /**
     * 原始核算参数JSON
     */
    private String srcCalcJsonStr = null;
    /**
     * 分组大小
     */
    private int calcsize = 1;

    /**
     * 当前分组索引
     */
    private int currCalcIndex = 1;

    /**
     * 负单价处理
     */
    private boolean negaunitpricedeal = false;

    /**
     * 成本帐簿类型
     */
    private String groupAccountType = GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue();

    /**
     * 是否分摊附加率制造费用
     */
    private boolean extMarkup = false;

    /**
     * 关联的集团子公司成本帐簿映射
     */
    private Map<Long, Long> groupSubCostaccountMap = null;

    // 是否集团核算主核算流程
    private boolean groupCalc = false;
    
    /**
     * 加工成本计算方式
     */
    private int processCostMode = 0;
    
    /**
     * 是否利润中心核算
     */
    private boolean isProfitCenterCalc = false;
    
    @SdkDeprecated
    public Long getOrgId() {
        return orgId;
    }

    @SdkDeprecated
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    @SdkDeprecated
    public Long getCalSchemeId() {
        return calSchemeId;
    }

    @SdkDeprecated
    public void setCalSchemeId(Long calSchemeId) {
        this.calSchemeId = calSchemeId;
    }

    @SdkDeprecated
    public Long getCostAccountId() {
        return costAccountId;
    }

    @SdkDeprecated
    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    @SdkDeprecated
    public Long getPeriodId() {
        return periodId;
    }

    /**
     * Always set the period through this method and not the field, because it recomputes
     * isFirstPeriod from the new id with PeriodHelper. fromJSONString relies on this, since the
     * first-period flag is never serialized.
     */
    @SdkDeprecated
    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
        this.isFirstPeriod = PeriodHelper.isFirstPeriod(this.periodId);
    }
    
    /**
     * No setter exists for this flag, so it is false until setPeriodId runs and then reflects only
     * the latest period passed.
     */
    public boolean isFirstPeriod() {
        return isFirstPeriod;
    }

    /**
     * Not part of the JSON form, so it is lost in a toJSONString/fromJSONString round trip and
     * must be set again by the caller.
     */
    public Long getNextPeriodId() {
        return nextPeriodId;
    }

    public void setNextPeriodId(Long nextPeriodId) {
        this.nextPeriodId = nextPeriodId;
    }

    @SdkDeprecated
    public Date getStartDate() {
        return startDate;
    }

    @SdkDeprecated
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @SdkDeprecated
    public Date getEndDate() {
        return endDate;
    }

    @SdkDeprecated
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @SdkDeprecated
    public Long getCurrencyId() {
        return currencyId;
    }

    @SdkDeprecated
    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Neither scale is serialized. After fromJSONString both stay 0 until the caller sets them.
     */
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

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    @SdkDeprecated
    public Long getCheckConfigId() {
        return checkConfigId;
    }

    @SdkDeprecated
    public void setCheckConfigId(Long checkConfigId) {
        this.checkConfigId = checkConfigId;
    }

    @SdkDeprecated
    public Long getCheckResultId() {
        return checkResultId;
    }

    @SdkDeprecated
    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    @SdkDeprecated
    public Long getCalcReportId() {
        return calcReportId;
    }

    @SdkDeprecated
    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    @SdkDeprecated
    public Long getTaskRecordId() {
        return taskRecordId;
    }

    @SdkDeprecated
    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    @SdkDeprecated
    public int getCheckWay() {
        return checkWay;
    }

    @SdkDeprecated
    public void setCheckWay(int checkWay) {
        this.checkWay = checkWay;
    }

    @SdkDeprecated
    public boolean getCalc() {
        return calc;
    }

    @SdkDeprecated
    public void setCalc(boolean calc) {
        this.calc = calc;
    }

    /**
     * Not serialized, like nextPeriodId. The caller supplies it directly.
     */
    public Long getPrePeriodId() {
        return prePeriodId;
    }

    public void setPrePeriodId(Long prePeriodId) {
        this.prePeriodId = prePeriodId;
    }

    /**
     * Returns the live set, created empty with the instance and never replaced because there is no
     * setter. Callers add cost centers to it directly and it is never null.
     */
    public Set<Long> getBomCostCenterSet() {
        return bomCostCenterSet;
    }

    /**
     * Live set with no setter, filled in place by callers when the run calculates by cost element.
     */
    public Set<Long> getCostTypeSet() {
        return costTypeSet;
    }
    
    /**
     * Returns null for a null argument. Nullable ids are written only when non-null, while
     * checkway, calc and the flag fields are always written. Each key is accumulated exactly once,
     * so every value stays a single value and not an array. Keys match what fromJSONString reads,
     * for example costAccountId goes under "costaccount" and periodId under "period".
     */
    public static String toJSONString(ActCostCalcArgs args) {
        if (args == null) {
            return null;
        }
        JSONObject params = new JSONObject();
        if (args.getOrgId() != null) {
            params.accumulate("orgId", args.getOrgId());
        }
        if (args.getCostAccountId() != null) {
            params.accumulate("costaccount", args.getCostAccountId());
        }
        if (args.getPeriodId() != null) {
            params.accumulate("period", args.getPeriodId());
        }
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
        // pattern matches the one in fromJSONString, so the text parses back in the same default
        // time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        if (args.getStartDate() != null) {
            params.accumulate("startDate", simpleDateFormat.format(args.getStartDate()));
        }
        if (args.getEndDate() != null) {
            params.accumulate("endDate", simpleDateFormat.format(args.getEndDate()));
        }
        if (args.getCurrencyId() != null) {
            params.accumulate("currencyId", args.getCurrencyId());
        }
        // checkway is written as a string. The reader calls getString and then Integer.parseInt,
        // so a value of 3 comes back as 3.
        params.accumulate("checkway", String.valueOf(args.getCheckWay()));
        if (args.getCheckConfigId() != null) {
            params.accumulate("checkConfigId", args.getCheckConfigId());
        }
        if (args.getCheckResultId() != null) {
            params.accumulate("checkResultId", args.getCheckResultId());
        }
        // calc is a primitive, so it is always present. A default instance writes false.
        params.accumulate("calc", args.getCalc());
        if (args.getTaskRecordId() != null) {
            // Written as text. The reader parses the string form, so "123" comes back as 123L.
            params.accumulate("taskRecordId", args.getTaskRecordId().toString());
        }
        if (args.getCalcReportId() != null) {
            params.accumulate("calcReportId", args.getCalcReportId());
        }
        // calSchemeId starts at 0L, so unless a caller sets it to null the key is always written,
        // normally as 0.
        if (args.getCalSchemeId() != null) {
            params.accumulate("calSchemeId", args.getCalSchemeId());
        }
        params.accumulate("allinvmatcalout", args.getAllInvMatCalout());
        params.accumulate("calcreduct", args.getCalcReduct());
        params.accumulate("nestmatautorework", args.isNestmatautorework());
        params.accumulate("isIterativeNestCalc", args.isIterativeNestCalc());
        params.accumulate("matlevelonecalout", args.isMatlevelonecalout());
        params.accumulate("importfacttransfer", args.isImportfacttransfer());
        params.accumulate("negaunitpricedeal", args.isNegaunitpricedeal());
        params.accumulate("calccheck", args.isCalccheck());
        return params.toString();
    }

    /**
     * Returns null for blank input. Every present key is read with getString and parsed, so both
     * "orgId":100 and "orgId":"100" yield 100L. A non-numeric id makes Long.parseLong throw
     * NumberFormatException, which this method does not catch. Keys that are missing or JSON null
     * leave the field defaults in place.
     */
    public static ActCostCalcArgs fromJSONString(String costParamString) {
        if (StringUtils.isBlank(costParamString)) {
            return null;
        }
        JSONObject checkParamJs = JSONObject.fromObject(costParamString);
        ActCostCalcArgs args = new ActCostCalcArgs();
        // The raw input is stored verbatim before any parsing, so getSrcCalcJsonStr returns
        // exactly what the caller passed.
        args.setSrcCalcJsonStr(costParamString);
        if (isNotNullValue(checkParamJs, "orgId")) {
            args.setOrgId(Long.parseLong(checkParamJs.getString("orgId")));
        }
        
        // The profit-center flag is not read from the JSON. It is derived from the cost account
        // id, so when "costaccount" is absent it stays false.
        if (isNotNullValue(checkParamJs, "costaccount")) {
        	Long costaccountId = Long.parseLong(checkParamJs.getString("costaccount"));
            args.setCostAccountId(costaccountId);
            
            // 当前核算流程是否是利润中心核算
            args.setProfitCenterCalc(ProfitCenterHelper.isProfitCenterCostAccount(costaccountId));
        }
        // Goes through setPeriodId so that isFirstPeriod is recomputed for the parsed period.
        if (isNotNullValue(checkParamJs, "period")) {
            args.setPeriodId(Long.parseLong(checkParamJs.getString("period")));
        }
        // manuOrgId is read here but toJSONString never writes it, so it survives only in JSON
        // built elsewhere.
        if (isNotNullValue(checkParamJs, "manuOrgId")) {
            args.setManuOrgId(Long.parseLong(checkParamJs.getString("manuOrgId")));
        }
        if (isNotNullValue(checkParamJs, "calSchemeId")) {
            args.setCalSchemeId(Long.parseLong(checkParamJs.getString("calSchemeId")));
        }
        // Both dates share one try block. If startDate fails to parse, endDate is not attempted.
        // If only endDate fails, startDate is already set and is kept.
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (isNotNullValue(checkParamJs, "startDate")) {
                args.setStartDate(simpleDateFormat.parse(checkParamJs.getString("startDate")));
            }
            if (isNotNullValue(checkParamJs, "endDate")) {
                args.setEndDate(simpleDateFormat.parse(checkParamJs.getString("endDate")));
            }
        } catch (ParseException e) {
            // A parse failure is only logged. The method still returns args, with the unparsed
            // dates left null.
            logger.error("日期解析失败", e);
        }
        if (isNotNullValue(checkParamJs, "currencyId")) {
            args.setCurrencyId(Long.parseLong(checkParamJs.getString("currencyId")));
        }
        if (isNotNullValue(checkParamJs, "checkway")) {
            args.setCheckWay(Integer.parseInt(checkParamJs.getString("checkway")));
        }
        if (isNotNullValue(checkParamJs, "checkConfigId")) {
            args.setCheckConfigId(Long.parseLong(checkParamJs.getString("checkConfigId")));
        }
        if (isNotNullValue(checkParamJs, "checkResultId")) {
            args.setCheckResultId(Long.parseLong(checkParamJs.getString("checkResultId")));
        }
        // Boolean.parseBoolean returns true only for "true" in any letter case. Values such as
        // "yes" or "1" give false.
        if (isNotNullValue(checkParamJs, "calc")) {
            args.setCalc(Boolean.parseBoolean(checkParamJs.getString("calc")));
        }
        if (isNotNullValue(checkParamJs, "taskRecordId")) {
            args.setTaskRecordId(Long.parseLong(checkParamJs.getString("taskRecordId")));
        }
        if (isNotNullValue(checkParamJs, "calcReportId")) {
            args.setCalcReportId(Long.parseLong(checkParamJs.getString("calcReportId")));
        }
        if (isNotNullValue(checkParamJs, "allinvmatcalout")) {
            args.setAllInvMatCalout(Boolean.parseBoolean(checkParamJs.getString("allinvmatcalout")));
        }
        if (isNotNullValue(checkParamJs, "calcreduct")) {
            args.setCalcReduct(Boolean.parseBoolean(checkParamJs.getString("calcreduct")));
        }
        // conversionsubdetail defaults to true and is changed only when the key is present.
        // toJSONString never writes it, so after a round trip it returns to true.
        if (isNotNullValue(checkParamJs, "conversionsubdetail")) {
            args.setConversionsubdetail(Boolean.parseBoolean(checkParamJs.getString("conversionsubdetail")));
        }
        if (isNotNullValue(checkParamJs, "nestmatautorework")) {
            args.setNestmatautorework(Boolean.parseBoolean(checkParamJs.getString("nestmatautorework")));
        }
        
        // 是否迭代嵌套核算
        if (isNotNullValue(checkParamJs, "isIterativeNestCalc")) {
            args.setIterativeNestCalc(Boolean.parseBoolean(checkParamJs.getString("isIterativeNestCalc")));
        }
        
        // matlevelonecalout also defaults to true, so a missing key keeps it true and only an
        // explicit non-"true" value turns it off.
        if (isNotNullValue(checkParamJs, "matlevelonecalout")) {
            args.setMatlevelonecalout(Boolean.parseBoolean(checkParamJs.getString("matlevelonecalout")));
        }
        if (isNotNullValue(checkParamJs, "importfacttransfer")) {
            args.setImportfacttransfer(Boolean.parseBoolean(checkParamJs.getString("importfacttransfer")));
        }
        // When the key is absent, the default of 4000 remains.
        if (isNotNullValue(checkParamJs, "nestmatcheck")) {
           args.setNestmatcheck(Integer.parseInt(checkParamJs.getString("nestmatcheck")));
        }
        if (isNotNullValue(checkParamJs, "negaunitpricedeal")) {
            args.setNegaunitpricedeal(Boolean.parseBoolean(checkParamJs.getString("negaunitpricedeal")));
        }
        // Passed through setCalcsize, which caps the value at 10, so "calcsize":25 yields 10.
        if (isNotNullValue(checkParamJs, "calcsize")) {
            args.setCalcsize(Integer.parseInt(checkParamJs.getString("calcsize")));
        }
        if (isNotNullValue(checkParamJs, "currCalcIndex")) {
            args.setCurrCalcIndex(Integer.parseInt(checkParamJs.getString("currCalcIndex")));
        }
        if (isNotNullValue(checkParamJs, "calccmpanal")) {
            args.setCalccmpanal(Boolean.parseBoolean(checkParamJs.getString("calccmpanal")));
        }
        // The JSON array elements are appended to the list of the new instance, which starts
        // empty, so the list holds exactly the array's elements.
        if (isNotNullValue(checkParamJs, "checkItemList")) {
            args.getCheckItemList().addAll(checkParamJs.getJSONArray("checkItemList"));
        }
        if(isNotNullValue(checkParamJs, "onlycheckresult")) {
        	args.setOnlycheckresult(Boolean.parseBoolean(checkParamJs.getString("onlycheckresult")));
        }
        if(isNotNullValue(checkParamJs, "onlycalconelevel")) {
        	args.setOnlycalconelevel(Boolean.parseBoolean(checkParamJs.getString("onlycalconelevel")));
        }
        // calccheck defaults to true. toJSONString always writes it, so an explicit false survives
        // a round trip.
        if(isNotNullValue(checkParamJs, "calccheck")) {
            args.setCalccheck(Boolean.parseBoolean(checkParamJs.getString("calccheck")));
        }
        return args;
    }

    /**
     * Returns false for a missing key, for a JSON null (which json-lib represents as JSONNull) and
     * for a Java null. For example, {"period":null} leaves periodId unset instead of failing in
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

    /**
     * The result is derived from calcReportId and not from a stored value. An id of 123 gives
     * "123", and a null id gives a single space.
     */
    public String getGetLogUniqueKey() {
        if(getCalcReportId()!=null) {
            return getCalcReportId().toString();
        }
        return " ";
    }

    public Boolean getAllInvMatCalout() {
        return allInvMatCalout;
    }

    public void setAllInvMatCalout(Boolean allInvMatCalout) {
        this.allInvMatCalout = allInvMatCalout;
    }

    public int getMaxMatLevel() {
        return maxMatLevel;
    }

    public void setMaxMatLevel(int maxMatLevel) {
        this.maxMatLevel = maxMatLevel;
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
     * First write wins. The value is assigned only while StringUtils.isEmpty holds for the current
     * value, so once a value that counts as non-empty is stored, later calls leave it unchanged.
     */
    public void setDebugKeyword(String debugKeyword) {
        if(StringUtils.isEmpty(this.debugKeyword)) {
            this.debugKeyword = debugKeyword;
        }
    }

    public Set<Long> getResultCostCenterIds() {
        return resultCostCenterIds;
    }

    /**
     * Replaces the reference, so the caller's set becomes shared with this instance.
     */
    public void setResultCostCenterIds(Set<Long> resultCostCenterIds) {
        this.resultCostCenterIds = resultCostCenterIds;
    }

    public Set<Long> getResultCostObjectIds() {
        return resultCostObjectIds;
    }

    /**
     * Same as for cost centers: the passed set is stored as is and not copied here.
     */
    public void setResultCostObjectIds(Set<Long> resultCostObjectIds) {
        this.resultCostObjectIds = resultCostObjectIds;
    }

    public String getDebugColName() {
        return debugColName;
    }

    public String getDebugColVal() {
        return debugColVal;
    }

    /**
     * Guarded like setDebugKeyword, so the first non-empty column name is kept.
     */
    public void setDebugColName(String debugColName) {
        if(StringUtils.isEmpty(this.debugColName)) {
            this.debugColName = debugColName;
        }
    }

    /**
     * Guarded the same way, so the name and value keep their first accepted pair unless both are
     * set again while still empty.
     */
    public void setDebugColVal(String debugColVal) {
        if(StringUtils.isEmpty(this.debugColVal)) {
            this.debugColVal = debugColVal;
        }
    }

    public boolean isProfitCenterCalc() {
        return isProfitCenterCalc;
    }

    public void setProfitCenterCalc(boolean profitCenterCalc) {
        isProfitCenterCalc = profitCenterCalc;
    }

    /**
     * Live map with no setter, created empty. Callers add material-to-cost-object entries
     * directly.
     */
    public Map<Long, Set<Long>> getMatCostobjectListMap() {
        return matCostobjectListMap;
    }

    /**
     * This field has no initializer, unlike the other sets, so it is null until
     * setCacheNotMatUseCostObjects runs. Callers must check for null.
     */
    public Set<Long> getCacheNotMatUseCostObjects() {
		return cacheNotMatUseCostObjects;
	}

	public void setCacheNotMatUseCostObjects(Set<Long> cacheNotMatUseCostObjects) {
		this.cacheNotMatUseCostObjects = cacheNotMatUseCostObjects;
	}

	/**
	 * Also null until set.
	 */
	public Set<Long> getCacheNestCalResultCostObjects() {
		return cacheNestCalResultCostObjects;
	}

	public void setCacheNestCalResultCostObjects(Set<Long> cacheNestCalResultCostObjects) {
		this.cacheNestCalResultCostObjects = cacheNestCalResultCostObjects;
	}

	public Set<Long> getAssemblyCostCenterSet() {
		return assemblyCostCenterSet;
	}

	/**
	 * Defaults to Boolean.FALSE. A JSON value can replace it, and if it is set to null,
	 * toJSONString passes that null on.
	 */
	public Boolean getCalcReduct() {
        return calcReduct;
    }
    
    @SdkDeprecated
    public void setCalcReduct(Boolean calcReduct) {
        this.calcReduct = calcReduct;
    }

    public Boolean getCalccmpanal() {
        return calccmpanal;
    }

    public void setCalccmpanal(Boolean calccmpanal) {
        this.calccmpanal = calccmpanal;
    }
    
    /**
     * Returns the live list that fromJSONString appends to. It has no setter, so it is never null.
     */
    @SdkDeprecated
    public List<Long> getCheckItemList(){
    	return this.checkItemList;
    }

    public Long getLevelEntryId() {
        return levelEntryId;
    }

    public void setLevelEntryId(Long levelEntryId) {
        this.levelEntryId = levelEntryId;
    }

    public Long getDefaultSubElementId() {
        return defaultSubElementId;
    }

    public void setDefaultSubElementId(Long defaultSubElementId) {
        this.defaultSubElementId = defaultSubElementId;
    }

    public boolean getConversionsubdetail() {
        return conversionsubdetail;
    }
    
    @SdkDeprecated
    public void setConversionsubdetail(boolean conversionsubdetail) {
        this.conversionsubdetail = conversionsubdetail;
    }

    public boolean isMatlevelonecalout() {
        return matlevelonecalout;
    }

    @SdkDeprecated
    public void setMatlevelonecalout(boolean matlevelonecalout) {
        this.matlevelonecalout = matlevelonecalout;
    }

    public int getNestmatcheck() {
        return nestmatcheck;
    }

    public void setNestmatcheck(int nestmatcheck) {
        this.nestmatcheck = nestmatcheck;
    }

    public boolean isCalbyCostElement() {
        return isCalbyCostElement;
    }

    public void setCalbyCostElement(boolean isCalbyCostElement) {
        this.isCalbyCostElement = isCalbyCostElement;
    }

    public boolean isNestmatautorework() {
        return nestmatautorework;
    }
    
    @SdkDeprecated
    public void setNestmatautorework(boolean nestmatautorework) {
        this.nestmatautorework = nestmatautorework;
    }
    
    public boolean isIterativeNestCalc() {
        return isIterativeNestCalc;
    }

    public void setIterativeNestCalc(boolean isIterativeNestCalc) {
        this.isIterativeNestCalc = isIterativeNestCalc;
    }
    public boolean isImportfacttransfer() {
        return importfacttransfer;
    }
    @SdkDeprecated
    public void setImportfacttransfer(boolean importfacttransfer) {
        this.importfacttransfer = importfacttransfer;
    }

    public String getSrcCalcJsonStr() {
        return srcCalcJsonStr;
    }
    
    @SdkDeprecated
    public void setSrcCalcJsonStr(String srcCalcJsonStr) {
        this.srcCalcJsonStr = srcCalcJsonStr;
    }

    /**
     * Defaults to 1, meaning a single group.
     */
    public int getCalcsize() {
        return calcsize;
    }

    public boolean isCalccheck() {
        return calccheck;
    }

    public void setCalccheck(boolean calccheck) {
        this.calccheck = calccheck;
    }

    /**
     * Caps the group count at 10, so 15 becomes 10. No lower bound is applied, so 0 or a negative
     * value is stored as given.
     */
    public void setCalcsize(int calcsize) {
        if(calcsize >10) {
            calcsize =10;
        }
        this.calcsize = calcsize;
    }

    public int getCurrCalcIndex() {
        return currCalcIndex;
    }

    /**
     * Defaults to 1. It is not checked against calcsize, so the caller must keep it within the
     * group count.
     */
    public void setCurrCalcIndex(int currCalcIndex) {
        this.currCalcIndex = currCalcIndex;
    }

    public boolean isNegaunitpricedeal() {
        return negaunitpricedeal;
    }

    public void setNegaunitpricedeal(boolean negaunitpricedeal) {
        this.negaunitpricedeal = negaunitpricedeal;
    }

    public boolean isOnlycheckresult() {
		return onlycheckresult;
	}

	public void setOnlycheckresult(boolean onlycheckresult) {
		this.onlycheckresult = onlycheckresult;
	}

    
    /**
     * Defaults to the common account type from GroupCostaccountTypeEnum. It is not serialized.
     */
    public String getGroupAccountType() {
        return groupAccountType;
    }

    public void setGroupAccountType(String groupAccountType) {
        this.groupAccountType = groupAccountType;
    }

    public boolean isExtMarkup() {
        return extMarkup;
    }

    public void setExtMarkup(boolean extMarkup) {
        this.extMarkup = extMarkup;
    }

    /**
     * Null by default, unlike the other collections, so it must be checked before use unless
     * setGroupSubCostaccountMap has run.
     */
    public Map<Long, Long> getGroupSubCostaccountMap() {
        return groupSubCostaccountMap;
    }

    public void setGroupSubCostaccountMap(Map<Long, Long> groupSubCostaccountMap) {
        this.groupSubCostaccountMap = groupSubCostaccountMap;
    }

    public boolean isGroupCalc() {
        return groupCalc;
    }

    public void setGroupCalc(boolean groupCalc) {
        this.groupCalc = groupCalc;
    }

    public boolean isOnlycalconelevel() {
		return onlycalconelevel;
	}

	public void setOnlycalconelevel(boolean onlycalconelevel) {
		this.onlycalconelevel = onlycalconelevel;
	}
	
	/**
	 * Defaults to 0. It is not serialized, so the caller sets it after fromJSONString.
	 */
	public int getProcessCostMode() {
        return processCostMode;
    }

    public void setProcessCostMode(int processCostMode) {
        this.processCostMode = processCostMode;
    }

}
