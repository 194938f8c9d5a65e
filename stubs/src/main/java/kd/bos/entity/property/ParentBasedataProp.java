// Stand-in for the platform's kd.bos.entity.property.ParentBasedataProp (the "parent" reference of a tree-shaped basedata).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.stub.FieldMeta;

/** The parent reference of a tree basedata; long numbers join the numbers of the levels with "!" . */
public class ParentBasedataProp extends GroupProp {
    public ParentBasedataProp(FieldMeta field, IDataEntityType parent) {
        super(field, parent);
    }

    public String getLongNumberDLM() {
        return "!";
    }
}
