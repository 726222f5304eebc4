/*
 * Holds the string identifiers of VAT declaration working-paper forms, the field keys of the draft
 * edit form and two purpose codes; there are no methods, and callers read the static fields
 * directly. The form identifiers fall into YBNSR_, XGMNSR_ and YBHZ_ sets, and many have a partner
 * ending in _SJJT. Several names share one string, so code holding only the value cannot tell
 * which name produced it. Every XGMNSR_ name except the POLICY_CONFIRM and ACCOUNT_SUMMARY ones
 * equals a YBNSR_ name, the YBNSR_ and XGMNSR_ POLICY_CONFIRM names each equal their _SJJT
 * partner, and YBHZ_HZ_ACCOUNT_SUMMARY equals YBHZ_ACCOUNT_SUMMARY.
 */
package kd.taxc.tcvat.common.constant;

/**
 * Every field from TCVAT_DRAFT_EDIT through YBHZ_PERPRE_DET is static but not final, so none is a
 * compile-time constant. Each read fetches the field's current value at run time, none can be a
 * case label in a switch on a String, and an assignment anywhere changes what every reader sees.
 * Close names can hold different forms: YBNSR_TAX_REDUCTION_SUMMARY is tcvat_taxreduce_summary but
 * YBNSR_TAX_REDUCETION_SUM is tcvat_taxreduce_sum, and YBHZ_DEDUCT_DETAIL and
 * YBHZ_DEDUCTION_DETAIL hold different strings.
 */
public class DraftConstant {
    //底稿编辑
    public static String TCVAT_DRAFT_EDIT = "tcvat_draft_edit";
    /**
     * This key and the eight after it, down to ADJUSTSUMAMOUNT, each hold their own name in lower
     * case, so a search for either spelling finds the same key, and no two of the nine strings are
     * equal.
     */
    public static String CARDCELLNAME = "cardcellname";
    public static String CARDITEMNAME = "carditemname";
    public static String CARDTAXORG = "cardtaxorg";
    public static String CARDORIGINAMOUNT = "cardoriginamount";
    public static String CARDADJUSTAMOUNT = "cardadjustamount";
    public static String CARDTOTALAMOUNT = "cardtotalamount";
    public static String CARDTZSM = "cardtzsm";
    public static String SUMAMOUNT = "sumamount";
    /**
     * Its string ends with the SUMAMOUNT string, so a contains or endsWith test on sumamount
     * matches both keys; compare whole strings with equals to tell them apart.
     */
    public static String ADJUSTSUMAMOUNT = "adjustsumamount";

