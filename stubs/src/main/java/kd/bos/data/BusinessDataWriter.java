// Stand-in for the platform's kd.bos.data.BusinessDataWriter (writes objects of annotated ORM classes to their table).
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.datamanager.DataManagerUtils;

public class BusinessDataWriter {
    /** Writes the dirty properties of objects whose rows exist (all properties if the class keeps no dirty state). */
    public static void update(IDataEntityType type, Object[] objs) {
        DataManagerUtils.getDataManager(type).update(objs);
    }

    /** Inserts the objects, or overwrites every column of those whose primary key exists. */
    public static void save(IDataEntityType type, Object[] objs) {
        DataManagerUtils.getDataManager(type).save(objs);
    }
}
