/*
 * Fails the cost-calculation check when bills that feed period-end costing already have vouchers.
 * It first collects the source-bill ids of the completed-output bills booked in the period,
 * optionally narrowed to one manufacturing org. It then finds approved, vouchered cost records for
 * those ids in the same cost account and period, and adds one detail line per record bill number.
 * Next it adds one detail line for each vouchered completed-cost transfer bill of the period. Both
 * parts write into the single-check context's shared detail list, and a non-empty list makes the
 * check fail with a count summary.
 */
package kd.macc.aca.algox.costcalc.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 完工入库单生成凭证检查
 */
public class FinishHasVoucherCheckAction extends AbstractSingleCalcCheckAction {

    /**
     * Used only for the message logged when no output bill links a source bill.
     */
    private final Log logger = LogFactory.getLog(FinishHasVoucherCheckAction.class);

    @Override
    protected void doCheck() {
        CalcCheckContext context = getContext();
        Long manuOrgId = context.getManuOrgId();
        // Limits output bills to the org and cost-account scope that GroupCostHelper builds for
        // cad_factnedoutputbill, using the context's ext-markup flag and group account type.
        QFilter qfOrg = GroupCostHelper.getGroupOrgCostaccountQFilter(context.getOrgId(), context.getCostAccountId(),
            "cad_factnedoutputbill", context.isExtMarkup(), context.getGroupAccountType());
        // Both bounds are inclusive, so bills booked on the first or last day of the period are
        // included.
        QFilter qfStartDate = new QFilter("bookdate", ">=", context.getPeriodStartDate());
        QFilter qfEndDate = new QFilter("bookdate", "<=", context.getPeriodEndDate());
        // Rows without a positive source-bill id are dropped before reading, so allIds only
        // collects linked bills.
        QFilter qfSourceBill = new QFilter("sourcebill", ">", 0L);

        // Stays null unless the context names a manufacturing org that AcaAlgoxEmptyOrZeroUtils
        // does not treat as empty; otherwise it is passed as null in the filter array.
        QFilter qfManuOrg = null;
        if (!AcaAlgoxEmptyOrZeroUtils.isEmpty(manuOrgId)) {
            qfManuOrg = new QFilter("manuorg", "=", manuOrgId);
        }

        String selectFields = "sourcebill";
        DataSet factned = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "cad_factnedoutputbill", selectFields,
            new QFilter[] {qfOrg, qfStartDate, qfEndDate, qfSourceBill, qfManuOrg}, null);
        // A set, so several output bills pointing at the same source bill yield one id.
        Set<Long> allIds = Sets.newHashSetWithExpectedSize(32);
        for (Row row : factned) {
            allIds.add(row.getLong("sourcebill"));
        }
        // Returning here leaves the check in its default state and also skips the completed-cost
        // transfer query below.
        if (allIds.isEmpty()) {
            logger.info("未找到完工入库数量归集单，检查通过");
            return;
        }
        // 通过单据ID，检索是否存在对应的核算结果，且该结果已生成凭证
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(2);
        qFilterList.add(new QFilter("bizbillid", "in", allIds));
        qFilterList.add(new QFilter("billstatus", "=", "C"));
        qFilterList.add(new QFilter("isvoucher", "=", "1"));

        qFilterList.add(new QFilter("costaccount", "=", context.getCostAccountId()));
        qFilterList.add(new QFilter("period", "=", context.getPeriodId()));
        qFilterList.add(new QFilter("datatype", "!=", 'A'));
        DataSet costRecordDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "cal_costrecord_subentity",
            "bizbillid,billno", qFilterList.toArray(new QFilter[0]), null);

        // Keyed by bill number, so several cost records sharing one billno produce a single detail
        // line.
        Set<String> voucherSourceBills = Sets.newHashSetWithExpectedSize(128);
        if (!costRecordDataSet.isEmpty()) {
            for (Row row : costRecordDataSet) {
                voucherSourceBills.add(row.getString("billno"));
            }
        }

        String detailDesc =
            ResManager.loadKDString("单据“%s”已生成凭证，计算的产品入库成本与单据上金额不一致时，会生成成本调整单，建议产品入库单在完成成本计算之后再生成凭证。",
                "FinishHasVoucherCheckAction_0", "macc-aca-algox");
        if (!voucherSourceBills.isEmpty()) {
            for (String billNo : voucherSourceBills) {
                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(String.format(detailDesc, billNo));
                getSingleCheckContext().getCheckDetailResult().add(info);
            }
        }

        // 当期完工成本结转单如果已生成凭证，也影响期末成本计算
        QFilter finishCostFilter = new QFilter("costaccount", "=", context.getCostAccountId());
        finishCostFilter.and(new QFilter("period", "=", context.getPeriodId()));
        // Only transfer bills that have a voucher and are not themselves sourced from a voucher
        // are reported.
        finishCostFilter.and(new QFilter("sourcevoucher", "=", false));
        finishCostFilter.and(new QFilter("creatvoucher", "=", true));
        DataSet finishCostDataSet = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "aca_finishcosttranfer",
            "billno", new QFilter[] {finishCostFilter}, null);

        String detailDesc1 = ResManager.loadKDString("单据“%s”已生成凭证，会影响期末成本计算结果，建议删除该完工成本结转凭证。",
            "FinishHasVoucherCheckAction_1", "macc-aca-algox");
        if (!finishCostDataSet.isEmpty()) {
            while (finishCostDataSet.hasNext()) {
                Row row = finishCostDataSet.next();
                String billno = row.getString("billno");

                CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
                info.setCheckDetailResult(String.format(detailDesc1, billno));
                getSingleCheckContext().getCheckDetailResult().add(info);
            }
        }

        // The detail list holds entries from both queries, so an empty list means neither found a
        // vouchered bill.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        // The count covers both kinds, e.g. two cost-record bills plus one transfer bill give the
        // message with 3.
        String checkDesc = String.format(
            ResManager.loadKDString("%s张单据已生成凭证，请检查完工成本结转单和核算成本记录。", "FinishHasVoucherCheckAction_3",
                "macc-aca-algox"),
            getSingleCheckContext().getCheckDetailResult().size());
        getSingleCheckContext().setCheckResult(checkDesc);
        getSingleCheckContext().setPass(false);
    }
}
