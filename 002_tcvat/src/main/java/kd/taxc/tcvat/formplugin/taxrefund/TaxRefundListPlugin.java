/*
 * Validates orgs and runs the refund calculation for them, and controls how the refund list is
 * shown. It validates orgs the first time the filter panel loads and again on each search with an
 * org filter. Each org must have tax-main VAT data whose first category entry has taxpayer type
 * "ybnsr", and at least one REFUND_ACCOUNT record with billstatus "C"; orgs that pass are
 * calculated through TaxRefundCal with "C". The list shows only billstatus "C" rows, sorted by
 * taxrefundperiod, and several columns are rewritten as "--" or a percentage. Clicking a row link
 * opens the detail form in a new tab, and closing that form refreshes the list.
 */
package kd.taxc.tcvat.formplugin.taxrefund;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcvat.business.service.taxrefund.TaxRefundCal;

import org.apache.commons.lang3.StringUtils;

/**
 * @description : 计算留抵退税
 */
@Deprecated
public class TaxRefundListPlugin extends AbstractListPlugin {

    /**
     * Entity that isInitData queries to confirm an org already has initialised refund data.
     */
    private static final String REFUND_ACCOUNT = "tcvat_tax_refund_account";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 设置默认组织
        List<Object> list = null;
        // Default orgs come from the first common filter column whose field starts with "org." and
        // is a CommonFilterColumn; if no column matches, list stays null.
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            if ((filterColumn.getFieldName()).startsWith("org.")) {
                if(filterColumn instanceof CommonFilterColumn){
                    list = filterColumn.getDefaultValues();
                    break;
                }
            }
        }
        // The "init" flag in the page cache makes the check and calculation on default orgs run
        // only on the first container init of this page, not on later re-inits.
        String init = getPageCache().get("init");
        if(!"true".equals(init)){
            // 首次加载时校验默认组织并核算
            check(list);
        }
        getPageCache().put("init","true");
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Search values are grouped by filter kind; under "customfilter" each entry is a map
        // holding "FieldName" and "Value" lists.
        Map<String, List<Map<String,List<Object>>>> filterMap = args.getSearchClickEvent().getFilterValues();
        //过滤条件
        List<Map<String,List<Object>>> customList = filterMap.get("customfilter");
        if(customList!=null && customList.size()>0){
            for(Map<String,List<Object>> maps :customList){
                List<Object> fieldName = maps.get("FieldName");
                // Only custom filters whose first field name starts with "org" trigger validation
                // and calculation of their selected values; any other filter is ignored here.
                if(null!=fieldName && fieldName.size()>0 && ((String) fieldName.get(0)).startsWith("org")){
                    List<Object> value = maps.get("Value");
                    check(value);
                }
            }
        }
    }

    /**
     * Orgs are handled in order, and the first failed check ends the whole loop after its error
     * notification, so later orgs are neither checked nor calculated. Example: for orgs [A, B, C]
     * where B is not "ybnsr", A is calculated, B shows an error and C is skipped.
     */
    private void check(List<Object> list) {
        for(Object orgid : list){
            // 校验：一般纳税人、配置税种
            if(isybnsr(orgid)){
                break;
            }
            //和初始化做校验：如果没有初始化数据，则提示"请先初始化数据，再进行退税核算"
            if(isInitData(orgid)){
                break;
            }
            //校验通过后，自动核算一次期末留抵退税
            TaxRefundCal.taxRefundCal(orgid+"","C");
        }
    }

    /**
     * Returns true when the org fails and processing must stop: no VAT tax-main data, an empty
     * category entry collection, or a taxpayer type other than "ybnsr". An org whose string form
     * is empty is treated as passing.
     */
    private boolean isybnsr(Object orgid) {
        if(StringUtils.isEmpty(String.valueOf(orgid))) {
            return false;
        }
        // The org id must parse as a long; Long.parseLong throws for non-numeric text.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(String.valueOf(orgid))));
        if(EmptyCheckUtils.isEmpty(result.getData())
                || EmptyCheckUtils.isEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))){
            //请先配置该组织的纳税人类型
            this.getView().showErrorNotification(ResManager.loadKDString("请先配置该组织的纳税人类型", "TaxRefundListPlugin_1", "taxc-tcvat", new Object[0]));
            return true;
        }
        DynamicObjectCollection  categoryentryentity = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
        // Only the first category entry of the first returned record decides the taxpayer type.
        DynamicObject dy = categoryentryentity.get(0);
        if(!"ybnsr".equals(dy.getString("taxpayertype"))){
            // 该组织不是一般纳税人，不能核算期末留抵退税
            this.getView().showErrorNotification(ResManager.loadKDString("该组织不是增值税一般纳税人，不能核算期末留抵退税，请选择其他一般纳税人", "TaxRefundListPlugin_0", "taxc-tcvat", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Returns true (failure) when the org has no REFUND_ACCOUNT record in billstatus "C"; as in
     * isybnsr, an empty org string passes.
     */
    private boolean isInitData(Object orgid) {
        if(StringUtils.isEmpty(String.valueOf(orgid))) {
            return false;
        }
        DynamicObjectCollection list = QueryServiceHelper.query(REFUND_ACCOUNT, "id", new QFilter[]{
                new QFilter("org", "=", Long.parseLong(String.valueOf(orgid))),
                new QFilter("billstatus","=", "C")
        });
        if(list.size() == 0){
            //请先初始化数据，再进行退税核算
            this.getView().showErrorNotification(ResManager.loadKDString("请先初始化数据，再进行退税核算", "TaxRefundListPlugin_2", "taxc-tcvat", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        event.setOrderBy("taxrefundperiod");//按退税期间排序
        // Every list query is restricted to billstatus "C", whatever the user's own filters.
        event.getQFilters().add(new QFilter("billstatus", "=", "C"));
    }

    /**
     * Only the displayed text is changed; the stored row values stay as they are. For these two
     * columns, rows whose period starts with "2019-03" show "--".
     */
    public void packageData(PackageDataEvent event) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
        DynamicObject rowData = event.getRowData();
        if (columnDesc.getKey().equals("taxrebatesjudge") || columnDesc.getKey().equals("incrementamount")) {
            String taxrefundperiod = rowData.getString("taxrefundperiod");
            if (StringUtils.isNotEmpty(taxrefundperiod) && taxrefundperiod.startsWith("2019-03")) {
                event.setFormatValue("--");
            }
        }
        //可退税额
        else if (columnDesc.getKey().equals("taxrefundallowed") || columnDesc.getKey().equals("actualfundallowed")) {
            String taxrefundperiod = rowData.getString("taxrefundperiod");
            if (StringUtils.isNotEmpty(taxrefundperiod) && taxrefundperiod.startsWith("2019-03")) {
                event.setFormatValue("--");
            }
            // Allowed amounts show "--" unless taxrebatesjudge is exactly "1". Example: judge "0"
            // in period "2019-05" shows "--", while judge "1" in the same period keeps its normal
            // format.
            String taxrebatesjudge = rowData.getString("taxrebatesjudge");
            if(!taxrebatesjudge.equals("1")){
                //不允许退税，填充--
                event.setFormatValue("--");
            }
        }
        //取消进项税额转出是否符合正比例
        else if (columnDesc.getKey().equals("inputisproportional")) {
            String taxrefundperiod = rowData.getString("taxrefundperiod");
            if (StringUtils.isNotEmpty(taxrefundperiod) && taxrefundperiod.startsWith("2019-03")) {
                event.setFormatValue("--");
            }else{
                // Only rows with judge "1" are reformatted: the stored ratio is multiplied by 100
                // and shown with two decimals, so 0.1234 becomes "12.34%". Other rows keep the
                // default format.
                String taxrebatesjudge = rowData.getString("taxrebatesjudge");
                if (taxrebatesjudge.equals("1")) {
                    //百分之百显示
                    DecimalFormat df = new DecimalFormat("#0.00");
                    String formattedRate = df.format(Double.parseDouble(rowData.getString("inputisproportional")) * 100);
                    event.setFormatValue(formattedRate + "%");
                }
            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link action is cancelled so that the row opens in the custom detail form
        // instead.
        args.setCancel(true);
        HyperLinkClickEvent hyperEvt = args.getHyperLinkClickEvent();
        BillList list = (BillList)hyperEvt.getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap(4);
        // The detail form receives the clicked row's primary key as custom parameter "id".
        customParams.put("id", currentSelectedRowInfo.getPrimaryKeyValue());
        param.setFormId("tcvat_tax_refund_info");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);//在新选项卡打开
        // The callback key ties the detail tab's closing to closedCallBack below.
        CloseCallBack closeCallBack = new CloseCallBack(this, "tcvat_tax_refund_info");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);
    }

    /**
     * Refreshes the list for any closed callback whatever its key, so changes saved in the detail
     * form appear.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        //关闭时刷新界面
        getView().updateView("billlistap");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String item = afterDoOperationEventArgs.getOperateKey();// 当前操作编码
        BillList billlist = (BillList) getControl("billlistap");
        billlist.getSelectedRows();
        if ("baritemap".equals(item)) {
        } else if ("taxcancle".equals(item)) {
        }
    }
}
