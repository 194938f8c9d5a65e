// Stand-in for the platform's kd.bos.dataentity.entity.BoolDataEntityState (dirty flags kept as one bit per property).
package kd.bos.dataentity.entity;

import java.util.BitSet;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** Bit i is the dirty flag of the i-th property of the collection. */
public class BoolDataEntityState extends DataEntityState {
    private final DataEntityPropertyCollection properties;
    private final BitSet dirty;

    public BoolDataEntityState(DataEntityPropertyCollection properties, BitSet dirty) {
        this.properties = properties;
        this.dirty = dirty;
    }

    @Override
    public void setDirty(ISimpleProperty prop, boolean value) {
        int i = properties.indexOf(prop);
        if (i >= 0) {
            dirty.set(i, value);
        }
    }

    @Override
    public boolean isDirty(ISimpleProperty prop) {
        int i = properties.indexOf(prop);
        return i >= 0 && dirty.get(i);
    }
}
