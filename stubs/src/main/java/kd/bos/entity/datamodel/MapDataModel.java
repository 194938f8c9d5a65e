// Stand-in only (no platform counterpart): a map-backed IDataModel, standing in for a form's data model.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

public class MapDataModel implements IDataModel {

    private final Map<String, Object> values = new HashMap<String, Object>();

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }
}
