/*
 * Two static helpers total amounts from stored declaration data. calculateTotalTax generalises
 * ProvisionItemStrategy's helper to any list of amount columns: it finds the draft by mainid, then
 * the detail rows by sbbid and ewblxh, and adds every listed column of every row. calculateTax
 * instead adds the value column of declare-detail rows whose entryid equals the given id and whose
 * cellnumber is among the given numbers.
 */
package kd.taxc.tcvat.business.service.sjjt.provisionitem;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.collections.CollectionUtils;

public class ProvisionItemStrategyService {


    public static BigDecimal calculateTotalTax(long mainId, String dgBill, String zlbBill, List<String> ewblxh, List<String> params){
        BigDecimal result = BigDecimal.ZERO;
        DynamicObject draftObject = QueryServiceHelper.queryOne(dgBill, "sbbid", new QFilter[]{new QFilter("mainid", "=", mainId)});
        if (draftObject != null) {
            String sbbid = draftObject.getString("sbbid");
            QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
            QFilter ewbxhFilter = new QFilter("ewblxh", "in", ewblxh);
            // The params list serves both as the comma-joined select list and as the keys read
            // below. Passing ["ybxm","jzjtxm"] reproduces ProvisionItemStrategy's total.
            DynamicObjectCollection zlbObject = QueryServiceHelper.query(zlbBill, StringUtil.join(params, ","), new QFilter[]{sbbidFilter, ewbxhFilter});
            if (zlbObject != null && zlbObject.size() > 0) {
                for (DynamicObject dynamicObject : zlbObject) {
                    // 累加每行各字段的金额
                    for (String param : params) {
                        result = result.add(dynamicObject.getBigDecimal(param));
                    }
                }
            }
        }
        return result;
    }

    public static BigDecimal calculateTax(long mainId, String... cellNumber){
        BigDecimal amount = BigDecimal.ZERO;
        // Here the id is matched against entryid, not mainid.
        QFilter idFilter = new QFilter("entryid", "=", mainId);
        QFilter cellNumberFilter = new QFilter("cellnumber", "in", cellNumber);

        DynamicObjectCollection collection = QueryServiceHelper.query(MultiTableEnum.TSD001.getDeclareDetailTabled(),"value",new QFilter[]{idFilter,cellNumberFilter});
        // An empty result leaves amount at zero, and orElse only covers a stream with no elements.
        if (CollectionUtils.isNotEmpty(collection)){
            // 金额相加
            amount = collection.stream().map(o -> o.getBigDecimal("value"))
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
        }
        return amount;
    }
}
