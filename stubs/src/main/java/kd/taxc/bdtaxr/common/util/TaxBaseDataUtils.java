// Stand-in for the tax base module's tax base data reader: the tax card (category entry of the tax main card,
// tctb_tax_main) of an organisation for a tax category, its declaration deadline and relief policy type.
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxBaseDataUtils {

    private static final String TAX_MAIN = "tctb_tax_main";
    private static final long ZZS_TAX_TYPE = 1L;

    private static boolean isCategory(DynamicObject entry, String category) {
        DynamicObject taxType = entry.getDynamicObject("taxtype");
        if (taxType == null) {
            return false;
        }
        return "zzs".equals(category) ? taxType.getLong("id") == ZZS_TAX_TYPE : category.equals(taxType.getString("number"));
    }

    // The organisation's card of the category in force at the date (any date when null).
    private static DynamicObject card(long orgId, String category, Date date) {
        DynamicObject row = QueryServiceHelper.queryOne(TAX_MAIN, "id", new QFilter[]{new QFilter("orgid", "=", orgId),
                new QFilter("enable", "=", "1")});
        if (row == null) {
            return null;
        }
        DynamicObject main = BusinessDataServiceHelper.loadSingle(row.get("id"), TAX_MAIN);
        for (DynamicObject entry : main.getDynamicObjectCollection("categoryentryentity")) {
            Date from = entry.getDate("startdate");
            Date to = entry.getDate("enddate");
            if (isCategory(entry, category) && (date == null
                    || ((from == null || !from.after(date)) && (to == null || !to.before(date))))) {
                return entry;
            }
        }
        return null;
    }

    public static DynamicObject queryCategoryByTaxtype(Long orgId, String category) {
        return card(orgId, category, null);
    }

    // "aysb" (monthly) / "ajsb" (quarterly) ... of the card in force at the date; null without card.
    public static String getDeadLine(Long orgId, String category, Date date) {
        DynamicObject entry = card(orgId, category, date);
        return entry == null ? null : entry.getString("deadline");
    }

    // Relief policy type of the VAT card over the period (e.g. "gtgsh" for individual businesses).
    public static String getReliefPolicyType(Long orgId, Date start, Date end, boolean all) {
        DynamicObject entry = card(orgId, "zzs", start);
        return entry == null ? null : entry.getString("reliefpolicytype");
    }
}
