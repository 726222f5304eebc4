/*
 * Reads back the contract line already stored for a cross-region tax report, so callers can
 * compare it with the values now being edited. One method returns the stored current amount and
 * the other the contract id, each through a single-row query keyed by the report id.
 */
package kd.taxc.tcvat.business.service.crosstax;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.common.constant.CrossTaxConstant;

/**
 * 跨区域涉税事项报验
 */
public class CrossTaxService {

    private CrossTaxService() {
    }

    /**
     * 已保存的本次报验金额；新单据为 0
     */
    public static BigDecimal getOldCurrentAmount(Object id) {
        // A null id, or one whose text is "0", is treated as an unsaved bill, so no query runs.
        // Any other id must parse as a long, or Long.valueOf throws NumberFormatException.
        if (id == null || "0".equals(String.valueOf(id))) {
            return BigDecimal.ZERO;
        }
        DynamicObject saved = QueryServiceHelper.queryOne(CrossTaxConstant.TCVAT_CROSS_TAX_REPORT, "contractentry.currentamount",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(String.valueOf(id)))});
        // An id with no stored row also yields zero rather than null.
        return saved == null ? BigDecimal.ZERO : saved.getBigDecimal("contractentry.currentamount");
    }

    /**
     * 已保存的报验合同；新单据为 0
     */
    public static long getOldContractId(Object id) {
        if (id == null || "0".equals(String.valueOf(id))) {
            return 0L;
        }
        DynamicObject saved = QueryServiceHelper.queryOne(CrossTaxConstant.TCVAT_CROSS_TAX_REPORT, "contractentry.contractno",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(String.valueOf(id)))});
        return saved == null ? 0L : saved.getLong("contractentry.contractno");
    }
}
