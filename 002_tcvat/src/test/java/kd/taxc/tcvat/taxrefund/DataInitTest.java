/*
 * Exercises the tax-refund initialization list and the total-data import plugin against an
 * in-memory DataStore and FormHost. setUp resets both stores and seeds one organization, its tax
 * main record and two initialization rows. Each test then drives them through list actions or an
 * import call. Results are read back from DataStore rows, FormHost event messages and the
 * ImportLogger's per-row logs.
 */
package kd.taxc.tcvat.taxrefund;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostListView;
import kd.bos.list.ListShowParameter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.formplugin.taxrefund.TaxTotalDataImportPlugin;

class DataInitTest {

    /**
     * Runs before each test so both tests start from the same seeded rows; clearing first keeps
     * rows and events from one test out of the other.
     */
    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormHost.clear();
        // The request's org id matches the id 100 used by every seeded reference, tying the
        // context to organization A.
        RequestContext.get().setOrgId(100L);
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("bd_taxtype", Map.of("id", 1L, "number", "zzs"));
        // References are nested maps naming the target entity and id, here linking the tax main
        // record to org 100 and to the tax type with id 1.
        DataStore.put("tctb_tax_main", Map.of("id", 1L, "orgid", Map.of("_entity", "bos_org", "id", 100L), "enable", "1",
                "categoryentryentity", List.of(Map.of("taxtype", Map.of("_entity", "bd_taxtype", "id", 1L), "taxpayertype", "ybnsr"))));
        // Two initialization rows for the same org, ids 61 and 62, both start with billstatus A
        // and refundstatus 2; they differ only in period and taxrebatesjudge.
        DataStore.put("tcvat_initialization", Map.of("id", 61L, "org", Map.of("_entity", "bos_org", "id", 100L),
                "taxrefundperiod", "2019-03", "taxrefundenterprise", "A", "taxrebatesjudge", "1", "billstatus", "A", "refundstatus", "2"));
        DataStore.put("tcvat_initialization", Map.of("id", 62L, "org", Map.of("_entity", "bos_org", "id", 100L),
                "taxrefundperiod", "2019-04", "taxrefundenterprise", "A", "taxrebatesjudge", "2", "billstatus", "A", "refundstatus", "2"));
    }

    /**
     * Reads a row back from DataStore and joins billstatus and refundstatus, e.g. "C/2", so one
     * assertion checks both fields.
     */
    private static String status(long id) {
        DynamicObject row = DataStore.find("tcvat_initialization", id);
        return row.getString("billstatus") + "/" + row.getString("refundstatus");
    }

    @Test
    void initializeThenCloseOnceAndReopenUnlessReferenced() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("tcvat_initialization");
        HostListView list = (HostListView) FormHost.open(parameter);
        // Filtering on org.id 100 should list both seeded initialization rows.
        list.setFilterValue("org.id", 100L);
        assertEquals(2, list.rows().size());
        // opening with the org checks it is a general taxpayer and fills the refund months from 2019-03 on
        assertTrue(DataStore.all("tcvat_tax_refund_account").stream()
                .anyMatch(d -> "2019-03-01".equals(DateUtils.format(d.getDate("taxrefundperiod")))));
        // Initialize moves both rows from billstatus A to C and leaves refundstatus at 2.
        list.invoke("initialize");
        assertEquals("C/2", status(61));
        assertEquals("C/2", status(62));
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("初始化成功")));
        FormHost.clearEvents();
        // A second initialize on the already-closed org is refused with a message instead of
        // changing the rows.
        list.invoke("initialize");
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("该组织已结束初始化")));
        list.invoke("anticloseinit");
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("反初始化成功")));
        assertEquals("A/2", status(61));
        // Closes again so that the next reverse attempt hits the referenced case rather than the
        // already-open one.
        list.invoke("initialize");
        DynamicObject referenced = DataStore.find("tcvat_initialization", 61L);
        // Setting refundstatus to 1 and saving marks row 61 as referenced, so the reverse must be
        // refused and leave it at C/1.
        referenced.set("refundstatus", "1");
        DataStore.save(new DynamicObject[]{referenced});
        list.invoke("anticloseinit");
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("当前初始化数据已被引用，不能反初始化")));
        assertEquals("C/1", status(61));
    }

    @Test
    void totalDataImportChecksLicenceOrgAndInputRate() {
        // The mapping built from the tcvat_totaldata_init entity type is shared by all four rows.
        ImportEntityMapping mapping = new ImportEntityMapping(EntityMetadataCache.getDataEntityType("tcvat_totaldata_init"));
        String good = "{\"org\":{\"number\":\"A\"},\"skssqq\":\"2026-09-01\",\"skssqz\":\"2026-09-30\",\"zzszyfpse\":300,"
                + "\"hgzyjksse\":100,\"ljdkjjkwspzse\":0,\"ljdkjxse\":800,\"inputrate\":50}";
        // Each variant changes one field of the good row and moves both period dates to its own
        // month, so each logged error points at one check: rate 45 instead of 50, ljdkjxse 0
        // instead of 800, or org number Z, which no seeded org has.
        String wrongRate = good.replace("\"inputrate\":50", "\"inputrate\":45").replace("2026-09", "2026-08");
        String noInput = good.replace("\"ljdkjxse\":800", "\"ljdkjxse\":0").replace("2026-09", "2026-07");
        String unknownOrg = good.replace("\"A\"", "\"Z\"");
        ImportLogger logger = new ImportLogger();
        // Rows are given indices 2 to 5, and the logger keys its messages by these indices.
        new TaxTotalDataImportPlugin().importData(new ImportContext("tcvat_totaldata_init"), List.of(
                new ImportBillData(JSON.parseObject(good), 2, mapping), new ImportBillData(JSON.parseObject(wrongRate), 3, mapping),
                new ImportBillData(JSON.parseObject(noInput), 4, mapping), new ImportBillData(JSON.parseObject(unknownOrg), 5, mapping)), logger);
        Map<Integer, List<String>> logs = logger.getLogs();
        assertTrue(logs.get(2).get(0).startsWith("No licence"));   // the licence check of the org always refuses
        assertTrue(logs.get(3).get(0).contains("进项构成比例计算错误"));
        assertTrue(logs.get(4).get(0).contains("累计抵扣的全部进项税额字段值错误"));
        assertTrue(logs.get(5).get(0).contains("此税务组织不存在"));
        // Every row logged an error, so nothing is written to the total-data entity.
        assertTrue(DataStore.all("tcvat_totaldata_init").isEmpty());
    }
}
