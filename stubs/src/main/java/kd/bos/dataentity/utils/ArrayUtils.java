// Stand-in for the platform's ArrayUtils: array emptiness checks.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
