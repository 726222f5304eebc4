/*
 * Exercises prepay project saving and import in three ways: through an opened form, through
 * OperationServiceHelper on records built from maps, and through ProjectService's import hook
 * called directly. Each case starts from PrepayFixture.seed(), so org 100, its tax org 200 and the
 * enabled tax main record of org 200 are present.
 */
package kd.taxc.tcvat.prepay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.tcvat.business.service.prepay.project.ProjectService;

/** J26: prepay projects, their save checks and their import. */
public class PrepayProjectTest {

    @BeforeEach
    public void seed() {
        PrepayFixture.seed();
    }

    @Test
    public void projectTakesTheOrgsTaxOrgAndSavesOnceItsRatioIsGiven() {
        HostFormView form = FormHost.open("tcvat_prepay_project_info");
        // Setting org 100 is expected to fill taxorg with 200 through the seeded org relation.
        form.setValue("org", 100L);
        assertEquals(200L, ((DynamicObject) form.getModel().getValue("taxorg")).getLong("id"));
        form.setValue("number", "P01");
        form.setValue("personaltax", true);
        // With personaltax on and no personalratio, the save is refused with the empty-rate
        // message; supplying 1.5 then lets the same form save.
        OperationResult refused = form.invoke("save");
        assertFalse(refused.isSuccess());
        assertEquals("个人所得税适用预征率不能为空", refused.getMessage());
        form.setValue("personalratio", new BigDecimal("1.5"));
        assertTrue(form.invoke("save").isSuccess());
        List<DynamicObject> saved = DataStore.all("tcvat_prepay_project_info");
        assertEquals(1, saved.size());
        assertEquals("Tax Org A", saved.get(0).getDynamicObject("taxorg").getString("name"));
    }

    @Test
    public void saveChecksEachRuleInTurn() {
        // The stored number P01 makes the first save a duplicate; later cases use P02 and P03 so
        // that only the intended check can fail.
        DataStore.put("tcvat_prepay_project_info", Map.of("id", 11L, "number", "P01"));
        assertEquals("已存在该编码，请重新输入", save(Map.of("number", "P01")));
        assertEquals("印花税适用预征率不能为空", save(Map.of("number", "P02", "yhs", true)));
        assertEquals("请填写“附加税费项目所在地”。", save(Map.of("number", "P02", "cswhjss", true)));
        // This map has no taxorg, so the save stops at the missing org relation; the next case
        // adds taxorg 200 to get past it.
        assertEquals("请配置组织取数关系", save(Map.of("number", "P02")));
        Map<String, Object> lateStart = new HashMap<>(Map.of("number", "P02", "taxorg", PrepayFixture.ref(200L)));
        // planstart at 2000 ms falls after planend at 1000 ms, so the contract date order check
        // fails.
        lateStart.put("contractentity", List.of(Map.of("planstart", new Date(2000L), "planend", new Date(1000L))));
        assertEquals("“合同有效期始”需早于“合同有效期止”。", save(lateStart));
        // A disabled tax main for org 100 makes taxorg 100 unusable; the last save with taxorg 200
        // passes and returns a null message.
        DataStore.put("tctb_tax_main", Map.of("id", 2L, "orgid", PrepayFixture.ref(100L), "enable", "0", "status", "C"));
        assertEquals("当前税务组织未审核或不可用，无法执行当前操作。",
                save(Map.of("number", "P03", "taxorg", PrepayFixture.ref(100L))));
        assertEquals(null, save(Map.of("number", "P03", "taxorg", PrepayFixture.ref(200L))));
    }

    /**
     * Builds a record of the project entity's type from the map and saves it without a form; the
     * message is null when the save succeeds, as the last case of saveChecksEachRuleInTurn
     * expects.
     */
    private static String save(Map<String, Object> values) {
        DynamicObject project = DataStore.fromMap(BusinessDataServiceHelper.newDynamicObject("tcvat_prepay_project_info")
                .getDynamicObjectType(), values);
        return OperationServiceHelper.executeOperate("save", "tcvat_prepay_project_info", new DynamicObject[]{project},
                OperateOption.create()).getMessage();
    }

    @Test
    public void importFindsTheOrgByNumberAndItsTaxOrg() {
        Map<String, Object> data = new HashMap<>();
        // Only the org number is given; the hook is expected to fill the org id, add taxorg 200
        // from the relation and default projectstatus to going.
        data.put("org", new HashMap<>(Map.of("number", "A")));
        ProjectService.beforeImportData(new BeforeImportDataEventArgs(data));
        assertEquals(100L, ((Map<?, ?>) data.get("org")).get("id"));
        assertEquals(200L, ((Map<?, ?>) data.get("taxorg")).get("id"));
        assertEquals("going", data.get("projectstatus"));
    }
}
