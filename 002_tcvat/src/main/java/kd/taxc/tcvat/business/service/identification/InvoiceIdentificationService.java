/*
 * Groups selected invoice-sign list rows by org and tax period, turns them into parameters for a
 * signing or roll-out dialog, and works out which signed records may be undone. queryZzsSbb fills
 * the caller's dataMap, orgMap and taxPeriodMap and then looks up declaration data.
 * buildCustomParams should run after it, because it reads that dataMap back to total the amounts
 * and serialise each invoice. undosign drops rows whose period falls inside an already declared
 * tax period and returns the ids of the sign records that remain. The page name
 * "tcvat_rollout_sign_list" switches every method to the roll-out period and amount fields.
 */
package kd.taxc.tcvat.business.service.identification;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * Stateless static helpers; all shared state travels through the maps and collections that callers
 * pass in.
 */
public class InvoiceIdentificationService {

	private static Log logger = LogFactory.getLog(InvoiceIdentificationService.class);

	// 所属纳税期 字段名称
	private static final String taxPeriod_field = "taxperiod";

	// 纳税主体 字段名称
	private static final String org_field = "org";

	// 分隔符
	private static final String fieldSeparater = ",";

	//进项发票签收弹框
	private static final String inputInvoiceSingFormId = "tcvat_invoice_sign_dialog";

	/**
	 * Appends each row to dataMap under the key "orgid,period", for example org 101 with period P
	 * gives "101,P", and records org names in orgMap. It then queries zzsybnsr declaration data
	 * for every distinct org over one month only, the period of the last row read.
	 */
	public static DynamicObjectCollection queryZzsSbb(DynamicObjectCollection rowCollection, IReportListModel model, String pageName,
			Map<String, String> taxPeriodMap, Map<String, DynamicObjectCollection> dataMap, Map<String, String> orgMap) {

		// This map value is used for the month query only when rowCollection is empty; any row
		// replaces it.
		String currentTaxPeriod = taxPeriodMap.get("currentTaxPeriod");
		long start = System.currentTimeMillis();
		Set<String> orgSet = new HashSet<String>(rowCollection.size());
		for (DynamicObject dynamicObject : rowCollection) {
			DynamicObject rowData = (DynamicObject) dynamicObject;
			if("tcvat_rollout_sign_list".equals(pageName)){
				currentTaxPeriod = rowData.getString("rollouttaxperiod");
			}else{
				currentTaxPeriod = rowData.getString("taxperiod");
			}
			DynamicObject orgDynObj = rowData.getDynamicObject("org");
			if (null == orgDynObj) {
				continue;
			}
			String orgid = orgDynObj.getString("id");
			orgSet.add(orgid);
			orgMap.put(orgid, orgDynObj.getString("name"));
			// An existing non-empty collection is extended in place; a missing or empty one is
			// replaced by a new collection holding this row.
			if (null != dataMap.get(orgid + fieldSeparater + currentTaxPeriod)
					&& dataMap.get(orgid + fieldSeparater + currentTaxPeriod).size() > 0) {
				DynamicObjectCollection collection = dataMap.get(orgid + fieldSeparater + currentTaxPeriod);
				collection.add(rowData);
				dataMap.put(orgid + fieldSeparater + currentTaxPeriod, collection);
			} else {
				DynamicObjectCollection collection = new DynamicObjectCollection();
				collection.add(rowData);
				dataMap.put(orgid + fieldSeparater + currentTaxPeriod, collection);
			}
			// After the loop, taxPeriodMap holds the period of the last row that had an org.
			taxPeriodMap.put("currentTaxPeriod", currentTaxPeriod);
		}
		logger.info("exec InvoiceIdentificationService queryZzsSbb1，耗时:{}", System.currentTimeMillis()-start);
		// The first and last day of that single month, as yyyy-MM-dd, bound the declaration query,
		// even when rows span several periods.
		String startDate=DateUtils.getFirstDateOfMonthStr(DateUtils.stringToDate(currentTaxPeriod,"yyyy-MM"),"yyyy-MM-dd");
		String endDate=DateUtils.getLastDateOfMonthStr(DateUtils.stringToDate(currentTaxPeriod,"yyyy-MM"),"yyyy-MM-dd");
		DynamicObjectCollection declareDataCollection = YbnsrService.queryZzsSbb(new ArrayList<String>(orgSet),
				"zzsybnsr", startDate, endDate);
		logger.info("exec InvoiceIdentificationService queryZzsSbb2，耗时:{}", System.currentTimeMillis()-start);
		return declareDataCollection;
	}

