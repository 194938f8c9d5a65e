/*
 * Builds the inputs for the actual-cost calculation. Each method queries one source entity and
 * returns a DataSet, an OrmInput to be read later, a map or an id set. The sources are cost
 * objects, output collection bills, material and overhead allocation bills, earlier calculation
 * results, WIP adjustments, allocation standards, equivalent coefficients, and BOM and order stock
 * data. Most filters start from the org, cost account and period in ActCostCalcArgs. A
 * processQuery flag on many builders appends pccostcenter and processentryid so process-level
 * inputs line up with the plain ones. Returned DataSets stay open for the caller, while methods
 * that reduce a query to a map or set close it themselves. buildProallocstdMap fills args'
 * assembly cost center set and cost type set, which getCostObjectProIds and buildBomSettingDataSet
 * read afterwards, so it must run first.
 */
package kd.macc.aca.algox.costcalc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.aca.algox.costcalc.action.ActCalcAction;
import kd.macc.aca.algox.costcalc.action.DebugInfoMsgHandler;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.aca.algox.costcalc.common.ProextraPriceVo;
import kd.macc.aca.algox.costcalc.function.ActCalcFunctionHelper;
import kd.macc.aca.algox.utils.AcaDataSetXLogUtil;
import kd.macc.aca.algox.utils.BigDecimalUtil;
import kd.macc.aca.algox.utils.DataSetHelper;
import kd.macc.aca.algox.utils.LogUtils;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetUtils;
import kd.macc.cad.common.utils.DateUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 成本核算自定义算子-源数据输入算子
 */
public class ActCostCalcDataInputFactory {

    /**
     * Prefix for the algorithm keys of the queries built here, so each query name shows which
     * input step issued it.
     */
    private static final String ALGOKEY_PRE = "ActCostCalcInput-";

    /**
     * Parameterized insert with 18 placeholders for conversion-detail result entries;
     * buildCalcConversionDetail fills an Object[18] whose index order must match this column list
     * exactly.
     */
    private static final String INSERT_CONVDETAIL_ENTRY_SQL = "INSERT INTO " +
            "t_aca_calcresultconventry (FId,FEntryId,fseq,fconvsrcbillid,fconvsrcbillentryid,fconvcostobjectid,fconvproducttype,fconvelementid,fconvsubelementid," +
            "fconvoutsourcetype,fconvsubmatid,fconvsubmatverid,fconvsubauxptyid,fconvproqty,fconvqty,fconvamt,fconvgroupfield,fconvgroupcategoryid) " +
            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Parameterized insert with 13 placeholders for inventory result entries; the Object[] built
     * in buildCalcInCostParam must follow this column order. That order is result id, new entry
     * id, source entry, source bill, cost, finished qty, sub element, cost object, product type,
     * outsource type, group field, group category and carry type.
     */
    private static final String INSERT_INVENTRY_ENTRY_SQL = "insert into t_aca_calcresultinventry "
                    + "(fid, fentryid, fsourcebillentryid, fsourcebillid, finventoryamount, "
                    + "finventoryqty, finventorysubeleid, finvcostobjectid, finvproducttype, finvoutsourcetype, "
                    + "fgroupfield, fgroupcategoryid, fcarrytype) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Logger bound to ActCalcAction's category, so messages from this factory are written under
     * that class.
     */
    private static final Log logger = LogFactory.getLog(ActCalcAction.class);

    /**
     * 通过主成本对象，获取主联副产品的成本对象数据集
     *
     * @param mainCostobjectIds 主联产品集
     */
    public DataSet getMainJoinSideCostobjDsFromMainId(ActCostCalcArgs args, Set<Long> mainCostobjectIds, String[] productTypes) {
        // Entry point for callers holding calculation args: it takes the org and cost account
        // filter for cad_costobject from args and passes on the group accounting type, which
        // decides which key-element column becomes keycol.
        QFilter relaFilter = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_costobject");
        return getMainJoinSideCostobjDsFromMainId(relaFilter, mainCostobjectIds, productTypes, args.getGroupAccountType());
    }

    /**
     * Variant for callers that already hold an org and cost account filter; it always passes the
     * common accounting type, so keycol is read from calckeycol.
     */
    public DataSet getMainJoinSideCostobjDsFromMainId(QFilter orgAndCostaccounFilter, Set<Long> mainCostobjectIds, String[] productTypes) {
        return getMainJoinSideCostobjDsFromMainId(orgAndCostaccounFilter, mainCostobjectIds, productTypes, GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_COMMON.getValue());
    }

    /**
     * Expands main cost object ids into rows for their main, joint and side cost objects. Main
     * cost objects are read first; those with a product group lead a joint group. Their group ids
     * and source bill numbers bound a second query for related cost objects of the requested types
     * except C. A related row is attached to a main row through mainproobj or, when mainproobj is
     * 0, by matching product group and source bill number. Output rows carry mainCostCenterId and
     * mainCostObjectId beside the related cost object's fields.
     */
    private DataSet getMainJoinSideCostobjDsFromMainId(QFilter orgAndCostaccounFilter, Set<Long> mainCostobjectIds, String[] productTypes, String groupAccountType) {
        QFilter filter = new QFilter("id", "in", mainCostobjectIds);
        //关键要素分组条件
        String calcKeycolField = null;
        // Example: groupAccountType "crop" selects cropcalckeycol AS keycol. Any value other than
        // "group" or "crop" falls back to calckeycol. Both cost object queries use the same alias,
        // so keycol can be selected after the joins.
        switch (groupAccountType) {
            case "group":
                calcKeycolField = ",grpcalckeycol AS keycol";
                break;
            case "crop":
                calcKeycolField = ",cropcalckeycol AS keycol";
                break;
            default:
                calcKeycolField = ",calckeycol AS keycol";
                break;
        }
        DataSet relaCostobjectDs = null;
        // The main query exposes costcenter and id under several aliases (costcenter and
        // mainCostCenterId, mainCostObjectId and costObjectId). The rows can then act as the left
        // side of the joins below and, for product type C, as result rows themselves.
        DataSet mainCostobjectDs = QueryServiceHelper.queryDataSet("CalCadCostobject", "cad_costobject", "costcenter,profitcenter,costcenter mainCostCenterId,id mainCostObjectId,id costObjectId,billno,srcbillnumber,productgroup,producttype,material,material.number AS materialnumber,material.baseunit.precision as matunitprecision,bomversion AS matversion,auxpty,weight,probill,isoutsource,sotype" + calcKeycolField, filter.toArray(), null);
        DataSet mainJoinSideDs = null;
        // When C is requested, mainCostobjectDs is still needed for the final union, so the
        // product-group filter runs on a copy. Otherwise the original dataset is filtered directly
        // and not read again.
        if (Arrays.asList(productTypes).contains("C")) {
            mainJoinSideDs = mainCostobjectDs.copy().filter("productgroup>0");
        } else {
            mainJoinSideDs = mainCostobjectDs.filter("productgroup>0");
        }
        Set<Long> productgroupIds = Sets.newHashSetWithExpectedSize(16);
        Set<String> poNos = Sets.newHashSetWithExpectedSize(16);
        // Reads a copy so mainJoinSideDs can still be joined below; group ids and source bill
        // numbers come from every main row that belongs to a product group.
        try (DataSet mainJoinSideDsCopy = mainJoinSideDs.copy()) {
            for (Row row : mainJoinSideDsCopy) {
                productgroupIds.add(row.getLong("productgroup"));
                poNos.add(row.getString("srcbillnumber"));
            }
        }
        // Both sets are empty only when no main cost object has a product group. Then there is
        // nothing to expand, and the filtered dataset, which has no rows, stands in for the
        // related rows.
        if (productgroupIds.isEmpty() && poNos.isEmpty()) {
            relaCostobjectDs = mainJoinSideDs;
        } else {
            // C is removed from the related query because main cost objects already come from the
            // first query and are added through the union further down.
            List<String> productTypeList = new ArrayList();
            productTypeList.addAll(Arrays.asList(productTypes));
            productTypeList.remove("C");
            // Both in-lists are built from all main rows together, so pairing each related row
            // with its own main row is left to the joins below.
            QFilter relaFilter = new QFilter("productgroup", "in", productgroupIds);
            relaFilter.and("srcbillnumber", "in", poNos);
            relaFilter.and("producttype", "in", productTypeList);
            relaFilter.and(orgAndCostaccounFilter);
            DataSet relaCostobjectDsTemp = QueryServiceHelper.queryDataSet("Calcresult", "cad_costobject", "biztype,costcenter,profitcenter,id costObjectId,billno,srcbillnumber,productgroup,producttype,material,material.number AS materialnumber,material.baseunit.precision as matunitprecision,bomversion AS matversion,auxpty,weight,probill,isoutsource,mainproobj,sotype" + calcKeycolField, relaFilter.toArray(), null);
            DataSet notHasRelaMainDs = null;
            // Related cost objects without a main link (mainproobj=0) are matched to main rows on
            // product group plus source bill number. Working on a copy keeps relaCostobjectDsTemp
            // available for the mainproobj join.
            DataSet notHasRelaMainDsTemp = relaCostobjectDsTemp.copy().filter("mainproobj=0");
            if (!notHasRelaMainDsTemp.isEmpty()) {
                notHasRelaMainDs = mainJoinSideDs.copy().join(notHasRelaMainDsTemp).on("productgroup", "productgroup").on("srcbillnumber", "srcbillnumber").select(new String[]{"mainCostCenterId", "mainCostObjectId"}, new String[]{"costcenter", "profitcenter", "costObjectId", "billno", "srcbillnumber", "productgroup", "producttype", "material", "materialnumber", "matunitprecision", "matversion", "auxpty", "weight", "probill", "isoutsource", "biztype", "sotype", "keycol"}).finish();
                // Of those matches, a row of biztype FL survives only when its cost center equals
                // the main cost object's cost center; other biz types always survive. biztype is
                // then dropped so the columns match the mainproobj join result for the union.
                notHasRelaMainDs = notHasRelaMainDs.filter("biztype<>'FL' or mainCostCenterId=costcenter").removeFields(new String[]{"biztype"});
            }
            // Related cost objects whose mainproobj points at a main cost object are attached to
            // it directly. This join consumes mainJoinSideDs, which is why every earlier read went
            // through a copy.
            relaCostobjectDs = mainJoinSideDs.join(relaCostobjectDsTemp).on("mainCostObjectId", "mainproobj").select(new String[]{"mainCostCenterId", "mainCostObjectId"}, new String[]{"costcenter", "profitcenter", "costObjectId", "billno", "srcbillnumber", "productgroup", "producttype", "material", "materialnumber", "matunitprecision", "matversion", "auxpty", "weight", "probill", "isoutsource", "sotype", "keycol"}).finish();
            if (notHasRelaMainDs != null) {
                relaCostobjectDs = relaCostobjectDs.union(notHasRelaMainDs);
            }
        }
        //需要主产品时，合并主成本对象数据
        if (Arrays.asList(productTypes).contains("C")) {
            relaCostobjectDs = DataSetHelper.union(relaCostobjectDs, mainCostobjectDs);
        }
        return relaCostobjectDs;
    }

