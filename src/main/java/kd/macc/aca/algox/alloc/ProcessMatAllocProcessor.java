/*
 * Reallocates the entry rows of material consumption allocation bills across shop-floor process
 * entries. The bill entry rows are split into groups: entries whose process is not in the cost
 * object's process structure, entries that already carry a process cost driver, entries that
 * already hold a process entry, and entries that get a driver from material-group standards.
 * Driver rows are joined in, allocation values are computed, and all groups are unioned back and
 * run in one AlgoX session. The old entries are then deleted, replacements inserted and bill
 * status updated in one transaction. Error rows gathered on the way feed the AllocReport and set
 * status "0" on the affected bills.
 */
package kd.macc.aca.algox.alloc;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.alloc.function.CalculateProcessAllocValueFunction;
import kd.macc.aca.algox.alloc.function.FilterProcessStructureFunction;
import kd.macc.aca.algox.alloc.function.NoProcessCostDriverConsoleFunction;
import kd.macc.aca.algox.alloc.function.NonValueConsoleFunction;
import kd.macc.aca.algox.alloc.function.NotExistProcessEntryConsoleFunction;
import kd.macc.aca.algox.alloc.function.ProcessCostDriverSetFunction;
import kd.macc.aca.algox.alloc.function.ProcessMatAllocFunction;
import kd.macc.aca.algox.alloc.function.RemoveNotExistProcessEntryRow;
import kd.macc.cad.algox.mfgfee.helper.MfgfeeAllocHelper;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.helper.AllocReportHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DataSetXHelper;

/**
 * 车间-材料费用分配
 */
public class ProcessMatAllocProcessor {

    private static final Log logger = LogFactory.getLog(ProcessMatAllocProcessor.class);

    /**
     * One row per bill entry, carrying the header fields. Aliases such as entryid, costobject,
     * value, processentryid, qty and amount are the column names used later by the filters, the
     * join and getEntryInfo, so renaming an alias means changing those references too.
     */
    private static final String MAT_ALLOC_FIELD = "id,org,costaccount,costcenter,period,material,useqty,currency.amtprecision,material.baseunit.precision precision," +
            "bizdate,matversion,auxpty,useamount,currency.priceprecision priceprecision,allocdim,manuorg,billno," +
            "isreturnitem,product,productnum,material.number materialNo,productgroup,matcollect,processcostdriver," +
            "entryentity.id entryid,entryentity.seq entryseq,entryentity.costobejctentry costobject," +
            "entryentity.costobejctentry.billno costobjectnumber," +
            "entryentity.allocvalue value,entryentity.processentryid processentryid," +
            "entryentity.qty qty,entryentity.amount amount,entryentity.elemententry elemententry,entryentity.subelemententry subelemententry";

    /**
     * Standard header plus its material-group entries. The rows built from it are passed to
     * AcaMatAllocHelper.matchMaterialGroup, which reads these aliases.
     */
    private static final String PROCESS_ALLOC_STANDARD_FIELD = "id,billno,org,costaccount,manuorg,materialgroupstandard standard," +
            "allocpentry.pmaterial bmaterial,allocpentry.pmatversion matversion,allocpentry.pauxpty auxpty," +
            "allocpentry.pmaterialgroup materialgroup,allocpentry.processcostdriver costdriver," +
            "allocpentry.pmaterialgroup.standard entrystandard,allocpentry.pmaterialgroup.longnumber materialgrouplongnumber";

    private static final String PROCESS_STRUCTURE_FIELD = "id,mftorderentryid";

    /**
     * Ten placeholders, filled by position from the SqlParameter arrays built in getEntryInfo.
     */
    private static final String INSERT_ENTRY_SQL = "insert into t_sca_matallocentry (fid,fentryid,fseq,fcostobjectid,famount,fallocvalue,fqty,felemententryid,fsubelemententryid,fprocessentryid) VALUES (?,?,?,?,?,?,?,?,?,?)";

    /**
     * Keyed by the original entry id read from the bill rows. The replacement rows get new ids, so
     * the delete and the insert never touch the same fentryid.
     */
    private static final String DELETE_ENTRY_SQL = "delete from t_sca_matallocentry where fentryid = ?";

