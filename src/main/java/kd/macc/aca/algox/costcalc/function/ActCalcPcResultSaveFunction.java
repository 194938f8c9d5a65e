/*
 * Saves the logical-calculation results of one main cost object per group. Grouped rows become
 * detail entries with per-process sub-entries, and process structure data becomes finalResult
 * summary entries; all of them are inserted by batch SQL. reduce buffers the group, looks up the
 * result header id, gives each groupFields combination one new entry id, and sorts by that id.
 * saveResult then writes one entry per id and one sub-entry per row, summing nine amounts per cost
 * object, cost center and process. genSumRow turns those totals and the structure quantities into
 * summary rows, and reduce finally emits one row holding the main cost object id.
 */
package kd.macc.aca.algox.costcalc.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.id.ID;
import kd.macc.aca.algox.costcalc.common.ActCostCalcArgsVo;
import kd.macc.aca.algox.costcalc.common.ProcessCalcHelper;
import kd.macc.cad.common.dto.ProcessStructInfo;
import kd.macc.cad.common.utils.BigDecimalUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 生产执行_逻辑计算的结果汇总保存
 *
 */
public class ActCalcPcResultSaveFunction extends GroupReduceFunction {

    /**
     * Rows equal in all of these columns share one result entry; a difference in any of them,
     * including unit precision or calc key, starts a new entry.
     */
    private static final String[] groupFields = {
            "costCenterId",
            "mainCostObjectId",
            "costObjectId",
            "productType",
            "groupId",
            "mftOrderNo",
            "matId",
            "matVerId",
            "matAuxId",
            "matUnitPrecision",
            "subMatId",
            "subMatVerId",
            "subMatAuxId",
            "subMatUnitPrecision",
            "elementId",
            "subElementId",
            "isMfg",
            "outsourcetype",
            "calckeycol"
    };

    /**
     * Twelve placeholders; every paramList array built in saveResult and genSumRow holds twelve
     * values in this column order.
     */
    private static String ENTRY_SQL = "insert into t_aca_calcresultproentry(" +
            "fid," +
            "fentryid," +
            "fpctype," +
            "fprorelacostobjectid," +
            "fpcfeetype," +
            "fpcoutsourcetype," +

            "fpcelementid," +
            "fpcsubelementid," +
            "fpcsubmaterialid," +
            "fpcsubauxptyid," +
            "fpcsubmatversionid," +

            "fpccalckeycolid" +
            ") values(" +
            "?,?,?,?,?,?,?,?,?,?,?,?)";


    /**
     * Twenty-four placeholders: entry id, detail id, seq, cost center, process entry, nine
     * quantity/amount pairs from start to end adjustment, then the sub-item JSON. addTotalAmt
     * relies on the amounts sitting at positions 6, 8, …, 22 of each array.
     */
    private static String SUB_ENTRY_SQL = "insert into t_aca_calcresultprosub(" +
            "fentryid," +
            "fdetailid," +
            "fseq," +
            "fpcscostcenterid," +
            "fpcsprocessentryid," +

            "fpcsstartqty," +
            "fpcsstartamt," +
            "fpcsstartadjqty," +
            "fpcsstartadjamt," +
            "fpcscurrqty," +
            "fpcscurramt," +
            "fpcssumqty," +
            "fpcssumamt," +
            "fpcscarryqty," +
            "fpcscarryamt," +
            "fpcscomqty," +
            "fpcscomamt," +
            "fpcsfactqty," +
            "fpcsfactamt," +
            "fpcsendqty," +
            "fpcsendamt," +
            "fpcsendadjqty," +
            "fpcsendadjamt," +
            "fpcssubitemjson_tag" +
            ") values(" +
            "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    private Map<Long, List<ProcessStructInfo>> cbProcessinfo = null;
    /**
     * Result header id per main cost object. A group whose id is missing or empty writes nothing
     * and emits nothing.
     */
    private Map<Long, Long> cbCalcresultIdMap = null;
    private ActCostCalcArgsVo args = null;


    private RowMeta rowMeta = new RowMeta(new Field[]{
            new Field("mainCostObjectId", DataType.LongType)});

