/*
 * Sums one amount field over an entity's rows for one organisation and the tax period taken from
 * the engine model. An extra filter can narrow the rows further.
 */
package kd.taxc.tcvat.business.service.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.PeriodService;

/**
 * 取数汇总查询
 */
public class SqlBuilder {

    private SqlBuilder() {
    }

    /**
     * 组织在引擎属期内某实体某金额字段的合计，可再附加条件
     */
    public static BigDecimal querySumTaxAmount(Long orgid, String amountField, String entityName, EngineModel model, QFilter conditionFilter) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("org", "=", orgid));
        // A taxperiod in the model's custom map takes priority. Otherwise every period that
        // PeriodService.getPeriodList returns between the model's start and end dates is matched.
        Object taxperiod = model.getCustom().get("taxperiod");
        if (taxperiod != null) {
            filters.add(new QFilter("taxperiod", "=", taxperiod));
        } else {
            filters.add(new QFilter("taxperiod", "in", PeriodService.getPeriodList(DateUtils.stringToDate(model.getStartDate()),
                    DateUtils.stringToDate(model.getEndDate()))));
        }
        if (conditionFilter != null) {
            filters.add(conditionFilter);
        }
        // Rows are summed in Java starting from zero, so a query with no rows returns 0 rather
        // than null.
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(entityName, amountField, filters.toArray(new QFilter[0]))) {
            total = total.add(row.getBigDecimal(amountField));
        }
        return total;
    }
}
