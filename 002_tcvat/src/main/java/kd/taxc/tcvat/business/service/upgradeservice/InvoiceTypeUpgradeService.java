/*
 * Upgrade hook that repoints stored invoice-type references from invoice-type numbers to the ids
 * of the system invoice-type base data. beforeExecuteSqlWithResult loads the system invoice types
 * once into a number-to-id map and a number-to-name map. It passes both maps to three steps in
 * order: a direct SQL rewrite of the fbaseinvoicetype column, then the income-rule filter
 * conditions, then the prepay-rule filter conditions. Each step runs in its own transaction, so a
 * failure rolls back only that step and sets the shared UpgradeResult to failed while the later
 * steps still run. Before touching any entity, each step checks that it exists through a metadata
 * lookup.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.Base39Coder;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.common.enums.InvoiceTypeEntityMappingEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implements the framework upgrade callback; only the pre-SQL hook carries logic, and the class
 * keeps no state besides the logger.
 */
public class InvoiceTypeUpgradeService implements IUpgradeService {
    /**
     * Shared by all steps; errors are logged here instead of rethrown, and the failure is reported
     * through the upgrade result.
     */
    private final static Log LOGGER = LogFactory.getLog(InvoiceTypeUpgradeService.class);

    /**
     * The result starts as successful and only becomes false inside a step's catch block. If
     * bd_invoicetype is absent, no step runs and the result stays successful with no log set. None
     * of the four parameters is read.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        StringBuilder message = new StringBuilder(ResManager.loadKDString("更新TCVAT发票类型过程", "InvoiceTypeUpgradeService_0", "taxc-tcvat", new Object[0]));
        Boolean isExist = metaIsExist("bd_invoicetype");
        //判断发票类型实体是否存在
        if (isExist){
            //系统内置发票数据筛选
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});
            // Both maps are keyed by invoice-type number. Collectors.toMap throws on a duplicate
            // number or a null value, and this line sits outside every step's try block, so such
            // an exception propagates out of the method rather than setting success to false.
            Map<String, String> invoiceTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getString("number"), o -> o.getString("id")));
            Map<String, String> invoiceTypeNameMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getString("number"), o -> o.getString("name")));
            //更新表fbaseinvoicetype
            update(invoiceTypeMap, result);
            //处理收入规则的发票过滤条件
            dealIncomeData(invoiceTypeMap, invoiceTypeNameMap, result);
            //预缴申报规则的发票条件过滤或者抵减条件过滤
            dealPrepayData(invoiceTypeMap, invoiceTypeNameMap, result);
            result.setLog(ResManager.loadKDString(message.toString(), "InvoiceTypeUpgradeService_0", "InvoiceTypeUpgradeService_1", new Object[0]));
        }
        return result;
    }

    /**
     * 修改表中数据,发票基础资料改为字段内置资料不用转换
     */
    private void update(Map<String, String> invoiceTypeMap, UpgradeResult result) {
        // For each mapping-enum entry whose entity exists, splits its comma-separated invoice-type
        // numbers. For every number found in invoiceTypeMap, it queries the ids whose mapped field
        // equals that number and writes the matching base-data id into fbaseinvoicetype of the
        // entry's table, one statement per row. For example, an entry listing "a,b" where only "a"
        // is a system number updates just the rows holding "a"; "b" is skipped.
        try (TXHandle handle = TX.required()) {
            try {
                for (InvoiceTypeEntityMappingEnum value : InvoiceTypeEntityMappingEnum.values()) {
                    Boolean isExist = metaIsExist(value.getInvoiceEntity());
                    //判断实体是否存在
                    if (isExist) {
                        List<String> collect = Arrays.asList(value.getInvoiceType().split(","));
                        for (String invoiceType : collect) {
                            if (invoiceTypeMap.containsKey(invoiceType)) {
                                QFilter qFilter = new QFilter(value.getFieldName(), "=", invoiceType);
                                DataSet invoiceTypesDataSet = QueryServiceHelper.queryDataSet("InvoiceTypeUpgradeService_update", value.getInvoiceEntity(), "id", new QFilter[]{qFilter}, null);
                                if (invoiceTypesDataSet.isEmpty()) {
                                    continue;
                                }
                                for (Row row : invoiceTypesDataSet) {
                                    StringBuilder updateSql = new StringBuilder();
                                    // The id and the row id are concatenated in as quoted string
                                    // literals, and the trailing semicolon ends each single-row
                                    // statement sent through DBUtils.execute.
                                    updateSql.append("update ").append(value.getTableName()).append(" set fbaseinvoicetype=").append('\'').append(invoiceTypeMap.get(invoiceType)).append('\'').append(" where fid=").append('\'').append(row.getString("id")).append('\'').append(';');
                                    DBUtils.execute(updateSql.toString());
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any Throwable from the metadata, query or SQL calls rolls back every statement
                // this step already executed and marks the upgrade failed; the exception is not
                // rethrown.
                handle.markRollback();
                LOGGER.error("update error", e);
                result.setSuccess(false);
            }
        }
    }

    /**
     * 处理预缴申报规则的发票条件过滤和抵减条件过滤显示和过滤数据的处理
     */
    private void dealPrepayData(Map<String, String> invoiceTypeMap, Map<String, String> invoiceTypeNameMap, UpgradeResult result) {
        // Loads only the prepay rules whose condition text matches the localized invoice-type
        // label and rewrites both of their entry collections through dealEntryData. It then saves
        // all loaded rules in one update inside this transaction.
        try (TXHandle handle = TX.required()) {
            try {
                // The two sides test different fields: the entry side matches display text, the
                // deduction side matches JSON. dealEntryData still acts only on entries whose
                // display text contains the label.
                QFilter qFilter = new QFilter("entryentity.filtercondition", "like", ResManager.loadKDString("%发票类型%", "InvoiceTypeUpgradeService_2", "taxc-tcvat", new Object[0])).or(new QFilter("deductionentry.deductionconditionjson", "like", ResManager.loadKDString("%发票类型%", "InvoiceTypeUpgradeService_2", "taxc-tcvat", new Object[0])));
                Boolean isExist = metaIsExist("tcvat_rule_prepay");
                if (isExist) {
                    DynamicObject[] incomeObjects = BusinessDataServiceHelper.load("tcvat_rule_prepay", "id,entryentity.filtercondition,entryentity.conditionjson,deductionentry.deductionfiltercondition,deductionentry.deductionconditionjson", new QFilter[]{qFilter});
                    if (incomeObjects != null && incomeObjects.length > 0) {
                        Arrays.stream(incomeObjects).forEach(o -> {
                            DynamicObjectCollection entryEntries = o.getDynamicObjectCollection("entryentity");
                            if (entryEntries != null && entryEntries.size() > 0) {
                                dealEntryData(invoiceTypeMap, entryEntries, "filtercondition", "conditionjson", invoiceTypeNameMap);
                            }
                            DynamicObjectCollection deductionEntries = o.getDynamicObjectCollection("deductionentry");
                            if (deductionEntries != null && deductionEntries.size() > 0) {
                                dealEntryData(invoiceTypeMap, deductionEntries, "deductionfiltercondition", "deductionconditionjson", invoiceTypeNameMap);
                            }
                        });
                        // Every loaded rule is saved, even one whose entries were unchanged or
                        // whose dealEntryData call stopped midway on a caught exception. Partial
                        // in-memory edits are persisted as they stand.
                        SaveServiceHelper.update(incomeObjects);
                    }
                }
            } catch (Throwable e) {
                handle.markRollback();
                LOGGER.error("dealPrepayData error", e);
                result.setSuccess(false);
            }
        }
    }


    /**
     * 处理收入界面过滤条件是发票类型的数据
     */
    private void dealIncomeData(Map<String, String> invoiceTypeMap, Map<String, String> invoiceTypeNameMap, UpgradeResult result) {
        // Same pattern as the prepay step, applied to income rules. It uses the general entry and
        // the invoice entry with their own field names, and loads only the id and the four
        // condition fields.
        try (TXHandle handle = TX.required()) {
            try {
                QFilter qFilter = new QFilter("entryentity.filtercondition", "like", ResManager.loadKDString("%发票类型%", "InvoiceTypeUpgradeService_2", "taxc-tcvat", new Object[0])).or(new QFilter("invoiceentity.invoicefiltercondition", "like", ResManager.loadKDString("%发票类型%", "InvoiceTypeUpgradeService_2", "taxc-tcvat", new Object[0])));
                Boolean isExist = metaIsExist("tcvat_rule_income");
                //判断实体是否存在
                if (isExist) {
                    DynamicObject[] incomeObjects = BusinessDataServiceHelper.load("tcvat_rule_income", "id,entryentity.filtercondition,entryentity.conditionjson,invoiceentity.invoicefiltercondition,invoiceentity.invoiceconditionjson", new QFilter[]{qFilter});
                    if (incomeObjects != null && incomeObjects.length > 0) {
                        Arrays.stream(incomeObjects).forEach(o -> {
                            DynamicObjectCollection entryEntries = o.getDynamicObjectCollection("entryentity");
                            if (entryEntries != null && entryEntries.size() > 0) {
                                dealEntryData(invoiceTypeMap, entryEntries, "filtercondition", "conditionjson", invoiceTypeNameMap);
                            }
                            DynamicObjectCollection invoiceEntries = o.getDynamicObjectCollection("invoiceentity");
                            if (invoiceEntries != null && invoiceEntries.size() > 0) {
                                dealEntryData(invoiceTypeMap, invoiceEntries, "invoicefiltercondition", "invoiceconditionjson", invoiceTypeNameMap);
                            }
                        });
                        SaveServiceHelper.update(incomeObjects);
                    }
                }
            } catch (Throwable e) {
                // Rolls back the income-rule save only; the column rewrite already committed in
                // its own transaction stays in place.
                handle.markRollback();
                LOGGER.error("dealIncomeData error", e);
                result.setSuccess(false);
            }
        }
    }

    /**
     * 处理过滤条件显示和过滤数据的处理
     * conditionjson这个字段里，会存发票类型的json，需要特殊处理
     */
    private void dealEntryData(Map<String, String> invoiceTypeMap, DynamicObjectCollection dynamicObjectCollection, String filterConditionFieldName, String conditionJsonFieldName, Map<String, String> invoiceTypeNameMap) {
        // For each entry whose display text contains the invoice-type label, parses its condition
        // JSON and retargets every FilterRow on field "type" to "baseinvoicetype.number". It adds
        // BaseDataIds built from the row's values, then rewrites the display text so invoice-type
        // segments show names. One try covers the whole collection, so an exception stops
        // processing of the later entries while earlier ones keep their edits.
        try {
            dynamicObjectCollection.stream().forEach(
                    entry -> {
                        //过滤条件显示处理
                        String filterCondition = entry.getString(filterConditionFieldName);
                        //处理过滤条件里是发票类型数据
                        if (StringUtils.isNotEmpty(filterCondition) && filterCondition.contains(ResManager.loadKDString("发票类型", "InvoiceTypeUpgradeService_3", "taxc-tcvat", new Object[0]))) {
                            //条件value过滤数据替换
                            String conditionJson = entry.getString(conditionJsonFieldName);
                            //过滤条件过滤字段显示处理
                            HashMap<String, Object> conditionMap = (HashMap<String, Object>) JsonUtil.fromJson(conditionJson, Map.class);
                            // Expects the JSON to hold a FilterRow list; a null JSON or a missing
                            // key throws and ends in the catch below.
                            List<Map<String, Object>> simpleFilterRows = (List<Map<String, Object>>) conditionMap.get("FilterRow");
                            // Shared by all "type" rows of this entry, so every invoice-type
                            // segment of the display text later receives the names from all of
                            // those rows.
                            List<String> types = new ArrayList<>();
                            simpleFilterRows.forEach(filterRow -> {
                                if ("type".equals(filterRow.get("FieldName"))) {
                                    filterRow.put("FieldName", "baseinvoicetype.number");
                                    List<Map<String, Object>> baseDataIds = new ArrayList<>();
                                    List<Map> values = (List<Map>) filterRow.get("Value");
                                    values.stream().forEach(item -> {
                                        Map<String, Object> map = new HashMap<>();
                                        // Each value gets a fresh Base39-encoded generated id, and
                                        // its Value becomes the base-data id looked up by number.
                                        // A number absent from the system maps yields a null Value
                                        // here and a null name in types.
                                        map.put("Id", Base39Coder.toString(IDService.get().genLongId()));
                                        map.put("Value", invoiceTypeMap.get(item.get("Value")));
                                        types.add(invoiceTypeNameMap.get(item.get("Value")));
                                        baseDataIds.add(map);
                                    });
                                    filterRow.put("BaseDataIds", baseDataIds);
                                }
                            });
                            conditionMap.put("FilterRow", simpleFilterRows);
                            // Only the in-memory entry changes here; persisting happens in the
                            // caller's save.
                            entry.set(conditionJsonFieldName, JsonUtil.toJson(conditionMap));

                            if (CollectionUtils.isNotEmpty(types)) {
                                // Splits on the localized separator resource; split always yields
                                // at least one segment, so newFilterConditions is never empty once
                                // this branch runs.
                                String[] filterConditions = entry.getString(filterConditionFieldName).split(ResManager.loadKDString("  并且      ", "InvoiceTypeUpgradeService_4", "taxc-tcvat", new Object[0]));
                                List<String> newFilterConditions = new ArrayList<>();
                                Arrays.asList(filterConditions).forEach(condition -> {
                                    if (condition.contains(ResManager.loadKDString("发票类型", "InvoiceTypeUpgradeService_3", "taxc-tcvat", new Object[0]))) {
                                        // Treats a segment as space-separated field, operator and
                                        // value. Token 0 becomes the invoice-type-name label and
                                        // token 2 becomes the names joined by semicolons, so
                                        // tokens [label, op, x] with names N1 and N2 become
                                        // "nameLabel op N1;N2". Tokens after index 2 are kept. A
                                        // segment with fewer than three tokens throws and ends the
                                        // collection's processing through the catch.
                                        String[] tempFilterConditions = condition.split(" ");
                                        tempFilterConditions[0] = ResManager.loadKDString("发票类型名称", "InvoiceTypeUpgradeService_5", "taxc-tcvat", new Object[0]);
                                        tempFilterConditions[2] = String.join(";", types);
                                        newFilterConditions.add(StringUtils.join(tempFilterConditions, " "));
                                    } else {
                                        newFilterConditions.add(condition);
                                    }
                                });
                                if (CollectionUtils.isNotEmpty(newFilterConditions)) {
                                    // With several segments, rejoins them with the same separator;
                                    // a single segment is stored as is.
                                    if (newFilterConditions.size() > 1) {
                                        entry.set(filterConditionFieldName, StringUtils.join(newFilterConditions.toArray(), ResManager.loadKDString("  并且      ", "InvoiceTypeUpgradeService_4", "taxc-tcvat", new Object[0])));
                                    } else {
                                        entry.set(filterConditionFieldName, newFilterConditions.toArray()[0]);
                                    }
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            // Logs only; the caller still saves the rules and the upgrade result is not marked
            // failed.
            LOGGER.error("dealEntryData error", e);
        }
    }

    /**
     * Treats any exception from the metadata lookup as a missing entity, logging it and returning
     * false, so callers skip that entity instead of failing.
     */
    private static Boolean metaIsExist(String entityName) {
        try {
            MetadataUtil.getEntityById(entityName);
            return Boolean.TRUE;
        } catch (Exception e) {
            LOGGER.error(e);
            return Boolean.FALSE;
        }
    }
}
