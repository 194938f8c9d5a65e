/*
 * Runs per-bill allocation inside a grouped AlgoX reduce: each input row of a group goes to the
 * subclass's doAlloc, and every 3-column diagnostic row the subclass emits is widened to the
 * 4-column RESULT_META layout by putting that row's bill id in front. The processor must call
 * setPara before the job runs, because subclasses read their standard values, scopes and switches
 * from para.
 */
package kd.macc.aca.algox.alloc.function;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.aca.algox.alloc.input.AllocDataParameter;

/**
 * Base of the per-bill allocation functions run by MatAllocProcessor. The rows are grouped by bill
 * id; doAlloc is called once per source row. Subclasses emit 3-column diagnostic rows (costcenter,
 * checktype, msg); the base prefixes them with the bill id, so the result rows are
 * (id, costcenter, checktype, msg).
 */
public abstract class AllocFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 4095166391522373114L;

    /** Result layout: bill id followed by the subclass's diagnostic columns. */
    public static final RowMeta RESULT_META = new RowMeta(new Field[] {
        new Field("id", DataType.LongType), new Field("costcenter", DataType.LongType),
        new Field("checktype", DataType.StringType), new Field("msg", DataType.StringType)});

    /** Allocation parameters (standard values, scopes, switches), set by the processor. */
    protected AllocDataParameter para;

    public void setPara(AllocDataParameter para) {
        this.para = para;
    }

    /**
     * Allocates one source row and emits diagnostics (costcenter, checktype, msg) to the collector.
     */
    public abstract void doAlloc(RowX rowX, Collector collector);

    @Override
    public void reduce(Iterable<RowX> rows, final Collector collector) {
        // The input must carry an "id" field; its position is resolved once per group rather than
        // once per row.
        int idIndex = sourceRowMeta.getFieldIndex("id");
        for (RowX row : rows) {
            // Captured per row, so the wrapping collector tags every message of this row with its
            // own id, whether doAlloc emits several messages or none.
            final Object id = row.get(idIndex);
            doAlloc(row, new Collector() {
                private static final long serialVersionUID = 1L;

                @Override
                public void collect(RowX msgRow) {
                    // Columns 0..2 of the subclass row move to 1..3 of the output; for example,
                    // the message (1001, "qty", "no standard") from bill 7 becomes (7, 1001,
                    // "qty", "no standard").
                    RowX out = new RowX(4);
                    out.set(0, id);
                    out.set(1, msgRow.get(0));
                    out.set(2, msgRow.get(1));
                    out.set(3, msgRow.get(2));
                    collector.collect(out);
                }
            });
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return RESULT_META;
    }
}
