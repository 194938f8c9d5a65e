// Stand-in for the sibling module's kd.macc.cad.common.helper.MultiPartCcHelper.
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Logs each bill whose entries' cost objects span several cost centers.
 */
public class MultiPartCcHelper {
    private static final Logger LOG = Logger.getLogger(MultiPartCcHelper.class.getName());

    /**
     * Looks for allocation bills (aca_matalloc) whose cost objects belong to several cost centers and logs them;
     * the stand-in keeps no multi-part mark, so nothing is written.
     */
    public static void checkIfMultiPartCc(List<DynamicObject> bills) {
        if (bills == null) {
            return;
        }
        for (DynamicObject bill : bills) {
            Set<Object> costCenters = new HashSet<>();
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                Object costObject = entry.get("costobejctentry");
                if (costObject instanceof DynamicObject && ((DynamicObject) costObject).get("costcenter") != null) {
                    costCenters.add(((DynamicObject) costObject).get("costcenter"));
                }
            }
            if (costCenters.size() > 1) {
                LOG.info("allocation bill " + bill.getString("billno") + " spans cost centers " + costCenters);
            }
        }
    }
}
