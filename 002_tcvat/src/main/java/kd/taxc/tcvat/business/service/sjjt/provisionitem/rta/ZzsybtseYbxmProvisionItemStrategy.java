/*
 * Returns the JTSX-0049 amount for the VAT_RTA template by passing a single field path to
 * ProvisionItemStrategyService.calculateTax.
 */
package kd.taxc.tcvat.business.service.sjjt.provisionitem.rta;

import java.math.BigDecimal;

import kd.taxc.tcvat.business.service.sjjt.annotate.ProvisionBillHandler;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategyService;

/**
 * 一般项目应补退税额策略
 *
 */
@ProvisionBillHandler(templateType = "VAT_RTA", provisionNumber = "JTSX-0049")
public class ZzsybtseYbxmProvisionItemStrategy extends ProvisionItemStrategy {
    @Override
    public BigDecimal calculateTotalTax(long mainid) {
        // Unlike the two neighbouring VAT_RTA strategies, the part before "#" is
        // "nszlbd_zzse_30ybtse". The "ybxm_cyje" part matches the JTSX-0047 path.
        return ProvisionItemStrategyService.calculateTax(mainid, "nszlbd_zzse_30ybtse#ybxm_cyje");
    }
}
