/*
 * Follows prepay declarations from the application list through the declaration list actions. It
 * then checks the project, org and draft helpers, the account engine that books one application
 * into a project account, and the declaration home page step by step. seed stores project 11 with
 * tax office 900, and application 41 already declared as SB-81 with sales invoice 501 at status
 * 30. It also stores application 42 for December with no declaration, and bills 81 and 82 for
 * November. Each bill is paired with a tcvat_nsrxx record of the same id through sbbid, and both
 * records start at A and editing.
 */
package kd.taxc.tcvat.prepay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.bos.host.HostListView;
import kd.bos.list.ListShowParameter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tcvat.business.service.dispatchservice.dto.PrepayDeclareDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.prepay.engine.impl.AccountEngine;
import kd.taxc.tcvat.business.service.prepay.engine.impl.AccountEngineService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcvat.formplugin.prepay.declare.PrepayDeclarationPlugin;
import kd.taxc.tcvat.business.service.prepay.declare.CheckDraftService;
import kd.taxc.tcvat.business.service.prepay.declare.CheckParemsService;
import kd.taxc.tcvat.business.service.prepay.declare.PrepayDeclareService;

/** J29: prepay declarations: opened from an application, then submitted, audited, declared and cancelled in their list. */
public class PrepayDeclareTest {

    @BeforeEach
    public void seed() {
        PrepayFixture.seed();
        Map<String, Object> project = PrepayFixture.project(11L, "P01", "VAT_YJXMLX_001", "normal");
        project.put("taxoffice", Map.of("_entity", "bastax_taxorgan", "id", 900L));
        DataStore.put("tcvat_prepay_project_info", project);
        DataStore.put("tcvat_prepay_application", Map.of("id", 41L, "org", PrepayFixture.ref(100L), "taxorg", PrepayFixture.ref(200L),
                "prepayproject", Map.of("id", 11L), "startdate", DateUtils.stringToDate("2026-11-01"),
                "enddate", DateUtils.stringToDate("2026-11-30"), "prepaystatus", "2", "declarenumber", "SB-81",
                "salesentry", List.of(Map.of("sinvoiceid", 501L, "sadvancepaymentstatus", "30"))));
        DataStore.put("tcvat_prepay_application", Map.of("id", 42L, "org", PrepayFixture.ref(100L), "taxorg", PrepayFixture.ref(200L),
                "prepayproject", Map.of("id", 11L), "startdate", DateUtils.stringToDate("2026-12-01"),
                "enddate", DateUtils.stringToDate("2026-12-31")));
        DataStore.put("sim_vatinvoice_output_sig", Map.of("id", 501L, "advancepaymentstatus", "30"));
        // Both bills share org 200, project 11 and November. They differ only in serial number and
        // in whether they have an entry row.
        for (long id : new long[]{81L, 82L}) {
            Map<String, Object> bill = new HashMap<>(Map.of("id", id, "declareserialno", "SB-" + id, "org", PrepayFixture.ref(200L),
                    "accountorg", PrepayFixture.ref(100L), "prepayproject", Map.of("id", 11L), "billstatus", "A",
                    "declarestatus", "editing", "bqybtse", new BigDecimal("40"), "sbbid", id,
                    "skssqq", DateUtils.stringToDate("2026-11-01")));
            // Map.of takes at most ten pairs, so the eleventh key goes onto the HashMap copy.
            bill.put("skssqz", DateUtils.stringToDate("2026-11-30"));
            if (id == 81L) {
                // Only bill 81 gets an entry row. Bill 82 therefore counts as a declaration whose
                // table was never generated.
                bill.put("entryentity", List.of(Map.of("seq", 1)));
            }
            DataStore.put("tcvat_prepay_declare_bill", bill);
            DataStore.put("tcvat_nsrxx", Map.of("id", id, "org", PrepayFixture.ref(200L), "billstatus", "A",
                    "declarestatus", "editing", "paystatus", "unpaid"));
        }
    }

