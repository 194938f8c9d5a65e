// Stand-in for another application's service fi/calx RefreshGroupRecordService (refresh of the business group records), called through DispatchServiceHelper.invokeBizService.
// PLAIN STAND-IN: the real service is a whole engine of that application; this one only answers the success form
// its caller reads and changes nothing.
package kd.bos.servicehelper.dispatch;

public class RefreshGroupRecordService {

    /** refreshGroupRecord(costAccountIds): the caller ignores the answer. */
    public static Object refreshGroupRecord(Object[] args) {
        // The cost account ids go unread and no group record is refreshed, unlike the real
        // service.
        return null;
    }
}
