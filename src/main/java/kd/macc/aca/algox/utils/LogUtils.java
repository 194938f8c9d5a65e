/*
 * Prefixes each log line with the run's key in square brackets, so all lines of one run can be
 * found together whichever logger or level wrote them.
 */
package kd.macc.aca.algox.utils;

import java.util.Collection;

import kd.bos.logging.Log;
import kd.bos.util.StringUtils;

/**
 * Run-scoped logging. Every line is tagged with the run's key: the log unique key or the calc
 * report id of the run.
 */
public class LogUtils {

    private LogUtils() {
    }

    public static void logInfo(Object logKey, Log logger, String msg) {
        logger.info(tag(logKey, msg));
    }

    public static void logError(Object logKey, Log logger, String msg) {
        logger.error(tag(logKey, msg));
    }

    /**
     * Logs a title followed by the id collection, e.g. "[123] 物料：[1, 2] (2)".
     */
    public static void logInfoIdColl(Object logKey, Log logger, String title, Collection<Long> ids) {
        // A null collection logs as "null (0)".
        int size = ids == null ? 0 : ids.size();
        logger.info(tag(logKey, String.format("%s%s (%s)", title, ids, size)));
    }

    /**
     * Logs only while a debug keyword is set for the run.
     */
    public static void logDebugInfo(String logKey, String debugKeyword, Log logger, String msg) {
        // With no debug keyword, the message is neither tagged nor written.
        if (StringUtils.isNotEmpty(debugKeyword)) {
            logger.info(tag(logKey, "[debug " + debugKeyword + "] " + msg));
        }
    }

    private static String tag(Object logKey, String msg) {
        // A null key gives "[] "; other keys are trimmed, so " 42 " gives "[42] ".
        return "[" + (logKey == null ? "" : String.valueOf(logKey).trim()) + "] " + msg;
    }
}
