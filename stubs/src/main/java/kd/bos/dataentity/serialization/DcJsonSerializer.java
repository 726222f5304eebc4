// Stand-in for the platform's DcJsonSerializer: objects to and from maps of their bean properties.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;

public class DcJsonSerializer {
    private final List<IDataEntityType> types = new ArrayList<>();

    public DcJsonSerializer(DcBinder binder) {
    }

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types.addAll(types);
    }

    public Object serializeToMap(Object obj, Object context) {
        return JSON.toJSON(obj);
    }

    public Object deserializeFromMap(Map<String, Object> map, Object context) {
        Class<?> cls = types.isEmpty() ? Map.class : OrmUtils.classOf(types.get(0));
        return JSON.parseObject(JSON.toJSONString(map), cls);
    }
}
