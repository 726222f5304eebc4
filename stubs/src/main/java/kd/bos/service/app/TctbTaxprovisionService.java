// Stand-in for the tax base app's (tctb) tax provision service: writes one provision bill (itp_proviston_taxes) per request.
package kd.bos.service.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

public class TctbTaxprovisionService {

    private static final String ENTITY = "itp_proviston_taxes";

    /** Takes a JSON list of provision requests; answers a JSON result whose data maps each source bill number to the new bill number. */
    public String createTaxprovision(String requestJson) {
        List<Map<String, String>> created = new ArrayList<>();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object one : JSON.parseArray(requestJson)) {
            JSONObject request = (JSONObject) one;
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            for (Map.Entry<String, Object> entry : request.entrySet()) {
                String key = entry.getKey();
                bill.set(key, key.endsWith("date") ? request.getDate(key) : entry.getValue());
            }
            bill.set("billno", CodeRuleServiceHelper.getNumber(ENTITY, bill, null));
            bill.set("billstatus", "A");
            bills.add(bill);
            Map<String, String> row = new HashMap<>();
            row.put(request.getString("entitynumber"), bill.getString("billno"));
            created.add(row);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        Map<String, Object> result = new HashMap<>();
        result.put("code", BaseResult.OK);
        result.put("data", created);
        return JSON.toJSONString(result);
    }
}
