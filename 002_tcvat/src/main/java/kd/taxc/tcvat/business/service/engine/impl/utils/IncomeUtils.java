/*
 * Builds summary rows for VAT income reduction data and offers small helpers for totals and rule
 * lookup. Both groupSummaryData overloads keep only rows whose taxreductiontype is "1" and group
 * them by reduction id, code and name. They sum an amount per group and turn each non-zero group
 * into a new summary DynamicObject numbered from 4. The overloads differ in the target entity, the
 * amount field and the period fields they stamp. The static rate map is filled once when the class
 * loads and is then only read through getDiffRates.
 */
package kd.taxc.tcvat.business.service.engine.impl.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.constant.DraftConstant;

public class IncomeUtils {
	
	/**
	 * Static map from six reduction-type codes to rate labels, filled by the static block below;
	 * two of the codes share the same label.
	 */
	private static final Map<String, String> diff_rates = new HashMap<>();
	
	private static final String FIELD_SEPARATER = "|";
	

	static {
        diff_rates.put("VAT_CEKCLX_001", "13%");
        diff_rates.put("VAT_CEKCLX_002", "9%");
        diff_rates.put("VAT_CEKCLX_003", "6%");
        diff_rates.put("VAT_CEKCLX_004", "6%");
        diff_rates.put("VAT_CEKCLX_005", "5%");
        diff_rates.put("VAT_CEKCLX_006", "3%");
    }
	
	/**
	 * Returns the static map itself rather than a copy, so a caller that changes it changes what
	 * every later caller sees.
	 */
	public static Map<String, String> getDiffRates() {
        return diff_rates;
    }
	
	/**
	 * 按减免代码、名称分组汇总（按引擎类型取金额字段）
	 * @param type
	 * @param model
	 * @param summaryOriginalList
	 * @return
	 */
	public static List<DynamicObject> groupSummaryData(String type, TcvatEngineModel model, List<DynamicObject> summaryOriginalList) {
		// summaryGroupList holds the filtered input rows; summaryGroupDataList is the result. An
		// empty input gives an empty result, and a null input throws NullPointerException at
		// size().
		List<DynamicObject> summaryGroupList = new ArrayList<>();
		List<DynamicObject> summaryGroupDataList = new ArrayList<>();
		if (summaryOriginalList.size() > 0) {
            for (DynamicObject dynamicObject : summaryOriginalList) {
                //多次加计合计，多次减计提前判断过滤，这里只有 一次的 加计和 减计
                if (StringUtils.equals("1", dynamicObject.getString("taxreductiontype"))) {
                	summaryGroupList.add(dynamicObject);
                } 
            }
            //加计 减计 合计 拼分录
            if (summaryGroupList.size() > 0) {
            	// The serialno of the first kept row is stamped on every summary, even if later
            	// rows carry a different one.
            	String serialno = summaryGroupList.get(0).getString("serialno");
            	Map<String, List<DynamicObject>> currentDataMap = new HashMap<>(summaryGroupList.size());
            	for (DynamicObject dynamicObject : summaryGroupList) {
            		String code = dynamicObject.getString("taxreductioncode");
            		String name = dynamicObject.getString("taxreductionname");
            		Long id = dynamicObject.getLong("taxreductionid");
            		//一般情况不会相同，代码加名称相同， 则是同一规则信息-入数组
            		String uniqueKey = id + FIELD_SEPARATER + code + FIELD_SEPARATER + name;
            		// A list is never empty once it is stored, so this test acts as containsKey.
            		// Rows are appended to their group in input order.
            		if (null != currentDataMap.get(uniqueKey) && currentDataMap.get(uniqueKey).size() > 0) {
        				List<DynamicObject> collection = currentDataMap.get(uniqueKey);
        				collection.add(dynamicObject);
        				currentDataMap.put(uniqueKey, collection);
        			} else {
        				List<DynamicObject> collection = new ArrayList<>();
        				collection.add(dynamicObject);
        				currentDataMap.put(uniqueKey, collection);
        			}
            	} 
            	// Row numbers (ewbhxh) start at 4 and rise only for groups that are kept. The
            	// order follows HashMap iteration, not input order.
            	int index = 4;
            	for (Map.Entry<String, List<DynamicObject>> entry : currentDataMap.entrySet()) {
    				// The target entity type is looked up once per group, through the metadata
    				// name mapped to "tcvat_taxdeduce_sum".
    				MainEntityType entityType = EntityMetadataCache.getDataEntityType(model.getDraftMetaDataDTO().getIncome().getDetailMetaDataNameMap().get("tcvat_taxdeduce_sum"));
    				DynamicObject summary = new DynamicObject(entityType);
    				
		        	summary.set("serialno", serialno);
		            
		            String key = entry.getKey(); // id - code - name
		            // String.split takes a regex, so the pipe must be escaped. The -1 limit keeps
		            // trailing empty strings, so an empty name still fills strings[2]. A code or
		            // name that contains "|" would shift the parts.
		            String[] strings = key.split("\\" + FIELD_SEPARATER, -1); // 转义分隔符
		            BigDecimal currentTotalAmount = BigDecimal.ZERO;
		            
		            for (DynamicObject dyo : entry.getValue()) {
		            	String property = "taxamount";
		            	// The SmallScaleIncomeEngine type sums totalinvoiceamount, and every other
		            	// type sums taxamount. For example, two rows in one group with 100 and 50
		            	// give a mzzzsxmxse of 150.
		            	if("SmallScaleIncomeEngine".equals(type)) {
		            		property = "totalinvoiceamount";
		            	} 
		            	currentTotalAmount = currentTotalAmount.add(dyo.getBigDecimal(property));
		            }
		            // A group that nets to zero, such as 80 and -80, yields no summary and does
		            // not use up a row number. The next kept group still gets the next free index.
		            if(currentTotalAmount.compareTo(BigDecimal.ZERO) == 0) {
		            	continue;
		            }
		            summary.set("mzzzsxmxse", currentTotalAmount);
		            summary.set("creater", RequestContext.get().getUserId());
		            summary.set("createdate", new Date());
		            summary.set("modifier", RequestContext.get().getUserId());
		            summary.set("modifydate", new Date());
		            summary.set("ewbhxh", index);
		            summary.set("taxreductionid", Long.parseLong(strings[0]));
		            summary.set("taxreductioncode", strings[1]);
		            summary.set("taxreductionname", strings[2]);
		            summary.set("uniquekey", strings[1] + FIELD_SEPARATER + strings[2]);
		            summary.set("org", model.getOrgId());
		            summary.set("taxperiod", model.getCustom().get("taxperiod"));
		            // For the two engine types, the taxperiod set from the custom map is
		            // overwritten with the first seven characters of the start date string. A
		            // deadline is also added.
		            if("SmallScaleIncomeEngine".equals(type) || "IncomeEngine".equals(type)) {
		            	summary.set("taxperiod", model.getStartDate().substring(0, 7));
		            	summary.set("deadline", model.getCustom().get("deadLine"));
		            }
		            summaryGroupDataList.add(summary);
		            index++;
		        }
            }
		}
		return summaryGroupDataList;
	}

