/*
 * Supplies the opening balance of one reduction item for a declaration. It searches the
 * organisation's declared general-taxpayer VAT reports that end before the current period start,
 * newest first, and returns the summed qmye of the item from the first report that has rows for
 * it. If inputs are missing or no such row is found, the sqqmye passed in is returned, or zero
 * when sqqmye is not a BigDecimal.
 */
package kd.taxc.tcvat.business.dynamicrow;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 河南申报模板：减免税申报明细中个别减免事项的期初余额取最近一次已申报的一般纳税人申报表中该事项的期末余额
 */
public class TcvatHenanDeclarePlugin {

    private static final String NSRXX = "tcvat_nsrxx";
    private static final String JSXM = "tcvat_ybnsr_jsxm";
    private static final int MAX_LOOK_BACK = 12;

    public BigDecimal query(Map<String, Object> extendParams) {
        BigDecimal sqqmye = extendParams.get("sqqmye") instanceof BigDecimal ? (BigDecimal) extendParams.get("sqqmye") : BigDecimal.ZERO;
        Object orgId = extendParams.get("orgId");
        Object swsxdm = extendParams.get("judgeHenanMc");
        Date skssqq = DateUtils.stringToDate2((String) extendParams.get("skssqq"));
        // A missing org or item code, or a start date that parses to null, returns the fallback
        // without querying.
        if (orgId == null || swsxdm == null || skssqq == null) {
            return sqqmye;
        }
        // orgId and the judgeHenanMc value are turned into Long from their string form, so both
        // must be numeric.
        QFilter filter = new QFilter("org", "=", Long.valueOf(orgId.toString()))
                .and(new QFilter("type", "=", "zzsybnsr"))
                .and(new QFilter("skssqz", "<", skssqq))
                .and(new QFilter("declarestatus", "=", "declared"));
        DynamicObjectCollection declares = QueryServiceHelper.query(NSRXX, "id,skssqz", new QFilter[]{filter}, "skssqz desc");
        // At most 12 of the newest reports are checked. A report without a row for the item is
        // skipped rather than counted as zero.
        for (int i = 0; i < declares.size() && i < MAX_LOOK_BACK; i++) {
            DynamicObject declare = declares.get(i);
            DynamicObjectCollection rows = QueryServiceHelper.query(JSXM, "qmye",
                    new QFilter[]{new QFilter("sbbid", "=", declare.getString("id")), new QFilter("swsxdm", "=", Long.valueOf(swsxdm.toString()))});
            if (!rows.isEmpty()) {
                BigDecimal qmye = BigDecimal.ZERO;
                for (DynamicObject row : rows) {
                    qmye = qmye.add(row.getBigDecimal("qmye"));
                }
                return qmye;
            }
        }
        return sqqmye;
    }
}
