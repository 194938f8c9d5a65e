// Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper (deletes bills from the in-memory store).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

/** Deletes the bills that pass the filters; returns how many. */
public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject b : Query.bills(entity, filters)) {
            if (Store.remove(entity, b.getPkValue()) != null) {
                n++;
            }
        }
        return n;
    }
}
