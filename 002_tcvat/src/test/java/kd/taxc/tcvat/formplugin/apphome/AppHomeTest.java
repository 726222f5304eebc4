/*
 * JUnit tests for the app home form, run against the in-memory DataStore and FormHost. Each test
 * starts from cleared stores seeded with one org (id 100), its tax-org record, a VAT tax type
 * (number "zzs") and a tax-main record that enables that type. The app home is then opened with
 * appid "tcvat". Menu clicks go straight to the home's first plugin. Results are read back from
 * the last form the view showed and from the messages FormHost recorded.
 */
package kd.taxc.tcvat.formplugin.apphome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;

/** J1: the app home, its organisation card and its menu. */
public class AppHomeTest {

    /**
     * Reopened before every test, so shown forms and recorded events never leak between tests.
     */
    private HostFormView home;

    @BeforeEach
    public void open() {
        // Both stores are static, so they must be cleared before seeding or rows from an earlier
        // test stay visible.
        DataStore.clear();
        FormHost.clear();
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A", "number", "A"));
        // References use the "_entity" marker plus an id, so this tax-org row points at org 100
        // seeded above.
        DataStore.put("bastax_taxorg", Map.of("id", 100L, "org", Map.of("_entity", "bos_org", "id", 100L), "status", "1"));
        DataStore.put("bd_taxtype", Map.of("id", 1L, "number", "zzs"));
        // The tax main enables its VAT category entry, which refers to tax type id 1, for org 100.
        DataStore.put("tctb_tax_main", Map.of("id", 1L, "orgid", Map.of("_entity", "bos_org", "id", 100L), "enable", "1",
                "categoryentryentity", List.of(Map.of("taxtype", Map.of("_entity", "bd_taxtype", "id", 1L), "enable", "1"))));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_bizapphome");
        parameter.setCustomParam("appid", "tcvat");
        home = FormHost.open(parameter);
    }

    /**
     * Relies on TcvatBizAppHomePlugin being registered first on the home view; any other plugin at
     * index 0 makes the cast fail. The event carries an empty string before the node id.
     */
    private void click(String node) {
        ((TcvatBizAppHomePlugin) home.getPlugins().get(0)).treeMenuClick(new TreeNodeEvent(home, "", node));
    }

    @Test
    public void menuNodeOpensItsForm() {
        click("tcvat_menu_prepay_declare");
        assertEquals("tcvat_prepay_declare_home", home.lastShown().getFormId());
    }

    @Test
    public void invoiceNodeWithoutTheInvoiceAppShowsThePatchTip() {
        // With no invoice app present, this node shows no form and only records the missing-patch
        // tip.
        click("tcvat_menu_invoice_collect");
        assertNull(home.lastShown());
        assertTrue(FormHost.events().stream().anyMatch(e -> e.contains("系统缺少发票补丁包")), FormHost.events().toString());
        // The output-sign node still opens its form, so the tip is specific to some menu nodes.
        click("tcvat_menu_output_sign");
        assertEquals("sim_vatinvoice_output_sig", home.lastShown().getFormId());
    }

    @Test
    public void homeRefusesTheUnlicensedOrgAndCountsPermittedOrgs() {
        FormShowParameter card = new FormShowParameter();
        card.setFormId("tcvat_apphome");
        // The card form is shown from the home view, so it becomes the home's last shown form.
        home.showForm(card);
        HostFormView cardView = home.lastShown();
        // The org field stays empty because the seeded org is refused for lack of an app licence.
        assertNull(cardView.getModel().getValue("org"));
        List<String> events = FormHost.events();
        assertTrue(events.stream().anyMatch(e -> e.contains("未获得应用许可")), events.toString());
        FormShowParameter org = new FormShowParameter();
        org.setFormId("tcvat_apphome_org");
        cardView.showForm(org);
        // Org 100 is counted here even though the card refused it, so "total" and "unstart" each
        // read "1".
        Label total = cardView.lastShown().getControl("total");
        Label unstart = cardView.lastShown().getControl("unstart");
        assertEquals("1", total.getText());
        assertEquals("1", unstart.getText());
    }
}
