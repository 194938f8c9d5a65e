// Stand-in for the platform's join builder of kd.bos.algo.DataSet (in-memory engine for running this module outside the platform).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** join(..).on(..)[.on(..)].select(..).finish(); the on pairs are ANDed. */
public class JoinDataSet {
    private final MemDataSet left;
    private final MemDataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] both;
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(MemDataSet left, MemDataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /** Left items over the left row, then right items over the right row (the right array may be empty). */
    public JoinDataSet select(String[] leftItems, String[] rightItems) {
        this.leftItems = leftItems;
        this.rightItems = rightItems;
        this.both = null;
        return this;
    }

    /** Items over both sides; a name present on both sides is the left one. */
    public JoinDataSet select(String[] items) {
        this.both = items;
        return this;
    }

    public DataSet finish() {
        return MemDataSet.join(left, right, type, on, both, leftItems, rightItems);
    }
}
