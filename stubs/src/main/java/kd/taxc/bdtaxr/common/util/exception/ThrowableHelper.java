// Stand-in for the tax base module's exception printer: the stack trace as text.
package kd.taxc.bdtaxr.common.util.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {

    public static String toString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
