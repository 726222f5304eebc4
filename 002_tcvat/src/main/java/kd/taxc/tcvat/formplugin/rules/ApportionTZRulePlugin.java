/*
 * Maintains an apportionment rule bill whose entry grids are told apart by key suffixes ("", "1",
 * "11", "12"), each grid with its own table, amount field, data type, business name and
 * configuration fields. On new data it picks the organization and keeps it only if the tax service
 * reports general-taxpayer records for it. F7 lookups for the source table and the amount fields
 * are narrowed to matching rows. Choosing a table or changing draft flags presets, locks or clears
 * entry rows. A row's advanced configuration opens as a modal form, and its close callback writes
 * the chosen rate back into that row.
 */
package kd.taxc.tcvat.formplugin.rules;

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
import kd.bos.entity.datamodel.events.ChangeData;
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
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;
import kd.taxc.tcvat.common.util.TcvatCommonUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 进项转出比例分摊规则插件
 */
public class ApportionTZRulePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Prefix shared by the amount field keys; beforeF7Select matches on it with startsWith and
     * strips it to get the entry suffix.
     */
    private static final String AMOUNT_FIELD = "amountfield";
    private static final String APPORTION_RULE_ENTITY_INH = "tcvat_rule_apportion_inh";
    private static final String APPORTION_RULE_ENTITY = "tcvat_rule_apportion";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only the form opened under the inherited form id gets a locked number, generated from
        // the base entity key's numbering.
        if (APPORTION_RULE_ENTITY_INH.equals(this.getView().getFormShowParameter().getFormId())) {
            getView().setEnable(Boolean.FALSE, "number");
            String billno = TcvatCommonUtil.getBillno(APPORTION_RULE_ENTITY);
            this.getModel().setValue("number", billno);
        }
        Map<String,Object> customParams  =  this.getView().getFormShowParameter().getCustomParams();
        // The createorg parameter is removed once applied, so a later afterCreateNewData on the
        // same show parameter does not set it again.
        Object createorg = customParams.get("createorg");
        if(null != createorg){
            this.getModel().setValue("org",createorg);
            customParams.remove("createorg");
        }
        DynamicObject org1 = (DynamicObject) this.getModel().getValue("org");
        if (null !=  org1) {
            // Looks up tax main records for this one organization under the CHN taxation system;
            // the result is then filtered down to general-taxpayer ids.
            TaxResult<List<DynamicObject>>listTaxResult = ServiceInvokeUtils.invokeTaxcTctbServiceWithObj(TaxcMainConstant.ENTITYNAME,TaxcMainConstant.TAXC_MAIN_CARD_FILED
                ,"TaxcMainMService","queryTaxcMainZzsByOrgId",new Object[]{Collections.singletonList(org1.getLong("id")),TaxationsysMappingEnum.CHN.getId()});
            if(listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())){
                List<Long>ybnsrIdList = TaxcMainBusiness.queryTaxcMainByIsYbnsr(listTaxResult.getData());

                // A valid organization returns here, so clearNoDataRow below runs only when there
                // is no organization or it was just cleared.
                if(ybnsrIdList != null && !ybnsrIdList.isEmpty()){
                    return;
                }
            }
            //税务组织为非一般纳税人，清空组织
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用进项转出比例分摊规则，无法执行当前操作。","ApportionTZRulePlugin_2", "taxc-tcvat", new Object[0])));
            // Setting 0L clears the organization field after the error notification.
            this.getModel().setValue("org",0L);
        }
        this.getModel().clearNoDataRow();
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Locks the number again at binding time, so the lock also holds on loads that do not pass
        // through the new-data handler.
        if (APPORTION_RULE_ENTITY_INH.equals(this.getView().getFormShowParameter().getFormId())) {
            getView().setEnable(Boolean.FALSE, "number");
        }
    }
    @Override
    public void registerListener(EventObject e) {
        // Only the plain "table" control gets this listener, while the amount field is registered
        // for the "", "1", "11" and "12" suffixes, so the table branch of beforeF7Select serves
        // the first grid only.
        BasedataEdit tablefield = this.getControl("table");
        tablefield.addBeforeF7SelectListener(this);
        BasedataEdit amountfield = this.getControl(AMOUNT_FIELD);
        amountfield.addBeforeF7SelectListener(this);
        BasedataEdit amountfield1 = this.getControl("amountfield1");
        amountfield1.addBeforeF7SelectListener(this);
        BasedataEdit amountfield11 = this.getControl("amountfield11");
        amountfield11.addBeforeF7SelectListener(this);
        BasedataEdit amountfield12 = this.getControl("amountfield12");
        amountfield12.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        if ("table".equals(eventName)) {
            // Only the first change-set entry is read; a cleared table (null) leaves the row's
            // locks as they were.
            DynamicObject table1 = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (table1 != null) {
                Object id = table1.get("id");
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                //中间表选择出进项识别结果，需要修改前置值和条件
                if (Objects.equals(id, Long.parseLong("1366529236009019392"))) {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, "amountfield", "absolute", "datatype",
                            "datadirection", "filtercondition","operationcolumnap");
                    // Visibility is set on the whole column, not only on this row.
                    this.getView().setVisible(Boolean.FALSE, "operationcolumnap");
                    this.getModel().setValue("amountfield", Long.parseLong("1366529236017408023"), rowIndex);
                    String filterText = ResManager.loadKDString("登记方式 等于 无法划分  ", "ApportionTZRulePlugin_0", "taxc-tcvat", new Object[0]);
                    this.getModel().setValue("filtercondition", filterText, rowIndex);
                    this.getModel().setValue("conditionjson", "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"29UY3DYUT+4=\"}],\"CompareType\":\"105\",\"Id\":\"29UY3DYR74WC\",\"Logic\":\"0\",\"FieldName\":\"output_signtype\"}]}", rowIndex);
                } else {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, "amountfield", "absolute", "datatype",
                            "datadirection", "filtercondition","operationcolumnap");
                }
            }
        } else if (eventName.startsWith("isfromdraft")) {
            // For example "isfromdraft11" gives suffix "11", and setting it to true deletes every
            // row of "entryentity11"; setting it to false leaves the rows.
            String suffix = eventName.replace("isfromdraft", "");
            ChangeData changeData = e.getChangeSet()[0];
            Boolean newValue = (Boolean) changeData.getNewValue();
            if (newValue) {
                this.getModel().deleteEntryData("entryentity" + suffix);
            }
        } else if ("wfhfzclx".equals(eventName)) {
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = (String) changeData.getNewValue();
            // Value "1" clears the "11" grid and raises its draft flag, value "4" does the same
            // for the "12" grid, and any other value changes nothing.
            if ("1".equals(newValue)) {
                this.getModel().deleteEntryData("entryentity11");
                this.getModel().setValue("isfromdraft11", Boolean.TRUE);
            } else if ("4".equals(newValue)) {
                this.getModel().deleteEntryData("entryentity12");
                this.getModel().setValue("isfromdraft12", Boolean.TRUE);
            }

        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        if ("table".equals(evt.getProperty().getName())) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // Without an organization, no use-org id is set and the list opens with its default
            // organization scope.
            if (org != null) {
                formShowParameter.setUseOrgId(org.getLong("id"));
            }
            // Collects the ids of the datasource rules whose base data carries this fixed bill
            // number; these become the only selectable tables.
            QFilter filter = new QFilter("basedataid.billno", "=", "RULE-VAT-APPORTION-0002");
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules",
                "id", new QFilter[]{filter});
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            // Existing conditions on "id" are removed before adding the new "in" filter, so the
            // list keeps one id condition rather than several.
            List<QFilter> collect = qFilters.stream().filter(q -> "id".equals(q.getProperty())).collect(Collectors.toList());
            qFilters.removeAll(collect);
            qFilters.add(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
        }

        if (evt.getProperty().getName().startsWith(AMOUNT_FIELD)) {
            String key = evt.getProperty().getName();
            String suffix = key.replace(AMOUNT_FIELD, "");
            // For example "amountfield11" gives suffix "11": the current row of "entryentity11" is
            // read, together with that row's "table11" value.
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity" + suffix);
            DynamicObject tabletype = (DynamicObject) getModel().getValue("table" + suffix, rowIndex);
            if (tabletype == null) {
                // With no table chosen on the row, the lookup is cancelled and does not open.
                evt.setCancel(true);
                return;
            }
            QFilter id = new QFilter("tableid", "=", tabletype.get("id"));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The base filter limits fields to the row's table; the four named tables below
            // replace it with that filter ANDed with their local-currency amount columns, and any
            // other table keeps the table filter alone.
            formShowParameter.getListFilterParameter().setFilter(id);
            String tableName = tabletype.getString("name");
            if ("tdm_balance_new".equals(tableName)) {
                QFilter fieldFilter =
                    new QFilter("fieldname", "=", "debitlocalcurrency").or(new QFilter("fieldname", "=", "openinglocalcurrency")).or(new QFilter("fieldname", "=", "closinglocalcurrency")).or(new QFilter("fieldname", "=", "creditlocalcurrency"));
                formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
            } else if ("gl_voucher".equals(tableName)) {
                QFilter fieldFilter =
                    new QFilter("fieldname", "=", "debitlocal").or(new QFilter("fieldname", "=", "creditlocal"));
                formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
            } else if ("gl_balance".equals(tableName)) {
                QFilter fieldFilter =
                    new QFilter("fieldname", "=", "beginlocal").or(new QFilter("fieldname", "=", "endlocal")).or(new QFilter(
                        "fieldname", "=", "debitlocal")).or(new QFilter("fieldname", "=", "creditlocal"));
                formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
            } else if ("tdm_recording_voucher_new".equals(tableName)) {
                QFilter fieldFilter =
                    new QFilter("fieldname", "=", "debitlocalcurrency").or(new QFilter("fieldname", "=", "creditlocalcurrency"));
                formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (operateKey.startsWith("newentry")) {
            // For example "newentry1" targets "entryentity1" and copies the header name into
            // "bizname1" on each currently selected row.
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
        // The Donothing operation key doubles as the entry grid key; keys that name no grid
        // control end here.
        if (args.getSource() instanceof Donothing) {
            String operateKey = ((Donothing) args.getSource()).getOperateKey();
            EntryGrid entryentity = this.getControl(operateKey);
            if (null == entryentity) {
                return;
            }
            // The focused row decides whose data type and stored configuration are used.
            int focusRow = entryentity.getEntryState().getFocusRow();
            String entitySuffix = operateKey.replace("entryentity", "");
            //取数方式为直接取数时，无需设置高级配置
            String datatype = (String) this.getModel().getValue("datatype" + entitySuffix,focusRow);
            // The tip and early return apply only on the base entity; the inherited form opens the
            // configuration page even for direct fetching.
            if(datatype.equals(DataType.ZJQS.getCode()) && APPORTION_RULE_ENTITY.equals(this.getView().getEntityId())){
                this.getView().showTipNotification(ResManager.loadKDString("当前规则行的取数方式等于”直接取数“，无需配置”高级配置“。", "ApportionTZRulePlugin_1", "taxc-tcvat", new Object[0]));
                return;
            }
            // For example key "entryentity1" reads "entryentity1confjson" from the focused row and
            // passes it to the page as the starting rate.
            String vatrate = (String) this.getModel().getValue(operateKey + "confjson", focusRow);
            openAdvancedConfPage(vatrate, operateKey);
        }
        //保存时为直接取数的规则行设置税率
        if(args.getSource() instanceof  Save){
            // This check is separate from the Donothing branch, so a Save source always reaches
            // the rate setting for the apportionment rule entries.
            VatRateSetHandler.doSetVatRateWhileZJQS(this.getModel(),TcvatRuleEntryEntityEnum.TCVAT_RULE_APPORTION);
        }
    }

    /**
     * 打开高级配置界面
     */
    private void openAdvancedConfPage(String vatrate, String actionId) {
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tcvat_advance_config");
        // The grid key serves as the callback action id, so closedCallBack knows which grid to
        // write into.
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        // Modal display keeps the bill blocked until the configuration page closes and the
        // callback runs.
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formshowParameter.getCustomParams().put("vatrate", vatrate);
        this.getView().showForm(formshowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Only callbacks whose action id names an entry grid are handled here.
        if (evt.getActionId().startsWith("entryentity")) {
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            // Null return data, as when the page closes without returning anything, leaves the row
            // unchanged.
            if (filterData != null) {
                // The row written is the grid's current row at callback time, not the focus row
                // that was read when the page opened.
                int currentRowIndex = getModel().getEntryCurrentRowIndex(evt.getActionId());
                // Marks the row's configuration type as "rate" and stores the returned vatrate in
                // the matching confjson field, for example "entryentity1conf" and
                // "entryentity1confjson".
                this.getModel().setValue(actionId + "conf", "rate", currentRowIndex);
                this.getModel().setValue(actionId + "confjson", filterData.get("vatrate"), currentRowIndex);
            }
        }
    }
}
