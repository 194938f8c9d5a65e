// Stand-in for the platform's kd.bos.algo.datatype.DateType (in-memory engine for running this module outside the platform).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/** Date column type; callers also reach the inherited constants through it (DateType.StringType). */
public class DateType extends DataType {
    private static final long serialVersionUID = 1L;

    public DateType() {
        super("Date");
    }
}
