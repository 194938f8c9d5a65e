// Stand-in for the platform's kd.bos.servicehelper.MetadataServiceHelper (entity types by key).
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/** Entity types by entity key. */
public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