    @Test
    public void applicationOpensTheDeclarationAndTheListDeclaresIt() {
        ListShowParameter applications = new ListShowParameter();
        applications.setFormId("bos_list");
        applications.setBillFormId("tcvat_prepay_application");
        HostListView list = (HostListView) FormHost.open(applications);
        list.selectByPk(41L);
        list.invoke("prepaydeclare");
        // Application 41 already carries declaration SB-81, so the action refuses and names it.
        assertTrue(PrepayFixture.shown("此预缴申请单已生成了预缴申报表【SB-81】"));
        list.selectByPk(42L);
        list.invoke("prepaydeclare");
        HostFormView home = list.lastShown();
        assertEquals("tcvat_prepay_declare_home", home.getFormId());
        // Application 42 opens the declaration home with its December end date, and the home
        // itself then meets the licence refusal.
        assertEquals(DateUtils.stringToDate("2026-12-31"), home.getModel().getValue("skssqz"));
        assertTrue(PrepayFixture.shown("未获得应用许可"));

        ListShowParameter declares = new ListShowParameter();
        declares.setFormId("bos_list");
        declares.setBillFormId("tcvat_prepay_declare_bill");
        declares.setCustomParam("orgid", "200");
        DataStore.put("tcvat_prepay_declare_bill", Map.of("id", 83L, "org", PrepayFixture.ref(100L)));
        list = (HostListView) FormHost.open(declares);
        // The orgid param limits the list to org 200, so bill 83 of org 100 is not among the two
        // rows.
        assertEquals(2, list.rows().size());
        list.selectByPk(81L);
        list.invoke("submit");
        assertEquals("B", DataStore.find("tcvat_nsrxx", 81L).getString("billstatus"));
        list.invoke("audit");
        // Submit and audit on the list move the paired record from A to B and then to C.
        assertEquals("C", DataStore.find("tcvat_nsrxx", 81L).getString("billstatus"));
        list.selectByPk(82L);
        assertFalse(list.invoke("apply").isSuccess());
        // Bill 82 has no entry rows, so apply is refused as a declaration not yet generated.
        assertTrue(PrepayFixture.shown("预缴申报表未生成"));
        list.selectByPk(81L);
        list.invoke("apply");
        assertEquals("declared", DataStore.find("tcvat_prepay_declare_bill", 81L).getString("declarestatus"));
        assertEquals("unpaid", DataStore.find("tcvat_nsrxx", 81L).getString("paystatus"));
        // Apply marks the bill declared, keeps the record unpaid and copies tax office 900 from
        // the project as the tax authority.
        assertEquals(900L, DataStore.find("tcvat_nsrxx", 81L).getLong("taxauthority"));
        // Declaring also moves the sales invoice of application 41 from prepay status 30 to 40.
        assertEquals("40", DataStore.find("sim_vatinvoice_output_sig", 501L).getString("advancepaymentstatus"));
        list.invoke("cancelapply");
        assertEquals("editing", DataStore.find("tcvat_prepay_declare_bill", 81L).getString("declarestatus"));
        assertEquals("editing", DataStore.find("tcvat_nsrxx", 81L).getString("declarestatus"));
        // Cancelling the declaration returns both bill and record to editing, while application 41
        // keeps prepay status 2.
        assertEquals("2", DataStore.find("tcvat_prepay_application", 41L).getString("prepaystatus"));
        list.invoke("unaudit");
        assertEquals("A", DataStore.find("tcvat_prepay_declare_bill", 81L).getString("billstatus"));
    }

    @Test
    public void paymentTakesTheConfirmedDateAndCanBeCancelled() {
        ListShowParameter declares = new ListShowParameter();
        declares.setFormId("bos_list");
        declares.setBillFormId("tcvat_prepay_declare_bill");
        HostListView list = (HostListView) FormHost.open(declares);
        list.selectByPk(81L);
        list.invoke("export");
        // No export template is registered, so export reports failure.
        assertTrue(PrepayFixture.shown("导出失败，模板不存在"), FormHost.events().toString());
        list.invoke("pay");
        HostFormView confirm = list.lastShown();
        assertEquals("bdtaxr_paydate_confirm", confirm.getFormId());
        // The payment date is returned from the confirm dialog, and closing it applies the
        // payment.
        confirm.returnDataToParent(DateUtils.stringToDate("2026-12-15"));
        confirm.close();
        DynamicObject bill = DataStore.find("tcvat_prepay_declare_bill", 81L);
        assertEquals("1", bill.getString("paystatus"));
        assertEquals(DateUtils.stringToDate("2026-12-15"), bill.getDate("paydate"));
        assertEquals("paid", DataStore.find("tcvat_nsrxx", 81L).getString("paystatus"));
        // Paying sets the bill's paystatus to "1" with the chosen date and marks the paired record
        // paid.
        assertTrue(PrepayFixture.shown("手工缴款成功"));
        list.invoke("cancelpay");
        assertEquals("0", DataStore.find("tcvat_prepay_declare_bill", 81L).getString("paystatus"));
        // Cancelling payment puts "0" back on the bill and unpaid on the record.
        assertEquals("unpaid", DataStore.find("tcvat_nsrxx", 81L).getString("paystatus"));
    }

