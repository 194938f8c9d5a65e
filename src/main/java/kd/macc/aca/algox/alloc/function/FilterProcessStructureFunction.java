/*
 * Keeps or drops rows by whether their costobject is a key in the given map. When exist is true,
 * rows with a key pass; when it is false, rows without one pass. A null map counts as having no
 * keys, so every row then passes only when exist is false.
 */
package kd.macc.aca.algox.alloc.function;

import java.util.Map;
import java.util.Set;

import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

public class FilterProcessStructureFunction extends FilterFunction {
    private static final long serialVersionUID = 535362364191130911L;

    private final Boolean exist;
    private final Map<Long, Set<Long>> costObjectIdSet;

    public FilterProcessStructureFunction(Map<Long, Set<Long>> costObjectIdSet, Boolean exist) {
        this.exist = exist;
        this.costObjectIdSet = costObjectIdSet;
    }

    @Override
    public boolean test(RowX row) {
        if (costObjectIdSet == null) {
            return !exist;
        }
        Long costObjectId = row.getLong(sourceRowMeta.getFieldIndex("costobject"));
        boolean result = costObjectIdSet.containsKey(costObjectId);
        if (!exist) {
            result = !result;
        }
        return result;
    }
}
