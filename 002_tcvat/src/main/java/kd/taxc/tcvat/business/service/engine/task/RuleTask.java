/*
 * Runs the data-fetch queries configured by a rule's settings and gathers the matching rows.
 * getValue splits the settings into sublists of at most batchSize, the shape executor takes as its
 * input. For each setting, executor reads the entity name from its "table", picks the select
 * fields, and queries with the shared defaultFilter plus any filter built from the setting's
 * conditionjson. The constructor's fields are shared by every batch handled by one instance.
 */
package kd.taxc.tcvat.business.service.engine.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.tcvat.business.service.engine.task.util.RuleSettingUtils;

import org.apache.commons.lang.StringUtils;

public class RuleTask extends Task<List<DynamicObject>> {
    private static Log logger = LogFactory.getLog(RuleTask.class);

    /**
     * With 12 settings, getValue yields batches of 5, 5 and 2.
     */
    private static final int batchSize = 5;

    private Long orgId;

    private Date startdate;

    private Date enddate;

    private DynamicObject rule;

    private DynamicObjectCollection settings;

    private QFilter[] defaultFilter;

    private String selectFields;

    public RuleTask(Long orgId, Date startdate, Date enddate, DynamicObject rule, DynamicObjectCollection settings, String selectFields, QFilter[] defaultFilter) {
        this.orgId = orgId;
        this.startdate = startdate;
        this.enddate = enddate;
        this.rule = rule;
        this.settings = settings;
        this.defaultFilter = defaultFilter;
        this.selectFields = selectFields;
    }

    /**
     * Lists.partition returns views over settings, so the batches follow that collection rather
     * than a copy.
     */
    public List<List<DynamicObject>> getValue() {
        return Lists.partition(settings, batchSize);
    }

    /**
     * Rows from every setting in the batch are appended in order with no de-duplication; an empty
     * batch returns an empty list.
     */
    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("规则配置取数计算开始执行");
        long start = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>();

        for (DynamicObject setting:settings){
            DynamicObject table = setting.getDynamicObject("table");
            String entryName = table.getString("name");
            // The local shadows the field, so each entity can use its own field list.
            String selectFields = setSelectFields(entryName);
            //设置过滤条件 通用
            List<QFilter> filterList = setFilter(setting);
            //组装数据包
            DynamicObjectCollection query = QueryServiceHelper.query(entryName, selectFields, filterList.toArray(new QFilter[0]));
            list.addAll(query);
        }
        logger.info("规则配置取数计算开始执行，耗时为:{},执行的结果集为:{}",System.currentTimeMillis()-start,list);
        return list;
    }

    /**
     * defaultFilter is always included and must be non-null, because Arrays.asList on a null array
     * throws.
     */
    private List<QFilter> setFilter(DynamicObject setting) {
        List<QFilter> filterList=new ArrayList<>();
        DynamicObject table = setting.getDynamicObject("table");
        String entryName = table.getString("name");
        //过滤公共字段
        filterList.addAll(Arrays.asList(defaultFilter));
        String conditionjson = setting.getString("conditionjson");
        //过滤服务 页面配置的条件
        if (StringUtils.isNotBlank(conditionjson)) {
            QFilter conditionFilter = FilterBuilderUtils.buildFilter(conditionjson, entryName);
            conditionFilter = setConditionFilter(entryName, conditionFilter,conditionjson);
            filterList.add(conditionFilter);
        }
        return filterList;
    }

    /**
     * The match is a plain substring test on the JSON text, so "taxrate" anywhere in it triggers
     * dealRate, but only for the two invoice entities.
     */
    private QFilter setConditionFilter(String entryName, QFilter conditionFilter, String conditionjson) {
            //处理当前的条件特例
        if ((entryName.equals("sim_vatinvoice") || entryName.equals("sim_vatinvoice_vehicles"))
                && conditionjson.contains("taxrate")) {
            conditionFilter= RuleSettingUtils.dealRate(conditionFilter);
        }
        return conditionFilter;
    }


    private String setSelectFields(String entryName) {
        String result=this.selectFields;
        // For sim_vatinvoice a fixed field list replaces the configured selectFields.
        if("sim_vatinvoice".equals(entryName)){
                result="id, items.id, invoicecode, invoiceno";
        }
        return result;
    }
}