    @Test
    public void projectAndDraftChecks() {
        PrepayDeclareDTO dto = new PrepayDeclareDTO(100L, 11L, DateUtils.stringToDate("2026-11-01"), DateUtils.stringToDate("2026-11-30"), null);
        assertTrue(CheckParemsService.checkProject(dto).getSuccess());
        // Project 11 belongs to org 100, so org 200 gets the mismatch message and a missing
        // project 12 gets the not-found message.
        assertEquals("项目与申报组织不匹配", CheckParemsService.checkProject(new PrepayDeclareDTO(200L, 11L, null, null, null)).getMessage());
        assertEquals("项目不存在, 请前往预缴项目进行维护", CheckParemsService.checkProject(new PrepayDeclareDTO(100L, 12L, null, null, null)).getMessage());
        // Org 200 fails the org check, which reports that the licence status or credit code does
        // not match.
        assertEquals("请确保组织许可状态正确且组织统一社会信用代码与授权的一致", CheckParemsService.checkOrg(
                new PrepayDeclareDTO(200L, 11L, dto.getStartDate(), dto.getEndDate(), null), null).getMessage());
        // With no project account for SB-81 there is nothing to declare, so the next step is
        // refused.
        assertEquals("无申报数据, 不需要生成申报表", CheckDraftService.checkBeforeNextStep("SB-81", dto, null).getMessage());
        DataStore.put("tcvat_project_account", Map.of("id", 1L, "orgid", 100L, "declareserialno", "SB-81",
                "startdate", dto.getStartDate(), "enddate", dto.getEndDate()));
        // A project account for org 100 under SB-81 over the same period lets the step pass.
        assertTrue(CheckDraftService.checkBeforeNextStep("SB-81", dto, null).getSuccess());
        assertTrue(PrepayDeclareService.checkDeclareSerialno("SB-81"));
        assertEquals("A", PrepayDeclareService.queryNsrxx("100", "2026-11-01", "2026-11-30", "SB-81", "11").getString("billstatus"));
        // The same lookup for October finds no record.
        assertNull(PrepayDeclareService.queryNsrxx("100", "2026-10-01", "2026-10-31", "SB-81", "11"));
        PrepayDeclareService.deletePrepayDeclareAccount("SB-81");
        assertEquals(1, DataStore.all("tcvat_project_account").size());
        DataStore.put("tcvat_project_account", Map.of("id", 2L, "declareserialno", "SB-99"));
        PrepayDeclareService.deletePrepayDeclareAccount("SB-99");
        // Deleting SB-99 removes only account 2, so account 1 of SB-81 remains.
        assertEquals(List.of(1L), DataStore.all("tcvat_project_account").stream().map(a -> a.getLong("id")).toList());
    }

    @Test
    public void engineBooksASingleApplicationIntoTheProjectAccount() throws Exception {
        DataStore.put("tcvat_prepay_application", Map.of("id", 43L, "billno", "YJSQ-043", "salesamount", new BigDecimal("2180"),
                "deductionamount", new BigDecimal("1090"), "taxbase", new BigDecimal("1090"), "prepayrate", "0.02",
                "zzsprepay", new BigDecimal("20.00"), "entryentity", List.of(Map.of("taxtype", "yhs", "rate", "0.05%",
                        "basetax", new BigDecimal("20.00"), "taxamount", new BigDecimal("0.01")))));
        // The engine reads the org and period from the model, and the project, application and
        // serial number from its custom values.
        TcvatEngineModel model = new TcvatEngineModel("100", "2026-11-01", "2026-11-30");
        model.addCustom("projectid", "11");
        model.addCustom("applyid", "43");
        model.addCustom("declareserialno", "SB-81");
        AccountEngine engine = new AccountEngine();
        engine.setEngineModel(model);
        engine.call();
        List<DynamicObject> accounts = DataStore.all("tcvat_project_account");
        assertEquals(1, accounts.size());
        assertEquals("YJSQ-043", accounts.get(0).getString("applicationno"));
        assertEquals(0, new BigDecimal("2180").compareTo(accounts.get(0).getBigDecimal("salesamount")));
        DynamicObjectCollection rows = accounts.get(0).getDynamicObjectCollection("entryentity");
        assertEquals("增值税", rows.get(0).getString("taxtype"));
        // The VAT row comes first, and its rate 0.02 is shown as "2%" with the prepaid amount of
        // 20.
        assertEquals("2%", rows.get(0).getString("prepayrate"));
        assertEquals(0, new BigDecimal("20").compareTo(rows.get(0).getBigDecimal("prepayamount")));
        assertEquals("印花税", rows.get(1).getString("taxtype"));
        // The stamp duty row follows with the rate string copied from the application's yhs row.
        assertEquals("0.05%", rows.get(1).getString("prepayrate"));
    }