    /**
     * Placeholders are driver id, allocation status, bill status and bill id, in the order
     * getEntryInfo builds them.
     */
    private static final String UPDATE_ALLOC_STATUS_SQL = "update t_sca_matalloc set fprocesscostdriverid = ?, fallocstatus = ?, fbillstatus = ? where fid = ?";

    /**
     * 车间费用分配，执行车间分费
     *
     * @param allocBills       需要处理的材料耗用分配单id集合
     * @param allocStatus      分配状态
     * @param report           检查报告
     */
    public static void doProcessAlloc(Set<Long> allocBills, String allocStatus, AllocReport report, String appNum) {
        // Keeps the failure message so finally can log it to the report; the exception is still
        // rethrown to the caller.
        String errorMessage = null;
        try {
            // 车间分费
            DataSet result = doProcessAlloc(allocBills,allocStatus, appNum);
            // 解析结果
            writeProcessAllocResult(result, report);
        } catch (Exception e) {
            errorMessage = e.getMessage();
            throw e;
        } finally {
            // Adds a detail only when a failure left a message. It has no check type and cost
            // center 0 because it belongs to no single row.
            if (report != null && !StringUtils.isEmpty(errorMessage)) {
                AllocReportHelper.addCheckDatail(report, null, 0L, errorMessage);
            }
        }
    }

    /**
     * 解析结果
     *
     * @param result
     * @param report
     */
    private static void writeProcessAllocResult(DataSet result, AllocReport report) {
        // Without a report nothing is recorded, even though the allocation has already been
        // written.
        if (report == null) {
            return;
        }
        // Check items "6" and "7" are registered before any detail rows, so both checks appear
        // even when there are no errors. Each detail row carries its own checktype.
        AllocReportHelper.addCheckItem(report, "6", ResManager.loadKDString("材料耗用分配单记录的工序信息存在于车间工序结构单。", "ProcessMatAllocProcessor_0", "macc-aca-algox"));
        AllocReportHelper.addCheckItem(report, "7", ResManager.loadKDString("物料未找到工序分配标准。", "ProcessMatAllocProcessor_1", "macc-aca-algox"));

        // doProcessAlloc returns null when no entry has a cost object.
        if (result == null || result.isEmpty()) {
            return;
        }
        // Each error row from the console functions supplies checktype, msg and costcenter.
        for (Row row : result) {
            String checkType = row.getString("checktype");
            String msg = row.getString("msg");
            Long costCenter = row.getLong("costcenter");
            AllocReportHelper.addCheckDatail(report, checkType, costCenter, msg);
        }
    }

