/*
 * Drives the input-tax deduction rule bill form. On creation it fills the organisation from the
 * opening parameters and rejects a private rule whose organisation is not a general taxpayer. It
 * also locks or unlocks entry-row fields as the data type and data item change, and narrows the
 * lookups for the table fields and the deduction type. The rule purpose and the deduction type are
 * kept consistent through DeductRuleService, both when the purpose changes and when the
 * deduction-type list opens. A Donothing operation whose key names an entry grid opens the
 * advanced configuration dialog. The grid key is the callback id, so closedCallBack can write the
 * result back to that grid.
 */
package kd.taxc.tcvat.formplugin.rules;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxcmain.TaxcMainBusiness;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.enums.RuleCodeEnum;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;
import kd.taxc.tcvat.business.service.rule.DeductRuleService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 进项取数规则:进项抵扣
 */
public class DeductRulePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Shared by propertyChanged and beforeF7Select, so the purpose check and the deduction-type
     * list filter come from the same service.
     */
    private DeductRuleService deductRuleService = new DeductRuleService();

    /**
     * Keys of the basedata fields that get this plugin as their before-F7 listener. Each must be a
     * BasedataEdit control on the form, or the cast in registerListener fails. The list is static,
     * so all plugin instances share it.
     */
    private static final List<String> pops = Lists.newArrayList("table", "table1", "table11", "amountfield11","deducttype");

    @Override
    public void registerListener(EventObject event) {
        // "table", "table1" and "table11" fall into the prefix branch of beforeF7Select and
        // "deducttype" into its own branch. "amountfield11" matches neither branch, so this plugin
        // adds no filter to its list.
        pops.forEach(e -> {
            BasedataEdit object = (BasedataEdit) getControl(e);
            object.addBeforeF7SelectListener(this);
        });
    }

    /**
     * 新建规则：带入传入的组织；私有规则的组织不是一般纳税人时给出提示并清空组织
     *
     * @param e
     */
    public void afterCreateNewData(EventObject e) {
        // createorg and orgid are removed once the organisation is set, so the parameter map no
        // longer carries them after this first use.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        final Object createorg = customParams.get("createorg");
        if (null != createorg) {
            this.getModel().setValue("org", createorg);
            customParams.remove("createorg");
            customParams.remove("orgid");
        }
        String ruletype = (String) this.getModel().getValue("ruletype");
        // Only private rules with an organisation are checked. The service is asked for the tax
        // main records of that single org id under the CHN taxation system. The org is kept only
        // if the call succeeds, returns data, and queryTaxcMainByIsYbnsr yields at least one id. A
        // failed call or an empty result falls through to the error.
        if ("private".equals(ruletype)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (null != org) {
                TaxResult<List<DynamicObject>> listTaxResult = ServiceInvokeUtils.invokeTaxcTctbServiceWithObj(
                        TaxcMainConstant.ENTITYNAME, TaxcMainConstant.TAXC_MAIN_CARD_FILED, "TaxcMainMService", "queryTaxcMainZzsByOrgId",
                        new Object[]{Collections.singletonList(org.getLong("id")), TaxationsysMappingEnum.CHN.getId()});
                if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
                    List<Long> ybnsrIdList = TaxcMainBusiness.queryTaxcMainByIsYbnsr(listTaxResult.getData());
                    if (ybnsrIdList != null && !ybnsrIdList.isEmpty()) {
                        return;
                    }
                }
                // 纳税人类型为非一般纳税人，给出提示，不允许新增数据
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用进项抵扣规则，无法执行当前操作。", "DeductRulePlugin_0", "taxc-tcvat", new Object[0])));
                // Resetting org to 0 leaves the new rule without an organisation, so it cannot be
                // filled for a non-general taxpayer.
                this.getModel().setValue("org", 0L);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Applies on load the same per-row lock that the datatype11 branch of propertyChanged
        // applies on edit. absolute11 and datadirection11 are editable only on rows whose
        // datatype11 is "zjqs".
        DynamicObjectCollection entryentity11 = this.getModel().getEntryEntity("entryentity11");
        for (int i = 0; i < entryentity11.size(); i++) {
            getView().setEnable(Boolean.valueOf("zjqs".equals(((DynamicObject) entryentity11.get(i)).getString("datatype11"))), i, "absolute11", "datadirection11");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();

        /**
         * 抵扣类型选择VAT_JXDK_BQDK_9时，清空分录
         */
        if ("deducttype".equals(eventName)) {
            // Only the first change-set entry is read. A deduction type cleared to null passes the
            // null check and leaves the entries alone.
            DynamicObject deductType = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // For example, picking the type numbered "VAT_JXDK_BQDK_9" deletes every row of
            // entryentity, while any other number keeps them.
            if (null != deductType && deductType.getString("number").equals("VAT_JXDK_BQDK_9")) {
                getModel().deleteEntryData("entryentity");
            }
        }

        /**
         * 数据类型为直接取数时，才允许修改绝对值处理和数据方向
         */
        if ("datatype11".equals(eventName)) {
            Object type = e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            getView().setEnable(Boolean.valueOf("zjqs".equals(type)), rowIndex, "absolute11", "datadirection11");
        }

        if ("rulepurpose".equals(eventName)) {
            // Whenever the purpose changes, the current deduction type is checked against it
            // through the service result. If the check fails, deducttype is cleared so that no
            // mismatched pair is left on the form.
            if(!deductRuleService.validDeductTypeByRulePurpose((String)this.getModel().getValue("rulepurpose"),(DynamicObject) this.getModel().getValue("deducttype")).get()){
                this.getModel().setValue("deducttype",null);
            }
        }

        /**
         * 如果选中的数据项为非数值行，则不允许修改“数据类型”、“绝对值处理”、数据录入/填充方向
         */
        if (Objects.equals("amountfield11", eventName)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject amount = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if(null == amount ){
                return;
            }
            // The field type is resolved from the entity named by table11's "entityname" and the
            // chosen item's "fieldname". A null item or an empty table11 ends the handler and
            // leaves the row's locks as they were.
            DynamicObject table11 = (DynamicObject) this.getModel().getValue("table11");
            if(table11 == null){
                return;
            }
            String fieldType = EntityMetadataCache
                    .getDataEntityType(table11.getString("entityname"))
                    .findProperty(amount.getString("fieldname")).getPropertyType().getSimpleName();
            boolean bigDecimalType = fieldType.equals("BigDecimal");
            // A non-BigDecimal field, such as a text column, forces datatype11 to "zjjs",
            // absolute11 to "0" and datadirection11 to "positive", then locks all three. A
            // BigDecimal field unlocks the same three fields on that row.
            if(!bigDecimalType){
                this.getModel().setValue("datatype11","zjjs");
                this.getModel().setValue("absolute11","0");
                this.getModel().setValue("datadirection11","positive");
            }
            this.getView().setEnable(bigDecimalType,rowIndex,"datatype11");
            this.getView().setEnable(bigDecimalType,rowIndex,"absolute11");
            this.getView().setEnable(bigDecimalType,rowIndex,"datadirection11");
        }

    }

    /**
     * table开头的字段按组织和规则类型过滤数据源；抵扣类型按规则用途过滤
     *
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        String name = evt.getProperty().getName();
        // The organisation becomes the list's use-org. Rows are then limited to the
        // tctb_datasource_pkrules ids whose basedataid.billno equals the rule type mapped from
        // this form's id. If no rows match, the filter is "id in" an empty list.
        if (name.startsWith("table")) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                formShowParameter.setUseOrgId(org.getLong("id"));
            }
            String formId = this.getView().getFormShowParameter().getFormId();
            String ruleType = RuleCodeEnum.getRuleType(formId);
            QFilter filter = new QFilter("basedataid.billno", "=", ruleType);
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[]{filter});
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
        }
        if(evt.getProperty().getName().equals("deducttype")){
            String rulepurpose = (String) this.getModel().getValue("rulepurpose");
            // The tree shows only the two parent numbers, the list filter comes from the rule
            // purpose via the service, and rows are ordered by id.
            formShowParameter.getTreeFilterParameter().setQFilters(Collections.singletonList(new QFilter("number", "in", Arrays.asList("VAT_JXDK_BQDK", "VAT_JXDK_DDK"))));
            formShowParameter.getListFilterParameter().setQFilters(deductRuleService.getListFilterParameterByRulePurpose(rulepurpose));
            formShowParameter.getListFilterParameter().setOrderBy("id");
            formShowParameter.setCaption(ResManager.loadKDString("抵扣类型","DeductRulePlugin_4","taxc-tcvat"));
        }

    }

    /**
     * 新增分录时，自动带出当前业务名称与规则名称保持一致
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // The operation key suffix links grid and field. For example, "newentry11" writes the
        // header name into bizname11 on the selected rows of entryentity11, and plain "newentry"
        // targets entryentity and bizname.
        if (operateKey.startsWith("newentry")) {
            String suffix = operateKey.replace("newentry", "");
            EntryGrid entryGrid = this.getControl("entryentity" + suffix);
            int[] selectRows = entryGrid.getSelectRows();
            for (int selectRow : selectRows) {
                this.getModel().setValue("bizname" + suffix, this.getModel().getValue("name"), selectRow);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // A key that is not a grid control returns early. Otherwise the focused row's
        // "<key>confjson" and "datatype<suffix>" are read; for example, "entryentity11" reads
        // entryentity11confjson and datatype11. Direct-fetch rows on tcvat_rule_deduct only get a
        // tip and no dialog.
        if (args.getSource() instanceof Donothing) {
            String operateKey = ((Donothing) args.getSource()).getOperateKey();
            EntryGrid entryentity = this.getControl(operateKey);
            if (null == entryentity) {
                return;
            }
            int focusRow = entryentity.getEntryState().getFocusRow();
            String vatrate = (String) this.getModel().getValue(operateKey + "confjson", focusRow);
            String entitySuffix = operateKey.replace("entryentity", "");
            String datatype = (String) this.getModel().getValue("datatype" + entitySuffix, focusRow);
            if (datatype.equals(DataType.ZJQS.getCode()) && "tcvat_rule_deduct".equals(this.getView().getEntityId())) {
                this.getView().showTipNotification(ResManager.loadKDString("当前规则行的取数方式等于”直接取数“，无需配置”高级配置“。","DeductRulePlugin_5","taxc-tcvat"));
                return;
            }
            this.openAdvancedConfPage(vatrate, operateKey);
        }
        // On save the rows are handed to VatRateSetHandler with the deduct entry enum.
        if(args.getSource() instanceof Save){
            VatRateSetHandler.doSetVatRateWhileZJQS(this.getModel(), TcvatRuleEntryEntityEnum.TCVAT_RULE_DEDUCT);
        }
    }

    /**
     * The grid key is used as the callback action id, so closedCallBack knows which grid to write
     * to. The row's config JSON is passed as the "vatrate" custom parameter.
     */
    private void openAdvancedConfPage(String vatrate, String actionId) {
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tcvat_advance_config");
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formshowParameter.getCustomParams().put("vatrate", vatrate);
        this.getView().showForm(formshowParameter);
    }


    /**
     * 高级配置页面关闭后，回写当前分录行的税率配置
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // When the dialog returns no data the row is left as it was. Otherwise "rate" goes into
        // "<grid>conf" and the returned vatrate into "<grid>confjson" on that grid's current row.
        if (evt.getActionId().startsWith("entryentity")) {
            Map<String, Object> filterData = (Map) evt.getReturnData();
            if (filterData != null) {
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex(evt.getActionId());
                this.getModel().setValue(actionId + "conf", "rate", currentRowIndex);
                this.getModel().setValue(actionId + "confjson", filterData.get("vatrate"), currentRowIndex);
            }
        }
    }
}
