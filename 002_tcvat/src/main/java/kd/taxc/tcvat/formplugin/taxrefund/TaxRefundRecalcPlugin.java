/*
 * Dialog form: registerListener wires the OK button, and click checks that the organization and
 * both ends of the period are filled. If all are filled, it returns them to the parent and closes;
 * if any is missing, it shows a tip and stays open.
 */
package kd.taxc.tcvat.formplugin.taxrefund;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tcvat.common.constant.TaxrefundConstant;

/**
 * 留抵退税台账重新计算弹窗：选择组织与所属期，确定后返回给台账列表
 */
public class TaxRefundRecalcPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(TaxrefundConstant.OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Every registered click reaches this handler, so the control key is checked first.
        if (!TaxrefundConstant.OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue(TaxrefundConstant.ORGID);
        Object skssqq = this.getModel().getValue(TaxrefundConstant.SKSSQQ);
        Object skssqz = this.getModel().getValue(TaxrefundConstant.SKSSQZ);
        // All three values are required; a missing one stops the step before anything is returned
        // or closed.
        if (org == null || skssqq == null || skssqz == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织和所属期。", "TaxRefundRecalcPlugin_0", "taxc-tcvat", new Object[0]));
            return;
        }
        Map<String, Object> data = new HashMap<>();
        // The org is passed as its id string, and the two dates are passed as the model holds
        // them.
        data.put(TaxrefundConstant.ORGID, org.getString("id"));
        data.put(TaxrefundConstant.SKSSQQ, skssqq);
        data.put(TaxrefundConstant.SKSSQZ, skssqz);
        this.getView().returnDataToParent(data);
        this.getView().close();
    }
}