    /**
     * 车间费用分配，执行车间分费
     *
     * @param allocBills     需要处理的材料耗用分配单id集合
     * @param allocStatus    分配状态
     * @return
     */
    public static DataSet doProcessAlloc(Set<Long> allocBills, String allocStatus, String appNum) {
        // Yields one row per bill entry, so a bill with three entries gives three rows that share
        // the same id.
        DataSet matAllocDataSet = QueryServiceHelper.queryDataSet("get_aca_matalloc_for_process_alloc",
                "aca_matalloc", MAT_ALLOC_FIELD, new QFilter("id","in", allocBills).toArray(), null);

        // Entries without a cost object are dropped here; they are neither rewritten nor reported.
        matAllocDataSet = matAllocDataSet.filter("costobject != null and costobject != 0");

        // Starts from drivers already set on the bills; driver ids from the standards are added
        // later. The combined set limits which standard data MfgfeeAllocHelper returns. copy() is
        // used because iterating consumes a DataSet.
        Set<Long> costDriverIdSet = new HashSet<>(16);
        for (Row row : matAllocDataSet.copy()) {
            costDriverIdSet.add(row.getLong("processcostdriver"));
        }

        if (matAllocDataSet == null || matAllocDataSet.isEmpty()) {
            return null;
        }
        // Org, cost account and period come from the first row only. Standards and driver data are
        // queried for these values, so every bill in the call is processed against them.
        Row firstRow = matAllocDataSet.copy().next();
        Long orgId = firstRow.getLong("org");
        Long costAccountId = firstRow.getLong("costaccount");
        Long periodId = firstRow.getLong("period");

        // 校验 车间工序结构单
        // <成本对象,工序行ID>
        HashMap<Long, Set<Long>> costObjectAndProcessIdInProcessStructure = new HashMap<>(16);

        // 查询车间工序结构单
        DataSet shopInputAndOutputDataSet = getProcessStructureDataSet(matAllocDataSet.copy());

        // Builds a map from cost object to the set of its structure process entry ids. A cost
        // object that is missing from the map has no known process entries.
        for (Row row : shopInputAndOutputDataSet) {
            Long costObjectId = row.getLong("costobjectid");
            Long processEntryId = row.getLong("processentryid");
            costObjectAndProcessIdInProcessStructure.computeIfAbsent(costObjectId, k -> new HashSet<>(16)).add(processEntryId);
        }


        // 校验 车间工序行ID是否存在车间工序结构单中
        // 设置 处理状态为 失败
        // 问题：车间工序行ID不存在于车间工序结构单中
        // <材料耗用单,分录ID>
        Map<Long, Set<Long>> processIdNotExist = validateProcessEntryId(matAllocDataSet.copy(), costObjectAndProcessIdInProcessStructure);

        logger.info("材料耗用分配-不存在于车间工序结构单的工序行ID数量：{}", processIdNotExist.size());

        // Keys come from matchMaterialGroup; the values are reduced to driver id strings.
        Map<String, String> processAllocStandard = getProcessAllocStandard(orgId, costAccountId);

        // The DataSetX steps below only define the graph; nothing runs until session.commit.
        JobSession session = AlgoX.createSession("process_mat_alloc");
        // 分为5种情况
        // 1. 已结束 批次
        // 2. 非流转 批次
        // 3. 车间工序 不存在于车间工序结构单中
        // 4. 物品组取不到分配标准
        // 5. 有标准的 但运行费用动因不存在于标准中

        DataSetX dataSetX = session.fromInput(new DataSetInput(matAllocDataSet));
        // 不存在 车间工序结构单 可以在获取工序ID之前
        DataSetX notExistProcessStructureDataSetX = dataSetX
                .filter(new FilterProcessStructureFunction(costObjectAndProcessIdInProcessStructure, Boolean.FALSE));
        // The same predicate with TRUE keeps the complement. The rejected rows skip allocation and
        // come back at the final union with blank process fields.
        dataSetX = dataSetX
                .filter(new FilterProcessStructureFunction(costObjectAndProcessIdInProcessStructure, Boolean.TRUE));

        // 本身存在 运行费用动因
        DataSetX hasProcessCostDriverDataSetX = dataSetX.filter("processcostdriver != null and processcostdriver > 0");
        // Rows that already carry a driver skip the standard lookup and rejoin at the union below.
        dataSetX = dataSetX.filter("processcostdriver is null or processcostdriver = 0");

        // 已结束 可以根据 工序ID 不为空 筛选出来
        DataSetX finishedDataSetX = dataSetX.filter("processentryid != null and processentryid > 0");
        // 不存在 车间工序结构单
        // 只是为了导出提示
        DataSetX nonProcessEntryDataSetX = dataSetX.filter("processentryid != null and processentryid > 0");
        // 工序行ID为空
        dataSetX = dataSetX.filter("processentryid is null or processentryid = 0");
        // Groups rows that already hold a process entry id by bill and turns them into report
        // messages using processIdNotExist.
        DataSetX errorMessageDataSetX = nonProcessEntryDataSetX.groupBy(new String[]{"id"}).reduceGroup(new NotExistProcessEntryConsoleFunction(processIdNotExist));

        // 获取标准
        // 1.有标准 2.无标准
        dataSetX = dataSetX.groupBy(new String[] {"id"}).reduceGroup(new ProcessCostDriverSetFunction(processAllocStandard));
        // Rows still without a driver after ProcessCostDriverSetFunction matched no standard. They
        // are reported and later returned without allocation.
        DataSetX nonProcessCostDriverDataSetX = dataSetX.filter("processcostdriver is null or processcostdriver = 0");
        // Rejoins the rows that had a driver from the start, so both sources go into the driver
        // join.
        dataSetX = DataSetXHelper.union(dataSetX, hasProcessCostDriverDataSetX);

        // Messages for bills without a driver are built per bill from the structure map.
        DataSetX nonProcessCostDriverErrorInfo = nonProcessCostDriverDataSetX.groupBy(new String[] {"id"})
                .reduceGroup(new NoProcessCostDriverConsoleFunction(costObjectAndProcessIdInProcessStructure));
        // errorMessageDataSetX is set just above, so the else branch is the one taken here.
        if (errorMessageDataSetX == null) {
            errorMessageDataSetX = nonProcessCostDriverErrorInfo;
        } else {
            errorMessageDataSetX = DataSetXHelper.union(errorMessageDataSetX, nonProcessCostDriverErrorInfo);
        }

        // Only rows with a positive driver enter the join; the others were split off above.
        dataSetX = dataSetX.filter("processcostdriver != null and processcostdriver > 0");

        // Values are numeric strings, set to "0" when the part before "@" was empty, so
        // Long.valueOf parses them. A "0" value adds 0L to the set.
        for (String value : processAllocStandard.values()) {
            costDriverIdSet.add(Long.valueOf(value));
        }


        MfgfeeAllocHelper mfgfeeAllocHelper = new MfgfeeAllocHelper();


        // 查询成本对象的工序及运行费用动因标准数据
        DataSet processCostDriver = mfgfeeAllocHelper.getProCostObjectStdData(orgId, costAccountId, periodId, appNum, costDriverIdSet, null);
        // Driver data becomes a second input of the same session, so it can be joined with the
        // bill rows.
        DataSetX processCostDriverDataSetX = session.fromInput(new DataSetInput(processCostDriver));

        // For each cost object, drops driver rows whose process entry is not in that cost object's
        // structure.
        processCostDriverDataSetX = processCostDriverDataSetX.groupBy(new String[]{"costobject"})
                .reduceGroup(new RemoveNotExistProcessEntryRow(costObjectAndProcessIdInProcessStructure));



        // Matches on driver, cost object and cost center. The bill's own processentryid is dropped
        // and the right side's one is used, so an entry with three matching processes becomes
        // three rows. Entries with no match stay as one row with null pro* fields.
        dataSetX = dataSetX.leftJoin(processCostDriverDataSetX)
                .on("processcostdriver", "costdriver")
                .on("costobject", "costobject")
                .on("costcenter", "pccostcenter")
                .select(getRemoveFields(dataSetX.getRowMeta().getFieldNames(), "processentryid"),
                        new String[]{"processentryid","oproperation prooproperation","workstation proworkstation","oprdescription prooprdescription","value provalue"});

        // 计算工序分配值
        dataSetX = dataSetX.groupBy(new String[]{"entryid"}).reduceGroup(new CalculateProcessAllocValueFunction());

        // Rows left with no value are reported per bill but still go into allocation below.
        DataSetX nonValueDataSetX = dataSetX.filter("value is null or value = 0");
        nonValueDataSetX = nonValueDataSetX.groupBy(new String[]{"id"}).reduceGroup(new NonValueConsoleFunction());
        errorMessageDataSetX = DataSetXHelper.union(errorMessageDataSetX, nonValueDataSetX);

        // 分配
        dataSetX = dataSetX.groupBy(new String[]{"entryid"}).reduceGroup(new ProcessMatAllocFunction());

        // 将 全部已结束批次 里的工序 置为空
        finishedDataSetX = addProcessFields(finishedDataSetX);

        // 将 在车间工序中不存在 里的工序行ID 置为空
        nonProcessCostDriverDataSetX = addProcessFields(nonProcessCostDriverDataSetX);
        // addProcessFields gives the rows that skipped the join the same pro* columns the joined
        // rows carry, so all four groups line up for the union.
        notExistProcessStructureDataSetX = addProcessFields(notExistProcessStructureDataSetX);

        // finishedDataSetX keeps the rows that already had a process entry id and were never
        // reallocated.
        dataSetX = DataSetXHelper.union(dataSetX, finishedDataSetX);
        dataSetX = DataSetXHelper.union(dataSetX, nonProcessCostDriverDataSetX);
        dataSetX = DataSetXHelper.union(dataSetX, notExistProcessStructureDataSetX);

        // The output ids are kept so the results can be read back after the commit.
        DataSetOutput dataSetOutput = new DataSetOutput(dataSetX.getRowMeta());
        String dataSetXId = dataSetOutput.getId();
        dataSetX.output(dataSetOutput);

        // 为了生成报告的 提示信息
        DataSetOutput errorDataSetOutput = new DataSetOutput(errorMessageDataSetX.getRowMeta());
        String errorDataSetOutputId = errorDataSetOutput.getId();
        errorMessageDataSetX.output(errorDataSetOutput);
        try {
            // The commit runs the whole graph and waits up to 120 minutes.
            session.commit(120, TimeUnit.MINUTES);
        } catch (Exception e) {
            throw e;
        }

        // The error rows are used both for status and as the return value; a copy is passed to
        // getErrorIdSet so this DataSet can still be read later.
        DataSet reportDetail = session.readDataSet(errorDataSetOutputId);

        // 出现 异常状态 的 材料耗用分配单ID
        Set<Long> errorIds = getErrorIdSet(reportDetail.copy());


        // Every row here becomes one inserted entry; the rows of one original entry share its
        // entryid.
        DataSet dataSet = session.readDataSet(dataSetXId);

        // 获取 更新分录的语句 更新 数量 金额 分配金额 维度 全部先删除之后 再都插入
        List<Object[]> deleteEntryParam = new ArrayList<>(10);
        List<Object[]> saveEntryParam = new ArrayList<>(10);
        List<Object[]> updateParam = new ArrayList<>(10);
        // Fills the three parameter lists in place.
        getEntryInfo(dataSet, processIdNotExist, errorIds, allocStatus, updateParam, saveEntryParam, deleteEntryParam);

        // 执行SQL
        try (TXHandle required = TX.required()) {
            // Delete, insert and status update share one required transaction; a failure in any of
            // them rolls all three back.
            try {
                // 删除分录
                if (!CadEmptyUtils.isEmpty(deleteEntryParam)) {
                    DB.executeBatch(DBRoute.of("cal"), DELETE_ENTRY_SQL, deleteEntryParam);
                }

                // 保存分录
                if (!CadEmptyUtils.isEmpty(saveEntryParam)) {
                    DB.executeBatch(DBRoute.of("cal"), INSERT_ENTRY_SQL, saveEntryParam);
                }

                // 更新分配单状态
                if (!CadEmptyUtils.isEmpty(updateParam)) {
                    DB.executeBatch(DBRoute.of("cal"), UPDATE_ALLOC_STATUS_SQL, updateParam);
                }
            } catch (Throwable t) {
                // Marks the transaction for rollback before rethrowing, so closing the handle does
                // not commit a partial write.
                required.markRollback();
                throw t;
            }
        }

        // Returns the error detail, not the allocation rows.
        return reportDetail;
    }

