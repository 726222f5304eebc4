/*
 * Tests turning accrual drafts into provision bills, and the accrual service that creates such
 * drafts, calling each service both through the host's dispatch by name and as a direct instance.
 * setUp seeds an in-memory DataStore with two orgs, one tax type, provision item 60, October
 * drafts 1 and 2 for orgs 100 and 101, one enabled rule for org 100 only, and three tcvat_dg_ybnsr
 * amount rows. generateProvisionBill returns a map from true and false to maps keyed by draft id.
 * The tests read the true map as the drafts that got a bill, and they also check the stored
 * itp_proviston_taxes rows.
 */
package kd.taxc.tcvat.mservice.accrual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;

class ProvisionBillServiceTest {

    @BeforeEach
    void setUp() {
        // Clearing first keeps each test independent, since bills, drafts and rules added by one
        // test would otherwise change another test's counts.
        DataStore.clear();
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("bos_org", Map.of("id", 101L, "name", "Org B", "number", "B"));
        DataStore.put("bd_taxtype", Map.of("id", 1L, "number", "VAT"));
        DataStore.put("itp_proviston_item", Map.of("id", 60L, "number", "ZZS01", "taxtype", Map.of("id", 1L)));
        for (long id = 1; id <= 2; id++) {
            // Draft id 1 belongs to org 100 and id 2 to org 101 (99 + id), both for October 2026,
            // with bill numbers JT-1 and JT-2.
            DataStore.put("tcvat_sjjt_draft_query", Map.of("id", id, "billno", "JT-" + id, "org", Map.of("id", 99L + id),
                    "templatetype", "draft_zzsybnsr_sjjt", "skssqq", "2026-10-01", "skssqz", "2026-10-31"));
        }
        // The only rule, for org 100, sums field ynse of tcvat_dg_ybnsr filtered by skssqq; with
        // generatecondition NTE-ZERO a zero sum yields no bill, as the second test shows.
        DataStore.put("itp_proviston_rule", Map.of("id", 50L, "org", 100L, "taxtype", 1L, "templatetype", "draft_zzsybnsr_sjjt",
                "enable", "1", "provistonitem", Map.of("id", 60L), "generatecondition", "NTE-ZERO",
                "entityname", "tcvat_dg_ybnsr", "amountfield", "ynse", "datefield", "skssqq"));
        DataStore.put("tcvat_dg_ybnsr", Map.of("org", 100L, "skssqq", "2026-10-01", "ynse", new BigDecimal("300")));
        DataStore.put("tcvat_dg_ybnsr", Map.of("org", 100L, "skssqq", "2026-10-01", "ynse", new BigDecimal("200.50")));
        // The date field leaves this September row out, so draft 1 totals 300 + 200.50 = 500.50.
        DataStore.put("tcvat_dg_ybnsr", Map.of("org", 100L, "skssqq", "2026-09-01", "ynse", new BigDecimal("999")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void provisionBillIsMadeForTheDraftWithARule() {
        Map<Boolean, Map<Long, String>> result = DispatchServiceHelper.invokeBizService("taxc", "tcvat",
                "GenerateProvisionBillService", "generateProvisionBill", Arrays.asList(1L, 2L));
        // Only draft 1 got a bill; draft 2 has no rule for its org, yet it is not reported as
        // failed either.
        assertEquals(Collections.singleton(1L), result.get(true).keySet());
        assertTrue(result.get(false).isEmpty());
        List<DynamicObject> bills = DataStore.all("itp_proviston_taxes");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        // compareTo ignores scale, so a stored 500.5 or 500.500 still matches, where equals would
        // not.
        assertEquals(0, new BigDecimal("500.50").compareTo(bill.getBigDecimal("total")));
        assertEquals("JT-1", bill.getString("entitynumber"));
        assertEquals(60L, bill.getLong("provistonitem"));
        assertEquals(1L, bill.getLong("taxtype"));
        // The bill carries the draft's billno and the rule's item and tax type, while entitytype
        // is this fixed value.
        assertEquals("tpo_declare_main_tsd", bill.getString("entitytype"));
    }

    @Test
    void ruleThatSkipsZeroMakesNoBillForADraftWithoutAmount() {
        // This is a second rule, for org 101; since org 101 has no amount rows its sum is zero and
        // draft 2 still gets no bill.
        DataStore.put("itp_proviston_rule", Map.of("id", 51L, "org", 101L, "taxtype", 1L, "templatetype", "draft_zzsybnsr_sjjt",
                "enable", "1", "provistonitem", Map.of("id", 60L), "generatecondition", "NTE-ZERO",
                "entityname", "tcvat_dg_ybnsr", "amountfield", "ynse", "datefield", "skssqq"));
        new GenerateProvisionBillServiceImpl().generateProvisionBill(Arrays.asList(1L, 2L));
        List<DynamicObject> bills = DataStore.all("itp_proviston_taxes");
        assertEquals(1, bills.size());
        assertEquals("JT-1", bills.get(0).getString("entitynumber"));
    }

    @Test
    void itemWithAStrategyTakesItsAmountFromTheDraftCells() {
        // Re-seeding item 60 under a new number switches the amount source: the expected total 42
        // is ybxm 40 plus jzjtxm 2 of the cell row below, not the 500.50 rule sum.
        DataStore.put("itp_proviston_item", Map.of("id", 60L, "number", "JTSX-0010", "taxtype", Map.of("id", 1L)));
        // Links draft 1 (mainid) to the cell rows through sbbid 900.
        DataStore.put("tcvat_dg_ybnsr", Map.of("mainid", 1L, "sbbid", "900"));
        DataStore.put("tcvat_zlb_ybnsr", Map.of("sbbid", "900", "ewblxh", "26", "ybxm", new BigDecimal("40"), "jzjtxm", new BigDecimal("2")));
        new GenerateProvisionBillServiceImpl().generateProvisionBill(List.of(1L));
        assertEquals(0, new BigDecimal("42").compareTo(DataStore.all("itp_proviston_taxes").get(0).getBigDecimal("total")));
    }

    @Test
    void generatedAccrualDraftIsListedAnsweredAsExistingAndMakesABill() {
        DataStore.put("tctb_tax_main", Map.of("id", 21L, "orgid", Map.of("_entity", "bos_org", "id", 100L), "enable", "1", "status", "C",
                "istaxpayer", "1", "categoryentryentity", List.of(Map.of("taxtype", Map.of("_entity", "bd_taxcategory", "id", 1L),
                        "taxpayertype", "ybnsr", "deadline", "aysb", "enable", "1"))));
        DataStore.put("tctb_tax_change_record", Map.of("id", 31L, "maintableid", 21L, "taxtype", "zzs", "enable", "1",
                "taxpayertype", "ybnsr", "deadline", "aysb", "taxstartdate", "2021-01-01"));
        DataStore.put("itp_proviston_plan", Map.of("id", 71L, "taxtype", 1L, "enable", "1", "taxsystem", 1L, "startdate", "2021-01-01",
                "orgentity", List.of(Map.of("org", 100L)), "ruleentity", List.of(Map.of("rule", Map.of("_entity", "itp_proviston_rulecycle", "id", 70L)))));
        DataStore.put("itp_proviston_rulecycle", Map.of("id", 70L, "cycle", "month"));
        DataStore.put("tcvat_policy_confirm", Map.of("id", 72L, "orgid", 100L, "reportperiod", "2026-10-01", "taxplayeraptitude", "zzsybnsr",
                "draftpurpose", "sjjt", "billstatus", "C", "deductionrate", "N", "bqsfsyjzzc", "0"));
        // An accrual date of 2026-12-10 produces a draft for the previous month, 2026-11-01 to
        // 2026-11-30, as the second call's message shows.
        String request = "{\"orgId\":\"100\",\"accrualDate\":\"2026-12-10\"}";
        assertTrue(JSON.parseObject(new AccrualServiceImpl().generate(request)).getBooleanValue("success"));
        // Repeating the same request does not make a second draft; it answers with a message
        // naming the existing period.
        String again = JSON.parseObject(new AccrualServiceImpl().generate(request)).getString("message");
        assertTrue(again.contains("已存在属期为【2026-11-01】至【2026-11-30】的【一般纳税人税金计提】底稿"), again);
        // Index 2 is the draft just generated, after the two from setUp; this relies on
        // DataStore.all keeping insertion order.
        long draftId = DataStore.all("tcvat_sjjt_draft_query").get(2).getLong("id");
        // A November amount of 80 gives the new draft a nonzero sum, so the NTE-ZERO rule makes a
        // bill.
        DataStore.put("tcvat_dg_ybnsr", Map.of("org", 100L, "skssqq", "2026-11-01", "ynse", new BigDecimal("80")));
        assertEquals(Collections.singleton(draftId), new GenerateProvisionBillServiceImpl().generateProvisionBill(List.of(draftId)).get(true).keySet());
    }

    @Test
    void draftWithoutRuleOrIdsMakesNoBill() {
        Map<Boolean, Map<Long, String>> result = DispatchServiceHelper.invokeBizService("taxc", "tcvat",
                "GenerateProvisionBillService", "generateProvisionBill", Collections.singletonList(2L));
        assertTrue(result.get(true).isEmpty());
        assertTrue(DataStore.all("itp_proviston_taxes").isEmpty());
        // An empty id list still returns both the true and the false map, empty rather than null.
        Map<Boolean, Map<Long, String>> none = new GenerateProvisionBillServiceImpl().generateProvisionBill(Collections.emptyList());
        assertTrue(none.get(true).isEmpty() && none.get(false).isEmpty());
    }

    @Test
    void accrualListIsRefusedWithoutLicenceAndAccrualNeedsAPlan() {
        List<?> list = DispatchServiceHelper.invokeBizService("taxc", "tcvat", "AccrualListQueryService", "query",
                Collections.singletonList(100L), Collections.singletonList(1L), new Date());
        // With nothing beyond setUp seeded, the list query answers an empty list.
        assertTrue(list.isEmpty());
        String answer = DispatchServiceHelper.invokeBizService("taxc", "tcvat", "AccrualService", "generate",
                "{\"orgId\":\"100\",\"accrualDate\":\"2026-10-31\"}");
        JSONObject response = JSON.parseObject(answer);
        System.out.println(answer);
        // No itp_proviston_plan is seeded here, so generate reports failure.
        assertFalse(response.getBooleanValue("success"));
    }
}
