// Stand-in for the tax base module's general-ledger balance helper: which amount fields are opening/closing
// balances and the balance rows of a period.
package kd.taxc.bdtaxr.common.taxdeclare.draft.fi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class GetGLBalanceCommonUtil {

    public static boolean conditionCheck(String entityName, String amountField) {
        return "gl_balance".equals(entityName) && amountField != null
                && (amountField.startsWith("begin") || amountField.startsWith("end"));
    }

    public static boolean tdmBalanceNew(String entityName, String amountField) {
        return "tdm_balance_detail".equals(entityName);
    }

    /** Balance filters stay on the balance rows themselves (no account book filter is kept here). */
    public static QFilter reBuildAccountFilter(QFilter filter) {
        return filter;
    }

    public static DynamicObjectCollection queryAccountingList(String entityName, String selectFields, String amountField,
                                                              String startDate, String endDate, List<QFilter> filters) {
        List<QFilter> all = new ArrayList<>(filters);
        if (amountField.startsWith("begin")) {
            all.add(new QFilter("period.begindate", "=", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(startDate))));
        } else {
            all.add(new QFilter("period.begindate", "=", DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(endDate))));
        }
        return QueryServiceHelper.query(entityName, selectFields, all.toArray(new QFilter[0]));
    }
}
