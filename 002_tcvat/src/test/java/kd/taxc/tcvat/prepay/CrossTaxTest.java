/*
 * Exercises the cross-region tax report bill. setUp seeds a prepay project, a raw link row tying
 * project 11 to contract 31, and contract 31 with an amount of 1000 of which 200 is already
 * reported. Tests then check the contract picker and its default amount, the save checks and the
 * contract totals that saving adjusts, the status actions and their preconditions, and the pickers
 * that depend on the org. The form is opened fresh for every test and shared through the form
 * field.
 */
package kd.taxc.tcvat.prepay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.field.BasedataEdit;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** J28: cross-region tax reports: contract amounts, save checks and the report's status steps. */
public class CrossTaxTest {

    private HostFormView form;

    @BeforeEach
    public void open() {
        PrepayFixture.seed();
        // Created if absent and emptied, so each test starts with only the 11→31 link; a test may
        // insert more links.
        DB.execute(DBRoute.of("taxc"), "create table if not exists t_tcvat_contract_info (fid bigint, fentryid bigint)");
        DB.execute(DBRoute.of("taxc"), "delete from t_tcvat_contract_info");
        DB.execute(DBRoute.of("taxc"), "insert into t_tcvat_contract_info values (11, 31)");
        DataStore.put("tcvat_prepay_project_info", PrepayFixture.project(11L, "P01", "VAT_YJXMLX_001", "normal"));
        DataStore.put("tcvat_base_contract_info", Map.of("id", 31L, "number", "C01", "amount", new BigDecimal("1000"),
                "totalamount", new BigDecimal("200")));
        form = FormHost.open("tcvat_cross_tax_report");
        form.setValue("org", 100L);
        // Choosing the org alone records the prompt asking for a licensed tax org.
        assertTrue(PrepayFixture.shown("请维护有许可的税务组织"));
    }

