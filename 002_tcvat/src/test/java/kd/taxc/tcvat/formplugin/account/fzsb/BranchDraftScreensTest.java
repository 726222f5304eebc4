/*
 * Opens the branch draft detail lists directly by form id, passing either an org and month or a
 * rollout serial number. The tests check which seeded source rows each list picks up and how it
 * formats them. setUp empties the shared stores and seeds branch org 101. Each test then puts
 * customs payments, withheld tax or rollout details into DataStore before opening the list it
 * checks.
 */
package kd.taxc.tcvat.formplugin.account.fzsb;

import static kd.taxc.tcvat.formplugin.account.DraftDetailScreensTest.m;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;

/** Branch draft detail pop-ups: customs payments and withheld tax of the month, rollout details with the JZJT split. */
public class BranchDraftScreensTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormHost.clear();
        DataStore.put("bos_org", m("id", 101L, "name", "Branch North", "number", "BN"));
    }

    /**
     * Builds a new show parameter on each call, so every open gets its own view carrying only the
     * given params.
     */
    private static HostFormView open(String formId, Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(m(params));
        return FormHost.open(p);
    }

    /**
     * Only a verify value of "true" gives cometermstatus yesverify; any other value gives
     * noverify. The period must be in yyyy-MM-dd form, because java.sql.Date.valueOf throws
     * IllegalArgumentException otherwise.
     */
    private static void customs(long id, String period, String verify, String amount) {
        DataStore.put("tdm_customs_payment", m("id", id, "org", m("id", 101L), "period", java.sql.Date.valueOf(period), "type", "zzs", "verifystatus", verify,
                "cometermstatus", "true".equals(verify) ? "yesverify" : "noverify", "specialtaxcode", "C-" + id, "yxdkskje", new BigDecimal(amount)));
    }

    @Test
    void customsDetailListsTheVerifiedDeductedPaymentsOfTheMonth() {
        // Of the three payments only 71 is both verified and in March: 72 is unverified and 73
        // falls in April.
        customs(71L, "2024-03-01", "true", "1300");
        customs(72L, "2024-03-01", "false", "99");
        customs(73L, "2024-04-01", "true", "500");
        HostFormView march = open("tcvat_fz_customs_detail_l", "orgid", 101L, "period", "2024-03");
        assertEquals(1, march.getModel().getEntryRowCount("entryentity"));
        assertEquals("C-71", march.getModel().getValue("specialtaxcode", 0));
        // The list shows the period as year and month, not as the stored first-of-month date.
        assertEquals("2024-03", march.getModel().getValue("period", 0));
        // A month with no payments gives an empty list.
        assertEquals(0, open("tcvat_fz_customs_detail_l", "orgid", 101L, "period", "2024-05").getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void withholdingAndRolloutDetails() {
        DataStore.put("bastax_taxorgan", m("id", 301L, "name", "North District Tax Office"));
        // The single withholding record has one zzs item and one qysds item, and the list is
        // expected to show one row for it.
        DataStore.put("tdm_withholding_tax", m("id", 81L, "org", m("id", 101L), "period", java.sql.Date.valueOf("2024-03-01"), "taxcode", "W-01",
                "officetax", m("id", 301L), "withholdingitems", List.of(m("taxtype", "zzs", "itemname", "Royalties", "actualpayment", new BigDecimal("60")),
                        m("taxtype", "qysds", "itemname", "Income tax", "actualpayment", new BigDecimal("100")))));
        HostFormView withheld = open("tcvat_fz_withholding_detail_l", "orgid", 101L, "period", "2024-03");
        assertEquals(1, withheld.getModel().getEntryRowCount("entryentity"));
        // The office name comes from the bastax_taxorgan row that officetax references by id.
        assertEquals("North District Tax Office", withheld.getModel().getValue("taxoffice", 0));

        // hfbl 0.3 is the share that the rollout list is expected to format as a percentage.
        DataStore.put("tcvat_fzaccdetail_rollout", m("id", 91L, "taxaccountserialno", "FR1", "startdate", java.sql.Date.valueOf("2024-03-01"), "amount", new BigDecimal("80"),
                "jzjtxse", new BigDecimal("300"), "xsehe", new BigDecimal("1000"), "hfbl", new BigDecimal("0.3"), "jzjtrolloutamount", new BigDecimal("24")));
        // With jzjt "2" the ratio shows as 30.00%, and with "1" as --. Map.of gives no fixed
        // iteration order, which does not matter because each open is checked on its own.
        Map<String, Object> split = Map.of("2", "30.00%", "1", "--");
        split.forEach((jzjt, ratio) -> assertEquals(ratio, open("tcvat_fz_rollout_amount_list", "taxaccountserialno", "FR1",
                "entry", "tcvat_fzaccdetail_rollout", "jzjt", jzjt).getModel().getValue("hfbl", 0)));
        // With jzjt "0" the list is expected to hold no rows for the same serial number.
        assertEquals(0, open("tcvat_fz_rollout_amount_list", "taxaccountserialno", "FR1", "entry", "tcvat_fzaccdetail_rollout", "jzjt", "0")
                .getModel().getEntryRowCount("entryentity"));
    }
}
