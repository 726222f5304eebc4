// Stand-in for the tax base module's call of a tax base (tctb) service: the answer (records, ids, or a result holding
// them) is turned into records of the named entity with the given fields.
package kd.taxc.bdtaxr.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ServiceInvokeUtils {

    public static TaxResult<List<DynamicObject>> invokeTaxcTctbServiceWithObj(String entityName, String fields,
                                                                              String serviceName, String methodName, Object[] args) {
        Object answer;
        try {
            answer = DispatchServiceHelper.invokeBizService("taxc", "tctb", serviceName, methodName, args);
        } catch (RuntimeException e) {
            return TaxResult.fail("500", e.getMessage());
        }
        Object data = unwrap(answer);
        List<Object> ids = new ArrayList<>();
        List<DynamicObject> records = new ArrayList<>();
        for (Object item : data instanceof Collection ? (Collection<?>) data : data == null ? Collections.emptyList() : Collections.singletonList(data)) {
            if (item instanceof DynamicObject) {
                ids.add(((DynamicObject) item).getPkValue());
            } else if (item instanceof Map) {
                ids.add(((Map<?, ?>) item).get("id"));
            } else if (item != null) {
                ids.add(Long.valueOf(item.toString()));
            }
        }
        if (!ids.isEmpty()) {
            Collections.addAll(records, BusinessDataServiceHelper.load(entityName, fields, new QFilter[]{new QFilter("id", "in", ids)}));
        }
        return TaxResult.success(records);
    }

    private static Object unwrap(Object answer) {
        if (answer instanceof TaxResult) {
            return ((TaxResult<?>) answer).getData();
        }
        if (answer instanceof String) {
            Object parsed = JSON.parse((String) answer);
            return parsed instanceof Map ? ((Map<?, ?>) parsed).get("data") : parsed;
        }
        if (answer instanceof Map) {
            return ((Map<?, ?>) answer).get("data");
        }
        return answer;
    }
}
