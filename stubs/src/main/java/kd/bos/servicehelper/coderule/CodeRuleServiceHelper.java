// Stand-in for the platform's code rule service: gives new bill numbers per entity, prefix + date + running number.
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> SEQUENCES = new ConcurrentHashMap<>();

    /**
     * The prefix comes from the entity's code rule (bos_coderule record with bizobject = entity, field prefix) or,
     * without one, from the entity name; the running number continues after the records already stored.
     */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return getBatchNumber(entityNumber, dataEntity, orgId, 1)[0];
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        // Here orgId and dataEntity are ignored; the platform's code rules can number per
        // organisation or from the bill's fields.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String prefix = prefix(entityNumber);
        String[] numbers = new String[count];
        synchronized (SEQUENCES) {
            int seq = SEQUENCES.computeIfAbsent(entityNumber + day,
                    k -> QueryServiceHelper.query(entityNumber, "id", new QFilter[0]).size());
            for (int i = 0; i < count; i++) {
                numbers[i] = String.format("%s%s%05d", prefix, day, ++seq);
            }
            SEQUENCES.put(entityNumber + day, seq);
        }
        return numbers;
    }

    private static String prefix(String entityNumber) {
        DynamicObject rule = QueryServiceHelper.queryOne("bos_coderule", "prefix",
                new QFilter[]{new QFilter("bizobject", "=", entityNumber)});
        if (rule != null && rule.getString("prefix") != null) {
            return rule.getString("prefix");
        }
        return entityNumber.substring(entityNumber.indexOf('_') + 1).replace("_", "").toUpperCase() + "-";
    }
}
