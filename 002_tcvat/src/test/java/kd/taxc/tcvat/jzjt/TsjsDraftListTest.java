/*
 * Tests the draft list's create-application action: it refuses drafts that are not audited and
 * selections spanning two orgs, and, once a template for the application type exists, opens the
 * application form for one audited draft; after that application is saved the same draft is
 * refused. Three drafts are seeded: 71 audited for org 100, 72 unaudited for org 100, and 73
 * audited for org 101.
 */
package kd.taxc.tcvat.jzjt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.bos.host.HostListView;
import kd.bos.list.ListShowParameter;

class TsjsDraftListTest {

    @BeforeEach
    void setUp() {
        // Both the store and the form host are cleared so earlier tests' rows and events do not
        // show here; the current org is then set to 100.
        DataStore.clear();
        FormHost.clear();
        RequestContext.get().setOrgId(100L);
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("bos_org", Map.of("id", 101L, "name", "Org B", "number", "B"));
        DataStore.put("bdtaxr_template_type", Map.of("id", 30L, "number", "jzjt_tsjsdg"));
        draft(71L, 100L, "C");
        draft(72L, 100L, "A");
        draft(73L, 101L, "C");
    }

    private static void draft(long id, long org, String status) {
        DataStore.put("tcvat_tsjs_draft_query", Map.of("id", id, "billno", "TSJS-" + id, "org", Map.of("_entity", "bos_org", "id", org),
                "templatetype", Map.of("_entity", "bdtaxr_template_type", "id", 30L), "skssqq", "2026-10-01", "skssqz", "2026-10-31",
                "billstatus", status));
    }

    @Test
    void applicationIsMadeOnlyFromAuditedDraftsOfOneOrg() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("tcvat_tsjs_draft_query");
        HostListView list = (HostListView) FormHost.open(parameter);
        assertEquals(3, list.rows().size());
        // 72 has status A, not audited, so the action reports it by bill number.
        list.selectByPk(71L, 72L);
        list.invoke("createsqb");
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("error: 退税计算底稿TSJS-72未审核，不能生成申请表。")));
        list.clearSelection();
        // 71 and 73 are both audited but belong to orgs 100 and 101.
        list.selectByPk(71L, 73L);
        // Clearing events makes the check below see only this attempt's messages.
        FormHost.clearEvents();
        list.invoke("createsqb");
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("请选择同一组织的退税计算底稿生成申请表。")));
        list.clearSelection();
        DataStore.put("tpo_template_type", Map.of("id", 31L, "number", "jzjt_tssqb"));
        // An enabled application template of type jzjt_tssqb, started in 2020, so the application
        // form can be built.
        DataStore.put("bdtaxr_template_main", Map.of("id", 912L, "number", "TSSQB", "type", "jzjt_tssqb", "startdate", "2020-01-01",
                "enable", "1", "cellentity", java.util.List.of(Map.of("cellkey", "tpo_declare_detail_tsd#1#amount", "formula", "1"))));
        list.selectByPk(71L);
        list.invoke("createsqb");
        HostFormView sqb = list.lastShown();
        assertEquals("bdtaxr_multi_declare_jzjt_tssqb", sqb.getFormShowParameter().getFormId());
        // The chosen draft ids reach the form as text.
        assertEquals("71", sqb.getFormShowParameter().getCustomParam("draftIds"));
        assertTrue(String.valueOf(sqb.getModel().getValue("billno")).startsWith("TQ"));
        sqb.invoke("save");
        // Saving links draft 71 to an application, so a second attempt for it is refused; the
        // event list serves as the failure message.
        list.invoke("createsqb");
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("退税计算底稿TSJS-71已生成申请表")), FormHost.events().toString());
    }
}
