/*
 * Computes the JTSX-0032 amount for the same three summary template types by passing the main
 * record id and fixed identifiers to ProvisionItemStrategyService.calculateTotalTax.
 */
package kd.taxc.tcvat.business.service.sjjt.provisionitem.hz;

import java.math.BigDecimal;
import java.util.Collections;

import kd.taxc.tcvat.business.service.sjjt.annotate.ProvisionBillHandler;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategyService;

/**
 * 合计即征即退项目金额策略
 *
 */
@ProvisionBillHandler(templateType = {"draft_zzsybnsr_ybhz_sjjt", "draft_zzsybnsr_yz_zjg_sjjt", "draft_zzsybnsr_hz_zjg_sjjt"}, provisionNumber = "JTSX-0032")
public class HzJzjtYsjeProvisionItemStrategy extends ProvisionItemStrategy {
    @Override
    public BigDecimal calculateTotalTax(long mainid) {
        // Uses the same two identifiers as the other summary strategies, but with key "67" and
        // only the "jzjtxm" column, so "ybxm" is left out.
        return ProvisionItemStrategyService.calculateTotalTax(mainid, "tcvat_dg_ybnsr_ybhz", "tcvat_zlb_zzsybnsr_ybhz", Collections.singletonList("67"),
                Collections.singletonList("jzjtxm"));
    }
}
