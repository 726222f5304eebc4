/*
 * Serves as the list plugin for the tcvat_initialization entity. Rows are sorted by refund period,
 * and a package-data listener masks some cells with "--". When orgs are chosen in the org filter
 * (on first load and on every search), check validates each org, runs TaxRefundCal.taxInitCal for
 * it and caches the first org id under "init". The initialize and anticloseinit operations read
 * that cached id and move all of that org's rows between billstatus "A" and "C". The tblnew
 * operation opens one selected row for modal editing, and closedCallBack refreshes the list once
 * that form closes.
 */
package kd.taxc.tcvat.formplugin;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvat.business.service.taxrefund.TaxRefundCal;
import kd.taxc.tcvat.common.dto.base.ResponseDto;
import kd.taxc.tcvat.common.util.TcvatCommonUtil;

public class DataInitializationPlugin extends AbstractListPlugin {

    /**
     * Form id shared by every query, load, save and edit form below, so all of them act on the
     * same entity.
     */
    private static String entrykey = "tcvat_initialization";

    @Override
    public void setFilter(SetFilterEvent e) {
        // 设置排序字段
        e.setOrderBy("taxrefundperiod");
    }

    /**
     * Registers the listener, so packageData runs for each cell as list rows are packaged for
     * display.
     */
    @Override
    public void initialize() {
        // 添加数据包查询监听
        BillList billList= this.getControl("billlistap");
        billList.addPackageDataListener(event -> packageData(event));
    }

