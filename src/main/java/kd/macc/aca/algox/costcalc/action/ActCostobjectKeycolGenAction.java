/*
 * Fills calculation key columns for cost objects that do not yet have them for the period. It
 * reads the key columns enabled for the cost account and stops if there are none. It then picks
 * the flag field that matches the group accounting type and finds, on status-C output bills in the
 * period, cost objects whose flag is 0, keeping one source bill entry each. Those entries are
 * joined to cost records to get each cost object's calc dimension and no-update fields, and the
 * resulting map goes to CalcKeycolHelper.costobjectGenKeyCol.
 */
package kd.macc.aca.algox.costcalc.action;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcHelper;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgs;
import kd.macc.cad.common.enums.GroupCostaccountTypeEnum;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * description:　成本对象关键字段生成
 */
public class ActCostobjectKeycolGenAction extends AbstractActCalcAction {

    @Override
    protected void doExecute() {
        ActCostCalcArgs args = getContext().getInputArgs();
        Set<String> calcKeys = CalcKeycolHelper.getCostaccountKeyCols(args.getOrgId(), args.getCostAccountId(), "aca");
        if (CadEmptyUtils.isEmpty(calcKeys)) {
            // 未启用计算关键字段参数
            return;
        }
        Set<Long> keycolfieldUpdateSet = new HashSet<>(10);
        // 按集团核算类型确定是否已填充计算关键字段的标识字段
        String calckeycol = "calckeycol";
        // For example, the crop group type selects cropcalckeycol, the group type selects
        // grpcalckeycol, and any other value, including null, keeps calckeycol.
        if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_CROPGROUP.getValue().equals(args.getGroupAccountType())) {
            calckeycol = "cropcalckeycol";
        } else if (GroupCostaccountTypeEnum.COSTACCOUNT_TYPE_GROUP.getValue().equals(args.getGroupAccountType())) {
            calckeycol = "grpcalckeycol";
        }

        // 获取未填充计算关键字段的成本对象及其来源分录
        QFilter filter = ActCalcHelper.getGroupOrgCostaccountQFilter(args,"cad_factnedoutputbill");
        filter.and("bookdate", ">=", args.getStartDate());
        filter.and("bookdate", "<=", args.getEndDate());
        // 单据状态为C
        filter.and("billstatus", "=", "C");
        // 成本对象分录-是否填充计算关键字段 = 否（未填充）
        filter.and("entryentity.costobject." + calckeycol, "=", 0);
        String selectFields = "sourcebillentry,entryentity.costobject costobject";
        DataSet factned = QueryServiceHelper.queryDataSet("factnedoutputbill", "cad_factnedoutputbill", selectFields, filter.toArray(), null);
        Map<Long, Long> cbMap = new HashMap<>(10);
        for (Row row : factned) {
            Long costobjectId = row.getLong("costobject");
            Long sourcebillentry = row.getLong("sourcebillentry");
            // putIfAbsent keeps the first source entry read for each cost object, so the query's
            // row order decides which entry is used.
            cbMap.putIfAbsent(costobjectId, sourcebillentry);
        }
        DataSet costObjectFactEntryDs = createCbDs(cbMap);
        Map<Long, Tuple2<String, String>> costobjectKeyColMap = new HashMap<>(10);
        // 获取成本对象成本记录信息
        DataSet costRecords = getCostRecordDs(args, cbMap.values());
        // This is an inner join on the source entry id, so cost objects without a matching cost
        // record get no key column data.
        costObjectFactEntryDs = costObjectFactEntryDs.join(costRecords).on("bizbillentryid", "bizbillentryid").select(costObjectFactEntryDs.getRowMeta().getFieldNames(), new String[]{"caldimension", "noupdatecalfields"}).finish();
        for (Row row : costObjectFactEntryDs) {
            // put overwrites earlier values, so when several cost records match one entry, the
            // last row read wins.
            costobjectKeyColMap.put(row.getLong("id"), new Tuple2(row.getString("caldimension"), row.getString("noupdatecalfields")));
        }
        CalcKeycolHelper.costobjectGenKeyCol(args.getOrgId(), args.getCostAccountId(), "aca", costobjectKeyColMap, keycolfieldUpdateSet, false, args.isExtMarkup(), args.getGroupAccountType());
    }

    private DataSet createCbDs(Map<Long,Long> cbMap){
        RowMeta meta = new RowMeta(new Field[]{new Field("id",
                DataType.LongType), new Field("bizbillentryid",DataType.LongType)});
        DataSetBuilder builder = Algo.create("DiffCalcBaseAction").createDataSetBuilder(meta);
        for (Map.Entry<Long, Long> entry : cbMap.entrySet()) {
            // Cost objects whose source entry is null are dropped here and never reach the join.
            if (entry.getValue() != null) {
                builder.append(new Object[]{entry.getKey(), entry.getValue()});
            }
        }
        return builder.build();
    }

    /**
     * 获取成本对象成本计算维度信息
     */
    private DataSet getCostRecordDs(ActCostCalcArgs args,Collection<Long> srcEntryIds){
        // Selects status-C cost records of the cost account, dated within the period and matching
        // the given source entries, and excludes datatype 'A'.
        String fields = "entry.bizbillentryid bizbillentryid,entry.caldimension.caldimension caldimension,entry.noupdatecalfields noupdatecalfields";
        QFilter filter = new QFilter("costaccount","=",args.getCostAccountId());
        filter.and("entry.bizbillentryid","in",srcEntryIds.toArray());
        filter.and("billstatus","=","C");
        filter.and("datatype","!=",'A');
        filter.and("bookdate",">=",args.getStartDate());
        filter.and("bookdate","<=",args.getEndDate());
        return QueryServiceHelper.queryDataSet("costrecord","cal_costrecord_subentity", fields, filter.toArray(),null);
    }

}