    public ActCalcPcResultSaveFunction(ActCostCalcArgsVo args, Map<Long, List<ProcessStructInfo>> cbProcessinfo, Map<Long, Long> cbCalcresultIdMap) {
        this.args = args;
        this.cbProcessinfo = cbProcessinfo;
        this.cbCalcresultIdMap = cbCalcresultIdMap;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {


        List<Object[]> dataList = new ArrayList<>(10);
        // Read from the first row only and used as the key into both lookup maps.
        Long mainCostobjectId = null;

        for (RowX row : iterable) {
            if (mainCostobjectId == null) {
                mainCostobjectId = row.getLong(sourceRowMeta.getFieldIndex("mainCostObjectId"));
            }
            // Values are gathered so they can be rebuilt below as an in-memory DataSet with the
            // same input meta.
            dataList.add(row.values());
        }


        Long calcresultId = this.cbCalcresultIdMap.get(mainCostobjectId);
        if (CadEmptyUtils.isEmpty(calcresultId)) {
            return;
        }

        DataSet resultDs = Algo.create("ProcessCalcInCalcFunction-cb").createDataSet(dataList.iterator(), sourceRowMeta);
        // 生成成本对象结果分录ID
        resultDs = resultDs.addField("0L", "resultentryid");

        // This local meta includes resultentryid and shadows the rowMeta field. The inner reducer
        // uses it so that its arrays match the data set's columns.
        RowMeta rowMeta = resultDs.getRowMeta();
        resultDs = resultDs.groupBy(groupFields)
                .reduceGroup(new ReduceGroupFunction() {
                    @Override
                    public Iterator<Object[]> reduce(Iterator<Row> iterator) {

                        // One id is generated per group before the loop, so every row of the same
                        // groupFields combination gets the same resultentryid.
                        Long resultId = ID.genLongId();
                        List<Object[]> resultList = new ArrayList<>();
                        while (iterator.hasNext()) {
                            Row row = iterator.next();
                            Object[] obj = new Object[rowMeta.getFieldCount()];
                            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                                obj[i] = row.get(i);
                            }
                            obj[rowMeta.getFieldIndex("resultentryid")] = resultId;
                            resultList.add(obj);
                        }

                        return resultList.iterator();
                    }

                    @Override
                    public RowMeta getResultRowMeta() {
                        return rowMeta;
                    }
                });

        // Sorting keeps the rows of one entry together, which saveResult's change detection needs.
        // Without it, an id seen twice with other ids in between would add two entry inserts with
        // the same fentryid.
        resultDs = resultDs.orderBy(new String[]{"resultentryid"});
        saveResult(resultDs, calcresultId, mainCostobjectId);

        // Emitted after saveResult returns, including when saveResult returned early without
        // inserting anything.
        collector.collect(new RowX(new Object[]{mainCostobjectId}));
    }

