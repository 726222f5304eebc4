package kd.taxc.tcvat.zlb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.tcvat.business.service.zlb.YbhzTaxCalculateService;

class ZlbPageTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormHost.clear();
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("bdtaxr_template_type", Map.of("id", 31L, "number", "draft_zzsybnsr_sjjt"));
        DataStore.put("bdtaxr_template_type", Map.of("id", 32L, "number", "draft_zzsxgmnsr_sjjt"));
        for (long id = 1; id <= 2; id++) {
            DataStore.put("tpo_declare_main_tsd", Map.of("id", id, "org", 100L, "templatetype", Map.of("_entity", "bdtaxr_template_type", "id", 30L + id),
                    "skssqq", "2026-10-01", "skssqz", "2026-10-31"));
        }
    }

    /** The embedded declaration page puts its cells into the draft's cache, then calls the excerpt page back. */
    private static HostFormView openZlb(String formId, String templateType, Map<String, String> cells) {
        IPageCache draftCache = FormHost.portal().getPageCache();
        CacheUtils.getInstance().setDataResult(draftCache, cells);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("draftpurpose", "sjjt");
        parameter.setCustomParam("templatetype", templateType);
        parameter.setCustomParam("orgid", "100");
        parameter.setCustomParam("skssqq", "2026-10-01");
        parameter.setCustomParam("skssqz", "2026-10-31");
        HostFormView view = FormHost.open(parameter);
        view.addClientCallBack("refreshzlb");
        view.runClientCallBacks();
        return view;
    }

    private static BigDecimal amount(HostFormView view, String key) {
        return (BigDecimal) view.getModel().getValue(key);
    }

    @Test
    void ybnsrExcerptSumsCellsAndWritesAccrualTotal() {
        Map<String, String> cells = new HashMap<>();
        cells.put("tcvat_zlb_ybnsr#5#ybxm", "800");
        cells.put("tcvat_zlb_ybnsr#5#jzjtxm", "200");
        cells.put("tcvat_zlb_ybnsr#29#ybxm", "45.5");
        cells.put("tcvat_zlb_ybnsr#29#jzjtxm", "4.5");
        cells.put("tcvat_zlb_ybnsr#34#ybxm", "40");
        cells.put("tcvat_zlb_ybnsr#34#jzjtxm", "5");
        cells.put("tcvat_zlb_ybnsr#42#ybxm", "3.15");
        cells.put("tcvat_zlb_ybnsr#50#ybxm", "1.35");
        cells.put("tcvat_zlb_ybnsr#58#ybxm", "0.9");
        cells.put("tcvat_zlb_ybnsr#58#jzjtxm", "99");
        HostFormView view = openZlb("tcvat_zlb_ybnsr", "draft_zzsybnsr_sjjt", cells);
        assertEquals(0, new BigDecimal("1000").compareTo(amount(view, "xsehj")));
        assertEquals(0, new BigDecimal("50").compareTo(amount(view, "ynse")));
        assertEquals("5.00%", view.getModel().getValue("sfl"));
        assertEquals("bdtaxr_declare_old", view.lastShown().getFormId());
        assertEquals(0, new BigDecimal("50.40").compareTo(DataStore.find("tpo_declare_main_tsd", 1L).getBigDecimal("jtynsesum")));
        assertEquals(0, BigDecimal.ZERO.compareTo(DataStore.find("tpo_declare_main_tsd", 2L).getBigDecimal("jtynsesum")));
    }

    @Test
    void xgmExcerptWithoutSalesShowsZeroRate() {
        Map<String, String> cells = new HashMap<>();
        cells.put("tcvat_zlb_xgmnsr#3#hj", "30");
        cells.put("tcvat_zlb_xgmnsr#17#hj", "2.1");
        cells.put("tcvat_zlb_xgmnsr#24#hj", "0.9");
        HostFormView view = openZlb("tcvat_zlb_xgmnsr", "draft_zzsxgmnsr_sjjt", cells);
        assertEquals("0.00%", view.getModel().getValue("sfl"));
        assertEquals("draft_zzsxgmnsr_sjjt", FormHost.portal().getPageCache().get("templatetype"));
        assertEquals(0, new BigDecimal("33").compareTo(DataStore.find("tpo_declare_main_tsd", 2L).getBigDecimal("jtynsesum")));
    }

    @Test
    void summaryRow31IsTaxDueLessTaxPaidPerColumnAndIsSaved() {
        Map<String, String> cells = new HashMap<>();
        cells.put("tcvat_nsrxx#1#id", "900");
        cells.put("tcvat_zlb_zzsybnsr_ybhz#29#ybxm", "120.456");
        cells.put("tcvat_zlb_zzsybnsr_ybhz#24#ybxm", "20");
        cells.put("tcvat_zlb_zzsybnsr_ybhz#29#jzjtxm", "5");
        cells.put("tcvat_ybnsr_zb#1#other", "7");
        YbhzTaxCalculateService.calculate(cells, "100", "2026-10-01", "2026-10-31");
        assertEquals("100.46", cells.get("tcvat_zlb_zzsybnsr_ybhz#31#ybxm"));
        assertEquals("5.00", cells.get("tcvat_zlb_zzsybnsr_ybhz#31#jzjtxm"));
        DynamicObject row31 = DataStore.all("tcvat_zlb_zzsybnsr_ybhz").stream().filter(r -> "31".equals(r.getString("ewblxh"))).findFirst().get();
        assertEquals(900L, row31.getLong("sbbid"));
        assertEquals(0, new BigDecimal("100.46").compareTo(row31.getBigDecimal("ybxm")));
        assertEquals(3, DataStore.all("tcvat_zlb_zzsybnsr_ybhz").size());
        assertTrue(DataStore.all("tcvat_ybnsr_zb").isEmpty());
    }
}
