/*
 * Keeps the tcvat_wkpsr_data rows of one declaration id in step with that declaration. Both public
 * methods load the rows by sbbid through loadRows. syncWkpsrData copies the organisation, period
 * dates and template type onto them and recomputes bqsjwkjfpxse, while updateWkpsrDataBillStatus
 * only sets billstatus. A single shared instance without state serves all callers.
 */
package kd.taxc.tcvat.business.service.wkpsr;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 未开票收入台账（tcvat_wkpsr_data）：保存后同步所属组织、属期与未开具发票销售额，随申报表状态更新单据状态
 */
public class TcvatWkpsrService {

    private static final Log LOGGER = LogFactory.getLog(TcvatWkpsrService.class);
    private static final String WKPSR_DATA = "tcvat_wkpsr_data";
    private static final TcvatWkpsrService INSTANCE = new TcvatWkpsrService();

    private TcvatWkpsrService() {
    }

    public static TcvatWkpsrService getInstance() {
        return INSTANCE;
    }

    /**
     * 本期实际未开具发票销售额 = 应税收入 - 已开票收入 + 未开具发票销售额调整量
     */
    public void syncWkpsrData(String orgid, String skssqq, String skssqz, String templateType, String sbbid) {
        DynamicObject[] rows = loadRows(sbbid);
        for (DynamicObject row : rows) {
            // A blank orgid clears org instead of keeping the stored value.
            row.set("org", StringUtils.isBlank(orgid) ? null : Long.valueOf(orgid));
            row.set("skssqq", DateUtils.stringToDate(skssqq));
            row.set("skssqz", DateUtils.stringToDate(skssqz));
            row.set("templatetype", templateType);
            // Example: yssr 1000, ykpsr 600 and wkjfpxsetzl 50 give bqsjwkjfpxse 450.
            BigDecimal bqsjwkjfpxse = row.getBigDecimal("yssr").subtract(row.getBigDecimal("ykpsr")).add(row.getBigDecimal("wkjfpxsetzl"));
            row.set("bqsjwkjfpxse", bqsjwkjfpxse);
        }
        // With no matching rows, nothing is saved and the log reports 0.
        if (rows.length > 0) {
            SaveServiceHelper.update(rows);
        }
        LOGGER.info(String.format("syncWkpsrData sbbid:%s rows:%s", sbbid, rows.length));
    }

    public void updateWkpsrDataBillStatus(String sbbid, String billstatus) {
        DynamicObject[] rows = loadRows(sbbid);
        for (DynamicObject row : rows) {
            row.set("billstatus", billstatus);
        }
        if (rows.length > 0) {
            SaveServiceHelper.update(rows);
        }
    }

    private DynamicObject[] loadRows(String sbbid) {
        // A blank sbbid yields no rows, so both public methods then skip the save.
        if (StringUtils.isBlank(sbbid)) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(WKPSR_DATA, "id,sbbid,org,skssqq,skssqz,templatetype,billstatus,yssr,ykpsr,wkjfpxsetzl,bqsjwkjfpxse",
                new QFilter[]{new QFilter("sbbid", "=", Long.valueOf(sbbid))});
    }
}