	/**
	 * 按减免代码、名称分组汇总税额（带起止日期）
	 * @param orgid
	 * @param model
	 * @param summaryOriginalList
	 * @return
	 */
	public static List<DynamicObject> groupSummaryData(Long orgid, TcvatEngineModel model, List<DynamicObject> summaryOriginalList) {
		// Works like the type-based overload, but the entity comes from
		// DraftConstant.YBHZ_HZ_TAX_DEDUCTION_SUM. It always sums taxamount and stamps a start
		// date, an end date and the taxpayer type instead of taxperiod.
		DraftMetaDataDTO draftMetaDataDTO = model.getDraftMetaDataDTO();
		Map<String, String> incomeSummaryDetailMap = draftMetaDataDTO.getIncome().getDetailMetaDataNameMap();
		List<DynamicObject> summaryGroupList = new ArrayList<>();
		List<DynamicObject> summaryGroupDataList = new ArrayList<>();
		if (summaryOriginalList.size() > 0) {
            for (DynamicObject dynamicObject : summaryOriginalList) {
                //多次加计合计，多次减计提前判断过滤，这里只有 一次的 加计和 减计
                if (StringUtils.equals("1", dynamicObject.getString("taxreductiontype"))) {
                	summaryGroupList.add(dynamicObject);
                } 
            }
            //加计 减计 合计 拼分录
            if (summaryGroupList.size() > 0) {
            	String serialno = summaryGroupList.get(0).getString("serialno");
            	Map<String, List<DynamicObject>> currentDataMap = new HashMap<>(summaryGroupList.size());
            	for (DynamicObject dynamicObject : summaryGroupList) {
            		String code = dynamicObject.getString("taxreductioncode");
            		String name = dynamicObject.getString("taxreductionname");
            		Long id = dynamicObject.getLong("taxreductionid");
            		//一般情况不会相同，代码加名称相同， 则是同一规则信息-入数组
            		String uniqueKey = id + FIELD_SEPARATER + code + FIELD_SEPARATER + name;
            		if (null != currentDataMap.get(uniqueKey) && currentDataMap.get(uniqueKey).size() > 0) {
        				List<DynamicObject> collection = currentDataMap.get(uniqueKey);
        				collection.add(dynamicObject);
        				currentDataMap.put(uniqueKey, collection);
        			} else {
        				List<DynamicObject> collection = new ArrayList<>();
        				collection.add(dynamicObject);
        				currentDataMap.put(uniqueKey, collection);
        			}
            	} 
            	
            	// Numbering starts at 4 and skips zero groups, the same as the other overload.
            	int index = 4;
            	for (Map.Entry<String, List<DynamicObject>> entry : currentDataMap.entrySet()) {

		            MainEntityType entityType =
		                    EntityMetadataCache.getDataEntityType(incomeSummaryDetailMap.get(DraftConstant.YBHZ_HZ_TAX_DEDUCTION_SUM));
		            DynamicObject summary = new DynamicObject(entityType);
		        	summary.set("serialno", serialno);
		            
		            String key = entry.getKey(); // id - code - name
		            String[] strings = key.split("\\" + FIELD_SEPARATER, -1); // 转义分隔符
		            BigDecimal currentTotalAmount = BigDecimal.ZERO;
		            
		            for (DynamicObject dyo : entry.getValue()) {
		            	currentTotalAmount = currentTotalAmount.add(dyo.getBigDecimal("taxamount"));
		            }
		            if(currentTotalAmount.compareTo(BigDecimal.ZERO) == 0) {
		            	continue;
		            }
		            summary.set("mzzzsxmxse", currentTotalAmount);
		            summary.set("creater", RequestContext.get().getUserId());
		            summary.set("createdate", new Date());
		            summary.set("modifier", RequestContext.get().getUserId());
		            summary.set("modifydate", new Date());
		            summary.set("ewbhxh", index);
		            summary.set("taxreductionid", Long.parseLong(strings[0]));
		            summary.set("taxreductioncode", strings[1]);
		            summary.set("taxreductionname", strings[2]);
		            summary.set("uniquekey", strings[1] + FIELD_SEPARATER + strings[2]);
		            summary.set("org", model.getOrgId());
		            // The model's start and end strings are parsed with DateUtils.stringToDate
		            // before they are stored as dates.
		            summary.set("startdate",  DateUtils.stringToDate(model.getStartDate()));
		            summary.set("enddate", DateUtils.stringToDate(model.getEndDate()));
		            summary.set("taxpayertype", model.getCustom().get("taxPayerType"));
		            summaryGroupDataList.add(summary);
		            index++;
		        }
            }
		}
		return summaryGroupDataList;
	}

	
	/**
	 * 获取收入数据合计
	 * @param accountingList
	 * @return
	 */
	public static BigDecimal getAccountingAmount(List<DynamicObject> accountingList) {
		// Sums "amount" over the list. An empty list gives BigDecimal.ZERO.
		BigDecimal totalAmount = BigDecimal.ZERO;
		for(DynamicObject invoice : accountingList){
			totalAmount = totalAmount.add(invoice.getBigDecimal("amount"));
        }
		return totalAmount;
	}
	
