/*
 * Extends the shared VAT draft strategy for small-scale taxpayers. buildEngineModel adds the tax
 * registration type and the org relation map to the model from the parent, and engineExecute runs
 * the small-scale engine on that model. insertCheckData then rebuilds two check tables for the
 * org, period and draft purpose. It deletes their old rows, turns the engine's error map into
 * repeated-invoice rows, and lists invoice lines that no rule mapped. Both save methods submit
 * their rows to a thread pool, so they may be written after insertCheckData returns.
 */
package kd.taxc.tcvat.business.service.draft.strategy.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.util.SmallScaleEngineUtils;

import org.apache.commons.collections.CollectionUtils;

/*
* 小规模纳税人申报表策略
* */
public class XgmnsrStrategyImpl extends TcvatStrategy {
	@Override
	public EngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String taxPayerType, IPageCache pageCache ,String draftPurpose) {
		TcvatEngineModel engineModel =  (TcvatEngineModel)super.buildEngineModel(orgId,skssqq,skssqz,taxPayerType,pageCache,draftPurpose);

        List<Long> curOrgList = Collections.singletonList(Long.parseLong(orgId));
        // The cache is re-read from the built model, so the registration type is written into the
        // model's own cache rather than the one passed in.
        pageCache = engineModel.getPageCache();
        DynamicObject dynamicObject = PeriodService.loadTaxMain(orgId);
        // If no tax main record is found for the org, null is cached under "registertype".
        pageCache.put("registertype",dynamicObject!=null?dynamicObject.getString("registertype.id"):null);

        // The relation map is built for this one org only, over the declaration period parsed from
        // the start and end strings.
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(curOrgList, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        engineModel.addCustom("OrgRelationMap", orgRelationMap);
		return engineModel;
	}

	@Override
	public TcvatEngineModel engineExecute(TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException {
		// The small-scale engine works on the model in place, and the same instance is returned.
		SmallScaleEngineUtils.execute(RequestContext.getOrCreate(),engineModel);
		return engineModel;
	}
	
	@Override
	public void insertCheckData(TcvatEngineModel engineModel,String orgId,String startdate,String enddate,String planid){
		// The parent's checks run first, then the two tables below are cleared and refilled.
		super.insertCheckData(engineModel, orgId, startdate, enddate, planid);
		Map<String,String> invoiceTypeMap = getInvoiceTypeMap();
		String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
		QFilter filter = getDeleteCheckDataFilter(orgId, startdate, enddate, draftPurpose);
		// Old rows for the same org, period and draft purpose are deleted synchronously before the
		// new rows are queued. Without this, rerunning the draft would leave duplicates.
		DeleteServiceHelper.delete("tcvat_ybnsr_repeat_invoic",new QFilter[]{filter});
		DeleteServiceHelper.delete("tcvat_ybnsr_rule_invoice",new QFilter[]{filter});
		// Repeated rows come from the engine's error map. The unconfigured check skips every entry
		// id the engine already mapped.
		saveYbnsrRepInvoiceData(engineModel, orgId, engineModel.getErrorMap(), DateUtils.stringToDate(startdate),DateUtils.stringToDate(enddate),invoiceTypeMap);
		saveYbnsrInvoiceNotConfigData(engineModel, orgId, engineModel.getEntryIds(), DateUtils.stringToDate(startdate),DateUtils.stringToDate(enddate),invoiceTypeMap);
	}

	/**
	 * @Description 进项明细-发票归属规则
	 * <p> 保存三步骤与申报表重复勾稽判断 </p>
	 */
	private static void saveYbnsrRepInvoiceData(TcvatEngineModel engineModel, String orgId, Map<String, Map<String, Object>> repeatInvoice, Date skssqq, Date skssqz, Map<String, String> invoiceTypeMap){
		List<DynamicObject> ruleList = new ArrayList<>(repeatInvoice.size());
		String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
		for (Map<String,Object> objectMap : repeatInvoice.values()) {
			String field =(String) objectMap.get("field");
			Set rulelist=(Set) objectMap.get("rulelist");
			// The rule names are joined for every entry, including those the next check skips.
			String rulename = String.join(",", rulelist);
			// Only entries whose field is "invoice" become rows. Entries for other fields are
			// ignored.
			if (!field.equals("invoice")) continue;
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("tcvat_ybnsr_repeat_invoic");
			object.set("org",Long.parseLong(orgId));
			object.set("skssqq",skssqq);
			object.set("skssqz",skssqz);
			object.set("ruletype",objectMap.get("type"));
			object.set("field",field);
			object.set("name",rulename);
			object.set("baseinvoicetype",objectMap.get("baseinvoicetype"));
			object.set("invoicedate",objectMap.get("invoicedate"));
			object.set("goodsname",objectMap.get("goodsname"));
			object.set("goodscode",objectMap.get("goodscode"));
			object.set("invoicecode",objectMap.get("invoicecode"));
			object.set("invoiceno",objectMap.get("invoiceno"));
			object.set("taxrate",objectMap.get("taxrate"));
			object.set("amount",objectMap.get("amount"));
			object.set("taxamount",objectMap.get("taxamount"));
			object.set("total",objectMap.get("total"));
			object.set("draftpurpose",draftPurpose);
			ruleList.add(object);
		}
		// The save runs asynchronously, and it is queued even when no entry qualified.
		ThreadPoolsService.getInstance().submit(new PartitionSaveTask(ruleList));
	}

	/**
	 * 一般人专用：校验进项明细是否配置发票归属规则
	 */
	private static void saveYbnsrInvoiceNotConfigData(TcvatEngineModel engineModel, String orgId, Set<String> entryIds,Date skssqq,Date skssqz, Map<String, String> invoiceTypeMap){
		//专票和普票
		QFilter orgFilter = new QFilter("taxorg", "=", Long.parseLong(orgId))
				.and(new QFilter("issuetime", ">=", skssqq).and("issuetime", "<=", skssqz).and("invoicestatus", "in", Lists.newArrayList("0", "3"))
				);
		// Item columns are aliased as entryentity.*, so rows from all three queries below can be
		// read with the same names.
		String selectFields = "id, orgid as org, issuetime as invoicedate,invoicecode,invoiceno,baseinvoicetype,items.id as entryentity.id ,items.taxrate as entryentity.taxrate,items.amount as entryentity.amount,items.tax as entryentity.taxamount1" +
				",items.goodsname as goodsname,items.goodscode as goodscode";
		// A goods code counts as present only if it is not null, not a single space and not empty.
		QFilter and = QFilter.isNotNull("items.goodscode").and("items.goodscode", "!=", " ").and("items.goodscode", "!=", "");
		// This gets line items with a goods code on invoices with status 0 or 3 issued by the org
		// in the period, ordered by invoice type and tax rate.
		DynamicObjectCollection invoiceList = QueryServiceHelper.query("sim_vatinvoice", selectFields, new QFilter[]{orgFilter,and}, "invoicetype,items.taxrate");

		List<QFilter> notDetailFilters = new ArrayList<>();
		notDetailFilters.add(orgFilter);
		// The second query takes issue type 1 invoices whose lines have a blank goods code.
		notDetailFilters.add(new QFilter("issuetype", "=","1"));
		notDetailFilters.add(QFilter.isNull("items.goodscode").or("items.goodscode","="," ").or("items.goodscode","=",""));
		if (CollectionUtils.isNotEmpty(invoiceList)){
			List<Object> ids = invoiceList.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
			// Invoices already returned by the first query are excluded by id, so they are not
			// added twice. The filter is skipped when the first query found nothing.
			notDetailFilters.add(new QFilter("id", "not in", ids));
		}
		DynamicObjectCollection notDetailList = QueryServiceHelper.query("sim_vatinvoice", selectFields, notDetailFilters.toArray(new QFilter[0]));
		invoiceList.addAll(notDetailList);

		//车票
		selectFields = "id, orgid as org, issuetime as invoicedate,invoicecode,invoiceno, '961641829533496320' as baseinvoicetype, id as entryentity.id ,taxrate as entryentity.taxrate, invoiceamount as entryentity.amount,totaltax as entryentity.taxamount1," +
				"'' as goodsname, goodscode";
		// Vehicle invoices use only the org, date and status filter. Each invoice is one line, so
		// its own id serves as the entry id, with a fixed base invoice type and an empty goods
		// name.
		DynamicObjectCollection  invoiceVehiclesList = QueryServiceHelper.query("sim_vatinvoice_vehicles", selectFields, new QFilter[]{orgFilter}, "invoicetype");
		//汇集
		invoiceList.addAll(invoiceVehiclesList);
		// If all three queries found nothing, no rows are saved. The table stays empty after the
		// earlier delete.
		if (CollectionUtils.isEmpty(invoiceList)) {
			return;
		}
        //同一明细行只会有一个发票
		Map<String,Map<String, Object>> invoiceEntityMap = new HashMap<>();
		for(DynamicObject invoice : invoiceList){
			String entryentityId = invoice.getString("entryentity.id");
			// 已经在流程中配置过映射规则
			if (entryIds.contains(entryentityId)){
				continue;
			}
			Map<String,Object> invoicemap = new HashMap<>();
			invoicemap.put("baseinvoicetype",invoice.getString("baseinvoicetype"));
			invoicemap.put("taxrate",invoice.getString("entryentity.taxrate"));
			// The map is new for each line, so getOrDefault yields 0 and count is always 1.
			invoicemap.put("count",(int)invoicemap.getOrDefault("count",0)+1);
			invoicemap.put("amount",invoice.getBigDecimal("entryentity.amount"));
			invoicemap.put("taxamount",invoice.getBigDecimal("entryentity.taxamount1"));
			// The total is the amount plus the tax amount. For example, an amount of 100 with tax
			// of 13 gives 113.
			invoicemap.put("total",((BigDecimal) invoicemap.getOrDefault("amount", BigDecimal.ZERO)).add((BigDecimal) invoicemap.get("taxamount")));
			invoicemap.put("invoicedate",invoice.getDate("invoicedate"));
			invoicemap.put("invoicecode",invoice.get("invoicecode"));
			invoicemap.put("invoiceno",invoice.get("invoiceno"));
			invoicemap.put("org",invoice.get("org"));
			invoicemap.put("goodsname",invoice.get("goodsname"));
			invoicemap.put("goodscode",invoice.get("goodscode"));
            // Rows are keyed by entry id, so a later row with the same id replaces an earlier one.
            invoiceEntityMap.put(entryentityId, invoicemap);
		}
		String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
		List<DynamicObject> list = new ArrayList<>(invoiceEntityMap.size());
		for(Map<String, Object> value : invoiceEntityMap.values()){
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("tcvat_ybnsr_rule_invoice");
			//纳税组织
			object.set("org",Long.parseLong(orgId));
			//申报开始时间、申报结束时间
			object.set("skssqq",skssqq);
			object.set("skssqz",skssqz);
			//基础发票类型
			object.set("baseinvoicetype",value.get("baseinvoicetype"));
			//未配置规则的发票总份数
			object.set("count",value.get("count"));
			//未配置规则的发票的税率
			object.set("taxrate",value.get("taxrate"));
			//未配置规则的发票的金额
			object.set("amount",value.get("amount"));
			//未配置规则的发票的税额
			object.set("taxamount",value.get("taxamount"));
			//未配置规则的发票的价税合计
			object.set("total",value.get("total"));
			//未配置规则的发票的开票日期
			object.set("invoicedate",value.get("invoicedate"));
			//未配置规则的发票的发票代码
			object.set("invoicecode",value.get("invoicecode"));
			//未配置规则的发票的发票号码
			object.set("invoiceno",value.get("invoiceno"));
			// 未配置规则的发票的货物或应税劳务名称
			object.set("goodsname",value.get("goodsname"));
			object.set("goodscode",value.get("goodscode"));
			//草稿用途
			object.set("draftpurpose", draftPurpose);
			list.add(object);
		}
		// As with the repeated rows, persistence is handed to the thread pool and is not awaited.
		ThreadPoolsService.getInstance().submit(new PartitionSaveTask(list));
	}

}
