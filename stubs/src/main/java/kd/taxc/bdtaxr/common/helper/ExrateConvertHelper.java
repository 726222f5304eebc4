// Stand-in for the tax base module's exchange-rate helper: the rate a rule's exchange-rate setting (JSON) gives for
// the period: its own "exrate", or the latest rate of its currency pair in the exchange-rate table (bd_exrate_tree).
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExrateConvertHelper {

    public static BigDecimal calcExrate(String exrateJson, Date startDate, Date endDate) {
        if (exrateJson == null || exrateJson.trim().isEmpty()) {
            return BigDecimal.ONE;
        }
        JSONObject json = JSONObject.parseObject(exrateJson);
        if (json.containsKey("exrate")) {
            return json.getBigDecimal("exrate");
        }
        QFilter filter = new QFilter("orgcur", "=", json.getLong("orgcur"))
                .and(new QFilter("cur", "=", json.getLong("cur")))
                .and(new QFilter("effectdate", "<=", endDate));
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate_tree", "excval,effectdate",
                new QFilter[]{filter}, "effectdate desc");
        return rates.isEmpty() ? BigDecimal.ONE : rates.get(0).getBigDecimal("excval");
    }
}
