// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityProperty (a property of an entity type).
package kd.bos.dataentity.metadata;

/** A property: its name, the type that owns it (whose toString() is the entity key) and its Java value type. */
public interface IDataEntityProperty {
    String getName();

    IDataEntityType getParent();

    Class<?> getPropertyType();
}
