/*
 * Computes one provision amount from "tcvat_dg_xgmnsr" and "tcvat_zlb_xgmnsr" through
 * ProvisionItemStrategyService.calculateTotalTax. Unlike the other strategies shown, the class has
 * no ProvisionBillHandler annotation.
 */
package kd.taxc.tcvat.business.service.sjjt.provisionitem.xgm;

import java.math.BigDecimal;
import java.util.Collections;

import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategyService;

/**
 * 小规模应纳税额发生额策略
 *
 */
public class TaxPayableProvisionItemXgmStrategy extends ProvisionItemStrategy {
    @Override
    public BigDecimal calculateTotalTax(long mainid) {
        // Passes only the key "3" and the single column "hj".
        return ProvisionItemStrategyService.calculateTotalTax(mainid, "tcvat_dg_xgmnsr", "tcvat_zlb_xgmnsr", Collections.singletonList("3"), Collections.singletonList("hj"));
    }
}
