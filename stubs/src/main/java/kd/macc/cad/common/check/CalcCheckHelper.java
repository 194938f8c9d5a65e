// Stand-in for the sibling module's kd.macc.cad.common.check.CalcCheckHelper: builds the check actions of a check run
// from the check configuration in the business-data store, and tells whether a task was cancelled.
//
// Configuration read: cad_checktask (caltype, appnum, entryentity{checkitem, level, isenable}) whose checkitem points
// at cad_checkitem (number, name, classname = full name of the check action class).
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalcCheckHelper {
    private static final Logger LOG = Logger.getLogger(CalcCheckHelper.class.getName());
    /** Status of a cancelled task record. */
    private static final String STATUS_CANCELLED = "99";

    /** True when the task record was cancelled (sca_taskrecord.status = "99"). */
    public static boolean calcIsInterrupt(long taskRecordId) {
        DynamicObject record = QueryServiceHelper.queryOne("sca_taskrecord", "status",
                new QFilter[] {new QFilter("id", "=", taskRecordId)});
        return record != null && STATUS_CANCELLED.equals(record.getString("status"));
    }

    /**
     * One action per check item: the enabled items configured for calType/appNum, limited to checkItemIds when
     * that list is not empty; a listed item that is not configured runs with level "2". Each action gets the
     * shared context and its own single-check context.
     */
    public static List<AbstractCalcCheckAction> getCheckActionList(CalcCheckContext context, List<Long> checkItemIds,
            String calType, String appNum) {
        // item id -> {name, classname, level}
        Map<Long, String[]> items = new LinkedHashMap<>();
        QFilter filter = new QFilter("caltype", "=", calType);
        filter.and("appnum", "=", appNum);
        filter.and("entryentity.isenable", "=", Boolean.TRUE);
        for (DynamicObject row : QueryServiceHelper.query("cad_checktask",
                "entryentity.checkitem.id itemid,entryentity.checkitem.name itemname,"
                        + "entryentity.checkitem.classname classname,entryentity.level level",
                filter.toArray())) {
            items.put(row.getLong("itemid"),
                    new String[] {row.getString("itemname"), row.getString("classname"), row.getString("level")});
        }
        boolean limited = checkItemIds != null && !checkItemIds.isEmpty();
        if (limited) {
            items.keySet().retainAll(checkItemIds);
            List<Long> missing = new ArrayList<>(checkItemIds);
            missing.removeAll(items.keySet());
            if (!missing.isEmpty()) {
                for (DynamicObject row : QueryServiceHelper.query("cad_checkitem", "id,name,classname",
                        new QFilter[] {new QFilter("id", "in", missing)})) {
                    items.put(row.getLong("id"), new String[] {row.getString("name"), row.getString("classname"), "2"});
                }
            }
        }
        List<AbstractCalcCheckAction> actions = new ArrayList<>(items.size());
        for (Map.Entry<Long, String[]> item : items.entrySet()) {
            String[] info = item.getValue();
            AbstractCalcCheckAction action;
            try {
                action = (AbstractCalcCheckAction) Class.forName(info[1]).newInstance();
            } catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
                LOG.warning("check item " + item.getKey() + ": no check action class " + info[1]);
                continue;
            }
            action.setContext(context);
            if (action instanceof AbstractSingleCalcCheckAction) {
                SingleCalcCheckContext single = ((AbstractSingleCalcCheckAction) action).getSingleCheckContext();
                single.setCheckItemName(info[0]);
                if (info[2] != null && !info[2].trim().isEmpty()) {
                    single.setCheckLevel(info[2]);
                }
            }
            actions.add(action);
        }
        return actions;
    }
}
