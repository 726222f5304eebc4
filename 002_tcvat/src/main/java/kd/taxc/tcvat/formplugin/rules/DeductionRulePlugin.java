/*
 * Drives the VAT reduction rule bill form. On creation it defaults the rule type to private when
 * none is passed, takes the organisation from the custom parameters, looks up its taxpayer type,
 * and locks the reduction type field. The deduction-type lookup is limited to tax category 1. Both
 * an F7 pick and a value change copy the chosen policy's deductiontype into reductiontype. Saving
 * is cancelled for an empty entry and for "bhsjhsse" rows with a zero rate. The "entryentity"
 * Donothing operation opens the advanced configuration dialog, and closedCallBack writes its rate
 * to the current row.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;
import kd.taxc.tcvat.business.service.rule.RuleService;

/**
 * 增值税减免取数规则
 */
public class DeductionRulePlugin extends AbstractBillPlugIn implements AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Used only by setTaxPayerType to resolve the organisation's taxpayer type.
     */
    private RuleService ruleService = new RuleService();

    /**
     * The rule type is set to private only when the opener passed no ruletype parameter.
     */
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        final Object ruletype = customParams.get("ruletype");
        if (null == ruletype) {
            this.getModel().setValue("ruletype", "private");
        }
        final Object createorg = customParams.get("createorg");
        if (null != createorg) {
            this.getModel().setValue("org", createorg);
            customParams.remove("createorg");
            customParams.remove("orgid");
        }
        // Runs after the organisation is copied in, so the taxpayer type is looked up for the
        // organisation that was passed in.
        this.setTaxPayerType();
        this.getView().setEnable(false, "reductiontype");
    }

    /**
     * 新建加载数据得时候查出当前组织的纳税人类型
     */
    public void setTaxPayerType() {

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (null == org) {
            return;
        }
        // The looked-up type is stored in taxPayerType. The value "xgmnsr" also hides jzjt, and
        // any other value, including null, leaves jzjt as it is.
        String taxpayertype = ruleService.getTaxPayerTypeBYOrgId(org.getLong("id"));

        this.getModel().setValue("taxPayerType", taxpayertype);
        if(Objects.nonNull(taxpayertype)&&"xgmnsr".equals(taxpayertype)){
            this.getView().setVisible(false,"jzjt");
        }
    }


    @Override
    public void registerListener(EventObject e) {

        // Shows number and name in the field and registers both listeners, so the lookup is
        // filtered before it opens and reductiontype is filled after a pick.
        BasedataEdit deductiontype = (BasedataEdit) this.getControl("deductiontype");
        deductiontype.setDisplayProp("number|name");
        deductiontype.addAfterF7SelectListener(this);
        deductiontype.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("deductiontype".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Only policies with taxcategory equal to 1 are listed.
            formShowParameter.getListFilterParameter().setFilter(new QFilter("taxcategory", "=", new BigDecimal(1)));
        }
    }


    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // Only the first selected row's primary key is used. Its tpo_taxdeduction record supplies
        // reductiontype, and the field is locked again.
        ListSelectedRowCollection listSelectedRows = evt.getListSelectedRowCollection();
        if (!CollectionUtils.isEmpty(listSelectedRows)) {
            setDeductionType(listSelectedRows.get(0).getPrimaryKeyValue());
            this.getView().setEnable(false, "reductiontype");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Save) {
            // An empty entry shows an error and cancels, but the row checks and VatRateSetHandler
            // still run.
            if (this.getModel().getEntryRowCount("entryentity") == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请至少配置一条规则。","DeductionRulePlugin_0", "taxc-tcvat"));
                args.setCancel(true);
            }
            final DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
            if(dynamicObjectCollection.size()>0){
                int i = 1;
                for (DynamicObject object : dynamicObjectCollection) {
                    // Each "bhsjhsse" row whose vatrate equals zero gets its own error with a
                    // 1-based row number and cancels the save; for example, the third row reports
                    // 3. A negative rate passes this check.
                    if(object.getString("datatype").equals("bhsjhsse") && object.getBigDecimal("vatrate").compareTo(BigDecimal.ZERO) == 0){
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("规则的第%s行的“取数方式”等于含税价换算税额，高级配置中的“增值税税率/征收率”必须大于0","DeductionRulePlugin_4", "taxc-tcvat"),i));
                        args.setCancel(true);
                    }
                    i++;
                }
            }
            VatRateSetHandler.doSetVatRateWhileZJQS(this.getModel(),TcvatRuleEntryEntityEnum.TCVAT_RULE_DEDUCTION);
        }else if(args.getSource() instanceof Donothing && "entryentity".equals(((Donothing) args.getSource()).getOperateKey())){
            String operateKey = ((Donothing) args.getSource()).getOperateKey();
            EntryGrid entryentity = this.getControl(operateKey);
            if (null == entryentity) {
                return;
            }
            int focusRow = entryentity.getEntryState().getFocusRow();
            String entitySuffix = operateKey.replace("entryentity", "");
            String datatype = (String) this.getModel().getValue("datatype" + entitySuffix, focusRow);
            if (datatype.equals(DataType.ZJQS.getCode()) && "tcvat_rule_deduction".equals(this.getView().getEntityId())) {
                this.getView().showTipNotification(ResManager.loadKDString("当前规则行的取数方式等于”直接取数“，无需配置”高级配置“。","DeductionRulePlugin_3", "taxc-tcvat"));
                return;
            }
            Object vatrate = this.getModel().getValue("vatrate", focusRow);
            this.openAdvancedConfPage(vatrate, operateKey);
        }
    }

    /**
     * Queries tpo_taxdeduction by id. If no record matches, reductiontype keeps its current value.
     */
    private void setDeductionType(Object id) {

        String fields = "deductiontype";
        QFilter idFilter = new QFilter("id", "=", id);
        DynamicObjectCollection deductionPolicy = QueryServiceHelper.query("tpo_taxdeduction", fields, new QFilter[]{idFilter});
        if (deductionPolicy.size() > 0) {
            DynamicObject object = deductionPolicy.get(0);
            this.getModel().setValue("reductiontype", object.get("deductiontype"));
        }
    }

    /**
     * The row's vatrate is passed unchanged as the "vatrate" parameter. The grid key becomes the
     * callback id checked in closedCallBack.
     */
    private void openAdvancedConfPage(Object vatrate, String actionId) {
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tcvat_advance_config");
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formshowParameter.getCustomParams().put("vatrate", vatrate);
        this.getView().showForm(formshowParameter);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();

        // A taxpayer type change stores the new type in the page cache under "taxpayertype" and
        // clears deductiontype, so a policy chosen for the old type is not kept.
        if (""!=(e.getChangeSet()[0].getOldValue())&&"taxpayertype".equals(eventName)) {
            this.getPageCache().put("taxpayertype", (String) e.getChangeSet()[0].getNewValue());
            this.getModel().setValue("deductiontype", null);
        }

        if ("deductiontype".equals(eventName)) {
            //小规模纳税人选择减免政策代码01011608时，提示已预置并清空选择
            if ("xgmnsr".equals(this.getModel().getValue("taxpayertype"))) {

                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (newValue != null) {
                    // When the taxpayer type is small-scale and this preset policy id is chosen,
                    // the user gets a tip and deductiontype is reset to null.
                    if (newValue.getLong("id") == 790468283538082818L) {
                        this.getView().showTipNotification(ResManager.loadKDString("减免政策代码“01011608”的申报逻辑已预置在申报表中，无需为该代码配置取数规则。","DeductionRulePlugin_1", "taxc-tcvat"));
                        this.getModel().setValue(eventName, null);
                    }

                }

            }


            // reductiontype follows the change: a cleared policy empties it, and a chosen policy
            // supplies its "deductiontype".
            if (null == e.getChangeSet()[0].getNewValue()) {
                this.getModel().setValue("reductiontype", null);

            } else {
                this.getModel().setValue("reductiontype", ((DynamicObject) e.getChangeSet()[0].getNewValue()).get("deductiontype"));
            }
        }
    }

    /**
     * 高级配置页面关闭后，回写当前分录行的税率
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Only grid-key callbacks are handled. When the dialog returns data, its vatrate goes into
        // the vatrate column of the grid's current row; when it returns nothing, the row is
        // unchanged.
        if (actionId.startsWith("entryentity")) {
            Map<String, Object> filterData = (Map) evt.getReturnData();
            if (filterData != null) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(evt.getActionId());
                this.getModel().setValue("vatrate", filterData.get("vatrate"), currentRowIndex);
            }
        }
    }
}
