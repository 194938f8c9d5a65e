/*
 * Converts arithmetic formulas over cost-driver ids into postfix token lists, expands nested
 * complex cost drivers into one flat formula, and builds the data sets used for cost-center and
 * cost-object allocation. getDiyDsOnCostCenter unions resource-use values (getResourceUseById)
 * with work-quantity and custom values (getStdValueDiyByCostDriverId, which expands cost-center
 * groups through getCostCenterGroupDs), then sums them per costdriver, org, costcenter and
 * benefcostcenter. startCostObjectCalculate adds material group, auxiliary property and
 * join-side-to-main mappings (from getMainCostObjectByJoinSide) to a driver data set, then runs a
 * grouped reduce in an AlgoX session. The only shared static state is the constants and the
 * precedence comparator.
 */
package kd.macc.aca.algox.utils;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.alloc.function.CostObjectCalculateFunction;
import kd.macc.aca.algox.alloc.function.JoinSide2MainCostObjectMapFunction;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.CadUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DateUtils;

public class FormulaUtil {
    private static final Log logger = LogFactory.getLog(FormulaUtil.class);
    /**
     * Any character in this string is treated as an operator; every other character, letters
     * included, is gathered into an operand token.
     */
    private final static String OPERATOR = "+-*/()";
    /**
     * The array index gives the precedence: + and - are 0, * and / are 1, and parentheses are 2.
     */
    private final static String[] PRIORITY = {"+-", "*/", "()"};
    private static final String ENTITY_CAD_COSTDRIVER = "cad_costdriver";
    /**
     * Compares two operators by the index of their PRIORITY group, so compare("*", "+") gives 1 -
     * 0 = 1 and means * binds tighter. A string found in no group keeps index 0, the same as + and
     * -.
     */
    private static Comparator<String> comp = (String o1, String o2) -> {
        int i1 = 0;
        int i2 = 0;
        for (int i = 0; i < PRIORITY.length; i++) {
            if (PRIORITY[i].indexOf(o1) >= 0) {
                i1 = i;
            }
            if (PRIORITY[i].indexOf(o2) >= 0) {
                i2 = i;
            }
        }
        return i1 - i2;
    };


    /**
     * 公式解析
     */
    public static List<String> analyticFormula(String formula) {
        // Empty input gives null rather than an empty list, and unbalanced parentheses also give
        // null, so callers must handle null.
        if (StringUtils.isEmpty(formula)) {
            return null;
        }
        // All whitespace is removed first, so "12 + 3" and "12+3" give the same tokens.
        formula = formula.replaceAll("\\s*", "");
        List<String> suffixList = new ArrayList<>(10);
        Stack<String> opStack = new Stack<String>();
        StringBuilder buf = new StringBuilder();
        // Shunting-yard conversion: "1+2*3" becomes [1, 2, 3, *, +] and "(1+2)*3" becomes [1, 2,
        // +, 3, *].
        for (char c : formula.toCharArray()) {
            if (OPERATOR.indexOf(c) >= 0) {
                // 如果已累加了数字，先加入后缀队列
                if (buf.length() > 0) {
                    suffixList.add(buf.toString());
                    buf.delete(0, buf.length());
                }
                if (c == '(') {
                    opStack.push(String.valueOf(c));
                } else if (c == ')') {
                    // last starts empty, so a ')' that meets an empty stack fails the check below
                    // and is reported as unmatched.
                    String last = "";
                    while (opStack.size() > 0) {
                        last = opStack.pop();
                        if (last.equals("(")) {
                            break;
                        } else {
                            suffixList.add(last);
                        }
                    }
                    // 如果没有遇到(,则记录错误并返回空
                    if (!"(".equals(last)) {
                        logger.error("illegal express. exp is :{}", formula);
                        return null;
                    }
                } else {
                    // 判断栈顶优先级符号是否大于当前优先级符号
                    if (opStack.size() > 0) {
                        String currentOp = String.valueOf(c);
                        String last = opStack.peek();
                        // 最后一个要么是(，要么是非括号
                        if (last.equals("(") || (comp.compare(currentOp, last) > 0)) {
                            opStack.push(currentOp);
                        } else {
                            // 如果 <= 则弹出栈顶运算符加入后缀队列，当前运算符入栈
                            while (opStack.size() > 0 && !opStack.peek().equals("(")
                                    && comp.compare(currentOp, opStack.peek()) <= 0) {
                                suffixList.add(opStack.pop());
                            }
                            opStack.push(currentOp);
                        }
                    } else {
                        opStack.push(String.valueOf(c));
                    }
                }
            } else {
                // 由于无法边遍历字符边输出数字，因此这里追加到缓冲区中
                buf.append(c);
            }
        }
        // 将剩余数字加入后缀队列
        if (buf.length() > 0) {
            suffixList.add(buf.toString());
        }
        while (opStack.size() > 0) {
            String last = opStack.pop();
            // ')' is never pushed, so any parenthesis left here is an unclosed '(' and the whole
            // formula is rejected.
            if ("()".indexOf(last) >= 0) {
                logger.error("illegal express. exp is :{}", formula);
                return null;
            }
            suffixList.add(last);
        }
        return suffixList;
    }

