// Stand-in for the platform's DeleteServiceHelper: deletes records of the in-memory store by ids or by filter.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> found = DataStore.load(entityName, filters, null, -1);
        Object[] pks = found.stream().map(DynamicObject::getPkValue).toArray();
        DataStore.delete(entityName, pks);
        return pks.length;
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return delete(type.getName(), pks);
    }

    public static int delete(String entityName, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            if (DataStore.find(entityName, pk) != null) {
                n++;
            }
        }
        DataStore.delete(entityName, pks);
        return n;
    }
}
