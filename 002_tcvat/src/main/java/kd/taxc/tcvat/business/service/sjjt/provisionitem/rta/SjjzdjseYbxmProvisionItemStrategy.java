/*
 * Returns the JTSX-0047 amount for the VAT_RTA template by passing one fixed field path to
 * ProvisionItemStrategyService.calculateTax.
 */
package kd.taxc.tcvat.business.service.sjjt.provisionitem.rta;

import java.math.BigDecimal;

import kd.taxc.tcvat.business.service.sjjt.annotate.ProvisionBillHandler;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategyService;

/**
 * 一般项目实际加计抵减额策略
 *
 */
@ProvisionBillHandler(templateType = "VAT_RTA", provisionNumber = "JTSX-0047")
public class SjjzdjseYbxmProvisionItemStrategy extends ProvisionItemStrategy {
    @Override
    public BigDecimal calculateTotalTax(long mainid) {
        // Differs from the JTSX-0048 strategy only in the part after "#", which is "ybxm_cyje"
        // here instead of "jzjtxm_cyje". Editing one path leaves the other strategy unaffected.
        return ProvisionItemStrategyService.calculateTax(mainid, "nszlbd_jjdjse_19sjjjdje#ybxm_cyje");
    }
}
