// Stand-in internals (no platform counterpart): the in-memory business-data store, entity key -> id -> DynamicObject.
package kd.bos.stub;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/** The bills of every entity, by id (ascending); entry rows live inside their bills. See MetaReader for the API. */
public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000000L);

    private Store() {
    }

    /** Live map id -> bill of an entity (created empty when absent). */
    public static Map<Long, DynamicObject> entity(String key) {
        return DATA.computeIfAbsent(key.toLowerCase(), k -> new ConcurrentSkipListMap<>());
    }

    /** Live rows of one level (header, entry or sub-entry) over all bills of its entity. */
    public static List<DynamicObject> rows(EntityMeta level) {
        if (level.parent == null) {
            return new ArrayList<>(entity(level.key).values());
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject p : rows(level.parent)) {
            out.addAll(p.getDynamicObjectCollection(level.key));
        }
        return out;
    }

    /** Stores a bill (the object itself), giving ids to the bill and its entry rows that have none. */
    public static DynamicObject put(DynamicObject bill) {
        assignIds(bill);
        entity(bill.getMeta().root().key).put(bill.getLong("id"), bill);
        return bill;
    }

    /** Gives ids to the bill and its entry rows that have none, then stores a copy of it. */
    public static DynamicObject saveCopy(DynamicObject bill) {
        assignIds(bill);
        DynamicObject copy = bill.copyDeep();
        // added by B2: entry rows that SQL inserted before this bill was first saved stay with it (see SqlTables)
        kd.bos.db.SqlTables.keepSqlRows(entity(bill.getMeta().root().key).get(bill.getLong("id")), copy);
        entity(bill.getMeta().root().key).put(bill.getLong("id"), copy);
        return copy;
    }

    private static void assignIds(DynamicObject row) {
        long id = row.getLong("id");
        if (id == 0L) {
            row.set("id", newId());
        } else {
            seen(id);
        }
        for (EntityMeta e : row.getMeta().entries.values()) {
            DynamicObjectCollection c = row.getDynamicObjectCollection(e.key);
            int seq = 0;
            for (DynamicObject r : c) {
                seq++;
                if (r.getMeta().field("seq") != null && r.getInt("seq") == 0) {
                    r.set("seq", seq);
                }
                assignIds(r);
            }
        }
    }

    public static DynamicObject remove(String key, Object id) {
        Object l = FieldMeta.coerce("long", id);
        return l instanceof Long ? entity(key).remove(l) : null;
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Keeps new ids above an id that is in use (ids below 10^12 only, so huge ids do not move the counter). */
    public static void seen(long id) {
        if (id < 1000000000000L) {
            IDS.accumulateAndGet(id, Math::max);
        }
    }

    public static void clear() {
        DATA.clear();
    }
}