	/**
	 * Walks every dataMap entry. It sums the current, unsigned and signed tax amounts and builds
	 * one map per invoice, splitting the entry key back into org and period. It returns those
	 * totals with the row count and a JSON list of the invoices.
	 */
	public static Map<String, Object> buildCustomParams(String pageName, Map<String, DynamicObjectCollection> dataMap, String currentTaxPeriod) {
		long start = System.currentTimeMillis();
		Map<String, Object> customParams = new HashMap<String, Object>(16);
		BigDecimal effectivetaxamount = BigDecimalUtil.setScale(BigDecimal.ZERO);// 本次签收税额
		BigDecimal avaliabletaxamount = BigDecimalUtil.setScale(BigDecimal.ZERO);// 未签收税额
		BigDecimal signedtaxamount = BigDecimalUtil.setScale(BigDecimal.ZERO);// 已签收税额
		List<Map<String, Object>> valueList = new ArrayList<>();
		String effectiveProperty = "effectivetaxamount";
		if("tcvat_rollout_sign_list".equals(pageName)){
			effectiveProperty = "rollouttaxamount";
		}
		int rowSize = 0;
		for (Map.Entry<String, DynamicObjectCollection> entry : dataMap.entrySet()) {

			String key = entry.getKey();

			DynamicObjectCollection dataValue = entry.getValue();

			for (DynamicObject invoiceData : dataValue) {
				Map<String, Object> invoice = new HashMap<>();
				// Code and number are joined with no separator, for example "A1" and "23" give
				// "A123". undosign builds the same key to match invoicepkid in the sign table.
				String invoicePkId = invoiceData.getString("invoicecode") + invoiceData.getString("invoiceno");
				effectivetaxamount = effectivetaxamount
						.add(BigDecimalUtil.setScale(invoiceData.getBigDecimal(effectiveProperty)));
				avaliabletaxamount = avaliabletaxamount
						.add(BigDecimalUtil.setScale(invoiceData.getBigDecimal("avaliabletaxamount")));
				signedtaxamount = signedtaxamount
						.add(BigDecimalUtil.setScale(invoiceData.getBigDecimal("signedtaxamount")));
				invoice.put("invoicecode", invoiceData.getString("invoicecode"));
				invoice.put("invoiceno", invoiceData.getString("invoiceno"));
				invoice.put("invoicetype", invoiceData.getString("type"));
				invoice.put("taxamount", invoiceData.getString("taxamount"));
				invoice.put("effectivetaxamount", invoiceData.getString("effectivetaxamount"));
				invoice.put("signedtaxamount", invoiceData.getString("signedtaxamount"));
				invoice.put("avaliabletaxamount", invoiceData.getString("avaliabletaxamount"));
				invoice.put("invoicepkid", invoicePkId);
				// Relies on the "orgid,period" key format written by queryZzsSbb: index 0 is the
				// org id and index 1 is the period.
				invoice.put("org", key.split(fieldSeparater)[0]);
				if("tcvat_rollout_sign_list".equals(pageName)){
					invoice.put("rollouttaxperiod", key.split(fieldSeparater)[1]);
					invoice.put("rollouttaxamount", invoiceData.getString("rollouttaxamount"));
					invoice.put("rollouttype", invoiceData.getString("rollouttype"));
					// Only roll-out rows carry the record id, as primaryid.
					invoice.put("primaryid", invoiceData.getString("id"));
				}else{
					invoice.put("taxperiod", key.split(fieldSeparater)[1]);
				}
				
				valueList.add(invoice);
				rowSize++;
			}

		}
		customParams.put("avaliabletaxamount", avaliabletaxamount);
		customParams.put("signedtaxamount", signedtaxamount);
		customParams.put("rowSize", rowSize);
		// valueMap holds a JSON string of the invoice list, not a map.
		customParams.put("valueMap", JsonUtil.toJson(valueList));
		String subPageName = inputInvoiceSingFormId;
		if ("tcvat_rollout_sign_list".equals(pageName)) {
			// The period here is the currentTaxPeriod argument, not one taken from any row.
			customParams.put("rollouttaxperiod", currentTaxPeriod);
			customParams.put("rollouttaxamount", effectivetaxamount);
			subPageName = "tcvat_rollout_query_frame";
		} else {
			customParams.put("taxperiod", currentTaxPeriod);
			customParams.put("effectivetaxamount", effectivetaxamount);
		}
		logger.info("exec InvoiceIdentificationService buildCustomParams，耗时:{}", System.currentTimeMillis()-start);
		return customParams;
	}

