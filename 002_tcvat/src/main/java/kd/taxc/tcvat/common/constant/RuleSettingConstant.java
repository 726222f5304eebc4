/*
 * Holds string constants for rule settings: groups of long numeric strings under the
 * SIM_VATINVOICE, ZJZT, VEHICLES and TIL_INVOICE_LIST names, the single-digit GET_DATE_TYPE codes,
 * and a numeric string for the prepay declare bill. Going by their comments, the odd date-type
 * codes are the unit-provided ones and the even codes are the finance-entered ones.
 */
package kd.taxc.tcvat.common.constant;

public class RuleSettingConstant {
	
	/**
	 * These numbers are kept as strings, so each matches only an equal string, not a numeric value
	 * or a string with extra padding.
	 */
	public static final String SIM_VATINVOICE = "1163062995127970816";
	
	public static final String SIM_VATINVOICE_AMOUNT = "1163062995136359509";
	
	public static final String SIM_VATINVOICE_TAXAMOUNT = "1163062995136359510";
	
    public static final String SIM_VATINVOICE_ZJZT ="1835580761286481920";

    public static final String SIM_VATINVOICE_ZJZT_AMOUNT ="1835580806685626453";

    public static final String SIM_VATINVOICE_ZJZT_TAXAMOUNT ="1835580806685626454";
    
    public static final String SIM_VATINVOICE_VEHICLES ="1543335746595744768";

    public static final String SIM_VATINVOICE_VEHICLES_AMOUNT ="1543335746671242291";

    public static final String SIM_VATINVOICE_VEHICLES_TAXAMOUNT ="1543335746671242292";

    public static final String TIL_INVOICE_LIST ="1366529236009019392";
    
    public static final String TIL_INVOICE_LIST_EFFECTIVE_TAX_AMOUNT ="1366529236017408023";
	
    /**
     * 5 全年增值税预收款时间-单位提供
     */
    public static String GET_DATE_TYPE_ZYSR = "5";
    /**
     * 6 全年增值税预收款时间-财务录入
     */
    public static String GET_DATE_TYPE_ZYSE = "6";
    /**
     * 1 全年其他销售收入时间-单位提供
     */
    public static String GET_DATE_TYPE_QTSR = "1";

    /**
     * 2 全年其他销售额时间-财务录入
     */
    public static String GET_DATE_TYPE_QTSE = "2";

    /**
     * 3 全年未开票销售收入时间-单位提供
     */
    public static String GET_DATE_TYPE_WKPSR = "3";

    /**
     * 4 全年未开票销售额时间-财务录入
     */
    public static String GET_DATE_TYPE_WKPSE = "4";
    
    /**
	 * tcvat_prepay_declare_bill-预缴主档申报单
	 */
	public static String TCVAT_PREPAY_DECLARE_BILL = "1650823470264705024";
	  
}
