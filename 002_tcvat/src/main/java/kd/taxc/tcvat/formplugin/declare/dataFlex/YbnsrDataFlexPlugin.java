/*
 * Fills a summary form of a general VAT taxpayer's declaration from the cell values of its other
 * tables. When new data is created, the section controls are hidden. On a client callback, a JSON
 * map is read from the parent view's page cache. Its keys take the form "table#row#field", and
 * amounts are taken from it through DataFlexService.getAmount or totalAmount and written into this
 * form's model. The main table is filled first and, if its first write fails, nothing else is
 * filled; otherwise attachments 1 to 5 and the relief section follow, and the allocation section
 * is filled only for the "zzsybnsr_ybhz" taxpayer type.
 */
package kd.taxc.tcvat.formplugin.declare.dataFlex;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.IPageCache;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tcvat.business.service.declare.DataFlexService;

/**
 * 一般纳税人数据流插件
 *
 */
public class YbnsrDataFlexPlugin extends AbstractFormPlugin {
    /**
     * Used only to record a failed first write in setYbnsrZB, which makes the callback stop.
     */
    private static final Log logger = LogFactory.getLog(YbnsrDataFlexPlugin.class);

    /**
     * Keys of the eight section controls hidden together in afterCreateNewData; this plugin never
     * makes them visible again.
     */
    private static final String ZB = "zb";
    private static final String FB1 = "fb1";
    private static final String FB2 = "fb2";
    private static final String FB3 = "fb3";
    private static final String FB4 = "fb4";
    private static final String FB5 = "fb5";
    private static final String JMS = "jms";
    private static final String ASSIGN = "assign";

    /**
     * Hides every section as soon as the form's data is created, before any figures arrive through
     * the callback.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(false, ZB, FB1, FB2, FB3, FB4, FB5, JMS, ASSIGN);
    }

    /**
     * Reads the data from the parent view's cache, not this view's, so it depends on the parent
     * page having stored "datamap" and, for the allocation section, "taxPayerType" before the
     * callback.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        Map<String, String> dataMap = JsonUtil.fromJson(pageCache.get("datamap"), Map.class);

        // The main table goes first because its result decides whether the rest runs; a false flag
        // leaves every later section at its earlier values.
        Boolean flag = setYbnsrZB(dataMap);
        if (Objects.equals(flag, false)) {
            return;
        }
        setYbnsrFB1(dataMap);
        setYbnsrFB2(dataMap);
        setYbnsrFB3(dataMap);
        setYbnsrFB4(dataMap);
        setYbnsrFB5(dataMap);
        setYbnsrJMS(dataMap);
        // The allocation figures are written only for this taxpayer type; for others those model
        // fields are not touched here.
        if ("zzsybnsr_ybhz".equals(pageCache.get("taxPayerType"))) {
            setYbnsrAssign(dataMap);
        }
    }

    /**
     * 一般纳税人主表
     *
     * @param dataMap
     */
    private Boolean setYbnsrZB(Map<String, String> dataMap) {
        // 本期应补退税额 = 一般项目 + 即征即退项目
        BigDecimal normalCurrentMonth = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#bqybtse"));
        // Row 1 and row 3 of the main table hold the general item and the immediate-refund item
        // named in the comment above, and each figure below adds the two unless only row 1 is
        // read.
        BigDecimal jzjtCurrentMonth = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#3#bqybtse"));
        // Only this first write is guarded; when it throws, the method logs and returns false, and
        // the later writes in this method are never reached.
        try {
            this.getModel().setValue("bqybtse", normalCurrentMonth.add(jzjtCurrentMonth));
        } catch (Exception e) {
            logger.error("please click slow!", e);
            return false;
        }
        // 税负率 = 应纳税额合计 / 销售额合计
        BigDecimal normalSysl = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#asysljsxse"));
        // The divisor for the tax burden rate adds the rate-based and simplified sales of rows 1
        // and 3 plus the export-exempt and tax-free sales, which are read from row 1 only.
        BigDecimal jzjtSysl = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#3#asysljsxse"));
        BigDecimal normalJyjs = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#ajybfjsxse"));
        BigDecimal jzjtJyjs = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#3#ajybfjsxse"));
        BigDecimal normalMdt = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#mdtbfckxse"));
        BigDecimal normalMs = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#msxse"));
        BigDecimal amount = normalSysl.add(jzjtSysl).add(normalJyjs).add(jzjtJyjs).add(normalMdt).add(normalMs);
        String sfl = "0.00%";
        // The numerator is the total tax payable of rows 1 and 3.
        BigDecimal ynsehj = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#ynsehj")).add(DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#3#ynsehj")));
        // intValue drops the fraction, so any total between -1 and 1 counts as zero: with sales of
        // 0.50 no division happens and the rate stays "0.00%". The check also keeps divide from
        // throwing on a zero divisor.
        if (0 != amount.intValue()) {
            // Rounding mode 4 is HALF_UP, and the quotient keeps four decimals before it is scaled
            // to a percent. For example, 13 over 100 gives 0.1300, then "13.00%", and 1 over 3
            // gives 0.3333, then "33.33%".
            sfl = ynsehj.divide(amount, 4, 4).multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP).toString() + "%";
        }
        this.getModel().setValue("sfl", sfl);

