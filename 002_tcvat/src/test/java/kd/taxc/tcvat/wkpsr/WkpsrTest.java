/*
 * Checks the tcvat_wkpsr form and TcvatWkpsrService against the in-memory stores for organization
 * 100 and October 2026. The form is opened first and is expected to report a missing licence while
 * its fast-setting and recalc buttons still respond. The test then seeds data rows under two
 * declaration ids, syncs and restamps only declaration 500, and checks the derived amounts, bill
 * status and template type row by row.
 */
package kd.taxc.tcvat.wkpsr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.taxc.tcvat.business.service.wkpsr.TcvatWkpsrService;

class WkpsrTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
        FormHost.clear();
        RequestContext.get().setOrgId(100L);
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("bastax_taxorg", Map.of("id", 1L, "org", Map.of("id", 100L), "status", "1"));
        DataStore.put("tctb_tax_main", Map.of("id", 10L, "orgid", Map.of("id", 100L), "enable", "1", "istaxpayer", "1",
                "categoryentryentity", java.util.List.of(Map.of("taxtype", Map.of("id", 1L), "taxpayertype", "ybnsr", "enable", "1"))));
    }

    @Test
    void wkpsrIsRefusedThenRowsSyncBehindTheLicence() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_wkpsr");
        parameter.setCustomParam("orgid", "100");
        parameter.setCustomParam("taxperiod", "2026-10-01");
        HostFormView view = FormHost.open(parameter);
        System.out.println(FormHost.events());
        // The form is expected to announce that the application licence was not obtained.
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("未获得应用许可")));
        view.clickButton("btnfastsetting");
        assertEquals("bos_templatetreelist", view.lastShown().getFormId());
        view.clickButton("recalc");
        assertTrue(FormHost.events().stream().anyMatch(s -> s.contains("confirm recalc")));

        for (long id = 1; id <= 2; id++) {
            // Row 1 has yssr 1000 and row 2 has 2000; both have ykpsr 300 and wkjfpxsetzl -50, so
            // the expected bqsjwkjfpxse is 1000 - 300 - 50 = 650 and 2000 - 300 - 50 = 1650.
            DataStore.put("tcvat_wkpsr_data", Map.of("id", id, "sbbid", 500L, "ewblxh", String.valueOf(id),
                    "yssr", new BigDecimal(1000 * id), "ykpsr", new BigDecimal("300"), "wkjfpxsetzl", new BigDecimal("-50")));
        }
        // Row 3 belongs to declaration 501, which neither call below names, so its billstatus must
        // stay unset.
        DataStore.put("tcvat_wkpsr_data", Map.of("id", 3L, "sbbid", 501L, "yssr", new BigDecimal("1")));
        TcvatWkpsrService.getInstance().syncWkpsrData("100", "2026-10-01", "2026-10-31", "zzstz", "500");
        TcvatWkpsrService.getInstance().updateWkpsrDataBillStatus("500", "B");
        DynamicObject row1 = DataStore.find("tcvat_wkpsr_data", 1L);
        // compareTo is used instead of equals so that 650 and 650.00 count as equal despite their
        // different scales.
        assertEquals(0, new BigDecimal("650").compareTo(row1.getBigDecimal("bqsjwkjfpxse")));
        assertEquals(0, new BigDecimal("1650").compareTo(DataStore.find("tcvat_wkpsr_data", 2L).getBigDecimal("bqsjwkjfpxse")));
        assertEquals("B", row1.getString("billstatus"));
        assertEquals("zzstz", row1.getString("templatetype"));
        assertNull(DataStore.find("tcvat_wkpsr_data", 3L).get("billstatus"));
    }
}
