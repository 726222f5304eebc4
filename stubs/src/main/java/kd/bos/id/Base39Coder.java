// Stand-in for the platform's Base39Coder: writes a long id in base 39 (digits, upper-case letters, "+/=").
package kd.bos.id;

public class Base39Coder {
    private static final char[] DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+/=".toCharArray();

    public static String toString(long value) {
        if (value == 0) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        long v = Math.abs(value);
        while (v > 0) {
            sb.append(DIGITS[(int) (v % 39)]);
            v /= 39;
        }
        return (value < 0 ? "-" : "") + sb.reverse();
    }
}
