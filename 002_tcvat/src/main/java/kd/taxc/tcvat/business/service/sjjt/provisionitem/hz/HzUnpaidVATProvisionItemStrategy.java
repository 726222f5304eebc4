/*
 * Computes the JTSX-0010 amount for the three summary template types through the shared
 * ProvisionItemStrategyService.calculateTotalTax call.
 */
package kd.taxc.tcvat.business.service.sjjt.provisionitem.hz;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.taxc.tcvat.business.service.sjjt.annotate.ProvisionBillHandler;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategyService;

/**
 * 合计未纳税额策略
 *
 */
@ProvisionBillHandler(templateType = {"draft_zzsybnsr_ybhz_sjjt", "draft_zzsybnsr_yz_zjg_sjjt", "draft_zzsybnsr_hz_zjg_sjjt"}, provisionNumber = "JTSX-0010")
public class HzUnpaidVATProvisionItemStrategy extends ProvisionItemStrategy {
    @Override
    public BigDecimal calculateTotalTax(long mainid) {
        // Unlike the neighbouring summary strategies, this one passes two keys, "26" and "27",
        // along with both the "ybxm" and "jzjtxm" columns, and returns the BigDecimal unchanged.
        return ProvisionItemStrategyService.calculateTotalTax(mainid, "tcvat_dg_ybnsr_ybhz", "tcvat_zlb_zzsybnsr_ybhz", Arrays.asList("26", "27"),
                Arrays.asList("ybxm", "jzjtxm"));
    }
}