    private void saveResult(DataSet resultDs, Long calcresultId, Long mainCostobjectId) {

        Long resultEntryId = 0L;
        List<Object[]> paramList = new ArrayList<>(10);
        List<Object[]> subParamList = new ArrayList<>(10);
        Map<String, BigDecimal[]> cbTotalAmtMap = new HashMap<>(10);
        // seq runs across all sub-entries of this call and is not reset when the entry changes:
        // two entries with three rows each get seq 0 to 5.
        int seq = 0;
        for (Row row : resultDs) {

            Long curResultEntryId = row.getLong("resultentryid");
            Long costObjectId = row.getLong("costObjectId");
            // An entry row is added the first time each resultentryid appears; later rows with the
            // same id add only sub-entries.
            if (resultEntryId == 0L || !resultEntryId.equals(curResultEntryId)) {

                // 新的，插入结果数据
                int isMfg = row.getInteger("isMfg");
                Long subMatId = row.getLong("subMatId");

                // A row with no sub-material and isMfg 0 is written as mfgFee. A row with a
                // sub-material and isMfg 0 stays materialFee.
                if (CadEmptyUtils.isEmpty(subMatId) && isMfg == 0) {
                    isMfg = 1;
                }

                paramList.add(new Object[]{
                        calcresultId,
                        curResultEntryId,
                        "detail",
                        row.get("costObjectId"),
                        isMfg == 1 ? "mfgFee" : "materialFee",
                        row.get("outsourcetype"),
                        row.get("elementId"),
                        row.get("subElementId"),
                        row.get("subMatId"),
                        row.get("subMatAuxId"),
                        row.get("subMatVerId"),
                        row.get("calckeycol")
                });

                resultEntryId = curResultEntryId;
            }


            Long processentryid = row.getLong("processentryid");

            Long pccostcenter = row.getLong("pccostcenter");

            // The optional subjson column is checked by name; when it is absent the sub-entry
            // stores an empty string.
            int subjsonIndex = this.sourceRowMeta.getFieldIndex("subjson", false);
            subParamList.add(new Object[]{
                    curResultEntryId,
                    ID.genLongId(),
                    seq++,
                    row.get("pccostcenter"),
                    row.get("processentryid"),

                    getBigDecimalOrZero(row.getBigDecimal("pdStartQty")),
                    getBigDecimalOrZero(row.getBigDecimal("pdStartAmt")),
                    getBigDecimalOrZero(row.getBigDecimal("startadjqty")),
                    getBigDecimalOrZero(row.getBigDecimal("startadjamt")),
                    getBigDecimalOrZero(row.getBigDecimal("qty")),
                    getBigDecimalOrZero(row.getBigDecimal("amount")),
                    getBigDecimalOrZero(row.getBigDecimal("pdSumQty")),
                    getBigDecimalOrZero(row.getBigDecimal("pdSumAmt")),
                    getBigDecimalOrZero(row.getBigDecimal("carryQty")),
                    getBigDecimalOrZero(row.getBigDecimal("carryAmt")),
                    getBigDecimalOrZero(row.getBigDecimal("comQty")),
                    getBigDecimalOrZero(row.getBigDecimal("comAmt")),
                    getBigDecimalOrZero(row.getBigDecimal("finQty")),
                    getBigDecimalOrZero(row.getBigDecimal("finAmt")),
                    getBigDecimalOrZero(row.getBigDecimal("inQty")),
                    getBigDecimalOrZero(row.getBigDecimal("inAmt")),
                    getBigDecimalOrZero(row.getBigDecimal("endadjqty")),
                    getBigDecimalOrZero(row.getBigDecimal("endadjamt")),
                    subjsonIndex < 0 ? "" : row.getString("subjson")
            });

            // Totals are keyed by cost object, cost center and process entry in the same text form
            // generateKey builds, so genSumRow finds them; cost object 5, center 7 and process 9
            // give "5@7@9". The nine slots follow the amount order of SUB_ENTRY_SQL, from start
            // amount to end adjustment amount.
            BigDecimal[] cbAmountArr = cbTotalAmtMap.computeIfAbsent(String.format("%s@%s@%s", costObjectId, pccostcenter, processentryid), t -> new BigDecimal[]{
                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO
            });
            // The sub-entry just added is the one summed, so each row counts once toward its key.
            addTotalAmt(cbAmountArr, subParamList.get(subParamList.size() - 1));
        }

        // Without process structure data the method returns before both batch calls, so neither
        // the detail rows gathered above nor any summary rows are inserted.
        List<ProcessStructInfo> prossInfos = this.cbProcessinfo.get(mainCostobjectId);
        if (CadEmptyUtils.isEmpty(prossInfos)) {
            return;
        }

        genSumRow(prossInfos, mainCostobjectId, calcresultId, cbTotalAmtMap, paramList, subParamList);

        // Entries are submitted before their sub-entries, each as one batch for the whole group.
        ProcessCalcHelper.executeBatch(ENTRY_SQL, paramList, this.args.getOrgId(), this.args.getPeriodId());
        ProcessCalcHelper.executeBatch(SUB_ENTRY_SQL, subParamList, this.args.getOrgId(), this.args.getPeriodId());

    }

