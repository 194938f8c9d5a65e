// Stand-in for the sibling module's kd.macc.cad.common.helper.MaccBizMetricsServiceHelper: a metrics sink that
// only logs.
package kd.macc.cad.common.helper;

import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Writes each metric as a fine-level log line only.
 */
public class MaccBizMetricsServiceHelper {
    private static final Logger LOG = Logger.getLogger(MaccBizMetricsServiceHelper.class.getName());

    public static void record(String appId, String formId, String metric, Date time, Map<String, String> labels,
            long value) {
        LOG.fine(appId + "/" + formId + " " + metric + "=" + value + " " + labels + " at " + time);
    }
}