        // 销项税额
        BigDecimal normalXxse = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#xxse"));
        // Output tax, input tax and input-tax transfer-out below each add their row 1 and row 3
        // values before the write.
        BigDecimal jzjtXxse = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#3#xxse"));
        this.getModel().setValue("xxse", normalXxse.add(jzjtXxse));

        // 进项税额
        BigDecimal normalJxse = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#jxse"));
        BigDecimal jzjtJxse = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#3#jxse"));
        this.getModel().setValue("jxse", normalJxse.add(jzjtJxse));

        // 进项税额转出
        BigDecimal normalJxsezc = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#jxsezc"));
        BigDecimal jzjtJxsezc = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#3#jxsezc"));
        this.getModel().setValue("jxsezc", normalJxsezc.add(jzjtJxsezc));

        // 附加税费本期应补退税额
        BigDecimal fjsfybtse = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#cswhjssbqybtse")).add(DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#jyffjbqybtsfe")))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_zb#1#dfjyfjbqybtsfe")));
        // The surcharge total adds the urban construction tax, education surcharge and local
        // education surcharge columns of row 1 only.
        this.getModel().setValue("fjsfybtse", fjsfybtse);
        return true;
    }

    /**
     * 一般纳税人附表1
     *
     * @param dataMap
     */
    private void setYbnsrFB1(Map<String, String> dataMap) {
        // 一般计税销售额	 = 【一般纳税人附表1】第1+2+3+4+5栏“销售额”列
        BigDecimal row1 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#1#xse"));
        BigDecimal row2 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#2#xse"));
        BigDecimal row3 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#23#xse"));
        BigDecimal row4 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#4#xse"));
        BigDecimal row5 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#5#xse"));
        // This general-method sales figure and jyjsxs are kept in variables because the sales
        // total at xsehj adds both of them again, so they must be computed before that write.
        BigDecimal ybjsxse = row1.add(row2).add(row3).add(row4).add(row5);
        this.getModel().setValue("ybjsxse", ybjsxse);

        // 简易计税销售额 = 【一般纳税人附表1】第8+9+10+11+12+22+13+20栏“销售额”列
        BigDecimal row8 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#8#xse"));
        BigDecimal row9a = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#9#xse"));
        BigDecimal row10 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#10#xse"));
        BigDecimal row11 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#11#xse"));
        BigDecimal row12 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#12#xse"));
        // The variable names follow the declaration's row labels (9b, 13a, 13b), while the keys
        // read rows 22, 13 and 20 of attachment 1.
        BigDecimal row9b = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#22#xse"));
        BigDecimal row13a = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#13#xse"));
        BigDecimal row13b = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#20#xse"));
        BigDecimal jyjsxs = row8.add(row9a).add(row10).add(row11).add(row12).add(row9b).add(row13a).add(row13b);
        this.getModel().setValue("jyjsxs", jyjsxs);

        // 销售额合计 = 一般计税销售额 + 简易计税销售额 + 【一般纳税人附表1】第16+17+18+19栏“销售额”列
        BigDecimal row16 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#16#xse"));
        BigDecimal row17 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#17#xse"));
        BigDecimal row18 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#18#xse"));
        BigDecimal row19 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#19#xse"));
        // For example, general sales of 100, simple sales of 20 and 5 in rows 16 to 19 give a
        // sales total of 125.
        this.getModel().setValue("xsehj", ybjsxse.add(jyjsxs).add(row16).add(row17).add(row18).add(row19));


        // 一般计税销项（应纳）销项税额	 = 【一般纳税人附表1】第1+2+3+4+5栏“销项（应纳）税额”列
        BigDecimal row10_1 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#1#hjxxynse"));
        BigDecimal row10_3 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#23#hjxxynse"));
        BigDecimal row14_2 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#2#kchxxynse"));
        BigDecimal row14_4 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#4#kchxxynse"));
        BigDecimal row14_5 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#5#kchxxynse"));
        this.getModel().setValue("xxynse", row10_1.add(row10_3).add(row14_2).add(row14_4).add(row14_5));

        // 简易计税销项税额 = 【一般纳税人附表1】第8+9+10+11+12+22+13+20栏“销项（应纳）税额”列
        BigDecimal row10_8 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#8#hjxxynse"));
        BigDecimal row10_9a = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#9#hjxxynse"));
        BigDecimal row10_10 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#10#hjxxynse"));
        BigDecimal row10_11 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#11#hjxxynse"));
        // Simple-method output tax likewise reads hjxxynse for rows 8, 9, 10 and 11 and kchxxynse
        // for rows 22, 12, 13 and 20.
        BigDecimal row14_9b = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#22#kchxxynse"));
        BigDecimal row14_12 = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#12#kchxxynse"));
        BigDecimal row14_13a = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#13#kchxxynse"));
        BigDecimal row14_13b = DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb1#20#kchxxynse"));
        this.getModel().setValue("jyjsynse", row10_8.add(row10_9a).add(row10_10).add(row10_11).add(row14_9b).add(row14_12).add(row14_13a).add(row14_13b));
    }

    /**
     * 一般纳税人附表2
     */
    private void setYbnsrFB2(Map<String, String> dataMap) {
        // 第1栏税额
        this.getModel().setValue("fpse", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb2#1#se")));
        // 第12栏税额
        this.getModel().setValue("sehj", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb2#12#se")));
        // 第13栏税额
        this.getModel().setValue("sezc", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb2#13#se")));
        // 第29栏与第27栏税额之和
        this.getModel().setValue("ddkjxse", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb2#29#se")).add(DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_fb2#27#se"))));
    }

    /**
     * 一般纳税人附表3
     */
    private void setYbnsrFB3(Map<String, String> dataMap) {
        // Each attachment 3 figure comes from totalAmount with a count of 8 and the table prefix
        // and field suffix, instead of single cells; only the suffix differs among the four
        // writes.
        this.getModel().setValue("jshj", DataFlexService.totalAmount(dataMap, 8, "tcvat_ybnsr_fb3#", "#msxse"));
        this.getModel().setValue("bqfskce", DataFlexService.totalAmount(dataMap, 8, "tcvat_ybnsr_fb3#", "#bqfse"));
        this.getModel().setValue("bqsjkce", DataFlexService.totalAmount(dataMap, 8, "tcvat_ybnsr_fb3#", "#bqsjkcje"));
        this.getModel().setValue("qmkkcye", DataFlexService.totalAmount(dataMap, 8, "tcvat_ybnsr_fb3#", "#qmye"));
    }

    /**
     * 一般纳税人附表4
     */
    private void setYbnsrFB4(Map<String, String> dataMap) {
        // 本期发生额
        this.getModel().setValue("bqfse", DataFlexService.totalAmount(dataMap, 5, "tcvat_ybnsr_fb4#", "#bqfse"));
        // 本期实际抵减税额
        this.getModel().setValue("bqsjdjse", DataFlexService.totalAmount(dataMap, 5, "tcvat_ybnsr_fb4#", "#bqsjdjse"));
        // 期末余额
        this.getModel().setValue("qmye", DataFlexService.totalAmount(dataMap, 5, "tcvat_ybnsr_fb4#", "#qmye"));

        // The three jjdj fields come from row 3 of the jjdj table alone, unlike the three totals
        // above, which use totalAmount with a count of 5 over the attachment 4 keys.
        this.getModel().setValue("jjdjbqfse", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_jjdj#3#bqfse")));
        this.getModel().setValue("jjdjbqsjdjse", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_jjdj#3#bqsjdje")));
        this.getModel().setValue("jjdjqmye", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_jjdj#3#qmye")));
    }

    /**
     * 附加税费
     */
    private void setYbnsrFB5(Map<String, String> dataMap) {
        // 附加税费-合计（本期应补退税额）
        this.getModel().setValue("fjshj", DataFlexService.getAmount(dataMap.get("tcvat_sb_fjsf#9#bqybse")));
        // 附加税费-城市维护建设税
        this.getModel().setValue("cswhjss", DataFlexService.getAmount(dataMap.get("tcvat_sb_fjsf#1#bqybse")));
        // 附加税费-教育费附加
        this.getModel().setValue("jyfjs", DataFlexService.getAmount(dataMap.get("tcvat_sb_fjsf#2#bqybse")));
        // 附加税费-地方教育费附加
        this.getModel().setValue("dfjyfjs", DataFlexService.getAmount(dataMap.get("tcvat_sb_fjsf#3#bqybse")));
    }

    /**
     * 减免税
     *
     * @param dataMap
     */
    private void setYbnsrJMS(Map<String, String> dataMap) {
        // 本期发生额
        this.getModel().setValue("jsbqfse", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_jsxm#1#bqfse")));
        // 本期实际抵减税额
        this.getModel().setValue("jsbqsjdjse", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_jsxm#1#bqsjdjse")));
        // 期末余额
        this.getModel().setValue("jsqmye", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_jsxm#1#qmye")));
        // 免增值税销售额
        this.getModel().setValue("mzzzsxmxse", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_msxm#1#mzzzsxmxse")));
        // 本期实际抵减额
        this.getModel().setValue("mzbqsjkcje", DataFlexService.getAmount(dataMap.get("tcvat_ybnsr_msxm#1#bqsjkcje")));
    }

    /**
     * 分配表
     *
     * @param dataMap
     */
    private void setYbnsrAssign(Map<String, String> dataMap) {
        //汇总纳税分配表
        //总机构销售收入 = 【分配表】第1行第1、2、3、4列
        BigDecimal zjgxssr = DataFlexService.getAmount(dataMap.get("tcvat_ybqyhzsb_fpb#1#lwxssr"))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybqyhzsb_fpb#1#jzjtxssr")))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybqyhzsb_fpb#1#ysfwxssr")))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybqyhzsb_fpb#1#ysfwjzjtxssr")));
        // The head-office sales income adds four row 1 columns of the allocation table: sales
        // income, immediate-refund income and the two ysfw columns.
        this.getModel().setValue("zjgxssr", zjgxssr);

        // 总机构分摊税额 = 【分配表】第1行第5、6、7、8列
        BigDecimal zjgfpse = DataFlexService.getAmount(dataMap.get("tcvat_ybqyhzsb_fpb#1#lwfpse"))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybqyhzsb_fpb#1#jzjtfpse")))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybqyhzsb_fpb#1#ysfwfpse")))
                .add(DataFlexService.getAmount(dataMap.get("tcvat_ybqyhzsb_fpb#1#ysfwjzjtfpse")));
        // The head-office allocated tax adds the matching four allocated-tax columns of row 1.
        this.getModel().setValue("zjgfpse", zjgfpse);

        // Branch sales income adds three totalAmount results, each with a count of 5 over the
        // branch table, one for each of the xssr, jzjtxssr and ysfwxssr suffixes.
        BigDecimal fzxssr = (DataFlexService.totalAmount(dataMap, 5, "tcvat_ybqyhzsb_fzjg#", "#xssr").add(DataFlexService.totalAmount(dataMap, 5, "tcvat_ybqyhzsb_fzjg#", "#jzjtxssr")).add(DataFlexService.totalAmount(dataMap, 5, "tcvat_ybqyhzsb_fzjg#", "#ysfwxssr")));
        this.getModel().setValue("fzxssr", fzxssr);
        // Branch allocated tax is built the same way from the fpse, jzjtfpse and ysfwfpse
        // suffixes, so each head-office and branch pair comes from separate tables.
        BigDecimal fzfpse = (DataFlexService.totalAmount(dataMap, 5, "tcvat_ybqyhzsb_fzjg#", "#fpse").add(DataFlexService.totalAmount(dataMap, 5, "tcvat_ybqyhzsb_fzjg#", "#jzjtfpse")).add(DataFlexService.totalAmount(dataMap, 5, "tcvat_ybqyhzsb_fzjg#", "#ysfwfpse")));
        this.getModel().setValue("fzfpse", fzfpse);
    }

}
