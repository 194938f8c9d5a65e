// Stand-in for the platform's kd.bos.servicehelper.DBServiceHelper (global ids, from the same counter as kd.bos.id.ID).
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}
