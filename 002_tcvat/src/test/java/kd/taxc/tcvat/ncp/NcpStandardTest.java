/*
 * Tests NCP standards and drafts: a standard's validity end may not precede its start, an imported
 * standard takes its org and creating org from its use org, and a new quantity draft from the
 * draft list is checked against the org's tax-limit period. Setup clears store and host, sets the
 * current org to 100 and stores standard 81, valid through 2026, plus the ncpdg template type.
 */
package kd.taxc.tcvat.ncp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.bos.host.HostListView;
import kd.bos.list.ListShowParameter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.formplugin.ncp.NcpkcStandardImportPlugin;

class NcpStandardTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormHost.clear();
        RequestContext.get().setOrgId(100L);
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A", "number", "A"));
        // Standard 81 runs from 2026-01-01 to 2026-12-31 for use org 100; the import test adds its
        // row after this one.
        DataStore.put("tcvat_ncpkc_standard", Map.of("id", 81L, "number", "NCP-81", "useorg", Map.of("_entity", "bos_org", "id", 100L),
                "startdate", "2026-01-01", "enddate", "2026-12-31"));
        DataStore.put("bdtaxr_template_type", Map.of("id", 32L, "number", "ncpdg"));
    }

    @Test
    void validityEndBeforeStartIsRefused() {
        HostFormView bill = FormHost.openBill("tcvat_ncpkc_standard", 81L);
        // An end in 2025 falls before the 2026 start: the change is refused and the old end stays.
        bill.setValue("enddate", DateUtils.stringToDate("2025-06-30"));
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("有效期止日期小于有效期起日期，请修改")));
        assertEquals("2026-12-31", DateUtils.format((java.util.Date) bill.getModel().getValue("enddate")));
        // June 30 2026 lies after the start, so it is accepted and saved to the store.
        bill.setValue("enddate", DateUtils.stringToDate("2026-06-30"));
        bill.invoke("save");
        assertEquals("2026-06-30", DateUtils.format(DataStore.find("tcvat_ncpkc_standard", 81L).getDate("enddate")));
    }

    @Test
    void importedStandardBelongsToItsUseOrg() {
        // The use org is given only by number A, which the plugin resolves to org 100.
        new NcpkcStandardImportPlugin().importData(new ImportContext("tcvat_ncpkc_standard"), List.of(new ImportBillData(
                JSON.parseObject("{\"number\":\"NCP-IM\",\"useorg\":{\"number\":\"A\"}}"), 2, null)), new ImportLogger());
        // Index 1 skips standard 81 seeded before.
        DynamicObject imported = DataStore.all("tcvat_ncpkc_standard").get(1);
        // Both org and createorg carry the use org's id 100.
        assertEquals(List.of(100L, 100L), List.of(imported.getDynamicObject("org").getLong("id"), imported.getDynamicObject("createorg").getLong("id")));
    }

    @Test
    void newQuantityDraftChecksThePeriodAgainstTheTaxLimit() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("tcvat_ncp_draft_main");
        DataStore.put("tcvat_ncp_product", Map.of("id", 421L, "number", "HY-MILK", "name", "Raw milk"));
        // Draft 90 for org 100, July 2026, on product 421 with template type 32.
        DataStore.put("tpo_declare_main_tsd", Map.of("id", 90L, "billno", "NDM-90", "org", Map.of("_entity", "bos_org", "id", 100L),
                "templatetype", Map.of("_entity", "bdtaxr_template_type", "id", 32L), "type", "ncpdg", "skssqq", "2026-07-01",
                "skssqz", "2026-07-31", "hyncpmcid", Map.of("_entity", "tcvat_ncp_product", "id", 421L), "draftpurpose", "nssb"));
        HostListView list = (HostListView) FormHost.open(parameter);
        assertEquals(1, list.rows().size());
        // Clicking the bill number opens draft 90 itself.
        list.clickHyperLink("billno", 0);
        assertEquals("NDM-90", list.lastShown().getModel().getValue("billno"));
        // New opens the multi-declare form for ncpdg.
        list.invoke("new");
        assertEquals("bdtaxr_multi_declare_ncpdg", list.lastShown().getFormShowParameter().getFormId());
        // the org has no VAT tax-limit card, so the default period does not fit it
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("tip: 所选择的期间与缴纳期限不符，请重新选择。")));
    }
}
