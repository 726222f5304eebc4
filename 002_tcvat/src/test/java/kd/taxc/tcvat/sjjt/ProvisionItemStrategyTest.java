/*
 * Checks that the strategy chosen by draft type and item code sums the excerpt rows of the
 * declaration linked to a main id. An unknown main id yields zero, and an unsupported draft type
 * yields no strategy.
 */
package kd.taxc.tcvat.sjjt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.DataStore;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategyFactory;

class ProvisionItemStrategyTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        // Main ids 700 and 701 point at declarations 900 and 901, and each excerpt row below is
        // matched through that sbbid.
        DataStore.put("tcvat_dg_ybnsr", Map.of("id", 1L, "mainid", 700L, "sbbid", "900"));
        DataStore.put("tcvat_dg_ybnsr_ybhz", Map.of("id", 2L, "mainid", 701L, "sbbid", "901"));
        DataStore.put("tcvat_zlb_ybnsr", Map.of("sbbid", "900", "ewblxh", "26", "ybxm", new BigDecimal("10"), "jzjtxm", new BigDecimal("1")));
        DataStore.put("tcvat_zlb_ybnsr", Map.of("sbbid", "900", "ewblxh", "27", "ybxm", new BigDecimal("20"), "jzjtxm", new BigDecimal("2")));
        DataStore.put("tcvat_zlb_ybnsr", Map.of("sbbid", "900", "ewblxh", "42", "ybxm", new BigDecimal("3.5"), "jzjtxm", new BigDecimal("9")));
        // Declaration 999 has no main row pointing at it, so its 500 must not appear in any total.
        DataStore.put("tcvat_zlb_ybnsr", Map.of("sbbid", "999", "ewblxh", "26", "ybxm", new BigDecimal("500")));
        DataStore.put("tcvat_zlb_zzsybnsr_ybhz", Map.of("sbbid", "901", "ewblxh", "17", "ybxm", new BigDecimal("7"), "jzjtxm", new BigDecimal("3")));
        DataStore.put("tpo_declare_detail_tsd", Map.of("entryid", 702L, "cellnumber", "nszlbd_zzse_30ybtse#ybxm_cyje", "value", new BigDecimal("66.6")));
        DataStore.put("tpo_declare_detail_tsd", Map.of("entryid", 703L, "cellnumber", "nszlbd_zzse_30ybtse#ybxm_cyje", "value", new BigDecimal("1")));
    }

    @Test
    void strategiesSumTheExcerptRowsOfTheDraft() {
        // 33 is ybxm plus jzjtxm of rows 26 and 27 of declaration 900 (10 + 1 + 20 + 2), with row
        // 42 left out.
        assertEquals(0, new BigDecimal("33").compareTo(ProvisionItemStrategyFactory.getStrategy("draft_zzsybnsr_sjjt", "JTSX-0010").calculateTotalTax(700L)));
        // 3.5 is ybxm of row 42 alone; its jzjtxm of 9 is not added.
        assertEquals(0, new BigDecimal("3.5").compareTo(ProvisionItemStrategyFactory.getStrategy("draft_zzsybnsr_sjjt", "JTSX-0012").calculateTotalTax(700L)));
        // 10 is 7 + 3 from row 17 of declaration 901.
        assertEquals(0, new BigDecimal("10").compareTo(ProvisionItemStrategyFactory.getStrategy("draft_zzsybnsr_yz_zjg_sjjt", "JTSX-0011").calculateTotalTax(701L)));
        // Only the detail row with entryid 702 counts; the 1 stored under entryid 703 is not
        // added.
        assertEquals(0, new BigDecimal("66.6").compareTo(ProvisionItemStrategyFactory.getStrategy("VAT_RTA", "JTSX-0049").calculateTotalTax(702L)));
        assertEquals(0, BigDecimal.ZERO.compareTo(ProvisionItemStrategyFactory.getStrategy("draft_zzsybnsr_sjjt", "JTSX-0010").calculateTotalTax(799L)));
        assertNull(ProvisionItemStrategyFactory.getStrategy("draft_zzsxgmnsr_sjjt", "JTSX-0010"));
    }
}
