package kd.taxc.tcvat.vatrta;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
        DataStore.clear();
        FormHost.clear();
        RequestContext.get().setOrgId(100L);
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("tctb_tax_main", Map.of("id", 10L, "orgid", Map.of("_entity", "bos_org", "id", 100L), "enable", "1", "istaxpayer", "1"));
        DataStore.put("tctb_tax_change_record", Map.of("id", 11L, "maintableid", 10L, "taxtype", "zzs", "enable", "1",
                "taxstartdate", "2020-01-01", "deadline", "aysb", "taxpayertype", "ybnsr"));
        DataStore.put("bdtaxr_template_type", Map.of("id", 30L, "number", "VAT_RTA"));
        for (long id = 1; id <= 2; id++) {
            DataStore.put("tcvat_rta_query", Map.of("id", id, "billno", "RTA-" + id, "org", Map.of("_entity", "bos_org", "id", 100L),
                    "templatetype", Map.of("_entity", "bdtaxr_template_type", "id", 30L),
                    "skssqq", "2026-0" + (7 + id) + "-01", "skssqz", id == 1 ? "2026-08-31" : "2026-09-30"));
        }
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
        assertEquals(List.of(21L), ((ListShowParameter) shown.getFormShowParameter()).getLinkQueryPkIdCollection());
        assertEquals("sjjt", shown.getFormShowParameter().getCustomParam("draftpurpose"));
        list.clearSelection();
        list.selectByPk(2L);
        FormHost.clearEvents();
        list.invoke("viewjtdraft");
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("查无数据")));
    }
}
