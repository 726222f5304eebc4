// Stand-in for the tax base module's draft export registry: draft entity -> export data class (none registered for VAT).
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

public class DraftExportConstant {

    private static final Map<String, String> CLASS_NAMES = new HashMap<>();

    public static String getClassName(String entityId) {
        return CLASS_NAMES.get(entityId);
    }
}
