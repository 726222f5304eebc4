/*
 * Drives the sign list dialog opened from the invoice identification page. It narrows the bill
 * list through InputRolloutService on initialize and adds item-click handling for btnok and
 * btncancel on top of the base click handling. It records in the page cache whether the confirm
 * button was pressed: beforeClick writes that flag and beforeClosed reads it. When the dialog
 * closes without confirmation, the parent receives operatortype cancel and a cancel operation
 * dialog is issued.
 */
package kd.taxc.tcvat.formplugin.identification;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.BillList;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.tcvat.business.service.identification.InputRolloutService;
import kd.taxc.tcvat.formplugin.identification.abstraction.AbstractInputSingList;

/**
 * 进项返利签收取消标识签收
 *
 */
public class InputSignListPlugin extends AbstractInputSingList implements ItemClickListener {

    @Override
    public void registerListener(EventObject e){
		// Keeps the base registration of the btnok click listener, whose click handler submits the
		// selected list rows.
		super.registerListener(e);
		this.addItemClickListeners("btnok", "btncancel");
    }
    @Override
    public void initialize() {
        BillList billlist = this.getControl("billlistap");
        // Hands the field, operator and value triple (invoicepkid, !=, 1) to InputRolloutService
        // along with the view and the list control.
        InputRolloutService.initialize("invoicepkid", "!=", "1",  this.getView(), billlist);
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Button btn = (Button)evt.getSource();
        String itemKey = btn.getKey();

        String operateName_0 = ResManager.loadKDString("确定", "InputSignListPlugin_0", "taxc-tcvat", new Object[0]);
        String operateDescription_0 =  String.format(ResManager.loadKDString("取消标识成功", "InputSignListPlugin_1", "taxc-tcvat", new Object[0]));
        if("btnok".equals(itemKey)){
            OperatorDialogUtils.operateDialog("zzs","tcvat_input_sign_list",operateName_0,operateDescription_0);
            // The flag is set here, before the dialog closes, so beforeClosed finds it and skips
            // the cancel path; any non-null value counts.
            this.getPageCache().put("btnok","true");
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String  btnok = this.getPageCache().get("btnok");
        // No flag means btnok was never clicked, so the parent receives operatortype cancel;
        // AbstractInvoiceIdentification's closedCallBack skips its refresh for
        // tcvat_input_sign_list whenever that key is present.
        if(null == btnok){
            HashMap res = new HashMap();
            res.put("operatortype", "cancel");
            this.getView().returnDataToParent(res);

            String operateName_1 = ResManager.loadKDString("取消", "InputSignListPlugin_2", "taxc-tcvat", new Object[0]);
            String operateDescription_1 =  String.format(ResManager.loadKDString("取消成功", "InputSignListPlugin_3", "taxc-tcvat", new Object[0]));
            OperatorDialogUtils.operateDialog("zzs","tcvat_input_sign_list",operateName_1,operateDescription_1);
        }
    }
    }
