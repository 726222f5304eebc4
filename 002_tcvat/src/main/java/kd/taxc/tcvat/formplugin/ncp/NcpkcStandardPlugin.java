/*
 * A bill plugin for a standard record with a start and end date and two base-data product fields.
 * Quick-add from cpmc and hyncpmc opens in a non-modal window. The useorg picker is filtered
 * through OrgUtils. When enddate changes, NcpkcStandardService validates it against the current
 * startdate. If the service returns a non-blank message, the tip is shown and the previous end
 * date is put back.
 */
package kd.taxc.tcvat.formplugin.ncp;

import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.tcvat.business.service.ncp.NcpkcStandardService;

public class NcpkcStandardPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * One service instance per plugin, used only for the date check.
     */
    private NcpkcStandardService ncpkcStandardService = new NcpkcStandardService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit cpmcEdit = this.getControl("cpmc");
        BasedataEdit hyncpmcEdit = this.getControl("hyncpmc");
        cpmcEdit.addBeforeQuickAddNewListener(evt -> {
            evt.getShowParameter().getOpenStyle().setShowType(ShowType.NonModal);
        });
        hyncpmcEdit.addBeforeQuickAddNewListener(evt -> {
            evt.getShowParameter().getOpenStyle().setShowType(ShowType.NonModal);
        });

        BasedataEdit base = (BasedataEdit) getView().getControl("useorg");
        // The listener is attached only when the form actually has a useorg control.
        if (Objects.nonNull(base)) {
            base.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Passing null for every extra condition applies only OrgUtils' default organisation
        // filter.
        OrgUtils.addFilterByConditionBeforeF7Select(event, getView(),null,null,null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        String name = e.getProperty().getName();
        // Only an enddate edit triggers validation; changing startdate afterwards is not rechecked
        // here.
        if("enddate".equals(name)){
            Date enddate = (Date)changeSet[0].getNewValue();
            Date startdate = (Date) this.getModel().getValue("startdate");
            String errMsg =  ncpkcStandardService.checkDate(startdate, enddate);
            if(StringUtils.isNotBlank(errMsg)){
                this.getView().showTipNotification(errMsg);
                // Restoring the old value keeps the model from holding a range the service
                // rejected.
                this.getModel().setValue("enddate",changeSet[0].getOldValue());
            }
        }

    }

}