    // 生成汇总行(非汇总行已在前面生成好了)
    private void genSumRow(List<ProcessStructInfo> prossInfos,
                           Long mainCostobjectId,
                           Long calcresultId,
                           Map<String, BigDecimal[]> cbTotalAmtMap,
                           List<Object[]> paramList,
                           List<Object[]> subParamList) {

        // Entry id per cost object, shared by both branches of the loop, so each cost object gets
        // one finalResult entry however many processes list it.
        Long resultEntryId = null;
        Map<Long, Long> cbEntryIdMap = new HashMap<>(10);
        // This seq starts again at 0, independent of the counter in saveResult.
        int seq = 0;
        for (ProcessStructInfo info : prossInfos) {

            // 1-其他成本对象的汇总行
            if (!info.getCostobjectQty().isEmpty()) {

                // Each map entry gives another cost object's quantities at this cost center and
                // process. value[0] goes to the completed quantity column and value[1] to the
                // actual quantity column; every other quantity is zero.
                for (Map.Entry<Long, BigDecimal[]> entry : info.getCostobjectQty().entrySet()) {

                    if (entry.getKey().equals(mainCostobjectId)) {
                        continue;
                    }
                    String key = generateKey(entry.getKey(), info.getCostcenterId(), info.getProcessentryid());
                    // When no detail row had this cost object, cost center and process,
                    // cbAmountArr is null and getCbAmountArr writes zero amounts.
                    BigDecimal[] cbAmountArr = cbTotalAmtMap.get(key);
                    resultEntryId = cbEntryIdMap.get(entry.getKey());
                    if (resultEntryId == null) {
                        resultEntryId = cbEntryIdMap.computeIfAbsent(entry.getKey(), t -> ID.genLongId());
                        // Summary entries carry empty fee and outsource types, and 0 for element,
                        // sub-element, sub-material, auxiliary property, version and calc key.
                        paramList.add(new Object[]{
                                calcresultId,
                                resultEntryId,
                                "finalResult",
                                entry.getKey(),
                                "", "",
                                0L, 0L, 0L, 0L, 0L, 0L
                        });
                    }
                    subParamList.add(new Object[]{
                            resultEntryId,
                            ID.genLongId(),
                            seq++,
                            info.getCostcenterId(),
                            info.getProcessentryid(),

                            BigDecimal.ZERO,
                            getCbAmountArr(cbAmountArr, 0),
                            BigDecimal.ZERO,
                            getCbAmountArr(cbAmountArr, 1),
                            BigDecimal.ZERO,
                            getCbAmountArr(cbAmountArr, 2),
                            BigDecimal.ZERO,
                            getCbAmountArr(cbAmountArr, 3),
                            BigDecimal.ZERO,
                            getCbAmountArr(cbAmountArr, 4),
                            entry.getValue()[0],
                            getCbAmountArr(cbAmountArr, 5),
                            entry.getValue()[1],
                            getCbAmountArr(cbAmountArr, 6),
                            BigDecimal.ZERO,
                            getCbAmountArr(cbAmountArr, 7),
                            BigDecimal.ZERO,
                            getCbAmountArr(cbAmountArr, 8),
                            ""
                    });

                }
            }

            // 原成本对象结果行
            resultEntryId = cbEntryIdMap.get(info.getCostobjectId());
            // The struct's own cost object always gets a sub-entry, even when no amounts exist for
            // its key. Quantities come from the struct, with the qualified quantity in the
            // completed column and the carry quantity fixed at zero.
            String key = generateKey(info.getCostobjectId(), info.getCostcenterId(), info.getProcessentryid());
            BigDecimal[] cbAmountArr = cbTotalAmtMap.get(key);
            if (resultEntryId == null) {
                resultEntryId = cbEntryIdMap.computeIfAbsent(info.getCostobjectId(), t -> ID.genLongId());
                paramList.add(new Object[]{
                        calcresultId,
                        resultEntryId,
                        "finalResult",
                        info.getCostobjectId(),
                        "", "",
                        0L, 0L, 0L, 0L, 0L, 0L
                });
            }

            subParamList.add(new Object[]{
                    resultEntryId,
                    ID.genLongId(),
                    seq++,
                    info.getCostcenterId(),
                    info.getProcessentryid(),

                    info.getStartqty(),
                    getCbAmountArr(cbAmountArr, 0),
                    info.getStartAdjQty(),
                    getCbAmountArr(cbAmountArr, 1),
                    info.getCurrQty(),
                    getCbAmountArr(cbAmountArr, 2),
                    info.getSumqty(),
                    getCbAmountArr(cbAmountArr, 3),
                    BigDecimal.ZERO,
                    getCbAmountArr(cbAmountArr, 4),
                    info.getQualifyqty(),
                    getCbAmountArr(cbAmountArr, 5),
                    info.getFactQty(),
                    getCbAmountArr(cbAmountArr, 6),
                    info.getEndqty(),
                    getCbAmountArr(cbAmountArr, 7),
                    info.getEndAdjQty(),
                    getCbAmountArr(cbAmountArr, 8),
                    ""
            });
        }
    }

    private String generateKey(Long costobjectId, Long pccostcenter, Long processentryid) {

        return String.format("%s@%s@%s", costobjectId, pccostcenter, processentryid);
    }

    /**
     * Adds positions 6, 8, …, 22 of a sub-entry array into slots 0 to 8. The bound length - 1
     * stops before the trailing JSON string, so with 24 values i takes nine steps. The cast needs
     * those positions to hold BigDecimal values.
     */
    private void addTotalAmt(BigDecimal[] cbAmountArr, Object[] paramArr) {
        int j = 0;
        for (int i = 6; i < paramArr.length - 1; i += 2) {
            cbAmountArr[j] = cbAmountArr[j].add(BigDecimalUtils.getBigDecimalOrZero((BigDecimal) paramArr[i]));
            j++;
        }
    }

    /**
     * Gives zero for every slot when no totals exist for the key; index must be 0 to 8.
     */
    private static BigDecimal getCbAmountArr(BigDecimal[] cbAmountArr, int index) {
        if (cbAmountArr == null) {
            return BigDecimal.ZERO;
        }
        return cbAmountArr[index];
    }

    private static BigDecimal getBigDecimalOrZero(BigDecimal val) {
        if (val == null) {
            return BigDecimal.ZERO;
        }
        return val;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
