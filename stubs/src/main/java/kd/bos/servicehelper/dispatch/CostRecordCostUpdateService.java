// Stand-in for another application's service fi/cal CostRecordCostUpdateService (cost-record update by sub-element), called through DispatchServiceHelper.invokeBizService.
// PLAIN STAND-IN: the real service is a whole engine of that application; this one only answers the success form
// its caller reads and changes nothing.
package kd.bos.servicehelper.dispatch;

import java.util.HashMap;

public class CostRecordCostUpdateService {

    /** updateCostByCostSubElement(calcParamList, {isupdatebal}): an empty map means success. */
    public static Object updateCostByCostSubElement(Object[] args) {
        return new HashMap<String, Object>();
    }
}
