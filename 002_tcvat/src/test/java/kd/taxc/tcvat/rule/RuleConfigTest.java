/*
 * Covers VAT rule configuration against the in-memory DataStore: the rule configuration forms,
 * saving and disabling rules, the rule collection tree list, the history and query forms, and
 * assigning rules to sharing plans. setUp() clears both stores and seeds orgs 100 and 200 as
 * general taxpayers with their tax orgs and tax main records. It also seeds three income rules,
 * two of org 100 and one of org 200, a group tree of ROOT with children INCOME and DEDUCT, and
 * three collection records for the tree list. Tests open forms through FormHost, act on them, then
 * check stored records and the messages FormHost recorded.
 */
package kd.taxc.tcvat.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.bos.host.HostListView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** Rule configuration (J19), rule collection trees and history (J20), assigning rules to sharing plans (J21). */
class RuleConfigTest {

    /**
     * Group ids used for the ROOT, INCOME and DEDUCT records in setUp; INCOME and DEDUCT have ROOT
     * as parent and ROOT has parent 0.
     */
    private static final long ROOT = 1870000000000000000L;
    private static final long INCOME = 1870263476069751808L;
    private static final long DEDUCT = 1870264820906220544L;

    /**
     * Reads alternating key and value arguments into an insertion-ordered map; an odd argument
     * count throws ArrayIndexOutOfBoundsException.
     */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * A reference to another record: its id plus the entity name under _entity.
     */
    private static Map<String, Object> ref(String entity, long id) {
        return m("id", id, "_entity", entity);
    }