    /* 一般纳税人增值税纳申‘主表’单据标识 */
    public static String YBNSR_POLICY_CONFIRM = "tcvat_policy_confirm";
    /* 一般纳税人增值税纳申‘主表-集团’单据标识 */
    public static String YBNSR_POLICY_CONFIRM_SJJT = "tcvat_policy_confirm";
    /* 一般纳税人增值税纳申‘销售额汇总表’单据标识 */
    public static String YBNSR_INCOME_SUMMARY = "tcvat_account_summary";
    /* 一般纳税人增值税纳申‘销售额汇总表-集团’单据标识 */
    public static String YBNSR_INCOME_SUMMARY_SJJT = "tcvat_account_sum_sjjt";
    /* 一般纳税人增值税纳申‘销售额明细表’单据标识 */
    public static String YBNSR_INCOME_DETAIL = "tcvat_accdetail_income";
    /* 一般纳税人增值税纳申‘销售额明细表-集团’单据标识 */
    public static String YBNSR_INCOME_DETAIL_SJJT = "tcvat_detail_income_sjjt";
    /* 一般纳税人增值税纳申‘销项发票明细表’单据标识 */
    public static String YBNSR_INCOME_INVOICE_DETAIL = "tcvat_income_invoice";
    /* 一般纳税人增值税纳申‘销项发票明细表-集团’单据标识 */
    public static String YBNSR_INCOME_INVOICE_DETAIL_SJJT = "tcvat_income_invoice_sjjt";
    /* 一般纳税人增值税纳申‘本期抵扣进项税额结构明细表’单据标识 */
    public static String YBNSR_INCOME_TAX_DEDUCTION_SUM = "tcvat_taxdeduce_sum";
    /* 一般纳税人增值税纳申‘本期抵扣进项税额结构明细表-集团’单据标识 */
    public static String YBNSR_INCOME_TAX_DEDUCTION_SUM_SJJT = "tcvat_taxdeduce_sum_sjjt";
    /* 一般纳税人增值税纳申‘税额抵减情况表汇总’单据标识 */
    public static String YBNSR_DIFF_SUMMARY = "tcvat_diffdeduct_temp";
    /* 一般纳税人增值税纳申‘税额抵减情况表汇总-集团’单据标识 */
    public static String YBNSR_DIFF_SUMMARY_SJJT = "tcvat_diffdeduct_sjjt";
    /* 一般纳税人增值税纳申‘税额抵减情况表明细’单据标识 */
    public static String YBNSR_DIFF_DETAIL = "tcvat_accdetail_diff";
    /* 一般纳税人增值税纳申‘税额抵减情况表明细-集团’单据标识 */
    public static String YBNSR_DIFF_DETAIL_SJJT = "tcvat_accdetail_diff_sjjt";
    /* 一般纳税人增值税纳申‘加征减征表（加）’单据标识 */
    public static String YBNSR_JZJT_JXSE_SUMMARY = "tcvat_jzjt_jxse_summary";
    /* 一般纳税人增值税纳申‘加征减征表（加）-集团’单据标识 */
    public static String YBNSR_JZJT_JXSE_SUMMARY_SJJT = "tcvat_jzjt_jxse_sum_sjjt";
    /* 一般纳税人增值税纳申‘加征减征表（加）’明细表单据标识 */
    public static String YBNSR_JZJT_JXSE_ACCDETAIL = "tcvat_jzjt_jxse_accdetail";
    /* 一般纳税人增值税纳申‘转出”无法准确抵扣的进项“汇总表’单据标识 */
    public static String YBNSR_ROLLOUT_SUMMARY = "tcvat_roll_out_summary";
    /* 一般纳税人增值税纳申‘转出”无法准确抵扣的进项“汇总表-集团’单据标识 */
    public static String YBNSR_ROLLOUT_SUMMARY_SJJT = "tcvat_roll_out_sum_sjjt";
    /* 一般纳税人增值税纳申‘转出”无法准确抵扣的进项“明细表’单据标识 */
    public static String YBNSR_ROLLOUT_DETAIL = "tcvat_accdetail_rollout";
    /* 一般纳税人增值税纳申‘转出”无法准确抵扣的进项“明细表-集团’单据标识 */
    public static String YBNSR_ROLLOUT_DETAIL_SJJT = "tcvat_detail_rollout_sjjt";
    /* 一般纳税人增值税纳申‘免抵退税/免退税/本期免退税出口退(免)税汇总表’单据标识 */
    public static String YBNSR_DEDUCTION_SUMMARY = "tcvat_deduction_summary";
    /* 一般纳税人增值税纳申‘免抵退税/免退税/本期免退税出口退(免)税汇总表-集团’单据标识 */
    public static String YBNSR_DEDUCTION_SUMMARY_SJJT = "tcvat_deduction_sum_sjjt";
    /* 一般纳税人增值税纳申‘免抵退税/免退税/本期免退税货物劳务和无形资产出口退税明细表’单据标识 */
    public static String YBNSR_DEDUCTION_DETAIL = "tcvat_deduction_detail";
    /* 一般纳税人增值税纳申‘免抵退税/免退税/本期免退税货物劳务和无形资产出口退税明细表-集团’单据标识 */
    public static String YBNSR_DEDUCTION_DETAIL_SJJT = "tcvat_deduct_detail_sjjt";
    /* 一般纳税人增值税纳申‘免抵退税/免退税/本期免退税海关缴款书明细表’单据标识 */
    public static String YBNSR_DEDUCTION_CUSTOM_DETAIL = "tcvat_customs_detail_bill";
    /* 一般纳税人增值税纳申‘免抵退税/免退税/本期免退税海关缴款书明细表-集团’单据标识 */
    public static String YBNSR_DEDUCTION_CUSTOM_DETAIL_SJJT = "tcvat_customs_detail_sjjt";
    /* 一般纳税人增值税纳申‘抵扣-进项发票明细表’单据标识 */
    public static String YBNSR_DEDUCT_INPUT_AUTH_DETAIL = "tcvat_deduct_input_auth";
    /* 一般纳税人增值税纳申‘抵扣-进项发票明细表-集团’单据标识 */
    public static String YBNSR_DEDUCT_INPUT_AUTH_DETAIL_SJJT = "tcvat_deduct_jzjt_sjjt";
    /* 一般纳税人增值税纳申‘本期抵扣货物劳务和无形资产出口退货明细表’单据标识 */
    public static String YBNSR_DEDUCTION_DETAIL_BILL = "tcvat_deduct_detail_bill";
    /* 一般纳税人增值税纳申‘本期抵扣货物劳务和无形资产出口退货明细表-集团’单据标识 */
    public static String YBNSR_DEDUCTION_DETAIL_BILL_SJJT = "tcvat_deductdetail_sjjt";
    /* 一般纳税人增值税纳申‘减征-城市维护建设税（按地区）表’单据标识 */
    public static String YBNSR_TAX_REDUCTION_SUMMARY = "tcvat_taxreduce_summary";
    /* 一般纳税人增值税纳申‘减征-城市维护建设税（按地区）表-集团’单据标识 */
    public static String YBNSR_TAX_REDUCTION_SUMMARY_SJJT = "tcvat_taxreduce_sum_sjjt";
    /* 一般纳税人增值税纳申‘减征-城市维护建设税（明细）’单据标识 */
    public static String YBNSR_TAX_REDUCTION_DETAIL = "tcvat_taxreduce_detail";
    /* 一般纳税人增值税纳申‘减征-城市维护建设税（明细）-集团’单据标识 */
    public static String YBNSR_TAX_REDUCTION_DETAIL_SJJT = "tcvat_taxreduce_det_sjjt";
    /* 一般纳税人增值税纳申‘应纳城市维护建设税的增值税税额汇总表’单据标识 */
    public static String YBNSR_TAX_REDUCETION_SUM = "tcvat_taxreduce_sum";
    /* 一般纳税人增值税纳申‘应纳城市维护建设税的增值税税额汇总表-集团’单据标识 */
    public static String YBNSR_TAX_REDUCETION_SUM_SJJT = "tcvat_tax_reduce_sum_sjjt";
    /* 一般纳税人增值税纳申‘待抵扣进项税额汇总表’单据标识 */
    public static String YBNSR_WAIT_DEDUCTION_SUMMARY = "tcvat_wait_deduct_summary";
    /* 一般纳税人增值税纳申‘待抵扣进项税额汇总表-集团’单据标识 */
    public static String YBNSR_WAIT_DEDUCTION_SUMMARY_SJJT = "tcvat_waitdeduct_sum_sjjt";
    /* 一般纳税人增值税纳申‘待抵扣进项税额明细表’单据标识 */
    public static String PAGE_WAIT_DEDUCTION_DETAIL = "tcvat_wait_deduction_det";
    /* 一般纳税人增值税纳申‘待抵扣进项税额明细表-集团’单据标识 */
    public static String PAGE_WAIT_DEDUCTION_DETAIL_SJJT = "tcvat_waitdeduct_det_sjjt";
    /* 一般纳税人增值税纳申‘收入加计抵减情况表’单据标识 */
    public static String YBNSR_INCOME_ADD_TEMP = "tcvat_income_add_temp";
    /* 一般纳税人增值税纳申‘收入加计抵减情况表-集团’单据标识 */
    public static String YBNSR_INCOME_ADD_TEMP_SJJT = "tcvat_income_add_tem_sjjt";
    /* 一般纳税人增值税纳申‘预缴税款抵减增值税纳税申报表附列资料汇总表’单据标识 */
    public static String YBNSR_PERPRE_SUMMARY = "tcvat_perpre_summary";
    /* 一般纳税人增值税纳申‘预缴税款抵减增值税纳税申报表附列资料汇总表-集团’单据标识 */
    public static String YBNSR_PERPRE_SUMMARY_SJJT = "tcvat_perpre_sum_sjjt";
    /* 一般纳税人增值税纳申‘预缴税款抵减增值税纳税申报表附列资料明细表’单据标识 */
    public static String YBNSR_PERPRE_DETAIL = "tcvat_accdetail_perpre";
    /* 小规模纳税人申报表-表头*/
    public static String XGMNSR_POLICY_CONFIRM = "tcvat_xgm_policy_confirm";
    /*小规模纳税人增值税纳申‘主表-集团’单据标识*/
    public static String XGMNSR_POLICY_CONFIRM_SJJT = "tcvat_xgm_policy_confirm";
    /*小规模纳税人增值税纳申‘销售额总表’单据标识*/
    public static String XGMNSR_ACCOUNT_SUMMARY = "tcvat_xgm_account_summary";
    /*小规模纳税人增值税纳申‘销售额汇总表-集团’单据标识*/
    public static String XGMNSR_ACCOUNT_SUMMARY_SJJT = "tcvat_xgm_account_sum_jt";
    /*小规模纳税人增值税纳申‘账面已开具的增值税发票的销售额'*/
    public static String XGMNSR_ACCOUNTING_DETAIL = "tcvat_accdetail_income";
    /*小规模纳税人增值税纳申‘扣除后的销售明细表’*/
    public static String XGMNSR_INVOICE_DETAIL = "tcvat_income_invoice";
    /* 小规模纳税人增值税纳申‘减免税款计算表’单据标识 */
    public static String XGMNSR_TAX_DEDUCTION_SUM = "tcvat_taxdeduce_sum";
    /* 小规模纳税人增值税纳申‘减免税款计算表-集团’单据标识 */
    public static String XGMNSR_TAX_DEDUCTION_SUM_SJJT = "tcvat_taxdeduce_sum_sjjt";
    /* 小规模纳税人增值税纳申‘税额抵减情况表汇总’单据标识 */
    public static String XGMNSR_DIFF_SUMMARY = "tcvat_diffdeduct_temp";
    /*小规模纳税人增值税纳申‘税额抵减情况表汇总-集团’单据标识*/
    public static String XGMNSR_DIFF_SUMMARY_SJJT = "tcvat_diffdeduct_sjjt";
    /*小规模纳税人增值税纳申‘税额抵减情况表明细’*/
    public static String XGMNSR_DIFF_DETAIL = "tcvat_accdetail_diff";
    /* 小规模纳税人增值税纳申‘税额抵减情况表明细-集团’单据标识 */
    public static String XGMNSR_DIFF_DETAIL_SJJT = "tcvat_accdetail_diff_sjjt";
    /* 小规模纳税人增值税纳申‘减税汇总表’单据标识 */
    public static String XGMNSR_TAX_REDUCTION_SUMMARY = "tcvat_taxreduce_summary";
    /* 小规模纳税人增值税纳申‘减税汇总表-集团’单据标识 */
    public static String XGMNSR_TAX_REDUCTION_SUMMARY_SJJT = "tcvat_taxreduce_sum_sjjt";
    /* 小规模纳税人增值税纳申‘增值税税款减征计算表’单据标识 */
    public static String XGMNSR_TAX_REDUCTION_DETAIL = "tcvat_taxreduce_detail";
    /* 小规模纳税人增值税纳申‘增值税税款减征计算表-集团’单据标识 */
    public static String XGMNSR_TAX_REDUCTION_DETAIL_SJJT = "tcvat_taxreduce_det_sjjt";
    /* 小规模纳税人增值税纳申‘附加税（费）减免税款计算表’单据标识 */
    public static String XGMNSR_TAX_REDUCETION_SUM = "tcvat_taxreduce_sum";
    /* 小规模纳税人增值税纳申‘附加税（费）减免税款计算表-集团’单据标识 */
    public static String XGMNSR_TAX_REDUCETION_SUM_SJJT = "tcvat_tax_reduce_sum_sjjt";
    /* 一般纳税人合并申报确认表*/
    public static String YBHZ_HZ_POLICY_CONFIRM = "tcvat_ybhz_policy_confirm";
    /* 一般纳税人合并申报销售额汇总表*/
    public static String YBHZ_HZ_ACCOUNT_SUMMARY = "tcvat_hz_account_summary";
    /* 一般纳税人合并申报销售额汇总表-集团*/
    public static String YBHZ_HZ_ACCOUNT_SUMMARY_SJJT = "tcvat_hz_account_sum_sjjt";
    /* 一般纳税人合并申报销售额明细表*/
    public static String YBHZ_HZ_ACCOUNTING_DETAIL = "tcvat_hz_accdetail_income";
    /* 一般纳税人合并申报销项发票明细表*/
    public static String YBHZ_HZ_INVOICE_DETAIL = "tcvat_hz_income_invoice";
    /* 一般纳税人合并申报抵扣汇总表*/
    public static String YBHZ_HZ_TAX_DEDUCTION_SUM = "tcvat_hz_taxdeduce_sum";
    /* 一般纳税人合并申报抵扣汇总表-集团*/
    public static String YBHZ_HZ_TAX_DEDUCTION_SUM_SJJT = "tcvat_hz_taxdeduce_sum_jt";
    /* 一般纳税人合并申报税额抵减汇总表*/
    public static String YBHZ_DIFF_SUMMARY = "tcvat_hz_diffdeduct_temp";
    /* 一般纳税人合并申报税额抵减汇总表-集团*/
    public static String YBHZ_DIFF_SUMMARY_SJJT = "tcvat_hz_diffdeduct_sjjt";
    /* 一般纳税人合并申报税额抵减明细表*/
    public static String YBHZ_DIFF_DETAIL = "tcvat_hz_accdetail_diff";
    /* 一般纳税人合并申报转出无法抵扣汇总表*/
    public static String YBHZ_ROLLOUT_SUMMARY = "tcvat_hz_roll_out_sum";
    /* 一般纳税人合并申报转出无法抵扣汇总表-集团*/
    public static String YBHZ_ROLLOUT_SUMMARY_SJJT = "tcvat_hz_rollout_sum_sjjt";
    /* 一般纳税人合并申报转出无法抵扣明细表*/
    public static String YBHZ_ACCOUNTING_DETAIL = "tcvat_hz_accdetail_rout";
    /* 一般纳税人合并申报销售额总表*/
    public static String YBHZ_ACCOUNT_SUMMARY = "tcvat_hz_account_summary";
    /* 一般纳税人合并申报免抵退税汇总表*/
    public static String YBHZ_DEDUCTION_SUMMARY = "tcvat_hz_deduction_sum";
    /* 一般纳税人合并申报免抵退税汇总表-集团*/
    public static String YBHZ_DEDUCTION_SUMMARY_SJJT = "tcvat_hz_deduction_sum_jt";
    /* 一般纳税人免抵退（免退）明细表*/
    public static String YBHZ_DEDUCT_DETAIL = "tcvat_ybhz_deduct_detail";
    /* 一般纳税人合并申报免抵退（免退）明细表*/
    public static String YBHZ_DEDUCTION_DETAIL = "tcvat_hz_deduct_detail";
    /* 一般纳税人合并申报抵扣-进项发票明细表*/
    public static String YBHZ_DEDUCT_INPUT_AUTH_DETAIL = "tcvat_hz_deduct_inpu_au";
    /* 一般纳税人合并申报减税汇总表*/
    public static String YBHZ_TAX_REDUCTION_SUMMARY = "tcvat_hz_taxreduce_sum";
    /* 一般纳税人合并申报减税汇总表-集团*/
    public static String YBHZ_TAX_REDUCTION_SUMMARY_SJJT = "tcvat_hz_taxreduce_sum_jt";
    /* 一般纳税人合并申报减税明细表*/
    public static String YBHZ_TAX_REDUCTION_DETAIL = "tcvat_hz_taxreduce_deta";
    /* 一般纳税人合并申报应纳城建税汇总表*/
    public static String YBHZ_TAX_REDUCETION_SUM = "tcvat_hz_taxre_summary";
    /* 一般纳税人合并申报应纳城建税汇总表-集团*/
    public static String YBHZ_TAX_REDUCETION_SUM_SJJT = "tcvat_hz_taxre_summary_jt";
    /* 一般纳税人合并待抵扣进项汇总表*/
    public static String YBHZ_HZ_WAIT_DEDUCT_SUM = "tcvat_hz_wait_deduct_sum";
    /* 一般纳税人合并待抵扣进项汇总表-集团*/
    public static String YBHZ_HZ_WAIT_DEDUCT_SUM_SJJT = "tcvat_hzwaitdeduct_sum_jt";
    /* 一般纳税人合并待抵扣进项明细表*/
    public static String YBHZ_HZ_WAIT_DEDUCT_DET = "tcvat_hz_wait_deduct_det";
    /* 合并申报收入加计抵减*/
    public static String YBHZ_HZ_INCOME_ADD_TEM = "tcvat_hz_income_add_tem";
    /* 合并申报收入加计抵减-集团*/
    public static String YBHZ_HZ_INCOME_ADD_TEM_SJJT = "tcvat_hz_income_add_sjjt";
    /* 合并申报预缴抵减汇总*/
    public static String YBHZ_PERPRE_SUM = "tcvat_hz_perpre_sum";
    /* 合并申报预缴抵减汇总-集团*/
    public static String YBHZ_PERPRE_SUM_SJJT = "tcvat_hz_perpre_sum_jt";
    /* 合并申报预缴抵减明细*/
    public static String YBHZ_PERPRE_DET = "tcvat_hz_perpre_det";


    /**
     * Unlike every field above, this one and DRAFT_PURPOSE_NSSB are final with literal
     * initializers, which makes them compile-time constants. Java copies the string into each
     * class that refers to them, so a changed value reaches those callers only after they are
     * recompiled.
     */
    public static final String DRAFT_PURPOSE_SJJT = "sjjt";
    /**
     * This holds a different string from DRAFT_PURPOSE_SJJT, so an equals test or a switch on a
     * purpose value can tell the two apart. Because both are constants, they can serve as case
     * labels, and any other string matches neither.
     */
    public static final String DRAFT_PURPOSE_NSSB = "nssb";

}