	/**
	 * 获取收入数据的税额合计
	 * @param accountingList
	 * @return
	 */
	public static BigDecimal getAccountingTaxAmount(List<DynamicObject> accountingList) {
		// Sums "taxamount" over the list. An empty list gives BigDecimal.ZERO.
		BigDecimal totalAmount = BigDecimal.ZERO;
		for(DynamicObject invoice : accountingList){
			totalAmount = totalAmount.add(invoice.getBigDecimal("taxamount"));
        }
		return totalAmount;
	}
	
	/**
	 * 公共方法：获取金额合计
	 * @param invoiceList
	 * @param propertyName
	 * @return
	 */
	public static BigDecimal getInvoiceTotalAmount(List<DynamicObject> invoiceList, String propertyName) {
		// Generic version of the two sums above, reading any BigDecimal property by name.
		// ReductionUtils.setCommon uses it with "amount".
		BigDecimal totalAmount = BigDecimal.ZERO;
		for(DynamicObject invoice : invoiceList){
			totalAmount = totalAmount.add(invoice.getBigDecimal(propertyName));
        }
		return totalAmount;
	}
	
	/**
	 * 取规则
	 * @param incomeid
	 * @param rules
	 * @return
	 */
	public static DynamicObject getIncomeRule(Long incomeid, List<DynamicObject> rules) {
		// Returns null for a null or empty list and when nothing matches. Otherwise it returns the
		// first rule whose primary key equals incomeid.
		if (rules == null || rules.size() == 0) {
			return null;
		} else {
			for (DynamicObject rule : rules) {
				// Object.equals against a Long matches only if the primary key value is itself a
				// Long with the same value.
				if (rule.getPkValue().equals(incomeid)) {
					return rule;
				}
			}
			return null;
		}
	}
}
