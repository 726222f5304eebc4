/*
 * Upgrade step that rewrites deduction-ledger rule entries whose filter conditions mention the
 * invoice type so that they point at the invoice-type base data instead.
 * beforeExecuteSqlWithResult builds two maps of the system invoice types keyed by number, one to
 * id and one to name. dealDeductionData loads the matching rules and passes each rule's entry
 * collection to dealEntryData, which edits the condition JSON and the readable filter text in
 * place. The rules are saved once, after all entries are edited, and any exception travels back up
 * to be reported as a failed UpgradeResult.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.Base39Coder;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;

import org.apache.commons.collections.CollectionUtils;

public class DeductionInvoiceTypeUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // Success is set up front and is only replaced by the catch block, so any exception
            // from the helpers below turns the result into a failure.
            result.setSuccess(true);
            StringBuilder message = new StringBuilder(ResManager.loadKDString("更新减免税台账取数规则发票类型过程", "DeductionInvoiceTypeUpgradeService_0", "taxc-tcvat"));
            // Only system invoice types (issystem = 1) are loaded, so a number used in a rule that
            // is not a system type later maps to null.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});
            // Collectors.toMap throws IllegalStateException if two system types share a number;
            // that exception lands in the catch below and fails the upgrade.
            Map<String, String> invoiceTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getString("number"), o -> o.getString("id")));
            Map<String, String> invoiceTypeNameMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getString("number"), o -> o.getString("name")));
            dealDeductionData(invoiceTypeMap, invoiceTypeNameMap);
            result.setLog(ResManager.loadKDString(message.toString(), "InvoiceTypeUpgradeService_10", "DeductionInvoiceTypeUpgradeService_1"));
            return result;
        } catch (Exception e) {
            // Errors from dealDeductionData and dealEntryData are rethrown to here and returned as
            // error info rather than thrown to the caller.
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
            return result;
        }
    }


    private void dealDeductionData(Map<String, String> invoiceTypeMap, Map<String, String> invoiceTypeNameMap) {
        try {
            // The like filter only preselects rules at rule level; dealEntryData checks each
            // entry's text again, because one rule can hold entries without the label.
            QFilter qFilter = new QFilter("entryentity.filtercondition", "like", ResManager.loadKDString("%发票类型%", "DeductionInvoiceTypeUpgradeService_2", "taxc-tcvat"));
            DynamicObject[] incomeObjects = BusinessDataServiceHelper.load("tcvat_rule_deduction", "id,entryentity.filtercondition,entryentity.conditionjson", new QFilter[]{qFilter});
            if (incomeObjects != null && incomeObjects.length > 0) {
                Arrays.stream(incomeObjects).forEach(o -> {
                    DynamicObjectCollection dynamicObjectCollection = o.getDynamicObjectCollection("entryentity");
                    if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                        dealEntryData(invoiceTypeMap, dynamicObjectCollection, "filtercondition", "conditionjson", invoiceTypeNameMap);
                    }
                });
                // One batch update covers every loaded rule, including rules whose entries ended
                // up unchanged.
                SaveServiceHelper.update(incomeObjects);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 将规则分录过滤条件中的发票类型转换为发票类型基础资料
     */
    private void dealEntryData(Map<String, String> invoiceTypeMap, DynamicObjectCollection dynamicObjectCollection, String filterConditionFieldName, String conditionJsonFieldName, Map<String, String> invoiceTypeNameMap) {
        try {
            dynamicObjectCollection.stream().forEach(e -> {
                //处理过滤条件中的发票类型
                String filterCondition = e.getString(filterConditionFieldName);
                // Entries whose filter text lacks the invoice-type label are skipped, and their
                // JSON is left untouched.
                if (StringUtils.isNotEmpty(filterCondition) && filterCondition.contains(ResManager.loadKDString("发票类型", "DeductionInvoiceTypeUpgradeService_3", "taxc-tcvat"))) {
                    String conditionJson = e.getString(conditionJsonFieldName);
                    HashMap<String, Object> conditionMap = (HashMap<String, Object>) JsonUtil.fromJson(conditionJson, Map.class);
                    // The FilterRow maps are changed in place, so the later put of the same list
                    // only re-stores the edited rows.
                    List<Map<String, Object>> simpleFilterRows = (List<Map<String, Object>>) conditionMap.get("FilterRow");
                    List<String> types = new ArrayList<>();
                    simpleFilterRows.forEach(s -> {
                        // Only rows whose FieldName is "type" are converted: the field becomes
                        // baseinvoicetype.number and the row gains a BaseDataIds list.
                        if ("type".equals(s.get("FieldName"))) {
                            s.put("FieldName", "baseinvoicetype.number");
                            List<Map<String, Object>> baseDataIds = new ArrayList<>();
                            List<Map<String, Object>> values = (List<Map<String, Object>>) s.get("Value");
                            // Each value's "Value" is an invoice type number; for a value X the
                            // result is {Id: new Base39 id, Value: id of X}, and the name of X is
                            // added to types. An unknown X gives a null id and a null name.
                            values.stream().forEach(v -> {
                                Map<String, Object> map = new HashMap<>();
                                map.put("Id", Base39Coder.toString(IDService.get().genLongId()));
                                map.put("Value", invoiceTypeMap.get(v.get("Value")));
                                types.add(invoiceTypeNameMap.get(v.get("Value")));
                                baseDataIds.add(map);
                            });
                            s.put("BaseDataIds", baseDataIds);
                        }
                    });
                    conditionMap.put("FilterRow", simpleFilterRows);
                    //设置过滤条件
                    e.set(conditionJsonFieldName, JsonUtil.toJson(conditionMap));
                    // The readable text is rewritten only when at least one value was converted;
                    // types collects names from every "type" row of this entry.
                    if (CollectionUtils.isNotEmpty(types)) {
                        // Clauses are split on the localized "and" separator, spaces included, so
                        // the text must use exactly that separator for clauses to be found.
                        String[] filterConditions = e.getString(filterConditionFieldName).split(ResManager.loadKDString("  并且      ", "DeductionInvoiceTypeUpgradeService_4", "taxc-tcvat"));
                        List<String> newFilterConditions = new ArrayList<>();
                        Arrays.asList(filterConditions).forEach(f -> {
                            if (f.contains(ResManager.loadKDString("发票类型", "DeductionInvoiceTypeUpgradeService_3", "taxc-tcvat"))) {
                                // A clause is treated as space-separated tokens "label operator
                                // value": token 0 becomes the invoice-type-name label and token 2
                                // the names joined by ";". For example, with types [N1, N2],
                                // "label = A" becomes "name-label = N1;N2". A clause with fewer
                                // than three tokens throws, which fails the upgrade.
                                String[] tempFilterConditions = f.split(" ");
                                tempFilterConditions[0] = ResManager.loadKDString("发票类型名称", "DeductionInvoiceTypeUpgradeService_5", "taxc-tcvat");
                                tempFilterConditions[2] = String.join(";", types);
                                newFilterConditions.add(StringUtils.join(tempFilterConditions, " "));
                            } else {
                                newFilterConditions.add(f);
                            }
                        });
                        if (CollectionUtils.isNotEmpty(newFilterConditions)) {
                            // The clauses are joined back with the same separator; a single clause
                            // is stored as it is.
                            if (newFilterConditions.size() > 1) {
                                e.set(filterConditionFieldName, StringUtils.join(newFilterConditions.toArray(), ResManager.loadKDString("  并且      ", "DeductionInvoiceTypeUpgradeService_4", "taxc-tcvat")));
                            } else {
                                e.set(filterConditionFieldName, newFilterConditions.toArray()[0]);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            throw e;
        }
    }
}
