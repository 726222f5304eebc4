/*
 * Builds fixed two-level lookup tables from a plugin name string and a clicked key to a tcvat_
 * identifier. A static block fills eight key-to-identifier maps, four under the list heading and
 * four under the change heading, then registers each one under a plugin name in one outer map.
 * Callers get the outer map from getBranchPluginTab and look up the plugin name first, then the
 * key. For example, HzAccountSelectFormPlugin then income gives tcvat_hz_income_list. A miss at
 * either level returns null from HashMap.get, so callers must check the inner map before using it.
 */
package kd.taxc.tcvat.common.constant;

import java.util.HashMap;
import java.util.Map;

public class SelectTabConstant {

	/**
	 * The four list maps share key names such as income, diff and taxreduction, so the same key
	 * resolves to a different identifier depending on which map the plugin name picks.
	 */
	private static final Map<String, String> YBNSR_SELECT_TAB = new HashMap<>();
	private static final Map<String, String> XGMNASR_SELECT_TAB = new HashMap<>();
	private static final Map<String, String> MASTER_SELECT_TAB = new HashMap<>();
	private static final Map<String, String> BRANCH_SELECT_TAB = new HashMap<>();
	/**
	 * The four edit maps are keyed by amount field names, not tabs, and many keys share one value,
	 * so the value alone does not tell which field was clicked.
	 */
	private static final Map<String, String> YBNSR_EDIT_SELECT_TAB = new HashMap<>();
	private static final Map<String, String> HZ_EDIT_SELECT_TAB = new HashMap<>();
	private static final Map<String, String> XGMNSR_EDIT_SELECT_TAB = new HashMap<>();
	private static final Map<String, String> YJSKB_EDIT_SELECT_TAB = new HashMap<>();

