/*
 * Builds the rows of one dynamic table, with one row per rule and columns for taxable income, tax
 * rate, invoiced income and their difference. query loads the org's WKPSR rules and the income
 * rules they reference. initRuleMap then sorts the WKPSR rules into line numbers "1" to "13" by
 * tax rate, taxation code and business-type merge code. Only the bucket named by the requested
 * dynamic row is turned into result rows. Every amount comes from fetchRuleAmount, which runs a
 * NewRuleSettingTask on the shared thread pool, waits for it and sums the returned detail rows.
 */
package kd.taxc.tcvat.business.dynamicrow;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcvat.business.service.engine.impl.utils.IncomeUtils;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 取数插件 未开票收入台账
 *
 */
public class TcvatWkpsrTzFetchDataPlugin extends AbstractDynamicListBasePlugin {

    private static Log logger = LogFactory.getLog(TcvatWkpsrTzFetchDataPlugin.class);

    /**
     * Rate labels are compared as exact strings against rulename.taxrate.number in initRuleMap, so
     * a label written any other way falls into none of the rate branches.
     */
    private static final Set<String> RATE1 = Sets.newHashSet("13%", "16%", "17%");

    private static final Set<String> RATE2 = Sets.newHashSet("9%", "10%", "11%");

    /**
     * 动态表
     */
    private static final String DYNAMIC_TABLE = "tcvat_wkpsr_data";

    /**
     * Separates the table-and-line prefix from the field name in result keys, e.g.
     * "tcvat_wkpsr_data3#yssr"; it also keeps line "1" from matching the rows of lines "10" to
     * "13" in the prefix check.
     */
    private static final String SPLIT = "#";

    /**
     * 发生额分录页面
     */
    private static final String PAGE_ACCOUNTING_DETAIL = "tcvat_accdetail_income";
    /**
     * 发票分录页面
     */
    private static final String PAGE_INVOICE_ACCOUNTING_DETAIL = "tcvat_income_invoice";

    /**
     * Keys are the line numbers that initRuleMap assigns: 1–5 general taxation, 6–9 simple
     * taxation, 10–11 exempt-credit-refund, 12–13 exempt; query uses the label as the levytype
     * column.
     */
    private static final Map<String, String> rowLevyTypeNameMap = new HashMap<String, String>() {
        {
            put("1", ResManager.loadKDString("一般计税", "TcvatWkpsrTzFetchDataPlugin_0", "taxc-tcvat", new Object[0]));
            put("2", ResManager.loadKDString("一般计税", "TcvatWkpsrTzFetchDataPlugin_0", "taxc-tcvat", new Object[0]));
            put("3", ResManager.loadKDString("一般计税", "TcvatWkpsrTzFetchDataPlugin_0", "taxc-tcvat", new Object[0]));
            put("4", ResManager.loadKDString("一般计税", "TcvatWkpsrTzFetchDataPlugin_0", "taxc-tcvat", new Object[0]));
            put("5", ResManager.loadKDString("一般计税", "TcvatWkpsrTzFetchDataPlugin_0", "taxc-tcvat", new Object[0]));

            put("6", ResManager.loadKDString("简易计税", "TcvatWkpsrTzFetchDataPlugin_1", "taxc-tcvat", new Object[0]));
            put("7", ResManager.loadKDString("简易计税", "TcvatWkpsrTzFetchDataPlugin_1", "taxc-tcvat", new Object[0]));
            put("8", ResManager.loadKDString("简易计税", "TcvatWkpsrTzFetchDataPlugin_1", "taxc-tcvat", new Object[0]));
            put("9", ResManager.loadKDString("简易计税", "TcvatWkpsrTzFetchDataPlugin_1", "taxc-tcvat", new Object[0]));

            put("10", ResManager.loadKDString("免抵退税", "TcvatWkpsrTzFetchDataPlugin_2", "taxc-tcvat", new Object[0]));
            put("11", ResManager.loadKDString("免抵退税", "TcvatWkpsrTzFetchDataPlugin_2", "taxc-tcvat", new Object[0]));

            put("12", ResManager.loadKDString("免税", "TcvatWkpsrTzFetchDataPlugin_3", "taxc-tcvat", new Object[0]));
            put("13", ResManager.loadKDString("免税", "TcvatWkpsrTzFetchDataPlugin_3", "taxc-tcvat", new Object[0]));
        }
    };


    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        ArrayList<Map<String, Object>> maps = new ArrayList<>(16);

        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();

