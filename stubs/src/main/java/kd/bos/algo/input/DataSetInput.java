// Stand-in for the platform's kd.bos.algo.input.DataSetInput (in-memory engine for running this module outside the platform).
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

/** A local DataSet as the source of a DataSetX. */
public class DataSetInput implements Input {
    private static final long serialVersionUID = 1L;
    private final transient DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }
}
