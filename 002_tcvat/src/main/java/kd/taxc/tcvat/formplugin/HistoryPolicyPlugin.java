/*
 * Fills a read-only policy history form for one org and tax period taken from the form's show
 * parameters. afterCreateNewData reads orgid, skssqq and skssqz and passes them to init. init
 * loads the policy data through RuleHistoryService, then sets the declare type from the org-group
 * history JSON. Last, it finds the saved policy bill for that period and sets a label naming the
 * rules that applied. Both dates must be yyyy-MM-dd strings and orgid a numeric string, because
 * both are parsed directly.
 */
package kd.taxc.tcvat.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.history.BaseDataHistoryService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.rule.RuleHistoryService;
import kd.taxc.tcvat.common.enums.TaxPayerTypeEnum;

public class HistoryPolicyPlugin extends AbstractFormPlugin {
    private static final String ORG = "orgid";
    /**
     * Base-data key handed to BaseDataHistoryService to fetch the org-group history covering the
     * period.
     */
    public static final String SUMMARYSCHEME_KEY = "tctb_org_group_latest";

    @Override
    public void initialize() {

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opening page supplies these custom params; orgid, skssqq and skssqz are read as
        // strings.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgId = (String) customParams.get(ORG);
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        init(orgId, skssqq, skssqz);
    }

    private void init(String orgId, String start, String end) {
        Date startDate = DateUtils.stringToDate(start, "yyyy-MM-dd");
        Date endDate = DateUtils.stringToDate(end, "yyyy-MM-dd");
        // The policy data is written into the model first; the declare type and label are filled
        // in afterwards.
        RuleHistoryService.initPolicy(orgId, startDate, endDate, getModel());

        // Standalone-filing text is the default; it is replaced only when this org appears in a
        // group row.
        String declareType = ResManager.loadKDString("独立申报", "HistoryPolicyPlugin_8", "taxc-tcvat");
        String dJson = BaseDataHistoryService.queryBaseDataHistory(Long.parseLong(orgId), SUMMARYSCHEME_KEY, startDate, endDate);
        // Expected shape is an array of groups, each with an "orgrow" array of items carrying an
        // orgid object with an id. For example, [{"orgrow":[{"orgid":{"id":"100"}}]}] with orgId
        // "100" yields the consolidated text. JSON that is not an array keeps the default.
        if (!dJson.isEmpty()) {
            Object obj = JSONObject.parse(dJson);
            if (obj instanceof JSONArray) {
                JSONArray array = (JSONArray)obj;
                for (int i = 0; i < array.size(); ++i) {
                    JSONObject jo = array.getJSONObject(i);
                    JSONArray orgrow = jo.getJSONArray("orgrow");
                    for (int j = 0; j < orgrow.size(); j++) {
                        JSONObject jorg = orgrow.getJSONObject(j);
                        JSONObject orgidObj = jorg.getJSONObject("orgid");
                        if (orgidObj != null && !orgidObj.isEmpty()) {
                            String id = orgidObj.getString("id");
                            // The match is an exact string comparison between the row's id and the
                            // orgId parameter.
                            if (orgId.equals(id)) {
                                declareType = ResManager.loadKDString("汇总申报", "HistoryPolicyPlugin_9", "taxc-tcvat");
                                // This break leaves only the inner row loop, and the outer loop
                                // goes on over the remaining groups. Nothing sets declareType
                                // back, so any match is final.
                                break;
                            }
                        }
                    }
                }
            }
        }
        getModel().setValue("declareType", declareType);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The taxpayer type picks, through TaxPayerTypeEnum, the entity of the policy-confirm page
        // to query.
        String policyPage = TaxPayerTypeEnum.getEnumByTaxPayerType((String) customParams.get("taxPayerType")).getPolicyConfirmPage();

        // these taxpayer types store the period in "reportperiod"; the others use a start/end date pair
        boolean bol = ("zzsybnsr".equals(customParams.get("taxPayerType"))) || ("zzsybnsr_yz_fzjg".equals(customParams.get("taxPayerType")))|| ("zzsxgmnsr".equals(customParams.get("taxPayerType"))) || (null == customParams.get("taxPayerType"));
        // For example, "zzsxgmnsr" or a missing type filters both bounds on reportperiod, while
        // any other type uses startdate and enddate.
        String skssqq1 = bol ? "reportperiod" : "startdate";
        String skssqz1 = bol ? "reportperiod" : "enddate";

        // The period field must fall between the first day of the start date and the last day of
        // the end date, with draft purpose nssb. Only the id is queried, so the full bill is
        // loaded next.
        DynamicObject policy = QueryServiceHelper.queryOne(policyPage, "id", new QFilter[]{
                new QFilter("orgid", "=", Long.parseLong(orgId))
                        .and(skssqq1, ">=", DateUtils.getDayFirst(startDate))
                        .and(skssqz1, "<=", DateUtils.getDayLast(endDate))
                        .and("draftpurpose", "=", "nssb")});
        if (policy != null) {
            DynamicObject dispatchorder = BusinessDataServiceHelper.loadSingle(Long.valueOf(policy.getLong("id")), policyPage);
            String ruledata_tag = dispatchorder.getString("ruledata_tag");
            // ruledata_tag holds the rules map serialized by PolicyConfirmation.initDatas, keyed
            // by RuleTypeEnum names.
            JSONObject object = JSONObject.parseObject(ruledata_tag);
            boolean isapplicableplus = false;
            boolean applicablediffer = false;
            if (null != object){
                JSONArray diffs = object.getJSONArray(RuleTypeEnum.DIFF.name());
                // The deduction-rate check runs only for tcvat_policy_confirm; for other pages
                // isapplicableplus stays false, so at most the difference-deduction text can show.
                if("tcvat_policy_confirm".equals(policyPage)){
                    String deductionrate = dispatchorder.getString("deductionrate");
                    // Any value other than "N", null included, counts as applicable.
                    isapplicableplus = !"N".equals(deductionrate);
                }
                // The difference flag is true when the DIFF rule list has at least one entry.
                applicablediffer = diffs.size() > 0;
            }
            Label codeTitle = (Label) this.getControl("labelaprule");
            // The two flags select one of three texts; when both are false the label is cleared.
            if (isapplicableplus && applicablediffer) {
                codeTitle.setText(ResManager.loadKDString("适用：加计抵减进项税，差额扣除。", "HistoryPolicyPlugin_10", "taxc-tcvat"));
            } else if (isapplicableplus && !applicablediffer) {
                codeTitle.setText(ResManager.loadKDString("适用：加计抵减进项税。", "HistoryPolicyPlugin_11", "taxc-tcvat"));
            } else if (!isapplicableplus && applicablediffer) {
                codeTitle.setText(ResManager.loadKDString("适用：差额扣除。", "HistoryPolicyPlugin_12", "taxc-tcvat"));
            } else {
                codeTitle.setText("");
            }
            // Refreshes the view so the label and the values set in the model are shown.
            this.getView().updateView();
        }
    }
}
