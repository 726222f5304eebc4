// Stand-in for the tax base module's cell-key comparison: "table#row#field" and "table#field" name the same cell column.
package kd.taxc.bdtaxr.common.util;

public class CompareUtils {

    public static boolean judgeCellEqual(String cellKey, String target) {
        if (cellKey == null || target == null) {
            return false;
        }
        return strip(cellKey).equals(strip(target));
    }

    private static String strip(String key) {
        String[] parts = key.split("#");
        return parts.length < 2 ? key : parts[0] + "#" + parts[parts.length - 1];
    }
}
