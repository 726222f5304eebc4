/*
 * Builds reduction summary rows and fills the shared fields of reduction detail rows.
 * groupSummaryData groups detail rows by reduction id, code and name, and sums their currentamount
 * as the period's amount (bqfse). It takes the opening balance (qcye) from the closing balance
 * (qmye) of the matching row in the previous declaration. The template type picks the target
 * entity, the period fields and which earlier declaration is read. setCommon fills the
 * currentamount and taxreductiontype values that the grouping methods in this class and in
 * IncomeUtils later read.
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.constant.DraftConstant;

public class ReductionUtils {
	
	private static final String FIELD_SEPARATER = "|";
	
	/**
	 * A fixed entity name used for the zzsybnsr_fzjg template in place of a name from the metadata
	 * map.
	 */
	private static final String PAGE_FZ_TAX_REDUCETION_SUM = "tcvat_fz_taxreduce_sum";
	
	/**
	 * The entity queried for the previous declaration's per-reduction rows, which hold the qmye
	 * that becomes this period's qcye.
	 */
	private static final String TCVAT_YBNSR_JSXM = "tcvat_ybnsr_jsxm";
	
	/**
	 * 分录拼合
	 * @param templateType
	 * @param model
	 * @param summaryList
	 * @return
	 */
	public static List<DynamicObject> groupSummaryData(String templateType, TcvatEngineModel model, List<DynamicObject> summaryList) {
		List<DynamicObject> summaryGroupList = new ArrayList<>();
		DraftMetaDataInfo taxReductionMetaData = model.getDraftMetaDataDTO().getTaxReduction();
		Map<String, String> detailMap = taxReductionMetaData.getDetailMetaDataNameMap();
        // An empty list returns an empty result. Unlike IncomeUtils, no taxreductiontype filter is
        // applied here.
        if (summaryList.size() > 0) {

            // 加计 减计 合计 拼分录
            String serialno = summaryList.get(0).getString("serialno");
            Map<String, List<DynamicObject>> currentDataMap = new HashMap<>(summaryList.size());
            for (DynamicObject dynamicObject : summaryList) {
                String code = dynamicObject.getString("taxreductioncode");
                String name = dynamicObject.getString("taxreductionname");
                Long id = dynamicObject.getLong("taxreductionid");
                //一般情况不会相同，代码加名称相同， 则是同一规则信息-入数组 -即当前减免的账面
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
            // Row numbers start at 2 and rise only for kept groups, in HashMap iteration order.
            int index = 2;
            for (Map.Entry<String, List<DynamicObject>> entry : currentDataMap.entrySet()) {
            	
            	MainEntityType entityType = null;
            	
            	// Four general-taxpayer templates use the YBHZ_TAX_REDUCETION_SUM entity and
            	// zzsybnsr_fzjg uses the fixed name. Every other template uses the metadata entry
            	// for "tcvat_taxreduce_sum".
            	if ("zzsybnsr_zjg".equals(templateType) || "zzsybnsr_ybhz".equals(templateType) || "zzsybnsr_hz_zjg".equals(templateType) || "zzsybnsr_yz_zjg".equals(templateType)) { 
            		entityType =
		                    EntityMetadataCache.getDataEntityType(detailMap.get(DraftConstant.YBHZ_TAX_REDUCETION_SUM));
            		
            	} else if ("zzsybnsr_fzjg".equals(templateType)) {
            		entityType = EntityMetadataCache.getDataEntityType(PAGE_FZ_TAX_REDUCETION_SUM);
            	} else {
            		entityType =
            				EntityMetadataCache.getDataEntityType(detailMap.get("tcvat_taxreduce_sum"));
            		
            	}
            	
            	DynamicObject summary = new DynamicObject(entityType);
            	summary.set("serialno", serialno);
            	
                String key = entry.getKey(); // id - code - name
                String[] strings = key.split("\\" + FIELD_SEPARATER, -1); // 转义分隔符
                String uniqueKey = strings[1] + FIELD_SEPARATER + strings[2];
                // The id part was written from a Long. A null id was written as "null", so this
                // parse throws NumberFormatException.
                Long swsxdmId = Long.parseLong(strings[0]);
                
                BigDecimal currentTotalAmount = BigDecimal.ZERO;
                BigDecimal qcye = BigDecimal.ZERO;
                for (DynamicObject dyo : entry.getValue()) {
                    currentTotalAmount = currentTotalAmount.add(dyo.getBigDecimal("currentamount"));
                }
                
                //当月/季 期初： 	上期申报期末余额（《减免实体》）
                DynamicObject lastData;
                // The small-scale template is quarterly. The first period from getRealQuarter,
                // with "-01" appended, is parsed as a date. The period before it, from
                // preTaxPeriod, picks the earlier declaration.
                if ("zzsxgmnsr".equals(templateType)) {
                	//季
                	List<String> list = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String)model.getCustom().get("skssqq"), (String)model.getCustom().get("skssqz"));
    				Map<String, Date> mapDate = PeriodService.preTaxPeriod(model.getOrgId(), DateUtils.stringToDate(list.get(0) + "-01"));
    				lastData = YbnsrService.queryYbnsr(model.getOrgId(), "zzsxgmnsr", DateUtils.format(mapDate.get("startDate")), DateUtils.format(mapDate.get("endDate")), 0, null);
    				summary.set("taxperiod", model.getStartDate().substring(0, 7));
                } else {
                	//月
                	if ("zzsybnsr_zjg".equals(templateType) || "zzsybnsr_ybhz".equals(templateType)) {
                		// Set first from the custom map. It is overwritten by templateType below
                		// when the entity has a taxpayertype property.
                		summary.set("taxpayertype", model.getCustom().get("taxPayerType"));
                	}
                	
                	if ("zzsybnsr_zjg".equals(templateType) || "zzsybnsr_ybhz".equals(templateType) || 
                			"zzsybnsr_hz_zjg".equals(templateType) || "zzsybnsr_fzjg".equals(templateType) || "zzsybnsr_yz_zjg".equals(templateType)) {
                		summary.set("startdate", DateUtils.stringToDate(model.getStartDate()));
                    	summary.set("enddate", DateUtils.stringToDate(model.getEndDate()));
                    	// Only some target entities have a taxpayertype property, so the set is
                    	// guarded to avoid writing a field the entity lacks.
                    	if(summary.containsProperty("taxpayertype")) {
                    		summary.set("taxpayertype", templateType);
                    	}
                	} else {
                		summary.set("taxperiod", model.getCustom().get("taxperiod"));
                	}
                	
                	// The plain zzsybnsr template also reads the declaration before the quarter's
                	// first month, using the same steps as the small-scale branch.
                	if("zzsybnsr".equals(templateType)) {
                		//特殊取值，季度初月
                		List<String> list = TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(), model.getOrgId(), (String)model.getCustom().get("skssqq"), (String)model.getCustom().get("skssqz"));
                		Map<String, Date> mapDate = PeriodService.preTaxPeriod(model.getOrgId(), DateUtils.stringToDate(list.get(0) + "-01"));
                		lastData = YbnsrService.queryYbnsr(model.getOrgId(), templateType, DateUtils.format(mapDate.get("startDate")), DateUtils.format(mapDate.get("endDate")), 0, null);
                		
                	} else {
                		// Every other monthly template queries with the model's own start and end
                		// dates, passing -1 where the quarterly branches pass 0.
                		lastData = YbnsrService.queryYbnsr(model.getOrgId(), templateType, model.getStartDate(), model.getEndDate(), -1, null);
                		
                	}
                }
                
                // With no earlier declaration, or no matching row in it, qcye stays zero.
                if (null != lastData) {
                	Long sbbid = lastData.getLong("id");
                	QFilter idFilter = new QFilter("sbbid", "=", String.valueOf(sbbid));
                	// A row matches on its code|name extension value or on the reduction id,
                	// within the earlier declaration's sbbid.
                	QFilter keyFilter = new QFilter("swsxdmjsmsextval", "=", uniqueKey).or(new QFilter("swsxdm", "=", swsxdmId));
                	DynamicObject jsxmData = QueryServiceHelper.queryOne(TCVAT_YBNSR_JSXM, "id,qmye", new QFilter[] {idFilter, keyFilter});
                	if (null != jsxmData) {
                		qcye = jsxmData.getBigDecimal("qmye");
                	}
                }
                
                // A group is dropped only when both the opening balance and the current amount are
                // zero. A carried-over balance alone still yields a row.
                if(qcye.compareTo(BigDecimal.ZERO) == 0 && currentTotalAmount.compareTo(BigDecimal.ZERO) == 0) {
                	continue;
                }

                summary.set("qcye", qcye);
                summary.set("bqfse", currentTotalAmount);
                // bqydjse is the opening balance plus the current amount. For example, a qcye of
                // 200 and a bqfse of 50 give a bqydjse of 250.
                BigDecimal bqydjse = qcye.add(currentTotalAmount);
                summary.set("bqydjse", bqydjse);
                
                summary.set("creater", RequestContext.get().getUserId());
                summary.set("createdate", new Date());
                summary.set("modifier", RequestContext.get().getUserId());
                summary.set("modifydate", new Date());
                summary.set("ewbhxh", index);
                summary.set("taxreductionid", swsxdmId);
                summary.set("taxreductioncode", strings[1]);
                summary.set("taxreductionname", strings[2]);
                summary.set("uniquekey", uniqueKey);
                summary.set("org", model.getOrgId());
                summary.set("deadline", model.getCustom().get("deadLine"));
                
                summaryGroupList.add(summary);
                index++;
            }
        }
		return summaryGroupList;
	}
	
	/**
	 * 设置减免明细公共字段
	 * @param model
	 * @param accountingList
	 * @param rule
	 * @param serialno
	 * @param dynamicObject
	 */
	public static void setCommon(EngineModel model, List<DynamicObject> accountingList, DynamicObject rule, String serialno, DynamicObject dynamicObject) {
		// Fills a reduction detail row from the rule and its deductiontype reference, plus audit
		// fields and the model's custom values. It throws NullPointerException if the rule has no
		// deductiontype.
		dynamicObject.set("serialno", serialno);
		dynamicObject.set("org", model.getOrgId());
		dynamicObject.set("description", rule.getString("name"));
		dynamicObject.set("ruleid", rule.get("id"));
		dynamicObject.set("taxreductionid", rule.getDynamicObject("deductiontype").get("id"));
		dynamicObject.set("taxreductioncode", rule.getDynamicObject("deductiontype").get("number"));
		dynamicObject.set("taxreductionname", rule.getDynamicObject("deductiontype").getString("name"));
		// Stored as taxreductiontype. IncomeUtils.groupSummaryData keeps only rows where this
		// value is "1".
		dynamicObject.set("taxreductiontype", rule.getString("reductiontype"));
		

		// The total of "amount" over accountingList becomes currentamount, which groupSummaryData
		// above sums per reduction.
		BigDecimal totalAmount = IncomeUtils.getInvoiceTotalAmount(accountingList, "amount");
		dynamicObject.set("currentamount", totalAmount);
		dynamicObject.set("creater", RequestContext.get().getUserId());
		dynamicObject.set("createdate", new Date());
		dynamicObject.set("modifier", RequestContext.get().getUserId());
		dynamicObject.set("modifydate", new Date());
		//携带代征按月等字段
		dynamicObject.set("deadline", model.getCustom().get("deadLine"));
		dynamicObject.set("taxpayertype", model.getCustom().get("taxPayerType"));
		
	}
	
}
