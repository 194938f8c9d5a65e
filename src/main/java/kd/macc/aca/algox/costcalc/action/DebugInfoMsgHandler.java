/*
 * Collects free-text diagnostics for one sub task of a task record. Each call logs the message
 * first. Then, under a lock, it reloads the whole sca_taskrecord, appends the text to the entry
 * row whose seq equals taskSeq and saves the record. Doing the reload and the update inside one
 * lock keeps two handlers in the same process from overwriting each other's appended text.
 */
package kd.macc.aca.algox.costcalc.action;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Appends diagnostic text to the big-text field (subparam_tag) of one task-record row, the row with
 * the given seq of the given sca_taskrecord. Serializable, because it travels inside the arguments
 * of AlgoX functions; writes are serialized across threads.
 */
public class DebugInfoMsgHandler implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(DebugInfoMsgHandler.class);
    /** Same cap as the engine uses for subparam_tag. */
    private static final int MAX_LEN = 2000000;
    /**
     * Static, so every handler instance in one JVM shares this lock, whatever its task record.
     */
    private static final Object LOCK = new Object();

    private final Long taskRecordId;
    private final int taskSeq;

    public DebugInfoMsgHandler(Long taskRecordId, int taskSeq) {
        this.taskRecordId = taskRecordId;
        this.taskSeq = taskSeq;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public int getTaskSeq() {
        return taskSeq;
    }

    /**
     * Appends msg to the row's subparam_tag. Without a task record or a matching row, the message is
     * only logged.
     */
    public void dealInfoMsg(String msg) {
        if (msg == null || msg.isEmpty()) {
            return;
        }
        // Logged before the record id is checked, so the text reaches the log even when it never
        // reaches the database.
        logger.info("taskRecord {} seq {}: {}", taskRecordId, taskSeq, msg);
        // A null or 0 id means there is no task record to write to.
        if (taskRecordId == null || taskRecordId.longValue() == 0L) {
            return;
        }
        synchronized (LOCK) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, "sca_taskrecord");
            if (record == null) {
                return;
            }
            DynamicObjectCollection entrys = record.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                if (entry.getInt("seq") != taskSeq) {
                    continue;
                }
                String old = entry.getString("subparam_tag");
                String text = (old == null ? "" : old) + msg;
                // Truncation keeps the head of the text. For example, 1,999,990 stored chars plus
                // a 20-char message give 2,000,010 and are cut to 2,000,000, so the last 10 chars
                // of the new message are lost. Once the field is full, every later message is
                // dropped entirely.
                if (text.length() > MAX_LEN) {
                    text = text.substring(0, MAX_LEN);
                }
                entry.set("subparam_tag", text);
                SaveServiceHelper.update(record);
                // Only the first row with a matching seq is written; with no matching row nothing
                // is saved.
                return;
            }
        }
    }
}
