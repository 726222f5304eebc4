/*
 * Loads ledger detail rows for one tax-account serial number into the popup's "entryentity" grid,
 * then shows, hides or relabels columns according to which detail entity is passed as "entry" and,
 * for income entities, the fetch "type". It also overrides hooks of its base class. It adds rule
 * keys to the custom params before they are used, and after saving an income or immediate-refund
 * input-tax list draft it runs deduction and roll-out updates. When the "inputtax" field of an
 * immediate-refund summary draft is adjusted, it recalculates that draft's detail before the
 * generic field update, and it hands roll-out adjustment records to DeductionRolloutService.
 * Column visibility is set after the rows load, and a later setVisible call on a column overrides
 * an earlier one.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.account.AccountingDetailFormService;
import kd.taxc.tcvat.business.service.draft.DeductionRolloutService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.engine.impl.service.JzjtJxseEngineService;
import kd.taxc.tcvat.business.service.rule.RuleService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;

/**
 * 台账明细表
 */
public class AccountingDetailsFormPlugin extends AbstractEditPopFormPlugin {

    /**
     * The entity keys below are compared with the "entry" custom param to decide which columns the
     * grid shows.
     */
    private static final String DIFF_DETAIL_ENTITY = "tcvat_accdetail_diff";

    private static final String ROLLOUT_DETAIL_ENTITY = "tcvat_accdetail_rollout";

    private static final String INCOME_INVOICE_DETAIL_ENTITY = "tcvat_income_invoice";

    private static final String INCOME_DETAIL_ENTITY = "tcvat_accdetail_income";

    private static final String TAX_REDUCTION_DETAIL_ENTITY = "tcvat_taxreduce_detail";
    private static final String WAIT_DEDUCTION_DETAIL_ENTITY = "tcvat_wait_deduction_det";

    /**
     * The services are created once per plugin instance and reused by every hook.
     */
    private AccountingDetailFormService accountingDetailFormService = new AccountingDetailFormService();

    private RuleService ruleService = new RuleService();

    private DeductionRolloutService deductionRolloutService = new DeductionRolloutService();