        String orgId = (String) extendParams.get("orgId");
        String startdate = (String) extendParams.get("startdate");
        String enddate = (String) extendParams.get("enddate");

        // The cast expects the returned map to hold the WKPSR rule list under RuleTypeEnum.WKPSR.
        List<DynamicObject> wkpsrRules = (List<DynamicObject>) RuleUtils.getSharingAndOrgRules(Long.parseLong(orgId), RuleTypeEnum.WKPSR, "ybnsr", "nssb").get(RuleTypeEnum.WKPSR);
        //增值税应税收入申报规则设置id
        Object[] incomeRuleIds = wkpsrRules.stream().map(r -> r.getLong("rulename.id")).toArray();
        //增值税应税收入申报规则设置

        DynamicObject[] incomeRules = BusinessDataServiceHelper.load(incomeRuleIds, MetadataServiceHelper.getDataEntityType("tcvat_rule_income"));

        // Lets each WKPSR rule in the loop below look up its income rule by the rulename id.
        Map<Long, DynamicObject> incomeRuleMap = Stream.of(incomeRules).collect(Collectors.toMap(d -> d.getLong("id"), d -> d));

        //业务行次对应的规则
        Map<String, List<DynamicObject>> ruleMap = initRuleMap(wkpsrRules);


        // One engine model for the org and period is shared by every fetchRuleAmount call in this
        // request.
        EngineModel engineModel = new EngineModel(orgId, startdate, enddate);

        for (Map.Entry<String, List<DynamicObject>> entry : ruleMap.entrySet()) {
            String seq = entry.getKey();

            // For example, a dynRowNo starting with "tcvat_wkpsr_data3#" selects only bucket "3";
            // without a dynRowNo no rows are returned.
            String dynRowNo = (String) extendParams.get("dynRowNo");
            // 只处理当前请求的动态行
            if (dynRowNo != null && dynRowNo.startsWith(DYNAMIC_TABLE + seq + SPLIT)) {

                List<DynamicObject> rules = entry.getValue();

                for (int i = 0; i < rules.size(); i++) {
                    DynamicObject rule = rules.get(i);
                    Map<String, Object> result = new HashMap<>();
                    String seqno = seq + "." + (i + 1);
                    result.put(DYNAMIC_TABLE + seq + SPLIT + "seqno", seqno);
                    String bizname = rule.getString("rulename.name");
                    // Sets the name on the loaded rule object itself, so the name is carried by
                    // the same object that is handed to the task in fetchRuleAmount.
                    rule.set("name", bizname);
                    result.put(DYNAMIC_TABLE + seq + SPLIT + "bizname", bizname);
                    result.put(DYNAMIC_TABLE + seq + SPLIT + "levytype", rowLevyTypeNameMap.get(seq));
                    // Taxable income comes from the WKPSR rule's own entries. The empty suffix
                    // makes fetchRuleAmount use the accounting-detail page and sum "amount".
                    BigDecimal yssr = fetchRuleAmount(startdate, rule, engineModel, rule.getDynamicObjectCollection("entryentity"), rule.getString("rulename.taxrate.number"), "");
                    result.put(DYNAMIC_TABLE + seq + SPLIT + "yssr", yssr);

                    long incomeRuleId = rule.getDynamicObject("rulename").getLong("id");
                    DynamicObject incomeRule = incomeRuleMap.get(incomeRuleId);
                    String taxrate = incomeRule.getString("taxrate.number");
                    // The percent sign is stripped before parsing, e.g. "13%" becomes 13.
                    BigDecimal rate = new BigDecimal(taxrate.replace("%", ""));
                    result.put(DYNAMIC_TABLE + seq + SPLIT + "sl", rate);

                    //代开发票金额
                    BigDecimal invoiceamount = fetchRuleAmount(startdate, incomeRule, engineModel, incomeRule.getDynamicObjectCollection("invoiceentity"), taxrate, "12");
                    //其它非代开发票不含税金额
                    BigDecimal qtfpbhssr = fetchRuleAmount(startdate, incomeRule, engineModel, incomeRule.getDynamicObjectCollection("entryentity1"), taxrate, "1");
                    // Invoiced income adds the invoice entries (suffix "12": invoice page, summing
                    // invoiceamount) to the other-invoice entries (suffix "1"). For example, with
                    // 100 + 50 = 150 invoiced and 200 taxable, the uninvoiced column below is 50;
                    // it turns negative when invoiced exceeds taxable.
                    BigDecimal ykpsr = invoiceamount.add(qtfpbhssr);
                    //本期开具发票收入
                    result.put(DYNAMIC_TABLE + seq + SPLIT + "ykpsr", ykpsr);
                    //本期未开票收入
                    result.put(DYNAMIC_TABLE + seq + SPLIT + "bqsjwkjfpxse", yssr.subtract(ykpsr));
                    //未开具发票调整额
                    result.put(DYNAMIC_TABLE + seq + SPLIT + "wkjfpxsetzl", BigDecimal.ZERO);

                    // In this plugin the adjustment column is always zero.
                    maps.add(result);
                }
            }
        }

