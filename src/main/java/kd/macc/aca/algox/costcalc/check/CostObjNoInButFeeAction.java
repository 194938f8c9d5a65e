/*
 * Reports cost objects that received material or overhead allocations in the period but had no
 * quantity base to carry them. doCheck first fills costObjMap with cost objects that do have a
 * base: product-type C, non-outsourced objects on audited planned output bills in the period,
 * start-type WIP adjustments with positive wipqty+adjustqty, and last period's final calc results
 * with positive pdendqty+endadjqty. It then fills costObjDescMap from completed material
 * allocations and from overhead allocations with a positive amount, where overhead rows are keyed
 * by their main product object when one is set. Keys found in costObjMap are dropped, and each
 * remaining object becomes a detail row with its cost center. Both maps store
 * "billno/name@costcenter" strings, and the final split depends on that format.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.PeriodHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 *  成本核算对象无期初在产品数量及本期计划生产数量，但有费用发生 校验
 */
public class CostObjNoInButFeeAction extends AbstractSingleCalcCheckAction {
    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();
        Long manuOrgId = context.getManuOrgId();
        // 计划产量 过滤 authOrg、costAccount、bizdate、billstatus
        QFilter qfAccountOrg = GroupCostHelper.getGroupOrgCostaccountQFilter(context.getOrgId(), context.getCostAccountId(), "cad_plannedoutputbill", context.isExtMarkup(), context.getGroupAccountType());
        // The bizdate bounds are inclusive and cover exactly the current period.
        QFilter qfStartDate = new QFilter("bizdate", ">=", context.getPeriodStartDate());
        QFilter qfEndDate = new QFilter("bizdate", "<=", context.getPeriodEndDate());
        QFilter qfBillStatus = new QFilter("billstatus", "=", "C");
        // 制造事业部
        QFilter qfManuOrg = null;
        // With no manufacturing org, qfManuOrg stays null, and the same variable is passed to the
        // planned output and material allocation queries.
        if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(manuOrgId)) {
            qfManuOrg = new QFilter("manuorg", "=", manuOrgId);
        }
        // 主联产品是联产品
        QFilter mainProductType = new QFilter("costobject.producttype", "=", '\u0043');
        // 非委外
        QFilter notOutSourcing = new QFilter("costobject.isoutsource", "=",false);
        // The same field list is reused for the WIP adjustment and calc result queries, so each of
        // those entities must expose these costobject paths.
        String selectFields = "costobject.costcenter costcenter,costobject.id AS costobject,costobject.billno AS costobjectbillno,costobject.name AS costobjectname";
        DataSet plan = QueryServiceHelper.queryDataSet(
                getAlgoKey( "doCheck"),
                "cad_plannedoutputbill",selectFields,
                new QFilter[] {qfAccountOrg,qfStartDate,qfEndDate,qfBillStatus,mainProductType,qfManuOrg,notOutSourcing},
                null
                );
        // Values have the form billno/name@costcenter, e.g. "CO001/Gear@12345". Only the keys
        // matter when the maps are compared later.
        Map<Long, String> costObjMap = Maps.newHashMapWithExpectedSize(16);
        for (Row row : plan) {
            costObjMap.put(row.getLong("costobject"), row.getString("costobjectbillno") + "/" +
                    getStringVal(row.getString("costobjectname")) + "@"
                    + row.getString("costcenter"));
        }
        //在成品数量  adjusttype='START'
        QFilter adjustFilter = new QFilter("adjusttype", "=", "START");
        // Unlike the planned output query, these conditions match org and cost account exactly and
        // do not filter by manufacturing org.
        adjustFilter.and("org", "=", context.getOrgId());
        adjustFilter.and("costaccount", "=", context.getCostAccountId());
        adjustFilter.and("period", "=", context.getPeriodId());

        // Rows with zero adjustment are excluded in the query. The in-memory filter below then
        // keeps only a positive sum, so wipqty 5 with adjustqty -5 gives 0 and is dropped.
        adjustFilter.and("adjustqty","!=",0);
        adjustFilter.and(qfBillStatus);
        adjustFilter.and(notOutSourcing);
        DataSet adjustDs = QueryServiceHelper.queryDataSet(
                getAlgoKey("doCheck"), "aca_wipadjustbill", selectFields + ",wipqty+adjustqty adjustqty"
                , adjustFilter.toArray(), null);
        adjustDs = adjustDs.filter("adjustqty>0");
        for (Row row : adjustDs) {
            costObjMap.put(row.getLong("costobject"), row.getString("costobjectbillno") + "/" +
                    getStringVal(row.getString("costobjectname")) + "@"
                    + row.getString("costcenter"));
        }
        // Reads the previous period's results, since that period's ending quantity is this
        // period's opening quantity.
        QFilter filter6 = new QFilter("period", "=", PeriodHelper.getPrePeriodId(context.getPeriodId()));
        filter6.and("org", "=", context.getOrgId());
        filter6.and("costaccount", "=", context.getCostAccountId());
        // 制造事业部
        if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(manuOrgId)) {
            filter6.and("costobject.manuorg", "=", manuOrgId);
        }
        filter6.and("costobject.isoutsource", "=", false);
        // Only finalResult entry rows are read, and rows flagged as another profit center are
        // excluded.
        filter6.and("entryentity.type", "=", "finalResult");
        filter6.and(new QFilter("isotherprofitcenter", "=","0"));
        // 增加产品计算结果上期存在期末调整数量的情况，期末调整数量＞0
        DataSet calcResultDataSet = QueryServiceHelper.queryDataSet(
                getAlgoKey( "doCheck"),
                "aca_calcresult", selectFields+",entryentity.pdendqty+entryentity.endadjqty endadjqty", filter6.toArray(), null);
        // Keeps objects with a positive combined ending quantity, e.g. pdendqty 10 plus endadjqty
        // -3 gives 7 and is kept.
        calcResultDataSet = calcResultDataSet.filter("endadjqty>0");
        for (Row calcRow: calcResultDataSet) {
            costObjMap.put(calcRow.getLong("costobject"), calcRow.getString("costobjectbillno") + "/" +
                    getStringVal(calcRow.getString("costobjectname"))  + "@"
                    + calcRow.getString("costcenter"));
        }
        // 获取物料分配数据
        Map<Long, String> costObjDescMap = Maps.newHashMapWithExpectedSize(16);
        QFilter qfOrg = new QFilter("org", "=", context.getOrgId());
        // Only allocations with status "2" are read, and overhead allocations below use the same
        // value.
        QFilter qfAllocStatus = new QFilter("allocstatus", "=", "2");
        QFilter qfNoOutSourcing = new QFilter("entryentity.costobejctentry.isoutsource", "=", false);
        QFilter qfCostAccount = new QFilter("costaccount","=",context.getCostAccountId());
        QFilter qfPeriod = new QFilter("period","=", context.getPeriodId());
        DataSet  matAlloc = QueryServiceHelper.queryDataSet(
                getAlgoKey( "doCheck"),
                "sca_matalloc",
                "entryentity.costobejctentry.id as costobject,entryentity.costobejctentry.billno AS costobjectbillno," +
                        "entryentity.costobejctentry.name AS costobjectname,entryentity.costobejctentry.costcenter costcenter",
                        new QFilter[] {qfNoOutSourcing,qfOrg, qfCostAccount,qfPeriod, qfAllocStatus,qfManuOrg}
                ,null);
        // distinct collapses repeated rows for the same cost object that come from several
        // allocation lines.
        matAlloc = matAlloc.distinct();
        for (Row row : matAlloc) {
            costObjDescMap.put(row.getLong("costobject"), row.getString("costobjectbillno")
                    .concat("/")
                    .concat(getStringVal( row.getString("costobjectname"))
                    .concat("@")
                    .concat(row.getString("costcenter"))));
        }
        // 获取制造费用分配数据
        QFilter qfMfgAllocStatus = new QFilter("allocstatus", "=", "2");
        // Overhead allocations store the cost object under a different entry path, so the
        // outsourcing and manufacturing-org filters are rebuilt for that path.
        qfNoOutSourcing = new QFilter("entryentity.costobject.isoutsource", "=", false);
        QFilter qfAllocAmt = new QFilter("entryentity.allocamt", ">", 0);
        if(!AcaAlgoxEmptyOrZeroUtils.isEmpty(manuOrgId)){
            qfManuOrg = new QFilter("entryentity.costobject.manuorg", "=", manuOrgId);
        }
        DataSet mfgAlloc = QueryServiceHelper.queryDataSet(getAlgoKey( "doCheck"),
                "cad_mfgfeeallocco","entryentity.costobject.id AS costobject,entryentity.costobject.mainproobj AS mainproobj" +
                        ",entryentity.costobject.billno AS costobjectbillno,entryentity.costobject.name AS costobjectname," +
                        "entryentity.costobject.costcenter AS costcenter",
                new QFilter[] { qfNoOutSourcing,qfOrg, qfCostAccount,qfPeriod, qfMfgAllocStatus,qfAllocAmt,qfManuOrg}, null);
        mfgAlloc = mfgAlloc.distinct();
        for (Row row : mfgAlloc) {
            Long costObject = row.getLong("costobject");
            Long mainProObj = row.getLong("mainproobj");
            // The row is keyed by the main product object when one is set, but it keeps its own
            // bill number and name. For example, object 501 with mainproobj 500 is stored under
            // 500 with 501's label, and a later row for the same key overwrites it.
            if (mainProObj != null && mainProObj > 0L) {
                costObject = mainProObj;
            }
            costObjDescMap.put(costObject, row.getString("costobjectbillno")
                    .concat("/")
                    .concat(getStringVal(row.getString("costobjectname"))
                            .concat("@")
                            .concat(row.getString("costcenter"))));
        }
        if (!costObjDescMap.isEmpty()) {
            // entriesOnlyOnLeft keeps only keys absent from costObjMap. A key present in both maps
            // with different labels is therefore not reported.
            MapDifference<Long, String> difference = Maps.difference(costObjDescMap,costObjMap);
            costObjDescMap = difference.entriesOnlyOnLeft();
        }

        // With nothing left to report, the method returns before any message is loaded and leaves
        // the result unchanged.
        if (costObjDescMap.isEmpty()) {
            return;
        }
        String detailDesc = ResManager.loadKDString("成本核算对象“%s”无期初在产品数量及本期计划生产数量，但有费用发生。",
                "CostObjNoInButFeeAction_0", "macc-aca-algox", new Object[0]);
        for (Map.Entry<Long, String> costObjDesc : costObjDescMap.entrySet()) {
            // The split expects exactly one "@". If a bill number or name contains "@", the entry
            // gives more than two parts and is skipped without a detail row.
            String[] values = costObjDesc.getValue().split("@");
            if ( values.length != 2) {
                continue;
            }
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            // The part after "@" is the cost center id and must parse as a long.
            info.setCostCenter(Long.parseLong(values[1]));
            info.setCheckDetailResult(String.format(detailDesc, values[0]));
            getSingleCheckContext().getCheckDetailResult().add(info);
        }
        // 检查结果描述
        String checkDesc = String.format(
                ResManager.loadKDString("%s个成本核算对象无期初在产品数量及本期计划生产数量，但有费用发生。", "CostObjNoInButFeeAction_2",
                        "macc-aca-algox", new Object[0]),
                getSingleCheckContext().getCheckDetailResult().size());
        // The summary count is the size of the whole detail list, and the check is failed only
        // when that list is non-empty.
        if (!CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            getSingleCheckContext().setPass(false);
            // 校验未通过
            getSingleCheckContext().setCheckResult(checkDesc);
        }
    }

    /**
     * Turns a null name into an empty string, so labels never read "null" and String.concat, which
     * throws on null, gets a valid argument.
     */
    private String getStringVal(String val) {
        if (val == null) {
            return "";
        }
        return val;
    }
}
