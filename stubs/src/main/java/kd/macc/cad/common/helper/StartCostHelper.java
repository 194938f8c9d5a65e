// Stand-in for the sibling module's kd.macc.cad.common.helper.StartCostHelper.
package kd.macc.cad.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps every given cost account id to aca.
 */
public class StartCostHelper {

    /**
     * The application that runs costing for each cost account ("aca" actual / "sca" standard): the
     * stand-in store holds actual-cost accounts only, so every account maps to "aca".
     */
    public static Map<Long, String> getAppNumberByStartCost(Set<Long> costAccountIds) {
        Map<Long, String> result = new HashMap<>();
        if (costAccountIds != null) {
            for (Long id : costAccountIds) {
                result.put(id, "aca");
            }
        }
        return result;
    }
}
