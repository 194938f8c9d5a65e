// Stand-in for the platform's kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection (the properties of an entity type).
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityProperty;

import java.util.ArrayList;
import java.util.Collection;

/** A list of properties, also found by name (case-insensitive); get(name) gives null when absent. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection() {
    }

    public DataEntityPropertyCollection(Collection<? extends IDataEntityProperty> props) {
        super(props);
    }

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }
}