    /**
     * 获取 出现 异常状态 的 材料耗用分配单ID
     *
     * @param errorDetail
     * @return
     */
    private static Set<Long> getErrorIdSet(DataSet errorDetail) {
        // Holds the ids of bills with at least one error row; a bill with several errors appears
        // once.
        Set<Long> result = new HashSet<>(16);
        for (Row row : errorDetail) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    /**
     * Adds the four pro* columns with defaults 0, 0, "" and zero to rows that skipped the driver
     * join, so they carry no process details.
     */
    private static DataSetX addProcessFields(DataSetX finishedDataSetX) {
        // 补充工序字段默认值
        return finishedDataSetX.addFields(
                new Field[]{
                        new Field("prooproperation", DataType.LongType),
                        new Field("proworkstation", DataType.LongType),
                        new Field("prooprdescription", DataType.StringType),
                        new Field("provalue", DataType.BigDecimalType)
                }, new Object[] {0L, 0L, "", BigDecimal.ZERO});
    }


    /**
     * 获取需要保存的分录信息
     *
     * @param dataSet
     * @param processIdNotExist
     * @param errorIds
     * @param allocStatus
     * @param updateParam
     * @param saveEntryParam
     * @param deleteEntryParam
     */
    private static void getEntryInfo(DataSet dataSet, Map<Long, Set<Long>> processIdNotExist, Set<Long> errorIds, String allocStatus,
                                     List<Object[]> updateParam, List<Object[]> saveEntryParam, List<Object[]> deleteEntryParam) {
        // Sorting by entryid keeps the rows of one original entry next to each other, which the
        // seq reset below relies on.
        dataSet = dataSet.orderBy(new String[]{"entryid", "costobject"});
        Long preEntryId = null;
        // 分录序号每个上级分录 从0开始
        long seq = 0L;

        // 需要删除的分录
        Set<Long> deleteEntryIdSet = new HashSet<>(10);

        // 需要更新的分配单：<分配单ID, 运行费用动因ID>
        Map<Long, Long> updateIdMap = new HashMap<>(10);
        for (Row row : dataSet) {
            Long entryId = row.getLong("entryid");
            Long id = row.getLong("id");
            // Collected in a set, so each original entry is deleted once however many rows it
            // produced.
            deleteEntryIdSet.add(entryId);
            // seq restarts for each original entry. Entry A with rows a1 and a2 gets seq 0 and 1;
            // the next entry B starts again at 0.
            if (preEntryId == null || !preEntryId.equals(entryId)) {
                preEntryId = entryId;
                seq = 0L;
            }
            // A missing driver is stored as 0 on the bill.
            Long processCostDriverId = getLong(row, "processcostdriver");
            if (CadEmptyUtils.isEmpty(processCostDriverId)) {
                processCostDriverId = 0L;
            }
            // The driver stored for a bill comes from its first row, unless CadEmptyUtils treats
            // that stored value as empty; then a later row replaces it.
            if (CadEmptyUtils.isEmpty(updateIdMap.get(id))) {
                updateIdMap.put(id, processCostDriverId);
            }
            // Element order must match INSERT_ENTRY_SQL. Each row gets a fresh entry id, and null
            // numbers are turned into zero by getLong and getBigDecimal.
            saveEntryParam.add(new SqlParameter[]{
                    new SqlParameter("fid", Types.BIGINT, id),
                    new SqlParameter("fentryid", Types.BIGINT, ID.genLongId()),
                    new SqlParameter("fseq", Types.BIGINT, seq),
                    new SqlParameter("fcostobjectid", Types.BIGINT, getLong(row, "costobject")),
                    new SqlParameter("famount", Types.DECIMAL, getBigDecimal(row, "amount")),
                    new SqlParameter("fallocvalue", Types.DECIMAL, getBigDecimal(row, "value")),
                    new SqlParameter("fqty", Types.DECIMAL, getBigDecimal(row, "qty")),
                    new SqlParameter("felemententryid", Types.BIGINT, getLong(row, "elemententry")),
                    new SqlParameter("fsubelemententryid", Types.BIGINT, getLong(row, "subelemententry")),
                    new SqlParameter("fprocessentryid", Types.BIGINT, getLong(row, "processentryid"))
            });
            seq++;
        }
        // Entry ids to delete, one parameter array per entry.
        for (Long entryId : deleteEntryIdSet) {
            deleteEntryParam.add(new SqlParameter[] {
                    new SqlParameter("fentryid", Types.BIGINT, entryId)
            });
        }

        // One status update per bill that still had rows after allocation.
        for (Map.Entry<Long, Long> entry : updateIdMap.entrySet()) {
            Long id = entry.getKey();
            Long processCostDriverId = entry.getValue();
            String status = allocStatus;
            // Status becomes "0" when the bill has an entry outside the process structure or any
            // error row; otherwise the caller's allocStatus is used. Bill status is always written
            // as "C".
            if (processIdNotExist.containsKey(id) || errorIds.contains(id)) {
                status = "0";
            }
            updateParam.add(new SqlParameter[] {
                    new SqlParameter("fprocesscostdriverid", Types.BIGINT, processCostDriverId),
                    new SqlParameter("fallocstatus", Types.VARCHAR, status),
                    new SqlParameter("billstatus", Types.VARCHAR, "C"),
                    new SqlParameter("fid", Types.BIGINT, id)
            });
        }
    }


    /**
     * Names not present in fieldArr are ignored. The result order follows the HashSet, not the
     * input order.
     */
    public static String[] getRemoveFields(String[] fieldArr, String ... removeFields) {
        Set<String> fields = new HashSet<>(10);
        Collections.addAll(fields, fieldArr);
        for (String removeField : removeFields) {
            fields.remove(removeField);
        }
        return fields.toArray(new String[0]);
    }


    /**
     * 校验 车间工序行ID 是否存在 车间工序结构单中
     *
     * @param matAllocDataSet
     * @param costObjectAndProcessIdInShopInputAndOutput
     * @return
     */
    private static Map<Long, Set<Long>> validateProcessEntryId(DataSet matAllocDataSet,
                                                               HashMap<Long, Set<Long>> costObjectAndProcessIdInShopInputAndOutput) {
        // Maps bill id to the entry ids whose process entry is missing from that cost object's
        // structure.
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (Row row : matAllocDataSet) {
            Long id = row.getLong("id");
            Long entryId = row.getLong("entryid");
            Long costObject = row.getLong("costobject");
            Long processEntryId = row.getLong("processentryid");

            // Entries without a process entry are not checked here.
            if (CadEmptyUtils.isEmpty(processEntryId)) {
                continue;
            }

            Set<Long> processEntryIds = costObjectAndProcessIdInShopInputAndOutput.get(costObject);
            // For example, cost object 10 has structure entries {100, 101}. An entry of cost
            // object 10 with process 102 is recorded, and so is any entry whose cost object has no
            // structure at all.
            if (CadEmptyUtils.isEmpty(processEntryIds) || !processEntryIds.contains(processEntryId)) {
                result.computeIfAbsent(id, k -> new HashSet<>(10)).add(entryId);
            }
        }
        return result;
    }

    /**
     * 查询成本对象对应的车间工序结构单
     *
     * @param dataSet
     * @return
     */
    private static DataSet getProcessStructureDataSet(DataSet dataSet) {

        // An empty input gives null instead of an empty DataSet.
        if (dataSet == null || dataSet.isEmpty()) {
            return null;
        }
        
        // Reduces the rows to distinct cost objects.
        DataSet costObjectDataSet = dataSet.groupBy(new String[]{"costobject"}).finish();

        Set<Long> costObjectSet = new HashSet<>(16);
        for (Row row : costObjectDataSet) {
            costObjectSet.add(row.getLong("costobject"));
        }
        // A cost object's probill links it to the structure's mftorderentryid.
        costObjectDataSet = QueryServiceHelper.queryDataSet("kd.macc.aca.algox.alloc.ProcessMatAllocProcessor.getProcessStructureDataSet_CostObject",
                "cad_costobject", "id, probill",
                new QFilter("id", "in", costObjectSet).toArray(), null);


        Set<Long> proBillSet = new HashSet<>(costObjectSet.size());
        for (Row row : costObjectDataSet.copy()) {
            proBillSet.add(row.getLong("probill"));
        }


        dataSet = QueryServiceHelper.queryDataSet("kd.macc.aca.algox.alloc.ProcessMatAllocProcessor.getProcessStructureDataSet_ProcessStructure",
                "cad_processstructure", PROCESS_STRUCTURE_FIELD,
                new QFilter("mftorderentryid", "in", proBillSet).toArray(), null);

        // Each output row pairs a structure id, as processentryid, with a cost object id. If two
        // cost objects share a probill, each structure row appears once for each of them.
        dataSet = dataSet
                .leftJoin(costObjectDataSet)
                .on("mftorderentryid", "probill")
                .select(new String[]{"id processentryid"}, new String[] {"id costobjectid"}).finish();
        // Drops structure rows the left join could not match back to a cost object.
        dataSet = dataSet.filter("costobjectid > 0");
        return dataSet;
    }


    private static Map<String, String> getProcessAllocStandard(Long orgId, Long costAccountId) {
        // Standards must be audited ("C"), belong to the org, be tied to this cost account or to
        // account 0, belong to app "aca" and not be expired.
        QFilter stdFilter = new QFilter("billstatus", "=", "C");
        stdFilter = stdFilter.and(new QFilter("org", "=", orgId));
        stdFilter = stdFilter.and(new QFilter("costaccount", "in", new Long[]{costAccountId, 0L}));
        stdFilter = stdFilter.and("appnum", "=", "aca");
        stdFilter = stdFilter.and("expdate", ">=", new Date());
        DataSet allocStandardDataSet = QueryServiceHelper
                .queryDataSet("get_process_alloc_standard", "sca_matallocstd", PROCESS_ALLOC_STANDARD_FIELD, stdFilter.toArray(), null);

        // Standards for this specific cost account take priority; account-0 standards are used
        // only when there are none.
        DataSet stdDataSet = allocStandardDataSet.copy().filter("costaccount > 0");
        if (stdDataSet.isEmpty()) {
            stdDataSet = allocStandardDataSet.filter("costaccount = 0");
        }

        // Adds the constant columns allocdim and costcenter as "0" so the rows fit the shape
        // matchMaterialGroup reads.
        stdDataSet = stdDataSet.addFields(new String[]{"0", "0"}, new String[]{"allocdim", "costcenter"});

        Map<String, String> result = AcaMatAllocHelper.matchMaterialGroup(stdDataSet, null, null);

        // A null match is turned into an empty map, so callers can iterate it.
        if (result == null) {
            return new HashMap<>(16);
        }

        // 只保留 value 中 @ 之前的部分（运行费用动因ID），为空时置为 0
        for (Map.Entry<String, String> entry : result.entrySet()) {
            String value = entry.getValue();
            // "123@x" becomes "123", "@x" becomes "0", and a value without "@" is left unchanged.
            int index = value.indexOf("@");
            if (index == -1) {
                continue;
            }
            value = value.substring(0, index);
            if ("".equals(value)) {
                value = "0";
            }
            entry.setValue(value);
        }

        return result;
    }


    /**
     * Null becomes zero, so the decimal insert parameters are never null.
     */
    private static BigDecimal getBigDecimal(Row row, String fieldName) {
        BigDecimal value = row.getBigDecimal(fieldName);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value;
    }

    /**
     * Null becomes 0L, for the id parameters and the driver check.
     */
    private static Long getLong(Row row, String fieldName) {
        Long value = row.getLong(fieldName);
        if (value == null) {
            return 0L;
        }
        return value;
    }


    /**
     * 获取满足 车间分费 的 材料耗用分配单ID
     *
     * @param allocIds
     * @return
     */
    public static Set<Long> getEnableProcessCostMatAllocID(Set<Long> allocIds) {
        // An empty or null input returns an immutable empty set without querying.
        if (CadEmptyUtils.isEmpty(allocIds)) {
            return Collections.emptySet();
        }
        Set<Long> costAccountSet = new HashSet<>(allocIds.size());
        // Loads the cost account of each bill so only one enablement lookup is needed.
        DynamicObjectCollection allocCollections = QueryServiceHelper.query("aca_matalloc", "id, costaccount"
                , new QFilter("id", "in", allocIds).toArray());
        for (DynamicObject dynamicObject : allocCollections) {
            costAccountSet.add(dynamicObject.getLong("costaccount"));
        }

        Set<Long> enableProcessCostAccount = AcaMatAllocHelper.getEnableProcessCostAccount(costAccountSet);
        Set<Long> result = new HashSet<>(allocIds.size());
        for (DynamicObject dynamicObject : allocCollections) {
            // A bill is kept only when its cost account is enabled for process costing; ids that
            // the query did not return are dropped.
            if (enableProcessCostAccount.contains(dynamicObject.getLong("costaccount"))) {
                result.add(dynamicObject.getLong("id"));
            }
        }

        return result;
    }

}
