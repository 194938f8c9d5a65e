// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty (a scalar property).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.stub.FieldMeta;

/** A scalar (non-reference) property. */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    public DynamicSimpleProperty(FieldMeta field, IDataEntityType parent) {
        super(field, parent);
    }
}
