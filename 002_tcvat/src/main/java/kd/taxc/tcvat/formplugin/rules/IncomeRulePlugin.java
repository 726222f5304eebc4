/*
 * Drives the edit form of a VAT income rule. It narrows the drop-down pickers for business type,
 * taxation method, tax rate and the data-source table fields, and keeps the header fields
 * taxation, taxrate, jzjt and deductiontype consistent with each other. Picking business types in
 * afterF7Select fills the comma-separated lists taxratestr and taxationstr, which beforeF7Select
 * later uses to limit the taxation and tax-rate pickers. propertyChanged carries header changes
 * into the entry rows: a chosen data source pre-fills amount and filter fields, and a new tax rate
 * updates the invoice rows and any advanced-config rates that still equal the previous rate, which
 * is kept in the page cache under "oldRate". Operations open the filter-condition and
 * advanced-config dialogs, whose results come back through closedCallBack, and Save is cancelled
 * when all three required entries are empty or a data type conflicts with an MS or 0% rate.
 */
package kd.taxc.tcvat.formplugin.rules;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateService;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.rule.IncomeRuleService;
import kd.taxc.tcvat.business.service.rule.RuleService;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * registerListener attaches this instance as fuzzy-search, before-F7 and after-F7 listener, so the
 * callbacks below run for the fields registered there.
 */
