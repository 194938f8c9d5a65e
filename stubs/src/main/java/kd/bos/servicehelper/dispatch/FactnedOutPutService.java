// Stand-in for another application's service macc/cad factnedOutPutService (real-time collection: importCompletion), called through DispatchServiceHelper.invokeBizService.
// PLAIN STAND-IN: the real service is a whole engine of that application; this one only answers the success form
// its caller reads and changes nothing.
package kd.bos.servicehelper.dispatch;

import java.util.HashMap;
import java.util.Map;

public class FactnedOutPutService {

    /** importCompletion(collectParam, orderEntryIds, org, costaccount, costcenters, manuOrgs, app, null): not of type "mutex", i.e. collected. */
    public static Object importCompletion(Object[] args) {
        // The arguments go unread and every call answers success, where the real service collects
        // completions from them.
        Map<String, String> result = new HashMap<>();
        result.put("type", "success");
        result.put("msg", "");
        return result;
    }
}