        return maps;
    }

    /**
     * A single query resolves all business-type ids to merge codes. Each rule's rate and taxation
     * code then choose a pair of lines, and addRuleMap adds the rule to either, both or neither of
     * them by merge-code prefix. Rules that match no branch are left out of the map. Example: a
     * 13% "YBJS" rule with merge codes "101" and "302" lands in lines "1" and "2".
     */
    private Map<String, List<DynamicObject>> initRuleMap(List<DynamicObject> wkpsrRules) {
        Set<Long> businessTypesIds = wkpsrRules.stream()
                .flatMap(r -> r.getDynamicObjectCollection("rulename.businesstype").stream())
                .map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toSet());

        // Fetches the merge codes for every rule in one call instead of one query per rule.
        DynamicObjectCollection businessTypes = QueryServiceHelper.query("tpo_tcvat_taxrateentry", "id,mergecode",
                new QFilter[]{
                        new QFilter("id", "in", businessTypesIds)
                });

        Map<Long, String> mergecodeMap = businessTypes.stream()
                .collect(Collectors.toMap(b -> b.getLong("id"), b -> b.getString("mergecode")));

        //key是业务行次
        Map<String, List<DynamicObject>> ruleMap = new HashMap<>();
        for (DynamicObject wkpsrRule : wkpsrRules) {
            String taxrate = wkpsrRule.getString("rulename.taxrate.number");
            String taxation = wkpsrRule.getString("rulename.taxation.number");

            Set<String> mergecodeSet = wkpsrRule.getDynamicObjectCollection("rulename.businesstype").stream()
                    .map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
                    .map(mergecodeMap::get)
                    .collect(Collectors.toSet());
            //13%、16%、17%  一般计税
            if (RATE1.contains(taxrate) && "YBJS".equals(taxation)) {
                addRuleMap(mergecodeSet, ruleMap, wkpsrRule, 1, 2);
            }
            //9%、10%、11%  一般计税
            else if (RATE2.contains(taxrate) && "YBJS".equals(taxation)) {
                addRuleMap(mergecodeSet, ruleMap, wkpsrRule, 3, 4);
            }
            //6%  一般计税
            else if ("6%".equals(taxrate) && "YBJS".equals(taxation)) {
                // The 6% general case has only a second line (5), so merge codes starting with 1
                // or 2 add nothing.
                addRuleMap(mergecodeSet, ruleMap, wkpsrRule, null, 5);
            }
            //5%  简易计税
            else if ("5%".equals(taxrate) && "JYZS_5".equals(taxation)) {
                addRuleMap(mergecodeSet, ruleMap, wkpsrRule, 6, 7);
            }
            //3%  简易计税
            else if ("3%".equals(taxrate) && "JYZS_3".equals(taxation)) {
                addRuleMap(mergecodeSet, ruleMap, wkpsrRule, 8, 9);
            }
            //免抵退税
            else if ("Export_02".equals(taxation)) {
                addRuleMap(mergecodeSet, ruleMap, wkpsrRule, 10, 11);
            }
            //免税
            else if ("MS".equals(taxation) || "Export_01".equals(taxation)) {
                addRuleMap(mergecodeSet, ruleMap, wkpsrRule, 12, 13);
            }
        }
        return ruleMap;
    }

    /**
     * line12 receives the rule if any merge code starts with "1" or "2"; line345 receives it if
     * any starts with "3", "4" or "5". A null line number skips that check. The same rule can be
     * added under both keys.
     */
    private void addRuleMap(Set<String> mergecodeSet, Map<String, List<DynamicObject>> ruleMap, DynamicObject wkpsrRule, Integer line12, Integer line345) {
        // Creates a bucket the first time a line number is used, so later rules for that line are
        // appended in order.
        Function<String, List<DynamicObject>> stringListFunction = key -> new ArrayList<>(16);
        if (line12 != null) {
            boolean anyMatch12 = mergecodeSet.stream().anyMatch(s -> (s.startsWith("1") || s.startsWith("2")));
            if (anyMatch12) {
                List<DynamicObject> rules = ruleMap.computeIfAbsent(String.valueOf(line12), stringListFunction);
                rules.add(wkpsrRule);
            }

        }
        if (line345 != null) {
            boolean anyMatch345 = mergecodeSet.stream().anyMatch(s -> (s.startsWith("3") || s.startsWith("4") || s.startsWith("5")));

            if (anyMatch345) {
                List<DynamicObject> rules = ruleMap.computeIfAbsent(String.valueOf(line345), stringListFunction);
                rules.add(wkpsrRule);
            }
        }
    }

    /**
     * 按规则取数并汇总金额
     */
    private BigDecimal fetchRuleAmount(String startdate, DynamicObject rule, EngineModel engineModel, DynamicObjectCollection entryentity, String taxRate, String suffix) {
        // Each call gets a fresh serial number, so the tasks of a single request have separate
        // serials.
        String serialno = kd.taxc.tcvat.common.util.UUID.randomUUID();
        NewRuleSettingTask yssrTask = null;

        // Suffix "12" selects the invoice-detail page; any other suffix uses the accounting-detail
        // page. Both pass the first seven characters of startdate, which is the year-month part
        // when the date is in yyyy-MM-dd form.
        if ("12".equals(suffix)) {
            yssrTask = new NewRuleSettingTask(new ConcurrentHashMap<>()
                    , new ConcurrentHashMap<>()
                    , rule
                    , engineModel
                    , entryentity
                    , serialno
                    , PAGE_INVOICE_ACCOUNTING_DETAIL
                    , taxRate
                    , suffix
                    , "amount"
                    , startdate.substring(0, 7));
        } else {
            yssrTask = new NewRuleSettingTask(new ConcurrentHashMap<>()
                    , new ConcurrentHashMap<>()
                    , rule
                    , engineModel
                    , entryentity
                    , serialno
                    , PAGE_ACCOUNTING_DETAIL
                    , taxRate
                    , suffix
                    , "amount"
                    , startdate.substring(0, 7));
        }

        // The task runs on the pool, but getFutureList blocks until it finishes, so each call
        // returns only after all its data is in.
        List<Future<Object>> yssrFuture = ThreadPoolsService.getInstance().submitReturnFuture(yssrTask);
        List<DynamicObject> yssrList = getFutureList(yssrFuture);
        // Sums "invoiceamount" for invoice-page rows and "amount" otherwise.
        return IncomeUtils.getInvoiceTotalAmount(yssrList, "12".equals(suffix) ? "invoiceamount" : "amount");
    }

    // 从线程池中获取数据
    private List<DynamicObject> getFutureList(List<Future<Object>> futures) {
        // Waits on each future in order and appends its collection; the first failure aborts the
        // loop and is rethrown as IllegalStateException.
        List<DynamicObject> list = new ArrayList<>();
        try {
            for (Future<Object> future : futures) {
                list.addAll((Collection<DynamicObject>) future.get());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code higher up can still see the interruption.
            Thread.currentThread().interrupt();
            logger.error("getFutureList error " + e);
            throw new IllegalStateException(e);
        } catch (Exception e) {
            logger.error("getFutureList error " + e);
            throw new IllegalStateException(e);
        }
        return list;
    }
}
