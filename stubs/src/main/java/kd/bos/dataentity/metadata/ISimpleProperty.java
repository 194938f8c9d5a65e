// Stand-in for the platform's kd.bos.dataentity.metadata.ISimpleProperty (a plain, non-reference property).
package kd.bos.dataentity.metadata;

/** A simple (scalar) property. */
public interface ISimpleProperty extends IDataEntityProperty {
}
