// Stand-in for another application's service fi/calx CalculateOutService (out-bound cost calculation of inventory accounting), called through DispatchServiceHelper.invokeBizService.
// PLAIN STAND-IN: the real service is a whole engine of that application; this one only answers the success form
// its caller reads and changes nothing.
package kd.bos.servicehelper.dispatch;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.TimeServiceHelper;

public class CalculateOutService {

    /** calculateOutForResult(commonParam, [{costaccount, calscheme, materials}]): no failed materials. */
    public static Object calculateOutForResult(Object[] args) {
        Map<String, Object> result = new HashMap<>();
        Date now = TimeServiceHelper.now();
        result.put("failMatInfos", new HashMap<Long, Map<String, String>>());
        result.put("startTime", now);
        result.put("endTime", now);
        return result;
    }
}
