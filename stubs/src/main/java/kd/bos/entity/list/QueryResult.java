// Stand-in for the platform's list QueryResult: the rows a list data provider returned and their count.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {

    private DynamicObjectCollection collection;
    private long dataCount;

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }
}
