/*
 * Supplies this provision item's total by delegating to
 * ProvisionItemStrategyService.calculateTotalTax with entities tcvat_dg_ybnsr and tcvat_zlb_ybnsr,
 * row 17, and both the ybxm and jzjtxm columns.
 */
package kd.taxc.tcvat.business.service.sjjt.provisionitem.ybnsr;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategyService;

/**
 * 一般纳税人合计抵扣税额策略
 *
 */
public class DeductionProvisionItemStrategy extends ProvisionItemStrategy {
    @Override
    public BigDecimal calculateTotalTax(long mainid) {
        return ProvisionItemStrategyService.calculateTotalTax(mainid, "tcvat_dg_ybnsr", "tcvat_zlb_ybnsr", Arrays.asList("17"),
                Arrays.asList("ybxm", "jzjtxm"));
    }
}
