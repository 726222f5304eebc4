/*
 * Computes detail records for the settings of a rule over one monthly tax period. getValue cuts
 * the settings into batches of five. For each setting, executor fills a new record of entityType
 * and gathers date, project, rule and mapping filters for the setting's source table. It then
 * passes them to RuleSettingUtils.calAmount, which receives the batch result list. The first
 * constructor works out the period from the model, and the second takes it as given.
 */
package kd.taxc.tcvat.business.service.engine.task;

import com.google.common.collect.Lists;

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
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;

import org.apache.commons.lang.StringUtils;

public class RuleSettingTask extends Task<List<DynamicObject>> {
    private static Log logger = LogFactory.getLog(RuleSettingTask.class);
    private int batchSize = 5;
    private DynamicObject rule;
    private EngineModel model;
    private DynamicObjectCollection collection;
    private String taxaccountserialno;
    private String entityType;
    private String taxRate;
    private String taxperiod;

    public RuleSettingTask(DynamicObject rule,EngineModel model,DynamicObjectCollection collection,String taxaccountserialno,String entityType,String taxRate){
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        // A "taxperiod" entry in the model's custom map wins and is cast to String; otherwise
        // PeriodService derives the period from the model's start date.
        this.taxperiod =null == model.getCustom().get("taxperiod")?PeriodService.getTaxPeriod(model.getStartDate()):(String) model.getCustom().get("taxperiod");
    }
    /**
     * Stores the period as passed; a null value is resolved in executor with the same start-date
     * fallback the first constructor uses.
     */
    public RuleSettingTask(DynamicObject rule,EngineModel model,DynamicObjectCollection collection,String taxaccountserialno,String entityType,String taxRate, String taxperiod){
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.taxperiod = taxperiod;
    }

    public List<List<DynamicObject>> getValue() {
        return Lists.partition(collection, batchSize);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("取数配置计算开始执行");
        long start = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>(settings.size());
        List<QFilter> filterList = new ArrayList<>();
        for (DynamicObject setting : settings) {
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            // Only the prepay account detail entity gets taxRate set on the record here.
            if("tcvat_prepay_account_deta".equals(entityType)){
                object.set("taxrate", taxRate);
            }
            // Fallback for a null period; it is written back to the field, so it is resolved at
            // most once per task.
            taxperiod = taxperiod == null ? PeriodService.getTaxPeriod(model.getStartDate()):taxperiod;
            Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
            Date endDate = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));

            // setDynamicObject gets the shared filterList as well as the record and setting.
            RuleSettingUtils.setDynamicObject(object, taxaccountserialno, model, setting,filterList);
            object.set("skssqq", startDate);
            object.set("skssqz", endDate);
            DynamicObject table = setting.getDynamicObject("table");
            String entryName = table.getString("name");
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            String dataField = fieldMap.get("datastate");
            if (null != dataField) {
                // The range runs from the start of the first day to the last date of the month
                // holding endDate, which covers the whole period month.
                QFilter startFilter = new QFilter(dataField, ">=", DateUtils.getDayFirst(startDate));
                QFilter endFilter = new QFilter(dataField, "<=", DateUtils.getLastDateOfMonth(endDate));
                filterList.add(startFilter);
                filterList.add(endFilter);
            }
            // 预缴台账取发票时按项目过滤
            if (StringUtils.equals("tcvat_prepay_account_deta", entityType)
                    && StringUtils.equals("rim_invoice", entryName)) {
                if(null!=model.getCustom().get("projectid")) {
                    QFilter projectFilter = new QFilter("project", "=",
                            Long.parseLong(model.getCustom().get("projectid").toString()));
                    filterList.add(projectFilter);
                }
            }

            // Adds the rule's own filters, built from fieldMap, the model and the period, for this
            // source table.
            RuleSettingUtils.setFilter(rule, fieldMap, model, filterList,taxperiod, entryName);
            // The mapping filter is scoped to the VAT base tax, this table, the model's single org
            // and the month bounds; a null result adds nothing.
            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(), table.getLong("id"),
                    Collections.singletonList(Long.valueOf(model.getOrgId())), startDate, endDate);
            if (mappingQfilter != null) {
                filterList.add(mappingQfilter);
            }

            // The org id is parsed from the model as a long; a fixed entity name and the period
            // are passed along, and results go into list.
            RuleSettingUtils.calAmount(Long.parseLong(model.getOrgId()), setting, entryName, filterList,
                    entityType, rule, model, object, taxRate, list, "tcvat_accdetail_rollout",taxperiod);
        }
        // Logs elapsed milliseconds and the number of records produced by this batch.
        logger.info("取数配置计算数结束执行，耗时："+(System.currentTimeMillis()-start)+":"+list.size());
        return list;

    }
}
