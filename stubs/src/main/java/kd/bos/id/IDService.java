// Stand-in for the platform's IDService: new long ids from the shared generator of the in-memory store.
package kd.bos.id;

import kd.bos.host.DataStore;

public class IDService {
    private static final IDService INSTANCE = new IDService();

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return DataStore.nextId();
    }

    public long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.nextId();
        }
        return ids;
    }

    public String genStringId() {
        return Base39Coder.toString(genLongId());
    }
}
