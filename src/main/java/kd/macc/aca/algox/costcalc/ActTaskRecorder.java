/*
 * Keeps an in-memory task record header for one cost-calculation run, and writes its progress,
 * status and per-step rows to stored task record data and, optionally, to a calculation report.
 * loadOrCreateTaskRecord must run first: it loads the header and rows for the id in the context's
 * input args, or builds them from the task configuration's entries and saves them. Several other
 * methods do nothing while no header is held. Rows are kept in a map keyed by task-config detail
 * id, or by entry id when that key is already taken. Some detail updates edit the cached
 * "sca_taskrecord" form object, while others write the typed row with dirty flags marking the
 * changed fields.
 */
package kd.macc.aca.algox.costcalc;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.datamanager.ReadWhere;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.algox.costcalc.common.ActCalcReportEntryRow;
import kd.macc.aca.algox.costcalc.common.ActCalcReportHeader;
import kd.macc.aca.algox.costcalc.common.ActTaskRecordEntryRow;
import kd.macc.aca.algox.costcalc.common.ActTaskRecordHeader;
import kd.macc.aca.algox.enums.CalcReportResultEnum;
import kd.macc.aca.algox.utils.AcaAlgoxEmptyOrZeroUtils;
import kd.macc.aca.algox.utils.AcaAlgoxTimeUtils;

import org.apache.commons.lang3.StringUtils;

public class ActTaskRecorder {
    protected static final Log logger = LogFactory.getLog(ActTaskRecorder.class);
    /**
     * ORM entity types are resolved lazily by their getters on first use and then reused.
     */
    private IDataEntityType recordHeadType;
    private IDataEntityType recordEntryType;
    /**
     * Set only by loadOrCreateTaskRecord and stays null until then.
     */
    private ActTaskRecordHeader taskRecord; //任务记录

    /**
     * Optional report; updateAndSaveCalcReport does nothing while this is null.
     */
    private ActCalcReportHeader calcReport;

    public IDataEntityType getRecordHeadType() {
        if (recordHeadType == null) {
            recordHeadType = OrmUtils.getDataEntityType(ActTaskRecordHeader.class);
        }
        return recordHeadType;
    }

    public IDataEntityType getRecordEntryType() {
        if (recordEntryType == null) {
            recordEntryType = OrmUtils.getDataEntityType(ActTaskRecordEntryRow.class);
        }
        return recordEntryType;
    }


    public ActTaskRecordHeader getTaskRecord() {
        return taskRecord;
    }


    public ActCalcReportHeader getCalcReport() {
        return calcReport;
    }

    public void setCalcReport(ActCalcReportHeader calcReport) {
        this.calcReport = calcReport;
    }

    /**
     * A null or 0 id gets a new global id. A non-zero id whose header loads is returned as is. A
     * non-zero id with no stored header gets a new record under that same id. Each created case
     * writes the id back into the input args, so later calls load the saved record instead of
     * creating another.
     */
    public ActTaskRecordHeader loadOrCreateTaskRecord(ActCostCalcContext context) {
        Long id = context.getInputArgs().getTaskRecordId();

        // The null test comes first so that Long.compare never unboxes a null id.
        if (id != null && Long.compare(0L, id) != 0) {
            taskRecord = loadTaskRecord(id);
            if (taskRecord != null) {
                return taskRecord;
            }
        } else {
            id = DBServiceHelper.genGlobalLongId();
        }

        taskRecord = createAndSaveTaskRecord(context, id);
        context.getInputArgs().setTaskRecordId(id);
        return taskRecord;
    }

