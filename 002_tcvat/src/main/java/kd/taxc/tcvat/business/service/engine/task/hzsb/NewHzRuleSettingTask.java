/*
 * Computes declaration detail records for batches of rule settings as a thread-pool task, reading
 * suffixed variants of the setting fields. getValue splits the settings into batches of batchSize.
 * For each batch, executor first resolves foreign-exchange rates for all its settings at once. For
 * each setting it then prepares a new entity and builds date, field-config, partial-prepay and
 * date-mapping filters. It picks the setting's exchange rate and passes everything, bundled partly
 * in RuleCalcDetailParam, to NewRuleSettingUtils.calAmount. The invoice-usage and repeated-invoice
 * maps are the same instances in every batch.
 */
package kd.taxc.tcvat.business.service.engine.task.hzsb;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.task.util.NewRuleSettingUtils;
import kd.taxc.tcvat.business.service.engine.task.util.RuleCalcDetailParam;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;

import org.apache.commons.lang.StringUtils;

public class NewHzRuleSettingTask extends Task<List<DynamicObject>> {
    private static Log logger = LogFactory.getLog(NewHzRuleSettingTask.class);
    /**
     * Settings per batch; for example, 7 settings become batches of 5 and 2.
     */
    private int batchSize = 5;
    /**
     * Handed unchanged to calAmount for every setting in every batch.
     */
    private Map<String,String> allInvoiceItemIdBeUsedMap;
    private Map<String,String> suborgDeclarationMap;
	/**
	 * Also handed unchanged to calAmount for every setting.
	 */
	private Map<String, Map<String, Object>> repeatInvoiceDataMap;
    private DynamicObject rule;
    private EngineModel model;
    private DynamicObjectCollection collection;
    private String taxaccountserialno;
    private String entityType;
    private String taxRate;
    private Long orgid;
    // 是否包含下级
    private boolean includingSubOrg = true;
    /**
     * Appended to property names such as "table" and "exratejson"; an empty suffix reads the base
     * fields.
     */
    private String suffix = "";
    private String type;
    /**
     * Leaves suborgDeclarationMap null, so records get suborg but no declaretype.
     */
    public NewHzRuleSettingTask(Map<String,String> allInvoiceItemIdBeUsedMap,Long orgid,Map<String, Map<String, Object>> repeatInvoiceDataMap,DynamicObject rule, EngineModel model, DynamicObjectCollection collection, String taxaccountserialno, String entityType, String taxRate, String suffix, String type) {
        this.allInvoiceItemIdBeUsedMap = allInvoiceItemIdBeUsedMap;
        this.repeatInvoiceDataMap = repeatInvoiceDataMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.orgid = orgid;
        this.suffix = suffix;
        this.type = type;
    }

    /**
     * Also takes suborgDeclarationMap so that declaretype can be derived per record.
     */
    public NewHzRuleSettingTask(Map<String,String> allInvoiceItemIdBeUsedMap,Long orgid,Map<String, Map<String, Object>> repeatInvoiceDataMap,DynamicObject rule, EngineModel model, DynamicObjectCollection collection, String taxaccountserialno, String entityType, String taxRate, String suffix, String type,Map<String,String> suborgDeclarationMap) {
        this.allInvoiceItemIdBeUsedMap = allInvoiceItemIdBeUsedMap;
        this.repeatInvoiceDataMap = repeatInvoiceDataMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.orgid = orgid;
        this.suffix = suffix;
        this.type = type;
        this.suborgDeclarationMap = suborgDeclarationMap;
    }

    public List<List<DynamicObject>> getValue() {
        return Lists.partition(collection, this.batchSize) ;
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("取数配置计算开始执行");
        long start = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>(settings.size());
        List<QFilter> filterList = new ArrayList<>();
        // Parsed once per batch because the dates depend only on the model.
        Date startDate = DateUtils.stringToDate(model.getStartDate());
		Date endDate = DateUtils.stringToDate(model.getEndDate());
		// 单独处理外币汇率情况
		Map<String,BigDecimal> exrateMap = RuleSettingUtils.getExrateMap(suffix, settings,startDate,endDate);

		for (DynamicObject setting : settings) {
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            NewRuleSettingUtils.setDynamicObject(object, taxaccountserialno, model, setting, suffix, type);
            object.set("startdate",startDate );
            object.set("enddate",endDate);
            // 特殊扩展字段纳税人类型
            object.set("taxpayertype", model.getCustom().get("taxPayerType"));
            if (includingSubOrg) {
                // Uses the task's orgid rather than the rule's organisation.
                object.set("suborg", orgid);
                if (null != suborgDeclarationMap) {
                    // The key is orgid as a string; level "1" gives "2", and any other or missing
                    // level gives "3". No levelname is set.
                    object.set("declaretype", "1".equals(suborgDeclarationMap.get(orgid+""))?"2":"3");
                }
            }
            // The suffix chooses which table property is read, e.g. "table" when the suffix is
            // empty.
            DynamicObject table = setting.getDynamicObject("table" + suffix);
            String taxperiod = model.getStartDate().substring(0, 7);
            String entryName = table.getString("name");
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            String dataField = fieldMap.get("datastate");
            if (null != dataField) {
                // Transfer-out bills must match the start date exactly. Other tables run up to the
                // last day of the end date's month.
                if(StringUtils.equals("til_in_transfer_out_bill",entryName)){
                    // 转出发票取数逻辑
                    QFilter periodFilter = new QFilter(dataField, "=",startDate);
                    filterList.add(periodFilter);
                }else {
                    QFilter startFilter = new QFilter(dataField, ">=",startDate);
                    QFilter endFilter = new QFilter(dataField, "<=",DateUtils.getLastDateOfMonth(endDate));
                    filterList.add(startFilter);filterList.add(endFilter);
                }
            }
            NewRuleSettingUtils.setFilter(fieldMap, entryName, model, filterList, taxperiod,orgid);
            // 部分预缴默认过滤
			RuleSettingUtils.setPartialPrepayDefaultFilter(rule, entryName, filterList);
            // 根据本期的申报表基于日期映射数据进行过滤
            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(), table.getLong("id"), Collections.singletonList(orgid),startDate,endDate);
            // A null mapping filter means no date-mapping restriction for this table.
            if (mappingQfilter != null) {
                filterList.add(mappingQfilter);
            }
			// 外币汇率处理
			BigDecimal exrate = BigDecimal.ZERO;
			if(setting.containsProperty("exratejson"+suffix)){
				String exratejson = setting.getString("exratejson"+suffix);
				exrate = exrateMap.getOrDefault(exratejson,BigDecimal.ZERO);
			}
			// Bundles the table name, suffix, entity type, tax rate, the fixed detail entity name
			// and the exchange rate for calAmount.
			RuleCalcDetailParam detailParam = new RuleCalcDetailParam(entryName,suffix,entityType,taxRate,"tcvat_hz_accdetail_rout",exrate);
			// Receives the accumulated filters, the prepared object and both shared invoice maps,
			// and appends its results to list.
			NewRuleSettingUtils.calAmount(allInvoiceItemIdBeUsedMap,orgid, setting,filterList, rule, model,repeatInvoiceDataMap, object, list,detailParam,taxperiod);
        }
        logger.info("取数配置计算数结束执行，耗时：" + (System.currentTimeMillis()-start) + ":" + list.size());
        return list;
    }
}
