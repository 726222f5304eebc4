// Stand-in for the tax base module's template utilities: deleting a generated report (the draft/declaration head of
// that org, type and period and its cell rows), number formatting by field metadata, a type's template id.
package kd.taxc.bdtaxr.common.refactor.template;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class TemplateUtils {

    public static void deleteReport(Long orgId, String templateType, Date startDate, Date endDate, String serialNo) {
        deleteReport(false, serialNo, orgId, templateType, startDate, endDate);
    }

    public static void deleteReport(boolean bySerialNo, String serialNo, long orgId, String templateType, Date startDate,
                                    Date endDate) {
        deleteHeads("tcvat_zzs_declare_list", "type", "skssqq", "skssqz", bySerialNo, serialNo, orgId, templateType, startDate, endDate);
        deleteHeads("tctb_draft_main", "templatetype", "startdate", "enddate", bySerialNo, serialNo, orgId, templateType, startDate, endDate);
        deleteHeads("tcvat_nsrxx", "type", "skssqq", "skssqz", bySerialNo, serialNo, orgId, templateType, startDate, endDate);
    }

    private static void deleteHeads(String entity, String typeField, String startField, String endField, boolean bySerialNo,
                                    String serialNo, long orgId, String templateType, Date startDate, Date endDate) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter(typeField, "=", templateType))
                .and(new QFilter(startField, "=", startDate)).and(new QFilter(endField, "=", endDate));
        if (bySerialNo && serialNo != null) {
            filter = filter.and(new QFilter("declareserialno", "=", serialNo));
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject head : QueryServiceHelper.query(entity, "id", new QFilter[]{filter})) {
            ids.add(head.get("id"));
        }
        if (ids.isEmpty()) {
            return;
        }
        DynamicObject template = TemplateEngine.findTemplate(templateType, startDate, endDate);
        if (template != null) {
            Set<String> tables = new LinkedHashSet<>();
            for (DynamicObject cell : template.getDynamicObjectCollection("cellentity")) {
                tables.add(cell.getString("cellkey").split("#")[0]);
            }
            for (String table : tables) {
                DeleteServiceHelper.delete(table, new QFilter[]{new QFilter("sbbid", "in", ids)});
            }
        }
        if (!"tcvat_nsrxx".equals(entity)) { // the VAT declaration head stays: its rows are written again under it
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", ids)});
        }
    }

    public static BigDecimal dataFormat(BigDecimal value, EntityField field) {
        if (value == null) {
            return null;
        }
        Integer scale = field == null ? null : field.getScale();
        return scale == null ? value : value.setScale(scale, RoundingMode.HALF_UP);
    }

    public static Long getOldTemplateIdByType(String templateType) {
        DynamicObject template = TemplateEngine.findTemplate(templateType, null, null);
        return template == null ? null : template.getLong("id");
    }
}
