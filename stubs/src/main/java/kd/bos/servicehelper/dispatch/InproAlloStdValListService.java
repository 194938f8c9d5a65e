// Stand-in for another application's service macc/cad InproAlloStdValListService (custom allocation standard values), called through DispatchServiceHelper.invokeBizService.
// PLAIN STAND-IN: the real service is a whole engine of that application; this one only answers the success form
// its caller reads and changes nothing.
package kd.bos.servicehelper.dispatch;

public class InproAlloStdValListService {

    /** inproCal(org, costaccount, period, "0"): a message the caller logs. */
    public static Object inproCal(Object[] args) {
        // Org, costaccount and period go unread, where the real service computes standard values
        // from them.
        return "success";
    }
}
