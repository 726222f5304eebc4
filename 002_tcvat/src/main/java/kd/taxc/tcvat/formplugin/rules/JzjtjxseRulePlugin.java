/*
 * Drives a rule-editing form whose two picker fields, "table" and "table1", list only data-source
 * write-back rules that match this form's rule type, scoped to the chosen org. The "jzjtlx" value
 * decides which of two entry panels is shown, and the rows of the hidden panel are cleared.
 * Operation keys carry a suffix that picks the matching "entryentity" grid. The advanced-config
 * action opens a modal page with the focused row's VAT rate, and closedCallBack writes the
 * returned rate back into that grid. On save, the model is passed to VatRateSetHandler with the
 * TCVAT_RULE_JZJTSE entry set.
 */
package kd.taxc.tcvat.formplugin.rules;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.enums.RuleCodeEnum;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;

public class JzjtjxseRulePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * Keys of the two picker fields; registerListener attaches this plugin to each, so both
     * pickers are filtered in beforeF7Select.
     */
    private static final List<String> pops = Lists.newArrayList("table", "table1");

    private static final String ENTRYENTITY="entryentity";//录入

    private static final String TCVAT_ADVANCE_CONFIG="tcvat_advance_config";//高级配置界面

    private static final String TCTB_DATASOURCE_PKRULES="tctb_datasource_pkrules";//数据回写规则

    @Override
    public void registerListener(EventObject event) {
        pops.forEach(s -> {
            BasedataEdit object = this.getControl(s);
            object.addBeforeF7SelectListener(this);
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // When the form is opened with a "createorg" parameter, org is preset from it, and both
        // "createorg" and "orgid" are removed from the parameter map once applied.
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object createorg = customParams.get("createorg");
        if(null != createorg){
            getModel().setValue("org",createorg);
            customParams.remove("createorg");
            customParams.remove("orgid");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        controlEntryShow();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("jzjtlx".equals(name)) {
            controlEntryShow();
        }
    }

    /**
     * Called after binding and on every change of "jzjtlx". "jzjt" shows advconap and empties
     * entryentity1, and "wfhf" shows advconap1 and empties entryentity. Any other value, including
     * null, hides both panels and keeps both entries.
     */
    public void controlEntryShow() {
        String jzjtlx = (String) getModel().getValue("jzjtlx");
        if ("jzjt".equals(jzjtlx)) {
            getView().setVisible(Boolean.TRUE, "advconap");
            getView().setVisible(Boolean.FALSE, "advconap1");
            if(getModel().getEntryRowCount("entryentity1")>0){
                getModel().deleteEntryData("entryentity1");
            }
        } else if ("wfhf".equals(jzjtlx)) {
            getView().setVisible(Boolean.TRUE, "advconap1");
            getView().setVisible(Boolean.FALSE, "advconap");
            if(getModel().getEntryRowCount(ENTRYENTITY)>0){
                getModel().deleteEntryData(ENTRYENTITY);
            }
        } else {
            getView().setVisible(Boolean.FALSE, "advconap","advconap1");
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        String operateKey = args.getOperateKey();
        // The suffix is whatever remains after "newentry" is removed: "newentry1" gives "1", so
        // grid "entryentity1" and field "bizname1"; plain "newentry" gives "" and grid
        // "entryentity". Each selected row of that grid gets the form's "name".
        if(operateKey.startsWith("newentry")){
            String suffix = operateKey.replace("newentry", "");
            EntryGrid entryGrid = this.getControl("entryentity" + suffix);
            int[]  selectRows =  entryGrid.getSelectRows();
            for(int selectRow:selectRows){
                getModel().setValue("bizname" + suffix,getModel().getValue("name"),selectRow);
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Donothing) {
            String operateKey = ((Donothing) args.getSource()).getOperateKey();
            String entitySuffix = "";
            // Same suffix scheme as newentry. The rate and data type come from the grid's focused
            // row, and rows whose data type equals the ZJQS code get a tip instead of the config
            // page.
            if (operateKey.startsWith("setadvancedconf")) {//高级配置
                entitySuffix = operateKey.replace("setadvancedconf", "");
                EntryGrid entryentity = this.getControl("entryentity" + entitySuffix);
                int focusRow = entryentity.getEntryState().getFocusRow();
                BigDecimal vatrate = (BigDecimal) this.getModel().getValue("vatrate" + entitySuffix, focusRow);
                String datatype = (String) this.getModel().getValue("datatype" + entitySuffix, focusRow);
                if (datatype.equals(DataType.ZJQS.getCode())) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前规则行的取数方式等于”直接取数“，无需配置”高级配置“。", "JzjtjxseRulePlugin_0", "taxc-tcvat", new Object[0]));
                    return;
                }
                // The operation key doubles as the callback action id, so closedCallBack can
                // recover the suffix and target grid from it.
                openAdvancedConfPage(vatrate.toPlainString(), operateKey);
            }
        }
        // Checked separately from the Donothing branch, so it runs for every Save operation.
        if(args.getSource() instanceof Save){
            VatRateSetHandler.doSetVatRateWhileZJQS(getModel(),TcvatRuleEntryEntityEnum.TCVAT_RULE_JZJTSE);
        }

    }

    /**
     * The rate is sent as toPlainString text, so 0.13 stays "0.13" rather than scientific
     * notation.
     */
    private void openAdvancedConfPage(String vatrate,String actionId){
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tcvat_advance_config");//高级配置界面
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formshowParameter.getCustomParams().put("vatrate",vatrate);
        this.getView().showForm(formshowParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        String name = evt.getProperty().getName();
        // One prefix test covers both "table" and "table1".
        if (name.startsWith("table")) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org != null) {
                formShowParameter.setUseOrgId(org.getLong("id"));
            }
            String formId= getView().getFormShowParameter().getFormId();
            // The form id maps to a rule type. Only ids of tctb_datasource_pkrules whose
            // basedataid.billno equals that type pass the list filter, so with no matching rule
            // the "in" list is empty.
            String ruleType=  RuleCodeEnum.getRuleType(formId);
            QFilter filter= new QFilter("basedataid.billno", QCP.equals,ruleType);
            DynamicObjectCollection collection= QueryServiceHelper.query(TCTB_DATASOURCE_PKRULES,"id",new QFilter[]{filter});
            formShowParameter.getListFilterParameter().setFilter(
                    new QFilter("id", QCP.in, collection.stream().map(e-> e.getLong("id")).collect(Collectors.toList())));
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Only advanced-config callbacks are handled, and null return data leaves the row
        // unchanged.
        if(actionId.startsWith("setadvancedconf")){
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            if (filterData != null) {
                String entitySuffix = actionId.replace("setadvancedconf", "");
                // The rate is written to the entry's current row index, not the focus row that was
                // read when the page was opened.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + entitySuffix);
                this.getModel().setValue("vatrate" + entitySuffix,filterData.get("vatrate"),currentRowIndex);
            }
        }

    }

}
