// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty (a property of a business-object type).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.stub.FieldMeta;

import java.math.BigDecimal;
import java.util.Date;

/** A property made from a field of the stand-in metadata. */
public class DynamicProperty implements IDataEntityProperty {
    private final FieldMeta field;
    private final IDataEntityType parent;

    public DynamicProperty(FieldMeta field, IDataEntityType parent) {
        this.field = field;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return field.name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (field.type) {
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            case "string":
                return String.class;
            default:
                return Object.class;
        }
    }
}