    /**
     * Adds a progress delta to the header. Only a delta of 100 or more sets exactly 100. Otherwise
     * the sum is capped at 99: 95 + 10 = 105 is stored as 99, while 95 + 100 is stored as 100. A
     * negative delta lowers progress.
     */
    public void upateTaskRecord(int mProgess, String status) {
        if (taskRecord == null) {
            return;
        }
        int totalProgress = taskRecord.getProgress() + mProgess;
        logger.info(String.format("更新进度： %s + %s = %s",
                taskRecord.getProgress(),
                mProgess,
                totalProgress));
        if (mProgess >= 100) {
            taskRecord.setProgress(100);
        } else {
            if (totalProgress >= 100) {
                totalProgress = 99; // 不能等于100
            }
            taskRecord.setProgress(totalProgress);
        }

        // Time is recomputed from the start time to now through getSecond on each call; it is not
        // added to the old value.
        taskRecord.setTime(AcaAlgoxTimeUtils.getSecond(taskRecord.getStartTime(), new Date()));
        // A null status leaves the stored status as it is, by clearing its dirty flag, while
        // progress and time are always marked.
        if (status != null) {
            taskRecord.setStatus(status);
            taskRecord.setDirtyFlag("Status");
        } else {
            taskRecord.setDirtyFlagFalse("Status");
        }
        taskRecord.setDirtyFlag("Progress");
        taskRecord.setDirtyFlag("Time");

        BusinessDataWriter.update(getRecordHeadType(), new Object[]{taskRecord});
    }

    /**
     * Writes the header as it stands, for fields that callers changed directly on getTaskRecord().
     */
    public void saveHeader() {
        if (taskRecord != null) {
            BusinessDataWriter.update(getRecordHeadType(), new Object[]{taskRecord});
        }
    }

    /**
     * Copies progress, time and status into the report's type, then rebuilds the report rows from
     * the in-memory row map in the map's iteration order. Rows are saved before the report header
     * is updated.
     */
    public void updateAndSaveCalcReport() {
        if (taskRecord == null) {
            return;
        }
        if (calcReport == null) {
            return;
        }

        calcReport.setProgress(taskRecord.getProgress());
        calcReport.setUsetime(taskRecord.getTime());
        calcReport.setType(taskRecord.getStatus());

        // Clearing first keeps repeated calls from piling up duplicate report rows.
        calcReport.getEntryRows().clear();
        Iterator<Map.Entry<Long, ActTaskRecordEntryRow>> it = taskRecord.getEntryRows().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, ActTaskRecordEntryRow> entry = it.next();
            ActTaskRecordEntryRow entryRow = entry.getValue();

            ActCalcReportEntryRow rptEntryRow = calcReport.addNewEntryRow();
            rptEntryRow.setEntryId(entryRow.getEntryId());
            rptEntryRow.setItem(entryRow.getSubName());
            rptEntryRow.setResult(entryRow.getSubStatus());
            // The millisecond count is stored as text, so 1500 becomes "1500".
            rptEntryRow.setCnsmtime(entryRow.getSubTime() + "");
            rptEntryRow.setCheckdesc(entryRow.getDetail());
        }

