// Stand-in for the platform's DataEntityPropertyCollection: the ordered properties of a type, found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends CopyOnWriteArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
