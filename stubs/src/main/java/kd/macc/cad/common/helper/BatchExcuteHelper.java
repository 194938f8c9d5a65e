// Stand-in for the sibling module's kd.macc.cad.common.helper.BatchExcuteHelper.
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Repeats a query then delete of at most batchSize keys until a batch comes back short or empty.
 */
public class BatchExcuteHelper {

    /** Deletes the matching bills of entity, batchSize ids at a time. */
    public static void batchDelete(String entity, QFilter filter, int batchSize, boolean unused) {
        while (true) {
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[] {filter}, null, batchSize);
            if (ids.isEmpty()) {
                return;
            }
            DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "in", ids)});
            if (ids.size() < batchSize) {
                return;
            }
        }
    }
}
