/*
 * Computes row 31 of the tcvat_zlb_zzsybnsr_ybhz cells from the formula engine's result map and
 * saves them. Keys take the form table#row#column, and row 31 of each column is row 29 minus row
 * 24. The new value is written both into the caller's map and into the subset that
 * DataSaveService.mapToTable stores under tcvat_nsrxx.
 */
package kd.taxc.tcvat.business.service.zlb;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.db.DataSaveService;

/**
 * 汇总纳税申报底稿：按公式引擎结果核算本期应补（退）税额并保存摘录表
 */
public class YbhzTaxCalculateService {

    private static final Log LOGGER = LogFactory.getLog(YbhzTaxCalculateService.class);

    private static final String ZLB_YBHZ = "tcvat_zlb_zzsybnsr_ybhz";
    private static final String NSRXX = "tcvat_nsrxx";
    private static final String[] COLUMNS = {"ybxm", "jzjtxm"};

    private YbhzTaxCalculateService() {
    }

    public static void calculate(Map<String, String> dataMap, String orgId, String startdate, String enddate) {
        // The short form fills in templateType, which is used only in the log line.
        calculate(dataMap, orgId, startdate, enddate, "draft_zzsybnsr_ybhz");
    }

    /**
     * 第31栏本期应补（退）税额 = 第29栏应纳税额合计 - 第24栏本期已缴税额，按一般项目与即征即退项目分别核算后保存
     */
    public static void calculate(Map<String, String> dataMap, String orgId, String startdate, String enddate, String templateType) {
        // A null or empty map returns before anything is computed or saved.
        if (dataMap == null || dataMap.isEmpty()) {
            return;
        }
        Map<String, String> zlbData = new HashMap<>();
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            // Only this table's cells and the tcvat_nsrxx#1#id key are copied for saving; other
            // engine results stay in dataMap only.
            if (entry.getKey().startsWith(ZLB_YBHZ + "#") || entry.getKey().equals(NSRXX + "#1#id")) {
                zlbData.put(entry.getKey(), entry.getValue());
            }
        }
        for (String column : COLUMNS) {
            BigDecimal ynsehj = ZlbService.calcTotalAmount(dataMap, ZLB_YBHZ + "#29#" + column);
            BigDecimal yjse = ZlbService.calcTotalAmount(dataMap, ZLB_YBHZ + "#24#" + column);
            // Missing cells count as zero. Example: row 29 of 1200.456 and row 24 of 200 give
            // 1000.46 after HALF_UP rounding to two places.
            String bqybtse = ynsehj.subtract(yjse).setScale(2, RoundingMode.HALF_UP).toPlainString();
            dataMap.put(ZLB_YBHZ + "#31#" + column, bqybtse);
            zlbData.put(ZLB_YBHZ + "#31#" + column, bqybtse);
        }
        DataSaveService.mapToTable(NSRXX, zlbData);
        LOGGER.info(String.format("YbhzTaxCalculateService org:%s %s %s~%s cells:%s", orgId, templateType, startdate, enddate, zlbData.size()));
    }
}
