/*
 * Queries signed input invoice records for given tax periods and organisations through one shared
 * instance. The field list renames baseinvoicetype to invoicetype and invoiceno to voucherno, so
 * callers read rows by those aliases. Optional maps widen the organisation condition through
 * related organisations and limit invoice types.
 */
package kd.taxc.tcvat.business.dao.inputdeduction;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;

/**
 * 进项发票勾选/签收记录（tcvat_input_invoice_sign）查询
 */
public class InputIdentifyDao {

    private static final String ENTITY = "tcvat_input_invoice_sign";
    private static final String FIELDS = "id,org,taxperiod,currentsigntaxamount,baseinvoicetype as invoicetype,consumertype,invoicecode,"
            + "invoiceno as voucherno,taxamount,effectivetaxamount";

    private static final InputIdentifyDao INSTANCE = new InputIdentifyDao();

    private InputIdentifyDao() {
    }

    public static InputIdentifyDao getInstance() {
        return INSTANCE;
    }

    /**
     * 按税期与纳税组织（含其关联的核算组织）查询已签收的发票，只取系统预置发票类型
     */
    public DynamicObjectCollection queryInvoiceSign(Map<String, List<Long>> orgRelationMap, List<String> taxperiods, List<Long> orgIds,
                                                    Map<String, String> invoiceTypeMap) {
        // Each org id adds one condition, and the conditions are joined with OR. With no relation
        // map, each condition is a plain org equality; otherwise EngineCalcFilterService builds it
        // from the map for that org.
        QFilter orgFilter = null;
        for (Long orgId : orgIds) {
            QFilter one = orgRelationMap == null ? new QFilter("org", "=", orgId)
                    : EngineCalcFilterService.getOrgQfilterByRelation(orgRelationMap, orgId, ENTITY, ENTITY, "org");
            orgFilter = orgFilter == null ? one : orgFilter.or(one);
        }
        // signstatus "1" keeps only signed records.
        QFilter filter = new QFilter("taxperiod", "in", taxperiods).and(new QFilter("signstatus", "=", "1"));
        // An empty orgIds list leaves orgFilter null, so no organisation condition is added.
        if (orgFilter != null) {
            filter.and(orgFilter);
        }
        // The map values are the invoice type codes. A null or empty map puts no limit on invoice
        // type.
        if (invoiceTypeMap != null && !invoiceTypeMap.isEmpty()) {
            filter.and(new QFilter("baseinvoicetype", "in", invoiceTypeMap.values()));
        }
        return QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{filter});
    }
}