public class IncomeRulePlugin extends AbstractBillPlugIn implements BasedataFuzzySearchListener, BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Supplies the tax-rate filter, the merge of selected business types, the rate and taxation
     * lists derived from it, the export check and the empty-entry check used on Save.
     */
    private IncomeRuleService incomeRuleService = new IncomeRuleService();
    /**
     * Used only to look up the taxpayer type of the selected org in setTaxPayerType.
     */
    private RuleService ruleService = new RuleService();

    /**
     * 拟制增值税金额字段配置
     */
    private static final Map<String, Map<String, String>> SIM_VAT = new HashMap<>(2);

    /**
     * Keyed by table field name; each value holds the two basedataid values whose data-source
     * rules in tctb_datasource_pkrules may be picked in that field. The pairs are shared: table
     * and table3, table1 and table11, table2 and table12, and all six lists have the same first
     * element.
     */
    private static  Map<String, List<Long>> ruleTypeIdMap = new HashMap<>(2);

    /**
     * Taxation numbers handled as export; picking one of them locks taxrate to a fixed value and
     * hides jzjt in propertyChanged and afterBindData. beforeF7Select uses the list in
     * IncomeRuleService instead.
     */
    private static final ArrayList<String> export_taxation;

    /**
     * Taxation number that forces a fixed tax rate and makes deductiontype required and visible.
     */
    private static final String MS = "MS";

    private static final String BUSINESS_TYPE = "businesstype";

    /**
     * Maps an entry to the field that holds each row's advanced-config rate; setAdvanceConfig
     * walks it, and with a single pair only entryentity rows follow header rate changes.
     */
    private static final Map<String,String> VATRATEMAP = new HashMap<String,String>(){
        {
            put("entryentity","entryentityconfjson");
        }
    };

    /**
     * Maps an entry to the data-type field that validDataType checks on Save; only entryentity1
     * and datatype1 are listed.
     */
    private static final Map<String,String> entryMap = new HashMap<String,String>(2){
        {
            put("entryentity1","datatype1");
        }
    };

    private static final Log LOGGER = LogFactory.getLog(IncomeRulePlugin.class);

    static {
        // Each SIM_VAT key is a data-source id in string form, because callers look it up with
        // String.valueOf of the table's id. The inner map gives the field id to preset for
        // "amount" (used for suffixes 1 and 12) and for "taxamount" (used for 11 and 2).
        Map<String, String> simVatMap = new HashMap<>(2);
        simVatMap.put("amount", "1163062995136359509");
        simVatMap.put("taxamount", "1163062995136359510");
        SIM_VAT.put("1163062995127970816",simVatMap);
        Map<String, String> simVatJzjtMap = new HashMap<>(2);
        simVatJzjtMap.put("amount", "1835580806685626453");
        simVatJzjtMap.put("taxamount", "1835580806685626454");
        SIM_VAT.put("1835580761286481920",simVatJzjtMap);

        // Both lists share the first id and differ in the second, so the table pickers show
        // different sets of data-source rules.
        ruleTypeIdMap.put("table2", Arrays.asList(1043426415279747072L,1916782356107445248L));
        ruleTypeIdMap.put("table12", Arrays.asList(1043426415279747072L,1916782356107445248L));
        ruleTypeIdMap.put("table1", Arrays.asList(1043426415279747072L,1916782639197675520L));
        ruleTypeIdMap.put("table11", Arrays.asList(1043426415279747072L,1916782639197675520L));
        ruleTypeIdMap.put("table", Arrays.asList(1043426415279747072L,1916782912498648064L));
        ruleTypeIdMap.put("table3", Arrays.asList(1043426415279747072L,1916782912498648064L));

        export_taxation = Lists.newArrayList("Export_02","Export_01");
    }
    
    /**
     * businesstype is read both as a single and as a multi basedata edit, because it takes the
     * fuzzy-search listener as well as the before and after F7 listeners. All six table fields
     * share the one "table" branch of beforeF7Select, chosen by name prefix.
     */
    public void registerListener(EventObject event) {
        BasedataEdit edit = this.getView().getControl("businesstype");
        edit.addBasedataFuzzySearchListener(this);
        MulBasedataEdit businesstype = this.getControl("businesstype");
        businesstype.addBeforeF7SelectListener(this);
		businesstype.addAfterF7SelectListener(this);
        BasedataEdit taxation = this.getControl("taxation");
        taxation.addBeforeF7SelectListener(this);
		BasedataEdit taxrate = this.getControl("taxrate");
        taxrate.addBeforeF7SelectListener(this);
        BasedataEdit table = this.getControl("table");
        BasedataEdit table1 = this.getControl("table1");
        BasedataEdit table2 = this.getControl("table2");
        BasedataEdit table3 = this.getControl("table3");
        BasedataEdit table11 = this.getControl("table11");
        BasedataEdit table12 = this.getControl("table12");
        table.addBeforeF7SelectListener(this);
        table1.addBeforeF7SelectListener(this);
        table2.addBeforeF7SelectListener(this);
        table3.addBeforeF7SelectListener(this);
        table11.addBeforeF7SelectListener(this);
        table12.addBeforeF7SelectListener(this);
    }
    
    public void handleData(BasedataFuzzySearchEvent basedataFuzzySearchEvent) {
        // Empties the fuzzy-search result, so typing into businesstype offers no matches and the
        // value has to come from the list dialog, where beforeF7Select requires an org and passes
        // its id.
        basedataFuzzySearchEvent.getQueryData().clear();
    }

    /**
     * Does nothing without an org; otherwise writes the taxpayer type found for the org id into
     * the model.
     */
    public void setTaxPayerType(){
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if(null==org){
            return;
        }
        String taxpayertype = ruleService.getTaxPayerTypeBYOrgId(org.getLong("id"));
        getModel().setValue("taxPayerType",taxpayertype);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom params come from whoever opened the form. A missing ruletype defaults the
        // rule to "private".
        IFormView view = this.getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Object ruletype = customParams.get("ruletype");
        if(null==ruletype){
            getModel().setValue("ruletype","private");
        }
        // A preset org is copied into the model, and createorg and orgid are removed from the
        // params after use. This must come before setTaxPayerType, which reads the org.
        Object createorg = customParams.get("createorg");
        if(null!=createorg){
            getModel().setValue("org",createorg);
			customParams.remove("createorg");
			customParams.remove("orgid");
        }
        setTaxPayerType();
        // Both advanced-config panels start hidden for a new rule; afterBindData and
        // propertyChanged show them when qtfpseqs or wkpseqs is on.
        view.setVisible(false,"advconap11","advconap3");
    }

    public void afterBindData(EventObject e) {
        // Reapplies visibility and lock states from the bound data, because these flags are view
        // state and are not stored with the rule.
        setNrjzjtjsVisible();
        String taxPayerType2 = (String)this.getModel().getValue("taxpayertype");
        DynamicObject taxation = (DynamicObject) this.getModel().getValue("taxation");
        // Three cases. MS fixes the rate to the basedata value 101, locks it, makes deductiontype
        // required and visible, and hides jzjt with "0". An export number locks the rate and hides
        // jzjt and deductiontype only when a rate is already set. Any other taxation hides and
        // clears deductiontype, and also hides jzjt for a small-scale taxpayer (xgmnsr).
        if(null!=taxation && taxation.getString("number").equals("MS")){
            this.getModel().setValue("taxrate", 101);
            this.getView().setEnable(false, new String[]{"taxrate"});
            BasedataEdit control = (BasedataEdit)this.getView().getControl("deductiontype");
            control.setMustInput(true);
            this.getView().setVisible(false, new String[]{"jzjt"});
            this.getModel().setValue("jzjt", "0");
            this.getView().setVisible(true, "deductiontype");
        }else if (null != taxation && export_taxation.contains(taxation.getString("number"))){
            if(this.getModel().getValue("taxrate")!=null){
                this.getView().setEnable(false, new String[]{"taxrate"});
                this.getView().setVisible(false, new String[]{"jzjt","deductiontype"});
                this.getModel().setValue("jzjt", "0");
                this.getModel().setValue("deductiontype",null);
            }
        }else{
            if ("xgmnsr".equals(taxPayerType2)){
                this.getView().setVisible(false, new String[]{"jzjt"});
            }
            this.getModel().setValue("deductiontype",null);
            this.getView().setVisible(false, "deductiontype");
        }
        // The two panels follow their checkbox values; propertyChanged toggles them in the same
        // way when the boxes change.
        this.getView().setVisible((Boolean)this.getModel().getValue("qtfpseqs"), new String[]{"advconap11"});
        this.getView().setVisible((Boolean)this.getModel().getValue("wkpseqs"), new String[]{"advconap3"});

        // 拟制增值税设置取数方式为增值税金额且不可编辑
        DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity("entryentity1");
        // Rows whose table1 source is in SIM_VAT keep absolute1 and datatype1 locked per row,
        // matching the lock that propertyChanged applies when amountfield1 changes.
        for (int i = 0; i < entryentity1.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) entryentity1.get(i);
            if (!ObjectUtils.isEmpty(dynamicObject) && !ObjectUtils.isEmpty(dynamicObject.getDynamicObject("table1"))
                        && dynamicObject.getDynamicObject("table1")!=null && SIM_VAT.containsKey(String.valueOf(dynamicObject.getDynamicObject("table1").getLong("id")))) {
                this.getView().setEnable(false, i, new String[]{"absolute1", "datatype1"});
            }
        }
		// 高级配置中税率字段赋值
		DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrate");
		if(taxrate!=null){
			// Seeds the page cache with the loaded rate as a fraction: "13%" gives 13 / 100 =
			// 0.13, stored as "0.13". Dividing by 100 always terminates, so BigDecimal.divide
			// needs no rounding mode. Without a rate, "0" is stored, so setAdvanceConfig compares
			// rows against zero.
			BigDecimal oldRate = BigDecimalUtil.toBigDecimal(taxrate.getString("number").replace("%","")).divide(BigDecimalUtil.toBigDecimal(100));
            this.getPageCache().put("oldRate",oldRate.toString());
		}else{
            this.getPageCache().put("oldRate","0");
        }
    }

    /**
     * <p> 该属性只在增值税账簿开启 金税扩展集团试点参数启用
     *  当组织维度为增值税一般纳税人时显示 否则隐藏 </p>
     */
	public void setNrjzjtjsVisible() {
        // If there is no org, the field keeps whatever visibility it already has.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(org != null){
            String taxpayertype = (String) this.getModel().getValue("taxpayertype");
            long orgid = org.getLong("id");
            Object jzjttscl = SystemParamUtil.getAppParameter("tcvat", "jzjttscl", orgid);
            // The app parameter is cast to boolean, so it must be a Boolean when present; a
            // missing parameter hides the field.
            boolean jzjttsclB = "ybnsr".equals(taxpayertype) && jzjttscl != null && (boolean) jzjttscl ;
            this.getView().setVisible(jzjttsclB, "nrjzjtjs");
        }
    }
	
	 @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The name checks below are separate ifs rather than else-ifs, but each property name
        // matches at most one of them.
        String name = evt.getProperty().getName();
        if("taxation".equals(name)){
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            String taxationstr = (String) this.getModel().getValue("taxationstr");
            if(StringUtils.isNotBlank(taxationstr)){
                // taxationstr holds the taxation numbers allowed by the chosen business types, for
                // example "YBJS,JYZS_3", which becomes number in (YBJS, JYZS_3). A blank list
                // means no business type has been picked yet, so the picker is cancelled with an
                // error.
                QFilter qFilter = new QFilter("number", "in", taxationstr.split(","));
                // 跨境不为空 且为是
				if(incomeRuleService.isExporting(this.getModel().getValue("exporting"))){
                    // For an exporting rule the export taxation numbers are OR-ed in, so they stay
                    // selectable even when the business types do not list them.
                    qFilter.or("number","in",IncomeRuleService.export_taxation);
                }
                formShowParameter.getListFilterParameter().setFilter(qFilter);
            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税收业务分类。","IncomeRulePlugin_1","taxc-tcvat",new Object[0]));
                evt.setCancel(true);
            }
        }
        if ("taxrate".equals(name)){
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            String taxratestr = (String) this.getModel().getValue("taxratestr");
            if (StringUtils.isNotBlank(taxratestr)){
                DynamicObject taxation = (DynamicObject) this.getModel().getValue("taxation");
                // The rate filter depends on both the allowed rate list and the current taxation,
                // so changing taxation changes which rates the next pick offers.
                formShowParameter.getListFilterParameter().setFilter(incomeRuleService.getTaxRateNumberFilter(taxratestr,taxation));
            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税收业务分类。","IncomeRulePlugin_1","taxc-tcvat",new Object[0]));
                evt.setCancel(true);
            }
        }
        if (IncomeRulePlugin.BUSINESS_TYPE.equals(name)){
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if (null==org){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。","IncomeRulePlugin_2","taxc-tcvat",new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The business-type list receives the org id as the custom param "org_id"; without an
            // org the picker is cancelled before it opens.
            evt.getFormShowParameter().setCustomParam("org_id",org.getString("id"));
        }

        if(name.startsWith("table")){
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if(org!=null){
                formShowParameter.setUseOrgId(org.getLong("id"));
            }
            // Looks up the ids of the data-source rules linked to this field's two basedataid
            // values and limits the list to those ids. The same query runs each time the picker
            // opens.
            QFilter filter = new QFilter("basedataid.id", "in", ruleTypeIdMap.get(name));
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[]{filter});
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e-> e.getLong("id")).collect(Collectors.toList())));
        }
    }
	


    /**
     * Only businesstype registers this listener. An empty selection returns early and leaves
     * taxratestr and taxationstr as they were.
     */
    public void afterF7Select(AfterF7SelectEvent evt){
        ListSelectedRowCollection listSelectedRows = evt.getListSelectedRowCollection();
        if(CollectionUtils.isEmpty(listSelectedRows)){
            return;
        }
        String taxPayerType = (String) this.getModel().getValue("taxpayertype");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // 根据所选增值税开票业务取交集后 设置税率字段
        Map<String, DynamicObject> taxrates = incomeRuleService.megerTaxBusinessType(listSelectedRows,org.getString("id"),taxPayerType);
        List<String> taxRateList = incomeRuleService.getTaxRateList(taxrates,taxPayerType);
        if(!CollectionUtils.isEmpty(taxRateList)){
            // taxratestr is replaced only when the derived list is non-empty; otherwise the
            // previous list stays in force for the rate picker.
            this.getModel().setValue("taxratestr",String.join(",",taxRateList));
            DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrate");
            // 若修改后 该税率不存在 需要将其清空
            if (null != taxrate  && null != taxRateList && !taxRateList.contains(taxrate.get("number")) && !"0%".equals(taxrate.get("number"))){
                this.getModel().setValue("taxrate",null);
                // 增值税专用发票收入取数 联动赋值
				this.getModel().deleteEntryData("invoiceentity");
            }
        }
        // taxationstr is always rewritten. If the current taxation is not in the new list it is
        // cleared and a fresh invoiceentity row is added.
        List<String> taxActionList = incomeRuleService.getTaxActionList(taxrates,taxPayerType,this.getModel().getValue("exporting"));
        this.getModel().setValue("taxationstr",String.join(",",taxActionList));
        DynamicObject taxation = (DynamicObject) this.getModel().getValue("taxation");
        if (taxation != null && !taxActionList.contains(taxation.get("number"))) {
            this.getModel().setValue("taxation", null);
            // 增值税专用发票收入取数 联动赋值
            this.getModel().createNewEntryRow("invoiceentity");
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof Donothing){
            String operateKey = ((Donothing) args.getSource()).getOperateKey();
            if ("invoicesetting".equals(operateKey) ||
                 "setting2".equals(operateKey) ){
                // invoicesetting works on invoiceentity and its table12 source and passes suffix
                // "12"; setting2 works on entryentity2 and table2 and passes suffix "2". The
                // focused row decides which row's condition is edited.
                EntryGrid entryentity = (EntryGrid) this.getControl("invoicesetting".equals(operateKey)?"invoiceentity":"entryentity2");
                int focusRow = entryentity.getEntryState().getFocusRow();
                DynamicObject tabletype = (DynamicObject) this.getModel().getValue("invoicesetting".equals(operateKey)?"table12":"table2", focusRow);
                // setting2 without a data source is cancelled silently, whereas invoicesetting
                // shows a tip first.
                if(tabletype==null && "setting2".equals(operateKey)){
                    args.setCancel(true);
                    return;
                }
                if(tabletype==null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。","IncomeRulePlugin_13","taxc-tcvat",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                openSettingPage(focusRow, tabletype, "invoicesetting".equals(operateKey)?"12":"2");
            }
			// For invoicesetadvancedconf these checks only decide whether the operation may go on;
			// the dialog itself is opened in afterDoOperation. With no data source,
			// setadvancedconf2 returns without cancelling.
			if("invoicesetadvancedconf".equals(operateKey) ||"setadvancedconf2".equals(operateKey)){
                EntryGrid entryentity = "invoicesetadvancedconf".equals(operateKey)?(EntryGrid) this.getControl("invoiceentity"):(EntryGrid) this.getControl("entryentity2");
                int focusRow = entryentity.getEntryState().getFocusRow();
                DynamicObject tabletype = "invoicesetadvancedconf".equals(operateKey)?(DynamicObject) this.getModel().getValue("table12", focusRow):(DynamicObject) this.getModel().getValue("table2", focusRow);
                if(tabletype==null){
                    if("invoicesetadvancedconf".equals(operateKey)){
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。","IncomeRulePlugin_13","taxc-tcvat",new Object[0]));
                        args.setCancel(true);
                        return;
                    }else{
                        return;
                    }
                }
                String entityname = tabletype.getString("entityname");
                // Advanced configuration is refused when the row's source entity is
                // sim_vatinvoice_vehicles, the vehicle sales invoice.
                if("sim_vatinvoice_vehicles".equals(entityname)){
                    this.getView().showTipNotification(ResManager.loadKDString("数据源等于机动车销售发票时，不支持高级配置。","IncomeRulePlugin_12","taxc-tcvat",new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
			
        }else if (args.getSource() instanceof Save){
               // Save needs at least one row across invoiceentity, entryentity and entryentity1.
               // The checks below still run after a cancel, so several messages can appear on one
               // attempt.
               if (incomeRuleService.validateEntityEmpty(this.getModel().getEntryEntity("invoiceentity"), this.getModel().getEntryEntity("entryentity"), this.getModel().getEntryEntity("entryentity1"))){
                   this.getView().showErrorNotification(ResManager.loadKDString("请至少配置一条增值税专用发票收入取数规则或其他发票不含税收入取数规则或未开票不含税收入取数规则。","IncomeRulePlugin_14","taxc-tcvat",new Object[0]));
                   args.setCancel(true);
               }

               DynamicObject taxation = (DynamicObject) this.getModel().getValue("taxation");
               if(null!=taxation){
                   DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrate");
                   // The data-type check applies when taxation is MS or the rate number is exactly
                   // "0%".
                   if(taxation.getString("number").equals(MS) || (taxrate != null && "0%".equals(taxrate.get("number")))){
                       String msg = validDataType();
                       if(!"".equals(msg)){
                           this.getView().showTipNotification(msg);
                           args.setCancel(true);
                       }
                   }
               }
            // Runs for every Save, after the checks above.
            VatRateSetHandler.doSetVatRateWhileZJQS(getModel(), TcvatRuleEntryEntityEnum.TCVAT_RULE_INCOME);
        }
    }

    /**
     * Maps the suffix to entry, condition field and action id: "12" keeps the invoice names, while
     * "2" gives entryentity2, conditionjson2 and setting2. The action id comes back as the
     * close-callback id in closedCallBack.
     */
    private void openSettingPage(int focusRow, DynamicObject tabletype,String suffix) {
        String entityfield = "invoiceentity";
        String conditionjson = "invoiceconditionjson";
        String actionId = "invoicesetting";
        if(!"12".equals(suffix)){
            entityfield = "entryentity"+suffix;
            conditionjson = "conditionjson"+suffix;
            actionId = "setting"+suffix;
        }
        // For a main table (ischild "false") that has a subname, the dialog gets the sub-table
        // name; otherwise it gets the table's own name.
        String ischild = tabletype.getString("ischild");
        String entityNumber = tabletype.getString("name");
        // 如果是主表 需要取子表本地id
        if ("false".equals(ischild) && StringUtil.isNotBlank(tabletype.getString("subname"))){
            entityNumber = tabletype.getString("subname");
        }
        openSettingPage(focusRow, tabletype.getLong("id"), entityNumber, entityfield, conditionjson, actionId,suffix);
    }

    /**
     * Returns the message for the first offending row, or "" when every row passes. break leaves
     * only the row loop, and the check after it then returns.
     */
    private String validDataType() {
        String msg = "";
        for (Map.Entry<String, String> entry : entryMap.entrySet()) {
            for (int i = 0; i < this.getModel().getEntryRowCount(entry.getKey()); i++) {
                // The stored data type is turned into text with toString, so each row is expected
                // to have a datatype1 value.
                String dataType = this.getModel().getEntryRowEntity(entry.getKey(), i).get(entry.getValue()).toString();
                // 税率为0%或免税 取数方式不允许选择含税价换算不含税价、税额换算不含税价
                if ("jsflqs".equals(dataType) ) {
                    msg = ResManager.loadKDString("税率为0%，取数方式不能选择含税价换算不含税价。","IncomeRulePlugin_7","taxc-tcvat",new Object[0]);
                    break;
                }
                if ("cysldsqs".equals(dataType)) {
                    msg = ResManager.loadKDString("税率为0%，取数方式不能选择税额换算不含税价。","IncomeRulePlugin_9","taxc-tcvat",new Object[0]);
                    break;
                }
            }
            if (!"".equals(msg)) {
                return msg;
            }
        }
        return msg;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Covers every new-row operation of the rule entries. For example "newentry1" gives suffix
        // "1" and "newentry" gives "". "newinvoiceentry" does not contain "newentry", so its
        // suffix stays non-empty and the rate block below is skipped; its grid is invoiceentity.
        String operateKey = args.getOperateKey();
        if(operateKey.startsWith("newentry")||operateKey.startsWith("newinvoiceentry")){
            String suffix = operateKey.replace("newentry","");
            EntryGrid entryGrid = operateKey.startsWith("newinvoiceentry")?(EntryGrid)this.getControl("invoiceentity"):(EntryGrid) this.getControl("entryentity"+suffix);
            int[] selectRows = entryGrid.getSelectRows();
            List<String> logs = new ArrayList<>();
            for(int selectRow:selectRows){
                // Every newly selected row gets the rule's header name as its business name.
                this.getModel().setValue(operateKey.startsWith("newinvoiceentry")?"invoicebizname":"bizname"+suffix, this.getModel().getValue("name"),selectRow);
                // 简易征收 适用征收率
                if("".equals(suffix)){
                    // Only plain entryentity rows get an advanced-config rate. It is the header
                    // rate as a fraction, for example "3%" gives 0.03. Without a rate, or with a
                    // number that does not parse, the value stays 0 and the parse error is kept
                    // for the log.
                    BigDecimal rate = BigDecimal.ZERO;
                    DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrate");
                    if(taxrate!=null) {
                        try {
                            rate = BigDecimalUtil.toBigDecimal(taxrate.getString("number").replace("%", "")).divide(BigDecimal.valueOf(100));
                        } catch (NumberFormatException e) {
                            logs.add("IncomeRulePlugin:"+taxrate.getString("number")+e.getMessage());
                        }
                    }
                    // The "rate" marker and the rate value are written together so that
                    // setAdvanceConfig can later match the row by its stored rate.
                    this.getModel().setValue("entryentityconf","rate",selectRow);
                    this.getModel().setValue("entryentityconfjson",rate,selectRow);
                }
            }
            // Logged once per new-row operation, including when the list is empty.
            LOGGER.info("IncomeRulePlugin NumberFormatException = {}",logs);
        }
        // 发票分录新增行带出税率
        if("newinvoiceentry".equals(operateKey)){
            // A new invoice row takes the header rate as text, the same value setInvoiceTaxTate
            // writes when the header rate changes.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("invoiceentity");
            DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrate");
            if ( taxrate != null){
                this.getModel().setValue("invoicetaxrate",taxrate.getString("number"),rowIndex);
            }
        }
        // 启用
        FormOperate operate = (FormOperate) args.getSource();
        // After a successful enable with no error or validation messages, the user is asked
        // whether to enable the linked not-yet-enabled not-invoiced-income rule. The answer comes
        // back to confirmCallBack under the id "enable".
        if("enable".equals(operate.getOperateKey()) && null!=args.getOperationResult() && args.getOperationResult().getAllErrorOrValidateInfo().size()==0){
            Object ruleId = this.getModel().getValue("id");
            // 如果 存在未启用的 未开票收入 提示是否同时启用
            boolean exists = QueryServiceHelper.exists("tcvat_rule_wkpsr", new QFilter[]{new QFilter("rulename", "in", ruleId),new QFilter("enable", "=", "0")});
            if (exists) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("enable",this);
                this.getView().showConfirm(ResManager.loadKDString("是否同时启用关联的未开票收入台账规则？","IncomeRulePlugin_10","taxc-tcvat", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBacks);
            }
        }
		
        // Reached only when beforeDoOperation did not cancel. It passes the focused row's
        // difference-invoice flag and the source entity name to the advanced-config page, and the
        // result returns through closedCallBack under the same key.
        if("invoicesetadvancedconf".equals(operateKey)){
            EntryGrid entryentity = (EntryGrid) this.getControl("invoiceentity");
            int focusRow = entryentity.getEntryState().getFocusRow();
            DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table12", focusRow);
            if(tabletype==null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。","IncomeRulePlugin_13","taxc-tcvat",new Object[0]));
                return;
            }
            Boolean differenceInvoice = (Boolean) this.getModel().getValue("differenceinvoice12", focusRow);
            AdvanceConfDto advanceConfDto = new AdvanceConfDto();
            advanceConfDto.setAdvanceconfKey(operateKey);
            advanceConfDto.setDatatype(DataType.ZJQS.getCode());
			advanceConfDto.setDifferenceInvoice(differenceInvoice);
            advanceConfDto.setTableNumber(tabletype.getString("entityname"));
            RuleTemplateService.openAdvancedConfPage(advanceConfDto,this.getView(), focusRow, tabletype.getLong("id"), "invoiceentity", "invoicesetadvancedconf", this, "bqhj");
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only the "enable" prompt is handled. On Yes, the disabled tcvat_rule_wkpsr record whose
        // rulename is this rule's id is loaded and enabled; a failed operation shows no message.
        String callBackId = evt.getCallBackId();
        if("enable".equals(callBackId)){
            Long ruleId = (Long) this.getModel().getValue("id");
            if(MessageBoxResult.Yes == evt.getResult()){
                // 存在则 启用
                DynamicObject wkpsrRule = BusinessDataServiceHelper.loadSingle("tcvat_rule_wkpsr", "id,enable", new QFilter[]{new QFilter("rulename", "=", ruleId),new QFilter("enable","=","0")});
                OperationResult resultesult = OperationServiceHelper.executeOperate("enable", "tcvat_rule_wkpsr", new Long[]{wkpsrRule.getLong("id")}, OperateOption.create());
                if(resultesult.isSuccess()){
                    this.getView().showSuccessNotification(ResManager.loadKDString("未开票收入规则启用成功。","IncomeRulePlugin_11","taxc-tcvat",new Object[0]));
                }
            }
        }
    }

	
    /**
     * For MS it sets the same fixed rate and locks as afterBindData and also clears deductiontype,
     * so it has to be chosen again.
     */
    private void setMS(DynamicObject taxation) {
        if (taxation.getString("number").equals(MS)){
            this.getModel().setValue("taxrate", 101);
            this.getView().setEnable(false, new String[]{"taxrate"});
            BasedataEdit control = (BasedataEdit)this.getView().getControl("deductiontype");
            control.setMustInput(true);
            this.getView().setVisible(false, new String[]{"jzjt"});
            this.getModel().setValue("jzjt", "0");
            this.getModel().setValue("deductiontype",null);
            this.getView().setVisible(true, "deductiontype");
        }else{
            // Other taxation numbers show jzjt for general taxpayers. For a small-scale taxpayer
            // with JYZS_1 the rate is set to the basedata value 1 and locked. Every non-MS case
            // then hides, clears and un-requires deductiontype.
            String typepayertype = (String) this.getModel().getValue("taxpayertype");
             if(!"xgmnsr".equals(typepayertype)){
                 this.getView().setVisible(true, new String[]{"jzjt"});
             } else {
                 // 小规模纳税人简易征收1%时 税率固定为1%
                 if(taxation.getString("number").equals("JYZS_1")){
                     this.getModel().setValue("taxrate", 1);
                     this.getView().setEnable(false, new String[]{"taxrate"});
                 }
             }
            this.getModel().setValue("deductiontype",null);
            this.getView().setVisible(false, "deductiontype");
            BasedataEdit control = (BasedataEdit)this.getView().getControl("deductiontype");
            control.setMustInput(false);
        }
    }

    // 处理修改
    public void propertyChanged(PropertyChangedArgs e) {
        // Each branch reacts to one property; the later ifs run after it as well, so a single
        // change can trigger more than one block.
        String eventName = e.getProperty().getName();
        if ("taxation".equals(eventName)){
            // taxrate is unlocked first, so that setMS and the export branch decide afresh whether
            // to lock it.
            this.getView().setEnable(true, new String[]{"taxrate"});
            DynamicObject taxation = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // The rate is read before setMS runs, so the checks below compare against the rate the
            // user had chosen.
            DynamicObject taxrate = (DynamicObject) this.getModel().getValue("taxrate");
            if(taxation==null){
                return;
            }
            setMS(taxation);
            String taxationNumber = taxation.getString("number");
            // 出口类征税方式 直接设置对应税率且不可编辑
            if (export_taxation.contains(taxationNumber)){
                this.getView().setEnable(false, new String[]{"taxrate"});
                this.getView().setVisible(false, new String[]{"jzjt"});
                this.getModel().setValue("jzjt", "0");
                if (taxationNumber.equals("Export_02")){
                    this.getModel().setValue("taxrate",103);
                }else if (taxationNumber.equals("Export_01")) {
                    this.getModel().setValue("taxrate",102);
                }
                return;
            }
            if(taxrate==null){
                return;
            }
            String taxrateNumber = taxrate.getString("number");
            String taxratestr = (String) this.getModel().getValue("taxratestr");
            // Drops a rate that the new taxation does not allow: for YBJS, one outside taxratestr;
            // for JYZS_3 and JYZS_5, anything other than 3% or 5%.
            if(taxationNumber.equals("YBJS") && StringUtils.isNotBlank(taxratestr) && !Arrays.asList(taxratestr.split(",")).contains(taxrateNumber)){
                this.getModel().setValue("taxrate",null);
            }else if(taxationNumber.equals("JYZS_3") && !taxrateNumber.equals("3%")){
                this.getModel().setValue("taxrate",null);
            }else if(taxationNumber.equals("JYZS_5") && !taxrateNumber.equals("5%")){
                this.getModel().setValue("taxrate",null);
            }else if (taxationNumber.equals(MS) && !taxrateNumber.equals("%0")){
                 this.getModel().setValue("taxrate",101);
            }
        }else if("taxrate".equals(eventName)){
            // The old rate number is cached without "%", for example "9%" gives "9", and
            // setAdvanceConfig divides it by 100 to match rows stored at 0.09. If the old value
            // was null, the cache keeps its previous value.
            DynamicObject taxrate = (DynamicObject) e.getChangeSet()[0].getNewValue();
            // 回显老的税率值
			DynamicObject oldTaxrate = (DynamicObject) e.getChangeSet()[0].getOldValue();
			if(oldTaxrate!=null){
                String number = oldTaxrate.getString("number").replace("%","");
                this.getPageCache().put("oldRate",number);
			}
            setInvoiceTaxTate(taxrate);
            // 高级配置 适用征收率处理
            setAdvanceConfig(taxrate);
        } else if ("taxpayertype".equals(eventName)) {
            // A small-scale taxpayer is always set to not exporting.
            if (Objects.equals(this.getModel().getValue("taxpayertype"), "xgmnsr")){
                this.getModel().setValue("exporting","0");
            }
            setNrjzjtjsVisible();
        } else if ("exporting".equals(eventName)) {
            // Switching a general taxpayer to not exporting clears taxation, rate and deduction
            // type, because they may have been chosen under the export options.
            if (Objects.equals(this.getModel().getValue("exporting"),"0") &&
                    Objects.equals(this.getModel().getValue("taxpayertype"),"ybnsr")){
                getModel().setValue("taxation", null);
                getModel().setValue("taxrate", null);
                getModel().setValue("deductiontype", null);
                this.getView().setVisible(false, new String[]{"deductiontype"});
            }
        }

        if(""!=e.getChangeSet()[0].getOldValue()){
            // A taxpayer-type change also resets the business type and the values derived from it.
            // jzjt is shown for any type except xgmnsr.
            if ("taxpayertype".equals(eventName)) {
                getModel().setValue(BUSINESS_TYPE, null);
                getModel().setValue("taxation", null);
                getModel().setValue("taxrate", null);
                getModel().setValue("deductiontype", null);
                this.getView().setVisible(false, new String[]{"deductiontype"});
                this.getView().setVisible("xgmnsr".equals(e.getChangeSet()[0].getNewValue()) ? false : true, new String[]{"jzjt"});
            }
        }
        // Turning a flag off deletes all rows of its entry: invoiceseqs clears entryentity2,
        // qtfpseqs clears entryentity11 and wkpseqs clears entryentity3. The last two also toggle
        // their advanced-config panel.
        if (Objects.equals("invoiceseqs", eventName)) {
            Object qtfpseqs = getModel().getValue("invoiceseqs");
            if(Objects.equals(qtfpseqs,Boolean.FALSE)){
                getModel().deleteEntryData("entryentity2");
            }
        }
        if(Objects.equals("qtfpseqs",eventName)){
            Object qtfpseqs = getModel().getValue("qtfpseqs");
            if(Objects.equals(qtfpseqs,Boolean.FALSE)){
                getModel().deleteEntryData("entryentity11");
            }
            getView().setVisible(Objects.equals(qtfpseqs,true),new String[]{"advconap11"});
        }
		 if(Objects.equals("wkpseqs",eventName)){
            Object qtfpseqs = getModel().getValue("wkpseqs");
            if(Objects.equals(qtfpseqs,Boolean.FALSE)){
                getModel().deleteEntryData("entryentity3");
            }
            getView().setVisible(Objects.equals(qtfpseqs,true),new String[]{"advconap3"});
        }

        // Choosing a data source pre-fills the same row. The suffix comes from the field name, for
        // example "table12" gives "12". A cleared source returns and leaves the row's amount and
        // filter fields unchanged.
        if (Objects.equals("table1", eventName) || Objects.equals("table11",eventName)|| Objects.equals("table12", eventName)|| Objects.equals("table2", eventName)){
            DynamicObject table1 = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if(table1==null){
                return;
            }
            String suffix = eventName.replace("table","");
            Object id = table1.get("id");
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String tableId = String.valueOf(table1.get("id"));
            // 如果数据源是拟制增值税发票 默认带出金额字段和过滤条件
            if (SIM_VAT.containsKey(tableId)) {
                // SIM_VAT sources preset the amount field for suffixes 1 and 12 and the tax-amount
                // field for 11 and 2.
                String amountId = SIM_VAT.get(tableId).get("amount");
                String taxamountId = SIM_VAT.get(tableId).get("taxamount");
                if("1".equals(suffix)||"12".equals(suffix)){
                    this.getModel().setValue("amountfield" + suffix, Long.parseLong(amountId), rowIndex);
                }else{
                    this.getModel().setValue("amountfield" + suffix, Long.parseLong(taxamountId), rowIndex);
                }

                // entryentity 默认值 基础发票种类名称 在...中 增值税电子普通发票（通行费）;增值税普通发票;数电票（普通发票）;增值税普通发票（卷票）;增值税电子普通发票  并且            发票状态 在...中 正常;红冲
                // invoiceentity 设置默认值发票类型.名称 在...中 增值税电子专用发票;增值税专用发票;数电票（增值税专用发票）  并且            发票状态 在...中 正常;红冲
                if("12".equals(suffix)||"2".equals(suffix)) {
                    String message = ResManager.loadKDString("发票类型.名称 在……中 增值税电子专用发票;增值税专用发票;数电票（增值税专用发票）  并且            发票状态 在……中 正常;红冲  ", "TcvatIncomeInvoiceUpgradeService_2", "taxc-tcvat", new Object[0]);
                    // The description text and the condition JSON are written as a pair. The
                    // dialog opened by openSettingPage starts from the JSON, so the two have to be
                    // changed together.
                    this.getModel().setValue("12".equals(suffix) ? "invoicefiltercondition" : "filtercondition2", message, rowIndex);
                    this.getModel().setValue("12".equals(suffix)?"invoiceconditionjson":"conditionjson2","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"961639304377984000\",\"Id\":\"3PKLSCPZ04=T\"},{\"_Type_\":\"FilterValue\",\"Value\":\"961640097369875456\",\"Id\":\"3PKLSCPZ272K\"},{\"_Type_\":\"FilterValue\",\"Value\":\"1376129725579325440\",\"Id\":\"3PKLSCPZ04=U\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"增值税电子专用发票\",\"Id\":\"3PKLSCPZ272I\"},{\"_Type_\":\"FilterValue\",\"Value\":\"增值税专用发票\",\"Id\":\"3PKLSCPZ04=S\"},{\"_Type_\":\"FilterValue\",\"Value\":\"数电票（增值税专用发票）\",\"Id\":\"3PKLSCPZ272J\"}],\"CompareType\":\"17\",\"Id\":\"3PKLSCPZ04=R\",\"Logic\":\"0\",\"FieldName\":\"baseinvoicetype.name\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3PKLSCPZ04=V\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3PKLSCPZ272M\"}],\"CompareType\":\"17\",\"Id\":\"3PKLSCPZ272L\",\"Logic\":\"0\",\"FieldName\":\"invoicestatus\"}]}",rowIndex);
                } else {
                    String message = ResManager.loadKDString("基础发票种类名称 在……中 增值税电子普通发票（通行费）;增值税普通发票;数电票（普通发票）;增值税普通发票（卷票）;增值税电子普通发票  并且            发票状态 在……中 正常;红冲  ", "IncomeRulePlugin_8", "taxc-tcvat", new Object[0]);
                    this.getModel().setValue("filtercondition" + suffix, message, rowIndex);
                    this.getModel().setValue("conditionjson" + suffix, "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"961634333825754112\",\"Id\":\"2OM051N+7IOB\"},{\"_Type_\":\"FilterValue\",\"Value\":\"961639799666521088\",\"Id\":\"2OM051N+9K3L\"},{\"_Type_\":\"FilterValue\",\"Value\":\"1376129501813207040\",\"Id\":\"2OM051N+7IOC\"},{\"_Type_\":\"FilterValue\",\"Value\":\"961642468384760832\",\"Id\":\"2OM051N+9K3M\"},{\"_Type_\":\"FilterValue\",\"Value\":\"961640365939504128\",\"Id\":\"2OM051N+7IOD\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"增值税电子普通发票（通行费）\",\"Id\":\"2OM051MWN4Y1\"},{\"_Type_\":\"FilterValue\",\"Value\":\"增值税普通发票\",\"Id\":\"2OM051MWL3GU\"},{\"_Type_\":\"FilterValue\",\"Value\":\"数电票（普通发票）\",\"Id\":\"2OM051MWN4Y2\"},{\"_Type_\":\"FilterValue\",\"Value\":\"增值税普通发票（卷票）\",\"Id\":\"2OM051N+7IOA\"},{\"_Type_\":\"FilterValue\",\"Value\":\"增值税电子普通发票\",\"Id\":\"2OM051N+9K3K\"}],\"CompareType\":\"17\",\"Id\":\"2OM051MWL3GT\",\"Logic\":\"0\",\"FieldName\":\"baseinvoicetype.name\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"2OM051N+7IOE\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"2OM051N+9K3O\"}],\"CompareType\":\"17\",\"Id\":\"2OM051N+9K3N\",\"Logic\":\"0\",\"FieldName\":\"invoicestatus\"}]}",rowIndex);
                }
            } if (Objects.equals(id, Long.parseLong("1543335746595744768"))) {
                //金额字段
                if("1".equals(suffix)||"12".equals(suffix)){
                    // A second fixed source id, compared by Objects.equals with a Long, so it
                    // matches only when the table id is a Long. Amount and tax-amount field ids
                    // are chosen by suffix in the same way as for SIM_VAT sources.
                    this.getModel().setValue("amountfield" + suffix, Long.parseLong("1543335746671242291"), rowIndex);
                }else{
                    this.getModel().setValue("amountfield"+suffix,Long.parseLong("1543335746671242292"),rowIndex);
                }
                //普通条件处理
                String message = ResManager.loadKDString("发票状态 在……中 正常;红冲   ", "IncomeRulePlugin_17", "taxc-tcvat", new Object[0]);
                // This source gets only an invoice-status filter, and the same JSON serves every
                // suffix; suffix 12 writes into the invoice-named fields.
                String filterJson = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"2W/TO1/X4HVG\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"2W/TO1/X2F1Q\"}],\"CompareType\":\"17\",\"Id\":\"2W/TO1/X2F1P\",\"Logic\":\"0\",\"FieldName\":\"invoicestatus\"}]}";
                if("12".equals(suffix)) {
                    this.getModel().setValue("invoicefiltercondition", message, rowIndex);
                    this.getModel().setValue("invoiceconditionjson",filterJson,rowIndex);
                }else{
                    this.getModel().setValue("filtercondition" + suffix, message, rowIndex);
                    this.getModel().setValue("conditionjson"+ suffix,filterJson,rowIndex);
                }
            }
        }
        if(Objects.equals("amountfield1", eventName)){
            // For SIM_VAT sources, absolute1 and datatype1 are locked, and the data type follows
            // the chosen field's fieldname: "amount" gives zjqs and "tax" gives cysldsqs. Any
            // other source unlocks both fields.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            DynamicObject table1 = (DynamicObject) this.getModel().getValue("table1", e.getChangeSet()[0].getRowIndex());
            if(table1 == null){
                return;
            }
            if (SIM_VAT.containsKey(String.valueOf(table1.getLong("id")))){
                this.getView().setEnable(false, rowIndex,new String[]{"absolute1"});
                this.getView().setEnable(false, rowIndex,new String[]{"datatype1"});
                DynamicObject amount = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if(null==amount){
                    return;
                }
                String fieldname = amount.getString("fieldname");
                if ("amount".equals(fieldname)) {
                    this.getModel().setValue("datatype1","zjqs");
                }
                if ("tax".equals(fieldname)) {
                    this.getModel().setValue("datatype1","cysldsqs");
                }
            }else{
                this.getView().setEnable(true, rowIndex,new String[]{"absolute1","datatype1"});
            }
        }
    }

	// 高级配置中税率随表头税率联动赋值
    private void setAdvanceConfig(DynamicObject taxrate) {
        // A cleared rate leaves the advanced-config rows as they are.
        if(taxrate == null){
            return;
        }
        BigDecimal rate = BigDecimal.ZERO;
        try {
            // A rate number that does not parse is logged, and rate stays 0, which is then written
            // to matching rows.
            rate = new BigDecimal(taxrate.getString("number").replace("%", "")).divide(new BigDecimal("100"));
        } catch (NumberFormatException e) {
            LOGGER.error("IncomeRulePlugin:"+taxrate.getString("number"),e);
        }
        // 简易征收 适用征收率处理
        for (Map.Entry<String, String> entry : VATRATEMAP.entrySet()) {
            int entryentityCount = this.getModel().getEntryRowCount(entry.getKey());
            for(int i=0;i<entryentityCount;i++){
                // 获取该行高级配置记录的税率
                BigDecimal rowRate = BigDecimalUtil.toBigDecimal(this.getModel().getValue(entry.getValue(),i)).setScale(2);
                // Without a cached value, "-1" gives -0.01, which a row matches only if it stores
                // that exact rate.
                String oldRateStr = this.getPageCache().get("oldRate")!=null?(String)this.getPageCache().get("oldRate"):"-1";
                BigDecimal oldRate = BigDecimalUtil.toBigDecimal(oldRateStr).divide(BigDecimalUtil.toBigDecimal(100));
                // 旧数据相等 联动更新
                if(oldRate.compareTo(rowRate)==0){
                    this.getModel().setValue(entry.getValue(),rate,i);
                }

            }
        }
    }

    // 发票信息根据税率联动赋值
    private void setInvoiceTaxTate(DynamicObject taxrate) {
        // Every invoice row gets the header rate number as text, or null when the header rate is
        // cleared.
        int invoiceentityCount = this.getModel().getEntryRowCount("invoiceentity");
        for(int i=0;i<invoiceentityCount;i++){
            if(taxrate!=null) {
                this.getModel().setValue("invoicetaxrate",taxrate.getString("number"),i);
            }else{
                this.getModel().setValue("invoicetaxrate",null,i);
            }
        }
    }

    /**
     * Null return data means the dialog closed without a result, and the rows stay unchanged. The
     * values are written to the entry's current row, which is expected to be the row the dialog
     * was opened from.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
        if(filterData==null){
            return;
        }
        if("invoicesetting".equals(actionId)){
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("invoiceentity");
            this.getModel().setValue("invoicefiltercondition",filterData.get("filterdescription"),currentRowIndex);
            this.getModel().setValue("invoiceconditionjson",filterData.get("filtervalue"),currentRowIndex);
        } else if ("setting2".equals(actionId)){
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity2");
            this.getModel().setValue("filtercondition2",filterData.get("filterdescription"),currentRowIndex);
            this.getModel().setValue("conditionjson2",filterData.get("filtervalue"),currentRowIndex);
        }
        if("invoicesetadvancedconf".equals(actionId)){
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("invoiceentity");
            // The advanced-config dialog returns only the difference-invoice flag for the invoice
            // row.
            this.getModel().setValue("differenceinvoice12",filterData.get("differenceinvoice"),currentRowIndex);
        }

    }

    /**
     * <p> 
     * invoicesetting这里特殊处理下 分录id不同
     *  </p>
     **/
    protected void openSettingPage(int rowIndex, long entityId, String entityNumber, String entityfield, String conditionjson, String actionId,String entitySuffix) {
        // Opens the shared bdtaxr_filtercondition dialog as a modal. It starts from the row's
        // stored condition JSON and gets the source entity, the caller's ruletype when given, and
        // the org id. The actionId becomes the callback id that closedCallBack branches on.
        DynamicObject selectedRow = (DynamicObject)this.getModel().getEntryRowEntity(entityfield, rowIndex);
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("bdtaxr_filtercondition");
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("entityId", entityId);
        formshowParameter.setCustomParam("entityNumber", entityNumber);
        formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        Object ruleType = this.getView().getFormShowParameter().getCustomParams().get("ruletype");
        if(null!=ruleType){
            formshowParameter.setCustomParam("ruletype",ruleType);
        }
        if(org!=null){
            formshowParameter.setCustomParam("orgid",org.getString("id"));
        }
        // The vehicle flags apply only to suffixes 1, 11 and 12; the special-invoice flags apply
        // only to sim_vatinvoice with suffix 2 or 12. The entity numbers differ, so at most one of
        // the two blocks sets NO_TAXRATE.
        if (Objects.equals(entityNumber,"sim_vatinvoice_vehicles") && Lists.newArrayList("1", "11","12").contains(entitySuffix)){
            // 机动车销售发票 隐藏普票组特殊分组内容
            formshowParameter.setCustomParam("NO_SPECIAL","true");
            // 机动车销售发票无税率
            formshowParameter.setCustomParam("NO_TAXRATE","true");
        }
		// 增值税专用发票不应使用主票无税率字段
        boolean specialInvoiceSetting = "sim_vatinvoice".equals(entityNumber)
                && Lists.newArrayList("2", "12").contains(entitySuffix);
			
        if (specialInvoiceSetting) {
            formshowParameter.setCustomParam("only_special", "true");
            formshowParameter.setCustomParam("NO_TAXRATE", "true");
        }
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formshowParameter);
    }
}
