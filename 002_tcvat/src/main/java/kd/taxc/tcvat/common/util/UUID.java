/*
 * Wraps java.util.UUID and returns its random value with the hyphens removed.
 */
package kd.taxc.tcvat.common.util;

/**
 * 流水号：32位无连字符的随机串
 */
public class UUID {

    private UUID() {
    }

    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
