/*
 * Configures one-key generation for small-scale VAT taxpayers: policy, accounting and
 * main/attached-table engines in that list order, a confirm dialog for failures, and a status
 * equal to the number of small-scale steps.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.handler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.tcvat.business.service.onekeygenerate.engine.xgmnsr.XgmAccountingEngine;
import kd.taxc.tcvat.business.service.onekeygenerate.engine.xgmnsr.XgmPolicyEngine;
import kd.taxc.tcvat.business.service.onekeygenerate.engine.xgmnsr.XgmZlbEngine;

@SuppressWarnings("rawtypes")
public class XgmnsrHandler extends AbstractEngineHandlerAdapter {

	/**
	 * Created once when the class loads and shared by all instances; the order of the adds is the
	 * order of the returned list.
	 */
	private static final List<IEngine> engineList = new ArrayList<IEngine>() {
		{
			// 取数逻辑
			add(new XgmPolicyEngine());// 适用政策
			add(new XgmAccountingEngine());// 台账计算
			add(new XgmZlbEngine());// 主附表汇总
		}
	};

	@Override
	public List<IEngine> getEngineList() {
		return engineList;
	}

	public void handleException(KDBizException exception, IFormView view, IFormPlugin plugin) {
		// The callback id "handle_onekey_generate_exception" lets the plugin react to the user's
		// OK or Cancel.
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("handle_onekey_generate_exception",
				plugin);
		view.showConfirm(exception.getMessage(), "", MessageBoxOptions.OKCancel, ConfirmTypes.Wait, confirmCallBacks);
	}

	@Override
	protected String getStatus() {
		int size = TaxStepsConstant.getTcvatXgmnsr().size();
		return String.valueOf(size);
	}
}