    /**
     * 合并标准值、自定义成本动因及资源使用的取值，按（成本中心+受益成本中心）粒度汇总
     *
     * @param costDriverId   成本动因
     * @param orgId          所属组织
     * @param costAccountId  成本计算账簿
     * @param periodId       成本会计期间
     * @param appId          应用编码
     */
    public static DataSet getDiyDsOnCostCenter(Long costDriverId, Long orgId, Long costAccountId, Long periodId, String appId) {
        QFilter baseFilter = new QFilter("billstatus", "=", "C");
        baseFilter.and("appnum", "=", appId);
        // Both sources produce the columns costdriver, org, costcenter, benefcostcenter and value
        // in the same order, which the union depends on.
        DataSet resourceDs = getResourceUseById(costDriverId, orgId, costAccountId, periodId, appId);
        DataSet diyCostDriverDs = getStdValueDiyByCostDriverId(costDriverId, orgId, costAccountId, periodId, appId);
        diyCostDriverDs = diyCostDriverDs.union(resourceDs);
        // The final sum merges rows from the two sources that share the same cost-center pair into
        // one value.
        diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,org,costcenter,benefcostcenter,sum(value) value group by costdriver,org,costcenter,benefcostcenter");
        return diyCostDriverDs;
    }
    /**
     * Matches the given account or 0, so rows without an account are included too; output bills
     * keep the account in collcostaccount instead of costaccount.
     */
    private static QFilter getCostaccountFilter(Long costaccountId, String entity){
        String field = "costaccount";
        if("cad_factnedoutputbill".equals(entity)){
            field = "collcostaccount";
        }
        return new QFilter(field, "in", new Long[]{costaccountId,0L});
    }
    /**
     * 资源使用 取值成本动因
     */
    private static DataSet getResourceUseById(Long costDriverId, Long orgId, Long costAccountId, Long periodId, String appId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter dateFilter = getDatefilter(periodId);
        QFilter baseFilter = new QFilter("billstatus", "=", "C");
        baseFilter.and("appnum", "=", appId);
        String algoKey = "kd.macc.aca.algox.utils.FormulaUtil.getResourceUseByIds";
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("appnum", "=", appId));
        // Loads only the requested cost driver, together with its matching pattern and the
        // resource or resource type it refers to.
        filters.add(new QFilter("id", "in", costDriverId));
        //关联资源对应的成本动因
        DataSet resourceDriver = QueryServiceHelper.queryDataSet(algoKey,
                "cad_costdriver",
                "id,unit,matchpattern,resource.fbasedataid resource,resourcetype,matchreport",
                filters.toArray(new QFilter[0]), null);

        //按资源匹配
        DataSet resource = resourceDriver.filter("matchpattern = 'resource'").select("id,unit,resource,resourcetype,matchreport");
        //按资源类型匹配
        DataSet resourceType = resourceDriver.filter("matchpattern = 'resourcetype'").select("id,unit,resource,case when resourcetype='A' then 'mpdm_equipment' when resourcetype='B' then 'mpdm_toolsresource' " +
                "when resourcetype='C' then 'mpdm_toolequip' when resourcetype='D' then 'mpdm_mould' when resourcetype='E' then 'mpdm_manuperson' end resourcetype,matchreport");

