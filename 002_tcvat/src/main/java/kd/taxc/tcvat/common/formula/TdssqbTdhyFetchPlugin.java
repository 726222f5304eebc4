/*
 * Supplies computed values for two report cells by summing refund-rule results over a span of
 * months. query routes either cell key to getTdhyAmount with the entry suffix "1" or "2".
 * getTdhyAmount loads the organization's REFUND rules, turns the parameter range into one date per
 * month through getDateList, and runs each rule against each month via RuleService. Every returned
 * amount is added into one total, which is returned as text.
 */
package kd.taxc.tcvat.common.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.refactor.formula.context.Context;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.rule.RuleService;

public class TdssqbTdhyFetchPlugin extends AbstractCodeGetValueBasePlugin {
    private static final Log logger = LogFactory.getLog(TdssqbTdhyFetchPlugin.class);
    public static final String CELL_TDHYZZSXSE = "jbxx#tdhyzzsxse";
    public static final String CELL_TDHYTQQBXSE = "jbxx#tdhytqqbxse";

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public String query(Map<String, Object> param) {
        String cellKey = (String) param.get("cellKey");
        if (CELL_TDHYZZSXSE.equals(cellKey) || CELL_TDHYTQQBXSE.equals(cellKey)) {
            // The suffix picks which entry collection of each rule is evaluated: "entryentity1"
            // for the tdhyzzsxse cell and "entryentity2" for the tdhytqqbxse cell; any other cell
            // key yields null.
            return getTdhyAmount(param, CELL_TDHYZZSXSE.equals(cellKey) ? "1" : "2");
        }
        return null;
    }

    private String getTdhyAmount(Map<String, Object> param, String suffix) {
        BigDecimal result = BigDecimal.ZERO;
        String start = (String) param.get("codePluginParam0");
        String end = (String) param.get("codePluginParam1");
        String dateRegex = "\\d{4}\\-(0[1-9]|1[012])";
        // Both bounds must be year-month text with a month from 01 to 12; anything else returns
        // "0" without querying rules.
        if (!start.matches(dateRegex) || !end.matches(dateRegex)) {
            return result.toString();
        }
        String orgId = (String) param.get("orgId");
        Date skssqq = DateUtils.stringToDate(start, "yyyy-MM");
        Date skssqz = DateUtils.stringToDate(end, "yyyy-MM");
        Map<RuleTypeEnum, List<DynamicObject>> ruleMap = RuleUtils.getSharingAndOrgRules(Long.valueOf(orgId), RuleTypeEnum.REFUND, (String) null, "");
        List<DynamicObject> rules = ruleMap.get(RuleTypeEnum.REFUND);
        RuleService ruleService = new RuleService();
        List<String> errors = new ArrayList<>(16);
        for (DynamicObject rule : rules) {
            List<Date> dateList = getDateList(skssqq, skssqz);
            for (Date date : dateList) {
                // Each month runs as its own period, from the parsed first day of that month to
                // its last day.
                TcvatEngineModel model = new TcvatEngineModel(orgId, DateUtils.format(date), DateUtils.format(DateUtils.getLastDateOfMonth(date)));
                try {
                    List<DynamicObject> list = ruleService.calRuleEntryentityEntity(model, "tcvat_taxrefund_detail", rule, rule.getDynamicObjectCollection("entryentity" + suffix), suffix);
                    // reduce starts from the running total, so amounts accumulate across all rules
                    // and months instead of being reset per call.
                    result = list.stream().map(e -> e.getBigDecimal("amount")).reduce(result, BigDecimal::add);
                } catch (Exception e) {
                    // A failing rule-month is recorded and skipped, so its amounts are left out of
                    // the total while the loops carry on.
                    errors.add("cal Sndmzcze By Rule is error !!!" + e.toString());
                }
            }
        }
        logger.error(errors.toString());
        return result.toString();
    }

    private List<Date> getDateList(Date currentDate, Date targetDate) {
        List<Date> dates = new ArrayList<>();
        // The bound is inclusive and each step adds one month to the first-of-month date. So equal
        // start and end months give one date, and a start after the end gives an empty list and a
        // zero total.
        while (currentDate.getTime() <= targetDate.getTime()) {
            dates.add(currentDate);
            currentDate = DateUtils.addMonth(currentDate, 1);
        }
        return dates;
    }
}
