// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityType (entity type of business objects and ORM classes).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** An entity type: its properties. */
public interface IDataEntityType {
    DataEntityPropertyCollection getProperties();
}
