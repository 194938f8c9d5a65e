// Stand-in for the platform's kd.bos.dataentity.entity.DataEntityState (the change state of an ORM entity object).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.ISimpleProperty;

/** Dirty flags per property; BusinessDataWriter.update writes only the dirty properties. */
public abstract class DataEntityState {
    public abstract void setDirty(ISimpleProperty prop, boolean dirty);

    public abstract boolean isDirty(ISimpleProperty prop);
}
