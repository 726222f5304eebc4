// Stand-in for the platform's JSON form of records: a record is written as a map of its values (entries as lists,
// references as nested maps), without the link to its parent row.
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

public class DynamicObjectJson implements ObjectSerializer {
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        if (object == null) {
            serializer.writeNull();
            return;
        }
        Map<String, Object> values = ((DynamicObject) object).getValueMap();
        serializer.write(values);
    }
}
