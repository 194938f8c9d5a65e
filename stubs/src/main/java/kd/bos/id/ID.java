// Stand-in for the platform's kd.bos.id.ID (id generator; here the store's counter, which counts up above every loaded id).
package kd.bos.id;

import kd.bos.stub.Store;

public class ID {

    public static long genLongId() {
        return Store.newId();
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