        //获得资源使用的成本中心信息
        filters.clear();
        filters.add(orgFilter);
        filters.add(dateFilter);
        filters.add(baseFilter);
        filters.add(getCostaccountFilter(costAccountId, "sca_resourceuse"));
        DataSet resourceData = QueryServiceHelper.queryDataSet(algoKey,
                "sca_resourceuse",
                "org,costcenter,resource,resource.resourcesentryentity.itemclasstype as resourcetype,entryentity.workhour as workhour,entryentity.facthour as facthour,entryentity.factuse as factuse," +
                        "entryentity.costobject as costobject",
                filters.toArray(new QFilter[0]), null);
        resourceData = resourceData.select("org,costcenter,resource,resourcetype,workhour,facthour,factuse,costobject");

        //按资源匹配资源使用数据
        resource = resource.join(resourceData, JoinType.INNER).on("resource", "resource")
                .select(resource.getRowMeta().getFieldNames(), new String[]{"workhour", "org", "costcenter", "facthour", "factuse"}).finish();
        //按资源类型匹配资源使用数据
        resourceType = resourceType.join(resourceData, JoinType.INNER).on("resourcetype", "resourcetype")
                .select(resourceType.getRowMeta().getFieldNames(), new String[]{"workhour", "org", "costcenter", "facthour", "factuse"}).finish();

