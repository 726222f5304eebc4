/*
 * Computes detail records for the settings of a rule over one monthly tax period; a suffix chooses
 * which variant of the setting's table and rate fields is read. getValue cuts the settings into
 * batches of five. executor turns the period into month bounds, loads exchange rates once for the
 * whole batch, then handles each setting in turn: it creates a record of entityType, builds query
 * filters from the setting's table, and hands everything to NewRuleSettingUtils.calAmount. The
 * maps allInvoiceItemIdBeUsedMap and repeatInvoiceDataMap come from the caller and go to calAmount
 * for every setting, so whatever they hold is shared across settings and batches.
 */
package kd.taxc.tcvat.business.service.engine.task;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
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
import kd.taxc.tcvat.common.constant.DraftConstant;

import org.apache.commons.lang.StringUtils;

public class NewRuleSettingTask extends Task<List<DynamicObject>> {
    private static Log logger = LogFactory.getLog(NewRuleSettingTask.class);
    private int batchSize = 5;
    private Map<String, String> allInvoiceItemIdBeUsedMap;
    private Map<String, Map<String, Object>> repeatInvoiceDataMap;
    private DynamicObject rule;
    private EngineModel model;
    private DynamicObjectCollection collection;
    private String taxaccountserialno;
    private String entityType;
    private String taxRate;
    /**
     * Appended to the "table" and "exratejson" property names of a setting; an empty suffix reads
     * the plain names.
     */
    private String suffix = "";
    private String type;
    private String taxperiod;

    public NewRuleSettingTask(Map<String, String> allInvoiceItemIdBeUsedMap, Map<String, Map<String, Object>> repeatInvoiceDataMap, DynamicObject rule, EngineModel model, DynamicObjectCollection collection, String taxaccountserialno, String entityType, String taxRate, String suffix, String type, String taxperiod) {
        this.allInvoiceItemIdBeUsedMap = allInvoiceItemIdBeUsedMap;
        this.repeatInvoiceDataMap = repeatInvoiceDataMap;
        this.rule = rule;
        this.model = model;
        this.collection = collection;
        this.taxaccountserialno = taxaccountserialno;
        this.entityType = entityType;
        this.taxRate = taxRate;
        this.suffix = suffix;
        this.type = type;
        this.taxperiod = taxperiod;
    }

    public List<List<DynamicObject>> getValue() {
        return Lists.partition(collection, batchSize);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> settings) {
        logger.info("{}取数配置计算开始执行", RequestContext.get().getRequestId());
        long start = System.currentTimeMillis();
        List<DynamicObject> list = new ArrayList<>(settings.size());
        List<QFilter> filterList = new ArrayList<>();
        // Without a given period the model's start date is used; the value is written back to the
        // field, so later batches of this task reuse it.
        taxperiod = taxperiod == null ?model.getStartDate():taxperiod;
        // The "yyyy-MM" period is parsed to the first and last day of that month. These bounds
        // fill skssqq/skssqz and the date-range filter below.
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        Date lastDayOfMonth = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
        // Rates for every setting in the batch are fetched in one call, keyed by each setting's
        // exratejson.
        Map<String, BigDecimal> exrateMap = RuleSettingUtils.getExrateMap(suffix, settings, firstDayOfMonth, lastDayOfMonth);
        for (DynamicObject setting : settings) {
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entityType));
            NewRuleSettingUtils.setDynamicObject(object, taxaccountserialno, model, setting,suffix,type);
            // The income invoice detail entity keeps the period as text; the other entities get
            // the month's start and end dates instead.
            boolean isZyfp = DraftConstant.YBNSR_INCOME_INVOICE_DETAIL.equals(entityType);
            if (isZyfp) {
                object.set("taxperiod", taxperiod);
            } else {
                object.set("skssqq", firstDayOfMonth);
                object.set("skssqz", lastDayOfMonth);
            }

            // The table property name includes the suffix, so each suffix reads its own source
            // table.
            DynamicObject table = setting.getDynamicObject("table"+suffix);
            String entryName = table.getString("name");
            Map<String, String> fieldMap = RuleConfigUtils.get(table.getLong("id"));
            // datastate names the source's date column; when the config has none, no period filter
            // is added here.
            String dataField = fieldMap.get("datastate");
            if (null != dataField) {
                if (StringUtils.equals("til_in_transfer_out_bill", entryName)) {
                    // 进项转出单的日期字段按月初日期精确匹配
                    QFilter periodFilter = new QFilter(dataField, "=", DateUtils.stringToDate(DateUtils.format(firstDayOfMonth, "yyyy-MM-dd HH:mm:ss")));
                    filterList.add(periodFilter);
                } else {
                    QFilter startFilter = new QFilter(dataField, ">=", firstDayOfMonth);
                    QFilter endFilter = new QFilter(dataField, "<=", lastDayOfMonth);
                    filterList.add(startFilter);
                    filterList.add(endFilter);
                }
            }
            // Adds the rule's own filters, built from fieldMap, the model and the period, for this
            // source table.
            NewRuleSettingUtils.setFilter(rule,fieldMap, model, filterList,taxperiod, entryName);
            // The mapping filter is scoped to the VAT base tax, this table, the model's single org
            // and the month bounds; a null result adds nothing.
            QFilter mappingQfilter = EngineCalcFilterService.getMappingQfilter(DeclareTaxType.ZZS.getBaseTaxId(), table.getLong("id"),
                    Collections.singletonList(Long.valueOf(model.getOrgId())), firstDayOfMonth, lastDayOfMonth);
            if (mappingQfilter != null) {
                filterList.add(mappingQfilter);
            }

            // 多币别汇率配置的处理
            BigDecimal exrate = BigDecimal.ZERO;
            // The rate stays zero when the setting lacks the property or exrateMap has no entry
            // for its json.
            if (setting.containsProperty("exratejson" + suffix)) {
                String exratejson = setting.getString("exratejson" + suffix);
                exrate = exrateMap.getOrDefault(exratejson, BigDecimal.ZERO);
            }

            // Bundles the source name, suffix, target entity, tax rate, a fixed entity name and
            // the rate for calAmount.
            RuleCalcDetailParam detailParam = new RuleCalcDetailParam(entryName, suffix, entityType, taxRate, "tcvat_accdetail_rollout",exrate);
            // list is passed to calAmount, and whatever it adds there is returned as this batch's
            // result.
            NewRuleSettingUtils.calAmount(allInvoiceItemIdBeUsedMap, Long.parseLong(model.getOrgId()), setting, filterList,
                    rule, model, repeatInvoiceDataMap, object, list, detailParam,taxperiod);

        }
        // The request id fills the {} placeholder; elapsed milliseconds and the result size are
        // joined into the pattern text.
        logger.info("{}取数配置计算数结束执行，耗时：" + (System.currentTimeMillis() - start) + ":" + list.size(), RequestContext.get().getRequestId());
        return list;
    }


}