    @Test
    public void reportTakesTheContractsOpenAmountAndAddsItToTheContractOnSave() {
        // Without a project the contract picker opens nothing and prompts to choose the prepay
        // project first.
        assertNull(((BasedataEdit) form.getControl("contractno")).showF7(-1));
        assertTrue(PrepayFixture.shown("请先选择预缴项目"));
        ((BasedataEdit) form.getControl("baseproject")).select(-1, 11L);
        OperationResult refused = form.invoke("save");
        assertFalse(refused.isSuccess());
        // Neither the handler's landline nor the mobile is filled, so save is refused with a
        // message requiring one of them.
        assertTrue(refused.getMessage().contains("“经办人座机”和“经办人手机”必录一项"));
        ListShowParameter f7 = ((BasedataEdit) form.getControl("contractno")).showF7(-1);
        // The picker is limited to contracts linked to project 11 in t_tcvat_contract_info, here
        // only 31.
        assertEquals("id in (31)", f7.getListFilterParameter().getFilter().toString());
        ((BasedataEdit) form.getControl("contractno")).select(-1, 31L);
        // The current amount defaults to what is left open on the contract: 1000 − 200 = 800.
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) form.getModel().getValue("currentamount")));
        form.setValue("currentamount", new BigDecimal("900"));
        // 900 exceeds the 800 left open and is refused with the amount-limit message.
        assertTrue(PrepayFixture.shown("【本次报验合同金额】不得超过【合同签订金额】"));
        form.setValue("currentamount", new BigDecimal("600"));
        assertFalse(form.invoke("save").isSuccess());
        // The refused save, still lacking phones, leaves the contract's reported total at 200.
        assertEquals(0, new BigDecimal("200").compareTo(DataStore.find("tcvat_base_contract_info", 31L).getBigDecimal("totalamount")));
        form.setValue("handlerphone", "13800000000");
        form.setValue("linkphone", "13900000000");
        assertTrue(form.invoke("save").isSuccess());
        assertEquals(31L, DataStore.find("tcvat_cross_tax_report", form.getModel().getDataEntity().getPkValue())
                .getDynamicObjectCollection("contractentry").get(0).getDynamicObject("contractno").getPkValue());
        // A successful save adds the report's 600 to the contract: 200 + 600 = 800.
        assertEquals(0, new BigDecimal("800").compareTo(DataStore.find("tcvat_base_contract_info", 31L).getBigDecimal("totalamount")));
    }

    @Test
    public void movingASavedReportToAnotherContractMovesItsAmount() {
        DB.execute(DBRoute.of("taxc"), "insert into t_tcvat_contract_info values (11, 32)");
        // A second contract linked to the same project, with 300 of 1000 reported, leaves 700
        // open.
        DataStore.put("tcvat_base_contract_info", Map.of("id", 32L, "number", "C02", "amount", new BigDecimal("1000"),
                "totalamount", new BigDecimal("300")));
        ((BasedataEdit) form.getControl("baseproject")).select(-1, 11L);
        ((BasedataEdit) form.getControl("contractno")).select(-1, 31L);
        form.setValue("currentamount", new BigDecimal("600"));
        form.setValue("handlerphone", "13800000000");
        form.setValue("linkphone", "13900000000");
        assertTrue(form.invoke("save").isSuccess());
        ((BasedataEdit) form.getControl("contractno")).select(-1, 32L);
        // 900 is above the 700 left open on contract 32.
        form.setValue("currentamount", new BigDecimal("900"));
        assertTrue(PrepayFixture.shown("【本次报验合同金额】不得超过【合同签订金额】"));
        form.setValue("currentamount", new BigDecimal("650"));
        assertTrue(form.invoke("save").isSuccess());
        assertEquals(0, new BigDecimal("200").compareTo(DataStore.find("tcvat_base_contract_info", 31L).getBigDecimal("totalamount")));
        // Moving the saved report takes its 600 off contract 31 (800 → 200) and adds the new 650
        // to contract 32 (300 → 950).
        assertEquals(0, new BigDecimal("950").compareTo(DataStore.find("tcvat_base_contract_info", 32L).getBigDecimal("totalamount")));
        form.setValue("contractno", null);
        assertTrue(form.invoke("save").isSuccess());
        // Clearing the contract and saving gives the 650 back: 950 → 300.
        assertEquals(0, new BigDecimal("300").compareTo(DataStore.find("tcvat_base_contract_info", 32L).getBigDecimal("totalamount")));
    }

    @Test
    public void statusStepsFollowTheReportsState() {
        form.setValue("checkstatus", "nocheck");
        form.invoke("feedback");
        // Feedback is allowed only when the status is delayed or checked, so a report still at
        // nocheck is refused.
        assertTrue(PrepayFixture.shown("反馈时，报验状态必须为已延期或已报验"));
        form.invoke("check");
        assertEquals("checked", form.getModel().getValue("checkstatus"));
        form.invoke("check");
        // A second check is refused because the report is already checked.
        assertTrue(PrepayFixture.shown("报验状态为已报验，请勿重复报验"));
        form.invoke("delay");
        // Delay needs the management number and both validity dates. The attempt is refused until
        // they are set.
        assertTrue(PrepayFixture.shown("“报验管理编号”、“有效期起”、“有效期止”必录"));
        form.setValue("checkno", "KQ-1");
        form.setValue("datestart", DateUtils.stringToDate("2026-11-01"));
        form.setValue("dateend", DateUtils.stringToDate("2027-04-30"));
        form.invoke("delay");
        assertEquals("delay", form.getModel().getValue("checkstatus"));
        form.setValue("newdateend", DateUtils.stringToDate("2027-01-31"));
        // Jan 31 2027 is before the Apr 30 2027 end date, so the latest end date is refused.
        assertTrue(PrepayFixture.shown("“最新有效期止”不得小于“有效期止”"));
        form.setValue("newdateend", DateUtils.stringToDate("2027-06-30"));
        form.invoke("trash");
        assertEquals("trash", form.getModel().getValue("checkstatus"));
        form.invoke("cancel_trash");
        // Cancelling trash returns the status to delay, the state it had before trash.
        assertEquals("delay", form.getModel().getValue("checkstatus"));
        form.invoke("cancel_delay");
        assertEquals("checked", form.getModel().getValue("checkstatus"));
        // Cancelling the delay goes back to checked and resets the latest end date to the original
        // end date.
        assertEquals(form.getModel().getValue("dateend"), form.getModel().getValue("newdateend"));
    }

    @Test
    public void taxOrgPickerNeedsTheOrgAndALicence() {
        // Even with the org chosen, the tax-org picker opens nothing, because setUp's org has no
        // licence.
        assertNull(((BasedataEdit) form.getControl("taxorg")).showF7(-1));
        form.setValue("org", null);
        assertNull(((BasedataEdit) form.getControl("taxorg")).showF7(-1));
        assertTrue(PrepayFixture.shown("请先选择核算组织！"));
        // Events are cleared so the next check sees only the project picker's own prompt, which
        // lacks the full-width exclamation mark of the tax-org prompt.
        FormHost.clearEvents();
        assertNull(((BasedataEdit) form.getControl("baseproject")).showF7(-1));
        assertTrue(PrepayFixture.shown("请先选择核算组织"));
    }
}
