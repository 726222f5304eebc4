/*
 * Holds one fixed map from four amount field names to their replacement names, filled once at
 * class load; getAmountFieldSwapMap returns that same mutable instance.
 */
package kd.taxc.tcvat.common.constant;

import java.util.HashMap;
import java.util.Map;

public class TaxRuleConstant {

	private final static Map<String, String> amountFieldSwapMap = new HashMap<>();

	static {
		amountFieldSwapMap.put("openinglocalcurrency", "subopeninglocalcurrency");
		amountFieldSwapMap.put("closinglocalcurrency", "subclosinglocalcurrency");
		amountFieldSwapMap.put("creditlocalcurrency", "creditcurrentamount");
		amountFieldSwapMap.put("debitlocalcurrency", "debitcurrentamount");
	}

	public static Map<String, String> getAmountFieldSwapMap() {
		return amountFieldSwapMap;
	}

}
