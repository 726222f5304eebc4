/*
 * Adds up cells of engine result maps, keyed as table#row#column, and writes totals onto draft
 * main records. calcTotalAmount underlies the four fixed-cell sums, whose keys are built with
 * cell. updateJtynse stores such a sum as jtynsesum on the drafts that match organisation,
 * template and period. queryHzZlbAmount reads a saved tcvat_zlb_zzsybnsr_ybhz amount back for the
 * declaration that YbnsrService finds.
 */
package kd.taxc.tcvat.business.service.zlb;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 摘录表：取数结果合计、计提底稿应纳税额合计
 */
public class ZlbService {

    private static final Log LOGGER = LogFactory.getLog(ZlbService.class);

    private static final String ZLB_YBNSR = "tcvat_zlb_ybnsr";
    private static final String ZLB_YBHZ = "tcvat_zlb_zzsybnsr_ybhz";
    private static final String ZLB_XGMNSR = "tcvat_zlb_xgmnsr";

    private ZlbService() {
    }

    /**
     * 取数结果中若干单元格（表#行#列）的金额之和
     */
    public static BigDecimal calcTotalAmount(Map<String, String> dataMap, String... cellKeys) {
        BigDecimal total = BigDecimal.ZERO;
        if (dataMap == null) {
            return total;
        }
        // Missing or blank cells count as zero, and values are trimmed before parsing; non-numeric
        // text throws NumberFormatException. Example: cells 100 and 20.5 plus one absent cell sum
        // to 120.5.
        for (String key : cellKeys) {
            String value = dataMap.get(key);
            if (StringUtils.isNotBlank(value)) {
                total = total.add(new BigDecimal(value.trim()));
            }
        }
        return total;
    }

    /**
     * 一般纳税人计提应纳税额合计：第34栏一般项目与即征即退项目之和，加第42、50、58栏（附加税费）一般项目
     */
    public static BigDecimal calcYbnsrSjjtYnseSum(Map<String, String> dataMap) {
        return calcTotalAmount(dataMap, cell(ZLB_YBNSR, "34", "ybxm"), cell(ZLB_YBNSR, "34", "jzjtxm"),
                cell(ZLB_YBNSR, "42", "ybxm"), cell(ZLB_YBNSR, "50", "ybxm"), cell(ZLB_YBNSR, "58", "ybxm"));
    }

    /**
     * 汇总纳税计提应纳税额合计：第31栏一般项目与即征即退项目之和
     */
    public static BigDecimal calcHzSjjtYnseSum(Map<String, String> dataMap) {
        // Reads the row 31 cells that YbhzTaxCalculateService writes into the same map, so it
        // gives their values only after that calculation has run.
        return calcTotalAmount(dataMap, cell(ZLB_YBHZ, "31", "ybxm"), cell(ZLB_YBHZ, "31", "jzjtxm"));
    }

    /**
     * 汇总纳税计税应纳税额合计：第29栏一般项目与即征即退项目之和
     */
    public static BigDecimal calcHzjsYnseSum(Map<String, String> dataMap) {
        return calcTotalAmount(dataMap, cell(ZLB_YBHZ, "29", "ybxm"), cell(ZLB_YBHZ, "29", "jzjtxm"));
    }

    /**
     * 小规模计提应纳税额合计：应交增值税（第3栏）与城建税、教育费附加、地方教育附加（第17、24、31栏）之和
     */
    public static BigDecimal calcXgmSjjtYnseSum(Map<String, String> dataMap) {
        return calcTotalAmount(dataMap, cell(ZLB_XGMNSR, "3", "hj"), cell(ZLB_XGMNSR, "17", "hj"),
                cell(ZLB_XGMNSR, "24", "hj"), cell(ZLB_XGMNSR, "31", "hj"));
    }

    /**
     * 回写底稿主表的应纳税额合计
     */
    public static void updateJtynse(String draftPurpose, String templateType, BigDecimal jtynsesum, String orgid, String skssqq, String skssqz) {
        // A blank orgid or templateType returns without loading or saving anything.
        if (StringUtils.isBlank(orgid) || StringUtils.isBlank(templateType)) {
            return;
        }
        // Purpose sjjt writes to tpo_declare_main_tsd; every other purpose, including null, writes
        // to tctb_draft_main.
        String entityName = "sjjt".equals(draftPurpose) ? "tpo_declare_main_tsd" : "tctb_draft_main";
        // Drafts must match the organisation, template type number and both period dates exactly,
        // and every match receives the same total.
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgid))
                .and(new QFilter("templatetype.number", "=", templateType))
                .and(new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)))
                .and(new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz)));
        DynamicObject[] drafts = BusinessDataServiceHelper.load(entityName, "id,jtynsesum", new QFilter[]{filter});
        for (DynamicObject draft : drafts) {
            draft.set("jtynsesum", jtynsesum);
        }
        if (drafts.length > 0) {
            SaveServiceHelper.save(drafts);
        }
        LOGGER.info(String.format("updateJtynse %s %s %s~%s: %s, drafts:%s", orgid, templateType, skssqq, skssqz, jtynsesum, drafts.length));
    }

    /**
     * 汇总纳税底稿（计税）摘录表某栏某列的金额：摘录表行按申报表 id（sbbid）关联
     */
    public static BigDecimal queryHzZlbAmount(String orgId, String startdate, String enddate, String templateType, String ewblxh, String field) {
        // When no declaration is found for the organisation, template and period, the result is
        // zero rather than null.
        DynamicObject declare = YbnsrService.queryYbnsr(orgId, templateType, startdate, enddate, null);
        if (declare == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal total = BigDecimal.ZERO;
        // Rows are linked to the declaration through sbbid and restricted to the requested ewblxh,
        // and all matching rows are summed.
        for (DynamicObject row : QueryServiceHelper.query(ZLB_YBHZ, field,
                new QFilter[]{new QFilter("sbbid", "=", declare.getString("id")), new QFilter("ewblxh", "=", ewblxh)})) {
            total = total.add(row.getBigDecimal(field));
        }
        return total;
    }

    /**
     * For example, cell(t, 34, ybxm) gives t#34#ybxm, the same key format the engine map uses.
     */
    private static String cell(String table, String row, String field) {
        return table + "#" + row + "#" + field;
    }
}
