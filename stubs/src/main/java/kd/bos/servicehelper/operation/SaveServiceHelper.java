// Stand-in for the platform's SaveServiceHelper: writes records to the in-memory store (new ids when id is 0).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return DataStore.save(dataEntities);
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        return DataStore.save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        DataStore.save(new DynamicObject[]{dataEntity});
    }
}
