// Stand-in for the platform's kd.bos.logging.Log (SLF4J-style "{}" messages, written through java.util.logging).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String msg, Object... args) {
        write(Level.FINE, msg, args);
    }

    public void info(String msg, Object... args) {
        write(Level.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        write(Level.WARNING, msg, args);
    }

    public void error(String msg, Object... args) {
        write(Level.SEVERE, msg, args);
    }

    public void error(Throwable t) {
        logger.log(Level.SEVERE, String.valueOf(t), t);
    }

    /** Fills each "{}" with the next argument; a Throwable left over at the end is logged with its stack. */
    private void write(Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int used = 0;
        int from = 0;
        String text = String.valueOf(msg);
        int at;
        while (args != null && used < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        Throwable thrown = null;
        if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
            thrown = (Throwable) args[args.length - 1];
        }
        logger.log(level, sb.toString(), thrown);
    }
}