	/**
	 * Assigned only at the end of the static block, it holds the inner maps by reference, so a put
	 * into any inner map after class load is also visible through this outer map.
	 */
	private static final Map<String, Map<String, String>> BRANCH_PLUGIN_TAB;
	static {
		// 清单
		YBNSR_SELECT_TAB.put("income", "tcvat_income_list");
		YBNSR_SELECT_TAB.put("diff", "tcvat_diff_page");
		YBNSR_SELECT_TAB.put("deduction", "tcvat_deduction_list");
		YBNSR_SELECT_TAB.put("deduct", "tcvat_deduct_list");
		YBNSR_SELECT_TAB.put("jzjtjxse", "tcvat_jzjt_jxse_list");
		YBNSR_SELECT_TAB.put("rollout", "tcvat_roll_out_list");
		YBNSR_SELECT_TAB.put("decrease", "tcvat_income_add_deduct");
		YBNSR_SELECT_TAB.put("taxreduction", "tcvat_taxreduce_account");
		YBNSR_SELECT_TAB.put("waitdeduction", "tcvat_wait_deduction_list");
		YBNSR_SELECT_TAB.put("perpre", "tcvat_perpre_list");

		XGMNASR_SELECT_TAB.put("income", "tcvat_xgm_income_list");
		XGMNASR_SELECT_TAB.put("diff", "tcvat_xgm_diff_page");
		XGMNASR_SELECT_TAB.put("currenttaxpayment", "tcvat_xgm_current_pay");
		// tcvat_taxreduce_account is also the target for taxreduction in YBNSR_SELECT_TAB, so both
		// plugins open the same identifier for that key.
		XGMNASR_SELECT_TAB.put("taxreduction", "tcvat_taxreduce_account");

		MASTER_SELECT_TAB.put("income", "tcvat_hz_income_list");
		// Only this map has ybhz_income, fzprepay and assign, so looking these keys up under any
		// other plugin name returns null.
		MASTER_SELECT_TAB.put("ybhz_income", "tcvat_ybhz_income_list");
		MASTER_SELECT_TAB.put("diff", "tcvat_hz_diff_page");
		MASTER_SELECT_TAB.put("deduction", "tcvat_hz_deduction_list");
		MASTER_SELECT_TAB.put("deduct", "tcvat_hz_deduct_list");
		MASTER_SELECT_TAB.put("rollout", "tcvat_hz_roll_out_list");
		MASTER_SELECT_TAB.put("decrease", "tcvat_hz_income_add_ded");
		MASTER_SELECT_TAB.put("taxreduction", "tcvat_hz_taxreduce_accou");
		MASTER_SELECT_TAB.put("fzprepay", "tcvat_hz_fzjg_taxpay");
		MASTER_SELECT_TAB.put("assign", "tcvat_ybhz_assign_list");
		MASTER_SELECT_TAB.put("waitdeduction", "tcvat_hz_wait_deduct_list");
		MASTER_SELECT_TAB.put("perpre", "tcvat_hz_perpre_list");

		BRANCH_SELECT_TAB.put("income", "tcvat_fz_income_list");
		BRANCH_SELECT_TAB.put("prepay", "tcvat_fz_prepay_list");
		BRANCH_SELECT_TAB.put("diff", "tcvat_fz_diff_page");
		BRANCH_SELECT_TAB.put("deduction", "tcvat_fz_deduction_list");
		BRANCH_SELECT_TAB.put("rollout", "tcvat_fz_roll_out_list");
		BRANCH_SELECT_TAB.put("taxreduction", "tcvat_fztaxreduce_account");


		// 变更

		YBNSR_EDIT_SELECT_TAB.put("specialtaxamount", "tcvat_accdetail_list");
		YBNSR_EDIT_SELECT_TAB.put("specialinvoiceamount", "tcvat_accdetail_list");
		YBNSR_EDIT_SELECT_TAB.put("otherinvoiceamount", "tcvat_accdetail_list");
		YBNSR_EDIT_SELECT_TAB.put("othertaxamount", "tcvat_accdetail_list");
		YBNSR_EDIT_SELECT_TAB.put("accountingamount", "tcvat_accdetail_list");
		YBNSR_EDIT_SELECT_TAB.put("nonetaxamount", "tcvat_accdetail_list");
		YBNSR_EDIT_SELECT_TAB.put("currentamount", "tcvat_accdetail_list");
		YBNSR_EDIT_SELECT_TAB.put("deductamount", "tcvat_accdetail_list");
		YBNSR_EDIT_SELECT_TAB.put("inputtax", "tcvat_accdetail_list");
		// count, amount and taxamount all go to the input invoice dialog, not to the detail list
		// used by the amount keys above.
		YBNSR_EDIT_SELECT_TAB.put("count", "tcvat_input_inv_dialog");
		YBNSR_EDIT_SELECT_TAB.put("amount", "tcvat_input_inv_dialog");
		YBNSR_EDIT_SELECT_TAB.put("taxamount", "tcvat_input_inv_dialog");
		YBNSR_EDIT_SELECT_TAB.put("inputtaxamount", "tcvat_deduct_input_auth_l");
		YBNSR_EDIT_SELECT_TAB.put("jzjtrolloutamount", "tcvat_rollout_amount_list");
		// record maps to tcvat_draft_edit_list in all four edit maps, and it is the only key that
		// all four share.
		YBNSR_EDIT_SELECT_TAB.put("record", "tcvat_draft_edit_list");
		YBNSR_EDIT_SELECT_TAB.put("waitdeduction", "tcvat_accdetail_list");

		HZ_EDIT_SELECT_TAB.put("specialinvoiceamount", "tcvat_ybhz_accdetail_list");
		HZ_EDIT_SELECT_TAB.put("specialtaxamount", "tcvat_ybhz_accdetail_list");
		HZ_EDIT_SELECT_TAB.put("otherinvoiceamount", "tcvat_ybhz_accdetail_list");
		HZ_EDIT_SELECT_TAB.put("othertaxamount", "tcvat_ybhz_accdetail_list");
		HZ_EDIT_SELECT_TAB.put("noneinvoiceamount", "tcvat_ybhz_accdetail_list");
		HZ_EDIT_SELECT_TAB.put("nonetaxamount", "tcvat_ybhz_accdetail_list");
		// Unlike the other amount keys in this map, currentamount and deductamount go to the hz
		// detail list rather than the ybhz one.
		HZ_EDIT_SELECT_TAB.put("currentamount", "tcvat_hz_accdetail_list");
		HZ_EDIT_SELECT_TAB.put("deductamount", "tcvat_hz_accdetail_list");
		HZ_EDIT_SELECT_TAB.put("count", "tcvat_hz_input_inv_dialog");
		HZ_EDIT_SELECT_TAB.put("amount", "tcvat_hz_input_inv_dialog");
		HZ_EDIT_SELECT_TAB.put("taxamount", "tcvat_hz_input_inv_dialog");
		HZ_EDIT_SELECT_TAB.put("inputtaxamount", "tcvat_hz_deduct_inp_au_l");
		HZ_EDIT_SELECT_TAB.put("waitdeduction", "tcvat_ybhz_accdetail_list");
		//结转下期
		HZ_EDIT_SELECT_TAB.put("accountingamount", "tcvat_hz_rollout_amo_list");
		//结转进项税
		HZ_EDIT_SELECT_TAB.put("jzjtrolloutamount", "tcvat_hz_rollout_amo_list");
		HZ_EDIT_SELECT_TAB.put("record", "tcvat_draft_edit_list");
		
		XGMNSR_EDIT_SELECT_TAB.put("specialtaxamount", "tcvat_accdetail_list");
		XGMNSR_EDIT_SELECT_TAB.put("specialinvoiceamount", "tcvat_accdetail_list");
		XGMNSR_EDIT_SELECT_TAB.put("otherinvoiceamount", "tcvat_accdetail_list");
		XGMNSR_EDIT_SELECT_TAB.put("othertaxamount", "tcvat_accdetail_list");
		XGMNSR_EDIT_SELECT_TAB.put("noneinvoiceamount", "tcvat_accdetail_list");
		XGMNSR_EDIT_SELECT_TAB.put("nonetaxamount", "tcvat_accdetail_list");
		XGMNSR_EDIT_SELECT_TAB.put("currentamount", "tcvat_accdetail_list");
		XGMNSR_EDIT_SELECT_TAB.put("record", "tcvat_draft_edit_list");

		YJSKB_EDIT_SELECT_TAB.put("salesamount", "tcvat_pre_accdetail_list");
		YJSKB_EDIT_SELECT_TAB.put("deductionamount", "tcvat_pre_accdetail_list");
		YJSKB_EDIT_SELECT_TAB.put("record", "tcvat_draft_edit_list");
		// 点击前端插件名取值
		BRANCH_PLUGIN_TAB = new HashMap<>();
		// A lookup key must match these strings exactly, including case and underscores such as
		// Hz_EditSelectFormPlugin; any other spelling gets null.
		BRANCH_PLUGIN_TAB.put("AccountSelectFormPlugin", YBNSR_SELECT_TAB);
		BRANCH_PLUGIN_TAB.put("SmallScaleAccountSelectFormPlugin", XGMNASR_SELECT_TAB);
		BRANCH_PLUGIN_TAB.put("BranchAccountSelectFormPlugin", BRANCH_SELECT_TAB);
		BRANCH_PLUGIN_TAB.put("HzAccountSelectFormPlugin", MASTER_SELECT_TAB);
		BRANCH_PLUGIN_TAB.put("EditSelectFormPlugin", YBNSR_EDIT_SELECT_TAB);
		BRANCH_PLUGIN_TAB.put("Hz_EditSelectFormPlugin", HZ_EDIT_SELECT_TAB);
		BRANCH_PLUGIN_TAB.put("Small_EditSelectFormPlugin", XGMNSR_EDIT_SELECT_TAB);
		BRANCH_PLUGIN_TAB.put("Yjskb_EditSelectFormPlugin", YJSKB_EDIT_SELECT_TAB);
	}

	/**
	 * Returns the same mutable instance on every call, not a copy, so a change made by one caller
	 * alters the lookups of every later caller.
	 */
	public static  Map<String, Map<String, String>> getBranchPluginTab() {
		return BRANCH_PLUGIN_TAB;
	}
}
