/*
 * Computes one provision amount for the summary templates by passing the main record id to the
 * shared ProvisionItemStrategyService.calculateTotalTax with fixed identifiers. The class
 * annotation names three template types and provision number JTSX-0009.
 */
package kd.taxc.tcvat.business.service.sjjt.provisionitem.hz;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import kd.taxc.tcvat.business.service.sjjt.annotate.ProvisionBillHandler;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategyService;

/**
 * 合计实际抵扣税额策略
 *
 */
@ProvisionBillHandler(templateType = {"draft_zzsybnsr_ybhz_sjjt", "draft_zzsybnsr_yz_zjg_sjjt", "draft_zzsybnsr_hz_zjg_sjjt"}, provisionNumber = "JTSX-0009")
public class HzActualDeductionProvisionItemStrategy extends ProvisionItemStrategy {
    @Override
    public BigDecimal calculateTotalTax(long mainid) {
        // Passes the single key "19" and both columns, "ybxm" and "jzjtxm". The JTSX-0032 strategy
        // uses the same two identifiers but passes only "jzjtxm".
        return ProvisionItemStrategyService.calculateTotalTax(mainid, "tcvat_dg_ybnsr_ybhz", "tcvat_zlb_zzsybnsr_ybhz", Collections.singletonList("19"),
                Arrays.asList("ybxm", "jzjtxm"));
    }
}
