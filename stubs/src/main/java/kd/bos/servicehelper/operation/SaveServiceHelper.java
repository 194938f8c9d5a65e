// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper (writes business objects to the in-memory store).
package kd.bos.servicehelper.operation;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.stub.Store;

/** Saves give missing ids to the objects (header and entry rows) and store a copy; update is a save. */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            Store.saveCopy(o);
        }
        return objs;
    }

    /**
     * Unlike the platform helper, which saves by the given type, this one ignores the type and
     * saves as the plain overload does.
     */
    public static Object[] save(MainEntityType type, DynamicObject[] objs) {
        return save(objs);
    }

    /** Instances of the annotated ORM classes (written through BusinessDataWriter). */
    public static Object[] save(IDataEntityType type, Object[] objs) {
        BusinessDataWriter.save(type, objs);
        return objs;
    }

    public static void update(DynamicObject obj) {
        Store.saveCopy(obj);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
