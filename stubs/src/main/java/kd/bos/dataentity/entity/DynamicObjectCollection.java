// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObjectCollection (the rows of an entry, or query result rows).
package kd.bos.dataentity.entity;

import kd.bos.stub.EntityMeta;
import kd.bos.stub.FieldMeta;

import java.util.ArrayList;

/** A list of rows of one entry level; addNew() creates a row linked to the owning row, with the next seq. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient EntityMeta meta;
    private final transient DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(EntityMeta meta, DynamicObject parent) {
        this.meta = meta;
        this.parent = parent;
    }

    /** The level of the rows (null for plain result rows). */
    public EntityMeta getMeta() {
        return meta;
    }

    public DynamicObject addNew() {
        DynamicObject o = new DynamicObject(meta != null ? meta : EntityMeta.dynamic("row"));
        add(o);
        FieldMeta seq = o.getMeta().field("seq");
        if (seq != null) {
            o.set("seq", size());
        }
        return o;
    }

    @Override
    public boolean add(DynamicObject o) {
        if (o != null && parent != null) {
            o.parent = parent;
        }
        return super.add(o);
    }

    @Override
    public void add(int index, DynamicObject o) {
        if (o != null && parent != null) {
            o.parent = parent;
        }
        super.add(index, o);
    }
}