    /**
     * 获取有工序结构的成本对象id集合
     *
     * @param cbIds
     * @return 成本对象id集合
     */
    public Set<Long> getPcCostobjectIds(Collection<Long> cbIds) {
        // Maps the given cost objects to their production order entries (probill) and keeps those
        // whose entry appears in cad_processstructure. distinct on the structure side keeps the
        // join at one row per matching cost object. cbDs is joined after the probill ids are taken
        // from it, so it must still be readable at that point.
        QFilter filter = new QFilter("id", "in", cbIds);
        List<Long> probillIds = new ArrayList<>();
        try (DataSet cbDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-getProcessInfoMap",
                "cad_costobject", "id costobject,probill", filter.toArray(), null);) {
            probillIds = ActCalcHelper.getLongIdListFromDs(cbDs, "probill", true);
            QFilter stfilter = new QFilter("mftorderentryid", "in", probillIds);
            try (DataSet structureDs = QueryServiceHelper.queryDataSet("ProcessCalcAction-processsturct",
                    "cad_processstructure", "mftorderentryid", stfilter.toArray(), null).distinct();) {
                try (DataSet structureDs1 = cbDs.join(structureDs).on("probill", "mftorderentryid")
                        .select(new String[]{"costobject"}, structureDs.getRowMeta().getFieldNames())
                        .finish();) {
                    return ActCalcHelper.getLongIdSetFromDs(structureDs1, "costobject", false);
                }
            }
        }
    }

    /**
     * Collects one Long column into a set. With isCopy true the rows are read from a copy that is
     * closed afterwards, leaving ds usable by the caller. With isCopy false ds itself is consumed
     * and closed, so the caller must not read it again.
     */
    public Set<Long> getLongIdSetFromDs(DataSet ds, String colField, boolean isCopy) {
        if (isCopy) {
            try (DataSet result = ds.copy()) {
                Set<Long> longIdSet = Sets.newHashSetWithExpectedSize(16);
                for (Row row : result) {
                    longIdSet.add(row.getLong(colField));
                }
                return longIdSet;
            }
        }
        try (DataSet result = ds) {
            Set<Long> longIdSet = Sets.newHashSetWithExpectedSize(16);
            for (Row row : result) {
                longIdSet.add(row.getLong(colField));
            }
            return longIdSet;
        }
    }

    /**
     * Returns the cost objects in calcCostObjectSet whose planned output bill was closed up to the
     * end of the period's last day. Only biztype RO and billstatus C count. distinct leaves one
     * row per cost object and closed flag even when several closed bills exist.
     */
    public DataSet buildCloseStatus(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        QFilter filter = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_plannedoutputbill");
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("closedatetime", "<=", DateUtils.getDayEndTime(args.getEndDate()));
        filter.and("closestatu", "=", Boolean.TRUE);
        filter.and("costobject.biztype", "=", "RO");
        filter.and("billstatus", "=", "C");
        // The manufacturing org condition is added only when args carries a positive id; null or 0
        // leaves every manufacturing org in scope. The other output and adjustment queries use the
        // same rule.
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        String selectFields = "costobject as costObjectId,closestatu as closestatus";
        //planned输出
        DataSet planned = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "planclose", "cad_plannedoutputbill", selectFields, filter.toArray(), null).distinct();
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger,
                String.format(ResManager.loadKDString("【获取成本核算对象关闭状态取计划产量归集单】条件:%s", "ActCostCalcDataInputFactory_16", "macc-aca-algox"), filter.toString()));
        return planned;
    }

    /**
     * 产量归集单（计划产量归集单）列表表体分录
     */
    public DataSet buildPlannedoutputDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        //所有计划量确认
        QFilter filter = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_plannedoutputbill");
        // Planned output bills with billstatus C whose business date lies inside the period's
        // start and end dates are read for the given cost objects.
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("bizdate", ">=", args.getStartDate());
        filter.and("bizdate", "<=", args.getEndDate());
        filter.and("billstatus", "=", "C");
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        // proFinQty is selected as a constant 0.00 so the result carries the finished-quantity
        // column next to proPlanQty; after summing it is still zero.
        String selectFields = "billno,costobject.costcenter as costCenterId,costobject as costObjectId,qty as proPlanQty,0.00 as proFinQty";
        //planned输出
        DataSet planned = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "plan", "cad_plannedoutputbill", selectFields, filter.toArray(), null);
        // Several planned bills for one cost center and cost object collapse into one row; for
        // example, planned quantities 40 and 60 give proPlanQty 100.
        planned = planned.groupBy(new String[]{"costCenterId", "costObjectId"}).sum("proPlanQty").sum("proFinQty").finish();
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【取计划产量归集单】条件:%s", "ActCostCalcDataInputFactory_6", "macc-aca-algox"), filter.toString()));
        return planned;
    }

    /**
     * 产量归集单（完工入库归集单）列表表体分录
     */
    public DataSet buildFactnedoutputByQtyDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Finished-output quantities per entry of cad_factnedoutputbill booked inside the period
        // for the given cost objects. Rows are not grouped, so a cost object appears once per bill
        // entry. factedCostCenterId is the bill header's cost center, not the cost object's.
        QFilter filter = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_factnedoutputbill");
        filter.and("entryentity.costobject", "in", calcCostObjectSet);
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("billstatus", "=", "C");
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        String selectFields = "entryentity.costobject as costObjectId,entryentity.qty as proFinQty,costcenter as factedCostCenterId";
        DataSet factned = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "fact", "cad_factnedoutputbill", selectFields, filter.toArray(), null);
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【取完工入库归集单】条件:%s", "ActCostCalcDataInputFactory_7", "macc-aca-algox"), filter.toString()));
        return factned;
    }

    /**
     * Finished-output rows with source bill, order, material and cost object attributes, summed
     * over every descriptive column. secFields are extra properties of cad_factnedoutputbill, as
     * produced by getSecondDevGradeField, appended to both the select list and the grouping key.
     */
    public DataSet buildFactnedoutputDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, Set<String> secFields) {
        QFilter filter = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_factnedoutputbill");
        filter.and("entryentity.costobject", "in", calcCostObjectSet);
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("billstatus", "=", "C");
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        String selectFields = "sourcebill as srcBillId,sourcebillentry as srcEntryId,entryentity.costobject.srcbillnumber as mftOrderNo,entryentity.costobject.costcenter as costCenterId,entryentity.costobject as costObjectId," +
                "entryentity.costobject.producttype as productType,entryentity.costobject.productgroup.id as groupId,material as matId,entryentity.costobject.bomversion as matVerId,entryentity.costobject.auxpty as matAuxId," +
                 "entryentity.qty as proFinQty,srcauxpty as auxpty,invtype,gradeprodgroup,costcenter as factedCostCenterId,warehouse factwarehouse,org croporgId,collcostaccount cropcostaccount,processentryid";
        String groupField ="srcBillId,srcEntryId,productType,groupId,mftOrderNo,costCenterId,costObjectId,matId,matVerId,matAuxId,auxpty,invtype,"+
                "gradeprodgroup,factedCostCenterId,factwarehouse,croporgId,cropcostaccount,processentryid";
        // Example: secFields {"f1"} turns the select list into ...,processentryid,f1 and the
        // grouping key into ...,processentryid,f1, so quantities are not merged across different
        // values of f1. A null or empty set leaves both strings unchanged.
        if(secFields!=null && !secFields.isEmpty()){
            StringJoiner joiner = new StringJoiner(",");
            for(String secField : secFields){
                joiner.add(secField);
            }
            String field = joiner.toString();
            selectFields+=","+field;
            groupField+=","+field;
        }

        DataSet factned = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "fact", "cad_factnedoutputbill", selectFields, filter.toArray(), null);
        // Grouping on every non-quantity column merges entries that differ only in quantity; for
        // example, two entries of 3 and 5 with identical keys become one row with proFinQty 8.
        factned = factned.groupBy(groupField.split(",")).sum("proFinQty").finish();
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【取完工入库归集单】条件:%s", "ActCostCalcDataInputFactory_7", "macc-aca-algox"), filter.toString()));
        return factned;
    }

    /**
     * Looks up finished-output rows by source bill entry id instead of by cost object. Each entry
     * stays ungrouped and carries the cost object's name and the bill's cost center. No
     * manufacturing org condition is applied.
     */
    public DataSet buildFactnedoutputInEntryIdDs(ActCostCalcArgs args, Set<Long> factedEntryId) {
        QFilter filter = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_factnedoutputbill");
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("billstatus", "=", "C");
        filter.and("sourcebillentry", "in", factedEntryId);
        String selectFields = "sourcebill as srcBillId,sourcebillentry as srcEntryId,costcenter,entryentity.costobject as costObjectId,entryentity.costobject.name as costObjectName,entryentity.costobject.producttype as productType,entryentity.qty as proFinQty";
        DataSet factned = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "fact", "cad_factnedoutputbill", selectFields, filter.toArray(), null);
        return factned;
    }

    /**
     * Finished-output rows booked in the period whose cost object has product type B. The rows are
     * not limited to a cost object set, so every such cost object under the org and cost account
     * filter is returned. keycol, outsource flag and manufacturing org join the grouping key, and
     * secFields extend select and grouping as in buildFactnedoutputDataSet.
     */
    public DataSet buildSideFactnedoutputDataSet(ActCostCalcArgs args,Set<String> secFields) {
        QFilter filter = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_factnedoutputbill");
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("billstatus", "=", "C");
        filter.and("entryentity.costobject.producttype", "=", "B");
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        String selectFields = "sourcebill as srcBillId,sourcebillentry as srcEntryId,entryentity.costobject.srcbillnumber as mftOrderNo,"+
                "keycolid as keycol,entryentity.costobject.isoutsource isoutsource,entryentity.costobject.manuorg manuorgId," +
                "entryentity.costobject.costcenter as costCenterId,entryentity.costobject as costObjectId," +
                "entryentity.costobject.producttype as productType,entryentity.costobject.productgroup.id as groupId,material as matId,entryentity.costobject.bomversion as matVerId,"+
                "entryentity.costobject.auxpty as matAuxId,entryentity.qty as proFinQty,srcauxpty as auxpty," +
                "invtype,gradeprodgroup,costcenter as factedCostCenterId,org croporgId,collcostaccount cropcostaccount";
        String groupField = "srcBillId,srcEntryId,isoutsource,manuorgId,productType,groupId,mftOrderNo,costCenterId,costObjectId,matId," +
                "matVerId,matAuxId,auxpty,invtype,gradeprodgroup,factedCostCenterId,croporgId,cropcostaccount,keycol";
        if(secFields!=null && !secFields.isEmpty()){
            StringJoiner joiner = new StringJoiner(",");
            for(String secField : secFields){
                joiner.add(secField);
            }
            String field = joiner.toString();
            selectFields+=","+field;
            groupField+=","+field;
        }
        DataSet factned = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "fact", "cad_factnedoutputbill", selectFields, filter.toArray(), null);
        factned = factned.groupBy(groupField.split(",")).sum("proFinQty").finish();
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【取副产品完工入库归集单】条件:%s", "ActCostCalcDataInputFactory_8", "macc-aca-algox"), filter.toString()));
        return factned;
    }

    /**
     * 物料分配明细（返工数据）:
     * 取直接退料的材料耗用分配单，成本对象为返工的，加入返工产品组、返工子物料组及返工成本对象组；
     * 成本对象非返工的，子物料加入非返工子物料组
     */
    public void buildMaterialAllocReworkSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, Set<Long> reWorkPoMatSet, Set<Long> reWorkPoSubMatSet, Set<Long> reWorkNotPoSubMatSet, Set<Long> reWorkCostObjectSet) {
        // Fills the four caller-supplied sets instead of returning a value. Only allocation bills
        // with allocstatus 2 for this org, cost account and period are read, and only those whose
        // header flag isreturnitem is true.
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        filter.and("entryentity.costobejctentry", "in", calcCostObjectSet);
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        filter.and("isreturnitem", "=", true);
        String selectFields = "entryentity.costobejctentry as costObjectId,entryentity.costobejctentry.isrework as isrework,entryentity.costobejctentry.material as matId,material as subMatId";
        try (DataSet dataset = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "matAlloc", "aca_matalloc",
                selectFields, filter.toArray(), null)) {
            LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("“取材料耗用分配单”返工数据查询条件：%s", "ActCostCalcDataInputFactory_9", "macc-aca-algox"), filter.toString()));
            for (Row row : dataset) {
                // A reworked cost object adds its own material, the allocated sub material and its
                // id to three sets. A non-reworked one adds only the sub material, to a separate
                // set, so one material can land in both sub-material sets.
                if ((row.getBoolean("isrework"))) {
                    reWorkPoMatSet.add(row.getLong("matId"));
                    reWorkPoSubMatSet.add(row.getLong("subMatId"));
                    reWorkCostObjectSet.add(row.getLong("costObjectId"));
                } else {
                    reWorkNotPoSubMatSet.add(row.getLong("subMatId"));
                }
            }
        }
    }

    /**
     * 物料分配明细
     * @param args
     * @param calcCostObjectSet
     * @return
     */
    public OrmInput buildMaterialAllocDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Delegates with processQuery false, so the OrmInput carries no process columns.
        return buildMaterialAllocDataSet(args, calcCostObjectSet, false);
    }

    /**
     * Describes, without running it, the read of allocated material rows (allocstatus 2) for the
     * period's cost objects. The OrmInput pairs the select list with an explicit RowMeta, so the
     * consumer receives typed columns.
     */
    public OrmInput buildMaterialAllocDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, boolean processQuery) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        filter.and("entryentity.costobejctentry", "in", calcCostObjectSet);
        // outsourcetype becomes 'D' for cost objects whose isoutsource is '1' and a single space
        // otherwise. isMfg is 0 here, while the overhead allocation input sets it to 1.
        String selectFields = "id,entryentity.id as entryId,entryentity.costobejctentry.costcenter as costCenterId,entryentity.costobejctentry as costObjectId,entryentity.costobejctentry.producttype as productType,"
                + "entryentity.costobejctentry.productgroup.id as groupId,entryentity.costobejctentry.srcbillnumber as mftOrderNo,"
                + "entryentity.costobejctentry.material as matId,entryentity.costobejctentry.material.baseunit.precision as matUnitPrecision,"
                + "entryentity.costobejctentry.bomversion as matVerId,entryentity.costobejctentry.auxpty as matAuxId,material as subMatId,matversion as subMatVerId," +
                "auxpty as subMatAuxId,material.baseunit.precision as subMatUnitPrecision,entryentity.elemententry as elementId,entryentity.subelemententry as subElementId,entryentity.qty as qty,"
                + "entryentity.amount as amount,isreturnitem as isReturn,0 as isMfg,case when entryentity.costobejctentry.isoutsource ='1' then 'D' else ' ' end as outsourcetype,calckeycol";
        // The RowMeta lists the same fields in the same order as the select aliases. Adding a
        // column to selectFields without a matching Field here, or the reverse, misaligns the
        // typed input.
        List<Field> fields = new ArrayList(10);
        fields.add(new Field("id", DataType.LongType));
        fields.add(new Field("entryId", DataType.LongType));
        fields.add(new Field("costCenterId", DataType.LongType));
        fields.add(new Field("costObjectId", DataType.LongType));
        fields.add(new Field("productType", DataType.StringType));
        fields.add(new Field("groupId", DataType.LongType));
        fields.add(new Field("mftOrderNo", DataType.StringType));
        fields.add(new Field("matId", DataType.LongType));
        fields.add(new Field("matUnitPrecision", DataType.IntegerType));
        fields.add(new Field("matVerId", DataType.LongType));
        fields.add(new Field("matAuxId", DataType.LongType));
        fields.add(new Field("subMatId", DataType.LongType));
        fields.add(new Field("subMatVerId", DataType.LongType));
        fields.add(new Field("subMatAuxId", DataType.LongType));
        fields.add(new Field("subMatUnitPrecision", DataType.IntegerType));
        fields.add(new Field("elementId", DataType.LongType));
        fields.add(new Field("subElementId", DataType.LongType));
        fields.add(new Field("qty", DataType.BigDecimalType));
        fields.add(new Field("amount", DataType.BigDecimalType));
        fields.add(new Field("isReturn", DataType.BooleanType));
        fields.add(new Field("isMfg",DataType.IntegerType));
        fields.add(new Field("outsourcetype", DataType.StringType));
        fields.add(new Field("calckeycol", DataType.LongType));
        // processQuery appends the bill's cost center as pccostcenter and the entry's
        // processentryid to both the select list and the RowMeta, keeping the two in step.
        if (processQuery) {
            selectFields += ",costcenter pccostcenter,entryentity.processentryid processentryid";
            fields.add(new Field("pccostcenter", DataType.LongType));
            fields.add(new Field("processentryid", DataType.LongType));
        }
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【取材料耗用分配单】条件:%s", "ActCostCalcDataInputFactory_10", "macc-aca-algox"), filter.toString()));
        return new OrmInput(ALGOKEY_PRE + "matAlloc", "aca_matalloc", selectFields, filter.toArray(), new RowMeta(fields.toArray(new Field[0])));
    }

    /**
     * Delegates with processQuery false.
     */
    public OrmInput buildMaterialAllocSubDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        return buildMaterialAllocSubDataSet(args, calcCostObjectSet, false);
    }

    /**
     * Reads the sub-entry standard amounts per element and sub element of allocated material rows,
     * restricted to appnum aca. The cost object is selected twice, as costObjectId and
     * relaCostObjectId. No RowMeta is passed, so column types come from the entity.
     */
    public OrmInput buildMaterialAllocSubDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, boolean processQuery) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("appnum", "=", "aca");
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        filter.and("entryentity.costobejctentry", "in", calcCostObjectSet);
        String selectFields = "entryentity.costobejctentry as costObjectId,entryentity.costobejctentry as relaCostObjectId,entryentity.subelemententry as subelement,material as subMatId,matversion as subMatVerId,auxpty as subMatAuxId,calckeycol,entryentity.subentryentity.element selement,"
                + "entryentity.subentryentity.subelement ssubelement,entryentity.subentryentity.standardamt spdcurramt";
        if (processQuery) {
            selectFields += ",costcenter pccostcenter,entryentity.processentryid processentryid";
        }
        return new OrmInput(ALGOKEY_PRE + "matAlloc", "aca_matalloc", selectFields, filter.toArray());
    }

    /**
     * 制造费用分配单
     * @param args
     * @param calcCostObjectSet
     * @return
     */
    public OrmInput buildMfgFeeAllocDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Delegates with processQuery false.
        return buildMfgFeeAllocDataSet(args, calcCostObjectSet, false);
    }

    /**
     * Overhead allocation input sharing most column names with the material allocation input. The
     * sub material columns are constant zeros and isMfg is 1. Only rows with allocstatus 2 and
     * isotherprofitcenter 0 are included.
     */
    public OrmInput buildMfgFeeAllocDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, boolean processQuery) {
        QFilter filter = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_mfgfeeallocco");
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        filter.and("entryentity.costobject", "in", calcCostObjectSet);
        filter.and("isotherprofitcenter", "=", "0");
        String selectFields = "entryentity.costobject.costcenter as costCenterId,entryentity.costobject as costObjectId,"
                + "entryentity.costobject.producttype as productType,entryentity.costobject.productgroup.id as groupId,"
                + "entryentity.costobject.srcbillnumber as mftOrderNo,"
                + "entryentity.costobject.material as matId,entryentity.costobject.bomversion as matVerId,"
                + "entryentity.costobject.auxpty as matAuxId,entryentity.costobject.material.baseunit.precision as matUnitPrecision,"
                + "0L as subMatId,0L as subMatVerId,0L as subMatAuxId,0 as subMatUnitPrecision,"
                + "element as elementId,subelement as subElementId,entryentity.allocamt as amount,1 as isMfg,entryentity.outsourcetype as outsourcetype";
        List<Field> fields = new ArrayList(10);
        fields.add(new Field("costCenterId", DataType.LongType));
        fields.add(new Field("costObjectId", DataType.LongType));
        fields.add(new Field("productType", DataType.StringType));
        fields.add(new Field("groupId", DataType.LongType));
        fields.add(new Field("mftOrderNo", DataType.StringType));
        fields.add(new Field("matId", DataType.LongType));
        fields.add(new Field("matVerId", DataType.LongType));
        fields.add(new Field("matAuxId", DataType.LongType));
        fields.add(new Field("matUnitPrecision", DataType.IntegerType));
        fields.add(new Field("subMatId", DataType.LongType));
        fields.add(new Field("subMatVerId", DataType.LongType));
        fields.add(new Field("subMatAuxId", DataType.LongType));
        fields.add(new Field("subMatUnitPrecision", DataType.IntegerType));
        fields.add(new Field("elementId", DataType.LongType));
        fields.add(new Field("subElementId", DataType.LongType));
        fields.add(new Field("amount", DataType.BigDecimalType));
        fields.add(new Field("isMfg",DataType.IntegerType));
        fields.add(new Field("outsourcetype",DataType.StringType));

        // For process-level use the benefiting cost center (benefcostcenter), not the bill
        // header's cost center, becomes pccostcenter.
        if (processQuery) {
            selectFields += ",benefcostcenter pccostcenter,entryentity.processentryid processentryid";
            fields.add(new Field("pccostcenter", DataType.LongType));
            fields.add(new Field("processentryid", DataType.LongType));
        }
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【取制造费用分配】条件:%s", "ActCostCalcDataInputFactory_11", "macc-aca-algox"), filter.toString()));
        return new OrmInput(ALGOKEY_PRE + "mfgAllocCo", "cad_mfgfeeallocco", selectFields, filter.toArray(), new RowMeta(fields.toArray(new Field[0])));
    }

    /**
     * 构建入库参数
     *
     * @param args
     * @param calcInDataSet 算子输入，入库信息数据集
     * @return
     */
    public Map<String, Object> buildCalcInCostParam(ActCostCalcArgs args, DataSet calcInDataSet) {
        // Groups the cost rows of calcInDataSet by source entry id into one parameter per entry,
        // and consumes calcInDataSet. Example: rows (entry 11, sub element 1, cost 5) and (entry
        // 11, sub element 2, cost 7) give one item. That item holds costaccount, bizbillentryid 11
        // and a costinfo list of two maps, stored under calcParamList.
        Map<String, Object> result = Maps.newHashMap();

        Map<Long, List<Map<String, Object>>> tmpMap = Maps.newHashMapWithExpectedSize(16);
        for (Row row : calcInDataSet) {
            Long srcEntryId = row.getLong("srcEntryId");
            Long subElementId = row.getLong("subElementId");
            String outSourceType = row.getString("outsourcetype");
            BigDecimal cost = row.getBigDecimal("cost");
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("outsourcetype", outSourceType);
            map.put("costsubelement", subElementId);
            map.put("cost", cost);
            tmpMap.computeIfAbsent(srcEntryId, t -> Lists.newArrayList()).add(map);
        }

        List<Map<String, Object>> calcParamList = Lists.newArrayListWithExpectedSize(16);
        // Each source entry becomes one parameter map; list order follows HashMap iteration, so
        // entries come out in no fixed order.
        for (Map.Entry<Long, List<Map<String, Object>>> mapEntry : tmpMap.entrySet()) {
            Long srcEntryId = mapEntry.getKey();
            List<Map<String, Object>> list = mapEntry.getValue();

            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("costaccount", args.getCostAccountId());
            map.put("bizbillentryid", srcEntryId);
            map.put("costinfo", list);
            calcParamList.add(map);
        }
        result.put("calcParamList", calcParamList);
        return result;
    }

    /**
     * 构建入库信息，保存结果集合
     *
     * @param args
     * @param calcInDataSet
     * @return
     */
    public Map<String, Object> buildCalcInCostParam(ActCostCalcArgs args, DataSet calcInDataSet, Map<Long, Long> calcResultMap, Set<Long> hasUpdateFactedEntryIds) {
        // Same grouping as the two-argument version, plus two side effects. Every srcEntryId read
        // is added to hasUpdateFactedEntryIds. Each row whose main cost object has a result id in
        // calcResultMap is inserted through INSERT_INVENTRY_ENTRY_SQL. The batch size comes from
        // parameter calcInCostParamBat, 2000 when unset.
        Map<String, Object> result = Maps.newHashMap();
        int batch = CadBgParamUtils.getCadParamForInt("calcInCostParamBat", 2000);
        Map<Long, List<Map<String, Object>>> tmpMap = Maps.newHashMapWithExpectedSize(16);
        List<Object[]> addResultEntryIds = new ArrayList(128);
        for (Row row : calcInDataSet) {
            String carrytype = row.getString("carrytype");
            Long srcBillId = row.getLong("srcBillId");
            Long srcEntryId = row.getLong("srcEntryId");
            hasUpdateFactedEntryIds.add(srcEntryId);
            Long subElementId = row.getLong("subElementId");
            String outSourceType = row.getString("outsourcetype");
            Long costObjectId = row.getLong("costObjectId");
            Long mainCostObjectId = row.getLong("mainCostObjectId");
            String productType = row.getString("productType");
            BigDecimal finQty = row.getBigDecimal("proFinQty");
            BigDecimal cost = row.getBigDecimal("cost");
            // Cost is rounded half up to the account's amount scale before it is both stored and
            // passed on; for example, scale 2 turns 10.005 into 10.01. A null cost stays null.
            if (cost != null) {
                cost = cost.setScale(args.getAmtScale(), RoundingMode.HALF_UP);
            }
            String groupField = row.getString("groupfield");
            Long groupCategoryid = row.getLong("groupcategoryid");
            //根据main和fact信息，构建入库信息参数
            Long calcResultId = calcResultMap.get(mainCostObjectId);
            if (calcResultId != null) {
                addResultEntryIds.add(new Object[]{calcResultId, ID.genLongId(), srcEntryId, srcBillId, cost, finQty, subElementId, costObjectId, productType, outSourceType, groupField, groupCategoryid, carrytype});
                // A flush happens once the list grows past the batch size; with the default 2000
                // the first insert sends 2001 rows. Clearing afterwards keeps any row from being
                // sent twice.
                if (addResultEntryIds.size()>batch){
                    ActCalcHelper.calcResultExecuteBatch(INSERT_INVENTRY_ENTRY_SQL,addResultEntryIds,args.getOrgId(),args.getPeriodId());
                    addResultEntryIds.clear();
                }
            } else {
                logger.error("入库信息未找到计算结果单：{}", mainCostObjectId);
            }
            //按成本要素计算时，结转类型为A的不构建入库成本参数
            if (!args.isCalbyCostElement() || !"A".equals(carrytype)) {
                // The inventory row above is written whatever the carry type; only the costing
                // parameter is skipped here.
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
                map.put("outsourcetype", outSourceType);
                map.put("costsubelement", subElementId);
                map.put("cost", cost);
                if (tmpMap.get(srcEntryId) == null) {
                    List<Map<String, Object>> list = Lists.newArrayList();
                    tmpMap.put(srcEntryId, list);
                }
                List<Map<String, Object>> list = tmpMap.get(srcEntryId);
                list.add(map);
            }
        }
        // Sends the rows left after the last full batch.
        if (!addResultEntryIds.isEmpty()) {
            ActCalcHelper.calcResultExecuteBatch(INSERT_INVENTRY_ENTRY_SQL,addResultEntryIds,args.getOrgId(),args.getPeriodId());
            addResultEntryIds.clear();
        }
        List<Map<String, Object>> calcParamList = Lists.newArrayListWithExpectedSize(16);
        for (Map.Entry<Long, List<Map<String, Object>>> mapEntry : tmpMap.entrySet()) {
            Long srcEntryId = mapEntry.getKey();
            List<Map<String, Object>> list = mapEntry.getValue();

            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("costaccount", args.getCostAccountId());
            map.put("bizbillentryid", srcEntryId);
            map.put("costinfo", list);
            calcParamList.add(map);
        }
        result.put("calcParamList", calcParamList);
        return result;
    }

    /**
     * 构建入库信息
     *
     * @param args
     * @param calcInDataSet
     * @return
     */
    public Map<String, Object> buildCalcInCostParamNoSave(ActCostCalcArgs args, DataSet calcInDataSet, Map<Long, Long> calcResultMap, Set<Long> hasUpdateFactedEntryIds) {
        // Builds the same parameters as the saving variant, with the same rounding to the amount
        // scale and the same carry-type A rule. Each srcEntryId is still recorded in
        // hasUpdateFactedEntryIds, but nothing is inserted and calcResultMap is not consulted.
        Map<String, Object> result = Maps.newHashMap();

        Map<Long, List<Map<String, Object>>> tmpMap = Maps.newHashMapWithExpectedSize(16);
        for (Row row : calcInDataSet) {
            String carrytype = row.getString("carrytype");
            Long srcEntryId = row.getLong("srcEntryId");
            hasUpdateFactedEntryIds.add(srcEntryId);
            Long subElementId = row.getLong("subElementId");
            String outSourceType = row.getString("outsourcetype");
            BigDecimal cost = row.getBigDecimal("cost");
            if (cost != null) {
                cost = cost.setScale(args.getAmtScale(), RoundingMode.HALF_UP);
            }

            //按成本要素计算时，结转类型为A的不构建入库成本参数
            if (!args.isCalbyCostElement() || !"A".equals(carrytype)) {
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
                map.put("outsourcetype", outSourceType);
                map.put("costsubelement", subElementId);
                map.put("cost", cost);
                if (tmpMap.get(srcEntryId) == null) {
                    List<Map<String, Object>> list = Lists.newArrayList();
                    tmpMap.put(srcEntryId, list);
                }
                List<Map<String, Object>> list = tmpMap.get(srcEntryId);
                list.add(map);
            }
        }

        List<Map<String, Object>> calcParamList = Lists.newArrayListWithExpectedSize(16);
        for (Map.Entry<Long, List<Map<String, Object>>> mapEntry : tmpMap.entrySet()) {
            Long srcEntryId = mapEntry.getKey();
            List<Map<String, Object>> list = mapEntry.getValue();

            Map<String, Object> map = Maps.newHashMapWithExpectedSize(16);
            map.put("costaccount", args.getCostAccountId());
            map.put("bizbillentryid", srcEntryId);
            map.put("costinfo", list);
            calcParamList.add(map);
        }
        result.put("calcParamList", calcParamList);
        return result;
    }

    /**
     * Writes one conversion-detail entry per row whose main cost object has a calculation result
     * id; rows without one are only logged. Inserts go out in batches of 500, and the remainder is
     * flushed after the loop.
     */
    public void buildCalcConversionDetail(DataSet calcConversionDetailDataSet, Map<Long, Long> calcResultMap, Long orgId, Long periodId) {
        List<Object[]> entrys = new ArrayList<>();
        for (Row row : calcConversionDetailDataSet) {
            Long mainCostObjectId = row.getLong("mainCostObjectId");
            Long calcResultId = calcResultMap.get(mainCostObjectId);
            if (calcResultId != null) {
                // Slot order follows INSERT_CONVDETAIL_ENTRY_SQL. It runs result id, new entry id,
                // sequence fixed at 1, source bill and entry, cost object, product type, element
                // and sub element. Then come outsource type, sub material, version and aux
                // property, proFinQty, finQty and finAmt, group field and group category.
                Object[] entry = new Object[18];
                entry[0] = calcResultId;
                entry[1] = ID.genLongId();
                entry[2] = 1;
                entry[3] = row.getLong("srcBillId");
                entry[4] = row.getLong("srcEntryId");
                entry[5] = row.getLong("costObjectId");
                entry[6] = row.getString("productType");
                entry[7] = row.getLong("elementId");
                entry[8] = row.getLong("subElementId");
                entry[9] = row.getString("outsourcetype");
                // Null sub material, version and aux ids are written as 0L rather than null.
                entry[10] = row.getLong("subMatId") == null ? 0L : row.getLong("subMatId");
                entry[11] = row.getLong("subMatVerId") == null ? 0L : row.getLong("subMatVerId");
                entry[12] = row.getLong("subMatAuxId") == null ? 0L : row.getLong("subMatAuxId");
                entry[13] = BigDecimalUtil.getOrZero(row.getBigDecimal("proFinQty"));
                entry[14] = BigDecimalUtil.getOrZero(row.getBigDecimal("finQty"));
                entry[15] = BigDecimalUtil.getOrZero(row.getBigDecimal("finAmt"));
                entry[16] = row.getString("groupfield");
                entry[17] = row.getLong("groupcategoryid");
                entrys.add(entry);
                // Example: 1,200 matching rows produce inserts of 500 and 500 inside the loop and
                // 200 after it.
                if (entrys.size() >= 500) {
                    ActCalcHelper.calcResultExecuteBatch(INSERT_CONVDETAIL_ENTRY_SQL, entrys, orgId, periodId);
                    entrys.clear();
                }
            } else {
                logger.error("子物料分项信息未找到计算结果单：{}", mainCostObjectId);
            }
        }
        if (!CollectionUtils.isEmpty(entrys)) {
            ActCalcHelper.calcResultExecuteBatch(INSERT_CONVDETAIL_ENTRY_SQL, entrys, orgId, periodId);
        }
    }

    /**
     * 构建出库参数列表
     *
     * @param args
     * @param matSet 需要计算的物料id集合
     * @return
     */
    public List<Map<String, Object>> buildCalcOutCostParam(ActCostCalcArgs args, Set<Long> matSet) {
        // Returns a one-element list whose map names the cost account, the calculation scheme and
        // the material set as given.
        List<Map<String, Object>> bizParamList = new ArrayList<>();

        Map<String, Object> bizParam = new HashMap<>();
        bizParam.put("costaccount", args.getCostAccountId());
        bizParam.put("calscheme", args.getCalSchemeId());
        bizParam.put("materials", matSet);

        bizParamList.add(bizParam);
        return bizParamList;
    }

    /**
     * 构建出库通用参数
     *
     * @param matConditionType 物料类型
     * @param isConcurrencyMode 是否开启并行
     * @param isupdatebal 是否更新结存
     * @return
     */
    @SdkDeprecated
    public Map<String, Object> buildCalcOutCostCommonParam(String matConditionType, boolean isConcurrencyMode,boolean isupdatebal) {
        // Fixed option set. Save, submit, bill cost and voucher checks are on, error report
        // writing is off and report writing is on. Only the material condition type, the
        // concurrency flag and the balance-update flag vary with the arguments.
        Map<String, Object> commonParam = new HashMap<>();

        commonParam.put("checkSaveState", Boolean.TRUE);
        commonParam.put("checkSubmitState", Boolean.TRUE);
        commonParam.put("checkBillCost", Boolean.TRUE);
        commonParam.put("checkVoucher", Boolean.TRUE);
        commonParam.put("writeErrRpt", Boolean.FALSE);

        commonParam.put("matConditionType", matConditionType);
        commonParam.put("writeRpt", Boolean.TRUE);

        commonParam.put("isConcurrency", isConcurrencyMode);
        commonParam.put("isupdatebal", isupdatebal);
        return commonParam;
    }

    /**
     * 生产标准：产品成本-分摊规则-成本分摊定义
     *
     * @param args
     * @return
     */
    public DataSet buildProallocstdDataSet(ActCostCalcArgs args) {
        //成本对象自身分摊标准
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        // Reads every cost allocation definition of the org and cost account with effectstatus 1,
        // one row per product sub-entry. Each row carries both the header-level driver, agent and
        // method and the per-element detail ones.
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("effectstatus", "=", "1");
        String selectFields = "processsettings,allocentry.costcenter as costCenterId,allocentry.costdriver as costdriver,allocentry.oproperation oproperation,allocentry.workstation workstation,allocentry.oprdescription oprdescription,allocentry.costagent as costagent,allocentry.calmethod as calmethod,allocentry.productsubentry.element as elementId,allocentry.productsubentry.subelement as subElementId,allocentry.productsubentry.costdriverdetail as costdriverdetail,allocentry.productsubentry.costagentdetail as costagentdetail,allocentry.productsubentry.calmethoddetail as calmethoddetail,allocentry.productsubentry.costtype as costtype";
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "proAllocStd", "aca_proallocstd", selectFields, filter.toArray(), null);
    }

    /**
     * 构建分摊标准map，key为：核算账簿@成本中心[@子要素][@工序值]，
     * value为：成本动因@成本代理@计算方法
     *
     * @return
     */
    public Map<String, String> buildProallocstdMap(ActCostCalcArgs args) {
        //群组核算，不参与计算，直接返回
        if (args.isGroupCalc()) {
            // Group calculation gets an empty map, and the args sets filled below stay untouched.
            return Maps.newHashMapWithExpectedSize(50);
        }
        List<Long> costcenterIds = null;
        DataSet proallocstdDataSet = buildProallocstdDataSet(args);
        // Header key: cost account, then @cost center when set, then @process value for
        // process-based definitions; value driver@agent@method. Example: account 100, center 200,
        // setting OPROPERATION with operation 10 give "100@200@10". Detail key:
        // account@center@subElement with the same optional process suffix, e.g. "100@200@300@10",
        // holding the detail driver, agent and method. A later row overwrites an earlier one with
        // the same key.
        try (DataSet DataSetTem = proallocstdDataSet) {
            Map<String, String> proallocstdMap = Maps.newHashMapWithExpectedSize(50);
            for (Row row : DataSetTem) {
                String costCenterId = row.getString("costCenterId");
                String costdriver = row.getString("costdriver");
                String costagent = row.getString("costagent");
                String calmethod = row.getString("calmethod");
                String costdriverVal = String.format("%s@%s@%s", costdriver, costagent, calmethod);
                String comKey = null;
                //costcenter为空，说明统一设置分摊标准
                if (CadEmptyUtils.isEmpty(costCenterId)) {
                    comKey = String.valueOf(args.getCostAccountId());
                } else {
                    comKey = String.format("%s@%s", args.getCostAccountId(), costCenterId);
                }
                String processsettings = row.getString("processsettings");
                String processVal = null;
                if (StringUtils.isNotEmpty(processsettings)) {
                    // processsettings picks which column supplies the process value. Any other or
                    // empty setting leaves it null, so no process suffix is added.
                    if ("OPROPERATION".equals(processsettings)) {
                        processVal = row.getString("oproperation");
                    } else if ("WORKSTATION".equals(processsettings)) {
                        processVal = row.getString("workstation");
                    } else if ("OPRDESCRIPTION".equals(processsettings)) {
                        processVal = row.getString("oprdescription");
                    }
                }
                if (!CadEmptyUtils.isEmpty(processVal)) {
                    comKey += "@" + processVal;
                }
                proallocstdMap.put(comKey, costdriverVal);
                //明细
                String costdriverDetail = row.getString("costdriverdetail");
                String costagentdetail = row.getString("costagentdetail");
                String calmethoddetail = row.getString("calmethoddetail");
                String costdriverDetailVal = String.format("%s@%s@%s", costdriverDetail, costagentdetail, calmethoddetail);
                Long costType = row.getLong("costtype");
                // Detail keys are written only when a detail cost driver is set. Driver 3 adds the
                // cost center to args' assembly cost center set, which getCostObjectProIds reads.
                // Driver 5 adds it to the BOM cost center set and adds the row's cost type to the
                // cost type set used by buildBomSettingDataSet.
                if (costdriverDetail != null && StringUtils.isNotEmpty(costdriverDetail)) {
                    if (costdriverDetail.equals("3")) {
                        if (StringUtils.isNotEmpty(costCenterId)) {
                            args.getAssemblyCostCenterSet().add(Long.parseLong(costCenterId));
                        }
                    }
                    if ("5".equals(costdriverDetail) && StringUtils.isNotEmpty(costCenterId)) {
                        args.getBomCostCenterSet().add(Long.parseLong(costCenterId));
                        args.getCostTypeSet().add(costType);
                    }
                    String subElementId = row.getString("subElementId");
                    String subKey = args.getCostAccountId() + "@" + costCenterId + "@" + subElementId;
                    if (!CadEmptyUtils.isEmpty(processVal)) {
                        subKey += "@" + processVal;
                    }
                    proallocstdMap.put(subKey, costdriverDetailVal);
                }
            }
            return proallocstdMap;
        }
    }

    /**
     * Reads joint-product allocation standards with effectstatus 1 and billstatus C for an org and
     * cost account, one row per product sub-entry. Each row holds header and detail agent and
     * calculation method, with no cost driver or process setting.
     */
    public DataSet buildProJoinAllocStd(Long orgId, Long costAccountId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("costaccount", "=", costAccountId);
        filter.and("effectstatus", "=", "1");
        filter.and("billstatus", "=", "C");
        return QueryServiceHelper.queryDataSet("proallocstd",
                "aca_projoinallocstd",
                "costaccount," +
                        "allocentry.costcenter costcenter," +
                        "allocentry.costagent costagent," +
                        "allocentry.calmethod calmethod," +
                        "allocentry.productsubentry.subelement subelement," +
                        "allocentry.productsubentry.costagentdetail costagentdetail," +
                        "allocentry.productsubentry.calmethoddetail calmethoddetail",
                filter.toArray(),
                null);
    }

    public Map<String, String> buildJoinProallocstdMap(ActCostCalcArgs args) {
        DataSet proallocstdDataSet = buildProJoinAllocStd(args.getOrgId(), args.getCostAccountId());
        try (DataSet DataSetTem = proallocstdDataSet) {
            Map<String, String> proallocstdMap = Maps.newHashMapWithExpectedSize(50);
            String comKey;
            for (Row row : DataSetTem) {
                String costCenterId = row.getString("costcenter");
                String costagent = row.getString("costagent");
                String calmethod = row.getString("calmethod");
                String costdriverVal = String.format("%s@%s", costagent, calmethod);
                if (CadEmptyUtils.isEmpty(costCenterId)) {
                    comKey = String.valueOf(args.getCostAccountId());
                } else {
                    comKey = String.format("%s@%s", args.getCostAccountId(), costCenterId);
                }
                proallocstdMap.put(comKey, costdriverVal);
                String subElementId = row.getString("subelement");
                if (CadEmptyUtils.isEmpty(subElementId)) {
                    continue;
                } else {
                    String subKey = comKey + "@" + subElementId;
                    String costagentdetail = row.getString("costagentdetail");
                    String calmethoddetail = row.getString("calmethoddetail");
                    String subcostdriverVal = String.format("%s@%s", costagentdetail, calmethoddetail);
                    proallocstdMap.put(subKey, subcostdriverVal);
                }
            }
            return proallocstdMap;
        }
    }

    /**
     * 当期等价系数
     *
     * @param args
     * @return DataSet字段定义：costcenter/costcenter+costobject，element，分摊维度数据
     */
    public DataSet buildEquivalentDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Reads the latest equivalent-coefficient bill at or before the current period, not only
        // this period's. Coefficients therefore carry forward until a newer bill is entered.
        QFilter filter = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "aca_equivalent");
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        //取期间<=本期间的最近的一张单据
        Long maxPeriodId = null;
        // Sorting by period descending and keeping the first row yields that latest period; for
        // example, bills in periods 3 and 5 with current period 6 pick 5.
        QFilter periodFilter = new QFilter("period", "<=", args.getPeriodId());
        try (DataSet periodDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "equivalent_maxperiod", "aca_equivalent",
                "period as periodId", new QFilter[]{filter, periodFilter}, "period desc")) {
            for (Row row : periodDs) {
                if (maxPeriodId == null) {
                    maxPeriodId = row.getLong("periodId");
                } else {
                    break;
                }
            }
        }
        // With no bill found, -1 is used as the period so the period condition below is still
        // added.
        if (CadEmptyUtils.isEmpty(maxPeriodId)) {
            maxPeriodId = -1L;
        }
        filter.and("period", "=", maxPeriodId);
        String selectFields = "billno,period as periodId,entryentity.costcenter as costCenterId,entryentity.costobject as costObjectId,entryentity.totalvalen as totalvalen,entryentity.entryentitydetail.element as elementId,"
                + "entryentity.entryentitydetail.subelement as subElementId,entryentity.entryentitydetail.detailvalen as detailvalen";
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "equivalent", "aca_equivalent", selectFields, filter.toArray(), null);
        return resultDs;
    }

    /**
     * 构建当期等价系数map，key:costcenter/costcenter+costobject+subelement，value：分摊维度数据
     *
     * @return
     */
    public Map<String, BigDecimal> getEquivalentMap(ActCostCalcArgs args, Set<Long> calcCostObjectSet, int index, DebugInfoMsgHandler msgHander) {
        // Turns coefficient rows into lookups at three levels. The total coefficient is keyed
        // account@center@object when a cost object is set, account@center when only a cost center
        // is set, and account otherwise. A detail coefficient gets the same key plus @subElement.
        // Example: account 100, center 200, object 300, sub element 400 give "100@200@300" and
        // "100@200@300@400". Group calculation returns an empty map.
        Map<String, BigDecimal> equivalentMap = Maps.newHashMapWithExpectedSize(2000);
        //群组核算不取该数据
        if (args.isGroupCalc()) {
            return equivalentMap;
        }
        DataSet equDataSet = buildEquivalentDataSet(args, calcCostObjectSet);
        try (DataSet equDataSetTemp = equDataSet) {
            // The coefficient data goes to the debug log only when a debug column value is
            // configured, tagged with the log key and the calling index.
            if(StringUtils.isNotEmpty(args.getDebugColVal())){
                AcaDataSetXLogUtil.logDataSet(equDataSet,args.getDebugColName(), args.getDebugColVal(),String.format(ResManager.loadKDString("%1$s:index:%2$s:约当系数数据：","ActCostCalcDataInputFactory_12","macc-aca-algox"),args.getGetLogUniqueKey(),index),msgHander);
            }
            Long costAccountId = args.getCostAccountId();
            for (Row row : equDataSetTemp) {
                String costCenterId = row.getString("costCenterId");
                String costObjectId = row.getString("costObjectId");
                BigDecimal totalvalen = row.getBigDecimal("totalvalen");
                String key = "";
                if (!CadEmptyUtils.isEmpty(costObjectId)) {
                    key = String.format("%s@%s@%s", costAccountId, costCenterId, costObjectId);
                } else if (!CadEmptyUtils.isEmpty(costCenterId)) {
                    key = String.format("%s@%s", costAccountId, costCenterId);
                } else {
                    key = String.format("%s", costAccountId);
                }
                // Each detail line repeats its entry's total, so the same total key is written
                // once per detail line with the same value.
                equivalentMap.put(key, totalvalen);
                BigDecimal detailvalen = row.getBigDecimal("detailvalen");
                if (detailvalen != null) {
                    String subElementId = row.getString("subElementId");
                    if (!CadEmptyUtils.isEmpty(costObjectId)) {
                        key = String.format("%s@%s@%s@%s", costAccountId, costCenterId, costObjectId, subElementId);
                    } else if (!CadEmptyUtils.isEmpty(costCenterId)) {
                        key = String.format("%s@%s@%s", costAccountId, costCenterId, subElementId);
                    } else {
                        key = String.format("%s@%s", costAccountId, subElementId);
                    }
                    equivalentMap.put(key, detailvalen);
                }
            }
            return equivalentMap;
        }
    }

    /**
     * 构建联产品最终计算结果最新ids，用于获取前期结存数据
     *
     * @param args
     * @param calcCostObjectSet 联产品成本对象集合
     * @return
     */

    public Set<Long> buildNestCalcResultIds(ActCostCalcArgs args, Set<Long> calcCostObjectSet, Set<Long> crossPeriodResultCbIds) {
        // Collects the calculation result ids whose balances carry into this period. For cost
        // objects also in args' nest-result cache, the latest result before the previous period is
        // taken. For all cost objects, previous-period results with a finalResult entry are added.
        // Cost objects whose latest earlier result lies in another year go into
        // crossPeriodResultCbIds.
        Set<Long> nestCalResultIds = Sets.newHashSetWithExpectedSize(16);
        Set<Long> resultIds = Sets.newHashSetWithExpectedSize(16);
        nestCalResultIds.addAll(calcCostObjectSet);
        nestCalResultIds.retainAll(args.getCacheNestCalResultCostObjects());
        String selectFields = "id,period,costobject as costObjectId";
        if (!CollectionUtils.isEmpty(nestCalResultIds)) {
            QFilter nestFilter = new QFilter("org", "=", args.getOrgId());
            nestFilter.and("costaccount", "=", args.getCostAccountId());
            nestFilter.and("period", "<", args.getPrePeriodId());
            nestFilter.and("costobject", "in", nestCalResultIds);
            nestFilter.and(new QFilter("isotherprofitcenter", "=", "0"));
            try (DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcResult", "aca_calcresult", selectFields, nestFilter.toArray(), null)) {
                //取最新的
                Map<Long, Long[]> cbperiodMap = Maps.newHashMapWithExpectedSize(16);
                // Keeps one result per cost object, the one with the highest period id. Example:
                // results (period 3, id 30) and (period 5, id 50) for cost object 7 keep id 50; on
                // equal periods the first row read stays.
                for (Row row : resultDs) {
                    Long costObjectId = row.getLong("costObjectId");
                    Long period = row.getLong("period");
                    Long id = row.getLong("id");
                    if (cbperiodMap.containsKey(costObjectId)) {
                        Long[] vals = cbperiodMap.get(costObjectId);
                        if (vals[0] < period) {
                            vals[0] = period;
                            vals[1] = id;
                        }
                    } else {
                        cbperiodMap.put(costObjectId, new Long[]{period, id});
                    }
                }
                //取前期最新的
                Map<Long, Long> costobjectPeriodMap = new HashMap<>(10);
                for (Map.Entry<Long, Long[]> entry : cbperiodMap.entrySet()) {
                    resultIds.add(entry.getValue()[1]);
                    costobjectPeriodMap.put(entry.getKey(), entry.getValue()[0]);
                }
                //得出需要跨期间取结存的计算结果
                crossPeriodResultCbIds.addAll(getCrossPeriodResultCbIds(args, costobjectPeriodMap));
            }
        }
        //取上期
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPrePeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("entryentity.type", "=", "finalResult");
        filter.and(new QFilter("isotherprofitcenter", "=", "0"));
        try (DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcResult", "aca_calcresult", selectFields, filter.toArray(), null)) {
            for (Row row : resultDs) {
                resultIds.add(row.getLong("id"));
            }
        }
        return resultIds;
    }

    /**
     * 获取前面的计算结果单中需要跨年获取结存的成本对象
     *
     * @param args
     * @param cbPeriodMap
     * @return
     */
    public Set<Long> getCrossPeriodResultCbIds(ActCostCalcArgs args, Map<Long, Long> cbPeriodMap) {
        // Returns the cost objects whose latest result period lies in a different period year than
        // the current period. Nothing is returned for an empty map, for the first period, or when
        // the current period's year is not found. Example: current period in year Y and cost
        // object 7 last calculated in year Y-1 returns 7.
        Set<Long> costobjectIds = new HashSet<>();
        if (cbPeriodMap.isEmpty() || args.isFirstPeriod()) {
            return costobjectIds;
        }
        //获取期间的年字段
        Set<Long> periodIds = new HashSet<>(cbPeriodMap.values());
        // The current period is added so its year is read in the same query.
        periodIds.add(args.getPeriodId());
        Map<Long, Integer> periodYearMap = Maps.newHashMapWithExpectedSize(16);
        try (DataSet resultDs = QueryServiceHelper.queryDataSet("periodquery", "bd_period", "id,periodyear", new QFilter[]{new QFilter("id", "in", periodIds)}, null)) {
            for (Row row : resultDs) {
                periodYearMap.put(row.getLong("id"), row.getInteger("periodyear"));
            }
        }
        Integer year = periodYearMap.get(args.getPeriodId());
        if (year == null) {
            return costobjectIds;
        }
        for (Map.Entry<Long, Long> entry : cbPeriodMap.entrySet()) {
            Integer curyear = periodYearMap.get(entry.getValue());
            // A result period whose year is missing is skipped, not treated as a different year.
            if (curyear != null && !curyear.equals(year)) {
                costobjectIds.add(entry.getKey());
            }
        }
        return costobjectIds;
    }

    /**
     * 处理计算结果明细获取要结转的结存数据
     *
     * @param args
     * @param calcCostObjectSet
     * @param resultIds
     * @return
     */
    public DataSet buildFinalPreCalcResultDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, Set<Long> resultIds) {
        // Reads the finalResult entries of the given results and sums them per related cost
        // object. The starting balance is the earlier ending balance plus its ending adjustment;
        // for example, pdendqty 10 and endadjqty -2 give pdStartQty 8. Cumulative and year-to-date
        // input and completion figures are summed alongside.
        QFilter filter = new QFilter("id", "in", resultIds);
        filter.and("entryentity.type", "=", "finalResult");
        String selectFields = "costcenter  as costCenterId, costobject as mainCostObjectId,entryentity.relacostobject costobjectId,entryentity.relacostobject.material as matId,"
                + "entryentity.relacostobject.bomversion as matVerId,entryentity.relacostobject.auxpty.id as matAuxId,"
                + "entryentity.relaproducttype as productType,entryentity.pdendqty + entryentity.endadjqty as pdStartQty, entryentity.pdendamount + entryentity.endadjamt as pdStartAmt,"
                + "entryentity.pdsumqty as pdSumQty,entryentity.pdsumamount as pdSumAmt,entryentity.sumcomqty as sumComQty,entryentity.sumcomamount as sumComAmt,"
                + "entryentity.yearpdsumqty as yearSumInputQty,entryentity.yearpdsumamount as yearSumInputAmt,entryentity.yearsumcomqty as yearSumFinishQty,"
                + "entryentity.yearsumcomamount as yearSumFinishAmt";
        filter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcResult", "aca_calcresult", selectFields, filter.toArray(), null);
        //group
        resultDs = resultDs.groupBy(new String[]{"costobjectId"}).sum("pdStartQty").sum("pdStartAmt").sum("pdSumQty").sum("pdSumAmt").sum("sumComQty").sum("sumComAmt").
                sum("yearSumInputQty").sum("yearSumInputAmt").sum("yearSumFinishQty").sum("yearSumFinishAmt").finish();
        // Only costobjectId and the sums survive the grouping above; costCenterId,
        // mainCostObjectId and the material columns selected earlier are dropped.
        return resultDs;
    }

    /**
     * 构建需要结转的结存
     *
     * @param args
     * @param calcCostObjectSet 联产品对象的成本对象ids
     * @param resultIds
     */
    public DataSet buildDetailPreCalcResultDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, Set<Long> resultIds) {
        return buildDetailPreCalcResultDataSet(args, calcCostObjectSet, resultIds, false);
    }

    /**
     * Detail balances of related product type C from earlier results, with start quantity and
     * amount computed as ending value plus ending adjustment. With processQuery the cumulative,
     * year and completion columns are left out and pccostcenter and processentryid are added as
     * 0L. That matches the column order of the process-entry query in
     * buildProcessDetailPreCalcResultDataSet, which then applies the field adjustment after the
     * union.
     */
    public DataSet buildDetailPreCalcResultDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, Set<Long> resultIds, boolean processQuery) {
        QFilter filter = new QFilter("id", "in", resultIds);
        filter.and("entryentity.type", "=", "detail");
        filter.and("entryentity.relaproducttype", "=", "C");
        String selectFields = "costobject.costcenter  as costCenterId, costobject as costObjectId,costobject.producttype as productType,costobject.productgroup.id as groupId,costobject.srcbillnumber as mftOrderNo,"
                + "costobject.material as matId,costobject.bomversion as matVerId,costobject.auxpty.id as matAuxId,costobject.material.baseunit.precision as matUnitPrecision,entryentity.element as elementId,entryentity.subelement as subElementId,entryentity.feetype feetype,"
                + "entryentity.submaterial as subMatId,entryentity.submatversion as subMatVerId,entryentity.subauxpty as subMatAuxId,entryentity.submaterial.baseunit.precision as subMatUnitPrecision,"
                + "entryentity.pdendqty + entryentity.endadjqty as pdStartQty, entryentity.pdendamount + entryentity.endadjamt as pdStartAmt,"
                + "entryentity.pdsumqty as pdSumQty,entryentity.pdsumamount as pdSumAmt"
                + (processQuery ? "" : ",entryentity.sumcomqty as sumComQty,entryentity.sumcomamount as sumComAmt")
                + (processQuery ? "" : ",entryentity.yearpdsumqty as yearSumInputQty,entryentity.yearpdsumamount as yearSumInputAmt")
                + (processQuery ? "" : ",entryentity.yearsumcomqty as yearSumFinishQty,entryentity.yearsumcomamount as yearSumFinishAmt")
                + ",entryentity.outsourcetype as outsourcetype,entryentity.calckeycol as calckeycol";
        if (processQuery) {
            selectFields += ",0L as pccostcenter,0L as processentryid";
        }
        filter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcResult", "aca_calcresult", selectFields, filter.toArray(), null);
        if (processQuery) {
            return resultDs;
        }
        //调整查出来的结果，主要是区分物料费、制造费用
        List<String> fieldNames = new ArrayList(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        // Reselecting normalizes two columns: a null subMatUnitPrecision becomes 0, and feetype is
        // replaced by isMfg. isMfg is 0 when feetype is materialFee or a sub material is set, and
        // 1 otherwise. Example: subMatId 55 gives 0 whatever the fee type; another fee type with
        // subMatId 0 gives 1.
        fieldNames.remove("subMatUnitPrecision");
        fieldNames.remove("feetype");
        fieldNames.add("case when subMatUnitPrecision is null then 0 else subMatUnitPrecision end as subMatUnitPrecision");
        fieldNames.add("case when feetype='materialFee' or subMatId>0  then 0 else 1 end as isMfg");
        resultDs = resultDs.select(fieldNames.toArray(new String[0]));
        return resultDs;
    }

    /**
     * Returns the ids in resultIds that have no process entry of type finalResult for a related
     * product type C. An empty input returns an empty set without querying. Example: ids {1,2,3}
     * with such process entries only on 2 give {1,3}.
     */
    public Set<Long> buildPBPreResultIds(ActCostCalcArgs args, Set<Long> resultIds) {
        if (resultIds.isEmpty()) {
            return new HashSet<>();
        }
        QFilter filter = new QFilter("id", "in", resultIds);
        filter.and("processentry.pctype", "=", "finalResult");
        filter.and("processentry.pcrelacostobject.producttype", "=", "C");
        filter.and(new QFilter("isotherprofitcenter", "=", "0"));
        try (DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcResult", "aca_calcresult", "id", filter.toArray(), null)) {
            Set<Long> resultIdsSet = new HashSet<>();
            for (Row row : resultDs) {
                resultIdsSet.add(row.getLong("id"));
            }
            Set<Long> odineralIds = new HashSet<>(resultIds);
            odineralIds.removeAll(resultIdsSet);
            return odineralIds;
        }
    }

    /**
     * 处理明细
     *
     * @param args
     * @param calcCostObjectSet
     * @param resultIds
     * @return
     */
    public DataSet buildProcessDetailPreCalcResultDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, Set<Long> resultIds) {
        // Splits the earlier results in two. Those with process entries are read from their
        // process sub-entries. The rest go through buildDetailPreCalcResultDataSet with
        // processQuery true. Both are unioned before the shared field adjustment.
        Set<Long> pbResultIds = buildPBPreResultIds(args, resultIds);
        Set<Long> pcResultIds = new HashSet<>(resultIds);
        pcResultIds.removeAll(pbResultIds);
        QFilter filter = new QFilter("id", "in", pcResultIds);
        filter.and("processentry.pctype", "=", "detail");
        filter.and("processentry.pcrelacostobject.producttype", "=", "C");
        // Start quantity and amount are end value plus end adjustment, here from the process
        // sub-entry, which also supplies pccostcenter and processentryid.
        String selectFields = "costobject.costcenter  as costCenterId, costobject as costObjectId,costobject.producttype as productType,costobject.productgroup.id as groupId,costobject.srcbillnumber as mftOrderNo,"
                + "costobject.material as matId,costobject.bomversion as matVerId,costobject.auxpty.id as matAuxId,costobject.material.baseunit.precision as matUnitPrecision,processentry.pcelement as elementId,processentry.pcsubelement as subElementId,processentry.pcfeetype feetype,"
                + "processentry.pcsubmaterial as subMatId,processentry.pcsubmatversion as subMatVerId,processentry.pcsubauxpty as subMatAuxId,processentry.pcsubmaterial.baseunit.precision as subMatUnitPrecision,"
                + "processentry.processsubentry.pcsendqty + processentry.processsubentry.pcsendadjqty as pdStartQty, processentry.processsubentry.pcsendamt + processentry.processsubentry.pcsendadjamt as pdStartAmt,"
                + "processentry.processsubentry.pcssumqty as pdSumQty,processentry.processsubentry.pcssumamt as pdSumAmt,"
                + "processentry.pcoutsourcetype as outsourcetype,processentry.pccalckeycol as calckeycol,"
                + "processentry.processsubentry.pcscostcenter as pccostcenter,processentry.processsubentry.pcsprocessentryid as processentryid";
        filter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcResult", "aca_calcresult", selectFields, filter.toArray(), null);
        // The union relies on both queries selecting the same columns in the same order; changing
        // one select list needs the same change in the other.
        if (!pbResultIds.isEmpty()) {
            DataSet pbResultDs = buildDetailPreCalcResultDataSet(args, calcCostObjectSet, pbResultIds, true);
            resultDs = resultDs.union(pbResultDs);
        }
        //调整查出来的结果，主要是区分物料费、制造费用
        List<String> fieldNames = new ArrayList(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        fieldNames.remove("subMatUnitPrecision");
        fieldNames.remove("feetype");
        fieldNames.add("case when subMatUnitPrecision is null then 0 else subMatUnitPrecision end as subMatUnitPrecision");
        fieldNames.add("case when feetype='materialFee' or subMatId>0  then 0 else 1 end as isMfg");
        resultDs = resultDs.select(fieldNames.toArray(new String[0]));
        return resultDs;
    }

    /**
     * 处理联产品需要计入的副产品明细数据
     *
     * @param args
     * @param calcCostObjectSet
     * @param resultIds
     * @return
     */
    public DataSet buildJoinSideDetailPreCalcResultDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, Set<Long> resultIds) {
        // Reads detail rows for related product types A and B; type C detail rows are read by
        // buildDetailPreCalcResultDataSet.
        return buildDetailPreCalcResultTotalDataSet(args, calcCostObjectSet, resultIds, new String[]{"A", "B"});
    }

    /**
     * Reads detail entries of the given results for related cost objects of the listed product
     * types, or of every type when producttype is null. Rows keep the main cost object beside the
     * related one and carry cumulative and year figures but no starting balance. feetype is
     * converted to isMfg as in the other detail reads.
     */
    public DataSet buildDetailPreCalcResultTotalDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, Set<Long> resultIds, String[] producttype) {
        QFilter filter = new QFilter("id", "in", resultIds);
        filter.and("entryentity.type", "=", "detail");
        if (producttype != null) {
            filter.and("entryentity.relaproducttype", "in", producttype);
        }
        String selectFields = "costcenter  as costCenterId,costobject as mainCostObjectId, entryentity.relacostobject as costObjectId,entryentity.relacostobject.producttype as productType,entryentity.relacostobject.productgroup.id as groupId,entryentity.relacostobject.srcbillnumber as mftOrderNo,"
                + "entryentity.relacostobject.material as matId,entryentity.relacostobject.bomversion as matVerId,entryentity.relacostobject.auxpty.id as matAuxId,entryentity.relacostobject.material.baseunit.precision as matUnitPrecision,entryentity.element as elementId,entryentity.subelement as subElementId,entryentity.feetype feetype,"
                + "entryentity.submaterial as subMatId,entryentity.submatversion as subMatVerId,entryentity.subauxpty as subMatAuxId,entryentity.submaterial.baseunit.precision as subMatUnitPrecision,"
                + "entryentity.pdsumqty as pdSumQty,entryentity.pdsumamount as pdSumAmt,entryentity.sumcomqty as sumComQty,entryentity.sumcomamount as sumComAmt,"
                + "entryentity.yearpdsumqty as yearSumInputQty,entryentity.yearpdsumamount as yearSumInputAmt,entryentity.yearsumcomqty as yearSumFinishQty,"
                + "entryentity.yearsumcomamount as yearSumFinishAmt,entryentity.outsourcetype as outsourcetype,entryentity.calckeycol as calckeycol";
        filter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcResult", "aca_calcresult", selectFields, filter.toArray(), null);
        //调整查出来的结果，主要是区分物料费、制造费用
        List<String> fieldNames = new ArrayList(Arrays.asList(resultDs.getRowMeta().getFieldNames()));
        fieldNames.remove("subMatUnitPrecision");
        fieldNames.remove("feetype");
        fieldNames.add("case when subMatUnitPrecision is null then 0 else subMatUnitPrecision end as subMatUnitPrecision");
        fieldNames.add("case when feetype='materialFee' or subMatId>0  then 0 else 1 end as isMfg");
        resultDs = resultDs.select(fieldNames.toArray(new String[0]));
        return resultDs;
    }

    /**
     * 需要结转的子物料分项结存数据
     *
     * @param args
     * @param calcCostObjectSet 联产品对象的成本对象ids
     * @param resultIds
     * @return
     */
    public OrmInput buildDetailPreSubCalcResultDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, Set<Long> resultIds) {
        // Describes the read of sub-detail element amounts of earlier results. spdstartamt is the
        // ending amount plus its ending adjustment; for example, 120 and -20 give 100. The RowMeta
        // follows the select order field by field.
        QFilter filter = new QFilter("id", "in", resultIds);
        filter.and("entryentity.type", "=", "detail");
        String selectFields = "costobject as costObjectId,costobject as relaCostObjectId,entryentity.subelement as subelement,entryentity.submaterial as subMatId," +
                "entryentity.submatversion as subMatVerId,entryentity.subauxpty as subMatAuxId,entryentity.calckeycol as calckeycol," +
                "entryentity.subdetail.selement selement,entryentity.subdetail.ssubelement ssubelement,entryentity.subdetail.spdendamt+entryentity.subdetail.spdendadjamt spdstartamt," +
                "entryentity.subdetail.spdyearsumamt spdyearsumamt,entryentity.subdetail.spdsumamt spdsumamt," +
                "entryentity.subdetail.spdyearcomamt spdyearcomamt,entryentity.subdetail.spdsumcomamt spdsumcomamt";
        filter.and(new QFilter("isotherprofitcenter", "=", "0"));
        List<Field> fields = new ArrayList(10);
        fields.add(new Field("costObjectId", DataType.LongType));
        fields.add(new Field("relaCostObjectId", DataType.LongType));
        fields.add(new Field("subelement", DataType.LongType));
        fields.add(new Field("subMatId", DataType.LongType));
        fields.add(new Field("subMatVerId", DataType.LongType));
        fields.add(new Field("subMatAuxId", DataType.LongType));
        fields.add(new Field("calckeycol", DataType.LongType));
        fields.add(new Field("selement", DataType.LongType));
        fields.add(new Field("ssubelement", DataType.LongType));
        fields.add(new Field("spdstartamt", DataType.BigDecimalType));
        fields.add(new Field("spdyearsumamt", DataType.BigDecimalType));
        fields.add(new Field("spdsumamt", DataType.BigDecimalType));
        fields.add(new Field("spdyearcomamt", DataType.BigDecimalType));
        fields.add(new Field("spdsumcomamt", DataType.BigDecimalType));

        return new OrmInput(ALGOKEY_PRE + "calcResult", "aca_calcresult", selectFields, filter.toArray(), new RowMeta(fields.toArray(new Field[0])));
    }

    /**
     * 需要结转的工序子物料分项结存数据
     *
     * @param args
     * @param calcCostObjectSet 联产品对象的成本对象ids
     * @param resultIds
     * @return
     */
    public OrmInput buildPCDetailPreSubCalcResultDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, Set<Long> resultIds) {
        // Process-level counterpart limited to process detail entries with pcsubmaterial greater
        // than 0. Instead of separate amount columns it passes on the sub-entry's subitemjson_tag
        // together with the process cost center and entry id. No RowMeta is passed.
        QFilter filter = new QFilter("id", "in", resultIds);
        filter.and("processentry.pctype", "=", "detail");
        filter.and("processentry.pcsubmaterial", ">", 0L);
        String selectFields = "costobject as costObjectId,costobject as relaCostObjectId,processentry.pcsubelement as subelement,processentry.pcsubmaterial as subMatId," +
                "processentry.pcsubmatversion as subMatVerId,processentry.pcsubauxpty as subMatAuxId,processentry.pccalckeycol as calckeycol,"
                + "processentry.processsubentry.pcscostcenter pccostcenter,processentry.processsubentry.pcsprocessentryid processentryid,"
                + "processentry.processsubentry.pcssubitemjson_tag subitemjson_tag";
        filter.and(new QFilter("isotherprofitcenter", "=", "0"));
        return new OrmInput(ALGOKEY_PRE + "wipAdjustBill", "aca_calcresult", selectFields, filter.toArray());
    }

    /**
     * Quantity adjustments of WIP adjustment bills for the period, limited to bills with
     * pccostcenter and processentryid both 0. Each quantity lands in startadjqty or endadjqty by
     * adjusttype, then rows are summed per cost center and cost object. Example: START 5, END 3
     * and END 2 give startadjqty 5 and endadjqty 5.
     */
    public DataSet buildAdjustDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("billstatus", "=", "C");
        filter.and("pccostcenter", "=", 0L);
        filter.and("processentryid", "=", 0L);
        String selectFields = "costcenter as costCenterId, costobject as costObjectId," +
                "case when adjusttype = 'START' then adjustqty else 0 end startadjqty," +
                "case when adjusttype = 'END' then adjustqty else 0 end endadjqty";
        DataSet adjDataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "wipAdjustBill", "aca_wipadjustbill", selectFields, filter.toArray(), null);
        adjDataSet = adjDataSet.groupBy(new String[]{"costCenterId", "costObjectId"}).sum("startadjqty").sum("endadjqty").finish();
        return adjDataSet;
    }

    /**
     * 在产品数量调整明细
     *
     * @param args
     * @param calcCostObjectSet
     * @return
     */
    public OrmInput buildAdjustCalcResultDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Delegates with processQuery false.
        return buildAdjustCalcResultDataSet(args, calcCostObjectSet, false);
    }

    /**
     * Amount-level WIP adjustments for the period. The entry amount splits into startProAdjamt and
     * endProAdjamt, with 0 for the other type. Sub material quantity and amount split into start
     * and end columns, with null for the other type. entryentity.id > 0 keeps only bills that have
     * entries. processQuery only adds the bill's pccostcenter and processentryid columns.
     */
    public OrmInput buildAdjustCalcResultDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, boolean processQuery) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("billstatus", "=", "C");
        filter.and("entryentity.id", ">", 0L);
        String selectFields = "costobject.costcenter as costCenterId, costobject as costObjectId,costobject.producttype as productType,"
                + "costobject.productgroup.id as groupId,costobject.srcbillnumber as mftOrderNo,"
                + "costobject.material as matId,costobject.bomversion as matVerId,costobject.auxpty.id as matAuxId,"
                + "costobject.material.baseunit.precision as matUnitPrecision,entryentity.outsourcetype as outsourcetype,entryentity.element as elementId,"
                + "entryentity.subelement as subElementId,"
                + "case when adjusttype = 'START' then entryentity.adjustamt else 0 end startProAdjamt,"
                + "case when adjusttype = 'END' then entryentity.adjustamt else 0 end endProAdjamt,"
                + "entryentity.subentryentity.submaterial as subMatId,"  // 因为是联立核算，有可能是副产品，所以使用物料对象id
                + "entryentity.subentryentity.version as subMatVerId,entryentity.subentryentity.auxpty as subMatAuxId,"
                + "entryentity.subentryentity.submaterial.baseunit.precision as subMatUnitPrecision,"
                + "case when adjusttype = 'START' then entryentity.subentryentity.submatadjqty else null end startadjqty,"
                + "case when adjusttype = 'START' then entryentity.subentryentity.submatadjamt else null end startadjamt,"
                + "case when adjusttype = 'END' then entryentity.subentryentity.submatadjqty else null end endadjqty,"
                + "case when adjusttype = 'END' then entryentity.subentryentity.submatadjamt else null end endadjamt,entryentity.subentryentity.calckeycol as calckeycol,0 isMfg";

        // Field order mirrors the select aliases and ends with calckeycol and isMfg, which is
        // always 0 for this input.
        List<Field> fields = new ArrayList(10);
        fields.add(new Field("costCenterId", DataType.LongType));
        fields.add(new Field("costObjectId", DataType.LongType));
        fields.add(new Field("productType", DataType.StringType));
        fields.add(new Field("groupId", DataType.LongType));
        fields.add(new Field("mftOrderNo", DataType.StringType));
        fields.add(new Field("matId", DataType.LongType));
        fields.add(new Field("matVerId", DataType.LongType));
        fields.add(new Field("matAuxId", DataType.LongType));
        fields.add(new Field("matUnitPrecision", DataType.IntegerType));
        fields.add(new Field("outsourcetype", DataType.StringType));
        fields.add(new Field("elementId", DataType.LongType));
        fields.add(new Field("subElementId", DataType.LongType));
        fields.add(new Field("startProAdjamt", DataType.BigDecimalType));
        fields.add(new Field("endProAdjamt", DataType.BigDecimalType));
        fields.add(new Field("subMatId", DataType.LongType));
        fields.add(new Field("subMatVerId", DataType.LongType));
        fields.add(new Field("subMatAuxId", DataType.LongType));
        fields.add(new Field("subMatUnitPrecision", DataType.IntegerType));
        fields.add(new Field("startadjqty", DataType.BigDecimalType));
        fields.add(new Field("startadjamt", DataType.BigDecimalType));
        fields.add(new Field("endadjqty", DataType.BigDecimalType));
        fields.add(new Field("endadjamt", DataType.BigDecimalType));
        fields.add(new Field("calckeycol", DataType.LongType));
        fields.add(new Field("isMfg",DataType.IntegerType));

        if (processQuery) {
            selectFields += ",pccostcenter,processentryid";
            fields.add(new Field("pccostcenter", DataType.LongType));
            fields.add(new Field("processentryid", DataType.LongType));
        }

        return new OrmInput(ALGOKEY_PRE + "wipAdjustBill", "aca_wipadjustbill", selectFields, filter.toArray(), new RowMeta(fields.toArray(new Field[0])));
    }

    /**
     * 成本中心半成品入账
     *
     * @param args
     * @param calcCostObjectSet
     * @return
     */
    public OrmInput buildWipInDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Delegates with processQuery false.
        return buildWipInDataSet(args, calcCostObjectSet, false);
    }

    /**
     * Semi-finished goods entered into the cost center (aca_ewipenter) for the period. The entry
     * amount comes out as inAdjAmt and the sub material quantity and amount as inSubAdjQty and
     * inSubAdjAmt, with isMfg 0. No manufacturing org condition is applied, and the algorithm key
     * reuses the wipAdjustBill suffix.
     */
    public OrmInput buildWipInDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, boolean processQuery) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("billstatus", "=", "C");
        filter.and("entryentity.id", ">", 0L);
        String selectFields = "costobject.costcenter as costCenterId, costobject as costObjectId,costobject.producttype as productType,"
                + "costobject.productgroup.id as groupId,costobject.srcbillnumber as mftOrderNo,"
                + "costobject.material as matId,costobject.bomversion as matVerId,costobject.auxpty.id as matAuxId,costobject.material.baseunit.precision as matUnitPrecision,entryentity.outsourcetype as outsourcetype,"
                + "entryentity.element as elementId,entryentity.subelement as subElementId,"
                + "entryentity.amount inAdjAmt,entryentity.subentryentity.submateriel as subMatId," +
                "entryentity.subentryentity.submatversion as subMatVerId,entryentity.subentryentity.subauxpty as subMatAuxId," +
                "entryentity.subentryentity.submateriel.baseunit.precision as subMatUnitPrecision,"
                + "entryentity.subentryentity.subqty inSubAdjQty,entryentity.subentryentity.subamount inSubAdjAmt,entryentity.subentryentity.calckeycol as calckeycol,0 isMfg";

        List<Field> fields = new ArrayList(10);
        fields.add(new Field("costCenterId", DataType.LongType));
        fields.add(new Field("costObjectId", DataType.LongType));
        fields.add(new Field("productType", DataType.StringType));
        fields.add(new Field("groupId", DataType.LongType));
        fields.add(new Field("mftOrderNo", DataType.StringType));
        fields.add(new Field("matId", DataType.LongType));
        fields.add(new Field("matVerId", DataType.LongType));
        fields.add(new Field("matAuxId", DataType.LongType));
        fields.add(new Field("matUnitPrecision", DataType.IntegerType));
        fields.add(new Field("outsourcetype", DataType.StringType));
        fields.add(new Field("elementId", DataType.LongType));
        fields.add(new Field("subElementId", DataType.LongType));
        fields.add(new Field("inAdjAmt", DataType.BigDecimalType));
        fields.add(new Field("subMatId", DataType.LongType));
        fields.add(new Field("subMatVerId", DataType.LongType));
        fields.add(new Field("subMatAuxId", DataType.LongType));
        fields.add(new Field("subMatUnitPrecision", DataType.IntegerType));
        fields.add(new Field("inSubAdjQty", DataType.BigDecimalType));
        fields.add(new Field("inSubAdjAmt", DataType.BigDecimalType));
        fields.add(new Field("calckeycol", DataType.LongType));
        fields.add(new Field("isMfg",DataType.IntegerType));

        if (processQuery) {
            selectFields += ",pccostcenter,processentryid";
            fields.add(new Field("pccostcenter", DataType.LongType));
            fields.add(new Field("processentryid", DataType.LongType));
        }

        return new OrmInput(ALGOKEY_PRE + "wipAdjustBill", "aca_ewipenter", selectFields, filter.toArray(), new RowMeta(fields.toArray(new Field[0])));
    }

    /**
     * 在产品数量调整明细-子物料
     *
     * @param args
     * @param calcCostObjectSet
     * @return
     */
    public OrmInput buildAdjustSubCalcResultDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        return buildAdjustSubCalcResultDataSet(args, calcCostObjectSet, false);
    }

    /**
     * Sub material adjustment sub-entries of the period's bills. adjusttype and subitemjson_tag
     * are kept so the consumer receives both. entryentity.subentryentity.id > 0 drops bills
     * without sub-entries.
     */
    public OrmInput buildAdjustSubCalcResultDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet, boolean processQuery) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        if (args.getManuOrgId() != null && args.getManuOrgId() > 0) {
            filter.and("manuorg", "=", args.getManuOrgId());
        }
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("billstatus", "=", "C");
        filter.and("entryentity.subentryentity.id", ">", 0L);
        String selectFields = "costobject as costObjectId,costobject as relaCostObjectId,entryentity.subelement as subelement,entryentity.subentryentity.submaterial as subMatId," +
                "entryentity.subentryentity.version as subMatVerId,entryentity.subentryentity.auxpty as subMatAuxId,entryentity.subentryentity.calckeycol as calckeycol,adjusttype,entryentity.subentryentity.subitemjson_tag subitemjson_tag";
        if (processQuery) {
            selectFields += ",pccostcenter,processentryid";
        }
        return new OrmInput(ALGOKEY_PRE + "wipAdjustBill", "aca_wipadjustbill", selectFields, filter.toArray());
    }

    /**
     * 获取关联成本对象对应的最终结果计算结果单id
     *
     * @param args
     * @param calcCostObjectSet
     * @return
     */
    public Map<Long, Long> buildCostobjectResultIdMap(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Maps each related cost object to the id of the current-period result that lists it in a
        // finalResult entry; if two results list the same related cost object, the last row read
        // wins.
        Map<Long, Long> result = Maps.newHashMapWithExpectedSize(16);
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("entryentity.relacostobject", "in", calcCostObjectSet);
        filter.and("entryentity.type", "=", "finalResult");
        filter.and(new QFilter("isotherprofitcenter", "=", "0"));
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcResultId", "aca_calcresult",
                "entryentity.relacostobject costobject,id", filter.toArray(), null)) {
            for (Row row : ds) {
                result.put(row.getLong("costobject"), row.getLong("id"));
            }
        }
        return result;
    }


    /**
     * 获取计算结果单
     *
     * @param args
     * @param calcCostObjectSet
     * @return
     */
    public Map<Long, Long> buildCalcResultIdMap(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Maps each cost object to its current-period result id. buildCalcInCostParam and
        // buildCalcConversionDetail look up maps of this shape by mainCostObjectId. The last row
        // wins if a cost object has several results.
        Map<Long, Long> result = Maps.newHashMapWithExpectedSize(16);
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and(new QFilter("isotherprofitcenter", "=", "0"));
        DataSet calsResultDs = QueryServiceHelper.queryDataSet("acaCalc_calcresult", "aca_calcresult", "costobject,id", filter.toArray(), null);
        try (DataSet ds = calsResultDs) {
            for (Row row : ds) {
                result.put(row.getLong("costobject"), row.getLong("id"));
            }
        }
        return result;
    }

    /**
     * Product group entries of types A and C with joint allocation type and weight and, per weight
     * sub-entry, element, sub element, allocation weight and fixed amount.
     */
    public DataSet buildRelatedDataSet(ActCostCalcArgs args, Set<Long> groupIds) {
        QFilter filter = new QFilter("id", "in", groupIds);
        filter.and("entryentity.producttype", "in", new String[]{"A", "C"});
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "productGroup", "cad_productintogroup", "id as groupId,entryentity.material.id as matId,entryentity.matversion as matVerId,entryentity.auxpty as matAuxId,entryentity.producttype as productType," +
                "entryentity.alloctype as jointAllocType,entryentity.weight as jointWeight," +
                "entryentity.weightentry.element as elementId," +
                "entryentity.weightentry.subelement as subElementId," +
                "entryentity.weightentry.allocweight as allocWeight," +
                "entryentity.weightentry.fixedamt as fixedamt", filter.toArray(), null);
    }


    /**
     * 构建联立参数map
     *
     * @param args
     */
    public void buildMainJoinGroupMap(ActCostCalcArgs args, Set<Long> productGroupIds, Map<String, BigDecimal[]> weightMap, Map<String, String> allocTypeMap) {
        // Fills two caller maps keyed group@material@version@aux: weightMap gets [jointWeight, 0]
        // and allocTypeMap the joint allocation type. Rows with an allocation weight also add
        // key@subElement mapped to [allocWeight, fixed amount or 0]. Example: group 1, material 2,
        // version 3, aux 0, weight 0.6, sub element 9 with weight 0.5 and fixed 10 give "1@2@3@0"
        // to [0.6, 0] and "1@2@3@0@9" to [0.5, 10].
        DataSet productDataSet = buildRelatedDataSet(args, productGroupIds);
        try (DataSet productDataSetTem = productDataSet) {
            for (Row row : productDataSetTem) {
                String key = row.getString("groupId") + "@" + row.get("matId") + "@" + row.get("matVerId") + "@" + row.get("matAuxId");
                String jointAllocType = row.getString("jointAllocType");
                BigDecimal jointWeight = row.getBigDecimal("jointWeight");
                weightMap.put(key, new BigDecimal[]{jointWeight, BigDecimal.ZERO});
                allocTypeMap.put(key, jointAllocType);
                BigDecimal allocWeight = row.getBigDecimal("allocWeight");
                BigDecimal fixedAmt = row.getBigDecimal("fixedamt");
                if (allocWeight != null) {
                    String subElementkey = key + "@" + row.getString("subElementId");
                    weightMap.put(subElementkey, new BigDecimal[]{allocWeight,BigDecimalUtil.getOrZero(fixedAmt)});
                }
            }
        }
    }

    /**
     * 根据成本对象获取生产的产品ids
     *
     * @param coIdSet
     * @return
     */
    public Set<Long> getProductIdsByCoIds(Set<Long> coIdSet) {
        // Returns the materials of those cost objects with product type C; other cost objects are
        // ignored and repeated materials collapse in the set.
        QFilter filter = new QFilter("id", "in", coIdSet);
        filter.and("producttype", "=", "C");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costobject", "cad_costobject", "id as costObjectId,material.id as matId",
                filter.toArray(), null)) {
            Set<Long> result = Sets.newHashSet();
            for (Row row : dataSet) {
                result.add(row.getLong("matId"));
            }
            return result;
        }
    }

    /**
     * Reads the period's allocation standard values into a map keyed
     * costdriver@costcenter@costobject, with null ids written as 0. A null costobjectIds restricts
     * the read to rows with cost object 0. mainjoinStd keeps only drivers of allocation class
     * COSTOBJECTJOIN, or every other class when false. Example: driver 7, center 200, cost object
     * 0, value 12 give "7@200@0" mapped to 12.
     */
    public Map<String, BigDecimal> buildInProdAllocStdVal(ActCostCalcArgs args, Set<Long> costobjectIds,boolean mainjoinStd) {
        QFilter filter = new QFilter("org", "=", args.getOrgId());
        filter.and("costaccount", "=", args.getCostAccountId());
        filter.and("period", "=", args.getPeriodId());
        if(costobjectIds==null){
            filter.and("costobject", "=", 0L);
        }else{
            filter.and("costobject", "in", costobjectIds);
        }
        if(mainjoinStd){
            filter.and("costdriver.allocclass","=","COSTOBJECTJOIN");
        }else{
            filter.and("costdriver.allocclass","!=","COSTOBJECTJOIN");
        }
        DataSet completionDs = QueryServiceHelper.queryDataSet("allocstdval", "cad_inproallocstdval",
                "costdriver,costcenter,costobject,allocvalue", filter.toArray(), null);
        try (DataSet ds = completionDs) {
            Map<String, BigDecimal> costdriverValueMap = Maps.newHashMapWithExpectedSize(10);
            for (Row row : ds) {
                Long costagent = getDefaultLongVal(row.getLong("costdriver"));
                Long costcenter = getDefaultLongVal(row.getLong("costcenter"));
                Long costobject = getDefaultLongVal(row.getLong("costobject"));
                BigDecimal allocvalue = BigDecimalUtil.getOrZero(row.getBigDecimal("allocvalue"));
                String key = String.format("%s@%s@%s", costagent, costcenter, costobject);
                costdriverValueMap.put(key, allocvalue);
            }
            return costdriverValueMap;
        }
    }

    /**
     * Null becomes 0L so keys built from the value never contain the text null.
     */
    public Long getDefaultLongVal(Long val) {
        if (val == null) {
            return 0L;
        }
        return val;
    }

    public Map<String, List<ProextraPriceVo>> buildProextraPriceDataSet(ActCostCalcArgs args, Set<Long> sideProductIds) {
        // Delegates with no corporate cost account.
        return buildProextraPriceDataSet(args,null, sideProductIds);
    }

    /**
     * Loads side-product price bills valid on the period end date for the given materials. Each
     * bill becomes a list of ProextraPriceVo, one per price entry, with sub-entry item prices
     * attached as that entry's item element list. Every bill is stored under its full dimension
     * key and under coarser keys whose trailing dimensions are 0. A lookup can therefore fall back
     * from cost center and key column to the org-wide price.
     */
    public Map<String, List<ProextraPriceVo>> buildProextraPriceDataSet(ActCostCalcArgs args, Long cropCostaccountId, Set<Long> sideProductIds) {
        QFilter filter = ActCalcHelper.getCorpOrgCostaccountQFilter(args, "aca_proextraprice", cropCostaccountId, false, true);
        // A price is valid on its start and end dates, so one starting or ending on the period
        // end date is picked up.
        filter.and("startdate", "<=", args.getEndDate());
        filter.and("enddate", ">=", args.getEndDate());
        filter.and("material.id", "in", sideProductIds);
        DynamicObject[] dyoColl = BusinessDataServiceHelper.load("aca_proextraprice",
                "org.id,costaccount.id,material.id,matversion,auxpty.id,manuorg.id,costcenter.id,calckeycol.id,entryentity.id,entryentity.element,entryentity.subelement,entryentity.subelement.type,entryentity.price," +
                        "subentryentity.itemelement,subentryentity.itemsubelement.type,subentryentity.itemsubelement,subentryentity.itemprice", filter.toArray());
        Map<String, List<ProextraPriceVo>> result = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dyo : dyoColl) {
            String orgId = dyo.getString("org.id");
            String costaccountId = dyo.getString("costaccount.id");
            String matId = dyo.getString("material.id");
            String matversion = dyo.getString("matversion");
            String auxptyId = dyo.getString("auxpty.id");
            String manuorgId = dyo.getString("manuorg.id");
            String costcenterId = dyo.getString("costcenter.id");
            String calckeycolId = dyo.getString("calckeycol.id");
            // Missing version, aux property, manufacturing org, cost center or key column become
            // "0", so such a bill is keyed like the zero positions of the fallback keys.
            matversion = matversion == null ? "0" : matversion;
            auxptyId = auxptyId == null ? "0" : auxptyId;
            manuorgId = manuorgId == null ? "0" : manuorgId;
            costcenterId = costcenterId == null ? "0" : costcenterId;
            calckeycolId = calckeycolId == null ? "0" : calckeycolId;
            List<ProextraPriceVo> entryValue = new ArrayList<>(10);
            DynamicObjectCollection dynEntrys = dyo.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynEntry : dynEntrys) {
                ProextraPriceVo vo = new ProextraPriceVo();
                vo.setElement(dynEntry.getLong("element.id"));
                vo.setSubelement(dynEntry.getLong("subelement.id"));
                vo.setSubelementType(dynEntry.getString("subelement.type"));
                vo.setPrice(dynEntry.getBigDecimal("price"));
                DynamicObjectCollection subentryentity = dynEntry.getDynamicObjectCollection("subentryentity");
                if(!subentryentity.isEmpty()){
                    List<ProextraPriceVo> itemList=new ArrayList<>(10);
                    for (DynamicObject dynSubentry : subentryentity) {
                        ProextraPriceVo itemVo = new ProextraPriceVo();
                        itemVo.setElement(dynSubentry.getLong("itemelement.id"));
                        itemVo.setSubelement(dynSubentry.getLong("itemsubelement.id"));
                        itemVo.setSubelementType(dynSubentry.getString("itemsubelement.type"));
                        itemVo.setPrice(BigDecimalUtil.getOrZero(dynSubentry.getBigDecimal("itemprice")));
                        itemList.add(itemVo);
                    }
                    vo.setItemElementList(itemList);
                }
                entryValue.add(vo);
            }
            // The full key is always overwritten, so a later bill with identical dimensions
            // replaces an earlier one under that key.
            result.put(orgId + "@" + costaccountId + "@" + matId + "@" + matversion + "@"+ auxptyId +"@" + manuorgId + "@"+ costcenterId +"@"+calckeycolId, entryValue);
            //按顺序处理5种情况，已存在的key不覆盖
            Set<String> keys = new HashSet<>(10);
            // Example: org 1, account 2, material 3, no version, aux 5, manuorg 6, cost center 7
            // and key column 8 yield the fallbacks 1@2@3@0@5@6@7@0, 1@2@3@0@5@6@0@8,
            // 1@2@3@0@5@6@0@0 and 1@2@3@0@5@0@0@0. A fallback already set by an earlier bill keeps
            // that bill's entries.
            keys.add(orgId + "@" + costaccountId + "@" + matId + "@" + matversion + "@"+ auxptyId +"@" + manuorgId + "@"+ costcenterId +"@"+calckeycolId);
            keys.add(orgId + "@" + costaccountId + "@" + matId + "@" + matversion + "@"+ auxptyId +"@" + manuorgId + "@"+ costcenterId +"@0");
            keys.add(orgId + "@" + costaccountId + "@" + matId + "@" + matversion + "@"+ auxptyId +"@" + manuorgId + "@0@"+calckeycolId);
            keys.add(orgId + "@" + costaccountId + "@" + matId + "@" + matversion + "@"+ auxptyId +"@" + manuorgId + "@0@0");
            keys.add(orgId + "@" + costaccountId + "@" + matId + "@" + matversion + "@"+ auxptyId +"@0@0@0");

            for (String key : keys) {
                if (result.containsKey(key)) {
                    continue;
                }
                result.put(key, entryValue);
            }
        }
        return result;
    }


    /**
     * 构建成本对象权重data输入流
     *
     * @param args
     * @param allCostObjectIds
     * @return
     */
    public DataSet buildCostObjectWeightDataSet(ActCostCalcArgs args, Set<Long> allCostObjectIds) {
        // Returns id, weight and manufacturing org of every listed cost object, with no org, cost
        // account or period condition.
        QFilter filter = new QFilter("id", "in", allCostObjectIds);
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costobject", "cad_costobject",
                "id as costObjectId,weight as costObjectWeight,manuorg as manuorgId", filter.toArray(), null);
        return dataSet;
    }

    /**
     * Reads the period's saved WIP cost check rows and groups them per cost object. maxP is keyed
     * on modifytime for both the counted end quantity and the finished adjustment quantity, so
     * each cost object yields one row.
     */
    public DataSet buildWipCostCheckDataDs(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        QFilter filter = new QFilter("period", "=", args.getPeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "wipCostCheckSave", "aca_wipcostchecksave",
                "costobject costObjectId,finadjustqty finAdjustQty,checknum pdEndCheckQty,modifytime", filter.toArray(), null);
        return dataSet.groupBy(new String[]{"costObjectId"}).maxP("modifytime", "pdEndCheckQty").maxP("modifytime", "finAdjustQty").finish();
    }

    /**
     * Returns the distinct material numbers of the given material ids.
     */
    public Set<String> buildMaterialNumberSetByMaterialIdSet(Set<Long> allMaterialIdSet) {
        try (DataSet matDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "material", "bd_material", "number",
                new QFilter[]{new QFilter("id", "in", allMaterialIdSet)}, null)) {
            Set<String> result = Sets.newHashSetWithExpectedSize(16);
            for (Row row : matDs) {
                result.add(row.getString("number"));
            }
            return result;
        }
    }

    /**
     * Maps each source bill entry id found in the period's finished-output bills to that bill's
     * number; if several bills reference one entry, the last row read wins.
     */
    public Map<Long, String> buildFactEntryNumberMap(ActCostCalcArgs args, Set<Long> entryIds) {
        QFilter filter = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_factnedoutputbill");
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        filter.and("sourcebillentry", "in", entryIds);
        String selectFields = "sourcebillentry as srcEntryId,billno";
        DataSet factned = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "fact", "cad_factnedoutputbill", selectFields, filter.toArray(), null);
        try (DataSet ds = factned) {
            Map<Long, String> map = Maps.newHashMapWithExpectedSize(16);
            for (Row row : ds) {
                map.put(row.getLong("srcEntryId"), row.getString("billno"));
            }
            return map;
        }
    }

    /**
     * Maps each cost object id to its name.
     */
    public Map<Long, String> buildCostObjectNameMap(Set<Long> costObjectIds) {
        try (DataSet matDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costObjectNumber", "cad_costobject", "id,billno,name",
                new QFilter[]{new QFilter("id", "in", costObjectIds)}, null);) {
            Map<Long, String> map = Maps.newHashMapWithExpectedSize(16);
            for (Row row : matDs) {
                map.put(row.getLong("id"), row.getString("name"));
            }
            return map;
        }
    }

    /**
     * 以成本中心维度区分，获取成本核算对象名称
     *
     * @param costObjectIds
     * @return
     */
    public Map<Long, Set<String>> buildCostObjectNumberSet(Set<Long> costObjectIds) {
        // Collects the name field of the cost objects into one set per cost center id.
        try (DataSet matDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "costObjectNumber", "cad_costobject", "id,costcenter,billno,name",
                new QFilter[]{new QFilter("id", "in", costObjectIds)}, null);) {
            Map<Long, Set<String>> map = Maps.newHashMapWithExpectedSize(16);
            for (Row row : matDs) {
                Long costcenterId = row.getLong("costcenter");
                Set<String> costobjectNums = map.computeIfAbsent(costcenterId, t -> Sets.newHashSetWithExpectedSize(10));
                costobjectNums.add(row.getString("name"));
            }
            return map;
        }
    }

    /**
     * 获取生产订单分录id，委外订单分录id
     *
     * @param args
     * @param calcCostObjectSet
     * @return
     */
    public DataSet getCostObjectProIds(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Returns production order entry and outsource flag for the listed cost objects with
        // biztype RO and billstatus C. When buildProallocstdMap has filled args' assembly cost
        // center set, only cost objects of those centers are read. An empty set adds no cost
        // center condition.
        QFilter filter = new QFilter("id", "in", calcCostObjectSet);
        filter.and("biztype", "=", "RO");
        filter.and("billstatus", "=", "C");
        // 优化查询
        Set<Long> assemblyCostCenterSet = args.getAssemblyCostCenterSet();
        if (!assemblyCostCenterSet.isEmpty()) {
            filter.and("costcenter", "in", assemblyCostCenterSet);
        }
        return QueryServiceHelper.queryDataSet(
                ALGOKEY_PRE,
                "cad_costobject",
                "id costObjectId,probill,isoutsource",
                new QFilter[]{filter}, null);
    }

    /**
     * 构建配比关系字典集合
     *
     * @return
     */
    public DataSet buildBomSettingDataSet(ActCostCalcArgs args, DataSet bomMainJoinCostObjectDs) {
        // Attaches costObjectId to BOM unit usage rows. The cost objects' materials and aux
        // properties select the BOM settings, and the resulting rows are joined back on material
        // and aux property. Returns null for a null or empty input or when no BOM data is found.
        // The input is scanned through a copy because the final join consumes it.
        if(bomMainJoinCostObjectDs==null || bomMainJoinCostObjectDs.isEmpty()){
            return null;
        }
        Set<Long> mainMatSet = new HashSet(16);
        Set<Long> mainAuxptySet = new HashSet(16);
        try (DataSet bomMainJoinCostObjectDsTem = bomMainJoinCostObjectDs.copy()) {
            for (Row row : bomMainJoinCostObjectDsTem) {
                Long material = row.getLong("material");
                Long auxpty = row.getLong("auxpty");
                mainMatSet.add(material);
                mainAuxptySet.add(auxpty);
            }
        }
        // Cost types come from args, filled by buildProallocstdMap for detail cost driver 5.
        Set<Long> costTypeSet = args.getCostTypeSet();
        DataSet bomDataSet = buildBomDataSet(args, costTypeSet, mainMatSet, mainAuxptySet);
        if(bomDataSet!=null){
            return bomDataSet.join(bomMainJoinCostObjectDs)
                    .on("material", "material")
                    .on("auxpty","auxpty")
                    .select(bomDataSet.getRowMeta().getFieldNames(),
                            new String[]{"costObjectId"})
                    .finish();
        }else{
            return null;
        }

    }

    /**
     * BOM settings for the cost types, materials and aux properties, with enable 1 and status C,
     * give BOM ids. The cost BOM entries of those ids are inner-joined to the settings. Each
     * joined row yields one unit usage, and createBomRsDs sums them per cost type, material, aux
     * property, sub material and sub aux property. An empty result at any step returns null.
     */
    private DataSet buildBomDataSet(ActCostCalcArgs args, Set<Long> costTypeSet, Set<Long> mainMatSet, Set<Long> mainAuxptySet) {
        QFilter costTypeQf = new QFilter("costtype", "in", costTypeSet);
        QFilter materialQf = new QFilter("material", "in", mainMatSet);
        QFilter auxptyQf = new QFilter("auxprop", "in", mainAuxptySet);
        QFilter enableQf = new QFilter("enable", "=", "1");
        QFilter statusQf = new QFilter("status", "=", "C");

        try (DataSet bomSettingDs = QueryServiceHelper.queryDataSet(
                ALGOKEY_PRE + "bomsetting",
                "cad_bomsetting",
                "costtype,material,auxprop,bom,considersubmaterialloss subMatLoss,lossrateformula,considervalidperiod validPeriod",
                new QFilter[]{costTypeQf, materialQf, auxptyQf, enableQf, statusQf},
                "id desc")) {
            if (bomSettingDs == null || bomSettingDs.isEmpty()) {
                return null;
            }
            Set<Long> bomSet = new HashSet(16);
            // The settings are scanned through a copy because bomSettingDs is joined with the BOM
            // entries afterwards.
            try (DataSet bomSettings = bomSettingDs.copy()) {
                for (Row bomSetting : bomSettings) {
                    long bom = bomSetting.getLong("bom");
                    bomSet.add(bom);
                }
            }
            if (bomSet.isEmpty()) {
                return null;
            }
            QFilter idQf = new QFilter("id", "in", bomSet);
            try (DataSet bomDataSet = QueryServiceHelper.queryDataSet(
                    ALGOKEY_PRE + "bom",
                    "cad_costbom",
                    "id,number,material,material.name matName,auxproperty auxpty,entry.entrymaterial subMaterialId,entry.entrymaterial.name subMatName,entry.entryauxproperty subauxpty,entry.entryqtynumerator fz,entry.entryqtydenominator fm,entry.entryfixscrap gdshl,entry.entryscraprate bdshl,entry.entryvaliddate effectDate,entry.entryinvaliddate validDate,entry.entryqtytype qtytype",
                    new QFilter[]{idQf},
                    "id desc"
            )) {
                try (DataSet middleDs = bomSettingDs.join(bomDataSet, JoinType.INNER)
                        .on("bom", "id")
                        .select(
                                new String[]{
                                        "costtype",
                                        "subMatLoss",
                                        "lossrateformula",
                                        "validPeriod"
                                },
                                new String[]{
                                        "number",
                                        "material",
                                        "matName",
                                        "auxpty",
                                        "subMaterialId",
                                        "subMatName",
                                        "subauxpty",
                                        "fz",
                                        "fm",
                                        "gdshl",
                                        "bdshl",
                                        "effectDate",
                                        "validDate",
                                        "qtytype"
                                }
                        )
                        .finish()) {
                    if (middleDs == null || middleDs.isEmpty()) {
                        return null;
                    }
                    Date endDate = args.getEndDate();
                    List<Object[]> dataTable = new ArrayList();
                    for (Row row : middleDs) {
                        Object[] columns = new Object[6];
                        columns[0] = row.getLong("costtype");
                        columns[1] = row.getLong("material");
                        columns[2] = row.getLong("auxpty");
                        columns[3] = row.getLong("subMaterialId");
                        columns[4] = row.getLong("subauxpty");
                        Boolean subMatLoss = row.getBoolean("subMatLoss");
                        Boolean validPeriod = row.getBoolean("validPeriod");
                        String lossRateFormula = row.getString("lossrateformula");
                        Date effectDate = row.getDate("effectDate");
                        Date validDate = row.getDate("validDate");
                        String qtyType = row.getString("qtytype");
                        BigDecimal fz = row.getBigDecimal("fz");
                        BigDecimal fm = row.getBigDecimal("fm");
                        BigDecimal gdshl = row.getBigDecimal("gdshl");
                        BigDecimal bdshl = row.getBigDecimal("bdshl");
                        // A zero denominator gives no unit usage: the row is reported as a
                        // calculation error against args' level entry and left out.
                        if (BigDecimal.ZERO.compareTo(fm) == 0) {
                            String errStr = String.format(
                                    ResManager.loadKDString("计算子物料单位耗用量失败，成本BOM“%1$s”组件物料“%2$s”分母设置为零。", "ActCostCalcDataInputFactory_13", "macc-aca-algox"),
                                    row.getString("number"),
                                    row.getString("subMatName")
                            );
                            ActCalcFunctionHelper.insertCalcErrorInfo(args.getLevelEntryId(), 0L, errStr);
                        } else {
                            // Base usage is numerator over denominator at 10 decimals with
                            // rounding mode 4 (ROUND_HALF_UP); for example, 3 over 2 gives
                            // 1.5000000000.
                            BigDecimal unitQty = fz.divide(fm, 10, 4);
                            // With loss considered, quantity type A applies the variable loss rate
                            // bdshl. Formula 2 divides by (1 − rate); any other formula multiplies
                            // by (1 + rate). For example, 1.5 at rate 0.1 gives 1.6666666667 or
                            // 1.65. Types B and C add the fixed loss gdshl instead, e.g. 1.5 + 0.2
                            // = 1.7; other types keep the base usage.
                            if (subMatLoss) {
                                if ("A".equals(qtyType)) {
                                    if ("2".equals(lossRateFormula)) {
                                        unitQty = unitQty.divide(BigDecimal.ONE.subtract(bdshl), 10, 4);
                                    } else {
                                        unitQty = unitQty.multiply(BigDecimal.ONE.add(bdshl)).setScale(10, 4);
                                    }
                                } else {
                                    if ("B".equals(qtyType)) {
                                        unitQty = unitQty.add(gdshl);
                                    } else {
                                        if ("C".equals(qtyType)) {
                                            unitQty = unitQty.add(gdshl);
                                        }
                                    }
                                }
                            }
                            columns[5] = unitQty;
                            // With validity periods considered, a component counts only if the
                            // period end date lies strictly after its effective date and strictly
                            // before its invalid date; a date equal to either bound is skipped.
                            if (validPeriod) {
                                boolean afterEffect = endDate.after(effectDate);
                                boolean beforeValid = endDate.before(validDate);
                                if (!afterEffect || !beforeValid) {
                                    logger.info("成本BOM编号{}组件物料{}生效期不包含成本账簿当期期间的结束时间,跳过。", row.getString("number"), row.getString("subMatName"));
                                    continue;
                                }
                            }
                            dataTable.add(columns);
                        }
                    }
                    return createBomRsDs(dataTable);
                }
            }
        }
    }


    /**
     * Builds an in-memory DataSet whose six fields follow the Object[] slot order, then sums
     * unitQty per dimension; for example, lines of 1.5 and 0.5 with the same dimensions give 2.
     */
    private DataSet createBomRsDs(List<Object[]> dataTable) {
        List<Field> fields = new ArrayList<>(10);
        fields.add(new Field("costtype", DataType.LongType));
        fields.add(new Field("material", DataType.LongType));
        fields.add(new Field("auxpty", DataType.LongType));
        fields.add(new Field("subMaterialId", DataType.LongType));
        fields.add(new Field("subauxpty", DataType.LongType));
        fields.add(new Field("unitQty", DataType.BigDecimalType));
        // 同一物料可能存在多条记录，按维度聚合单位耗用量
        return Algo.create(ALGOKEY_PRE + "bomRs").createDataSet(dataTable.iterator(), new RowMeta(fields.toArray(new Field[0]))).groupBy(new String[]{"costtype", "material", "auxpty", "subMaterialId", "subauxpty"}).sum("unitQty").finish();
    }

    /**
     * 组装成本计算参与根据跟配套子物料情况
     * 【首先转换主联产品数据--查询出对应的生产订单--获取生产订单对应的计件数量
     * ---生产订单明细中的组装子物料，子物料辅助属性--配套子物料】
     *
     * @param mainJoinSideCostobjectCopyDs 成本对象与主联产品的数据集
     * @return
     */
    public DataSet buildAssemblyDataSet(ActCostCalcArgs args, DataSet mainJoinSideCostobjectCopyDs, boolean process) {
        // For each main cost object, produces the order stock quantity summed over all main and
        // joint orders of its group, plus each assembly sub material's demand quantity. Rows are
        // sorted into three order sources: sotype PPB, isoutsource false, and everything else
        // (including a null isoutsource) as outsourced. Returns null for an empty input or when
        // either source read yields nothing.
        if (mainJoinSideCostobjectCopyDs == null || mainJoinSideCostobjectCopyDs.isEmpty()) {
            return null;
        }
        Set<Long> proBillEntrySet = Sets.newHashSetWithExpectedSize(16);
        Set<Long> proOmBillEntrySet = Sets.newHashSetWithExpectedSize(16);
        Set<Long> pProBillEntrySet = Sets.newHashSetWithExpectedSize(16);
        Set<Long> proMainAndJoinBillEntrySet = Sets.newHashSetWithExpectedSize(16);
        Set<Long> proOmMainAndJoinBillEntrySet = Sets.newHashSetWithExpectedSize(16);
        Set<Long> pProMainAndJoinBillEntrySet = Sets.newHashSetWithExpectedSize(16);
        try (DataSet costobjectProIdCopyDs = mainJoinSideCostobjectCopyDs.copy()) {
            for (Row row : costobjectProIdCopyDs) {
                // producttype='C'的成本对象需获取完工数量
                String sotype = row.getString("sotype");
                Long probill = row.getLong("probill");
                if ("PPB".equals(sotype)) {
                    // 工序产品按所有主联产品 区分
                    if ("C".equals(row.getString("producttype"))) {
                        pProBillEntrySet.add(probill);
                    }
                    pProMainAndJoinBillEntrySet.add(probill);
                } else if (Boolean.FALSE.equals(row.getBoolean("isoutsource"))) {
                    // 自制的针对按所有主联产品 区分
                    if ("C".equals(row.getString("producttype"))) {
                        proBillEntrySet.add(probill);
                    }
                    proMainAndJoinBillEntrySet.add(probill);
                } else {
                    // 委外的针对按所有主联产品 区分
                    if ("C".equals(row.getString("producttype"))) {
                        proOmBillEntrySet.add(probill);
                    }
                    proOmMainAndJoinBillEntrySet.add(probill);
                }
            }
        }
        // Stock quantities are read for every main and joint order, but sub material demand only
        // for orders of product type C.
        DataSet proComDataSet = buildComAssemblyDataSet(proMainAndJoinBillEntrySet, proOmMainAndJoinBillEntrySet, pProMainAndJoinBillEntrySet);
        DataSet proDetailDataSet = buildDetailAssemblyDataSet(proBillEntrySet, proOmBillEntrySet, pProBillEntrySet, process);
        if (proDetailDataSet == null || proComDataSet == null) {
            return null;
        }
        // The input is read through two copies and then consumed by the left join below. Stock is
        // summed per mainCostobjectId, so main cost object 1 with orders of 100 and 40 gets
        // stockqty 140. The left joins keep cost objects whose order has no stock row.
        DataSet mainCostobjectDs = mainJoinSideCostobjectCopyDs.copy().filter("producttype='C'");
        // 按所有主联产品汇总计件数量，转主联
        DataSet mftOrderStockDs = mainJoinSideCostobjectCopyDs.leftJoin(proComDataSet)
                .on("probill", "entryid")
                .select(mainJoinSideCostobjectCopyDs.getRowMeta().getFieldNames(), new String[]{"stockqty"})
                .finish()
                .groupBy(new String[]{"mainCostobjectId"})
                .sum("stockqty")
                .finish();

        // 只保留主产品
        DataSet mainJoinSideCostobjectStockDs = mainCostobjectDs.leftJoin(mftOrderStockDs)
                .on("mainCostobjectId", "mainCostobjectId")
                .select(new String[]{"mainCostobjectId", "probill"}, new String[]{"stockqty"})
                .finish();
        // Both branches copy every sub material row with a positive aux property as a row with aux
        // property 0, then sum per order entry, sub material and aux property. The process branch
        // also keeps processentryid in the key and output. Example: aux 5 qty 2, aux 6 qty 3 and
        // aux 0 qty 1 give 2 for aux 5, 3 for aux 6 and 6 for aux 0.
        if (!process) {
            // 子物料中存在辅助为0的引用辅助相同的数据会被聚合
            DataSet auxptyDs = proDetailDataSet.copy().filter("subauxpty>0").removeFields(new String[]{"subauxpty"})
                    .addField("0L", "subauxpty");
            DataSet proDetailDataSet1 = DataSetUtils.union(proDetailDataSet, auxptyDs);
            DataSet proDetailDataSet2 = proDetailDataSet1.groupBy(new String[]{"orderentryid", "subMaterialId", "subauxpty"})
                    .sum("useqty")
                    .finish();
            return mainJoinSideCostobjectStockDs.join(proDetailDataSet2)
                    .on("probill", "orderentryid")
                    .select(new String[]{"mainCostobjectId costObjectId", "stockqty", "subMaterialId", "subauxpty", "useqty"})
                    .finish();
        } else {
            // 子物料中存在辅助为0的引用辅助相同的数据会被聚合
            DataSet auxptyDs = proDetailDataSet.copy().filter("subauxpty>0").removeFields(new String[]{"subauxpty"})
                    .addField("0L", "subauxpty");
            DataSet proDetailDataSet1 = DataSetUtils.union(proDetailDataSet, auxptyDs);
            DataSet proDetailDataSet2 = proDetailDataSet1.groupBy(new String[]{"orderentryid", "processentryid", "subMaterialId", "subauxpty"})
                    .sum("useqty")
                    .finish();
            return mainJoinSideCostobjectStockDs.join(proDetailDataSet2)
                    .on("probill", "orderentryid")
                    .select(new String[]{"mainCostobjectId costObjectId", "processentryid", "stockqty", "subMaterialId", "subauxpty", "useqty"})
                    .finish();
        }
    }

    /**
     * Distinct ids of materials that use aux properties and have an aux property entry marked as
     * affecting price.
     */
    private DataSet getAffectPriceDs(Set<Long> materialIdSet) {
        QFilter filter = new QFilter("id", "in", materialIdSet);
        filter.and("isuseauxpty", "=", true);
        filter.and("auxptyentry.isaffectprice", "=", true);
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mat", "bd_material", "id as effectpricemat", new QFilter[]{filter}, null).distinct();
    }


    /**
     * 根据生产订单分录获取计件数量（自制、委外、工序产品订单）
     */
    public DataSet buildComAssemblyDataSet(Set<Long> proBillEntrySet, Set<Long> proOmBillEntrySet, Set<Long> pProBillEntrySet) {
        // Reads the base quantity (stockqty) of order entries from pom_mftorder, om_mftorder and
        // prop_mftorder for each non-empty id set. All three queries use the same aliases, so the
        // union lines up. Returns null when every set is empty.
        DataSet stockDs = null;
        DataSet mftStockDs = null;
        DataSet mftOmStockDs = null;
        DataSet pMftOmStockDs = null;
        //自制的生产订单 计件数量
        if (!proBillEntrySet.isEmpty()) {
            QFilter entryIdQf = new QFilter("treeentryentity.id", "in", proBillEntrySet);
            mftStockDs = QueryServiceHelper.queryDataSet(
                    ALGOKEY_PRE + "mftOrder",
                    "pom_mftorder",
                    "billno AS mftOrderNo,treeentryentity.id entryid,treeentryentity.material.masterid AS materialId,treeentryentity.baseqty AS stockqty",
                    new QFilter[]{entryIdQf},
                    null);
        }
        //委外的 订单计件数量
        if (!proOmBillEntrySet.isEmpty()) {
            QFilter entryIdQf = new QFilter("treeentryentity.id", "in", proOmBillEntrySet);
            mftOmStockDs = QueryServiceHelper.queryDataSet(
                    ALGOKEY_PRE + "mftOrder",
                    "om_mftorder",
                    "billno AS mftOrderNo,treeentryentity.id entryid,treeentryentity.material.masterid AS materialId,treeentryentity.baseqty AS stockqty",
                    new QFilter[]{entryIdQf},
                    null);
        }
        //工序产品 计件数量
        if (!pProBillEntrySet.isEmpty()) {
            QFilter entryIdQf = new QFilter("treeentryentity.id", "in", pProBillEntrySet);
            pMftOmStockDs = QueryServiceHelper.queryDataSet(
                    ALGOKEY_PRE + "mftOrder",
                    "prop_mftorder",
                    "billno AS mftOrderNo,treeentryentity.id entryid,treeentryentity.material.masterid AS materialId,treeentryentity.baseqty AS stockqty",
                    new QFilter[]{entryIdQf},
                    null);
        }

        if (mftStockDs != null) {
            stockDs = mftStockDs;
        }
        if (mftOmStockDs != null) {
            stockDs = stockDs == null ? mftOmStockDs : DataSetHelper.union(stockDs, mftOmStockDs);
        }
        if (pMftOmStockDs != null) {
            stockDs = stockDs == null ? pMftOmStockDs : DataSetHelper.union(stockDs, pMftOmStockDs);
        }
        return stockDs;

    }


    /**
     * 子物料组装数量
     *
     * @param proBillEntrySet
     * @param proOmBillEntrySet
     * @return
     */
    public DataSet buildDetailAssemblyDataSet(Set<Long> proBillEntrySet, Set<Long> proOmBillEntrySet, Set<Long> pProBillEntrySet, boolean process) {
        // Reads the demand quantities (useqty) of stock entries for the same three order sources.
        // Where the stock entity declares iscannegative, the flag is read and dealNegativeQty
        // negates flagged quantities. With process set, own-production and process-product sources
        // supply manftechentryid as processentryid, while outsourcing supplies 0L. Returns the
        // union of the parts read, or null.
        DataSet resAssemblyDataSet = null;
        DataSet assemblyDataSet = null;
        DataSet omAssemblyDataSet = null;
        DataSet propAssemblyDataSet = null;
        //自制的组装子物料
        if (!proBillEntrySet.isEmpty()) {
            QFilter orderEntryQf = new QFilter("orderentryid", "in", proBillEntrySet);
            String selectSql = "orderentryid,stockentry.materielmasterid AS subMaterialId,stockentry.childauxpropertyid subauxpty,stockentry.demandqty AS useqty";
            boolean ne = isContainsProperty("pom_mftstock", "iscannegative");
            if (ne) {
                selectSql += ",stockentry.iscannegative iscannegative";
            }
            if (process) {
                selectSql += ",stockentry.manftechentryid processentryid";
            }
            assemblyDataSet = QueryServiceHelper.queryDataSet(
                    ALGOKEY_PRE + "mftStock",
                    "pom_mftstock",
                    selectSql,
                    new QFilter[]{orderEntryQf},
                    null);
            if (ne) {
                assemblyDataSet = dealNegativeQty(assemblyDataSet);
            }
        }
        //委外的组装子物料
        if (!proOmBillEntrySet.isEmpty()) {
            String selectSql = "orderentryid,stockentry.materielmasterid AS subMaterialId,stockentry.childauxpropertyid subauxpty,stockentry.demandqty AS useqty";
            boolean ne = isContainsProperty("om_mftstock", "iscannegative");
            if (ne) {
                selectSql += ",stockentry.iscannegative iscannegative";
            }
            if (process) {
                selectSql += ",0L processentryid";
            }
            QFilter orderEntryQf = new QFilter("orderentryid", "in", proOmBillEntrySet);
            omAssemblyDataSet = QueryServiceHelper.queryDataSet(
                    ALGOKEY_PRE + "mftStock",
                    "om_mftstock",
                    selectSql,
                    new QFilter[]{orderEntryQf},
                    null);
            if (ne) {
                omAssemblyDataSet = dealNegativeQty(omAssemblyDataSet);
            }
        }

        //工序产品组装子物料
        if (!pProBillEntrySet.isEmpty()) {
            QFilter orderEntryQf = new QFilter("orderentryid", "in", pProBillEntrySet);
            String selectSql = "orderentryid,stockentry.materielmasterid AS subMaterialId,stockentry.childauxpropertyid subauxpty,stockentry.demandqty AS useqty";
            boolean ne = isContainsProperty("prop_mftstock", "iscannegative");
            if (ne) {
                selectSql += ",stockentry.iscannegative iscannegative";
            }
            if (process) {
                selectSql += ",stockentry.manftechentryid as processentryid";
            }
            propAssemblyDataSet = QueryServiceHelper.queryDataSet(
                    ALGOKEY_PRE + "mftStock",
                    "prop_mftstock",
                    selectSql,
                    new QFilter[]{orderEntryQf},
                    null);
            if (ne) {
                propAssemblyDataSet = dealNegativeQty(propAssemblyDataSet);
            }
        }
        if (assemblyDataSet != null) {
            resAssemblyDataSet = assemblyDataSet;
        }
        if (omAssemblyDataSet != null) {
            resAssemblyDataSet = resAssemblyDataSet == null ? omAssemblyDataSet : DataSetHelper.union(resAssemblyDataSet, omAssemblyDataSet);
        }
        if (propAssemblyDataSet != null) {
            resAssemblyDataSet = resAssemblyDataSet == null ? propAssemblyDataSet : DataSetHelper.union(resAssemblyDataSet, propAssemblyDataSet);
        }
        return resAssemblyDataSet;
    }

    /**
     * True when the entity metadata declares the property, so optional columns are selected only
     * where they exist.
     */
    private boolean isContainsProperty(String meta, String property) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(meta);
        IDataEntityProperty per = mainEntityType.findProperty(property);
        return per != null;
    }

    /**
     * Rebuilds the column list with useqty negated where iscannegative is true and the flag
     * dropped; a flagged demand of 4 becomes -4, and useqty moves to the last column.
     */
    private DataSet dealNegativeQty(DataSet ds) {
        List<String> fieldNames = new ArrayList(Arrays.asList(ds.getRowMeta().getFieldNames()));
        fieldNames.remove("useqty");
        fieldNames.remove("iscannegative");
        fieldNames.add("case when iscannegative=true then -useqty else useqty end as useqty");
        return ds.select(fieldNames.toArray(new String[0]));
    }

    /**
     * Returns id and type of the sub elements whose type is 001 or 002.
     */
    public DataSet buildSubElementTypeDataSet() {
        QFilter qfType = new QFilter("type", "in", new String[]{"001", "002"});
        return QueryServiceHelper.queryDataSet(
                ALGOKEY_PRE + "SubElementTypeDataSet",
                "cad_subelement",
                "id,type as subElementType",
                new QFilter[]{qfType},
                null);
    }

    /**
     * Returns product groups of grouptype 2 with status C that are enabled and effective at call
     * time (effectdate ≤ now < expdate). There is one row per entry, with material, category, aux
     * property and weight.
     */
    public DynamicObjectCollection getGradeProductsByIds(Set<Long> gradeGroupIds) {
        Date nowTime = new Date();
        QFilter filter = new QFilter("id", "in", gradeGroupIds);
        filter.and("grouptype", "=", "2");
        filter.and("status", "=", "C");
        filter.and("enable", "=", true);
        filter.and("effectdate", "<=", nowTime);
        filter.and("expdate", ">", nowTime);
        return QueryServiceHelper.query("cad_productintogroup", "id,org,groupfield,srcfield,entryentity.material as matid,entryentity.groupcategory as groupcategory,entryentity.auxpty as auxpty,entryentity.weight as weight", new QFilter[]{filter});
    }

    /**
     * 根据等级品分组获取有效产品的分组字段、分类权重及来源字段
     *
     * @param gradeGroupIds
     */
    public void buildGradeProductByGroupIds(Set<Long> gradeGroupIds, Map<Long, String> matGroFieMap, Map<String, BigDecimal> matCateMap, Map<String, String> srcFieldMap) {
        // Fills three caller maps. srcFieldMap gets the two fixed group fields only when some
        // group is found, then each other group field's source field the first time it appears.
        // matGroFieMap keeps the last group field per material. matCateMap holds the weight under
        // org@material@aux id for aux-property grouping and under org@material@category id
        // otherwise; org 1, material 2, aux 5 gives "1@2@5".
        DynamicObjectCollection dynamicObjects = getGradeProductsByIds(gradeGroupIds);
        if (!dynamicObjects.isEmpty()) {
            srcFieldMap.put("bd_auxproperty", "auxpty");
            srcFieldMap.put("bd_invtype", "invtype");
            for (DynamicObject dynamicObject : dynamicObjects) {
                Long orgId = dynamicObject.getLong("org");
                Long matId = dynamicObject.getLong("matid");
                String groupField = dynamicObject.getString("groupfield");
                String srcField = dynamicObject.getString("srcfield");
                long groupCategoryId = dynamicObject.getLong("groupcategory");
                long auxId = dynamicObject.getLong("auxpty");
                BigDecimal weight = dynamicObject.getBigDecimal("weight");
                if (!srcFieldMap.containsKey(groupField) && !CadEmptyUtils.isEmpty(srcField)) {
                    srcFieldMap.put(groupField, srcField);
                }
                matGroFieMap.put(matId, groupField);
                if (groupField.equals("bd_auxproperty")) {
                    matCateMap.put(orgId + "@" + matId + "@" + auxId, weight);
                } else {
                    matCateMap.put(orgId + "@" + matId + "@" + groupCategoryId, weight);
                }
            }
        }
    }

    /**
     * Parallel mode is on only when parameter acaCalcOutParallel equals 1; the default 0 or any
     * exception while reading it turns it off, and the exception is logged.
     */
    public boolean getCalcConcurrencyMode() {
        try {
            int val = CadBgParamUtils.getCadParamForInt("acaCalcOutParallel", 0);
            if (val != 1) {
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }

    public DynamicObjectCollection getCategoryNameByIds(String entityName, Set<Long> ids) {
        return QueryServiceHelper.query(entityName, "id,name", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Returns the org's configured checktype, or "qty" when the org has no check setting.
     */
    public String getInventoryMode(ActCostCalcArgs args) {
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", args.getOrgId())};
        DynamicObject dyCheckSetting = QueryServiceHelper.queryOne("aca_checksetting", "checktype", filters);
        return dyCheckSetting != null ? dyCheckSetting.getString("checktype") : "qty";
    }

    /**
     * 库存分配-期初、期末（在产品期初分配）
     *
     * @param args
     * @param calcCostObjectSet
     * @return
     */
    public OrmInput buildInventoryAllocData(ActCostCalcArgs args, Set<Long> calcCostObjectSet) {
        // Describes the read of calculated inventory quantities per cost object, material and aux
        // property for the period, exposed as inventValue.
        QFilter filter = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "aca_terminalwipmatallco");
        filter.and("period", "=", args.getPeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        return new OrmInput(ALGOKEY_PRE, "aca_terminalwipmatallco", "costobject.costcenter costCenterId,costobject costObjectId,material matId,auxpty," +
                "calqty inventValue", filter.toArray());
    }

    /**
     * 获取等级品分组的二开来源字段集合
     *
     * @param args
     * @return
     */
    public Set<String> getSecondDevGradeField(ActCostCalcArgs args) {
        // Collects the source fields of effective grouptype 2 groups of the corporate org list
        // whose group field is neither bd_invtype nor bd_auxproperty; buildGradeProductByGroupIds
        // seeds those two itself. A field is kept only if cad_factnedoutputbill has that property,
        // so it can be appended to the finished-output select and grouping lists.
        Set<String> set = new HashSet<>(3);
        QFilter filter = new QFilter("org", "in", ActCalcHelper.getCorpOrgList(args));
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("grouptype", "=", "2");
        filter.and("groupfield", "not in", Sets.newHashSet(new String[]{"bd_invtype", "bd_auxproperty"}));
        filter.and("effectdate", "<", new Date());
        filter.and("expdate", ">=", new Date());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_productintogroup", "srcfield", new QFilter[]{filter});
        if (!dynamicObjects.isEmpty()) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cad_factnedoutputbill");
            for (DynamicObject dynamicObject : dynamicObjects) {
                String srcField = dynamicObject.getString("srcfield");
                if (!CadEmptyUtils.isEmpty(srcField) && mainEntityType.getProperty(srcField) != null) {
                    set.add(srcField);
                }
            }
        }
        return set;
    }

    /**
     * 只有副产品的「联产品」，直接使用联产品构建「成本对象完工数量」，金额由计算结果单汇总
     *
     * @param calcCostobjectFinalResultMap
     * @return
     */
    public DataSet buildOnlySideFactAllocDs(Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap) {
        // Delegates with processQuery false.
        return buildOnlySideFactAllocDs(calcCostobjectFinalResultMap, false);
    }

    /**
     * Picks the cost objects whose final-result map ActCalcFunctionHelper.isOnlySideFactned
     * accepts. Each gets one row shaped like the overhead allocation input, with zero element, sub
     * element and amount, isMfg 1 and an empty outsourcetype. Returns null when no cost object
     * qualifies.
     */
    public DataSet buildOnlySideFactAllocDs(Map<Long, Map<Long, AcaResultFinalResultVO>> calcCostobjectFinalResultMap, boolean processQuery) {
        Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(10);
        // 1、只有副产品
        for (Map.Entry<Long, Map<Long, AcaResultFinalResultVO>> entry : calcCostobjectFinalResultMap.entrySet()) {
            boolean isOnlySideFactned = ActCalcFunctionHelper.isOnlySideFactned(entry.getValue());
            if (isOnlySideFactned) {
                costobjectIds.add(entry.getKey());
            }
        }
        if (costobjectIds.isEmpty()) {
            return null;
        }
        // 2、构建数据集
        QFilter mainFilter = new QFilter("id", "in", costobjectIds);
        String selectMainFields = "costcenter as costCenterId,id as costObjectId,producttype as productType,productgroup.id as groupId," +
                "srcbillnumber as mftOrderNo,material as matId,bomversion as matVerId,auxpty as matAuxId,material.baseunit.precision as matUnitPrecision," +
                "0L as subMatId,0L as subMatVerId,0L as subMatAuxId,0 as subMatUnitPrecision,0L as elementId,0L as subElementId,0.0 as amount,1 as isMfg,'' as outsourcetype";
        if (processQuery) {
            selectMainFields += ",0L pccostcenter,0L processentryid";
        }
        return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mfgMainAllocCo", "cad_costobject", selectMainFields, mainFilter.toArray(), null);
    }

    /**
     * 获取被联立成本对象的制造费用分配对象
     *
     * @param args
     * @param calcCostObjectSet
     * @return
     */

    public DataSet buildMfgJoinByFeeAllocDataSet(ActCostCalcArgs args, Set<Long> calcCostObjectSet,Map<Long,Long> joinByMainMap) {
        // Moves overhead allocated to joined cost objects onto their main cost objects.
        // joinByMainMap, from joined id to main id, becomes an in-memory two-column DataSet. Fee
        // rows are inner-joined to it and given the main id, then the main cost object's center,
        // product and material attributes are joined on. Example: 50 allocated to joined object 11
        // with mapping 11 to 1 becomes a row of object 1 with object 1's cost center.
        QFilter filter = ActCalcHelper.getGroupOrgCostaccountQFilter(args, "cad_mfgfeeallocco");
        filter.and("period", "=", args.getPeriodId());
        filter.and("allocstatus", "=", "2");
        filter.and("entryentity.costobject", "in", calcCostObjectSet);
        String selectFields = "entryentity.costobject as costObjectId,"
                + "0L as subMatId,0L as subMatVerId,0L as subMatAuxId,0 as subMatUnitPrecision,"
                + "element as elementId,subelement as subElementId,entryentity.allocamt as amount,1 as isMfg,entryentity.outsourcetype as outsourcetype";
        DataSet dataset = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mfgJoinByAllocCo", "cad_mfgfeeallocco", selectFields, filter.toArray(), null);
        // The emptiness check comes before the joins, so callers get null when nothing was
        // allocated.
        if(dataset.isEmpty()){
            return null;
        }
        LogUtils.logInfo(args.getGetLogUniqueKey(), logger, String.format(ResManager.loadKDString("【取制造费用分配】条件:%s", "ActCostCalcDataInputFactory_11", "macc-aca-algox"), filter.toString()));
        List<Object[]> lists = Lists.newArrayList();
        joinByMainMap.forEach((x,y)-> {
            lists.add(new Object[]{x, y});
        });
        DataSet dataSetJM = Algo.create("macc.sca.ActCostCalcDataInputFactory")
                .createDataSet(lists.iterator(), new RowMeta(new Field[]{new Field("costObjectJoinId", DataType.LongType),
                        new Field("costObjectMainId", DataType.LongType)}));

        QFilter mainFilter = new QFilter("id", "in", new HashSet<>(joinByMainMap.values()));
        String selectMainFields = "costcenter as costCenterId,id as costObjectId,producttype as productType,productgroup.id as groupId," +
                "srcbillnumber as mftOrderNo,material as matId,bomversion as matVerId,auxpty as matAuxId,material.baseunit.precision as matUnitPrecision";
        DataSet mainDataset = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mfgMainAllocCo", "cad_costobject", selectMainFields, mainFilter.toArray(), null);
        DataSet joinReCosDS = dataset.join(dataSetJM,JoinType.INNER).on("costObjectId","costObjectJoinId")
                .select(new String[]{"subMatId","subMatVerId","subMatAuxId","subMatUnitPrecision","elementId","subElementId","amount","isMfg","outsourcetype"},new String[]{"costObjectMainId as costObjectId"}).finish();
        DataSet joinReMainDS = joinReCosDS.join(mainDataset,JoinType.INNER).on("costObjectId","costObjectId")
                .select(joinReCosDS.getRowMeta().getFieldNames(),new String[]{"costCenterId","productType","groupId","mftOrderNo","matId","matVerId","matAuxId","matUnitPrecision"}).finish();
        // The final select puts the columns in the same order as buildMfgFeeAllocDataSet without
        // process columns, matching that input's layout.
        DataSet resultDS = joinReMainDS.select(new String[]{"costCenterId","costObjectId","productType","groupId","mftOrderNo","matId","matVerId","matAuxId","matUnitPrecision",
                "subMatId","subMatVerId","subMatAuxId","subMatUnitPrecision","elementId","subElementId","amount","isMfg","outsourcetype"});

        return resultDS;
    }

    /**
     * Reads one explicitly given corporate org and cost account's detail entries of related
     * product type C for the period. It returns start, start adjustment, current and end
     * quantities and amounts per cost object, sub element, sub material and aux property.
     * getScaCalcResultRadio returns the same column names from sca_diffcalcresult.
     */
    public OrmInput getAcaCalcResultRadio(ActCostCalcArgs args, Set<Long> calcCostObjectSet,Long currCropOrgId,Long currCropCostaccId){
        QFilter filter = new QFilter("org", "=", currCropOrgId);
        filter.and("costaccount", "=", currCropCostaccId);
        filter.and("period","=",args.getPeriodId());
        filter.and("entryentity.type", "=", "detail");
        filter.and("entryentity.relaproducttype", "=", "C");
        filter.and("costobject", "in", calcCostObjectSet);
        String selectFields = "costobject as costObjectId,entryentity.subelement as subElementId,entryentity.submaterial as subMatId,entryentity.subauxpty as subMatAuxId," +
                "entryentity.pdstartqty startqty,entryentity.pdstartamount startamt,entryentity.startadjqty startadjqty,entryentity.startadjamt startadjamt," +
                "entryentity.pdcurrqty currqty,entryentity.pdcurramount curramount,entryentity.pdendqty endqty,entryentity.pdendamount endamount";
        filter.and(new QFilter("isotherprofitcenter", "=", "0"));
        return new OrmInput(ALGOKEY_PRE + "calcResult", "aca_calcresult", selectFields, filter.toArray());
    }

    /**
     * Counterpart over sca_diffcalcresult rows with type1 1 and related product type C. It has no
     * start adjustment, so startadjqty and startadjamt are the constant 0.0. The explicit RowMeta
     * fixes every column's type in select order.
     */
    public OrmInput getScaCalcResultRadio(ActCostCalcArgs args, Set<Long> calcCostObjectSet,Long currCropOrgId,Long currCropCostaccId){
        QFilter filter = new QFilter("org", "=", currCropOrgId);
        filter.and("costaccount", "=", currCropCostaccId);
        filter.and("period","=",args.getPeriodId());
        filter.and("costobject", "in", calcCostObjectSet);
        filter.and("entryentity1.type1", "=", "1");
        filter.and("entryentity1.relacostobject1.producttype", "=", "C");
        String selectFields = "costobject as costObjectId,entryentity1.subelement1 as subElementId,entryentity1.material1 as subMatId,entryentity1.auxpty1 as subMatAuxId," +
                "entryentity1.startqty1 startqty,entryentity1.startactcostupamt1 startamt,0.0 startadjqty,0.0 startadjamt," +
                "entryentity1.currqty1 currqty,entryentity1.curractcostupamt1 curramount,entryentity1.endqty1 endqty,entryentity1.endactcostupamt1 endamount";
        RowMeta rowMeta = new RowMeta(new Field[]{new Field("costObjectId", DataType.LongType), new Field("subElementId", DataType.LongType), new Field("subMatId", DataType.LongType),
                new Field("subMatAuxId", DataType.LongType),new Field("startqty", DataType.BigDecimalType),new Field("startamt", DataType.BigDecimalType),new Field("startadjqty", DataType.BigDecimalType),
                new Field("startadjamt", DataType.BigDecimalType),new Field("currqty", DataType.BigDecimalType),new Field("curramount", DataType.BigDecimalType),new Field("endqty", DataType.BigDecimalType),
                new Field("endamount", DataType.BigDecimalType)});
        return new OrmInput(ALGOKEY_PRE + "calcResult", "sca_diffcalcresult", selectFields, filter.toArray(),rowMeta);
    }
}
