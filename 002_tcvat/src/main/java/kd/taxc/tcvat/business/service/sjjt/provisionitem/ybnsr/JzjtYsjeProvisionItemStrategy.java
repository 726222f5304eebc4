/*
 * Supplies this provision item's total through ProvisionItemStrategyService.calculateTotalTax with
 * entities tcvat_dg_ybnsr and tcvat_zlb_ybnsr, row 67, and only the jzjtxm column.
 */
package kd.taxc.tcvat.business.service.sjjt.provisionitem.ybnsr;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategyService;

/**
 * 一般纳税人即征即退项目金额策略
 *
 */
public class JzjtYsjeProvisionItemStrategy extends ProvisionItemStrategy {
    @Override
    public BigDecimal calculateTotalTax(long mainid) {
        return ProvisionItemStrategyService.calculateTotalTax(mainid, "tcvat_dg_ybnsr", "tcvat_zlb_ybnsr", Arrays.asList("67"),
                Arrays.asList("jzjtxm"));
    }
}
