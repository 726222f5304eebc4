/*
 * Returns the JTSX-0048 amount for the VAT_RTA template by asking
 * ProvisionItemStrategyService.calculateTax for one field path, with no further arithmetic.
 */
package kd.taxc.tcvat.business.service.sjjt.provisionitem.rta;

import java.math.BigDecimal;

import kd.taxc.tcvat.business.service.sjjt.annotate.ProvisionBillHandler;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategyService;

/**
 * 即征即退项目实际加计抵减额策略
 *
 */
@ProvisionBillHandler(templateType = "VAT_RTA", provisionNumber = "JTSX-0048")
public class SjjzdjseJzjtProvisionItemStrategy extends ProvisionItemStrategy {
    @Override
    public BigDecimal calculateTotalTax(long mainid) {
        // The path joins "nszlbd_jjdjse_19sjjjdje" and "jzjtxm_cyje" with "#". The JTSX-0047
        // strategy uses the same first part followed by "ybxm_cyje".
        return ProvisionItemStrategyService.calculateTax(mainid, "nszlbd_jjdjse_19sjjjdje#jzjtxm_cyje");
    }
}
