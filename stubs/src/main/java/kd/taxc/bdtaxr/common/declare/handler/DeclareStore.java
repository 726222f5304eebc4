// Stand-in for the tax base module's declaration storage: the declaration head (tcvat_zzs_declare_list: billno, org,
// type, templateid, skssqq, skssqz, billstatus, declarestatus) and its cells, one record per template table row
// (entity = table, sbbid = declaration id, ewblxh = row number, one column per field).
package kd.taxc.bdtaxr.common.declare.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;

public class DeclareStore {

    public static final String DECLARE_ENTITY = "tcvat_zzs_declare_list";

    /** Multi-dimension declarations (model given) keep their head in the model's main table, typed by a template
     * type reference (tpo_template_type); the VAT declarations in tcvat_zzs_declare_list by a "type" code. */
    private static String typeField(String entity) {
        return DECLARE_ENTITY.equals(entity) ? "type" : "templatetype";
    }

    private static QFilter typeFilter(String entity, String type) {
        return DECLARE_ENTITY.equals(entity) ? new QFilter("type", "=", type) : new QFilter("templatetype.number", "=", type);
    }

    public static DynamicObject findDeclare(String entity, Long orgId, String type, Date startDate, Date endDate) {
        QFilter filter = new QFilter("org", "=", orgId).and(typeFilter(entity, type))
                .and(new QFilter("skssqq", "=", startDate)).and(new QFilter("skssqz", "=", endDate));
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{filter});
        return found.length == 0 ? null : BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), entity);
    }

    /** Id (as text) of the org's latest declaration of the type that ended before the date; null when none. */
    public static String previousId(String orgId, String type, Date before) {
        QFilter filter = new QFilter("org", "=", Long.valueOf(orgId)).and(new QFilter("type", "=", type))
                .and(new QFilter("skssqz", "<", before));
        DynamicObjectCollection found = QueryServiceHelper.query(DECLARE_ENTITY, "id,skssqz", new QFilter[]{filter}, "skssqz desc");
        return found.isEmpty() ? null : found.get(0).getString("id");
    }

    public static DynamicObject saveDeclare(String entity, Long orgId, String type, Long templateId, Date startDate,
                                            Date endDate, String billNo, Map<String, String> cells) {
        DynamicObject head = findDeclare(entity, orgId, type, startDate, endDate);
        if (head == null) {
            head = BusinessDataServiceHelper.newDynamicObject(entity);
            head.set("billno", billNo);
            head.set("org", BusinessDataServiceHelper.loadSingle(orgId, "bos_org"));
            if (DECLARE_ENTITY.equals(entity)) {
                head.set("type", type);
            } else {
                DynamicObject[] types = BusinessDataServiceHelper.load("tpo_template_type", "id,number",
                        new QFilter[]{new QFilter("number", "=", type)});
                head.set(typeField(entity), types.length == 0 ? null : types[0]);
                head.set("type", type);
            }
            head.set("skssqq", startDate);
            head.set("skssqz", endDate);
            head.set("billstatus", "A");
            head.set("declarestatus", "editing");
            head.set("createtime", new Date());
        }
        head.set("templateid", templateId);
        head.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{head});
        Object sbbid = head.getPkValue();
        Object org = head.get("org");
        Map<String, Map<Integer, DynamicObject>> rows = new LinkedHashMap<>();
        for (Map.Entry<String, String> cell : cells.entrySet()) {
            String[] parts = cell.getKey().split("#");
            if (parts.length != 3 || !parts[1].matches("\\d+")) {
                continue;
            }
            Map<Integer, DynamicObject> tableRows = rows.computeIfAbsent(parts[0], t -> {
                DeleteServiceHelper.delete(t, new QFilter[]{new QFilter("sbbid", "=", sbbid)});
                return new LinkedHashMap<>();
            });
            DynamicObject row = tableRows.computeIfAbsent(Integer.valueOf(parts[1]), n -> {
                DynamicObject r = BusinessDataServiceHelper.newDynamicObject(parts[0]);
                r.set("sbbid", sbbid);
                r.set("ewblxh", n);
                r.set("org", org);
                return r;
            });
            row.set(parts[2], typed(cell.getValue()));
        }
        List<DynamicObject> all = new ArrayList<>();
        rows.values().forEach(m -> all.addAll(m.values()));
        if (!all.isEmpty()) {
            SaveServiceHelper.save(all.toArray(new DynamicObject[0]));
        }
        return head;
    }

    /** Saves the cells as the declaration of the request (its template, org and period) and announces it. */
    public static void saveCells(DeclareRequestModel request, Map<String, String> cells) {
        request.setBillNo(DeclareServiceHelper.generateSBBNo(DECLARE_ENTITY, String.valueOf(request.getOrgId())));
        QueryOrSaveDeclareHandler handler = QueryOrSaveDeclareServiceFactory.create(request.getTemplateId());
        handler.save(request, cells, cells, new HashMap<>());
        DeclareResponseModel response = new DeclareResponseModel();
        response.setData(cells);
        handler.savePost(request, response);
    }

    static Object typed(String value) {
        return value != null && value.matches("[-+]?\\d+(\\.\\d+)?") ? new BigDecimal(value) : value;
    }
}