    /**
     * The number is R followed by the id, and every rule built here is enabled, of taxpayer type
     * ybnsr, with purpose ,nssb, and the given group.
     */
    private static Map<String, Object> rule(long id, String name, long org, String ruletype, long group, String issystem) {
        return m("id", id, "name", name, "number", "R" + id, "org", ref("bos_org", org), "ruletype", ruletype, "enable", "1",
                "taxpayertype", "ybnsr", "issystem", issystem, "rulepurpose", ",nssb,", "group", ref("tcvat_rule_group", group));
    }

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormHost.clear();
        RequestContext.get().setOrgId(100L);
        for (long org : new long[]{100L, 200L}) {
            // Each org gets a tax org with id org + 10 (110, 210) and a tax main with id org + 400
            // (500, 600), each listing one enabled category of type ybnsr.
            DataStore.put("bos_org", m("id", org, "name", org == 100L ? "Org A" : "Org B", "number", org == 100L ? "A" : "B"));
            DataStore.put("bastax_taxorg", m("id", org + 10, "org", ref("bos_org", org), "status", "1", "unifiedsocialcode", "9111" + org));
            DataStore.put("tctb_tax_main", m("id", org + 400, "orgid", ref("bos_org", org), "taxorg", ref("bastax_taxorg", org + 10),
                    "enable", "1", "istaxpayer", "1", "status", "C", "categoryentryentity",
                    List.of(m("taxtype", ref("bd_taxcategory", 1L), "taxpayertype", "ybnsr", "enable", "1"))));
        }
        DataStore.put("tctb_datasource_pkrules", m("id", 7001L, "name", "sim_vatinvoice", "ischild", "false"));
        DataStore.put("tcvat_rule_income", rule(9001L, "Goods 13%", 100L, "private", INCOME, "0"));
        // 9002 is built by hand with one invoiceentity data source row and no group, unlike 9001
        // and 9003.
        DataStore.put("tcvat_rule_income", m("id", 9002L, "name", "Services 6%", "org", ref("bos_org", 100L), "ruletype", "private",
                "enable", "1", "taxpayertype", "ybnsr", "rulepurpose", ",nssb,",
                "invoiceentity", List.of(m("table12", ref("tctb_datasource_pkrules", 7001L)))));
        DataStore.put("tcvat_rule_income", rule(9003L, "Other org", 200L, "private", INCOME, "0"));
        DataStore.put("tcvat_rule_group", m("id", ROOT, "name", "Declaration rules", "parent", 0L));
        DataStore.put("tcvat_rule_group", m("id", INCOME, "name", "Income", "parent", ROOT));
        DataStore.put("tcvat_rule_group", m("id", DEDUCT, "name", "Deduct", "parent", ROOT));
        // the rule collection list (tcvat_sbx_rule_config) shows the synced rule records (tcvat_all_rule_config)
        DataStore.put("tcvat_all_rule_config", rule(9001L, "Goods 13%", 100L, "private", INCOME, "0"));
        // 9002 is public here although its income rule is private, and 9101 is a system rule in
        // DEDUCT.
        DataStore.put("tcvat_all_rule_config", rule(9002L, "Services 6%", 100L, "public", INCOME, "0"));
        DataStore.put("tcvat_all_rule_config", rule(9101L, "Special invoices", 100L, "public", DEDUCT, "1"));
        DataStore.drainWrites();
    }

    /**
     * Opens the tree list at ROOT for org 100, so before any node click it shows all three
     * collection records.
     */
    private static HostListView openRuleTree() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_templatetreelist");
        p.setBillFormId("tcvat_sbx_rule_config");
        p.setCustomParam("parent", ROOT);
        p.setCustomParam("orgid", 100L);
        HostListView list = (HostListView) FormHost.open(p);
        list.rows();
        return list;
    }

    @Test
    void ruleConfigurationListsTheOrgRulesAndSavingARuleSyncsItsConfigRecord() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcvat_rule_configs");
        p.setCustomParam("ruletype", "private");
        HostFormView view = FormHost.open(p);
        // Only org 100's private rules 9001 and 9002 fill incomeentity; 9003 belongs to org 200.
        assertEquals(2, view.getModel().getEntryRowCount("incomeentity"));
        assertEquals("Services 6%", view.getModel().getValue("incomerulename", 1));
        // Row 0's purpose ,nssb, is expected to be shown as its display text.
        assertEquals("纳税申报", view.getModel().getValue("incomerulepurpose", 0));

        HostFormView rule = FormHost.openBill("tcvat_rule_income", 9002L);
        rule.setValue("name", "Services 6% edited");
        // Saving the income rule is expected to copy the new name to its collection record while
        // that record keeps group INCOME.
        assertTrue(rule.invoke("save").isSuccess());
        DynamicObject synced = DataStore.find("tcvat_all_rule_config", 9002L);
        assertEquals("Services 6% edited", synced.getString("name"));
        assertEquals(INCOME, synced.getLong("group"));
    }

    @Test
    void newIncomeRuleWithoutDataSourceRowIsRefusedAndTreeClickOnOtherOrgReloads() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcvat_rule_configs");
        HostFormView view = FormHost.open(p);
        // incomeadd opens a new tcvat_rule_income form; with only a name and no data source row
        // its save fails, and the stored income rules stay at three.
        view.clickButton("incomeadd");
        HostFormView rule = view.lastShown();
        assertEquals("tcvat_rule_income", rule.getFormId());
        rule.setValue("name", "Leasing 9%");
        assertFalse(rule.invoke("save").isSuccess());
        assertTrue(FormHost.events().contains("[tcvat_rule_income] error: 请至少配置一条增值税专用发票收入取数规则或其他发票不含税收入取数规则或未开票不含税收入取数规则。"));
        assertEquals(3, DataStore.all("tcvat_rule_income").size());

        TreeView tree = view.getControl("treeviewap");
        // Clicking org 200 in the tree reloads the entry with that org's single rule, 9003.
        tree.treeNodeClick("0", "200");
        assertEquals(1, view.getModel().getEntryRowCount("incomeentity"));
        assertEquals(9003L, view.getModel().getValue("incomeid", 0));
    }

    @Test
    void ncpRuleConfigurationRefusesAnOrgThatIsNoGeneralTaxpayerAndProductRulesNeedADataRow() {
        // Reuses id 600, the id setUp gave org 200's tax main, now with taxpayer type xgmnsr and
        // no status, so clicking org 200 is expected to be refused.
        DataStore.put("tctb_tax_main", m("id", 600L, "orgid", ref("bos_org", 200L), "enable", "1", "categoryentryentity",
                List.of(m("taxtype", ref("bd_taxcategory", 1L), "taxpayertype", "xgmnsr", "enable", "1"))));
        DataStore.put("tcvat_ncp_product_rule", m("id", 9301L, "name", "Milk", "org", ref("bos_org", 100L), "ruletype", "private",
                "enable", "1", "entryentity", List.of(m("bizname", "Milk sales"))));
        DataStore.put("tcvat_ncp_product_rule", m("id", 9302L, "name", "Cheese", "org", ref("bos_org", 100L), "ruletype", "private",
                "enable", "1"));
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcvat_ncp_rule_conf");
        HostFormView view = FormHost.open(p);
        assertEquals(2, view.getModel().getEntryRowCount("productentity"));
        TreeView tree = view.getControl("treeviewap");
        tree.treeNodeClick("0", "200");
        assertTrue(FormHost.events().contains("[tcvat_ncp_rule_conf] error: 该组织不是增值税一般纳税人，不能核算期末留抵退税，请选择其他一般纳税人"));

        // 9302 has no entryentity row and is refused with the needs-one-row message; 9301 with one
        // row saves and syncs its collection record.
        assertEquals("请至少录入一条取数规则。", FormHost.openBill("tcvat_ncp_product_rule", 9302L).invoke("save").getMessage());
        assertTrue(FormHost.openBill("tcvat_ncp_product_rule", 9301L).invoke("save").isSuccess());
        assertEquals("Milk", DataStore.find("tcvat_all_rule_config", 9301L).getString("name"));
    }

    @Test
    void refundRuleNeedsDataRowsAndSavingZeroesTheRateOfDirectlyFetchedRows() {
        DataStore.put("bd_refundtype", m("id", 51L, "name", "Advanced manufacturing", "number", "xjzz"));
        DataStore.put("tcvat_rule_refund", m("id", 9701L, "name", "Total assets", "org", ref("bos_org", 100L), "ruletype", "private",
                "enable", "1", "refundtype", ref("bd_refundtype", 51L),
                "entryentity", List.of(m("datatype", "zjqs", "vatrate", 0.13), m("datatype", "jsflqs", "vatrate", 0.13)),
                "entryentity1", List.of(m("datatype1", "zjqs")), "entryentity2", List.of(m("datatype2", "zjqs"))));
        // 9702 has only entryentity, without entryentity1 and entryentity2, and its save is
        // refused with a tip; 9701 fills all three.
        DataStore.put("tcvat_rule_refund", m("id", 9702L, "name", "Sales mix", "org", ref("bos_org", 100L), "ruletype", "private",
                "enable", "1", "refundtype", ref("bd_refundtype", 51L), "entryentity", List.of(m("datatype", "zjqs"))));
        assertFalse(FormHost.openBill("tcvat_rule_refund", 9702L).invoke("save").isSuccess());
        assertTrue(FormHost.events().contains("[tcvat_rule_refund] tip: 取数配置至少配置一行"));
        assertTrue(FormHost.openBill("tcvat_rule_refund", 9701L).invoke("save").isSuccess());
        List<DynamicObject> rows = DataStore.find("tcvat_rule_refund", 9701L).getDynamicObjectCollection("entryentity");
        // After saving, the zjqs row's vatrate is zeroed while the jsflqs row keeps 0.13.
        assertEquals(0, rows.get(0).getBigDecimal("vatrate").signum());
        assertEquals(0.13, rows.get(1).getBigDecimal("vatrate").doubleValue());
        // The synced record is expected under this fixed group id even though 9701 sets no group.
        assertEquals(1891379881984783360L, DataStore.find("tcvat_all_rule_config", 9701L).getLong("group"));
    }

    @Test
    void amountFieldOfAnApportionRuleOffersOnlyTheFieldsOfTheRowsTable() {
        DataStore.put("tctb_datasource_pkrules", m("id", 7002L, "name", "gl_voucher"));
        DataStore.put("tcvat_rule_apportion", m("id", 9401L, "name", "Share", "org", ref("bos_org", 100L),
                "entryentity", List.of(m("table", ref("tctb_datasource_pkrules", 7002L)))));
        HostFormView rule = FormHost.openBill("tcvat_rule_apportion", 9401L);
        // Opens the amountfield picker for row 0 and runs its filter as a predicate over field
        // lookups: a field of table 7002, the row's table, passes and one of 7003 does not.
        QFilter filter = ((BasedataEdit) rule.getControl("amountfield")).showF7(0).getListFilterParameter().getFilter();
        assertTrue(filter.test(Map.<String, Object>of("tableid", 7002L, "fieldname", "debitlocal")::get));
        assertFalse(filter.test(Map.<String, Object>of("tableid", 7003L, "fieldname", "debitlocal")::get));
    }

    @Test
    void ruleRateFilterTakesARateWithThreeDecimals() {
        List<QFilter> filters = new java.util.ArrayList<>();
        // Rate text 1.5% is expected to become 1.5 / 100 = 0.015 in the added filter.
        new kd.taxc.tcvat.business.service.rule.RuleService().addRuleFilter("tcvat_ybnsr_income_invoice", "sim_vatinvoice", false, "1.5%",
                true, false, false, filters);
        assertTrue(filters.toString().contains("0.015"), filters.toString());
    }

    @Test
    void disablingAnIncomeRuleDisablesItsUninvoicedRuleAndItsConfigRecord() {
        // 9501 hangs off 9001 through rulename and 9502 off 9002, so disabling 9001 must reach
        // 9501 only.
        DataStore.put("tcvat_rule_wkpsr", m("id", 9501L, "name", "Uninvoiced goods", "rulename", 9001L, "enable", "1"));
        DataStore.put("tcvat_rule_wkpsr", m("id", 9502L, "name", "Other", "rulename", 9002L, "enable", "1"));
        HostFormView rule = FormHost.openBill("tcvat_rule_income", 9001L);
        assertTrue(rule.invoke("disable").isSuccess());
        assertEquals("0", DataStore.find("tcvat_rule_income", 9001L).getString("enable"));
        assertEquals("0", DataStore.find("tcvat_rule_wkpsr", 9501L).getString("enable"));
        assertEquals("1", DataStore.find("tcvat_rule_wkpsr", 9502L).getString("enable"));
        assertEquals("0", DataStore.find("tcvat_all_rule_config", 9001L).getString("enable"));
    }

    @Test
    void ruleTreeShowsGroupsFiltersByNodeAndOpensRuleForms() {
        HostListView list = openRuleTree();
        assertEquals(3, list.rows().size());
        // The private add at the root is refused because a group child node must be chosen first.
        list.invoke("private");
        assertTrue(FormHost.events().contains("[bos_templatetreelist] error: 请先选择规则分组子节点。"));

        TreeView tree = list.getControl("treeview");
        // After clicking INCOME only its two records remain, 9001 and 9002; 9101 sits in DEDUCT.
        tree.treeNodeClick("0", String.valueOf(INCOME));
        assertEquals(2, list.rows().size());
        // public opens a new income rule form with org 100 filled in.
        list.invoke("public");
        HostFormView added = list.lastShown();
        assertEquals("tcvat_rule_income", added.getFormId());
        assertEquals(100L, ((DynamicObject) added.getModel().getValue("org")).getLong("id"));

        // The name hyperlink on row 0 opens rule 9001's form.
        list.clickHyperLink("name", 0);
        assertEquals(9001L, ((HostFormView) list.lastShown()).getModel().getValue("id"));
    }

    @Test
    void ruleHistoryShowsTheSnapshotOfThePeriodOnly() {
        // The snapshot holds one INCOME rule as JSON for 2026-01-01 to 2026-01-31; taxrate and
        // invoicetaxrate come from its nested names.
        DataStore.put("tctb_history_record", m("id", 8001L, "orgid", 100L, "type", "tcvat_rule", "startdate", "2026-01-01",
                "enddate", "2026-01-31", "content", "{\"INCOME\":[{\"id\":9001,\"name\":{\"zh_CN\":\"Goods 13%\"},"
                        + "\"taxation\":{\"name\":{\"zh_CN\":\"General\"}},\"taxrate\":{\"name\":{\"zh_CN\":\"13%\"}},"
                        + "\"org\":{\"name\":\"Org A\"},\"ruletype\":\"private\",\"enable\":\"1\",\"invoiceentity\":"
                        + "[{\"invoicebizname\":\"Goods 13%\",\"invoicetaxrate\":\"13%\"}],\"entryentity\":[]}]}"));
        HostFormView view = openHistory("2026-01-01", "2026-01-31");
        assertEquals(1, view.getModel().getEntryRowCount("incomeentry"));
        assertEquals("13%", view.getModel().getValue("taxrate", 0));
        assertEquals("13%", view.getModel().getValue("invoicetaxrate", 0));
        assertTrue(view.isVisible("incomeentry"));
        // A period with no snapshot is expected to give an empty, hidden income entry.
        HostFormView other = openHistory("2025-06-01", "2025-06-30");
        assertEquals(0, other.getModel().getEntryRowCount("incomeentry"));
        assertFalse(other.isVisible("incomeentry"));
    }

    @Test
    void ruleQueryShowsEnabledRulesOfTheLoginOrgAndDisabledOnesOnRequest() {
        DataStore.put("bd_taxation", m("id", 11L, "name", "General method", "number", "YBJS"));
        DataStore.put("bd_taxrate", m("id", 13L, "name", "13%", "number", "13%"));
        // These reuse ids 9001 and 9002 from setUp, now with taxation and tax rate references, and
        // 9002 is disabled.
        DataStore.put("tcvat_rule_income", m("id", 9001L, "name", "Goods 13%", "org", ref("bos_org", 100L), "ruletype", "private",
                "enable", "1", "taxpayertype", "ybnsr", "rulepurpose", ",nssb,", "taxation", ref("bd_taxation", 11L),
                "taxrate", ref("bd_taxrate", 13L)));
        DataStore.put("tcvat_rule_income", m("id", 9002L, "name", "Services 6%", "org", ref("bos_org", 100L), "ruletype", "private",
                "enable", "0", "taxpayertype", "ybnsr", "rulepurpose", ",nssb,", "taxation", ref("bd_taxation", 11L),
                "taxrate", ref("bd_taxrate", 13L)));
        HostFormView view = FormHost.open("tcvat_rule_query");
        // By default only the enabled 9001 is listed; turning on showdisable adds 9002 with enable
        // 0.
        assertEquals(1, view.getModel().getEntryRowCount("incomeentry"));
        assertEquals("General method", view.getModel().getValue("incomeruletaxation", 0));
        view.setValue("searchmonth", java.sql.Date.valueOf("2026-01-01"));
        view.setValue("showdisable", true);
        assertEquals(2, view.getModel().getEntryRowCount("incomeentry"));
        assertEquals("0", view.getModel().getValue("incomeenable", 1));
    }

    private static HostFormView openHistory(String start, String end) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("tcvat_rule_history_query");
        p.setCustomParam("from", "draft");
        p.setCustomParam("orgid", "100");
        p.setCustomParam("skssqq", start);
        p.setCustomParam("skssqz", end);
        return FormHost.open(p);
    }

    @Test
    void selectingRulesForASharingPlanNeedsOneRuleAndReturnsTheChosenRules() {
        // Makes every stored income rule public, saving each one back, before the plans are built.
        DataStore.all("tcvat_rule_income").forEach(r -> { r.set("ruletype", "public"); DataStore.save(new DynamicObject[]{r}); });
        // Plan 7801 shares org 100 with org 200 and already holds income rule 9002; plan 7802
        // holds no rules.
        DataStore.put("tcvat_edit_sharingplan", m("id", 7801L, "org", ref("bos_org", 100L), "synsrlx", "ybnsr",
                "planentity", List.of(m("name", "Group plan", "orgentity", List.of(m("orgid", ref("bos_org", 200L))),
                        "ruleentity", List.of(m("type", "income", "ruleid", 9002L))))));
        DataStore.put("tcvat_edit_sharingplan", m("id", 7802L, "org", ref("bos_org", 100L), "synsrlx", "ybnsr",
                "planentity", List.of(m("name", "Empty plan", "ruleentity", List.of()))));
        HostFormView empty = FormHost.openBill("tcvat_edit_sharingplan", 7802L);
        empty.invoke("editrule");
        // OK with no rule chosen is refused with the choose-at-least-one message.
        empty.lastShown().clickButton("btnok");
        assertTrue(FormHost.events().contains("[tcvat_select_rule] error: 请选择至少一条规则。"));

        HostFormView plan = FormHost.openBill("tcvat_edit_sharingplan", 7801L);
        plan.invoke("editrule");
        HostFormView select = plan.lastShown();
        assertEquals("tcvat_select_rule", select.getFormId());
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        // Rollout rule 9201 is chosen by putting a row straight into rolloutlist.
        chosen.add(new ListSelectedRow(9201L));
        ((BillList) select.getControl("rolloutlist")).putSelectedRows(chosen);
        // incomelist offers two rules; choosing 9001 and 9002 and pressing OK closes the dialog
        // and hands them back to the plan's own incomelist.
        assertEquals(2, ((BillList) select.getControl("incomelist")).getRows().size());
        ((BillList) select.getControl("incomelist")).selectByPk(9001L, 9002L);
        select.clickButton("btnok");
        assertTrue(select.isClosed());
        assertEquals(2, ((BillList) plan.getControl("incomelist")).getRows().size());
        assertTrue(plan.invoke("save").isSuccess());
        // Compared as a set, so ruleentity row order does not matter; 9002 appears once though it
        // was held before and chosen again.
        assertEquals(java.util.Set.of("income:9001", "income:9002", "rollout:9201"), DataStore.find("tcvat_edit_sharingplan", 7801L)
                .getDynamicObjectCollection("planentity").get(0).getDynamicObjectCollection("ruleentity").stream()
                .map(r -> r.getString("type") + ":" + r.getLong("ruleid")).collect(java.util.stream.Collectors.toSet()));
    }

    @Test
    void sharePlanFormListsThePlansOfPermittedOrgsAndRefusesAPlanWithoutRules() {
        // Plan 7501 already shares org 100 with org 200; all orgs are then marked enabled before
        // the form opens.
        DataStore.put("tcvat_sbx_shareplan", m("id", 7501L, "name", "Group plan", "number", "P1", "createorg", ref("bos_org", 100L),
                "taxpayertype", "ybnsr", "orgentity", List.of(m("org", ref("bos_org", 200L))), "ruleentity", List.of()));
        DataStore.all("bos_org").forEach(o -> { o.set("enable", "1"); DataStore.save(new DynamicObject[]{o}); });
        HostFormView view = FormHost.open("tcvat_sbx_shareplan_form");
        assertEquals(1, view.getModel().getEntryRowCount("planentity"));
        assertEquals("Group plan", view.getModel().getValue("name").toString());
        // planadd appends a second plan row, named South plan, whose save is refused while it has
        // no shared org, and nothing new is stored.
        view.invoke("planadd");
        assertEquals(2, view.getModel().getEntryRowCount("planentity"));
        view.setValue("carname", "South plan", 1);
        assertFalse(view.invoke("save").isSuccess());
        assertTrue(FormHost.events().contains("[tcvat_sbx_shareplan_form] error: 方案（South plan）配置有误，被共享组织为空，请至少选择一个被共享组织。"));
        assertEquals(1, DataStore.all("tcvat_sbx_shareplan").size());
        // Adding org 200 and rule 9002 as row 0 of the nested entries makes the save succeed and
        // adds a second stored plan.
        view.getModel().createNewEntryRow("orgentity");
        view.setValue("org", 200L, 0);
        view.getModel().createNewEntryRow("ruleentity");
        view.setValue("rule", 9002L, 0);
        assertTrue(view.invoke("save").isSuccess());
        DynamicObject saved = DataStore.all("tcvat_sbx_shareplan").get(1);
        assertEquals(List.of("South plan", 200L, 9002L), List.of(saved.getString("name"), saved.getDynamicObjectCollection("orgentity")
                .get(0).getDynamicObject("org").getLong("id"), saved.getDynamicObjectCollection("ruleentity").get(0).getDynamicObject("rule").getLong("id")));
        // The form's own entity gets no records; the plans go to tcvat_sbx_shareplan.
        assertTrue(DataStore.all("tcvat_sbx_shareplan_form").isEmpty());
    }

    @Test
    void assigningRulesToASharePlanRefusesPrivateRulesAndRulesAlreadyShared() {
        DataStore.put("tcvat_sbx_shareplan", m("id", 7501L, "name", "Group plan", "createorg", ref("bos_org", 100L),
                "taxpayertype", "ybnsr", "ruleentity", List.of()));
        // 7502 already holds 9101, so it is not accepted as the target for 9101 again.
        DataStore.put("tcvat_sbx_shareplan", m("id", 7502L, "name", "Branch plan", "createorg", ref("bos_org", 100L),
                "taxpayertype", "ybnsr", "ruleentity", List.of(m("rule", ref("tcvat_all_rule_config", 9101L)))));
        HostListView list = openRuleTree();
        // 9001 is private in the collection records, so the selection is refused and no plan list
        // opens.
        list.selectByPk(9001L, 9002L);
        list.invoke("allocationshareplan");
        assertTrue(FormHost.events().contains("[bos_templatetreelist] error: 自用规则不能指定共享方案，请重新选择。"));
        assertNull(list.lastShown());

        list.selectByPk(9002L, 9101L);
        list.invoke("allocationshareplan");
        HostListView plans = (HostListView) list.lastShown();
        assertEquals(2, plans.rows().size());
        plans.selectByPk(7502L);
        plans.clickButton("btnok");
        // Choosing 7502 keeps the list open because 9101 is already in that plan; 7501 is
        // accepted, closes the list and receives 9002 and 9101 in that order.
        assertFalse(plans.isClosed());
        plans.selectByPk(7501L);
        plans.clickButton("btnok");
        assertTrue(plans.isClosed());
        assertEquals(List.of(9002L, 9101L), DataStore.find("tcvat_sbx_shareplan", 7501L).getDynamicObjectCollection("ruleentity")
                .stream().map(r -> r.getDynamicObject("rule").getLong("id")).toList());
    }

    @Test
    void prepaySharingPlanNeedsANameAndWarnsWhenASharedRuleRepeatsAProjectRule() {
        DataStore.put("tcvat_prepay_project_info", m("id", 3001L, "number", "PJ1", "name", "Bridge", "org", ref("bos_org", 200L)));
        DataStore.put("tcvat_prepay_project_info", m("id", 3002L, "number", "PJ2", "name", "Tunnel", "org", ref("bos_org", 200L)));
        // 6001 is a public rule of org 100; 6002 is a private rule of org 200 bound to project
        // 3001, the project the plan is later switched to.
        DataStore.put("tcvat_rule_prepay", m("id", 6001L, "number", "PR1", "org", ref("bos_org", 100L), "ruletype", "public",
                "enable", true, "entryentity", List.of(m("bizname", "Prepaid VAT", "datatype", "1"))));
        DataStore.put("tcvat_rule_prepay", m("id", 6002L, "number", "PR2", "org", ref("bos_org", 200L), "ruletype", "private",
                "enable", true, "prepayproject", ref("tcvat_prepay_project_info", 3001L),
                "entryentity", List.of(m("bizname", "Prepaid VAT", "datatype", "1"))));
        DataStore.put("tcvat_prepay_sharingplan", m("id", 7701L, "org", ref("bos_org", 100L), "planentity", List.of(m("name", "Plan 1",
                "projectentity", List.of(m("prepayproject", ref("tcvat_prepay_project_info", 3002L))), "ruleentity", List.of(m("ruleid", 6001L))))));
        HostFormView plan = FormHost.openBill("tcvat_prepay_sharingplan", 7701L);
        // An empty plan name is refused, and the plan's rule list is still expected to include
        // 6001.
        plan.setValue("name", "", 0);
        assertFalse(plan.invoke("save").isSuccess());
        assertTrue(FormHost.events().contains("[tcvat_prepay_sharingplan] error: 请录入方案名称。"));
        assertTrue(((BillList) plan.getControl("billlistap")).getRows().stream().anyMatch(r -> r.getLong("id") == 6001L));

        plan.setValue("name", "Plan 1", 0);
        // With the name back, the save returns no messages at all.
        assertTrue(plan.invoke("save").getAllErrorOrValidateInfo().isEmpty());
        // Switching the project to 3001, the one 6002 is bound to, still saves but adds one
        // warning naming PR1, Org B (org 200's name) and PR2, and the new project is stored.
        plan.setValue("prepayproject", 3001L, 0);
        OperationResult result = plan.invoke("save");
        assertTrue(result.isSuccess());
        assertEquals(1, result.getAllErrorOrValidateInfo().size());
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("“PR1”的预缴项目取数规则，和被共享核算组织“Org B” 编码是“PR2”"));
        assertEquals(3001L, DataStore.find("tcvat_prepay_sharingplan", 7701L).getDynamicObjectCollection("planentity").get(0)
                .getDynamicObjectCollection("projectentity").get(0).getDynamicObject("prepayproject").getLong("id"));
    }
}
