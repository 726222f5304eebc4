/*
 * Drives the tcvat_rta_query list in the in-memory form host and checks what opens from it. setUp
 * seeds organization 100 with a taxpayer record, two query rows for August and September 2026, and
 * two accrual drafts for the same months that differ in billstatus. One test runs the viewjtdraft
 * action with no row and then with each row. The other opens a row through its billno link, saves
 * it under a new period, and checks that switching periods keeps the saved bill number.
 */
package kd.taxc.tcvat.vatrta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.bos.host.HostListView;
import kd.bos.list.ListShowParameter;

class VatRtaListTest {

    @BeforeEach
    void setUp() {
        // DataStore and FormHost are reached through static calls, so both are emptied first to
        // keep records and events from leaking between tests.
        DataStore.clear();
        FormHost.clear();
        RequestContext.get().setOrgId(100L);
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("tctb_tax_main", Map.of("id", 10L, "orgid", Map.of("_entity", "bos_org", "id", 100L), "enable", "1", "istaxpayer", "1"));
        DataStore.put("tctb_tax_change_record", Map.of("id", 11L, "maintableid", 10L, "taxtype", "zzs", "enable", "1",
                "taxstartdate", "2020-01-01", "deadline", "aysb", "taxpayertype", "ybnsr"));
        DataStore.put("bdtaxr_template_type", Map.of("id", 30L, "number", "VAT_RTA"));
        // Row 1 gets skssqq 2026-08-01 and skssqz 2026-08-31, and row 2 gets 2026-09-01 to
        // 2026-09-30; the month is built as 7 + id, so only ids up to 2 give a valid date.
        for (long id = 1; id <= 2; id++) {
            DataStore.put("tcvat_rta_query", Map.of("id", id, "billno", "RTA-" + id, "org", Map.of("_entity", "bos_org", "id", 100L),
                    "templatetype", Map.of("_entity", "bdtaxr_template_type", "id", 30L), "type", "VAT_RTA",
                    "skssqq", "2026-0" + (7 + id) + "-01", "skssqz", id == 1 ? "2026-08-31" : "2026-09-30"));
        }
        // Draft 21 matches row 1's August period and has billstatus C, while draft 22 matches row
        // 2's September period but has billstatus A; the first test expects only the August row to
        // find a draft.
        DataStore.put("tcvat_sjjt_draft_query", Map.of("id", 21L, "billno", "JT-21", "org", 100L, "templatetype", "draft_zzsybnsr_sjjt",
                "skssqq", "2026-08-01", "skssqz", "2026-08-31", "billstatus", "C"));
        DataStore.put("tcvat_sjjt_draft_query", Map.of("id", 22L, "billno", "JT-22", "org", 100L, "templatetype", "draft_zzsybnsr_sjjt",
                "skssqq", "2026-09-01", "skssqz", "2026-09-30", "billstatus", "A"));
    }

    @Test
    void viewAccrualDraftFromTheList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("tcvat_rta_query");
        HostListView list = (HostListView) FormHost.open(parameter);
        assertEquals(2, list.rows().size());
        list.invoke("viewjtdraft");
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("请选择一条数据")));
        list.selectByPk(1L);
        list.invoke("viewjtdraft");
        HostFormView shown = list.lastShown();
        System.out.println(FormHost.events());
        // Row 1 should link to draft 21 alone, passed as the linked primary keys of the opened
        // list.
        assertEquals(List.of(21L), ((ListShowParameter) shown.getFormShowParameter()).getLinkQueryPkIdCollection());
        assertEquals("sjjt", shown.getFormShowParameter().getCustomParam("draftpurpose"));
        list.clearSelection();
        list.selectByPk(2L);
        // Earlier events are dropped so the no-data check below can only match a message from this
        // last call.
        FormHost.clearEvents();
        list.invoke("viewjtdraft");
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("查无数据")));
    }

    @Test
    void aRowOpensWithItsPeriodAndBillAndASavedDeclarationReopens() {
        DataStore.put("tctb_tax_main", Map.of("id", 10L, "orgid", Map.of("_entity", "bos_org", "id", 100L), "enable", "1", "istaxpayer", "1",
                "categoryentryentity", List.of(Map.of("taxtype", Map.of("_entity", "bd_taxcategory", "id", 1L), "taxpayertype", "ybnsr", "enable", "1"))));
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A", "number", "A", "enable", "1"));
        DataStore.put("tpo_template_type", Map.of("id", 32L, "number", "VAT_RTA"));
        // An enabled VAT_RTA template valid from 2026-01-01, with one cell, tcvat_rta_sum#1#tzje,
        // whose formula is the constant 5.
        DataStore.put("bdtaxr_template_main", Map.of("id", 932L, "number", "RTA", "type", "VAT_RTA", "startdate", "2026-01-01",
                "enable", "1", "cellentity", List.of(Map.of("cellkey", "tcvat_rta_sum#1#tzje", "formula", "5"))));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("tcvat_rta_query");
        HostListView list = (HostListView) FormHost.open(parameter);
        // Clicks the billno link of the first list row, which should open RTA-1 with its own
        // period start.
        list.clickHyperLink("billno", 0);
        HostFormView edit = list.lastShown();
        assertEquals("RTA-1", edit.getModel().getValue("billno"));
        assertEquals(DataStore.toDate("2026-08-01"), edit.getModel().getValue("skssqq"));
        assertFalse(FormHost.events().stream().anyMatch(s -> s.contains("请先选择税务组织")), FormHost.events().toString());
        edit.setValue("skssqq", DataStore.toDate("2026-10-01"));
        edit.invokeOperation("save");
        // This is the bill number the saved October declaration got; switching to August and back
        // to October must reopen that declaration with the same number.
        Object billno = edit.getModel().getValue("billno");
        edit.setValue("skssqq", DataStore.toDate("2026-08-01"));
        edit.setValue("skssqq", DataStore.toDate("2026-10-01"));
        assertEquals(billno, edit.getModel().getValue("billno"));
    }
}
