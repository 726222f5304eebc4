/*
 * Shows a rule list and an invoice list for one org and tax period, each only when its flag in the
 * custom params is true. initialize builds one set of filters and gives both lists the same
 * filters and sort order: org, skssqq from the first day of startdate, skssqz to the last day of
 * enddate, and draftpurpose. afterCreateNewData collapses the invoice pane when both panes are
 * shown. A click on config opens the rule config list; any other click returns a flag to the
 * parent and closes the form.
 */
package kd.taxc.tcvat.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

public class OutPutCheckPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // ruleFlag and invoiceFlag are read as Boolean and unboxed directly in the if tests, so
        // the caller passes both.
        Boolean ruleFlag = (Boolean) customParams.get("ruleFlag");
        String draftpurpose = (String) customParams.get("draftpurpose");
        // These four filters are built once and shared by both lists.
        QFilter org = new QFilter("org", "=", Long.parseLong(customParams.get("orgid").toString()));
        QFilter skssqq = new QFilter("skssqq", ">=", DateUtils.getDayFirst(DateUtils.stringToDate((String) customParams.get("startdate"))));
        QFilter skssqz = new QFilter("skssqz", "<=", DateUtils.getDayLast(DateUtils.stringToDate((String) customParams.get("enddate"))));
        QFilter draftpurposeFilter = new QFilter("draftpurpose", "=", draftpurpose);
        if (ruleFlag) {
            BillList billList = (BillList) this.getControl("rulelist");
            billList.getFilterParameter().setQFilters(Arrays.asList(org, skssqq, skssqz, draftpurposeFilter));
            // Rows sort by declare type, then invoice org, then newest invoice date first, then
            // invoice code.
            billList.setOrderBy("declaretype, invoiceorg,invoicedate desc, invoicecode");
        } else {
            // When the rule list is not wanted, its whole rulebox container is hidden.
            this.getView().setVisible(Boolean.FALSE, new String[]{"rulebox"});
        }

        Boolean invoiceFlag = (Boolean) customParams.get("invoiceFlag");
        if (invoiceFlag) {
            BillList billList = (BillList) this.getControl("invoicelist");
            billList.getFilterParameter().setQFilters(Arrays.asList(org, skssqq, skssqz, draftpurposeFilter));
            billList.setOrderBy("declaretype, invoiceorg,invoicedate desc, invoicecode");
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"invoicebox"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Boolean ruleFlag = (Boolean) customParams.get("ruleFlag");
        Boolean invoiceFlag = (Boolean) customParams.get("invoiceFlag");
        // Collapsing the invoice pane leaves the rule pane as the expanded one when both are
        // shown.
        if (ruleFlag && invoiceFlag){
            Container invoicebox = (Container)this.getControl("invoicebox");
            invoicebox.setCollapse(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Only the config button is registered here; every other click that reaches click goes to
        // the return-and-close branch.
        this.addClickListeners(new String[]{"config"});
    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Button && ((Button) evt.getSource()).getKey().equals("config")){
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            Map<String, Object> customParams = new HashMap<>();
            // The orgid is copied from this form's params, so the config list opens for the same
            // org.
            customParams.put("orgid", params.get("orgid"));
            customParams.put("parent", "1874049518841207808");
            PageShowCommon.showBillList("bos_templatetreelist", ShowType.MainNewTabPage, "tcvat_sbx_rule_config", this.getView(),customParams, null);
        } else{
            Map<String, Object> map = new HashMap<>();
            // The parent receives {"flag":"true"}, with the flag as a string, both as return data
            // and through returnDataToParent, before the form closes.
            map.put("flag", "true");
            this.getView().setReturnData(map);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }
}
