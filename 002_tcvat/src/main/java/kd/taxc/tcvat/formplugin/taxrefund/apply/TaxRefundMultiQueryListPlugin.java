/*
 * Drives the list of VAT tax refund applications on top of the declare report multi-query list
 * base class, supplying its model number, its single template type "tcvat_taxrefund" and the
 * custom parameters for opened pages. beforeDoOperation cancels the four status-marking operations
 * when more than one row is selected and hands every other case to the base class.
 * afterDoOperation opens a new declare page for "new", delegates only "viewflowchart" to the base
 * class, and for "viewtaxrefund" opens the generated refund bills of exactly one selected
 * application.
 */
package kd.taxc.tcvat.formplugin.taxrefund.apply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;

/**
 * @description: 退税申请
 */
public class TaxRefundMultiQueryListPlugin extends AbstractDeclareReportMultiQueryListPlugin {

    /**
     * Passes the row's accountsettype to the opened page under the key "version".
     */
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
        customParams.put("version",object.getString("accountsettype"));
    }
    @Override
    public String getModelNumber() {
        // The model number comes from the TSD001 entry of MultiTableEnum.
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected List<String> getTemplateTypeList() {
        // This is the only template type, and the same string is used as the declaretype filter
        // when refund bills are viewed.
        List<String> types = new ArrayList<>();
        types.add("tcvat_taxrefund");
        return types;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        if ("new".equals(evt.getOperateKey())) {
            // The base class derives querytype from the operate key; it serves both as the page
            // type and as the custom parameter "type".
            String querytype = this.getQuerytype(evt.getOperateKey());
            Map<String, Object> custom = new HashMap<>(16);
            custom.put("type", querytype);
            this.showDeclarePage(querytype, custom, null, null);
        }
        // Only this operation reaches the base class afterDoOperation; all others are handled here
        // alone.
        if("viewflowchart".equals(evt.getOperateKey())){
            super.afterDoOperation(evt);
        }
        if("viewtaxrefund".equals(evt.getOperateKey())){
            ListSelectedRowCollection list = ((BillList) this.getControl("billlistap")).getSelectedRows();
            // Keys are put in a set so duplicates count once; an empty set or more than one key
            // stops with a tip, e.g. two different rows give size 2.
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if(!CollectionUtils.isNotEmpty(collect) || collect.size() > 1){
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "TaxRefundMultiQueryListPlugin_0",
                    "taxc-tcvat", new Object[0]));
                return;
            }
            // With exactly one distinct key, the first selected row holds that key.
            Object pkId = list.get(0).getPrimaryKeyValue();
            DynamicObject declare = BusinessDataServiceHelper.loadSingle(pkId, "tcvat_tax_refund_apply");
            if(declare != null){
                // A refund bill counts as generated only if its declarenum equals the
                // application's billno and its taxcategory is 1.
                QFilter filter = new QFilter("declarenum", "=", declare.getString("billno"))
                    .and("taxcategory", "=", 1L);
                boolean exists = QueryServiceHelper.exists("tpo_tax_refund_info", new QFilter[]{filter});
                if(!exists){
                    this.getView().showErrorNotification(ResManager.loadKDString("当前数据未生成退税单", "TaxRefundMultiQueryListPlugin_1",
                        "taxc-tcvat", new Object[0]));
                    return;
                }
                Map<String, Object> customerParams = new HashMap<>();
                customerParams.put("declaretype", "tcvat_taxrefund");
                customerParams.put("startdate", "");
                customerParams.put("declarenum", declare.getString("billno"));
                // The list opened in a new main tab is limited to refund bills of this declare
                // type and this billno.
                QFilter billListFilter = new QFilter("declaretype", "=", "tcvat_taxrefund").and(new QFilter("declarenum","=",declare.getString("billno")));
                PageShowCommon.showBillList(ShowType.MainNewTabPage, "tpo_tax_refund_info", this.getView(), customerParams, null, billListFilter);
            }

        }
        // Runs for every operation except the two early returns in "viewtaxrefund", so the list
        // also refreshes after "new" and "viewflowchart".
        BillList billList = (BillList)this.getControl("billlistap");
        billList.refresh();
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // status marking operations are only allowed on a single selected row
        if (!"wsq".equals(operateKey) && !"ysq".equals(operateKey) && !"zyts".equals(operateKey) && !"yts".equals(operateKey)
                || args.getListSelectedData().size() <= 1) {
            // Any other operation, or a marking operation with zero or one selected row, goes to
            // the base class; "ysq" with two rows falls to the else branch instead.
            super.beforeDoOperation(args);
        } else {
            // Cancel the marking operation and ask the user to select a single row.
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选中单行进行标识", "TssqbListPlugin_2", "taxc-tcvat", new Object[0]));
        }
    }
}