	/**
	 * Works in three passes. It copies each row's org, period, type, code and number, then loads
	 * the declared periods for those orgs and keeps only the rows whose period is in none of them.
	 * Finally it looks up the sign records for the kept rows and returns their invoicepkid, or
	 * rolloutid on the roll-out page, with source "undosign".
	 */
	public static Map<String, Object> undosign(DynamicObjectCollection rowCollection, String pageName) {
		long start = System.currentTimeMillis();
		Map<String, Object> customParams = new HashMap<String, Object>(16);
		String currentTaxPeriod = DateUtils.format(new Date(),"yyyy-MM");
		List<String> invoicePkIdList = new ArrayList<String>();

		List<String> currentTaxPeriodList = new ArrayList<>(16);
		List<Long> orgs = new ArrayList<>(16);
		// rowList keeps each row's values together because batchQueryNsrxx sorts
		// currentTaxPeriodList in place, which breaks its pairing with orgs.
		List<Map<String,Object>> rowList = new ArrayList<>(16);
		for (DynamicObject dynamicObject : rowCollection) {
			DynamicObject rowData = (DynamicObject) dynamicObject;
			DynamicObject orgDynObj = rowData.getDynamicObject("org");
			if (null == orgDynObj) {
				continue;
			}
			Long orgid = orgDynObj.getLong("id");
			String invoiceType = rowData.getString("type");
			if("tcvat_rollout_sign_list".equals(pageName)){
				currentTaxPeriod = rowData.getString("rollouttaxperiod");
			}else{
				currentTaxPeriod = rowData.getString("taxperiod");
			}
			currentTaxPeriodList.add(currentTaxPeriod);
			orgs.add(orgid);
			Map<String,Object> map = new HashMap<>(16);
			map.put("currentTaxPeriod",currentTaxPeriod);
			map.put("orgid",orgid);
			map.put("invoiceType",invoiceType);
			map.put("invoiceno",rowData.getString("invoiceno"));
			map.put("invoicecode",rowData.getString("invoicecode"));
			rowList.add(map);
		}
		logger.info("exec InvoiceIdentificationService undosign1，耗时:{}", System.currentTimeMillis()-start);

		// Rows without an org are already gone, so an org missing from result simply has no
		// declared period in range.
		Map<Long,List<Map<String,Date>>> result = batchQueryNsrxx(orgs, currentTaxPeriodList);
		logger.info("exec InvoiceIdentificationService undosign2，耗时:{}", System.currentTimeMillis()-start);
		List<Long> filterOrgs = new ArrayList<>(16);
		// A new list is used because the previous one was reordered by the sort.
		currentTaxPeriodList = new ArrayList<>(16);
		List<String> invoicePkIdList2 = new ArrayList<>(16);
		List<String> invoiceTypeList2 = new ArrayList<>(16);
		for (Map<String, Object> map : rowList) {
			currentTaxPeriod = (String) map.get("currentTaxPeriod");
			Date currentPeriod = DateUtils.stringToDate(currentTaxPeriod,"yyyy-MM");
			Long orgid = (Long) map.get("orgid");
			String invoiceType = (String) map.get("invoiceType");
			boolean flag = true;
			// 所属期已在已申报的税款所属期内的行不再处理
			if(result.containsKey(orgid)){
				List<Map<String,Date>> list = result.get(orgid);
				for(Map<String,Date> dateMap : list){
					Date skssqq = dateMap.get("skssqq");
					Date skssqz = dateMap.get("skssqz");
					// Both range ends are inclusive. If a declared range runs over three months
					// and the row's period is the middle one, flag becomes false and the row is
					// not undone.
					if(skssqq.compareTo(currentPeriod)<=0 && skssqz.compareTo(currentPeriod)>=0){
						flag = false;
						break;
					}
				}
			}
			if(flag){
				filterOrgs.add(orgid);
				currentTaxPeriodList.add(currentTaxPeriod);
				String invoicepkid = (String) map.get("invoicecode")+(String) map.get("invoiceno");
				invoicePkIdList2.add(invoicepkid);
				invoiceTypeList2.add(invoiceType);
			}
		}
		logger.info("exec InvoiceIdentificationService undosign3，耗时:{}", System.currentTimeMillis()-start);
		// When every row is filtered out, no query runs and invoicePkIdList is returned empty.
		if(filterOrgs.size()>0) {

			// Each filter is a separate IN list, so a record matches any mix of the kept orgs,
			// types, periods and keys, not only the exact pairs from one row.
			DynamicObjectCollection invoiceCol = batchQueryInvoiceSign(filterOrgs, invoiceTypeList2, currentTaxPeriodList,invoicePkIdList2);
			if (invoiceCol.size() > 0) {
				String property = "invoicepkid";
				if ("tcvat_rollout_sign_list".equals(pageName)) {
					property = "rolloutid";
				}
				for (DynamicObject object : invoiceCol) {
					// The roll-out page needs rolloutid, while the sign list needs invoicepkid.
					invoicePkIdList.add(object.getString(property));
				}
			}
		}
		logger.info("exec InvoiceIdentificationService undosign3，耗时:{}", System.currentTimeMillis()-start);
		customParams.put("invoicePkIdList", invoicePkIdList);
		customParams.put("source", "undosign");
		return customParams;
	}

