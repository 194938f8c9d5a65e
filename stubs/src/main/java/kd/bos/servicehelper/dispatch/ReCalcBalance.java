// Stand-in for another application's service fi/calx ReCalcBalance (balance recalculation of inventory accounting), called through DispatchServiceHelper.invokeBizService.
// PLAIN STAND-IN: the real service is a whole engine of that application; this one only answers the success form
// its caller reads and changes nothing.
package kd.bos.servicehelper.dispatch;

public class ReCalcBalance {

    /** reCalBalByOtherSys({costaccount, periodId}): the caller ignores the answer. */
    public static Object reCalBalByOtherSys(Object[] args) {
        // The arguments go unread and no balance is recalculated, unlike the real service.
        return null;
    }
}
