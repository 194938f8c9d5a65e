// Stand-in internals (no platform counterpart): the data manager of an annotated ORM class; it reads and writes the
// class's table through the SQL interpreter (kd.bos.db.SqlTables), so the rows land in the in-memory store.
package kd.bos.orm.datamanager;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.utils.OrmEntityType;
import kd.bos.db.SqlTables;
import kd.bos.stub.FieldMeta;

class OrmDataManager implements IDataManager {
    private final OrmEntityType type;

    OrmDataManager(OrmEntityType type) {
        this.type = type;
    }

    @Override
    public void setSelectHeadOnly(boolean selectHeadOnly) {
        // The ORM classes map one table each; nothing else is read.
    }

    @Override
    public Object[] read(ReadWhere where) {
        List<OrmEntityType.Property> props = type.props();
        StringBuilder sql = new StringBuilder("select ");
        for (int i = 0; i < props.size(); i++) {
            sql.append(i == 0 ? "" : ",").append(props.get(i).column);
        }
        sql.append(" from ").append(type.getTableName()).append(" where ").append(where.getWhere());
        List<SqlParameter> ps = where.getParams();
        Object[] params = new Object[ps.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = ps.get(i).getValue();
        }
        List<Object> out = new ArrayList<>();
        try {
            for (Object[] row : SqlTables.run(sql.toString(), params)) {
                Object o = type.getEntityClass().newInstance();
                for (int i = 0; i < props.size(); i++) {
                    OrmEntityType.Property p = props.get(i);
                    if (p.setter == null) {
                        continue;
                    }
                    Class<?> t = p.setter.getParameterTypes()[0];
                    Object v = FieldMeta.coerce(typeName(t), row[i]);
                    if (v != null || !t.isPrimitive()) {
                        p.setter.invoke(o, v);
                    }
                }
                DataEntityState state = state(o);
                if (state != null) {
                    for (OrmEntityType.Property p : props) {
                        state.setDirty(p, false);
                    }
                }
                out.add(o);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read " + type.getEntityClass().getName() + ": " + e, e);
        }
        return out.toArray();
    }

    @Override
    public void save(Object[] objs) {
        write(objs, false);
    }

    @Override
    public void update(Object[] objs) {
        write(objs, true);
    }

    private void write(Object[] objs, boolean dirtyOnly) {
        OrmEntityType.Property pk = type.primaryKey();
        if (pk == null) {
            throw new IllegalStateException("no primary key on " + type.getEntityClass().getName());
        }
        synchronized (SqlTables.LOCK) {
            for (Object o : objs) {
                Object id = get(pk, o);
                DataEntityState state = dirtyOnly ? state(o) : null;
                List<String> cols = new ArrayList<>();
                List<Object> vals = new ArrayList<>();
                for (OrmEntityType.Property p : type.props()) {
                    if (p != pk && (state == null || state.isDirty(p))) {
                        cols.add(p.column);
                        vals.add(get(p, o));
                    }
                }
                boolean exists = (Long) SqlTables.run("select count(1) from " + type.getTableName() + " where "
                        + pk.column + " = ?", new Object[]{id}).get(0)[0] > 0;
                StringBuilder sql = new StringBuilder();
                if (exists) {
                    if (cols.isEmpty()) {
                        continue;
                    }
                    sql.append("update ").append(type.getTableName()).append(" set ");
                    for (int i = 0; i < cols.size(); i++) {
                        sql.append(i == 0 ? "" : ", ").append(cols.get(i)).append(" = ?");
                    }
                    sql.append(" where ").append(pk.column).append(" = ?");
                    vals.add(id);
                } else if (!dirtyOnly) {
                    cols.add(0, pk.column);
                    vals.add(0, id);
                    sql.append("insert into ").append(type.getTableName()).append(" (");
                    StringBuilder q = new StringBuilder();
                    for (int i = 0; i < cols.size(); i++) {
                        sql.append(i == 0 ? "" : ",").append(cols.get(i));
                        q.append(i == 0 ? "?" : ",?");
                    }
                    sql.append(") values (").append(q).append(")");
                } else {
                    continue;
                }
                SqlTables.run(sql.toString(), vals.toArray());
            }
        }
    }

    private static Object get(OrmEntityType.Property p, Object o) {
        try {
            return p.getter.invoke(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read property " + p.name + ": " + e, e);
        }
    }

    private static DataEntityState state(Object o) {
        try {
            Method m = o.getClass().getMethod("getDataEntityState");
            Object s = m.invoke(o);
            return s instanceof DataEntityState ? (DataEntityState) s : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static String typeName(Class<?> t) {
        if (t == long.class || t == Long.class) {
            return "long";
        }
        if (t == int.class || t == Integer.class) {
            return "int";
        }
        if (t == boolean.class || t == Boolean.class) {
            return "boolean";
        }
        if (t == BigDecimal.class) {
            return "decimal";
        }
        if (Date.class.isAssignableFrom(t)) {
            return "date";
        }
        return t == String.class ? "string" : "object";
    }
}
