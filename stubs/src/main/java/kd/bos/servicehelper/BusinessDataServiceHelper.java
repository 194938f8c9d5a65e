// Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper (loads business objects from the in-memory store).
package kd.bos.servicehelper;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.ReadWhere;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads whole objects (header and entries; the select list names properties, it does not project) as copies of
 * the stored bills; a change reaches the store only through SaveServiceHelper. A missing pk gives null.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Query.meta(entity));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> l = Query.bills(entity, new QFilter[]{new QFilter("id", "=", pk)});
        return l.isEmpty() ? null : Query.copy(l.get(0));
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProps) {
        return loadSingle(pk, entity);
    }

    /**
     * No cache is kept in this stub, unlike the platform: this and the other FromCache methods
     * read the store on every call and return fresh copies.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, MainEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProps) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProps, QFilter[] filters) {
        List<DynamicObject> l = Query.bills(entity, filters);
        return l.isEmpty() ? null : Query.copy(l.get(0));
    }

    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
        List<DynamicObject> l = Query.bills(entity, filters);
        DynamicObject[] out = new DynamicObject[l.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = Query.copy(l.get(i));
        }
        return out;
    }

    /** Objects of an annotated ORM class by pk (through its data manager). */
    public static Object[] load(Object[] pks, IDataEntityType type) {
        List<Object> out = new ArrayList<>();
        for (Object pk : pks) {
            ReadWhere where = new ReadWhere("fid = ?",
                    Collections.singletonList(new SqlParameter("fid", Types.BIGINT, pk)));
            Collections.addAll(out, DataManagerUtils.getDataManager(type).read(where));
        }
        return out.toArray();
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : Query.bills(entity, filters)) {
            out.put(o.getPkValue(), Query.copy(o));
        }
        return out;
    }

}
