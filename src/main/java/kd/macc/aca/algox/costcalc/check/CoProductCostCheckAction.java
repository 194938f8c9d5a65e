/*
 * Checks that every material on audited output bills in the period, whose cost object belongs to a
 * product group and has product type B, has a quota cost price valid at period end. doCheck first
 * gathers those materials from cad_factnedoutputbill, keyed by material id. It then reads
 * aca_proextraprice for the same ids and reports each material with no price as a failed detail
 * row. The only state it uses is the check context from the base class, which it reads for org,
 * account and period and writes results into.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 副产品是否维护定额成本价目 校验
 */
public class CoProductCostCheckAction extends AbstractSingleCalcCheckAction {

    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();
        // The helper supplies the org and cost-account scope for the output bill entity; the two
        // bookdate bounds below are inclusive and limit rows to the current period.
        QFilter filter = GroupCostHelper.getGroupOrgCostaccountQFilter(context.getOrgId() ,context.getCostAccountId() ,"cad_factnedoutputbill", context.isExtMarkup(), context.getGroupAccountType());
        filter.and("bookdate", ">=", context.getPeriodStartDate());
        filter.and("bookdate", "<=", context.getPeriodEndDate());
        // 过滤成本对象引用了产品组
        filter.and("entryentity.costobject.productgroup", ">", 0L);
        // 单据状态
        filter.and("billstatus","=","C");
        // 主副分割
        filter.and("entryentity.costobject.producttype", "=", "B");
        // 制造事业部
        if (context.getManuOrgId() != null && context.getManuOrgId() > 0) {
            // The manufacturing-org condition is added only for a positive id; otherwise bills
            // from every manufacturing org pass.
            filter.and("manuorg", "=", context.getManuOrgId());
        }

        // These aliases are the keys read from each Row below, so a rename here must be matched in
        // the loop.
        String selectFields =    "entryentity.costobject.srcbillnumber as mftOrderNo,costcenter as costCenterId,"
                                + "entryentity.costobject as costObjectId,"
                                + "entryentity.costobject.producttype as productType,"
                                + "entryentity.costobject.productgroup.id as groupId,"
                                + "material as matId,"
                                + "version as matVerId,"
                                + "auxpty as matAuxId,"
                                + "material.number as matNumber,"
                                + "material.name as matName";
        DataSet factned = QueryServiceHelper.queryDataSet(
                getAlgoKey("doCheck"),
                "cad_factnedoutputbill",
                selectFields,
                filter.toArray(),
                null);
        // Keyed by material id, so when a material appears on several bills the last row read wins
        // and only that row's order and cost center is reported; with rows for material 100 on
        // orders A then B, only B appears.
        Map<Long,Map<String,Object>>  checkMap = Maps.newHashMap();

        Iterator<Row> it = factned.iterator();
        while (it.hasNext()){
            Row row = it.next();
            //costCenterId、mftOrderNo、matStr
            Map<String,Object>  tmp = Maps.newHashMap();
            tmp.put("costCenterId",row.getString("costCenterId"));
            tmp.put("mftOrderNo",row.get("mftOrderNo"));
            // Builds the label as number/name, e.g. "M01/Bolt".
            tmp.put("matStr",row.getString("matNumber") + "/" + row.getString("matName"));
            checkMap.put(row.getLong("matId"),tmp);
        }

        // With no candidate materials the price query is skipped and the check result is left
        // untouched.
        if( checkMap.size() == 0 ) { return; }
        filter = GroupCostHelper.getGroupCropOrgCostaccountQFilter(context.getOrgId(), context.getCostAccountId(), "aca_proextraprice", context.isExtMarkup(), context.getGroupAccountType(), context.getGroupSubCostaccountMap(), true);
        //价格具备有效性
        filter.and("startdate", "<=", context.getPeriodEndDate());
        // A price counts only if its date range covers the period end date, e.g. start 1st and end
        // 31st of the period's month pass for that month.
        filter.and("enddate", ">=", context.getPeriodEndDate());
        // 副产品
        filter.and("material.id", "in", checkMap.keySet());
        DataSet  proextraPriceDataSet = QueryServiceHelper.queryDataSet(
                                                    getAlgoKey("doCheck"),
                                                    "aca_proextraprice",
                                                    "material.id as matId,"
                                                        + "matversion as matVerId,"
                                                        + "auxpty.id as matAuxId",
                                                    filter.toArray(),
                                                null);

        // 已维护定额成本的物料
        Set<Long> materialIds = new HashSet<>(16);
        // Only the material id is collected, so a price for any version or auxiliary property of
        // the material satisfies the check.
        it = proextraPriceDataSet.iterator();
        while(it.hasNext()){
            Row row = it.next();
            materialIds.add(row.getLong("matId"));
        }

        // The first message names the order and material; the second is used when the row carries
        // no order number.
        String detailDesc1 = ResManager.loadKDString("工单“%1$s”的物料“%2$s”为副产品，未维护定额成本，请在“物料定额成本价目表”中维护。",
                "CoProductCostCheckAction_3", "macc-aca-algox", new Object[0]);
        String detailDesc2 = ResManager.loadKDString("物料“%s”为副产品，未维护定额成本，请在“物料定额成本价目表”中维护。",
                "CoProductCostCheckAction_1", "macc-aca-algox", new Object[0]);
        String checkDesc = ResManager.loadKDString("存在物料未维护定额成本。", "CoProductCostCheckAction_2", "macc-aca-algox", new Object[0]);
        for(Map.Entry<Long,Map<String,Object>> entrySet: checkMap.entrySet()){

            if(materialIds.contains(entrySet.getKey())) {
                continue;
            }
            Map<String,Object> tmpMap = entrySet.getValue();
            String costCenterId = (String)tmpMap.get("costCenterId");
            CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
            // The cost center comes back as a string and is parsed here, so a row without a
            // numeric cost center makes Long.parseLong throw.
            info.setCostCenter(Long.parseLong(costCenterId));
            Object mftOrderNo = tmpMap.get("mftOrderNo");
            // A null order number becomes an empty string, so both null and empty values pick the
            // message without an order.
            String billNo = mftOrderNo == null ? "" : String.valueOf(mftOrderNo);
            if(CadEmptyUtils.isEmpty(billNo)) {
                info.setCheckDetailResult(String.format(detailDesc2,tmpMap.get("matStr")));
            } else {
                info.setCheckDetailResult(String.format(detailDesc1, tmpMap.get("mftOrderNo"), tmpMap.get("matStr")));
            }
            getSingleCheckContext().getCheckDetailResult().add(info);
        }
        // The check is failed only when at least one detail row exists in the result list.
        if(CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())){
            return;
        }
        getSingleCheckContext().setPass(false);
        getSingleCheckContext().setCheckResult(checkDesc);
    }
}
