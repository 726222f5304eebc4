// Stand-in for the platform's permission upgrade service base: helpers for permission upgrade programs.
package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PermUpgradeService {

    protected String printMyStatckTrace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
