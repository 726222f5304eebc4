/*
 * Computes amounts for small-scale taxpayer fetch rules in batches, as a Task. getValue splits the
 * setting collection into sublists of batchSize, and executor handles one sublist. For each
 * setting it builds a new record of entityType for the tax period and collects query filters from
 * the table's field config, the rule and the account mapping. It then hands everything to
 * RuleSettingUtils.calAmount, which fills the returned list. The rule, engine model, serial
 * number, tax rate and period given to the constructor are shared by every batch.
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
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;

/**
 * @Description: 小规模取数切片
 */
public class SmallScaleRuleSettingTask extends Task<List<DynamicObject>> {
    private static Log logger = LogFactory.getLog(SmallScaleRuleSettingTask.class);
    //批量处理大小
    private int batchSize = 5;

    private DynamicObject rule;

    private EngineModel model;

    private DynamicObjectCollection collection;

    private String taxaccountserialno;

    private String entityType;
    private String taxRate;
    private String taxperiod;

    public SmallScaleRuleSettingTask(DynamicObject rule, EngineModel model, DynamicObjectCollection collection, String taxaccountserialno, String entityType, String taxRate, String taxPeriod) {
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.taxperiod = taxPeriod;
    }

    public List<List<DynamicObject>> getValue() {
        // Lists.partition yields consecutive sublists of batchSize with the last one shorter, so
        // 12 settings give batches of 5, 5 and 2; an empty collection gives no batches.
        return Lists.partition(collection, batchSize);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {

        logger.info("取数配置计算开始执行");
        long start = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>(settings.size());
        List<QFilter> filterList = new ArrayList<>();
        // taxperiod must be in yyyy-MM form. Its month bounds are computed once per batch and
        // reused for the data-state filter, the account mapping filter and the period end date.
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        for(DynamicObject setting:settings){
            //根据取数条件设置单据数据
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            RuleSettingUtils.setDynamicObject(object,taxaccountserialno,model,setting,filterList);
            // Period start is the date parsed from taxperiod; period end is the month's last day,
            // formatted as yyyy-MM-dd and parsed back.
            object.set("skssqq", DateUtils.stringToDate(taxperiod, "yyyy-MM"));
            object.set("skssqz", DateUtils.stringToDate(DateUtils.format(lastDayOfMonth,"yyyy-MM-dd")));
            DynamicObject table = setting.getDynamicObject("table");
            String entryName = table.getString("name");

            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            String dataField = fieldMap.get("datastate");
            // Only tables whose config maps datastate to a field get an inclusive month-range
            // filter on that field; other tables rely on the rule and mapping filters alone.
            if (null != dataField) {
                QFilter startFilter = new QFilter(dataField, ">=", firstDayOfMonth);
                QFilter endFilter = new QFilter(dataField, "<=", lastDayOfMonth);
                filterList.add(startFilter);
                filterList.add(endFilter);
            }
            RuleSettingUtils.setFilter(rule, fieldMap, model, filterList,taxperiod,entryName);

            // 取数的时候按科目过滤
            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(),
                    table.getLong("id"), Collections.singletonList(Long.valueOf(model.getOrgId())), firstDayOfMonth, lastDayOfMonth);
            if (mappingQfilter != null) {
                filterList.add(mappingQfilter);
            }

            // list gains entries only through this call and is what executor returns; filterList
            // carries every filter added above.
            RuleSettingUtils.calAmount(Long.parseLong(model.getOrgId()),setting,entryName,filterList,entityType,rule,model,object,taxRate,list,"tcvat_hz_accdetail_rout",taxperiod);
        }
        logger.info("取数配置计算数结束执行，耗时："+(System.currentTimeMillis() - start)+":"+list.size());
        return list;
    }



}
