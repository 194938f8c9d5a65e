// Stand-in for the platform's kd.bos.algo.Field (in-memory engine for running this module outside the platform).
package kd.bos.algo;

import java.io.Serializable;

/** A named, typed column. Equal by value (name ignoring case, and type). */
public class Field implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType == null ? DataType.NullType : dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Field)) {
            return false;
        }
        Field f = (Field) o;
        return name.equalsIgnoreCase(f.name) && dataType.equals(f.dataType);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase().hashCode() * 31 + dataType.hashCode();
    }
}
