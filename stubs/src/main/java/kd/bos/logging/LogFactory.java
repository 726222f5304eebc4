// Stand-in for the platform's LogFactory: loggers writing through java.util.logging ("{}" placeholders filled).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%n");
        }
    }

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            public void info(String msg) {
                logger.log(Level.INFO, msg);
            }

            public void info(String format, Object... args) {
                logger.log(Level.INFO, fill(format, args));
            }

            public void error(String msg) {
                logger.log(Level.SEVERE, msg);
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.SEVERE, msg, t);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t), t);
            }

            public void error(String format, Object... args) {
                Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
                logger.log(Level.SEVERE, fill(format, args), t);
            }
        };
    }

    private static String fill(String format, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (format != null && (at = format.indexOf("{}", from)) >= 0 && i < args.length) {
            sb.append(format, from, at).append(args[i++]);
            from = at + 2;
        }
        return format == null ? "null" : sb.append(format.substring(from)).toString();
    }
}
