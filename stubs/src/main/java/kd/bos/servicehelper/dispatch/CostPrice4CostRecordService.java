// Stand-in for another application's service fi/cal CostPrice4CostRecordService (cost-record update from cost prices), called through DispatchServiceHelper.invokeBizService.
// PLAIN STAND-IN: the real service is a whole engine of that application; this one only answers the success form
// its caller reads and changes nothing.
package kd.bos.servicehelper.dispatch;

import java.util.HashMap;
import java.util.Map;

public class CostPrice4CostRecordService {

    /** updateCostFromCostPrice({acct: materials}, {priceobject, entityobject[, isupdatebal]}): success "1". */
    public static Object updateCostFromCostPrice(Object[] args) {
        // The arguments go unread and every call answers success "1", where the real service
        // updates cost records from them.
        Map<String, Object> result = new HashMap<>();
        result.put("success", "1");
        result.put("msg", "");
        return result;
    }
}
