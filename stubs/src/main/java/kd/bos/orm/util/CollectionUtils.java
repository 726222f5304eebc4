// Stand-in for the platform's orm CollectionUtils: the same emptiness checks as kd.bos.util.CollectionUtils.
package kd.bos.orm.util;

public class CollectionUtils extends kd.bos.util.CollectionUtils {
}
