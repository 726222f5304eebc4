/*
 * Prepares the small-scale taxpayer policy confirmation form and embeds the policy rules page in
 * it. After new or loaded data, initDatas reads org, period, status, draft purpose and rule
 * purpose from the show parameters and fills the header fields. It then loads the shared and org
 * rules, stores them as JSON in ruledata_tag and opens tcvat_policy_rules in flexpanelap with that
 * JSON. After loading, edit control is applied before initDatas runs. The toolbar holding the
 * fastsetting item, which opens the rule configuration in a new tab, is hidden after each
 * initialization.
 */
package kd.taxc.tcvat.formplugin.smallscaletaxpayer;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.PolicyConfirmService;

public class SmallScalePolicyConfirmation extends AbstractBillPlugIn {

    private static final String ORGID_KEY = "orgid";
    private static final String RULE_CONFIG = "tcvat_rule_configs";
    private static final String STATUS_KEY = "status";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this item-click listener, itemClick would not run for the toolbar buttons.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        initDatas(customParams);
        this.getView().setVisible(Boolean.FALSE, new String[]{"advcontoolbarap"});
    }

    @Override
    public void afterLoadData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 控制页面编辑状态
        PolicyConfirmService.controlEdit(customParams, this.getView());
        initDatas(customParams);
        this.getView().setVisible(Boolean.FALSE, new String[]{"advcontoolbarap"});
    }

    // 打开规则页面
    private void openRulesPage(String ruledata) {
        // The child rules page gets the serialized rules together with taxpayer type xgmnsr, so it
        // works from the same data stored in ruledata_tag.
        Map<String,Object> customParams = new HashMap<>();
        customParams.put("ruledata", ruledata);
        customParams.put("taxpayertype","xgmnsr");
        PageShowCommon.showForm("flexpanelap", "tcvat_policy_rules",this.getView(), customParams);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (evt.getItemKey().equals("fastsetting")) {
            // 跳转税种规则
            Map<String, Object> customParams = new HashMap<>();
            Object org = this.getModel().getValue(ORGID_KEY);
            // The org id is passed as a string, and only when an org is set; otherwise the rule
            // configuration page opens without an org.
            if (org != null) {
                customParams.put(ORGID_KEY, ((DynamicObject) org).getString("id"));
            }

            PageShowCommon.showForm(ShowType.MainNewTabPage, RULE_CONFIG, this.getView(), customParams, this);
        }
    }

    public void initDatas(Map<String, Object> customParams) {
        IDataModel dataModel = this.getModel();
        String skssqq = (String)customParams.get("skssqq");
        String skssqz = (String)customParams.get("skssqz");
        // A missing orgid becomes "0", which is then parsed to 0L for the category and rule
        // queries.
        String orgid = customParams.get(ORGID_KEY) != null ? (String)customParams.get(ORGID_KEY) : "0";
        dataModel.setValue(ORGID_KEY, orgid);
        Object status = customParams.get(STATUS_KEY);
        // 所属期间
        this.getModel().setValue("reportperiod", DateUtils.stringToDate(skssqq,"yyyy-MM"));
        // Writes into the shared show-parameter map, not a copy, so the page key stays on the
        // form's parameters.
        customParams.put("page","tcvat_xgm_policy_confirm");

        // The org-record-based fields (register type, taxpayer aptitude, levy type, deadline) are
        // filled only when status is "1".
        if ("1".equals(status)) {

            // 查询变更记录
            DynamicObject changetRecordObject = OrgChangeRecordUtil.loadChangeRecord(orgid,
                    DateUtils.stringToDate(skssqq,"yyyy-MM-dd"), DateUtils.stringToDate(skssqz,"yyyy-MM-dd"));

            // 注册类型编码，名称
            DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(orgid),"zzs");
            if(category != null){
                // The category's parent is the tax-main record that holds the register type and
                // code-and-name values.
                DynamicObject taxMain = (DynamicObject) category.getParent();
                this.getModel().setValue("registertype", taxMain.get("registertype"));
                this.getModel().setValue("codeandname", taxMain.get("codeandname"));
            }
            // 纳税人资质
            dataModel.setValue("taxplayeraptitude", "zzs"+changetRecordObject.getString("taxpayertype"));
            // 征收类型
            dataModel.setValue("levytype", changetRecordObject.getString("levytype"));
            // 申报截止日期
            String deadLine = TaxDeclareHelper.getDeadLine((String)customParams.get("draftpurpose"), orgid, DateUtils.stringToDate(skssqq),DateUtils.stringToDate(skssqz));
            dataModel.setValue("deadline", deadLine);
        }
        // 草稿用途
        dataModel.setValue("draftpurpose", customParams.get("draftpurpose"));

        // 查询规则数据
        String  rulePurpose = (String)customParams.get("rulePurpose");
        // Returns the rules grouped by rule type for small-scale taxpayers and the given rule
        // purpose; the whole map is serialized below.
        Map<RuleTypeEnum, List<DynamicObject>> rules = RuleUtils.getSharingAndOrgRules(Long.valueOf(Long.parseLong(orgid)), RuleTypeEnum.ALL, "xgmnsr",rulePurpose);
        String ruledata = SerializationUtils.toJsonString(rules);
        dataModel.setValue("ruledata_tag", ruledata);
        // The status field is set to "1" after every initialization, whatever status the
        // parameters carried.
        dataModel.setValue("status", "1");
        // 打开规则页面
        openRulesPage(ruledata);

    }

}
