/*
 * Builds the product summary cost report from `aca_calcresult` calculation results. The report
 * content code picks which quantity and amount columns are read. The profit center is resolved per
 * row, sub-detail element values can replace entry-level ones, and rows with zero quantity and
 * zero amount are dropped. When final-result rows exist, only they and the matching material
 * detail rows are kept. The rows are joined to material group data, given zero-filled price and
 * range columns, and grouped and reduced in an AlgoX job, optionally regrouped by material group.
 * Cost center, profit center and period subtotals are then unioned in and sorted, and one grand
 * total row, built by `count` with the `getRowMetaField` layout, is appended last.
 */
package kd.macc.aca.algox.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.report.function.MatTypeSumDataDealFunction;
import kd.macc.aca.algox.report.function.ProSumCostFunction;
import kd.macc.aca.algox.utils.MaterialGroupHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class ProSumCostQueryRptAlgoxService {
    private static final Log logger = LogFactory.getLog(ProSumCostQueryRptAlgoxService.class);

    /**
     * Prefix for the dynamic period-range columns: range key 3 becomes column "range3". The same
     * name must be produced wherever a range column is added, summed or defined in the total row
     * layout.
     */
    private final static String DYNAMIC_PREFIX = "range";
    //(金额/实际产量)
    private static final String PRICE_DIV_VALUE = "(case when baseqty != 0 and (amount / baseqty) != null then (amount / baseqty) else 0 end) as price";

    /**
     * 获取产品汇总成本查询结果集，并记录耗时
     */
    public DataSet getDataSetResult(List<QFilter> queryFilter, DynamicObject materialGrpStd, DynamicObjectCollection mulMaterialGroup, Map<String, Object> params) {

        // Start time for the elapsed milliseconds logged after the dataset is built; the dataset
        // pipeline is only declared here, so later reads are not included.
        long time = System.currentTimeMillis();

        DataSet dataSetInfo = getProCostDataSetInfo(queryFilter, mulMaterialGroup, materialGrpStd, params);
        logger.info("产品汇总成本查询获取结果集耗时：{}ms", System.currentTimeMillis() - time);

        return dataSetInfo;
    }


    /**
     * 获取产品汇总成本查询数据
     *
     * @param queryFilter
     * @param mulMaterialGroup
     * @param materialGrpStd
     * @param params
     * @return
     */
    private DataSet getProCostDataSetInfo(List<QFilter> queryFilter, DynamicObjectCollection mulMaterialGroup, DynamicObject materialGrpStd, Map<String, Object> params) {
        // These keys must be present with non-null values, because casting null to a primitive
        // boolean throws a NullPointerException on unboxing.
        boolean isProfitCenterCostAccount = (boolean) params.get("isProfitCenterCostAccount");
        boolean onlyMaterialType = (boolean) params.get("onlyMaterialType");
        String reportContent = (String) params.get("reportcontent");
        String elementLevel = (String) params.get("elementlevel");
        Set<Long> rangeKeys = (Set<Long>) params.get("rangeKeys");
        Set<Long> selectElementOrSubIds = (Set<Long>) params.get("selectElementOrSubIds");
        boolean viewsubitem = (boolean) params.get("viewsubitem");

        ORM orm = ORM.create();
        // Query key made from the class name, e.g.
        // "kd.macc.aca.algox.report.ProSumCostQueryRptAlgoxService.query".
        String algoKey = this.getClass().getName() + ".query";
        //盈利成本中心字段
        String profitCenterFields = "isotherprofitcenter,profitcenter,profitcenter.number profitcenternum,profitcenter.name profitcentername," +
                "costobject.profitcenter costobjectprofitcenter," +
                "costobject.profitcenter.number costobjectcostcenternum," +
                "costobject.profitcenter.name costobjectcostcentername,";
        // Without profit center accounting, constant placeholders keep the same column names, so
        // the case expressions that resolve the profit center further down still find every field
        // they reference.
        if (!isProfitCenterCostAccount) {
            profitCenterFields = "isotherprofitcenter,0L profitcenter,'' profitcenternum,'' profitcentername,0L costobjectprofitcenter,'' costobjectcostcenternum,'' costobjectcostcentername,";
        }
        //查询字段
        String selectFields = "id, billno, period AS periodid,period.name AS period," +
                "costcenter," + profitCenterFields + "costcenter.number costcenternum," +
                "costcenter.name costcentername, costobject," +
                "entryentity.relacostobject relacostobject," +
                "entryentity.relacostobject.material.id material, entryentity.relacostobject.auxpty auxpty, entryentity.relacostobject.bomversion matversion, " +
                "entryentity.relacostobject.material.baseunit baseunit, entryentity.type AS type," +
                "entryentity.element as element,entryentity.element.number as elementnumber,entryentity.element.name as elementname," +
                "entryentity.subelement as subelement,entryentity.subelement.number as subelementnumber,entryentity.subelement.name as subelementname";
        //若显示子细项，则构建子细项字段
        if (viewsubitem) {
            // Sub-detail element, subelement and amount columns are selected only when sub-items
            // are shown; the replacement select below reads them under these aliases.
            selectFields += ",entryentity.subdetail.selement as selement,entryentity.subdetail.selement.number as selementnumber," +
                    "entryentity.subdetail.selement.name as selementname," +
                    "entryentity.subdetail.ssubelement as ssubelement," +
                    "entryentity.subdetail.ssubelement.number as ssubelementnumber," +
                    "entryentity.subdetail.ssubelement.name as ssubelementname";
        }
        //根据报表内容构建字段
        String qtyField = "";
        switch (reportContent) {
            case "A":
                qtyField = ",entryentity.currcomqty as baseqty, entryentity.currcomamount as amount";
                //若显示子细项，则构建子细项对应金额字段
                if (viewsubitem)
                    qtyField += ",entryentity.subdetail.spdcomamt samount";
                break;
            case "B":
                qtyField = ",entryentity.pdstartqty as baseqty, entryentity.pdstartamount as amount";
                //若显示子细项，则构建子细项对应金额字段
                if (viewsubitem)
                    qtyField += ",entryentity.subdetail.spdstartamt samount";
                break;
            case "C":
                qtyField = ",entryentity.startadjqty as baseqty, entryentity.startadjamt as amount";
                //若显示子细项，则构建子细项对应金额字段
                if (viewsubitem)
                    qtyField += ",entryentity.subdetail.spdstartadjamt samount";
                break;
            case "D":
                qtyField = ",entryentity.pdcurrqty as baseqty, entryentity.pdcurramount as amount";
                //若显示子细项，则构建子细项对应金额字段
                if (viewsubitem)
                    qtyField += ",entryentity.subdetail.spdcurramt samount";
                break;
            case "E":
                qtyField = ",entryentity.pdsumqty as baseqty, entryentity.pdsumamount as amount";
                //若显示子细项，则构建子细项对应金额字段
                if (viewsubitem)
                    qtyField += ",entryentity.subdetail.spdsumamt samount";
                break;
            case "F":
                qtyField = ",entryentity.yearpdsumqty as baseqty, entryentity.yearpdsumamount as amount";
                //若显示子细项，则构建子细项对应金额字段
                if (viewsubitem)
                    qtyField += ",entryentity.subdetail.spdyearsumamt samount";
                break;
            case "G":
                qtyField = ",entryentity.pdendqty as baseqty, entryentity.pdendamount as amount";
                //若显示子细项，则构建子细项对应金额字段
                if (viewsubitem)
                    qtyField += ",entryentity.subdetail.spdendamt samount";
                break;
            case "H":
                qtyField = ",entryentity.endadjqty as baseqty, entryentity.endadjamt as amount";
                //若显示子细项，则构建子细项对应金额字段
                if (viewsubitem)
                    qtyField += ",entryentity.subdetail.spdendadjamt samount";
                break;
            case "I":
                qtyField = ",entryentity.sumcomqty as baseqty, entryentity.sumcomamount as amount";
                //若显示子细项，则构建子细项对应金额字段
                if (viewsubitem)
                    qtyField += ",entryentity.subdetail.spdsumcomamt samount";
                break;
        }
        selectFields += qtyField;

        // Reads the calculation result header and entry fields, applying every filter in
        // queryFilter.
        DataSet dataSet = orm.queryDataSet(algoKey, "aca_calcresult",
                selectFields,
                queryFilter.toArray(new QFilter[0]));

        //涉及盈利成本中心的字段名
        List<String> fieldNames = new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
        // The raw profit center columns are dropped and replaced by three computed columns. When
        // isotherprofitcenter is true the bill's own profit center is used, otherwise the cost
        // object's, e.g. a row with isotherprofitcenter false takes costobjectprofitcenter as
        // profitcenter. The cost object columns do not survive this select.
        fieldNames.removeAll(Arrays.asList("profitcenter", "profitcenternum", "profitcentername", "isotherprofitcenter", "costobjectprofitcenter", "costobjectcostcenternum", "costobjectcostcentername"));
        fieldNames.add("case when isotherprofitcenter then profitcenter else costobjectprofitcenter end profitcenter");
        fieldNames.add("case when isotherprofitcenter then profitcenternum else costobjectcostcenternum end profitcenternum");
        fieldNames.add("case when isotherprofitcenter then profitcentername else costobjectcostcentername end profitcentername");
        dataSet = dataSet.select(fieldNames.toArray(new String[0]));

        //若显示子细项，则有子细项时用子细项的要素、子要素及金额替换原字段
        if (viewsubitem) {
            // Field names are re-read because the select above changed the layout.
            fieldNames = new ArrayList<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
            fieldNames.removeAll(Arrays.asList("element", "elementnumber", "elementname", "subelement", "subelementnumber", "subelementname", "selement", "selementnumber"
                    , "selementname", "ssubelement", "ssubelementnumber", "ssubelementname", "samount", "amount"));
            // A row whose sub-detail subelement id is above 0 takes the sub-detail element,
            // subelement and samount; otherwise it keeps the entry values. The sub-detail columns
            // and the original amount are removed, so only one amount column remains.
            fieldNames.add("case when ssubelement>0 then selement else element end element");
            fieldNames.add("case when ssubelement>0 then selementnumber else elementnumber end elementnumber");
            fieldNames.add("case when ssubelement>0 then selementname else elementname end elementname");
            fieldNames.add("case when ssubelement>0 then ssubelement else subelement end subelement");
            fieldNames.add("case when ssubelement>0 then ssubelementnumber else subelementnumber end subelementnumber");
            fieldNames.add("case when ssubelement>0 then ssubelementname else subelementname end subelementname");
            fieldNames.add("case when ssubelement>0 then samount else amount end amount");
            dataSet = dataSet.select(fieldNames.toArray(new String[0]));
        }

        //过滤数量、金额不为0的数据
        dataSet = dataSet.filter("baseqty!=0 or amount != 0");
        // Final-result rows are taken from a copy so dataSet can still be filtered for detail
        // rows. If no final-result row exists, dataSet keeps every non-zero row of all types
        // unchanged.
        DataSet costDataSet = dataSet.copy().filter("type = 'finalResult'");
        //获取产品汇总成本
        if (!costDataSet.isEmpty()) {
            //获取产成品下物料的成本构成
            DataSet detailDataSet = dataSet.filter("type != 'finalResult'").filter("material is not null and material != 0");
            // When specific elements or subelements are chosen, detail rows are limited by an
            // in-list. Level "A" filters on element and any other level on subelement; ids {101,
            // 205} give "element in(101,205)". Final-result rows are not filtered this way.
            if (!CadEmptyUtils.isEmpty(selectElementOrSubIds)) {
                StringBuilder sb;
                if ("A".equals(elementLevel)) {
                    sb = new StringBuilder("element in(");
                } else {
                    sb = new StringBuilder("subelement in(");
                }
                // Put a comma before every id except the first.
                boolean isFirst = true;
                for (Long selectId : selectElementOrSubIds) {
                    if (!isFirst)
                        sb.append(",");
                    sb.append(selectId);
                    isFirst = false;
                }
                sb.append(")");
                detailDataSet = detailDataSet.filter(sb.toString());
            }
            //查询结果=产品汇总成本数据+下级物料成本构成数据
            dataSet = union(costDataSet, detailDataSet);
        }

        Map<String, String> matTypeMap = new HashMap<>(16);
        // `level` is unboxed in the comparison below, so a null value throws a
        // NullPointerException.
        Integer level = (Integer) params.get("level");
        //若有品种组层级筛选，则获取所有品种组名字
        if (level > 0) {
            // Only the first entry of mulMaterialGroup is used as the root group. getMaterialGroup
            // fills matTypeMap with group long number mapped to "number / id" for the groups at
            // the target depth.
            Long orgId = (Long) params.get("orgId");
            DynamicObject materialGroup = null;
            if (!CadEmptyUtils.isEmpty(mulMaterialGroup))
                materialGroup = (DynamicObject) mulMaterialGroup.get(0);
            getMaterialGroup(materialGrpStd, materialGroup, level, matTypeMap, orgId);
        }

        // 查询的物料id转换为物料组信息
        DataSet materialDataSet = MaterialGroupHelper.getClassifiedMaterialDataSet(mulMaterialGroup, false, materialGrpStd, (Set<Long>) params.get("materialIds"));
        // Adds material group, group number and long number to each row by matching material ids.
        // Unlike the leftJoin calls below, this join keeps only rows whose material appears in
        // materialDataSet. Price starts at 0.0 and is left to the reducer.
        DataSet dealDs = dataSet.join(materialDataSet).on("material", "material")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"materialgroup", "materialgroupnumber", "longnumber"})
                .finish()
                .addField("0.0", "price");// 初始化单价
        // 处理动态列
        StringBuilder resultField = new StringBuilder("periodid,period,profitcenter,profitcenternum,profitcentername,costcenter,costcenternum,costcentername,materialgroup,materialgroupnumber,material,baseunit,matversion,auxpty,baseqty,price,amount");
        // Each range key adds a zero column and is appended to the final column order, so
        // rangeKeys {1, 2} add range1 and range2 after amount.
        for (Long range : rangeKeys) {
            String rangeKey = DYNAMIC_PREFIX + range;
            dealDs = dealDs.addField("0.0", rangeKey);
            resultField.append(",").append(rangeKey);
        }

        // 初始化获得session
        JobSession session = AlgoX.createSession("getProCostDataSetInfo");
        // 内存中的DataSet作为输入源
        DataSetInput processingAllocInput = new DataSetInput(dealDs);
        // 通过fromInput创建输入源DataSetX
        DataSetX dataSetX = session.fromInput(processingAllocInput);
        // 计算 对品种组处理
        if (level > 0) {
            // 获取长编码分隔符
            String longNumberDLM = MaterialGroupHelper.getLongNumberDLM();
            // Only with a level filter is each row passed through MatTypeSumDataDealFunction,
            // which gets the group map and the long number delimiter.
            dataSetX = dataSetX.map(new MatTypeSumDataDealFunction(matTypeMap, longNumberDLM));
        }
        // Settings handed to the reducer; they are the same values used to build the query and
        // detail filter above.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("elementLevel", elementLevel);
        paramMap.put("reportContent", reportContent);
        paramMap.put("selectElementOrSubIds", selectElementOrSubIds);
        // The reducer is built from dealDs's row layout, and the output below uses the same
        // layout, so reduced rows must keep dealDs's columns.
        ProSumCostFunction function = new ProSumCostFunction(dealDs.getRowMeta(), paramMap);
        // Rows are grouped by period, profit center, cost center, material group, material,
        // version and auxiliary property. Period name, group number and base unit are not part of
        // the key, and each group is handed to ProSumCostFunction.
        DataSetX mainDataSet = dataSetX.groupBy(new String[]{
                "periodid", "profitcenter", "profitcenternum", "profitcentername", "costcenter", "costcenternum", "costcentername",
                "materialgroup", "material", "matversion", "auxpty"}).reduceGroup(function);

        // The output id is taken before the commit because the result can only be read back by
        // this id once the session has run.
        DataSetOutput dataSetOutput = new DataSetOutput(dealDs.getRowMeta());
        String resultId = dataSetOutput.getId();
        mainDataSet.output(dataSetOutput);

        // The job runs only on commit, which waits up to 60 minutes; a commit or running timeout
        // propagates unchanged to the caller.
        try {
            // 60分钟提交任务
            session.commit(60, TimeUnit.MINUTES);
        } catch (CommitTimeoutException | RunningTimeoutException e) {
            throw e;
        }
        // DataSet返回结果
        DataSet resultDs = session.readDataSet(resultId);
        //处理只按品种类别
        if (onlyMaterialType) {
            // 只按品种类别 列值赋值
            DataSet materialGroupDs = resultDs.copy();
            // Collapses material rows into one row per material group, summing quantity and amount
            // and recomputing price, which is 0 when the quantity is 0. Two materials with qty
            // 10/amount 100 and qty 30/amount 200 give qty 40, amount 300, price 7.5. The material
            // columns become null, and the copy taken just before is kept for range sums.
            resultDs = resultDs.groupBy(new String[]{
                    "periodid", "period", "profitcenter", "profitcenternum", "profitcentername", "costcenter", "costcenternum", "costcentername",
                    "materialgroup", "materialgroupnumber"})
                    .sum("baseqty")
                    .sum("amount")
                    .finish();
            resultDs = resultDs.select(new String[]{
                            "periodid", "period", "profitcenter", "profitcenternum", "profitcentername", "costcenter", "costcenternum", "costcentername",
                            "materialgroup", "materialgroupnumber", "baseqty", "amount",
                            "(case when baseqty != 0 and (amount / baseqty) != null then (amount / baseqty) else 0 end) as price"})
                    .addNullField(new String[]{"material", "baseunit","matversion", "auxpty"});

            // The group-by above does not sum range columns, so each range is summed per group
            // from the copy and left-joined back on period, profit center, cost center and
            // material group.
            for (Long range : rangeKeys) {
                String rangeKey = DYNAMIC_PREFIX + range;
                DataSet tempDs = materialGroupDs.copy().groupBy(new String[]{
                                "periodid", "profitcenter", "profitcenternum", "profitcentername", "costcenter", "costcenternum", "costcentername",
                                "materialgroup"})
                        .sum(rangeKey).finish();
                resultDs = resultDs.leftJoin(tempDs).on("periodid", "periodid").on("profitcenter", "profitcenter").on("costcenter", "costcenter")
                        .on("materialgroup", "materialgroup").select(resultDs.getRowMeta().getFieldNames(), new String[]{rangeKey}).finish();
            }

        }
        // 字段重新排序
        resultDs = resultDs.select(resultField.toString());
        // 处理最终结果 存在汇总数据
        DataSet totalResultDs = resultDs.copy().addNullField(new String[]{"totalorder", "cenorder", "profitorder", "ordercm"});

        // 汇总数据添加（成本中心小计、利润中心小计、期间小计）
        String countStr = ResManager.loadKDString("'小计'", "ProSumCostQueryRptAlgoxService_1", "macc-aca-algox");
        // Cost center subtotal rows: one per period, profit center and cost center, with the
        // localized subtotal label appended to the cost center name. The label is a quoted
        // literal, so it works as a string inside the expression. The rows are marked with
        // cenorder, profitorder and ordercm set to '1'.
        DataSet concneterTotal = resultDs.copy().groupBy(new String[]{"periodid", "period", "profitcenter", "profitcenternum", "profitcentername", "costcenter", "costcenternum", "costcentername"})
                .sum("baseqty")
                .sum("amount")
                .finish()
                .select("periodid,period,profitcenter,profitcenternum,profitcentername,costcenter,costcenternum,concat(costcentername," + countStr + ") as costcentername,baseqty,amount,'1' cenorder,'1' profitorder,'1' ordercm,"
                        + "(case when baseqty != 0 and (amount / baseqty) != null then (amount / baseqty) else 0 end) as price");
        // Missing columns are added as null so the union below can reselect this set in the detail
        // row layout.
        concneterTotal = concneterTotal.addNullField(new String[]{"materialgroup", "materialgroupnumber", "material", "baseunit", "matversion", "auxpty", "totalorder"});
        // Range totals per cost center are joined in one column at a time, in the same way as the
        // material group case.
        for (Long range : rangeKeys) {
            String rangeKey = DYNAMIC_PREFIX + range;
            DataSet tempDs = resultDs.copy().groupBy(new String[]{"periodid", "profitcenter", "costcenter"}).sum(rangeKey).finish();
            concneterTotal = concneterTotal.leftJoin(tempDs).on("periodid", "periodid").on("profitcenter", "profitcenter").on("costcenter", "costcenter")
                    .select(concneterTotal.getRowMeta().getFieldNames(), new String[]{rangeKey}).finish();
        }

        // Profit center subtotals exist only under profit center accounting; otherwise this stays
        // null and union skips it.
        DataSet profitCenterTotal = null;
        if (isProfitCenterCostAccount) {
            // max("costcenter") gives each profit center subtotal a cost center id, since
            // costcenter is one of the sort keys; cenorder and profitorder are '2'.
            profitCenterTotal = resultDs.copy().groupBy(new String[]{"periodid", "period", "profitcenter", "profitcenternum", "profitcentername"})
                    .sum("baseqty")
                    .sum("amount")
                    .max("costcenter")
                    .finish()
                    .select("periodid,period,profitcenter,profitcenternum,concat(profitcentername," + countStr + ") as profitcentername,costcenter,baseqty,amount,'2' cenorder,'2' profitorder,'1' ordercm,"
                            + "(case when baseqty != 0 and (amount / baseqty) != null then (amount / baseqty) else 0 end) as price");
            profitCenterTotal = profitCenterTotal.addNullField(new String[]{"costcenternum", "costcentername", "materialgroup", "materialgroupnumber", "material", "baseunit", "matversion", "auxpty", "totalorder"});
            for (Long range : rangeKeys) {
                String rangeKey = DYNAMIC_PREFIX + range;
                DataSet tempDs = resultDs.copy().groupBy(new String[]{"periodid", "profitcenter"}).sum(rangeKey).finish();
                profitCenterTotal = profitCenterTotal.leftJoin(tempDs).on("periodid", "periodid").on("profitcenter", "profitcenter")
                        .select(profitCenterTotal.getRowMeta().getFieldNames(), new String[]{rangeKey}).finish();
            }
        }
        // Period subtotal rows carry totalorder '1' and the localized label appended to the period
        // name. All center and material columns are null.
        DataSet periodTotal = resultDs.copy().groupBy(new String[]{"periodid", "period"})
                .sum("baseqty")
                .sum("amount")
                .finish()
                .select("concat(period, " + countStr + ") as period, periodid,baseqty,amount,'1' totalorder,'1' ordercm,"
                        + "(case when baseqty != 0 and (amount / baseqty) != null then (amount / baseqty) else 0 end) as price");
        periodTotal = periodTotal.addNullField(new String[]{"materialgroup", "profitcenter", "profitcenternum", "profitcentername",
                "costcenter", "costcenternum", "costcentername", "materialgroupnumber", "material",
                "baseunit", "matversion", "auxpty", "cenorder", "profitorder"});
        for (Long range : rangeKeys) {
            String rangeKey = DYNAMIC_PREFIX + range;
            DataSet tempDs = resultDs.copy().groupBy(new String[]{"periodid"}).sum(rangeKey).finish();
            periodTotal = periodTotal.leftJoin(tempDs).on("periodid", "periodid")
                    .select(periodTotal.getRowMeta().getFieldNames(), new String[]{rangeKey}).finish();
        }
        // A copy of the period subtotals is kept before the union, because it is reused to compute
        // the grand total.
        DataSet tempPeriodTotal = periodTotal.copy();
        // Each union reselects the added set by the detail row column names, so every subtotal set
        // must contain all of those columns.
        totalResultDs = union(totalResultDs, concneterTotal);
        totalResultDs = union(totalResultDs, profitCenterTotal);
        totalResultDs = union(totalResultDs, periodTotal);
        // Periods are sorted newest first. Within a period, totalorder, the center numbers and the
        // order markers place the subtotal rows among the detail rows.
        totalResultDs = totalResultDs.orderBy(new String[]{"periodid DESC", "totalorder ASC", "profitcenternum ASC"
                , "costcenter ASC", "profitorder ASC", "costcenternum ASC", "cenorder ASC", "materialgroupnumber ASC", "material ASC"});
        // 计算合计
        List<Object[]> totalList = count(tempPeriodTotal, rangeKeys);
        // `count` returns null when there is no period row, so no grand total row is added.
        if (totalList != null) {
            RowMeta rowMeta = getRowMeta(rangeKeys);
            // The single grand total row is built with the same layout as `getRowMetaField`, and
            // union then reorders it to match the report columns. It is appended after the sort,
            // so it comes last.
            DataSet totalDs = Algo.create("macc.aca.ProSumCostQueryRptAlgoxService").createDataSet(totalList.iterator(), rowMeta);
            totalResultDs = union(totalResultDs, totalDs);
        }
        return totalResultDs;
    }

    /**
     * Fills matTypeMap with the groups at the target depth. The target depth is `level`, plus the
     * root group's segment count minus 1 when a root group is given. With a two-segment root and
     * level 2 the target is 3 segments: three-segment groups qualify, and so do shallower groups
     * that are leaves.
     */
    private void getMaterialGroup(DynamicObject materialGrpStd, DynamicObject materialGroup, Integer level, Map<String, String> matTypeMap, Long orgId) {
        // 可用的物料分组
        List<Long> createOrgIds = new ArrayList<>(1);
        createOrgIds.add(orgId);
        // Asks the base data service for a filter on material groups for this org under the chosen
        // group standard's id.
        QFilter groupFilter = (QFilter) DispatchServiceHelper.invokeBizService("bd", "bd", "IMasterDataStandardService", "getGroupByOrgs",
                new Object[]{"bd_material", createOrgIds, materialGrpStd.getLong("id"), false});
        int size = level;
        String longNumberDLM = MaterialGroupHelper.getLongNumberDLM();
        if (materialGroup != null) {
            String groupLongNum = materialGroup.getString("longnumber");
            size += groupLongNum.split(longNumberDLM).length - 1;
            // Keeps only the root group itself and groups whose long number starts with the root's
            // long number plus the delimiter.
            QFilter levelFilter = new QFilter("longnumber", "like", groupLongNum + longNumberDLM + "%");
            levelFilter.or(new QFilter("longnumber", "=", groupLongNum));
            groupFilter.and(levelFilter);
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_materialgroup",
                "id,number,name,standard,longnumber,isleaf",
                groupFilter.toArray(), "number asc");
        for (DynamicObject obj : dynamicObjects) {
            String longnumber = obj.getString("longnumber");
            int tempSize = longnumber.split(longNumberDLM).length;
            Boolean isLeaf = obj.getBoolean("isleaf");
            if (tempSize == size || (tempSize < size && isLeaf)) {
                Long id = obj.getLong("id");
                String number = obj.getString("number");
                // Value format "number / id", keyed by the group's long number.
                matTypeMap.put(longnumber, number + " / " + id);
            }
        }
    }

    /**
     * 计算总合计
     *
     * @param periodTotal
     * @return
     */
    protected List<Object[]> count(DataSet periodTotal, Set<Long> rangeKeys) {
        // Null or empty input gives null. The emptiness check runs on a copy, so the rows can
        // still be iterated below.
        if (periodTotal == null || periodTotal.copy().isEmpty()) {
            return null;
        }
        List<Object[]> dataList = new ArrayList<>();
        BigDecimal totalQty = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;

        Map<String, BigDecimal> rangeTotalAmount = new HashMap<>();
        // Adds up quantity, amount and every range column over all period subtotal rows.
        for (Row row : periodTotal) {
            //数量计算
            BigDecimal baseQty = row.getBigDecimal("baseqty");
            totalQty = totalQty.add(baseQty);
            //金额
            BigDecimal amount = row.getBigDecimal("amount");
            totalAmount = totalAmount.add(amount);
            //区间各月金额
            for (Long range : rangeKeys) {
                String rangeKey = DYNAMIC_PREFIX + range;
                BigDecimal rangeAmount = row.getBigDecimal(rangeKey);
                // The first value seen for a range is stored as is; later values are added to it.
                if (rangeTotalAmount.get(rangeKey) != null)
                    rangeAmount = rangeAmount.add(rangeTotalAmount.get(rangeKey));
                rangeTotalAmount.put(rangeKey, rangeAmount);
            }
        }
        // The row is sized to the `getRowMetaField` layout; positions not set here stay null.
        Object[] totalCountRowData = new Object[getRowMeta(rangeKeys).getFields().length];
        totalCountRowData[getListFieldIndex("period", rangeKeys)] = ResManager.loadKDString("合计", "ProSumCostQueryRptAlgoxService_2", "macc-aca-algox");
        // totalorder "2" marks the grand total, and "1" marks a period subtotal.
        totalCountRowData[getListFieldIndex("totalorder", rangeKeys)] = "2";
        totalCountRowData[getListFieldIndex("baseqty", rangeKeys)] = totalQty;
        // Price is amount divided by quantity to 10 decimals, rounded half up, or 0 when the total
        // quantity is 0; 300 / 40 gives 7.5000000000.
        totalCountRowData[getListFieldIndex("price", rangeKeys)] = (totalQty.compareTo(BigDecimal.ZERO) == 0) ? BigDecimal.ZERO : totalAmount.divide(totalQty, 10, RoundingMode.HALF_UP);
        totalCountRowData[getListFieldIndex("amount", rangeKeys)] = totalAmount;
        //区间各月金额
        for (Map.Entry<String, BigDecimal> entry : rangeTotalAmount.entrySet()) {
            totalCountRowData[getListFieldIndex(entry.getKey(), rangeKeys)] = entry.getValue();
        }
        dataList.add(totalCountRowData);

        return dataList;
    }

    /**
     * 合并两个数据集，dataSet2按dataSet1的字段顺序选取后再合并
     *
     * @param dataSet1
     * @param dataSet2
     * @return
     */
    private static DataSet union(DataSet dataSet1, DataSet dataSet2) {
        // A null side returns the other side unchanged, and two nulls give null.
        if (dataSet1 == null && dataSet2 == null) {
            return null;
        }
        if (dataSet1 == null) {
            return dataSet2;
        }
        if (dataSet2 == null) {
            return dataSet1;
        }
        // Columns of dataSet2 are reselected by name in dataSet1's order, so dataSet2 must contain
        // every field of dataSet1.
        dataSet2 = dataSet2.select(dataSet1.getRowMeta().getFieldNames());
        DataSet result = dataSet1.union(dataSet2);
        return result;
    }

    public static boolean isEmpty(BigDecimal object) {
        // Zero is tested with compareTo, which ignores scale, so 0.00 also counts as empty.
        return object == null || object.compareTo(BigDecimal.ZERO) == 0;
    }

    // 定义合计行的字段
    private RowMeta getRowMeta(Set<Long> rangeKeys) {
        // The layout is rebuilt from `getRowMetaField` on each call.
        List<Field> field = getRowMetaField(rangeKeys);
        return new RowMeta(field.toArray(new Field[]{}));
    }


    /**
     * 字段定义
     *
     * @return
     */
    protected List<Field> getRowMetaField(Set<Long> rangeKeys) {
        // Column layout of the grand total row. Union reselects columns by name, so the order here
        // matters only for index lookups through getListFieldIndex.
        List<Field> field = new ArrayList<>(16);
        field.add(new Field("periodid", DataType.LongType));
        field.add(new Field("period", DataType.StringType));
        //盈利成本中心(维度，用于分组)
        field.add(new Field("profitcenter", DataType.LongType));
        field.add(new Field("profitcenternum", DataType.StringType));
        field.add(new Field("profitcentername", DataType.StringType));
        //成本中心
        field.add(new Field("costcenter", DataType.LongType));
        field.add(new Field("costcenternum", DataType.StringType));
        field.add(new Field("costcentername", DataType.StringType));
        //品种组
        field.add(new Field("materialgroup", DataType.LongType));
        field.add(new Field("materialgroupnumber", DataType.StringType));
        //物料
        field.add(new Field("material", DataType.LongType));
        //基本单位
        field.add(new Field("baseunit", DataType.LongType));
        field.add(new Field("matversion", DataType.LongType));
        //辅助属性
        field.add(new Field("auxpty", DataType.LongType));
        field.add(new Field("baseqty", DataType.BigDecimalType));
        field.add(new Field("price", DataType.BigDecimalType));
        field.add(new Field("amount", DataType.BigDecimalType));
        //总结信息：只是为了后续排序和展示时候去掉
        field.add(new Field("totalorder", DataType.StringType));//1、期间小计、2、合计
        field.add(new Field("cenorder", DataType.StringType)); //1、成本中心小计
        field.add(new Field("profitorder", DataType.StringType)); //2、利润中心小计
        field.add(new Field("ordercm", DataType.StringType));

        // 记录查询数据对应动态列
        for (Long range : rangeKeys) {
            String rangeKey = DYNAMIC_PREFIX + range;
            field.add(new Field(rangeKey, DataType.BigDecimalType));
        }
        return field;
    }

    /**
     * 根据字段名获取在列表中的下标（未找到返回-1）
     *
     * @param field
     * @return
     */
    private int getListFieldIndex(String field, Set<Long> rangeKeys) {
        // Rebuilds the layout and scans it linearly on each lookup, returning the first position
        // whose name matches exactly, or -1 if none does.
        Field[] fields = getRowMeta(rangeKeys).getFields();
        for (int i = 0; i < fields.length; i++) {
            if (field.equals(fields[i].getName())) {
                return i;
            }
        }
        return -1;
    }
}
