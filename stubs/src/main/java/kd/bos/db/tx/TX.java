// Stand-in for the platform's TX: opens a transaction scope; here a plain handle (the H2 calls commit each statement).
package kd.bos.db.tx;

public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
