// Stand-in for the platform's join builder of kd.bos.algox.DataSetX (in-memory engine for running this module outside the platform).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.JoinType;
import kd.bos.algo.MemDataSet;

/** join/leftJoin(..).on(..)[.on(..)].select(left, right) gives the DataSetX (no finish()). */
public class JoinDataSetX {
    private final DataSetX left;
    private final DataSetX right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();

    JoinDataSetX(DataSetX left, DataSetX right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSetX on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** Left items, then right items (null or empty adds nothing); unmatched right fields are null in a leftJoin. */
    public DataSetX select(String[] leftItems, String[] rightItems) {
        List<String[]> keys = new ArrayList<>(on);
        return left.op2(right, (a, b) -> MemDataSet.join(a, b, type, keys, null, leftItems, rightItems));
    }
}
