/*
 * Queries motor-vehicle output invoices, which have no line entries. Each invoice becomes one row,
 * with header amounts under the same aliases that the line-level strategy uses. The caller's
 * filter list is not used directly: only org, issue-time and tax-rate conditions are taken from it
 * and added to the setting's own invoice condition. No centralised-group filtering is applied
 * here.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;

import org.apache.commons.lang.StringUtils;

public class SimVatInvoiceVehiclesStrategy
        implements Strategy<DynamicObjectCollection, DynamicObject, List<QFilter>, String, String, String, Map<String, Object>> {
    /**
     * 机动车销项发票---没有表体明细，按表头取金额+税额
     * @param setting                                                                        
     * @param filterList                                                                     
     * @param jzjtTag                                                
     * @param pkFieldName  
     * @param taxPayerType
     * @param customParams
     * @return                                                                               
     */
    @Override
    public DynamicObjectCollection queryInvoice(DynamicObject setting, List<QFilter> filterList,
                                                String jzjtTag,String pkFieldName, String taxPayerType,Map<String,Object> customParams) {
        DynamicObjectCollection detail = new DynamicObjectCollection();
        // A fresh list is used, so any caller filter on another property is left out of this
        // query.
        List<QFilter> detailFilters = new ArrayList<>();
        // 配码回写处理 2. 处理销项发票表头条件
        String conditionjson = setting
                .getString("invoiceconditionjson");
        if (StringUtils.isNotBlank(conditionjson)) {
            QFilter conditionFilters = FilterBuilderUtils.buildFilter(conditionjson, "sim_vatinvoice_vehicles");
            detailFilters.add(conditionFilters);
        }
        for (QFilter qFilter : filterList) {
            if ("taxorg".equals(qFilter.getProperty())) {
                detailFilters.add(qFilter);
            }
            else if ("issuetime".equals(qFilter.getProperty())) {
                detailFilters.add(qFilter);
            }
            else if ("items.taxrate".equals(qFilter.getProperty())) {
                //复用销项发票的税率过滤条件，机动车发票税率在表头
                qFilter.__setProperty("taxrate");
                detailFilters.add(qFilter);
            }
        }
        // The invoice id doubles as itemid, so duplicate tracking works per invoice.
        // baseinvoicetype is a fixed literal, and goodsname is an empty literal.
        String selectFields = "id, orgid as org, issuetime as invoicedate,invoicecode,invoiceno, '961641829533496320' as baseinvoicetype, id as itemid , taxrate, " +
                "invoiceamount as amount,totaltax as taxamount1,'' as goodsname, goodscode";
        DynamicObjectCollection vehiclesCollection = QueryServiceHelper.query("sim_vatinvoice_vehicles", selectFields, detailFilters.toArray(new QFilter[0]));
        detail.addAll(vehiclesCollection);
        return detail;
    }
}