    @Override
    public void queryRightList(Map<String, Object> customParams) {
        // Only the income-invoice entity takes its period from a "yyyy-MM" taxperiod string and
        // its amounts from invoiceamount instead of amount.
        boolean isIncomeZyfp = Objects.equals(INCOME_INVOICE_DETAIL_ENTITY, customParams.get("entry"));
        Object taxperiod = customParams.get("taxperiod");
        // The same filter object and default field list go to buildQueryParam, and the field list
        // it returns replaces the default one for the query.
        QFilter qFilter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
        Object type = customParams.get("type");
        String fieldName = String.valueOf(customParams.get("fieldName"));
        //计数个数字段不取值，取说明字段值,并且隐藏显示字段
        boolean countCell = "count".equals(fieldName);
        getView().setVisible(!countCell, "amountfield");
        getView().setVisible(countCell, "count");
        String selectFields = "skssqq,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,conditionjson";
        selectFields = accountingDetailFormService.buildQueryParam(customParams, qFilter, selectFields);
        IDataModel model = this.getModel();
        String entityName = (String) customParams.get("entry");
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{qFilter});
        // With no matching rows the grid is left as it is, but the visibility rules after the loop
        // still run.
        if (dynamicObjects.size() > 0) {
            // Rows are created in one batch of the result size, so rowIndex 0..n-1 follows the
            // query order; beginInit/endInit wrap the bulk setValue calls, and the grid is redrawn
            // once afterwards.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Without a taxperiod param each row gets its own period: the parsed taxperiod
                // string for income-invoice rows, skssqq otherwise. With the param, every row gets
                // that same parsed month.
                if (taxperiod == null) {
                    if (isIncomeZyfp) {
                        model.setValue("taxperiod", DateUtils.stringToDate(dynamicObject.getString("taxperiod"), "yyyy-MM"), rowIndex);
                    } else {
                        model.setValue("taxperiod", dynamicObject.get("skssqq"), rowIndex);
                    }
                } else {
                    model.setValue("taxperiod", DateUtils.stringToDate((String) customParams.get("taxperiod"), "yyyy-MM"), rowIndex);
                }
                model.setValue("table", dynamicObject.get("table"), rowIndex);
                model.setValue("amountfield", dynamicObject.get("amountfield"), rowIndex);
                model.setValue("count", dynamicObject.get("amountfield"), rowIndex);
                model.setValue("datatype", dynamicObject.get("datatype"), rowIndex);
                model.setValue("datadirection", dynamicObject.get("datadirection"), rowIndex);
                model.setValue("absolute", dynamicObject.get("absolute"), rowIndex);
                model.setValue("fetchamount", dynamicObject.get("fetchamount"), rowIndex);
                // currentamount, amount and invoiceamount all take one value: invoiceamount for
                // income-invoice rows, amount for every other entity.
                model.setValue("currentamount", isIncomeZyfp ? dynamicObject.get("invoiceamount") : dynamicObject.get("amount"), rowIndex);
                model.setValue("amount", isIncomeZyfp ? dynamicObject.get("invoiceamount") : dynamicObject.get("amount"), rowIndex);
                model.setValue("invoiceamount", isIncomeZyfp ? dynamicObject.get("invoiceamount") : dynamicObject.get("amount"), rowIndex);
                model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
                model.setValue("filtercondition_tag", dynamicObject.get("filtercondition"), rowIndex);
                model.setValue("conditionjson", dynamicObject.get("conditionjson"), rowIndex);
                // exrate and differenceinvoice are only present when the selected fields include
                // them, so containsProperty keeps the other entities from failing.
                if (dynamicObject.containsProperty("exrate")) {
                    model.setValue("exrate", dynamicObject.get("exrate"), rowIndex);
                }
                if (dynamicObject.containsProperty("differenceinvoice")) {
                    model.setValue("differenceinvoice", dynamicObject.get("differenceinvoice"), rowIndex);
                }
                //过滤条件 可作标签展示
                LargeTextEdit largeTextEdit = (LargeTextEdit) this.getView().getControl("filtercondition");
                // The filter text is also written to the control's tag field, with a localized
                // "filter condition is empty" message in place of empty text, so every row shows a
                // tag.
                String tagPropName = largeTextEdit.getTagFieldKey();
                String largeText = (String) dynamicObject.get("filtercondition");
                if (StringUtil.isEmpty(largeText)) {
                    largeText = ResManager.loadKDString("过滤条件为空。", "AccountingDetailsFormPlugin_1", "taxc-tcvat");
                }
                this.getModel().setValue(tagPropName, largeText, rowIndex);
                // Tax rate and tax amount are only filled for the two income entities; taxamount
                // and taxamount1 hold the same value, and the visibility rules below decide which
                // one appears.
                if (Objects.equals(INCOME_DETAIL_ENTITY, customParams.get("entry")) || Objects.equals(INCOME_INVOICE_DETAIL_ENTITY, customParams.get("entry"))) {
                    model.setValue("taxrate", dynamicObject.get("taxrate"), rowIndex);
                    model.setValue("taxamount", dynamicObject.get("taxamount"), rowIndex);
                    model.setValue("taxamount1", dynamicObject.get("taxamount"), rowIndex);
                }
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
        // All three tax columns start hidden; only the income branch can show them again.
        this.getView().setVisible(Boolean.FALSE, "taxrate", "taxamount", "taxamount1");
        if (Objects.equals(INCOME_DETAIL_ENTITY, customParams.get("entry")) || Objects.equals(INCOME_INVOICE_DETAIL_ENTITY, customParams.get("entry"))) {
            this.getView().setVisible(Boolean.TRUE, "exrate");
            //本期累计、截取列隐藏
            this.getView().setVisible(Boolean.FALSE, "amount");
            this.getView().setVisible(Boolean.FALSE, "currentamount");
            // showTaxrate is true only when the flag matching the type is the String "false". For
            // example, type WKPSE with wkpseqs "false" shows taxrate, invoiceamount and taxamount1
            // and hides taxamount. A mismatched flag or a null leaves taxamount shown.
            if (Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_QTSE)
                    || Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_WKPSE)
                    || Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_ZYSE)) {
                //对应流水参数为 "false" 时展示税率、开票金额列
                Object invoiceseqs = customParams.get("invoiceseqs");
                Object wkpseqs = customParams.get("wkpseqs");
                Object qtfpseqs = customParams.get("qtfpseqs");
                boolean wkpseqsFalse = Objects.equals(wkpseqs, "false") && Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_WKPSE);
                boolean qtfpseqsFalse = Objects.equals(qtfpseqs, "false") && Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_QTSE);
                boolean invoiceseqsFalse = Objects.equals(invoiceseqs, "false") && Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_ZYSE);
                boolean showTaxrate = wkpseqsFalse || qtfpseqsFalse || invoiceseqsFalse;
                this.getView().setVisible(showTaxrate, "taxrate");
                this.getView().setVisible(showTaxrate, "invoiceamount");
                this.getView().setVisible(!showTaxrate, "taxamount");
                this.getView().setVisible(showTaxrate, "taxamount1");
            } else if (Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_QTSR)
                    || Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_WKPSR)
                    || Objects.equals(type, RuleSettingConstant.GET_DATE_TYPE_ZYSR)) {
                // 展示“开票金额”
                this.getView().setVisible(Boolean.TRUE, "invoiceamount");
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "exrate");
        }
        // This runs after the income branch, so the income-invoice entity ends with exrate hidden
        // even though the branch above showed it.
        if (Objects.equals(INCOME_INVOICE_DETAIL_ENTITY, customParams.get("entry"))) {
            this.getView().setVisible(Boolean.FALSE, "exrate");
        }
        // The difference, tax-reduction and per-pre detail entities hide the amount and invoice
        // amount columns.
        if (Objects.equals(DIFF_DETAIL_ENTITY, customParams.get("entry")) || Objects.equals(TAX_REDUCTION_DETAIL_ENTITY, customParams.get("entry")) || Objects.equals(DraftConstant.YBNSR_PERPRE_DETAIL, customParams.get("entry"))) {
            //本期累计、截取列隐藏
            this.getView().setVisible(Boolean.FALSE, "amount");
            this.getView().setVisible(Boolean.FALSE, "invoiceamount");
        }
        // The roll-out detail and the immediate-refund input-tax detail hide the current-amount
        // and invoice-amount columns.
        if (Objects.equals(ROLLOUT_DETAIL_ENTITY, customParams.get("entry"))||Objects.equals(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL, customParams.get("entry"))) {

            //进项明细表的字段不想展示
            this.getView().setVisible(Boolean.FALSE, "currentamount");
            this.getView().setVisible(Boolean.FALSE, "invoiceamount");

        }
        // The waiting-deduction detail hides all three amount columns and relabels fetchamount
        // with a localized header.
        if (Objects.equals(WAIT_DEDUCTION_DETAIL_ENTITY, customParams.get("entry"))) {
            this.getView().setVisible(Boolean.FALSE, "amount");
            this.getView().setVisible(Boolean.FALSE, "currentamount");
            this.getView().setVisible(Boolean.FALSE, "invoiceamount");
            EntryGrid entry = (EntryGrid)getControl("entryentity");
            entry.setColumnProperty("fetchamount", "header", ResManager.loadKDString("取数数值", "AccountingDetailsFormPlugin_0", "taxc-tcvat"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The custom params are read again here; for the immediate-refund input-tax detail the
        // amount header is replaced with a localized immediate-refund input-tax label.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (Objects.equals(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL, customParams.get("entry"))) {
            // 更改字段显示名
            String value = ResManager.loadKDString("即征即退进项税额", "AccountingDetailsFormPlugin_2", "taxc-tcvat");
            changeFiledName("amount", value);
        }
    }

    /**
     * 改变显示的表头
     */
    public void changeFiledName(String field, String newName) {
        // The header is set on the "entryentity" grid column, with the text wrapped in a
        // LocaleString.
        EntryGrid entry = (EntryGrid) getControl("entryentity");
        entry.setColumnProperty(field, "header", new LocaleString(newName));
    }

    @Override
    protected void addCustomParams(Map<String, Object> customParams) {
        // The base params are added first. Income-rule summary entries then get a fixed ruleEntry,
        // and partial-prepay summary entries copy perpreprojectnumber from this view's own show
        // params.
        super.addCustomParams(customParams);
        Object draftEntry = customParams.get("draftEntry");
        if (ruleService.isIncomeRuleSumEntry((String) draftEntry)) {
            customParams.put("ruleEntry", "tcvat_rule_income");
        }
        if (ruleService.isPatialPerpayRuleSumEntry((String) draftEntry)) {
            Map<String, Object> customParam = getView().getFormShowParameter().getCustomParams();
            customParams.put("perpreprojectnumber", customParam.get("perpreprojectnumber"));
        }
    }

    @Override
    protected void afterSave(Map<String, Object> params) {
        // This runs only for the general-taxpayer ("zzsybnsr") income list draft. For each period
        // from getRealQuarter, the immediate-refund sales for that period feed both the deduction
        // update and the roll-out update. The two draft-level updates run once, after every period
        // is done.
        if ("tcvat_income_list".equals(params.get("drafttype")) && "zzsybnsr".equals(params.get("taxPayerType"))) {
            // Each of draftpurpose, orgid, skssqq and skssqz is converted with toString, so a
            // missing value throws a NullPointerException before any update runs.
            List<String> dateList = TaxDeclarationService.getRealQuarter(params.get("draftpurpose").toString(), params.get("orgid").toString(), params.get("skssqq").toString(), params.get("skssqz").toString());
            for (String datestr : dateList) {
                //即征即退进项明细对应的  即征即退销售额
                Map<String, BigDecimal> incomeJzjtAmount = deductionRolloutService.getIncomeJzjtAmount(params, datestr);
                deductionRolloutService.updateDeductionDate(params, incomeJzjtAmount, datestr);
                deductionRolloutService.updateRollOutDate(params, incomeJzjtAmount, datestr);
            }
            deductionRolloutService.updateJzjtJxseDraft(params);
            deductionRolloutService.updateAddDeductionDraft(params);
        }
        // Saving the immediate-refund input-tax list only refreshes the add-deduction draft.
        if ("tcvat_jzjt_jxse_list".equals(params.get("drafttype")) && "zzsybnsr".equals(params.get("taxPayerType"))) {
            deductionRolloutService.updateAddDeductionDraft(params);
        }
    }

    @Override
    protected void updateFiled(DynamicObject draftObj, String fieldName, Object adjustsumamount, String updateDraft) {
        // The detail is recalculated only when "inputtax" changes on either immediate-refund
        // summary draft, and it happens before the generic update; the amount is cast to
        // BigDecimal. Any other field or draft goes straight to the generic update.
        if ((DraftConstant.YBNSR_JZJT_JXSE_SUMMARY.equals(updateDraft) || DraftConstant.YBNSR_JZJT_JXSE_SUMMARY_SJJT.equals(updateDraft)) && "inputtax".equals(fieldName)) {
            JzjtJxseEngineService jxseEngineService = new JzjtJxseEngineService();
            //根据调整金额，重新计算明细数据
            jxseEngineService.calcJzjtjxTax(draftObj, (BigDecimal) adjustsumamount);
        }
        //更新草稿字段
        DeductionRolloutService.updateFiled(draftObj, fieldName, adjustsumamount, updateDraft);
    }

    /**
     * Forwards every argument unchanged, with the current data model added as the first one.
     */
    @Override
    protected void addRollOutRecord(String tzsm0, String tzsm1, Object oldRuleTzsm, Object oldManualTzsm, Map<String, Object> customParams, List<DynamicObject> saveList, BigDecimal oldRuleAdjustAmount, BigDecimal oldManualAdjustAmount, BigDecimal ruleAdjustAmount, BigDecimal manualAdjustAmount) {
        //记录转出调整信息
        DeductionRolloutService.addRollOutRecord(getModel(), tzsm0, tzsm1, oldRuleTzsm, oldManualTzsm, customParams, saveList, oldRuleAdjustAmount, oldManualAdjustAmount, ruleAdjustAmount, manualAdjustAmount);
    }
}
