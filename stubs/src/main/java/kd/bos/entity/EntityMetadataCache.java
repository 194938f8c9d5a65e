// Stand-in for the platform's kd.bos.entity.EntityMetadataCache (entity types by key, from the stand-in metadata).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.stub.EntityMeta;
import kd.bos.stub.MetaReader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Entity types by entity key. */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        EntityMeta meta = MetaReader.get(entity);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for entity " + entity);
        }
        return TYPES.computeIfAbsent(meta.key, k -> new MainEntityType(meta));
    }

    /** The type restricted to some properties; the stand-in gives the whole type. */
    public static IDataEntityType getSubDataEntityType(String entity, List<String> props) {
        return getDataEntityType(entity);
    }
}
