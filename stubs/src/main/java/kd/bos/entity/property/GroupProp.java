// Stand-in for the platform's kd.bos.entity.property.GroupProp (a grouping reference property).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.FieldMeta;

/** A grouping reference property. */
public class GroupProp extends DynamicProperty {
    public GroupProp(FieldMeta field, IDataEntityType parent) {
        super(field, parent);
    }
}
