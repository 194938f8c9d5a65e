// Stand-in for the platform's kd.bos.logging.LogFactory (hands out loggers that write through java.util.logging).
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return new Log(java.util.logging.Logger.getLogger(cls.getName()));
    }
}
