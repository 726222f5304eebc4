/*
 * Base plugin for the sign and undo-sign lists. It retitles the form when it is opened with source
 * undosign, and on btnok it submits the billlistap selection against tcvat_input_invoice_sign
 * through InputRolloutService.
 */
package kd.taxc.tcvat.formplugin.identification.abstraction;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.taxc.tcvat.business.service.identification.InputRolloutService;

/**
 * 进项返利发票标识(取消标识列表/标识列表)
 *
 */
public class AbstractInputSingList extends AbstractFormPlugin{

	public static final String ENTITY_NAME = "tcvat_input_invoice_sign";
 
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("btnok");
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		FormShowParameter showParameter = (FormShowParameter) e.getSource();
		String source = (String) showParameter.getCustomParam("source"); 
		// Any other source, including a missing one, keeps the form's configured caption.
		if("undosign".equals(source)) {
			showParameter.setCaption(ResManager.loadKDString("取消标识", "AbstractInputSingList_0", "taxc-tcvat", new Object[0]));
		}

	}  
	
	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		// Only btnok is handled; other clicks pass with no action.
		if("btnok".equals(control.getKey())) {
			BillList billlist = this.getControl("billlistap");
			InputRolloutService.submitUodoSignClick(this.getView(), billlist, ENTITY_NAME);
		} 
	}
 
 
}
