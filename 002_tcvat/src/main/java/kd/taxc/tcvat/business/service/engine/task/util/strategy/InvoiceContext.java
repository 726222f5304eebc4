/*
 * Wraps one Strategy and forwards a query to it. The six arguments go to queryInvoice in the same
 * order, and the untyped result is cast to DynamicObjectCollection.
 */
package kd.taxc.tcvat.business.service.engine.task.util.strategy;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class InvoiceContext {
    private Strategy strategy;

    public InvoiceContext(Strategy strategy) {
        this.strategy = strategy;
    }

    public DynamicObjectCollection executeStrategy (DynamicObject setting, List<QFilter> filterList, String jzjtTag, String pkFieldName,
                                                    String taxPayerType, Map<String, Object> customParams) {
        return (DynamicObjectCollection) strategy.queryInvoice(setting, filterList, jzjtTag, pkFieldName, taxPayerType, customParams);
    }
}
