/*
 * Keeps one percentage per progress id in a static concurrent map and logs every update; calls
 * with a null id are ignored. Both setProgress overloads end in store, so an absolute update and
 * later step updates act on the same stored value, and the stored value is always clamped to
 * 0..100.
 */
package kd.macc.aca.algox.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 进度工具：按进度标识记录当前进度（百分比）与提示文本，供界面轮询显示。
 */
public class ProgressHelper {

    private static final Log logger = LogFactory.getLog(ProgressHelper.class);

    /** progress id -> current percent (0..100) */
    private static final Map<String, Integer> PROGRESS = new ConcurrentHashMap<>();

    /**
     * Sets the progress to current/total (as a percentage, capped to 0..100).
     */
    public static void setProgress(String progressId, String text, int current, int total, String unit) {
        if (progressId == null) {
            return;
        }
        // 100L forces long arithmetic so that 100 * current cannot overflow int; for example 3 of
        // 8 gives 300 / 8 = 37, truncated, and a total of zero or less gives 0 instead of
        // dividing.
        int percent = total <= 0 ? 0 : (int) (100L * current / total);
        store(progressId, text, percent, unit);
    }

    /**
     * Advances the progress by step percent (capped at 100).
     */
    public static void setProgress(String progressId, String text, int step, String unit) {
        if (progressId == null) {
            return;
        }
        Integer old = PROGRESS.get(progressId);
        // An id with no stored value starts from 0; for example a stored 95 plus a step of 10
        // gives 105, which store clamps to 100.
        store(progressId, text, (old == null ? 0 : old) + step, unit);
    }

    private static void store(String progressId, String text, int percent, String unit) {
        // Clamps both ends, so a negative current or step stores 0, never a negative value.
        int value = Math.max(0, Math.min(100, percent));
        PROGRESS.put(progressId, value);
        logger.info("progress {}: {} {}{}", progressId, text, value, unit == null ? "" : unit);
    }
}
