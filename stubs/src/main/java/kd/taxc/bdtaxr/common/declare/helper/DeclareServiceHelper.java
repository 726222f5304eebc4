// Stand-in for the tax base module's declaration service helper: template lookup and bill numbers
// (entity prefix + date + running number, counted from the records already stored).
package kd.taxc.bdtaxr.common.declare.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.template.TemplateEngine;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareServiceHelper {

    private static final Map<String, Long> NEXT = new HashMap<>();

    public static Long getTemplateId(DeclareRequestModel request) {
        DynamicObject template = TemplateEngine.findTemplate(request.getTemplateType(),
                DateUtils.stringToDate(request.getSkssqq()), DateUtils.stringToDate(request.getSkssqz()));
        return template == null ? null : template.getLong("id");
    }

    public static synchronized String generateSBBNo(String entityName) {
        return batchGenerateSBBNos(entityName, null, 1)[0];
    }

    public static String generateSBBNo(String entityName, String orgId) {
        return batchGenerateSBBNos(entityName, orgId, 1)[0];
    }

    public static String generateSBBNo(String entityName, DynamicObject data, String orgId) {
        return batchGenerateSBBNos(entityName, orgId, 1)[0];
    }

    public static synchronized String[] batchGenerateSBBNos(String entityName, String orgId, int count) {
        String prefix = prefix(entityName) + new SimpleDateFormat("yyyyMMdd").format(new Date());
        long next = NEXT.computeIfAbsent(prefix, p -> (long) QueryServiceHelper.query(entityName, "id",
                new QFilter[]{new QFilter("billno", "like", p + "%")}).size() + 1);
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = prefix + String.format("%06d", next++);
        }
        NEXT.put(prefix, next);
        return numbers;
    }

    private static String prefix(String entityName) {
        String[] parts = entityName.split("_");
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < parts.length; i++) {
            if (!parts[i].isEmpty()) {
                sb.append(Character.toUpperCase(parts[i].charAt(0)));
            }
        }
        return sb.length() == 0 ? "SBB" : sb.toString();
    }
}