	/**
	 * 批量查询纳税人信息
	 * @param orgs
	 * @param currentTaxPeriodList
	 * @return
	 */
	private static Map<Long,List<Map<String,Date>>> batchQueryNsrxx(List<Long> orgs,List<String> currentTaxPeriodList){

		// Maps each org id to its declared zzsybnsr start and end dates. Only ranges that lie
		// entirely between the first day of the earliest period and the last day of the latest
		// period are included. An empty or null period list gives an empty map.
		Map<Long,List<Map<String,Date>>> result = new HashMap<>(16);
		if(currentTaxPeriodList!=null && currentTaxPeriodList.size()>0) {
			//得到时间最小的日期
			currentTaxPeriodList.sort((t1, t2) -> t1.compareTo(t2));
			String startDate = DateUtils.getFirstDateOfMonthStr(DateUtils.stringToDate(currentTaxPeriodList.get(0),"yyyy-MM"),"yyyy-MM-dd");
			String endDate = DateUtils.getLastDateOfMonthStr(DateUtils.stringToDate(currentTaxPeriodList.get(currentTaxPeriodList.size()-1),"yyyy-MM"),"yyyy-MM-dd");
			//纳税人信息表
			//查询纳税人信息表，将需要补录发票的数据过滤
			QFilter orgidFilter = new QFilter("org","in",orgs);
			QFilter typeFilter = new QFilter("type","=","zzsybnsr");
			QFilter startDateFilter = new QFilter("skssqq",">=", DateUtils.stringToDate(startDate));
			QFilter endDateFilter = new QFilter("skssqz","<=",DateUtils.stringToDate(endDate));
			//只查询已申报的
			QFilter declareStatus = new QFilter("declarestatus","=","declared");

			// The results are ordered by org, so the rows of each org arrive together.
			DataSet dataSet = QueryServiceHelper.queryDataSet(InvoiceIdentificationService.class.getName(), "tcvat_nsrxx",
					"org,skssqq,skssqz", new QFilter[] {orgidFilter,typeFilter,startDateFilter,endDateFilter,declareStatus}, "org");
			try {

			List<Map<String,Date>> list = new ArrayList<>(16);
			for(Row row : dataSet) {

				Long orgid = row.getLong("org");
				Date skssqq = row.getDate("skssqq");
				Date skssqz = row.getDate("skssqz");
				Map<String,Date> map = new HashMap<>(2);
				map.put("skssqq",skssqq);
				map.put("skssqz",skssqz);
				// A new list starts only when an org is seen for the first time. Because of the
				// org ordering, every later row of that org is added to the same list already
				// stored in result.
				if(!result.containsKey(orgid)){
					list = new ArrayList<>(16);
				}
				list.add(map);
				result.put(orgid,list);
			}
			} finally {
				// Closes the DataSet in finally, so it is released even when reading a row throws.
				dataSet.close();
			}
		}
		return result;
	}


	/**
	 * 批量查询对应的发票签收表基础信息
	 * @param orgs
	 * @param invoiceTypeList
	 * @param currentTaxPeriodList
	 * @param invoicepkidList
	 * @return
	 */
	private static DynamicObjectCollection batchQueryInvoiceSign(List<Long> orgs,List<String> invoiceTypeList
			,List<String> currentTaxPeriodList,List<String> invoicepkidList){

		// All four IN filters must hold together. The query returns id, invoicepkid and rolloutid
		// from the input invoice sign table.
		QFilter orgidFilter = new QFilter("org","in",orgs);
		QFilter periodFilter = new QFilter("taxperiod","in",currentTaxPeriodList);
		QFilter invoicetypeFilter = new QFilter("invoicetype","in",invoiceTypeList);
		QFilter invoicepkidFilter = new QFilter("invoicepkid","in",invoicepkidList);
		DynamicObjectCollection invoiceCol = QueryServiceHelper.query("tcvat_input_invoice_sign",
				"id,invoicepkid,rolloutid", new QFilter[] {orgidFilter,invoicepkidFilter,periodFilter,invoicetypeFilter});
		return invoiceCol;
	}

}