    /**
     * 数据包查询监听：不适用的期间或退税判断时显示为“--”
     * @param e
     */
    public void packageData(PackageDataEvent e) {

        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        DynamicObject d=e.getRowData();
        // These five columns are masked only by enterprise type and period prefix, and otherwise
        // keep their stored value. For example, a row with enterprise "B" whose period starts with
        // any of its three prefixes shows "--" in all five columns.
        if(columnDesc.getKey().equals("taxrebatesjudge")
                || columnDesc.getKey().equals("incrementamount")
                || columnDesc.getKey().equals("thantaxperiod")
                || columnDesc.getKey().equals("taxspecialtickets")
                || columnDesc.getKey().equals("allspecialtickets")){

            String taxrefundperiod=d.getString("taxrefundperiod");
            String taxrefundenterprise=d.getString("taxrefundenterprise");

            // Enterprise "A" is masked for one period prefix and "B" for three. Any other
            // enterprise value is never masked here.
            if("A".equals(taxrefundenterprise)){
                if(org.apache.commons.lang3.StringUtils.isNotEmpty(taxrefundperiod)&&taxrefundperiod.startsWith("2019-03")){
                    e.setFormatValue("--");
                }
            }
            else if("B".equals(taxrefundenterprise)){
                if(org.apache.commons.lang3.StringUtils.isNotEmpty(taxrefundperiod)&&(taxrefundperiod.startsWith("2019-03")||taxrefundperiod.startsWith("2019-04")||taxrefundperiod.startsWith("2019-05"))){
                    e.setFormatValue("--");
                }
            }

        }
        else if(columnDesc.getKey().equals("taxrefundallowed")||columnDesc.getKey().equals("actualfundallowed")){

            // Both checks run one after the other, and either one writes "--". A row is therefore
            // masked when its period matches, or when taxrebatesjudge is anything other than "1".
            String taxrefundperiod=d.getString("taxrefundperiod");
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(taxrefundperiod)&&taxrefundperiod.startsWith("2019-03")){
                e.setFormatValue("--");
            }
            String taxrebatesjudge=d.getString("taxrebatesjudge");
            if(!taxrebatesjudge.equals("1")){
                e.setFormatValue("--");
            }
        }
        else if(columnDesc.getKey().equals("inputisproportional")){
            // A period match masks the cell without reading taxrebatesjudge. Otherwise the judge
            // must be "1" before the ratio is shown.
            String taxrefundperiod=d.getString("taxrefundperiod");
            if(StringUtils.isNotEmpty(taxrefundperiod)&&taxrefundperiod.startsWith("2019-03")){
                e.setFormatValue("--");
            }
            else {
                String taxrebatesjudge=d.getString("taxrebatesjudge");
                if(!taxrebatesjudge.equals("1")){
                    e.setFormatValue("--");
                }
                else {
                    // Turns the stored fraction into a percentage with two decimals. For example,
                    // "0.1234" becomes 12.34 and is shown as "12.34%". A non-numeric stored value
                    // makes parseDouble throw.
                    DecimalFormat df =new DecimalFormat("#0.00");
                    String str=df.format((Double.parseDouble(d.getString("inputisproportional"))*100));
                    e.setFormatValue( str+ "%");
                }

            }
        }
    }

    /**
     * Takes the default values of the first common filter column whose field name starts with
     * "org.". check runs only while the page cache has no "init" entry, so the calculation runs
     * when the list first opens and not on later filter initialisations.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<Object> list = null;
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            if (filterColumn.getFieldName().startsWith("org.") && filterColumn instanceof CommonFilterColumn){
                list = filterColumn.getDefaultValues();
                break;
            }

        }
        String init = this.getPageCache().get("init");
        if (null == init && null != list) {
            check(list);
        }
    }

    /**
     * 条件发生变化时监听
     * @param args
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Every custom filter entry whose first FieldName starts with "org" hands its Value list
        // to check. The calculation therefore reruns on each search, and the cached org id is
        // overwritten.
        Map<String, List<Map<String,List<Object>>>> filterMap = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customList = filterMap.get("customfilter");

        if (customList!=null&&customList.size()>0) {
            for (Map<String, List<Object>> maps : customList) {
                List<Object> fieldName = maps.get("FieldName");
                if (null != fieldName && fieldName.size() > 0 && ((String) fieldName.get(0)).startsWith("org")){
                    List<Object> value = maps.get("Value");
                    check(value);
                }
            }
        }
    }

    /**
     * Removes empty-string entries first. Each remaining org is then checked with isYbnsr: the
     * first failure shows its message and ends the loop, and an org that passes goes to taxInitCal
     * as a string with "A".
     */
    private void  check(List<Object> list){

        list = list.stream().filter(o1 -> !"".equals(o1)).collect(Collectors.toList());
        for (Object orgid : list){
            ResponseDto<String> isybnsr = TcvatCommonUtil.isYbnsr(orgid);
            if (!isybnsr.getSuccess()){
                TcvatCommonUtil.showDtoMsg(this.getView(), isybnsr);
                break;
            }
            TaxRefundCal.taxInitCal(orgid+"","A");

        }
        // After the loop, the first non-empty id is stored as "init" for the operations to read.
        // For example, a filter list ["", 100] filters to [100] and caches "100".
        if (list.size() > 0){
            this.getPageCache().put("init",list.get(0)+"");
        }

    }

    public void itemClick(ItemClickEvent evt) {
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key =  afterDoOperationEventArgs.getOperateKey();
        // Initialize is blocked if any row of the cached org already has billstatus "C". Otherwise
        // every "A" row is set to "C" with refundstatus "2", saved, and the list is refreshed. If
        // there are no "A" rows, nothing changes and nothing is shown.
        if ("initialize".equals(key)){
            String init = this.getPageCache().get("init");
            // No org has been chosen through the filter yet, so there is no org to act on.
            if (init == null) {
                return;
            }
            QFilter org=new QFilter("org","=", Long.parseLong(init));
            QFilter billstatus=new QFilter("billstatus","=","C");
            DynamicObjectCollection dot= QueryServiceHelper.query(entrykey, " * ",new QFilter[]{org,billstatus});
            if(dot.size()>0){
                this.getView().showTipNotification(ResManager.loadKDString("该组织已结束初始化","DataInitializationPlugin_2",
                        "taxc-tcvat", new Object[0]));
            }
            else {
                // The query rows only supply ids. The full entities are loaded by id so they can
                // be changed and saved.
                billstatus=new QFilter("billstatus","=","A");
                DynamicObjectCollection orgdyo= QueryServiceHelper.query(entrykey, " * ",new QFilter[]{org,billstatus});
                List<Object> list = new ArrayList<>();
                for (DynamicObject d:orgdyo){
                   list.add(d.get("id"));
                }
                if (list.size() > 0){
                    DynamicObject[] result = BusinessDataServiceHelper.load(list.toArray(),EntityMetadataCache.getDataEntityType(entrykey));
                    for (DynamicObject row : result){
                        row.set("billstatus","C");
                        row.set("refundstatus","2");
                    }
                    SaveServiceHelper.save(result);
                    this.getView().showSuccessNotification(ResManager.loadKDString("初始化成功","DataInitializationPlugin_3",
                            "taxc-tcvat", new Object[0]));
                    this.getView().updateView();
                }

            }
        }
        else if ("anticloseinit".equals(key)){
            String init = this.getPageCache().get("init");
            if (init == null) {
                return;
            }
            QFilter org=new QFilter("org","=", Long.parseLong(init));
            QFilter billstatus=new QFilter("billstatus","=","A");
            DynamicObjectCollection dot= QueryServiceHelper.query(entrykey, " * ",new QFilter[]{org,billstatus});
            if(dot.size()>0){
                this.getView().showTipNotification(ResManager.loadKDString("该组织尚未结束初始化，无需反初始化","DataInitializationPlugin_4",
                        "taxc-tcvat", new Object[0]));
            }
            else {
                // This refundstatus check covers all of the org's rows, whatever their billstatus.
                QFilter status=new QFilter("refundstatus","=","1");
                DynamicObjectCollection refundstatus= QueryServiceHelper.query(entrykey, " * ",new QFilter[]{org,status});
                if(refundstatus.size()>0){
                    this.getView().showTipNotification(ResManager.loadKDString("当前初始化数据已被引用，不能反初始化","DataInitializationPlugin_5",
                            "taxc-tcvat", new Object[0]));
                }
                else {
                    billstatus=new QFilter("billstatus","=","C");
                    DynamicObjectCollection orgdyo= QueryServiceHelper.query(entrykey, " * ",new QFilter[]{org,billstatus});
                    List<Object> list = new ArrayList<>();
                    for (DynamicObject d:orgdyo){
                        list.add(d.get("id"));
                    }
                    if (list.size() > 0){
                        DynamicObject[] result = BusinessDataServiceHelper.load(list.toArray(),EntityMetadataCache.getDataEntityType(entrykey));
                        for (DynamicObject row : result){
                            row.set("billstatus","A");
                            row.set("refundstatus","2");
                        }
                        SaveServiceHelper.save(result);
                        this.getView().showSuccessNotification(ResManager.loadKDString("反初始化成功","DataInitializationPlugin_6",
                                "taxc-tcvat", new Object[0]));
                        this.getView().updateView();
                    }
                }
            }
        }
        else if ("tblnew".equals(key)) {
            BillList billList= this.getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            ListSelectedRowCollection row = billList.getSelectedRows();
            if (row.size() > 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("暂不支持对多条数据进行批量调整，请选择一条数据进行调整","DataInitializationPlugin_7",
                        "taxc-tcvat", new Object[0]));

            } else if (row.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据","DataInitializationPlugin_8",
                        "taxc-tcvat", new Object[0]));
            } else {
                Object value = currentSelectedRowInfo.getPrimaryKeyValue();
                DynamicObject dto = BusinessDataServiceHelper.loadSingle(value, entrykey);
                // Rows with billstatus "C" can only be edited after anticloseinit has returned
                // them to "A".
                if("C".equals(dto.getString("billstatus"))){
                    this.getView().showErrorNotification(ResManager.loadKDString("该组织已完成数据初始化，不允许调整。如需调整，请先对数据进行“反初始化”。","DataInitializationPlugin_9",
                            "taxc-tcvat", new Object[0]));
                }
                else {
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setStatus(OperationStatus.EDIT);//修改状态
                    billShowParameter.setFormId(entrykey);
                    if (null != value) {
                        billShowParameter.setPkId(value);
                    }
                    // The action id here must match the string tested in closedCallBack, or the
                    // list will not refresh after editing.
                    CloseCallBack closeCallBack = new CloseCallBack(this, "closeCallBack");
                    billShowParameter.setCloseCallBack(closeCallBack);
                    billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    getView().showForm(billShowParameter);
                }


            }
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Reloads the list after the modal edit form closes, so saved changes and the cell masking
        // are applied again.
        if (closedCallBackEvent.getActionId().equals("closeCallBack")) {
            this.getView().updateView();
        }

    }
}
