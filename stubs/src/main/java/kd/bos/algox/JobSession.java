// Stand-in for the platform's kd.bos.algox.JobSession (in-memory engine for running this module outside the platform).
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;

/**
 * A pipeline: inputs, DataSetX nodes and outputs. commit runs every output registered since the last commit, in
 * order (in this thread; the timeout is not enforced); readDataSet(id) then gives a DataSetOutput's rows.
 */
public class JobSession {
    private final String name;
    private final List<Object[]> outputs = new ArrayList<>();
    private final Map<String, MemDataSet> results = new HashMap<>();

    JobSession(String name) {
        this.name = name;
    }

    /** A DataSetInput is read now; an OrmInput is queried at commit (and once now if no RowMeta is declared). */
    public DataSetX fromInput(Input input) {
        if (input instanceof DataSetInput) {
            MemDataSet d = MemDataSet.of(((DataSetInput) input).getDataSet());
            List<Object[]> rows = new ArrayList<>(d.rows());
            return new DataSetX(this, d.getRowMeta(), () -> rows);
        }
        OrmInput orm = (OrmInput) input;
        RowMeta m = orm.getRowMeta() != null ? orm.getRowMeta() : orm.read().getRowMeta();
        return new DataSetX(this, m, () -> MemDataSet.of(orm.read()).rows());
    }

    void addOutput(DataSetX x, Output out) {
        outputs.add(new Object[]{x, out});
    }

    public void commit(int timeout, TimeUnit unit) {
        List<Object[]> todo = new ArrayList<>(outputs);
        outputs.clear();
        for (Object[] o : todo) {
            DataSetX x = (DataSetX) o[0];
            List<Object[]> rows;
            try {
                rows = x.rows();
            } catch (AlgoException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new AlgoException("Job " + name + " failed: " + e, e);
            }
            if (o[1] instanceof DataSetOutput) {
                DataSetOutput out = (DataSetOutput) o[1];
                RowMeta m = out.getRowMeta() != null && out.getRowMeta().getFieldCount() == x.getRowMeta().getFieldCount()
                        ? out.getRowMeta() : x.getRowMeta();
                results.put(out.getId(), new MemDataSet(m, rows));
            }
        }
    }

    public DataSet readDataSet(String outputId) {
        MemDataSet d = results.get(outputId);
        if (d == null) {
            throw new AlgoException("No committed output " + outputId + " in job " + name);
        }
        return d.copy();
    }
}
