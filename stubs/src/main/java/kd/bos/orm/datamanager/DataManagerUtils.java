// Stand-in for the platform's kd.bos.orm.datamanager.DataManagerUtils (gives the data manager of an ORM entity type).
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmEntityType;

public class DataManagerUtils {
    /** For a type made by OrmUtils.getDataEntityType from an annotated class. */
    public static IDataManager getDataManager(IDataEntityType type) {
        return new OrmDataManager((OrmEntityType) type);
    }
}