        // 合并资源和资源类型，按工时单位换算facthour
        resource = resource.union(resourceType).select("id,unit,resource,resourcetype,matchreport,org,costcenter,case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end facthour,factuse");
        //按匹配报告取工时或数量
        resource = resource.select("id as costdriver,org,costcenter,case when matchreport='total' then facthour else factuse end value");
        // 按成本中心汇总
        resource = resource.groupBy(new String[]{"costdriver", "org", "costcenter"}).sum("value").finish();
        // Resource use has no beneficiary, so the cost center is copied into benefcostcenter to
        // match the layout of the other sources.
        resource = resource.select("costdriver,org,costcenter,costcenter as benefcostcenter, value");
        return resource;
    }

    /**
     * 标准取值自定义
     */
    private static DataSet getStdValueDiyByCostDriverId(Long costDriverId, Long orgId, Long costAccountId, Long periodId, String appId) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter dateFilter = getDatefilter(periodId);
        QFilter baseFilter = new QFilter("billstatus", "=", "C");
        baseFilter.and("appnum", "=", appId);
        List<QFilter> filters = new ArrayList<>(10);
        String algoKey = "kd.macc.aca.algox.utils.FormulaUtil.getStdValueDiyByCostDriverId";

        // 标准用时-工时
        filters.add(orgFilter);
        filters.add(dateFilter);
        filters.add(baseFilter);
        filters.add(new QFilter("costdriver.id", "=", costDriverId));
        // Uses the sca_resourceuse key, so the account filter is applied to the costaccount field
        // of the work-quantity bill.
        filters.add(getCostaccountFilter(costAccountId, "sca_resourceuse"));
        // The suffix gives this query an algo key distinct from the custom-value query below.
        DataSet workQtyDs = QueryServiceHelper.queryDataSet(algoKey + "2",
                "sca_workqtycollec",
                "costdriver,org,costcenter,entryentity.benefcostcenter as benefcostcenter,entryentity.entryqty as value",
                filters.toArray(new QFilter[0]), null);
        workQtyDs = workQtyDs.executeSql("select costdriver,org,costcenter,benefcostcenter,sum(value) as value group by " +
                "costdriver,org,costcenter,benefcostcenter");

        // 自定义取值
        filters.clear();
        filters.add(orgFilter);
        filters.add(new QFilter("appnum", "=", appId));
        // 动因分类-成本中心
        filters.add(new QFilter("costdriver.allocclass", "=", "COSTCENTER"));
        filters.add(new QFilter("costdriver.id", "=", costDriverId));
        // 有效期间不为空
        filters.add(new QFilter("effectperiod", "!=", 0L));
        // 成本账簿
        filters.add(new QFilter("costaccount", "=", costAccountId));
        filters.add(AcaMatAllocHelper.getEffectDateFilter(periodId));
        DataSet allDiyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey,
                "sca_diycostdriver",
                "costdriver,org,costcenter,costcentergroup,entryentity.benefcostcenter as benefcostcenter,entryentity.entryqty as value",
                filters.toArray(new QFilter[0]), null);
        // 成本中心不为空
        DataSet centerDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter != 0");
        // 成本中心和成本中心组都为空
        DataSet noCenterDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup == 0");
        // 成本中心为空，成本中心组不为空
        DataSet groupDiyCostDriverDs = allDiyCostDriverDs.filter("costcenter == 0 and costcentergroup != 0")
                .removeFields("costcenter");
        // 成本中心组
        DataSet costCenterGroupDs = getCostCenterGroupDs(orgId, periodId);

        Set<Long> costCenterIds = new HashSet<>(16);
        // Iterates a copy so that centerDiyCostDriverDs can still be used in the union below.
        centerDiyCostDriverDs.copy().forEach(s -> costCenterIds.add(s.getLong("costcenter")));

        // 成本中心组取数据集的差集(去除成本中心不为空的数据)
        if (!CadEmptyUtils.isEmpty(costCenterIds)) {
            // Drops group members that already have their own cost-center rows, so a center is not
            // counted twice. If group G holds centers 1 and 2 and center 1 has a direct row, G
            // expands to center 2 only.
            costCenterGroupDs = costCenterGroupDs.filter("costcenter not in " + CadUtils.setToSql(costCenterIds));
        }
        // 将成本中心组转成成本中心的粒度
        groupDiyCostDriverDs = groupDiyCostDriverDs.join(costCenterGroupDs, JoinType.INNER).on("costcentergroup", "id")
                .select(groupDiyCostDriverDs.getRowMeta().getFieldNames(), new String[]{"costcenter"}).finish();
        // 将成本中心，成本中心组，以及都无的数据合并
        DataSet diyCostDriverDs = DataSetUtils.union(centerDiyCostDriverDs, groupDiyCostDriverDs)
                .union(noCenterDs).removeFields("costcentergroup");
        diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,org,costcenter,benefcostcenter,sum(value) value group by costdriver,org,costcenter,benefcostcenter");
        // The two sources are unioned without summing here; getDiyDsOnCostCenter sums them
        // afterwards.
        workQtyDs = workQtyDs.union(diyCostDriverDs);
        return workQtyDs;
    }

    /**
     * 获取时间段内的成本中心组数据
     *
     * @param orgId    组织
     * @param periodId 会计期间
     */
    public static DataSet getCostCenterGroupDs(Long orgId, Long periodId) {
        String algoKey = "kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper.getCostCenterGroupDs";
        // Falls back to the current time when no period is given or no end date is found.
        Date date = new Date();
        // 获取会计期间的结束日期
        if (!CadEmptyUtils.isEmpty(periodId)) {
            Map<Long, Date> periodEndDate = PeriodHelper
                    .getEndDateByPeriod(Collections.singleton(periodId));
            if (periodEndDate != null) {
                Date endDate = periodEndDate.get(periodId);
                if (endDate != null) {
                    // Uses the end of the last day, so groups that take effect on that day are
                    // included.
                    date = DateUtils.getDayEndTime(endDate);
                }
            }
        }
        // A group counts when effectdate <= date < expdate; it must also have status C and be
        // enabled.
        QFilter dateFilter = new QFilter("effectdate", "<=", date);
        dateFilter.and("expdate", ">", date);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        statusFilter.and("enable", "=", Boolean.TRUE);
        DataSet costCenterGroup = QueryServiceHelper.queryDataSet(algoKey,
                "cad_costcentergroup",
                "id,entryentity.costcenter costcenter",
                new QFilter[]{orgFilter, dateFilter, statusFilter},
                null);
        return costCenterGroup;
    }


    /**
     * 成本对象计算
     */
    public static DataSet startCostObjectCalculate(Map<String, Object> paramMap,
                                                   DataSet totalDriverDs,
                                                   DataSet classifiedMaterialDataSet,
                                                   boolean isConSiAux) {
        JobSession session = AlgoX.createSession("FormulaUtil.doCalculateOnCostObject");
        if (classifiedMaterialDataSet != null) {
            // The inner join drops driver rows whose material has no classification. Without
            // classification data, every row gets materialgroup 0.
            totalDriverDs = totalDriverDs.join(classifiedMaterialDataSet, JoinType.INNER).on("material", "material")
                    .select(totalDriverDs.getRowMeta().getFieldNames(), new String[]{"materialgroup"}).finish();
        } else {
            totalDriverDs = totalDriverDs.addField("0L", "materialgroup");
        }
        if (isConSiAux) {
            Set<Long> costObjectIds = new HashSet<>(16);
            // A copy is read so that totalDriverDs stays available for the join below.
            DataSet costObjectDs = totalDriverDs.copy().select("costobject").distinct();
            for (Row row : costObjectDs) {
                costObjectIds.add(row.getLong("costobject"));
            }
            QFilter qFilter = new QFilter("id", "in", costObjectIds);
            DataSet costObjectDataSet = QueryServiceHelper.queryDataSet("FormulaUtil.getCostObjectInfo",
                    "cad_costobject",
                    "id,auxpty as materialauxpty",
                    qFilter.toArray(), null);
            // A left join keeps rows whose cost object has no auxiliary property.
            totalDriverDs = totalDriverDs.join(costObjectDataSet, JoinType.LEFT).on("costobject", "id")
                    .select(totalDriverDs.getRowMeta().getFieldNames(), new String[]{"materialauxpty"}).finish();
        } else {
            totalDriverDs = totalDriverDs.addField("0L", "materialauxpty");
        }
        // submaterial is always added as 0, so the row layout is fixed before the reduce function
        // is built from it.
        totalDriverDs = totalDriverDs.addField("0L", "submaterial");
        Set<Long> joinSideCostObjectIds = new HashSet<>(10);
        // 按联产品取数的成本动因
        Set<Long> joinSideFactCostDriverIds = Sets.newHashSet(2249495155810073600L,
                2249495530143195136L,
                2249492240567345152L,
                2249492609573822464L);
        DataSet costObjectDs = totalDriverDs.copy().select("costobject,costdriver").distinct();
        for (Row row : costObjectDs) {
            if (joinSideFactCostDriverIds.contains(row.getLong("costdriver"))) {
                joinSideCostObjectIds.add(row.getLong("costobject"));
            }
        }
        DataSet joinSide2MainCostObjectDs = null;
        // The lookup runs only when such cost objects exist and paramMap carries itemmap, which
        // must hold org, costcenter, begindate, enddate and a Long costaccount.
        if (joinSideCostObjectIds.size() > 0 && paramMap.get("itemmap") != null) {
            Map<String, Object> itemMap =(Map) paramMap.get("itemmap");
            // 取联产品对应主产品的成本对象id和主产品的物料
            joinSide2MainCostObjectDs = getMainCostObjectByJoinSide(joinSideCostObjectIds, itemMap);
        }

        // The background parameter turns on allocation logging only when it equals "1"; the flag
        // reaches the reduce function through paramMap.
        boolean matallocLog = "1".equals(CadBgParamUtils.getCadBgParamForString("matallocLog", "0"));
        paramMap.put("matallocLog", matallocLog);
        Input processingAllocInput  = new DataSetInput(totalDriverDs);
        DataSetX dataSetX = session.fromInput(processingAllocInput);
        CostObjectCalculateFunction function = new CostObjectCalculateFunction(totalDriverDs.getRowMeta(), paramMap);
        // Rows are grouped by beneficiary cost center, and each group is handled by one
        // reduceGroup call.
        DataSetX mainDataSet = dataSetX.groupBy(new String[]{"benefcostcenter"}).reduceGroup(function);
        if (joinSide2MainCostObjectDs != null) {
            DataSetX joinSide2MainCostObjectDx = session.fromInput(new DataSetInput(joinSide2MainCostObjectDs));
            // Left join, so cost objects with no main-product mapping keep null main fields, which
            // the map function receives as they are.
            mainDataSet = mainDataSet.leftJoin(joinSide2MainCostObjectDx).on("costobject", "costObjectId")
                    .select(mainDataSet.getRowMeta().getFieldNames(),
                            new String[]{"mainCostObjectId", "mainMaterial"});
            JoinSide2MainCostObjectMapFunction joinSide2MainCostObjectMapFunction = new JoinSide2MainCostObjectMapFunction();
            mainDataSet = mainDataSet.map(joinSide2MainCostObjectMapFunction);
            // The helper columns are removed so that the rows again match the layout declared for
            // the output.
            mainDataSet = mainDataSet.removeFields("mainCostObjectId", "mainMaterial");
        }
        // The output is declared with totalDriverDs's row layout, so the function's rows must keep
        // that schema.
        DataSetOutput dataSetOutput = new DataSetOutput(totalDriverDs.getRowMeta());
        String resultId = dataSetOutput.getId();
        mainDataSet.output(dataSetOutput);
        try {
            // The session must commit before the result can be read; it waits up to 60 minutes,
            // and commit or running timeouts propagate to the caller.
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException| RunningTimeoutException e) {
            throw e;
        }
        return session.readDataSet(resultId);
    }

    private static QFilter getDatefilter(Long periodId) {
        QFilter idfilter = new QFilter("id", "=", periodId);
        // Expects periodId to match a bd_period row; the filter keeps bizdate between its begin
        // and end dates, both ends included.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
        QFilter datefilter = new QFilter("bizdate", ">=", period.getDate("begindate"));
        datefilter.and("bizdate", "<=", period.getDate("enddate"));
        return datefilter;
    }

    public static String getCompleteFormula(String formula,String currentNumber,String currentName,long costDriverId) throws KDBizException{
        // Starts expansion with an empty path set, which records the complex drivers on the
        // current branch of the expansion.
        return getCompleteFormula(formula, currentNumber, currentName, costDriverId, new HashSet<>());
    }

    private static String getCompleteFormula(String formula,String currentNumber,String currentName,long costDriverId, Set<Long> path) throws KDBizException{
        if (StringUtils.isNotEmpty(formula)) {
            List<Long> costDriverIds = getCostDriverIds(formula);

            // 校验公式引用的成本动因是否均为已审核且未被禁用
            QFilter qFilter = new QFilter("id", "in", costDriverIds);
            // Matches referenced drivers that are not in status C or are disabled; if any exists,
            // the whole formula is rejected with the caller's number and name.
            QFilter statusFilter = new QFilter("status", "!=", "C");
            statusFilter.or(new QFilter("enable", "=", "0"));
            boolean isExists = QueryServiceHelper.exists(ENTITY_CAD_COSTDRIVER, new QFilter[]{qFilter, statusFilter});
            if(isExists){
                throw new KDBizException(String.format(ResManager.loadKDString("“%1$s/%2$s”公式中存在非已审核或禁用状态的成本动因，请修改。", "FormulaUtil_2", "macc-aca-algox", new Object[0]), currentNumber, currentName));
            }
            // qFilter is narrowed to complex drivers only; only those are replaced by their own
            // formulas.
            qFilter.and(new QFilter("iscomplexcd", "=", Boolean.TRUE));
            DynamicObjectCollection costDrivers = QueryServiceHelper.query(ENTITY_CAD_COSTDRIVER,
                    "id,formula,name", qFilter.toArray());
            for (DynamicObject costDriver : costDrivers) {
                String subFormula = costDriver.getString("formula");
                String id = costDriver.getString("id");
                List<Long> costDriverIdList = getCostDriverIds(subFormula);
                Long subId = Long.valueOf(id);
                // 复杂成本动因存在嵌套
                if (costDriverIdList.contains(costDriverId) || !path.add(subId)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("{%1$s/%2$s}，公式中存在嵌套，请修改。",
                            "FormulaUtil_3", "macc-aca-algox", new Object[0]), currentNumber, currentName));
                }
                subFormula = getCompleteFormula(subFormula, currentNumber, currentName, costDriverId, path);
                // Removing the id after recursion lets the same driver appear again in a sibling
                // branch without being taken for a cycle.
                path.remove(subId);
                if (StringUtils.isNotBlank(subFormula)){
                    // Parentheses keep precedence: if driver 7 has "1+2", the formula "5*7"
                    // becomes "5*(1+2)" instead of "5*1+2".
                    subFormula = "(" + subFormula + ")";
                }
                // Every occurrence of the id text in the formula is replaced with the expanded
                // sub-formula.
                formula = formula.replaceAll(id, subFormula);
            }
        }
        return formula;
    }

    public static List<Long> getCostDriverIds(String formula) {
        String formulaString = formula.replaceAll("\\s*", "");
        List<Long> costDriverIds = new ArrayList<>();
        if (StringUtils.isNotEmpty(formulaString)) {
            // Splits on every non-digit, so each run of digits, numeric constants included,
            // becomes an entry: "101+(202*3)" gives [101, 202, 3], and duplicates are kept.
            String[] formulaArr = formulaString.split("\\D");
            if (formulaArr != null) {
                for (String id : formulaArr) {
                    if (StringUtils.isNotBlank(id)) {
                        costDriverIds.add(Long.valueOf(id));
                    }
                }
            }
        }
        return costDriverIds;
    }


    /**
     * 取联产品对应主产品的成本对象id和主产品物料
     * @param joinSideCostObjectIds  联产品的成本对象
     * @param itemMap 取数参数（组织、成本中心、起止日期、成本账簿）
     */
    private static DataSet getMainCostObjectByJoinSide(Set<Long> joinSideCostObjectIds, Map<String, Object> itemMap) {
        String selectFields = "id,entryentity.costobject costobject";
        // Restricts to completed output bills for the itemmap's org, cost center and book-date
        // range, both ends included.
        QFilter filter = QFilter.of("billstatus = 'C' and org = ? and costcenter = ? and bookdate >= ? and bookdate <= ?",
                itemMap.get("org"), itemMap.get("costcenter"), itemMap.get("begindate"),itemMap.get("enddate"));
        QFilter costAccountFilter = new QFilter("collcostaccount","in",new Long[]{(Long)itemMap.get("costaccount"),0L});
        filter.and(costAccountFilter);
        filter.and(new QFilter("entryentity.costobject.bizstatus","=","A"));
        // 成本对象类型 为产品
        filter.and("entryentity.costobject.producttype", "=", Character.valueOf('C'));
        // 应用为aca
        filter.and(new QFilter("appnum", "=", "aca"));
        // 非委外
        filter.and("entryentity.costobject.isoutsource", "=", false);
        DataSet finishInput  = QueryServiceHelper.queryDataSet("quercostobjectid",
                "cad_factnedoutputbill",
                selectFields,
                new QFilter[]{filter},
                null);
        // Cost objects on those bills are the candidate main products.
        Set<Long> mainCostObjectIds = new HashSet<>(16);
        Iterator<Row> iterator = finishInput.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            mainCostObjectIds.add(row.getLong("costobject"));
        }
        // 产品的成本对象
        QFilter qFilter = new QFilter("id", "in", mainCostObjectIds);
        // 成本对象类型 为产品
        qFilter.and(new QFilter("producttype", "=", "C"));
        // id is selected twice, so the same row can act as a main product under mainCostObjectId
        // and can be matched by costObjectId.
        DataSet mainCostObjectDs = QueryServiceHelper.queryDataSet("getMainCostObjectByJoinSide",
                "cad_costobject",
                "id mainCostObjectId,id costObjectId,srcbillnumber,productgroup,producttype,material mainMaterial",
                qFilter.toArray(),
                null);
        // 联产品的成本对象
        QFilter joinSideFilter = new QFilter("id", "in", joinSideCostObjectIds);
        DataSet relaCostObjectDs = QueryServiceHelper.queryDataSet("Calcresult", "cad_costobject",
                "id costObjectId,srcbillnumber,productgroup,producttype,mainproobj",
                joinSideFilter.toArray(), null);
        // 联产品没有回填关联的主产品
        DataSet notHasRelaMainDs = relaCostObjectDs.copy().filter("mainproobj=0");
        if (!notHasRelaMainDs.isEmpty()) {
            // 按产品组和来源单据号匹配主产品
            notHasRelaMainDs = mainCostObjectDs.join(notHasRelaMainDs).on("productgroup", "productgroup")
                    .on("srcbillnumber", "srcbillnumber")
                    .select(new String[]{"mainCostObjectId", "mainMaterial"},
                            new String[]{"costObjectId", "srcbillnumber", "productgroup","producttype"})
                    .finish();
        } else {
            // null marks that no fallback matching is needed, so the union below is skipped.
            notHasRelaMainDs = null;
        }
        // 按联产品回填的主产品匹配
        relaCostObjectDs = mainCostObjectDs.join(relaCostObjectDs)
                .on("mainCostObjectId", "mainproobj")
                .select(new String[]{"mainCostObjectId", "mainMaterial"}, new String[]{"costObjectId", "srcbillnumber", "productgroup","producttype"})
                .finish();
        if (notHasRelaMainDs !=null) {
            relaCostObjectDs = relaCostObjectDs.union(notHasRelaMainDs);
        }
        // Each row maps a join-side costObjectId to mainCostObjectId and mainMaterial;
        // startCostObjectCalculate left-joins this on costobject.
        return relaCostObjectDs;
    }
}
