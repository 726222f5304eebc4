/*
 * Builds computed declaration detail records from a collection of rule settings, running as a
 * thread-pool task. getValue splits the settings into batches of batchSize, and executor handles
 * one batch at a time. For each setting, executor creates a new entity of entityType and fills in
 * period, taxpayer type and optional sub-organisation fields. It then builds QFilters from the
 * setting table's field config, the period and the declaration date mapping. Finally it hands
 * everything to RuleSettingUtils.calAmount, which adds results to the returned list. All batches
 * read the same constructor state.
 */
package kd.taxc.tcvat.business.service.engine.task.hzsb;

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

import org.apache.commons.lang.StringUtils;

public class HzRuleSettingTask extends Task<List<DynamicObject>> {
    private static Log logger = LogFactory.getLog(HzRuleSettingTask.class);
    /**
     * Number of settings per batch in getValue; for example, 12 settings become sublists of 5, 5
     * and 2.
     */
    private int batchSize = 5;
    /**
     * Maps an organisation id string to a level name; a null map leaves declaretype and levelname
     * unset.
     */
    private Map<String, String> suborgDeclarationMap;
    private DynamicObject rule;
    private EngineModel model;
    private DynamicObjectCollection collection;
    private String taxaccountserialno;
    private String entityType;
    private String taxRate;
    private Long orgid;
    // 是否包含下级
    private boolean includingSubOrg = true;
    public HzRuleSettingTask(Long orgid, Map<String, String> suborgDeclarationMap, DynamicObject rule, EngineModel model, DynamicObjectCollection collection, String taxaccountserialno, String entityType, String taxRate, boolean includingSubOrg) {
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.includingSubOrg = includingSubOrg;
        this.suborgDeclarationMap = suborgDeclarationMap;
        this.orgid = orgid;
    }

    /**
     * Lists.partition returns consecutive sublists in collection order, and each one is passed to
     * a separate executor call.
     */
    public List<List<DynamicObject>> getValue() {
        return Lists.partition(collection, this.batchSize) ;
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("取数配置计算开始执行");
        long start = System.currentTimeMillis();
        // Sized to the batch, but calAmount decides how many records are actually appended.
        List<DynamicObject> list = new ArrayList<>(settings.size());
        List<QFilter> filterList = new ArrayList<>();
        for (DynamicObject setting : settings) {
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            RuleSettingUtils.setDynamicObject(object, taxaccountserialno, model, setting, filterList);
            Date startDate = DateUtils.stringToDate(model.getStartDate());
            Date endDate = DateUtils.stringToDate(model.getEndDate());
            object.set("startdate",startDate );
            object.set("enddate",endDate);
            // 特殊扩展字段纳税人类型
            object.set("taxpayertype", model.getCustom().get("taxPayerType"));
            if (includingSubOrg) {
                // suborg takes the rule's organisation id, not orgid.
                object.set("suborg", rule.getDynamicObject("org").getLong("id"));
                if (null != suborgDeclarationMap) {
                    String levelName = suborgDeclarationMap.get(rule.getDynamicObject("org").getString("id"));
                    // Level "1" gives declaretype "2"; any other level, including null for an
                    // organisation missing from the map, gives "3".
                    object.set("declaretype", "1".equals(levelName)?"2":"3");
                    object.set("levelname", levelName);
                }
            }
            DynamicObject table = setting.getDynamicObject("table");
            // The first seven characters of the start date string, which is year and month when
            // the string is formatted yyyy-MM-dd; used as the period in setFilter and calAmount.
            String taxperiod = model.getStartDate().substring(0, 7);
            String entryName = table.getString("name");
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            String dataField = fieldMap.get("datastate");
            // Only tables whose config names a datastate field get a date filter.
            if (null != dataField) {
                // Transfer-out bills must match the period start date exactly. Other tables take a
                // range whose upper bound is the last day of the end date's month, so an end date
                // in mid-month still covers the whole month.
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
            RuleSettingUtils.setFilter(fieldMap, entryName, model, filterList, taxperiod,orgid);
            // 根据本期的申报表基于日期映射数据进行过滤
            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(), table.getLong("id"), Collections.singletonList(orgid),startDate,endDate);
            if (mappingQfilter != null) {
                filterList.add(mappingQfilter);
            }
            // Receives the accumulated filters and the prepared object, and appends its results to
            // list, which executor returns.
            RuleSettingUtils.calAmount(orgid, setting, entryName,filterList, entityType, rule, model,object, taxRate, list,"tcvat_hz_accdetail_rout",taxperiod);
        }
        logger.info("取数配置计算数结束执行，耗时：" + (System.currentTimeMillis()-start) + ":" + list.size());
        return list;
    }
}