    @Test
    public void otherPrepaidTaxesTakeTheirOwnRate() {
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("tcvat_project_account");
        account.set("salesamount", new BigDecimal("1090"));
        account.set("levytype", "normal");
        DynamicObject row = account.getDynamicObjectCollection("entryentity").addNew();
        row.set("prepayrate", "0.05%");
        AccountEngineService.calculateEntryAmount(6, null, "VAT_YJXMLX_001", "ybnsr", account, row, null);
        // compareTo, so 0.5 and 0.50 both satisfy the expected prepaid amount for the 0.05% row.
        assertEquals(0, new BigDecimal("0.50").compareTo(row.getBigDecimal("prepayamount")));
    }

    @Test
    public void behindTheLicenceTheHomeShowsTheProjectsDraftStep() {
        // The request runs as org 200. The licence refusal on opening leaves the page's org empty.
        RequestContext.get().setOrgId(200L);
        HostFormView home = FormHost.open("tcvat_prepay_declare_home");
        assertTrue(PrepayFixture.shown("未获得应用许可"));
        assertNull(home.getModel().getValue("org"));
        // what follows a passed check: the org and its project are on the page, then the first step opens
        home.getModel().beginInit();
        // Values set between beginInit and endInit load as the page's initial data, as they would
        // after a passed licence check.
        home.setValue("org", 200L);
        home.setValue("prepayproject", 11L);
        home.setValue("declareserialno", "SB-90");
        home.getModel().endInit();
        // The home page keeps the period it settled on in its page cache. It is read back to check
        // the draft under the same dates.
        String start = home.getPageCache().get("skssqq");
        String end = home.getPageCache().get("skssqz");
        PrepayDeclarationPlugin plugin = (PrepayDeclarationPlugin) home.getPlugins().get(0);
        // Step 1 opens the project account list and books an account for project 11 under SB-90.
        assertTrue(plugin.showInnerTbPage("1", "200"));
        HostFormView step = home.lastShown();
        assertEquals("tcvat_project_accountlist", step.getFormId());
        assertEquals(11L, DataStore.all("tcvat_project_account").get(0).getLong("projectid"));
        assertTrue(CheckDraftService.checkBeforeNextStep("SB-90", new PrepayDeclareDTO(200L, null, DateUtils.stringToDate(start),
                DateUtils.stringToDate(end), null), null).getSuccess());
        assertEquals("VAT_YJXMLX_001", step.getFormShowParameter().getCustomParam("prepaytype"));
        // The step opens as editable because no declaration for SB-90 has been submitted yet.
        assertEquals(false, step.getFormShowParameter().getCustomParam("readonly"));
        // A submitted bill for SB-90 (billstatus B) over the cached period makes later steps
        // read-only.
        DataStore.put("tcvat_prepay_declare_bill", Map.of("id", 90L, "declareserialno", "SB-90", "org", PrepayFixture.ref(200L),
                "accountorg", PrepayFixture.ref(200L), "prepayproject", Map.of("id", 11L), "billstatus", "B", "status", "2",
                "skssqq", DateUtils.stringToDate(start), "skssqz", DateUtils.stringToDate(end)));
        assertTrue(plugin.showInnerTbPage("2", "200"));
        assertEquals(true, home.lastShown().getFormShowParameter().getCustomParam("readonly"));
        // The read-only step also records the message that the declaration is submitted and cannot
        // be changed.
        assertTrue(PrepayFixture.shown("的申报表已提交，不支持修改"), FormHost.events().toString());
        DataStore.put("tcvat_nsrxx", Map.of("id", 90L, "org", PrepayFixture.ref(200L), "billstatus", "B"));
        plugin.submit("audit");
        assertTrue(PrepayFixture.shown("审核成功。"));
        // Audit from the home page moves the paired record from B to C.
        assertEquals("C", DataStore.find("tcvat_nsrxx", 90L).getString("billstatus"));
        plugin.submit("unaudit");
        // Unaudit brings the declaration bill back to A.
        assertEquals("A", DataStore.find("tcvat_prepay_declare_bill", 90L).getString("billstatus"));
    }
}
