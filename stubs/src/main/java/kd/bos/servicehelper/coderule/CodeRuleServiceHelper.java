// Stand-in for the platform's kd.bos.servicehelper.coderule.CodeRuleServiceHelper (bill numbers by code rule; here entity prefix + date + counter).
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final AtomicLong SEQ = new AtomicLong();

    /** count new numbers such as "ACA_CALCREPORT-20240131-000001". */
    public static String[] getBatchNumber(String entity, DynamicObject data, String orgId, int count) {
        // The platform applies the entity's configured code rule; data and orgId are ignored here,
        // and one counter is shared by all entities.
        String prefix = entity.toUpperCase() + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = prefix + String.format("%06d", SEQ.incrementAndGet());
        }
        return numbers;
    }
}
