/*
 * Popup plugin for prepaid-tax details; its right-list query does nothing and its check defers to
 * the parent class.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.util.Map;

import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

/**
 * 已预缴税额明细
 */
@Deprecated
public class HzWithholdingDetailsFormPlugin extends AbstractEditPopFormPlugin {

	/**
	 * The body is empty, so no right-hand list is loaded.
	 */
	@Override
	public void queryRightList(Map<String, Object> customParams) {

	}

	/**
	 * 参数校验
	 */
	protected boolean check(Map<String, Object> customParams) {
		return super.check(customParams);
	}
}
