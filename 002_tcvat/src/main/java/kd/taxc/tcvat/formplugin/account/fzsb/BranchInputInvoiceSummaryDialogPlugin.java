/*
 * Deprecated dialog plugin. When new data is created, it limits the billlistap list control to
 * rows whose pid equals the pid custom parameter passed by the opener.
 */
package kd.taxc.tcvat.formplugin.account.fzsb;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

@Deprecated
public class BranchInputInvoiceSummaryDialogPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e)
    {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        Object pid = customParams.get("pid");
        BillList billList = (BillList) this.getControl("billlistap");
        billList.setFilter(new QFilter("pid","=",pid));
    }
}