        BusinessDataWriter.save(ActCalcReportEntryRow.getDataEntityType(), calcReport.getEntryRows().toArray());
        BusinessDataWriter.update(ActCalcReportHeader.getDataEntityType(), new Object[]{calcReport});
    }

    /**
     * A null detail leaves the stored detail unchanged.
     */
    public void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq) {
        upateTaskRecordDetail(taskConfigDetailId, status, seq, null);
    }

    /**
     * Loads the record's form object from cache, updates every row that matches both config id and
     * seq, then saves the whole object; the in-memory rows are not touched. Needs a loaded header
     * and a non-null taskConfigDetailId. Status 2 stamps a start time only if the row has none.
     * Statuses 4, 7 and 8 overwrite subtime with the milliseconds from start to now; they do not
     * add to the old value.
     */
    public void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq, String detail) {
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(getTaskRecord().getId(),
                "sca_taskrecord");
        if (record != null) {
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                if (taskConfigDetailId.compareTo(entry.getLong("detailconfig")) == 0
                        && entry.getInt("seq") == seq) {
                    entry.set("substatus", status);
                    if ("2".equals(status) && entry.getDate("substarttime") == null) {
                        entry.set("substarttime", new Date());
                    }
                    if ("4".equals(status) || "7".equals(status) || "8".equals(status)) {
                        long time = AcaAlgoxTimeUtils.getMilliSecond(
                                entry.getDate("substarttime"), new Date());
                        // A negative span is stored as 0.
                        entry.set("subtime", time > 0L ? time : 0L);
                    }
                    if (!StringUtils.isEmpty(detail)) {
                        // Keeps at most the first 250 characters: a 300-character detail is cut to
                        // 250, and shorter text is stored whole.
                        detail = StringUtils.substring(detail, 0, 250);
                        entry.set("detail", detail);
                    }
                }
            }
            SaveServiceHelper.update(record);
        }
    }

    /**
     * Does the same as the four-argument overload, but only statuses 4 and 7 set the time. It also
     * mirrors the status into the matching in-memory row, appends subParam to subparam_tag and
     * sets subnextentity. synchronized makes calls to this overload on one recorder run one at a
     * time, so their load, edit and save steps do not interleave.
     */
    public synchronized void upateTaskRecordDetail(Long taskConfigDetailId, String status, int seq, String detail,
            String subParam, String subNextEntity) {
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(getTaskRecord().getId(),
                "sca_taskrecord");
        if (record != null) {
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                if (taskConfigDetailId.compareTo(entry.getLong("detailconfig")) == 0
                        && entry.getInt("seq") == seq) {
                    Long entryId = entry.getLong("id");

                    // The in-memory map is keyed by config id or, for repeated configs, by entry
                    // id; this lookup tries the entry id, then the config id for the same row.
                    if (getTaskRecord().getEntryRows().containsKey(entryId)) {
                        getTaskRecord().getEntryRows().get(entryId).setSubStatus(status);
                    } else if (getTaskRecord().getEntryRows().containsKey(taskConfigDetailId)
                            && Long.valueOf(getTaskRecord().getEntryRows().get(taskConfigDetailId).getEntryId())
                                    .equals(entryId)) {
                        getTaskRecord().getEntryRows().get(taskConfigDetailId).setSubStatus(status);
                    }

                    entry.set("substatus", status);
                    if ("2".equals(status) && entry.getDate("substarttime") == null) {
                        entry.set("substarttime", new Date());
                    }
                    if ("4".equals(status) || "7".equals(status)) {
                        long time = AcaAlgoxTimeUtils.getMilliSecond(
                                entry.getDate("substarttime"), new Date());
                        entry.set("subtime", time > 0L ? time : 0L);
                    }
                    if (!StringUtils.isEmpty(detail)) {
                        detail = StringUtils.substring(detail, 0, 250);
                        entry.set("detail", detail);
                    }
                    //维护value大字段

                    String infoMsg = entry.getString("subparam_tag");
                    // Each call appends to the text already saved, so "a" followed by "b" gives
                    // "ab".
                    infoMsg += subParam;
                    // The plain subparam field is emptied; the full text lives in subparam_tag.
                    entry.set("subparam", "");
                    entry.set("subparam_tag", infoMsg);

                    // Overwritten on every match, even with null.
                    entry.set("subnextentity", subNextEntity);
                }
            }
            SaveServiceHelper.update(record);
        }
    }


    /**
     * 更新任务记录明细
     *
     * @param taskConfigDetailId
     * @param status
     */
    public void upateTaskRecordDetail(Long taskConfigDetailId, String status) {
        if (taskRecord == null || taskConfigDetailId == null) {
            return;
        }
        ActTaskRecordEntryRow recordEntryRow = taskRecord.getEntryRows().get(taskConfigDetailId);
        if (recordEntryRow == null) {
            return;
        }
        recordEntryRow.setSubStatus(status);
        recordEntryRow.setDirtyFlag("SubStatus");
        if ("2".equals(status)) {
            recordEntryRow.setSubStartIime(TimeServiceHelper.now()); // 记录开始时间。
            recordEntryRow.setDirtyFlag("SubStartIime");
        }
        if ("4".equals(status) || "7".equals(status)) {
            // 累计时间。
            long oldTime = recordEntryRow.getSubTime();
            // For example, an old subtime of 2000 ms and a start 3 s ago give 3000 + 2000 = 5000.
            Long subTime = AcaAlgoxTimeUtils.getMilliSecond(recordEntryRow.getSubStartIime(), TimeServiceHelper.now());
            recordEntryRow.setSubTime(subTime + oldTime);
            recordEntryRow.setDirtyFlag("SubTime");
        }
        BusinessDataWriter.update(getRecordEntryType(), new Object[]{recordEntryRow});
    }

    /**
     * 保存任务记录明细
     *
     * @param item          子任务名称
     * @param taskDetailId  子任务配置明细Id
     * @return 记录明细的序号
     */
    public int saveTaskRecordEntry(String item, Long taskDetailId, String status) {
        return saveTaskRecordEntry(item, taskDetailId, status, null);
    }

    /**
     * Returns only the seq part of saveTaskRecordEntryRtEntryId's result.
     */
    public int saveTaskRecordEntry(String item, Long taskDetailId, String status, String bigtext) {
        return saveTaskRecordEntryRtEntryId(item, taskDetailId, status, bigtext).t1;
    }

    /**
     * Appends a new row with a new global entry id and a seq one past the stored row count. It
     * files the row in the map under its config id, or under its entry id if that key is taken,
     * and saves it. Returns (seq, entry id), or (0, 0) when no header is loaded.
     */
    public Tuple2<Integer, Long> saveTaskRecordEntryRtEntryId(String item, Long taskDetailId, String status,
            String bigtext) {
        if (taskRecord == null) {
            return new Tuple2<Integer, Long>(0, 0L);
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(getTaskRecord().getId(),
                "sca_taskrecord");
        DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
        // With 3 stored rows, the new row gets seq 4.
        int seq = entrys.size() + 1;
        long itemId = DBServiceHelper.genGlobalLongId();

        if (record != null) {
            ActTaskRecordEntryRow recordRow = new ActTaskRecordEntryRow();
            recordRow.setEntryId(itemId);
            recordRow.setId(getTaskRecord().getId());
            recordRow.setSeq(seq);
            recordRow.setDetailConfig(taskDetailId);
            recordRow.setSubName(item);
            recordRow.setSubStatus(status);
            recordRow.setSubStartIime(new Date());
            recordRow.setSubStatus("1");

            // Large text goes into the tag field with SubParam left blank, the same layout the
            // six-argument detail update keeps.
            if (StringUtils.isNotEmpty(bigtext)) {
                recordRow.setSubParam("");
                recordRow.setSubParam_Tag(bigtext);
            }

            // The first row for a config keeps the config-id key, so lookups by config id in other
            // methods reach only that first row.
            if (!getTaskRecord().getEntryRows().containsKey(recordRow.getDetailConfig())) {
                getTaskRecord().getEntryRows().put(recordRow.getDetailConfig(), recordRow);
            } else {
                getTaskRecord().getEntryRows().put(recordRow.getEntryId(), recordRow);
            }

            SaveServiceHelper.save(getRecordEntryType(), new Object[]{recordRow});
        }

        return new Tuple2<Integer, Long>(seq, itemId);
    }

    /**
     * 保存任务记录明细的记录信息及下个页面参数
     *
     * @param taskConfigDetailId
     * @param detail
     * @param nextPagePara
     */
    public void upateTaskRecordDetailPara(Long taskConfigDetailId, String detail, String nextPagePara) {
        if (taskRecord == null || taskConfigDetailId == null) {
            return;
        }
        ActTaskRecordEntryRow recordEntryRow = taskRecord.getEntryRows().get(taskConfigDetailId);
        if (recordEntryRow == null) {
            return;
        }
        recordEntryRow.setDetail(detail);
        recordEntryRow.setSubParam(nextPagePara);
        recordEntryRow.setDirtyFlag("Detail");
        recordEntryRow.setDirtyFlag("SubParam");
        BusinessDataWriter.update(getRecordEntryType(), new Object[]{recordEntryRow});
    }

    /**
     * Builds a header with status 2, progress 0, time 0, start time now and the current user as
     * executor. Each config entry becomes one row, with seq counting up from 1 and status 1. The
     * header is saved before its rows.
     */
    private ActTaskRecordHeader createAndSaveTaskRecord(ActCostCalcContext context, Long taskRecordId) {
        DynamicObject taskConfig = context.getTaskConfig();
        ActTaskRecordHeader recordHeader = new ActTaskRecordHeader();
        Date startTime = TimeServiceHelper.now();

        recordHeader.setId(taskRecordId);
        recordHeader.setTaskName(taskConfig.getString("name"));
        recordHeader.setStartTime(startTime);
        recordHeader.setTime(0L);
        recordHeader.setStatus("2"); // 进行
        recordHeader.setProgress(0);// 进度
        recordHeader.setExecutor(RequestContext.get().getCurrUserId());// 执行人
        recordHeader.setNextPage(taskConfig.getString("nextentity"));
        recordHeader.setTaskConfig(context.getTaskConfigId());// 任务配置

        DynamicObjectCollection taskConfigEntrys = taskConfig.getDynamicObjectCollection("entryentity");

        int seq = 1;
        for (DynamicObject entry : taskConfigEntrys) {
            ActTaskRecordEntryRow recordRow = new ActTaskRecordEntryRow();
            recordRow.setEntryId(DBServiceHelper.genGlobalLongId());
            recordRow.setId(taskRecordId);
            recordRow.setSeq(seq);
            // The config entry's primary key is cast to Long, so it must be a Long.
            recordRow.setDetailConfig((Long) entry.getPkValue());
            recordRow.setSubName(entry.getString("subname"));
            recordRow.setSubNextEntity(entry.getString("subnextentity"));
            recordRow.setSubStatus("1"); // 未开始
            // 第一个标记开始时间
            if (seq == 1) {
                recordRow.setSubStartIime(startTime);
            }
            recordHeader.getEntryRows().put(recordRow.getDetailConfig(), recordRow);
            seq++;
        }

        SaveServiceHelper.save(getRecordHeadType(), new Object[]{recordHeader});

        // When the configuration has no entries, the row save is skipped.
        if (!recordHeader.getEntryRows().isEmpty()) {
            SaveServiceHelper.save(getRecordEntryType(), recordHeader.getEntryRows().values().toArray());
        }
        return recordHeader;
    }

    /**
     * Returns null when no header exists for the id. Rows are read separately by fid and keyed by
     * config id, or by entry id when the config id is already taken.
     */
    private ActTaskRecordHeader loadTaskRecord(Long taskRecordId) {
        Object[] recordObjs = BusinessDataServiceHelper.load(new Object[]{taskRecordId}, this.getRecordHeadType());
        if (recordObjs == null || recordObjs.length == 0) {
            return null;
        }
        ActTaskRecordHeader recordHead = (ActTaskRecordHeader) recordObjs[0];
        IDataManager dataManager = DataManagerUtils.getDataManager(getRecordEntryType());
        dataManager.setSelectHeadOnly(true);
        List<SqlParameter> sqlParams = new ArrayList<SqlParameter>(1);
        // Selects the rows by the header id, bound as BIGINT.
        sqlParams.add(new SqlParameter("fid", java.sql.Types.BIGINT, taskRecordId));
        ReadWhere where = new ReadWhere("fid = ?", sqlParams);
        Object[] entryObjs = dataManager.read(where);
        // Rows are filed in read order, so the first row read for each config gets the config-id
        // key.
        for (Object entryObj : entryObjs) {
            ActTaskRecordEntryRow entryRow = (ActTaskRecordEntryRow) entryObj;
            if (!recordHead.getEntryRows().containsKey(entryRow.getDetailConfig())) {
                recordHead.getEntryRows().put(entryRow.getDetailConfig(), entryRow);
            } else {
                recordHead.getEntryRows().put(entryRow.getEntryId(), entryRow);
            }
        }
        return recordHead;
    }

    /**
     * 更新结果报告头额外数据
     *
     * @param checkResultId
     * @param context
     */
    public void upateTaskRecordHander(Long checkResultId, ActCostCalcContext context) {
        if (AcaAlgoxEmptyOrZeroUtils.isEmpty(checkResultId)) {
            return;
        }
        DynamicObject checkResult = BusinessDataServiceHelper.loadSingleFromCache(checkResultId, "aca_calcreport");
        if (context.getCheckNoPassCount().intValue() > 0) { //检查不通过
            checkResult.set("type", CalcReportResultEnum.CALCREPORT_FAIL.getValue());
        } else if (context.getCheckRemaindCount().intValue() > 0) {
            checkResult.set("type", "5");
        } else {
            checkResult.set("type", CalcReportResultEnum.CALCREPORT_SUC.getValue());
        }
        // A time of 0 or less is stored as 1, so 0 becomes 1.
        long time = taskRecord.getTime();
        if (time <= 0L) {
            time = 1L;
        }
        checkResult.set("usetime", time);
        checkResult.set("progress", 100);
        SaveServiceHelper.save(new DynamicObject[]{checkResult});
    }
}
