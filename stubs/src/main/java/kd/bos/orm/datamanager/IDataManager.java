// Stand-in for the platform's kd.bos.orm.datamanager.IDataManager (reads and writes objects of an ORM entity type).
package kd.bos.orm.datamanager;

public interface IDataManager {
    void setSelectHeadOnly(boolean selectHeadOnly);

    /** The objects whose table rows meet the where clause. */
    Object[] read(ReadWhere where);

    /** Stand-in internal: inserts objects, or overwrites every column of those whose primary key exists. */
    void save(Object[] objs);

    /** Stand-in internal: writes the dirty properties (all, if the class keeps no state) of existing rows. */
    void update(Object[] objs);
}
