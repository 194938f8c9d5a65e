// Stand-in for the platform's kd.bos.util.ExceptionUtils.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    /** The full stack trace of the throwable as text. */
    public static String getExceptionStackTraceMessage(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
