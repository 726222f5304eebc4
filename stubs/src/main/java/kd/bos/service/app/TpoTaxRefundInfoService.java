// Stand-in for the tax declaration app's (tpo) tax refund service: keeps the tax refund records (tpo_tax_refund_info) in the store.
package kd.bos.service.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TpoTaxRefundInfoService {

    private static final String ENTITY = "tpo_tax_refund_info";

    /** Adds refund records, or updates the one with the given id; answers success and the failed declaration numbers. */
    public Map<String, Object> addOrUpdateTaxRefund(List<Map<String, Object>> refunds) {
        List<Map<String, String>> errors = new ArrayList<>();
        List<DynamicObject> toSave = new ArrayList<>();
        for (Map<String, Object> refund : refunds) {
            Object declareNum = refund.get("declarenum");
            if (declareNum == null) {
                errors.add(error(null, ResManager.loadKDString("申报表编号不能为空。", "TpoTaxRefundInfoService_0", "taxc-tpo")));
                continue;
            }
            Object id = refund.get("id");
            DynamicObject record = id == null ? null : BusinessDataServiceHelper.loadSingle(id, ENTITY);
            if (record == null) {
                record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            }
            for (Map.Entry<String, Object> entry : refund.entrySet()) {
                if (!"id".equals(entry.getKey())) {
                    record.set(entry.getKey(), entry.getValue());
                }
            }
            if (record.get("billno") == null) {
                record.set("billno", CodeRuleServiceHelper.getNumber(ENTITY, record, null));
            }
            toSave.add(record);
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        return answer(errors);
    }

    /**
     * Deletes the refund records of the given declaration numbers; a record already refunded (taxrefundstatus "1") or
     * with a voucher (isvoucher "1") stays, and its number is answered as failed.
     */
    public Map<String, Object> deleteTaxRefundInfo(List<String> declareNums) {
        List<Map<String, String>> errors = new ArrayList<>();
        List<Object> deletable = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(ENTITY, "id,declarenum,taxrefundstatus,isvoucher",
                new QFilter[]{new QFilter("declarenum", "in", declareNums)})) {
            if ("1".equals(record.getString("taxrefundstatus")) || "1".equals(record.getString("isvoucher"))) {
                errors.add(error(record.getString("declarenum"), ResManager.loadKDString("退税信息已退税或已生成凭证，不能删除。",
                        "TpoTaxRefundInfoService_1", "taxc-tpo")));
            } else {
                deletable.add(record.getPkValue());
            }
        }
        if (!deletable.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", deletable)});
        }
        return answer(errors);
    }

    private static Map<String, String> error(String declareNum, String message) {
        Map<String, String> error = new HashMap<>();
        error.put("failnum", declareNum);
        error.put("errormsg", message);
        return error;
    }

    private static Map<String, Object> answer(List<Map<String, String>> errors) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", errors.isEmpty());
        result.put("data", errors);
        return result;
    }
}
