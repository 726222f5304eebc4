/*
 * Bill plugin for the VAT policy-confirm form. A new bill (afterCreateNewData) and a loaded bill
 * (afterLoadData) both run initDatas. It fills org, period and taxpayer details and a serialized
 * rules snapshot from the custom params, then opens the rules subform in flexpanelap.
 * setSelectValue fills the deduction-rate combo from the preceding tax period and sets a default
 * on unsaved bills. A loaded bill also gets edit control and copies its deduction rate into the
 * parent page cache. A change to any property resets the draft data and the parent's declare
 * steps. Draft purpose defaults to nssb and taxpayer type to zzsybnsr.
 */
package kd.taxc.tcvat.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.PolicyConfirmService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;

public class PolicyConfirmation extends AbstractBillPlugIn {

    private static final String ORGID_KEY = "orgid";
    private static final String RULE_CONFIG ="tcvat_rule_configs";

    private static final String STATUS_KEY = "status";

    /**
     * Fetched lazily by getParentPageCache and then kept for the rest of the plugin's life.
     */
    private IPageCache parentPageCache;
    private static final String DEDUCTION_RATE = "deductionrate";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick handles the toolbar's fastsetting item, even though the toolbar is hidden
        // after create and after load.
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        initDatas(customParams);

        this.getView().setVisible(Boolean.FALSE,
                new String[]{"advcontoolbarap"});
    }

    @Override
    public void afterLoadData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // setSelectValue runs here and runs again inside initDatas, so on load the combo is filled
        // twice.
        setSelectValue(customParams);
        PolicyConfirmService.controlEdit(customParams,this.getView());
        // Runs before initDatas, so the parent cache gets the deduction rate stored on the loaded
        // bill.
        writeToParentCache();
        initDatas(customParams);

        this.getView().setVisible(Boolean.FALSE,
                new String[]{"advcontoolbarap"});
    }

    private void openRulesPage(String ruledata) {
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("ruledata",ruledata);
        // The rules subform opens inside the flexpanelap panel and receives the rules JSON as its
        // ruledata param.
        PageShowCommon.showForm("flexpanelap", "tcvat_policy_rules",getView(), customParams);
    }

    public void setSelectValue(Map<String, Object> customParams) {
        ComboEdit deductionRateComboEdit = (ComboEdit) this.getControl(DEDUCTION_RATE);
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        String draftpurpose = (String)customParams.getOrDefault("draftpurpose","nssb");
        // The preceding tax period comes from skssqq and the draft purpose; the map carries
        // startDate and endDate keys.
        Map<String, Date> map = PeriodService.getPreTaxPeriod(draftpurpose,(String) customParams.get("orgid"), skssqq);
        Date preStart = map.get("startDate");
        Date preEnd = map.get("endDate");
        // Without a preceding period, the combo items and the default value are both left
        // untouched.
        if(preStart == null || preEnd == null){
            return;
        }
        // The reportperiod range is widened to run from the first day of preStart to the last day
        // of preEnd.
        QFilter preDateFilter = new QFilter("reportperiod",">=", DateUtils.getDayFirst(preStart))
                .and(new QFilter("reportperiod","<=",DateUtils.getDayLast(preEnd)));

        ArrayList<ComboItem> items = PolicyConfirmService.setDeductionRateSelectValue(draftpurpose,customParams,this.getView(),
                this.getModel(), this.getPageCache(),preDateFilter);
        deductionRateComboEdit.setComboItems(items);


        // only a new, unsaved bill gets the default value
        Long id = (Long) this.getModel().getValue("id");
        if (id == null || id == 0) {
            // The default is computed from the form id, org, period strings and preceding-period
            // filter. It is also put in the page cache under the same key.
            String bqsfsyjzzc = PolicyConfirmService.queryBqsfsyjzzcDefaultValue(draftpurpose,
                    this.getView().getFormShowParameter().getFormId(),
                    Long.parseLong((String) customParams.get("orgid")),
                    (String) customParams.get("skssqq"),
                    (String) customParams.get("skssqz"),preDateFilter);
            this.getModel().setValue("bqsfsyjzzc",bqsfsyjzzc);
            this.getPageCache().put("bqsfsyjzzc",bqsfsyjzzc);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any property change, whichever field, clears the draft data and resets the parent steps,
        // sized by the general-taxpayer VAT step list.
        PolicyConfirmService.resetDraftData(this.getView().getFormShowParameter().getCustomParams());
        DeclareStepsUtils.resetParentSteps(TaxStepsConstant.getTcvatYbnsr().size(),"1","1",this.getView());
    }

    public void itemClick(ItemClickEvent evt) {
        // fastsetting is the only toolbar item handled.
        if (evt.getItemKey().equals("fastsetting")) {
            Map<String, Object> customParams = new HashMap<>();
            Object org = this.getModel().getValue("orgid");
            if(org != null) {
                // orgid is a reference field; its id goes out as a string, and an empty field
                // opens the config form with no org param.
                customParams.put("orgid", ((DynamicObject) org).getString("id"));
            }
            PageShowCommon.showForm(ShowType.MainNewTabPage, RULE_CONFIG, this.getView(),customParams, this);
        }
    }

    public void initDatas(Map<String, Object> customParams) {
        // Draft metadata is chosen from the draft purpose and taxpayer type, with defaults nssb
        // and zzsybnsr.
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaData((String)customParams.getOrDefault("draftpurpose","nssb"),
                (String)customParams.getOrDefault("taxpayertype","zzsybnsr"));
        IDataModel dataModel = this.getModel();
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        // A missing orgid becomes "0", which is also what the rules query below parses as a long.
        String orgid = customParams.get(ORGID_KEY) != null ? (String) customParams.get(ORGID_KEY) : "0";
        dataModel.setValue(ORGID_KEY, orgid);
        Object status = customParams.get(STATUS_KEY);

        // reportperiod gets skssqq parsed with the yyyy-MM pattern.
        this.getModel().setValue("reportperiod", DateUtils.stringToDate(skssqq, "yyyy-MM"));

        // This writes "page" into the form's own custom param map, which setSelectValue then hands
        // on to PolicyConfirmService.
        customParams.put("page", metaData.getPolicyConfirm().getAccountMetaDataName());
        setSelectValue(customParams);

        // Org and taxpayer details are filled only when the params carry status "1"; the model's
        // status is set to "1" below on every run.
        if ("1".equals(status)) {
            DynamicObject changetRecordObject = OrgChangeRecordUtil.loadChangeRecord(orgid, DateUtils.stringToDate(skssqq, "yyyy-MM-dd"), DateUtils.stringToDate(skssqz, "yyyy-MM-dd"));

            DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(orgid), "zzs");
            // Without a zzs category, the registration and taxpayer fields stay unset, but
            // draftpurpose is still written.
            if (category != null) {
                DynamicObject taxMain = (DynamicObject) category.getParent();

                this.getModel().setValue("registertype", taxMain.get("registertype"));
                this.getModel().setValue("codeandname", taxMain.get("codeandname"));
                // The qualification is "zzs" plus the change record's taxpayer type; for example,
                // "ybnsr" becomes "zzsybnsr".
                this.getModel().setValue("taxplayeraptitude","zzs"+changetRecordObject.getString("taxpayertype"));
                this.getModel().setValue("levytype", changetRecordObject.getString("levytype"));
                this.getModel().setValue("deadline", TaxDeclareHelper.getDeadLine(metaData.getDraftPurpose(), orgid, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz)));
            }

            this.getModel().setValue("draftpurpose", metaData.getDraftPurpose());
        }

        // Shared and org rules of all types are fetched with the taxpayer code ybnsr and stored as
        // JSON in ruledata_tag. HistoryPolicyPlugin reads this JSON back by rule type name.
        Map<RuleTypeEnum, List<DynamicObject>> rules = RuleUtils.getSharingAndOrgRules(Long.valueOf(Long.parseLong(orgid)), RuleTypeEnum.ALL, "ybnsr",metaData.getDraftPurpose());
        String ruledata = SerializationUtils.toJsonString(rules);
        this.getModel().setValue("ruledata_tag", ruledata);
        this.getModel().setValue(STATUS_KEY, "1");

        openRulesPage(ruledata);
    }

    private void writeToParentCache() {
        IPageCache parentPageCache = this.getParentPageCache();
        if (null != parentPageCache) {
            parentPageCache.put(DEDUCTION_RATE, String.valueOf(this.getModel().getValue(DEDUCTION_RATE)));
        }
    }

    private IPageCache getParentPageCache() {
        // The cache is looked up only when a parent view exists; otherwise the field stays null,
        // writeToParentCache does nothing, and the lookup is tried again on the next call.
        if (parentPageCache == null && null != this.getView().getParentView()) {
            this.parentPageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        }
        return parentPageCache;

    }

}
