// Stand-in for the platform's kd.bos.algo.RowMeta (in-memory engine for running this module outside the platform).
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The columns of a row set. Names match case-insensitively; the first of two equal names wins. */
public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(), i);
        }
    }

    public RowMeta(String[] names, DataType[] types) {
        this(toFields(names, types));
    }

    private static Field[] toFields(String[] names, DataType[] types) {
        Field[] f = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            f[i] = new Field(names[i], types[i]);
        }
        return f;
    }

    /** Index of the field; throws AlgoException when it is absent. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** Index of the field, or -1 when it is absent and {@code throwIfAbsent} is false. */
    public int getFieldIndex(String name, boolean throwIfAbsent) {
        Integer i = name == null ? null : index.get(name.trim().toLowerCase());
        if (i == null) {
            if (throwIfAbsent) {
                throw new AlgoException("Field '" + name + "' not found in " + Arrays.toString(getFieldNames()));
            }
            return -1;
        }
        return i;
    }

    public String[] getFieldNames() {
        String[] n = new String[fields.length];
        for (int i = 0; i < n.length; i++) {
            n[i] = fields[i].getName();
        }
        return n;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    public int getFieldCount() {
        return fields.length;
    }
}
