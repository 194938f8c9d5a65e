// Stand-in for the platform's kd.bos.entity.datamodel.IDataModel (the data model of a form; MapDataModel is the stand-in's implementation).
package kd.bos.entity.datamodel;

public interface IDataModel {

    /** The value of a field of the form's head, e.g. a DynamicObject for "org", "costaccount", "period", "calscheme". */
    Object getValue(String key);
}
