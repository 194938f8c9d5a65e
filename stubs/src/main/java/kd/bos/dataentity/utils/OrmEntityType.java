// Stand-in internals (no platform counterpart): the entity type of an annotated ORM class (see OrmUtils).
package kd.bos.dataentity.utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Table from @DataEntityTypeAttribute; one property per annotated getter, named after the getter ("getTaskName" ->
 * "TaskName"), with its column (alias) and primary-key flag.
 */
public class OrmEntityType implements IDataEntityType {
    private final Class<?> cls;
    private final String table;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    OrmEntityType(Class<?> cls) {
        this.cls = cls;
        this.table = cls.getAnnotation(DataEntityTypeAttribute.class).tableName();
        Method[] methods = cls.getMethods();
        Arrays.sort(methods, new Comparator<Method>() {
            @Override
            public int compare(Method x, Method y) {
                return x.getName().compareTo(y.getName());
            }
        });
        for (Method g : methods) {
            SimplePropertyAttribute p = g.getAnnotation(SimplePropertyAttribute.class);
            if (p == null) {
                continue;
            }
            String prop = g.getName().substring(3);
            Method setter = null;
            for (Method s : methods) {
                if (s.getName().equals("set" + prop) && s.getParameterTypes().length == 1) {
                    setter = s;
                }
            }
            properties.add(new Property(prop, p.alias(), p.isPrimaryKey(), g, setter));
        }
    }

    public Class<?> getEntityClass() {
        return cls;
    }

    public String getTableName() {
        return table;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The annotated properties. */
    public List<Property> props() {
        List<Property> l = new ArrayList<>();
        for (Object o : properties) {
            l.add((Property) o);
        }
        return l;
    }

    /** The primary-key property, or null. */
    public Property primaryKey() {
        for (Property p : props()) {
            if (p.primaryKey) {
                return p;
            }
        }
        return null;
    }

    /** One annotated getter/setter pair. */
    public final class Property implements ISimpleProperty {
        public final String name;
        public final String column;
        public final boolean primaryKey;
        public final Method getter;
        public final Method setter;

        Property(String name, String column, boolean primaryKey, Method getter, Method setter) {
            this.name = name;
            this.column = column;
            this.primaryKey = primaryKey;
            this.getter = getter;
            this.setter = setter;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public IDataEntityType getParent() {
            return OrmEntityType.this;
        }

        @Override
        public Class<?> getPropertyType() {
            return getter.getReturnType();
        }
    }
}
